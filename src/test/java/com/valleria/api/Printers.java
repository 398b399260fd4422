package com.valleria.api;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

// What the tests share: a Setup in the state a licence gives, and BMP images
final class Printers
{
	private Printers()
	{
	}

	// Set up as a full licence for the given command set would set it
	static Setup licensed(Setup.ActivationType type) throws Exception
	{
		Setup setup = new Setup();
		setup.setDemoMode(true);
		setup.setFullMode(true);
		setup.setActivationType(type);
		setup.setLicenseType(Setup.LicenseType.FULL_VERSION);
		return setup;
	}

	// A 24-bit BMP, white but for its top row, which is black
	static byte[] bmp(int width, int height)
	{
		return bmp(width, height, 0);
	}

	// The same with gap bytes between the 54 header bytes and the pixel data, as larger headers give
	static byte[] bmp(int width, int height, int gap)
	{
		// Rows are padded to a multiple of four bytes: width 384 gives 1152, width 200 gives 600.
		int rowBytes = (width * 3 + 3) / 4 * 4;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write('B');
		out.write('M');
		writeInt(out, 54 + gap + rowBytes * height);
		writeInt(out, 0);
		// Pixel-data offset: 54 plus the gap, so the gap lies before it.
		writeInt(out, 54 + gap);
		writeInt(out, 40);
		writeInt(out, width);
		// Positive means rows stored bottom-up; this field sits at offset 22, where PrinterGenTest
		// writes -3.
		writeInt(out, height);
		out.write(1);
		out.write(0);
		out.write(24);
		out.write(0);
		writeInt(out, 0);
		writeInt(out, rowBytes * height);
		for (int i = 0; i < 4; i++)
		{
			writeInt(out, 0);
		}
		out.write(new byte[gap], 0, gap);
		// Rows are stored bottom-up, so the top row comes last
		for (int row = 0; row < height; row++)
		{
			int value = (row == height - 1) ? 0x00 : 0xFF;
			for (int i = 0; i < rowBytes; i++)
			{
				out.write(i < width * 3 ? value : 0);
			}
		}
		return out.toByteArray();
	}

	static File bmpFile(File folder, int width, int height) throws IOException
	{
		File file = new File(folder, width + "x" + height + ".bmp");
		try (FileOutputStream out = new FileOutputStream(file))
		{
			out.write(bmp(width, height));
		}
		return file;
	}

	private static void writeInt(ByteArrayOutputStream out, int value)
	{
		for (int i = 0; i < 4; i++)
		{
			// Little-endian, as BMP fields are: 54 goes out as 36 00 00 00.
			out.write((value >> (8 * i)) & 0xFF);
		}
	}
}
