/*
 * Drives a printer over a pair of byte streams by writing command byte sequences and reading a
 * status reply for each. Most public methods follow one path: return DEMO_VERSION unless setup is
 * in full mode, swap in fresh streams from setup when it reports ready and connected, run
 * checkPrinterReady against the activation and licence state, then call a private write or print
 * method. That method assembles bytes with ByteBuffer and hands them to sendCommandAndReadStatus,
 * sendCommand or sendCommandAndReadBytes. Those senders share a poll loop guarded by a
 * java.util.Timer and the static responseTimedOut flag, and parseStatusByte turns reply bytes into
 * the result constants. BMP printing first parses the headers into the stream* or file* fields,
 * then packs pixels to one bit each, reverses the row order, and sends a size packet followed by
 * the raster. Methods returning void leave their result in returnCode for iGetReturnCode.
 */
package com.valleria.api;

import android.content.Context;
import android.os.SystemClock;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Timer;
import java.util.TimerTask;

public class Printer_ESC
{

	/**
	 * Result codes returned by the API. parseStatusByte maps printer status bytes onto PAPER_OUT
	 * through PACKET_ERROR, and the others come from argument, file or licence checks.
	 */
	public static final int SUCCESS = 0;
	public static final int FAILURE = -1;
	public static final int PAPER_OUT = -2;
	public static final int PLATEN_OPEN = -3;
	public static final int HIGH_HEADTEMP = -4;
	public static final int LOW_HEADTEMP = -5;
	public static final int PACKET_ERROR = -6;
	public static final int IMPROPER_VOLTAGE = -7;
	public static final int NO_DATA = -8;
	public static final int BMP_FILE_ERROR = -9;
	public static final int PARAM_ERROR = -10;
	public static final int NO_RESPONSE = -11;
	public static final int DEVICE_SERIAL_NUMBER = -11;
	public static final int DEVICE_FIRMWARE_VERSION = -12;
	/**
	 * Option selectors passed into the API. Each write method switches on them and turns a match
	 * into the byte its command needs, returning PARAM_ERROR for any other value.
	 */
	public static final int BARCODE_POSITION_TOP = -13;
	public static final int BARCODE_POSITION_BOTTOM = -14;
	public static final int BARCODE_POSITION_DEFAULT = -15;
	public static final int JUSTIFY_LEFT = -18;
	public static final int JUSTIFY_RIGHT = -19;
	public static final int JUSTIFY_CENTRE = -20;
	public static final int STYLE_UNDERLINE = -33;
	public static final int STYLE_REVERSE_180 = -35;
	public static final int STYLE_INVERSE = -34;
	public static final int FEED_IN_MILLIMETER = -36;
	public static final int FEED_IN_LINES = -37;
	public static final int SET_PAGE_MODE = -17;
	public static final int SET_STANDARD_MODE = -16;
	public static final int FONT_DEFAULT_8X16 = -28;
	public static final int FONT_DEFAULT_16X16 = -27;
	public static final int FONT_SET_INVERSE_PRINT = -29;
	public static final int FONT_SET_REVERSE_PRINT = -30;
	public static final int FONT_SET_DOUBLE_HEIGHT = -31;
	public static final int FONT_SET_UNDERLINE = -32;
	public static final int BARCODE_2OF5_COMPRESSED = -21;
	public static final int BARCODE_2OF5_UNCOMPRESSED = -22;
	public static final int BARCODE_3OF9_COMPRESSED = -24;
	public static final int BARCODE_3OF9_UNCOMPRESSED = -25;
	public static final int BARCODE_EAN13_STANDARD = -26;
	/**
	 * Licensing outcomes, produced by the full-mode test in the public methods and by
	 * checkPrinterReady.
	 */
	public static final int DEMO_VERSION = -51;
	public static final int NOT_ACTIVATED = -50;
	public static final int NOT_SUPPORTED = -52;
	public static final int INVALID_DEVICE_ID = -53;

	/**
	 * Holds the latest result for calls that return none (vAddDataToPageMode, vHorizontalTab,
	 * sGetDeviceInfo). Every run of sendCommandAndReadStatus and sendCommandAndReadBytes also
	 * overwrites it, and iGetReturnCode reads it back.
	 */
	int returnCode = SUCCESS;

	/**
	 * Filled by readBmpHeaderFromStream and consumed by printDecodedBitmap. The values persist
	 * between prints, so they describe the current image only right after a successful header
	 * read.
	 */
	int streamSignature = 0;
	int streamFileSize = 0;
	int streamDataOffset = 0;
	int streamHeaderSize = 0;
	int streamWidth = 0;
	int streamHeight = 0;
	int streamBitsPerPixel = 0;
	int streamImageSize = 0;
	boolean streamIs24Bit = false;

	/**
	 * The same header values, filled by readBmpHeader from a File and consumed by
	 * printBmpFileData.
	 */
	int fileSignature = 0;
	int fileSize = 0;
	int fileDataOffset = 0;
	int fileHeaderSize = 0;
	int fileWidth = 0;
	int fileHeight = 0;
	int fileBitsPerPixel = 0;
	int fileImageSize = 0;
	boolean fileIs24Bit = false;

	private final static String logTag = "Prowess SDK Printer-ESC";
	/**
	 * Command prefixes. The write methods append their argument bytes to these with concatBytes
	 * before sending.
	 */
	private final static byte[] horizontalTabCmd = new byte[]
	{ (byte) 0x09 };
	private final static byte[] lineFeedCmd = new byte[]
	{ (byte) 0x0A };
	private final static byte[] formFeedCmd = new byte[]
	{ (byte) 0x0C };
	private final static byte[] carriageReturnCmd = new byte[]
	{ (byte) 0x0D };
	private final static byte[] clearBufferCmd = new byte[]
	{ (byte) 0x18 };
	private final static byte[] diagnoseCmd = new byte[]
	{ (byte) 0x10, (byte) 0x04, (byte) 0x01 };
	private final static byte[] startPrintingPmCmd = new byte[]
	{ (byte) 0x1B, (byte) 0x0C };
	private final static byte[] fontPropertiesCmd = new byte[]
	{ (byte) 0x1B, (byte) 0x21 };
	private final static byte[] bmpPacketHeaderCmd = new byte[]
	{ (byte) 18, (byte) 86 };
	private final static byte[] underlineCmd = new byte[]
	{ (byte) 0x1B, (byte) 0x2D };
	private final static byte[] defaultLineSpacingCmd = new byte[]
	{ (byte) 0x1B, (byte) 0x32 };
	private final static byte[] lineSpacingCmd = new byte[]
	{ (byte) 0x1B, (byte) 0x33 };
	private final static byte[] resetCmd = new byte[]
	{ (byte) 0x1B, (byte) 0x40, (byte) 0x1D, (byte) 0x61, (byte) 0x01 };
	private final static byte[] feedMillimeterCmd = new byte[]
	{ (byte) 0x1B, (byte) 0x4A };
	private final static byte[] pageModeCmd = new byte[]
	{ (byte) 0x1B, (byte) 0x4C };
	private final static byte[] standardModeCmd = new byte[]
	{ (byte) 0x1B, (byte) 0x53 };
	private final static byte[] printDirectionCmd = new byte[]
	{ (byte) 0x1B, (byte) 0x54 };
	private final static byte[] paperStatusCmd = new byte[]
	{ (byte) 0x1B, (byte) 0x76 };
	private final static byte[] justifyCmd = new byte[]
	{ (byte) 0x1B, (byte) 0x61 };
	private final static byte[] paperSensorCmd = new byte[]
	{ (byte) 0x1B, (byte) 0x63, (byte) 0x35 };
	private final static byte[] feedLinesCmd = new byte[]
	{ (byte) 0x1B, (byte) 0x64 };
	private final static byte[] testPrintCmd = new byte[]
	{ (byte) 0x12, (byte) 0x54 };
	private final static byte[] upsideDownCmd = new byte[]
	{ (byte) 0x1B, (byte) 0x7B };
	private final static byte[] inverseCmd = new byte[]
	{ (byte) 0x1D, (byte) 0x42 };
	private final static byte[] barcodePositionCmd = new byte[]
	{ (byte) 0x1D, (byte) 0x48 };
	private final static byte[] barcodeInfoCmd = new byte[]
	{ (byte) 0x1D, (byte) 0x49 };
	private final static byte[] autoStatusCmd = new byte[]
	{ (byte) 0x1D, (byte) 0x61 };
	private final static byte[] barcodeHeightCmd = new byte[]
	{ (byte) 0x1D, (byte) 0x68 };
	private final static byte[] barcodePrintCmd = new byte[]
	{ (byte) 0x1D, (byte) 0x6B };

	/**
	 * Copied from Setup.debug when this class is initialised, so later changes to Setup.debug are
	 * not seen here. It gates the verbose Log calls.
	 */
	static volatile boolean debug = Setup.debug;
	/**
	 * Static, so every Printer_ESC instance shares it. It is cleared before each wait and checked
	 * by the poll loops in the senders.
	 */
	static volatile boolean responseTimedOut = false;

	Setup setup = null;

	/**
	 * reinitStreams replaces these whenever setup reports ready and connected, so they can differ
	 * from the constructor arguments.
	 */
	private InputStream inStream = null;
	private OutputStream outStream = null;

	@SuppressWarnings("unused")
	private static Timer responseTimer = null;
	/**
	 * Task for the current wait. startResponseTimer replaces it each time and cancelResponseTimer
	 * drops it.
	 */
	private TimerTask responseTimeoutTask = null;
	private Timer junkTimer = null;

	private TimerTask junkTimerTask = null;
	Printer_ESC.JunkFlushThread junkThread = null;
	/**
	 * Delay in milliseconds before the junk timer task runs after startJunkTimer.
	 */
	private long junkTimerDelay = 200;

	/**
	 * Written and read on different threads (the flush thread, the timer side and the caller),
	 * hence volatile. When true, JunkFlushThread stops and flushJunkData stops waiting.
	 */
	volatile boolean junkFlushed = false;

	/**
	 * Wait used by sendCommand and sendCommandAndReadBytes, 6000 ms, counted after their fixed 700
	 * ms sleep.
	 */
	private long responseTimeoutMs = 6000;

	/**
	 * Rejects any null argument with an Exception. Marking setup not connected means the public
	 * methods keep these streams until setup reports a connection again; at that point
	 * reinitStreams takes setup's streams instead.
	 */
	public Printer_ESC(Setup setup, OutputStream outSt, InputStream inSt)
			throws Exception
	{

		if (setup == null || outSt == null || inSt == null)
		{
			throw new Exception("Null Parameters");
		}

		this.inStream = inSt;
		this.outStream = outSt;
		this.setup = setup;
		setup.setConnected(false);
	}

	/**
	 * Maps one reply byte onto a result code. 0x80 is SUCCESS, the six listed bytes become the
	 * matching error after a 3 second doDelay, and any other byte is FAILURE with no delay. For
	 * example, a reply of 0x41 returns PAPER_OUT, but only after blocking the calling thread for 3
	 * s.
	 */
	private int parseStatusByte(byte status)
	{

		int iRet = SUCCESS;

		if (status == (byte) 0x80)
		{
			iRet = SUCCESS;
		} 
		else if (status == 0x41)
		{
			iRet = PAPER_OUT;
			doDelay();
		}
		else if (status == 0x42)
		{
			iRet = PLATEN_OPEN;
			doDelay();
		}
		else if (status == 0x48)
		{
			iRet = HIGH_HEADTEMP;
			doDelay();
		}
		else if (status == 0x44)
		{
			iRet = LOW_HEADTEMP;
			doDelay();
		}
		else if (status == 0x50)
		{
			iRet = IMPROPER_VOLTAGE;
			doDelay();
		}
		else if (status == 0x60)
		{
			iRet = PACKET_ERROR;
			doDelay();
		}
		else
		{
			iRet = FAILURE;
		}

		return iRet;
	}

	// Not Public
	@SuppressWarnings("unused")
	private int readUnsignedInt(byte[] input, int iStart, boolean toLeft)
	{

		// Reads four bytes from iStart as an unsigned value. toLeft keeps them in order
		// (big-endian), while false reverses them so little-endian BMP fields come out right:
		// width bytes 80 01 00 00 become 00 00 01 80, which is 384. The value goes through
		// HexString.bufferToHex and Integer.parseInt with radix 16. Fewer than four bytes after
		// iStart throws ArrayIndexOutOfBoundsException.
		int retVal = 0;

		byte[] temp = new byte[4];

		if (toLeft)
		{
			temp[0] = input[iStart];
			temp[1] = input[iStart + 1];
			temp[2] = input[iStart + 2];
			temp[3] = input[iStart + 3];
		} else
		{
			temp[0] = input[iStart + 3];
			temp[1] = input[iStart + 2];
			temp[2] = input[iStart + 1];
			temp[3] = input[iStart];
		}

		String ret = HexString.bufferToHex(temp);

		retVal = Integer.parseInt(ret, 16);

		return retVal;

	}

	// Not Public
	@SuppressWarnings("unused")
	private int readUnsignedShort(byte[] input, int iStart, boolean toLeft)
	{

		// Two-byte form of readUnsignedInt with the same byte-order rule. The signature bytes 42
		// 4D, read with toLeft false, become 0x4D42, which is 19778, the value the header readers
		// compare against.
		int retVal = 0;

		byte[] temp = new byte[2];

		if (toLeft)
		{
			temp[0] = input[iStart];
			temp[1] = input[iStart + 1];
		} else
		{
			temp[0] = input[iStart + 1];
			temp[1] = input[iStart];
		}

		String ret = HexString.bufferToHex(temp);

		retVal = Integer.parseInt(ret, 16);

		return retVal;

	}

	// Not Public
	private int sendCommand(byte[] stCmdData, int responseTimeoutMS)
	{

		// Sends a command and, unlike sendCommandAndReadStatus, checks every byte of the reply. It
		// stops at the first byte that is not SUCCESS, so at most one doDelay is paid per reply.
		// The wait uses the responseTimeoutMs field, and the result is only returned, not stored
		// in returnCode; the BMP printers use it for the raster data.
		int iRet = FAILURE;

		byte[] resData = new byte[15];

		try
		{

			// Pushes out pending output and discards unread input before writing, so an old reply
			// cannot be taken as the answer to this command.
			outStream.flush();
			inStream.skip(inStream.available());

			outStream.write(stCmdData);

			if (debug)
				Log.d(logTag,
						"Command Sent: "
								+ HexString.bufferToHex(stCmdData));

			responseTimedOut = false;
			// Fixed 700 ms pause before the timed wait, so with the first 100 ms poll each command
			// costs at least 0.8 s.
			Thread.sleep(700);

			startResponseTimer(responseTimeoutMs);

			if (debug)
				Log.d(logTag, "Response Length : " + inStream.available());

			// Polls every 100 ms until input arrives or responseTimedOut reads true. This class
			// only ever clears that flag, so ending on a timeout relies on the task built by
			// createResponseTimerTask.
			while (true)
			{

				if (responseTimedOut)
				{
					cancelResponseTimer();
					iRet = NO_RESPONSE;
					break;
				}

				Thread.sleep(100);

				if (inStream.available() > 0)
				{

					cancelResponseTimer();

					// Reads everything available in one call. The reply buffer is resized to that
					// count, and reslen may still come back smaller.
					int length = inStream.available();

					if (length > 0)
					{
						resData = new byte[length];
					}

					int reslen = inStream.read(resData);

					if (reslen > 0)
					{
						if (debug)
							Log.d(logTag,
									"Response Received: "
											+ HexString
													.bufferToHex(resData,
															0, reslen));
					}

					int i;
					// If the read returns 0 or -1, this loop does not run and iRet stays FAILURE.
					for (i = 0; i < reslen; ++i)
					{

						iRet = parseStatusByte(resData[i]);

						if (iRet != SUCCESS)
						{
							break;
						}

					}

					if (debug)
						Log.d(logTag, "Value i: " + i + ", iReslen: "
								+ reslen + ", iRet: " + iRet);

					break;
				}

			}

		}

		catch (Exception e)
		{
			iRet = FAILURE;
			e.printStackTrace();
		}

		return iRet;
	}

	// Not Public
	private byte[] concatBytes(byte[] first, byte[] second)
	{

		// Joins two arrays through ByteBuffer; many callers pass null as the second argument. Any
		// exception inside makes the result null, and the senders then fail on writing it and
		// report FAILURE.
		byte[] ret = null;

		try
		{
			ByteBuffer b = new ByteBuffer();
			b.appendBytes(first);
			b.appendBytes(second);
			ret = b.getBuffer();
		}

		catch (Exception e)
		{
			ret = null;
			e.printStackTrace();
		}

		return ret;
	}

	/**
	 * Prints a BMP whose headers readBmpHeaderFromStream has already consumed, up to the pixel
	 * data at streamDataOffset. Only 384-pixel-wide images of at most 60 rows are accepted,
	 * packed to 1 bit per pixel, 48 bytes per row.
	 */
	private int printDecodedBitmap(InputStream file)
	{

		if (debug)
			Log.d(logTag, ">>>>>>>>> convertAndPrintNew...");
		try
		{

			// packedByte collects eight pixels, bitMask walks 128, 64 … 1 across them, and
			// horizBytesCount is the next free slot in bmpBuffer.
			int packedByte = 0x00;
			int bitMask = 128;
			int horizBytesCount = 0;

			int colorRead = 0;
			
			// Holds the bytes of one pixel. It is sized 4 so the 32-bit case fits, though only the
			// first three are compared.
			int[] colorVector = new int[4];

			// All 8 bit units are combined in to bytes and kept in array
			int bmpBuffer[] = new int[(streamWidth * streamHeight) / 8];

			Log.d("Image Info", "About to start printing.......!\n");

			// 24-bit BMPs store 3 bytes per pixel and 32-bit ones 4. readBmpHeaderFromStream has
			// already rejected any other depth.
			int bytesPerPixel = (streamIs24Bit) ? 3 : 4;

			// At 384 pixels, a 24-bit row is 1152 bytes and a 32-bit row 1536, both multiples of
			// 4, so rows carry no BMP padding and pixels can be read back to back. Any other
			// width, or more than 60 rows, closes the stream and returns BMP_FILE_ERROR.
			if ((streamWidth == 384) && (streamHeight <= 60))
			{
				if (debug)
					Log.e(logTag, "Not Yet printing.......!\n"
							+ (streamIs24Bit) + " , " + bytesPerPixel);

				for (int pixel = 0; pixel < (streamWidth * streamHeight); pixel++)
				{

					// Reads one pixel byte by byte. At end of stream, read returns -1, the loop
					// stops, and the pixel is judged on whatever colorVector still holds from the
					// previous pixel. A read exception closes the stream and returns FAILURE.
					for (int tc = 0; tc < bytesPerPixel; tc++)
					{
						try
						{
							if ((colorRead = file.read()) != -1)
							{
								colorVector[tc] = colorRead;
								continue;
							}
						}
						catch (Exception readError)
						{
							file.close();
							return FAILURE;
						}
						break;
					}

					// 24 bit depth

					if (streamIs24Bit)
					{
						// For a byte c from 0 to 255, c ^ 0xff equals 255 - c, so the test holds
						// only when all three channels are below 155. Black (0) gives 255 and sets
						// the bit; 200 gives 55 and leaves it clear, so dark pixels become 1 bits.
						if (((colorVector[0] ^ 0xff) > 100)
								&& ((colorVector[1] ^ 0xff) > 100)
								&& ((colorVector[2] ^ 0xff) > 100))
						{
							// bitMask runs 128, 64, ... 1, so the first pixel of each group of 8
							// lands in the most significant bit.
							packedByte = packedByte | bitMask;
						}
					}

					// 32 bit depth
					else
					{
						// Same darkness test. The fourth byte of a 32-bit pixel is read but not
						// compared.
						if (((colorVector[0] ^ 0xff) > 100)
								&& ((colorVector[1] ^ 0xff) > 100)
								&& ((colorVector[2] ^ 0xff) > 100))
						{
							packedByte = packedByte | bitMask;
						}
					}
					bitMask = bitMask >> 1;

					// After the eighth pixel the full byte is stored and the mask restarts, so a
					// 384-pixel row yields 48 bytes.
					if (bitMask == 0)
					{
						bmpBuffer[horizBytesCount++] = packedByte;
						packedByte = 0x00;
						bitMask = 128;
					}

				}

				try
				{
					if (file != null)
					{
						file.close();
					}
				} 
				catch (Exception imageDecodingError)
				{
					if (debug)
						Log.d(logTag,
								"Image Pack Exception in packet formation\n"
										+ imageDecodingError);
					return FAILURE;
				}

				byte[] originalBuffer = null; // original Buffer
				byte[] invImgBuffer = null; // inverted Buffer

				originalBuffer = new byte[bmpBuffer.length];
				invImgBuffer = new byte[bmpBuffer.length];
				// bmpBuffer is a bitbuffer all values are deciding factor here
				// o and 1 for diff colors

				int modVal = bmpBuffer.length % 48;

				if (debug)
					Log.d(logTag, "~~~~~~~~~~~~~~~~~~~~");
				if (debug)
					Log.d(logTag, "infoWidth : " + streamWidth
							+ ", infoHeight : " + streamHeight);
				if (debug)
					Log.d(logTag, "The bmpbuffer after decoding - Length: "
							+ bmpBuffer.length + ", is multiple of 48....> "
							+ modVal);
				if (debug)
					Log.d(logTag, "~~~~~~~~~~~~~~~~~~~~");

				if (modVal != 0)
				{
					return BMP_FILE_ERROR;
				}

				// Narrows each packed value, which never exceeds 255, to a byte.
				for (int i = 0; i < bmpBuffer.length; i++)
				{

					originalBuffer[i] = (byte) (bmpBuffer[i] & 0xFF);
				}

				if (debug)
					Log.d(logTag, "The Decoded Content:\n"
							+ HexString.bufferToHex(originalBuffer, 0, 20));

				// Inverting bmp string

				if (debug)
					Log.d(logTag, "TRY....\n");

				byte[][] bufferedLines = new byte[streamHeight][48];

				// BMP rows are stored bottom row first, so copying from row streamHeight-1 down to
				// 0 puts the top row first in invImgBuffer, which is sent as is. bufferedLines
				// receives the same bytes, with each row's 48 bytes in reverse order.
				int iinvPtr = 0;
				for (int iRow = streamHeight - 1, iWPtr = 0; iRow >= 0; iRow--, iWPtr++)
				{
					for (int iCol = 0, iLPtr = 47; iCol < streamWidth / 8; iCol++, iLPtr--, iinvPtr++)
					{
						invImgBuffer[(iinvPtr)] = originalBuffer[(streamWidth / 8)
								* iRow + iCol];
						bufferedLines[iRow][iLPtr] = originalBuffer[(streamWidth / 8)
								* iRow + iCol];
					}
				}

				// end Bmp string inverting.......!

				if (debug)
					Log.d(logTag,
							"The Decoded INVERTED Content Length :"
									+ invImgBuffer.length);
				if (debug)
					Log.d(logTag,
							"Content:\n" + HexString.bufferToHex(invImgBuffer));
				if (debug)
					Log.e(logTag,
							"FILE IS SUCCESSFULLY DECODED............! >>>>> ");

				if (debug)
					Log.d(logTag, "\n OlD is stoppedTRY....\n");
				if (debug)
					Log.d(logTag, "The Command is: ");

				byte[] bTemp = null;

				// Row count for the size packet, split little-endian into nL and nH. For example,
				// 60 rows gives nL 0x3C and nH 0x00.
				int nlines = (invImgBuffer.length / 48);

				byte nL = (byte) (nlines & 0xFF);
				byte nH = (byte) ((nlines >> 8) & 0xFF);

				byte[] BMPsize = new byte[]
				{ nL, nH };

				// Size packet: bmpPacketHeaderCmd followed by nL and nH.
				ByteBuffer b = new ByteBuffer();
				b.appendBytes(bmpPacketHeaderCmd);
				b.appendBytes(BMPsize);
				bTemp = b.getBuffer();

				if (debug)
					Log.d(logTag,
							"BMP MAIN Packet : " + HexString.bufferToHex(bTemp));

				if (streamHeight <= 60)
				{

					// The size packet must be acknowledged with SUCCESS before the raster is sent.
					// Otherwise its code is returned and nothing more goes out.
					int respCode = sendCommandAndReadStatus(
							concatBytes(bTemp, null), 2000);

					if (debug)
						Log.d(logTag, "1256nLnH Resp: " + respCode);

					if (respCode == SUCCESS)
					{
						// The raster goes through sendCommand, so every status byte of the reply
						// is checked.
						respCode = sendCommand(concatBytes(invImgBuffer, null),
								streamHeight);
					}

					return respCode;
				}

				return BMP_FILE_ERROR;

			}

			else
			{
				if (debug)
					Log.e(logTag, "File size not supported");
				file.close();
				return BMP_FILE_ERROR;
			}

		} catch (FileNotFoundException e)
		{

			if (debug)
				Log.d(logTag, "Exception File IO occoured");
			if (debug)
				e.printStackTrace();

			return BMP_FILE_ERROR;

		}

		catch (Exception e)
		{

			e.printStackTrace();

			return FAILURE;
		}

	}

	// Not Public
	private int printBmpFile(OutputStream out, File file)
	{

		// Reads the header of a File into the file* fields, then prints with printBmpFileData,
		// which opens the file again. A header that fails to parse gives BMP_FILE_ERROR without
		// sending anything.
		int retVal = 0;

		if (debug)
			Log.d(logTag, "iBmpPrint_Esc_576");

		if (readBmpHeader(file) == false)
		{
			retVal = BMP_FILE_ERROR;
		}

		else
		{
			if (debug)
				Log.d(logTag, "Got the file INFO........!");
			retVal = printBmpFileData(file);
		}

		return retVal;

	}

	// Not Public
	private int writeTestPrint(OutputStream out, InputStream ins)
	{

		// Sends testPrintCmd alone and waits up to 6 s for its status. Like every write method
		// here, it sends on the instance's inStream and outStream.
		int iRet = FAILURE;

		if (debug)
			Log.d(logTag, "iTestPrint_Esc");

		byte[] cmdData = concatBytes(testPrintCmd, null);

		iRet = sendCommandAndReadStatus(cmdData, 6000);

		return iRet;
	}

	// Not Public
	private int writePaperFeed(OutputStream out, InputStream ins,
			int iSelectInfo, int iFeedValue)
	{

		// The feed value must fit the single argument byte, 0 to 255; anything else returns
		// PARAM_ERROR before any I/O. FEED_IN_LINES uses feedLinesCmd and FEED_IN_MILLIMETER uses
		// feedMillimeterCmd, so 3 lines sends feedLinesCmd then 0x03. The built command is logged
		// whatever the debug flag.
		int iRet = PARAM_ERROR;

		if (iFeedValue < 0 || iFeedValue > 255)
		{
			return iRet;
		}

		if (debug)
			Log.d(logTag, "iPaperFeed_Esc");

		ByteBuffer b = new ByteBuffer();
		byte[] cmdData = null;
		byte[] data = null;

		switch (iSelectInfo)
		{
			case FEED_IN_LINES:
				b.appendByte((byte) iFeedValue);
				data = b.getBuffer();
				cmdData = concatBytes(feedLinesCmd, data);
				Log.d(logTag, HexString.bufferToHex(cmdData));
				iRet = sendCommandAndReadStatus(cmdData, 4000);
				break;
			case FEED_IN_MILLIMETER:
				b.appendByte((byte) iFeedValue);
				data = b.getBuffer();
				cmdData = concatBytes(feedMillimeterCmd, data);
				Log.d(logTag, HexString.bufferToHex(cmdData));
				iRet = sendCommandAndReadStatus(cmdData, 4000);
				break;
			default:
				iRet = PARAM_ERROR;
				break;
		}

		return iRet;

	}

	// Not Public
	private int writeFontStyle(OutputStream out, InputStream ins, int iSelectOpt,
			boolean isOn)
	{

		// One argument byte follows the style's prefix: 1 turns the chosen style on and 0 turns it
		// off. An unknown style returns PARAM_ERROR without sending.
		int iRet = PARAM_ERROR;

		ByteBuffer b = new ByteBuffer();
		byte[] cmdData = null;
		byte[] data = null;

		if (isOn == true)
		{
			b.appendByte((byte) 0x01);
		}

		else
		{
			b.appendByte((byte) 0x00);
		}

		data = b.getBuffer();

		switch (iSelectOpt)
		{
			case STYLE_INVERSE:
				cmdData = concatBytes(inverseCmd, data);
				break;
			case STYLE_REVERSE_180:
				cmdData = concatBytes(upsideDownCmd, data);
				break;
			case STYLE_UNDERLINE:
				cmdData = concatBytes(underlineCmd, data);
				break;
			default:
				iRet = PARAM_ERROR;
				return iRet;
		}

		iRet = sendCommandAndReadStatus(cmdData, 2000);

		return iRet;

	}

	// Not Public
	private int writeBarcode(OutputStream out, InputStream ins,
			int iSelectBarcodeOpt, byte[] bBarcodeData)
	{

		// Builds barcodePrintCmd, a type byte, a length byte and the data. Compressed 2-of-5 needs
		// at most 25 digits; uncompressed 2-of-5 and EAN13 need at most 12 digits; the 3-of-9
		// types allow any bytes up to 25 or 12. A failed check, null streams or data, empty data
		// or an unknown type returns PARAM_ERROR before sending.
		int iRet = PARAM_ERROR;

		if (debug)
			Log.d(logTag, "iPrintBarcode_Esc");

		if ((ins == null || out == null || bBarcodeData == null))
		{
			return iRet;
		}

		if (bBarcodeData.length == 0)
		{
			return iRet;
		}

		// Length byte. The checks below keep it at 25 or less, so the cast cannot wrap.
		byte iNumofBytes = (byte) bBarcodeData.length;

		try
		{

			ByteBuffer b = new ByteBuffer();

			// Special Case for interleaved 2 of 5

			if (iSelectBarcodeOpt == BARCODE_2OF5_COMPRESSED)
			{
				if (isNumericWithin(new String(bBarcodeData), 25))
				{
					b.appendByte((byte) 0x02);
					b.appendByte(iNumofBytes);
				}

				else
				{
					return iRet;
				}
			}

			else if (iSelectBarcodeOpt == BARCODE_2OF5_UNCOMPRESSED)
			{
				if (isNumericWithin(new String(bBarcodeData), 12))
				{
					b.appendByte((byte) 0x03);
					b.appendByte(iNumofBytes);
				}

				else
				{
					return iRet;
				}
			}

			else if (iSelectBarcodeOpt == BARCODE_3OF9_COMPRESSED)
			{
				if (bBarcodeData.length <= 25)
				{
					b.appendByte((byte) 0);
					b.appendByte(iNumofBytes);
				}

				else
				{
					return iRet;
				}
			}

			else if (iSelectBarcodeOpt == BARCODE_3OF9_UNCOMPRESSED)
			{
				if (bBarcodeData.length <= 12)
				{
					b.appendByte((byte) 0x01);
					b.appendByte(iNumofBytes);
				}

				else
				{
					return iRet;
				}
			}

			else if (iSelectBarcodeOpt == BARCODE_EAN13_STANDARD)
			{
				// For example, "123456789012" passes with 12 digits and yields type 0x04, length
				// 0x0C, then the twelve digit bytes.
				if (isNumericWithin(new String(bBarcodeData), 12))
				{
					b.appendByte((byte) 0x04);
					b.appendByte(iNumofBytes);
				}

				else
				{
					return iRet;
				}
			}

			else
			{
				return iRet;
			}

			b.appendBytes(bBarcodeData);

			byte[] data = b.getBuffer();

			byte[] cmdData = concatBytes(barcodePrintCmd, data);

			iRet = sendCommandAndReadStatus(cmdData, 2000);

		}

		catch (Exception e)
		{
			iRet = FAILURE;
			e.printStackTrace();
		}

		return iRet;

	}

	// Not Public
	private int writeText(OutputStream out, InputStream ins, String inputData)
	{

		// Null text returns PARAM_ERROR. The text is encoded with the platform charset and gets a
		// trailing LF unless it already ends in LF or CR, so "Hi" goes out as 'H', 'i', 0x0A and
		// an empty string as a lone 0x0A. The status wait is 12 s, longer than for the control
		// commands.
		int iRet = PARAM_ERROR;
		byte[] cmdData = null;
		if (inputData == null)
		{
			return iRet;
		}

		ByteBuffer b = new ByteBuffer();
		byte[] data = inputData.getBytes();
		b.appendBytes(data);

		if (data.length == 0
				|| ((data[data.length - 1] != (byte) 0x0A)
						&& (data[data.length - 1] != (byte) 0x0D)))
		{
			b.appendByte((byte) 0x0A);
		}

		cmdData = concatBytes(b.getBuffer(), null);

		iRet = sendCommandAndReadStatus(cmdData, 12000);

		return iRet;

	}

	// Not Public
	private int writePaperSensor(OutputStream out, InputStream ins,
			boolean state)
	{

		// The argument byte is inverted relative to state: true sends 0x00 and false sends 0x01.
		// The status wait is 40 s.
		int iRet = FAILURE;

		ByteBuffer b = new ByteBuffer();

		if (state == true)
		{
			b.appendByte((byte) 0x00);
			
		}

		else
		{
			b.appendByte((byte) 0x01);
		}

		byte[] data = b.getBuffer();

		byte[] cmdData = concatBytes(paperSensorCmd, data);

		iRet = sendCommandAndReadStatus(cmdData, 40000);

		return iRet;

	}

	// Not Public
	private int sendCommandAndReadStatus(byte[] stCmdData,
			long responseTimeoutMS)
	{

		// Shared sender for the control commands. It discards stale input, writes the command,
		// sleeps 700 ms, then polls every 100 ms until a reply arrives or the timer set to
		// responseTimeoutMS fires, giving NO_RESPONSE. Only the first reply byte is parsed. The
		// result is both returned and stored in returnCode, so each command overwrites the code a
		// void API call left there.
		byte[] resData = new byte[15];

		responseTimedOut = false;

		try
		{

			outStream.flush();

			inStream.skip(inStream.available());

			outStream.write(stCmdData);

			if (debug)
				Log.d(logTag,
						"Command Sent: "
								+ HexString.bufferToHex(stCmdData));

			Thread.sleep(700);

			startResponseTimer(responseTimeoutMS);

			if (debug)
				Log.d(logTag, "Response Length : " + inStream.available());

			while (true)
			{

				if (responseTimedOut)
				{
					cancelResponseTimer();
					returnCode = NO_RESPONSE;
					break;
				}

				Thread.sleep(100);

				if (inStream.available() > 0)
				{

					cancelResponseTimer();

					int length = inStream.available();

					if (length > 0)
					{
						resData = new byte[length];
					}

					// If the read returns nothing, resData[0] is still the zero it was created
					// with, and 0 maps to FAILURE.
					int reslen = inStream.read(resData);

					if (reslen > 0)
					{
						if (debug)
							Log.d(logTag,
									"Response Received: "
											+ HexString
													.bufferToHex(resData,
															0, reslen));
					}

					returnCode = parseStatusByte(resData[0]);

					break;
				}

			}

		}

		catch (Exception e)
		{
			returnCode = FAILURE;
			e.printStackTrace();
		}

		return returnCode;

	}

	// Not Public
	private byte[] sendCommandAndReadBytes(byte[] stCmdData)
	{

		// Same exchange as sendCommandAndReadStatus with the 6 s responseTimeoutMs, but it returns
		// the raw reply instead of a status. At most 15 bytes are read, and the copy is trimmed to
		// the count actually read. A timeout, an empty read or an exception returns null;
		// returnCode becomes NO_RESPONSE on a timeout, FAILURE on an exception, and is left
		// unchanged after an empty read.
		byte[] resArray = null;

		byte[] resData = new byte[15];

		responseTimedOut = false;

		try
		{

			outStream.flush();

			inStream.skip(inStream.available());

			outStream.write(stCmdData);

			if (debug)
				Log.d(logTag,
						"Command Sent: "
								+ HexString.bufferToHex(stCmdData));

			Thread.sleep(700);

			startResponseTimer(responseTimeoutMs);

			if (debug)
				Log.d(logTag, "Response Length : " + inStream.available());

			while (true)
			{

				if (responseTimedOut)
				{
					cancelResponseTimer();
					returnCode = NO_RESPONSE;
					break;
				}

				Thread.sleep(100);

				if (inStream.available() > 0)
				{

					cancelResponseTimer();

					int reslen = inStream.read(resData);

					if (reslen > 0)
					{
						resArray = new byte[reslen];
						System.arraycopy(resData, 0, resArray, 0, reslen);

						if (debug)
							Log.d(logTag,
									"Response Received: "
											+ HexString.bufferToHex(resArray));

						returnCode = SUCCESS;

					}

					break;
				}

			}

		}

		catch (Exception e)
		{
			returnCode = FAILURE;
			e.printStackTrace();
		}

		return resArray;

	}

	// Not Public
	private int writeBarcodeHeight(OutputStream out, InputStream ins,
			int iHeightVal)
	{

		// Valid heights are sent as barcodeHeightCmd plus one byte, so 80 sends 0x50.
		int iRet = PARAM_ERROR;

		// GS h n takes heights 1 to 255; others are rejected before anything is sent.
		if (iHeightVal < 1 || iHeightVal > 255)
		{
			return iRet;
		}

		ByteBuffer b = new ByteBuffer();

		b.appendByte((byte) iHeightVal);

		byte[] data = b.getBuffer();

		byte[] cmdData = concatBytes(barcodeHeightCmd, data);

		iRet = sendCommandAndReadStatus(cmdData, 2000);

		return iRet;

	}

	// Not Public

	private int writeBarcodePosition(OutputStream out, InputStream ins,
			int iPosVal)
	{

		// TOP sends 0x01, BOTTOM 0x02 and DEFAULT 0x00 after barcodePositionCmd. Any other value
		// is PARAM_ERROR with no I/O.
		int iRet = PARAM_ERROR;

		ByteBuffer b = new ByteBuffer();

		if (iPosVal == BARCODE_POSITION_TOP)
		{
			b.appendByte((byte) 0x01);
		}

		else if (iPosVal == BARCODE_POSITION_BOTTOM)
		{
			b.appendByte((byte) 0x02);
		}

		else if (iPosVal == BARCODE_POSITION_DEFAULT)
		{
			b.appendByte((byte) 0x00);
		}

		else
		{
			return iRet;
		}

		byte[] data = b.getBuffer();

		byte[] cmdData = concatBytes(barcodePositionCmd, data);

		iRet = sendCommandAndReadStatus(cmdData, 2000);

		return iRet;

	}

	// Not Public
	private int writeTextPage(OutputStream out, InputStream ins, String data)
	{

		// Page-mode counterpart of writeText with a 2 s wait. Its status also lands in returnCode,
		// which is how vAddDataToPageMode reports it.
		ByteBuffer b = new ByteBuffer();

		// The text is sent as given, with an LF unless it ends in LF or CR. A null argument
		// throws here.
		byte[] temp = data.getBytes();

		b.appendBytes(temp);

		if (temp.length == 0
				|| ((temp[temp.length - 1] != (byte) 0x0A)
						&& (temp[temp.length - 1] != (byte) 0x0D)))
		{
			b.appendByte((byte) 0x0A);
		}

		byte[] cmdData = concatBytes(b.getBuffer(), null);

		returnCode = sendCommandAndReadStatus(cmdData, 2000);

		return returnCode;

	}

	// Not Public
	private String readDeviceInfo(OutputStream out, InputStream ins, int iSelectOpt)
	{

		// DEVICE_FIRMWARE_VERSION sends 0x02 and DEVICE_SERIAL_NUMBER 0x01 after barcodeInfoCmd;
		// other values set returnCode to PARAM_ERROR and return null. The reply bytes are decoded
		// with the platform charset. When sendCommandAndReadBytes returns null, new String throws,
		// and sGetDeviceInfo catches that and records FAILURE.
		String retVal = null;

		ByteBuffer b = new ByteBuffer();

		byte[] cmdData = null;
		byte[] data = null;

		if (iSelectOpt == DEVICE_FIRMWARE_VERSION)
		{
			b.appendByte((byte) 0x02);
		}

		else if (iSelectOpt == DEVICE_SERIAL_NUMBER)
		{
			b.appendByte((byte) 0x01);
		}

		else
		{
			returnCode = PARAM_ERROR;
			return null;
		}

		data = b.getBuffer();

		cmdData = concatBytes(barcodeInfoCmd, data);

		byte[] result = sendCommandAndReadBytes(cmdData);

		retVal = new String(result);

		if (debug)
			Log.d(logTag, "The response is : " + retVal);

		return retVal;
	}

	// Not Public
	private boolean readBmpHeader(File file)
	{

		// Reads the 14-byte file header (signature at 0, size at 2, pixel offset at 10) and the
		// 40-byte info header (header size at 0, width at 4, height at 8, bit count at 14, image
		// size at 20) into the file* fields. All fields are little-endian. It returns true only
		// for a 'BM' signature with 24 or 32 bits per pixel.
		boolean retVal = false;

		byte[] data = new byte[14];
		byte[] infoData = new byte[40];

		FileInputStream inStream = null;

		byte[] temp = null;

		try
		{

			Log.d(logTag, ">>>>>>>>>>>>>>>>>>>>  1  ");

			inStream = new FileInputStream(file);

			if (!file.exists())
			{
				Log.d(logTag, "File Not exist");
			}

			Log.d(logTag, ">>>>>>>>>>>>>>>>>>>>  1 a ");

			int len = inStream.read(data, 0, 14);

			if ((len) > 0 || len == 14)
			{

				Log.d(logTag, ">>>>>>>>>>>>>>>>>>>>  1 b ");

				temp = new byte[2];
				System.arraycopy(data, 0, temp, 0, 2);
				fileSignature = readUnsignedShort(temp, 0, false);

				temp = new byte[4];

				Log.d(logTag, ">>>>>>>>>>>>>>>>>>>>  2  ");
				System.arraycopy(data, 2, temp, 0, 4);
				fileSize = readUnsignedInt(temp, 0, false);
				temp = new byte[4];

				System.arraycopy(data, 10, temp, 0, 4);
				fileDataOffset = readUnsignedInt(temp, 0, false);

				// If the signature is not 'BM'
				// Return an Error

				if (19778 != fileSignature)
				{
					inStream.close();

					inStream.close();

					return false;

				}

				len = inStream.read(infoData, 0, 40);

				if ((len) > 0 || len == 40)
				{

					Log.d(logTag, "Data is :\n"
							+ HexString.bufferToHex(infoData));

					temp = new byte[4];

					System.arraycopy(infoData, 0, temp, 0, 4);
					fileHeaderSize = readUnsignedInt(temp, 0, false);

					temp = new byte[4];

					Log.d(logTag, ">>>>>>>>>>>>>>>>>>>>  3  ");

					System.arraycopy(infoData, 4, temp, 0, 4);
					fileWidth = readUnsignedInt(temp, 0, false);

					temp = new byte[4];

					System.arraycopy(infoData, 8, temp, 0, 4);
					fileHeight = readUnsignedInt(temp, 0, false);

					temp = new byte[2];

					System.arraycopy(infoData, 14, temp, 0, 2);

					Log.d(logTag, ">>>>>>>>>>>>>>>>>>>>  4  ");

					fileIs24Bit = false;

					// In little-endian order, bit count bytes 0x18 0x00 are 24 and 0x20 0x00 are
					// 32. Any other depth returns false.
					if ((temp[0] == (byte) 0x18) && (temp[1] == (byte) 0x00))
					{
						fileIs24Bit = true;
					} else if ((temp[0] == (byte) 0x20)
							&& (temp[1] == (byte) 0x00))
					{
						fileIs24Bit = false;
					}

					else
					{
						return retVal;
					}

					fileBitsPerPixel = readUnsignedShort(temp, 0, false);

					temp = new byte[4];

					System.arraycopy(infoData, 20, temp, 0, 4);
					fileImageSize = readUnsignedInt(temp, 0, false);

					inStream.close();

					inStream.close();

					retVal = true;
				}

			}

			else
			{
				Log.d(logTag, "Header missing");

			}

		}

		catch (FileNotFoundException e)
		{
			e.printStackTrace();
		}

		catch (Exception e)
		{
			e.printStackTrace();
		}

		return retVal;

	}

	// Not Public
	private int printBmpFileData(File file)
	{

		// Counterpart of printDecodedBitmap for 576-pixel-wide files of up to 136 rows, packing
		// each row into 72 bytes (576 / 8). It opens its own stream on the file and expects
		// readBmpHeader to have filled the file* fields first.
		if (debug)
			Log.d(logTag, ">>>>>>>>> convertAndPrintNew1...");
		try
		{

			FileInputStream is = new FileInputStream(file);

			int packedByte = 0x00;
			int bitMask = 128;
			int horizBytesCount = 0;

			int colorRead = 0;
			int[] colorVector = new int[4];

			// All 8 bit units are combined in to bytes and kept in array
			int bmpBuffer[] = new int[(fileWidth * fileHeight) / 8];

			Log.d(logTag, "About to start printing.......!\n");

			// BMP data starts after the fixed 54 byte header
			is.skip(54);

			int bytesPerPixel = (fileIs24Bit) ? 3 : 4;

			if (debug)
				Log.e(logTag, "Check..........>>>>    con 1   >>>");

			// A 576-pixel row is 1728 bytes at 24 bits or 2304 at 32, both multiples of 4, so no
			// row padding needs skipping.
			if ((fileWidth == 576) && (fileHeight <= 136))
			{

				if (debug)
					Log.e(logTag, "Not Yet printing.......!\n"
							+ fileIs24Bit + " , " + bytesPerPixel);

				for (int pixel = 0; pixel < fileWidth
						* fileHeight; pixel++)
				{

					for (int tc = 0; tc < bytesPerPixel; tc++)
					{
						try
						{
							if ((colorRead = is.read()) != -1)
							{
								colorVector[tc] = colorRead;
								continue;
							}
						}
						catch (Exception readError)
						{
							return FAILURE;
						}
						break;
					}

					// 24 bit depth

					if (fileIs24Bit)
					{
						if (((colorVector[0] ^ 0xff) > 100)
								&& ((colorVector[1] ^ 0xff) > 100)
								&& ((colorVector[2] ^ 0xff) > 100))
						{
							packedByte = packedByte | bitMask;
						}
					}

					// 32 bit depth
					else
					{
						if (((colorVector[0] ^ 0xff) > 100)
								&& ((colorVector[1] ^ 0xff) > 100)
								&& ((colorVector[2] ^ 0xff) > 100))
						{
							packedByte = packedByte | bitMask;
						}
					}
					bitMask = bitMask >> 1;

					if (bitMask == 0)
					{
						bmpBuffer[horizBytesCount++] = packedByte;
						packedByte = 0x00;
						bitMask = 128;
					}

				}

				try
				{
					if (is != null)
					{
						is.close();
					}

					if (is != null)
					{
						is.close();
					}
				} catch (Exception imageDecodingError)
				{
					if (debug)
						Log.d(logTag,
								"Image Pack Exception in packet formation\n"
										+ imageDecodingError);
				}

				byte[] originalBuffer = null; // original Buffer
				byte[] invImgBuffer = null; // inverted Buffer

				originalBuffer = new byte[bmpBuffer.length];
				invImgBuffer = new byte[bmpBuffer.length];
				// bmpBuffer is a bitbuffer all values are deciding factor here
				// o and 1 for diff colors

				int modVal = bmpBuffer.length % 72;

				if (debug)
					Log.d(logTag, "~~~~~~~~~~~~~~~~~~~~");
				if (debug)
					Log.d(logTag, "infoWidth : " + fileWidth + ", infoHeight : "
							+ fileHeight);
				if (debug)
					Log.d(logTag, "The bmpbuffer after decoding - Length: "
							+ bmpBuffer.length + ", is multiple of 72....> "
							+ modVal);
				if (debug)
					Log.d(logTag, "~~~~~~~~~~~~~~~~~~~~");

				if (modVal != 0)
				{
					return BMP_FILE_ERROR;
				}

				for (int i = 0; i < bmpBuffer.length; i++)
				{

					originalBuffer[i] = (byte) (bmpBuffer[i] & 0xFF);
				}

				if (debug)
					Log.d(logTag, "The Decoded Content:\n"
							+ HexString.bufferToHex(originalBuffer, 0, 20));

				// Inverting bmp string

				if (debug)
					Log.d(logTag, "TRY....\n");

				// Copies rows bottom-up, so stored row r lands at offset (fileHeight - 1 - r) *
				// 72. With 100 rows, stored row 99 goes to offset 0.
				for (int iRow = fileHeight - 1, iWPtr = 0; iRow >= 0; iRow--, iWPtr++)
				{
					for (int iCol = 0; iCol < fileWidth / 8; iCol++)
					{
						invImgBuffer[(iWPtr * (fileWidth / 8)) + iCol] = originalBuffer[(fileWidth / 8)
								* iRow + iCol];
					}
				}

				// end Bmp string inverting.......!

				if (debug)
					Log.d(logTag, "The Decoded INVERTED Content:\n"
							+ HexString.bufferToHex(invImgBuffer, 0, 20));

				if (debug)
					Log.e(logTag, "FILE IS SUCCESSFULLY DECODED............! >>>>> ");

				if (debug)
					Log.d(logTag, "\n OlD is stoppedTRY....\n");
				if (debug)
					Log.d(logTag, "The Command is: ");

				byte[] bTemp = null;

				// Row count for the size packet. 136 rows gives 0x88, sent as nL 0x88 and nH 0x00.
				int nlines = (invImgBuffer.length / 72);

				if (debug)
					Log.d(logTag, "nlines: " + nlines);

				byte nL = (byte) (nlines & 0xFF);
				byte nH = (byte) ((nlines >> 8) & 0xFF);

				byte[] BMPsize = new byte[]
				{ nL, nH };

				ByteBuffer b = new ByteBuffer();
				b.appendBytes(bmpPacketHeaderCmd);
				b.appendBytes(BMPsize);
				bTemp = b.getBuffer();

				if (debug)
					Log.d(logTag,
							"1256nLnH Packet : " + HexString.bufferToHex(bTemp));

				if (streamHeight <= 60)
				{

					int respCode = sendCommandAndReadStatus(
							concatBytes(bTemp, null), 2000);

					if (debug)
						Log.d(logTag, "1256nLnH Resp: " + respCode);

					if (respCode == SUCCESS)
					{
						respCode = sendCommand(concatBytes(invImgBuffer, null),
								streamHeight);
					}

					return respCode;
				}

				return BMP_FILE_ERROR;

			}

			else
			{
				if (debug)
					Log.e(logTag, "File size not supported");

				return BMP_FILE_ERROR;
			}

		} catch (FileNotFoundException e)
		{

			if (debug)
				Log.d(logTag, "Exception File IO occoured");
			if (debug)
				e.printStackTrace();

			return BMP_FILE_ERROR;

		}

		catch (Exception e)
		{

			e.printStackTrace();

			return FAILURE;
		}

	}

	// Not Public
	private int writeDiagnose(OutputStream out, InputStream ins)
	{

		// Sends diagnoseCmd with a 2 s wait. As with the other control commands, only the first
		// reply byte decides the result.
		int iRet = FAILURE;

		if (debug)
			Log.d(logTag, "iDiagnose_Esc");

		byte[] cmdData = concatBytes(diagnoseCmd, null);

		iRet = sendCommandAndReadStatus(cmdData, 2000);

		return iRet;

	}

	// Not Public
	private int writeJustification(OutputStream out, InputStream ins,
			int iJustificationTxt)
	{

		// LEFT sends 0x00, CENTRE 0x01 and RIGHT 0x02 after justifyCmd. Any other value returns
		// PARAM_ERROR without sending.
		int iRet = PARAM_ERROR;

		ByteBuffer b = new ByteBuffer();

		if (iJustificationTxt == JUSTIFY_LEFT)
		{
			b.appendByte((byte) 0x00);
		}

		else if (iJustificationTxt == JUSTIFY_CENTRE)
		{
			b.appendByte((byte) 0x01);
		} else if (iJustificationTxt == JUSTIFY_RIGHT)
		{
			b.appendByte((byte) 0x02);
		}

		else
		{
			return iRet;
		}

		byte[] data = b.getBuffer();

		byte[] cmdData = concatBytes(justifyCmd, data);

		iRet = sendCommandAndReadStatus(cmdData, 2000);

		return iRet;

	}

	// Not Public
	private int writeReset(OutputStream out, InputStream ins)
	{

		// Sends the whole five-byte resetCmd in one write and waits up to 4 s for a status.
		int iRet = FAILURE;

		byte[] cmdData = concatBytes(resetCmd, null);

		iRet = sendCommandAndReadStatus(cmdData, 4000);

		return iRet;
	}

	// Not Public
	private int writeDefaultLineSpacing(OutputStream out, InputStream ins)
	{

		int iRet = FAILURE;

		byte[] cmdData = concatBytes(defaultLineSpacingCmd, null);

		iRet = sendCommandAndReadStatus(cmdData, 2000);

		return iRet;
	}

	// Not Public
	private int writeLineSpacing(OutputStream out, InputStream ins,
			int iLineSpacing)
	{

		// Spacing must fit one byte, 0 to 255. For example, 30 sends lineSpacingCmd then 0x1E.
		int iRet = PARAM_ERROR;

		if (iLineSpacing < 0 || iLineSpacing > 255)
		{
			return iRet;
		}

		ByteBuffer b = new ByteBuffer();

		b.appendByte((byte) iLineSpacing);

		byte[] data = b.getBuffer();

		byte[] cmdData = concatBytes(lineSpacingCmd, data);

		iRet = sendCommandAndReadStatus(cmdData, 2000);

		return iRet;

	}

	// Not Public
	private int writeSelectMode(OutputStream out, InputStream ins,
			int iSelectArg)
	{

		// SET_PAGE_MODE sends pageModeCmd and SET_STANDARD_MODE sends standardModeCmd, each with a
		// 6 s wait. Other values are PARAM_ERROR.
		int iRet = PARAM_ERROR;

		byte[] cmdData = null;

		if (iSelectArg == SET_PAGE_MODE)
		{
			cmdData = concatBytes(pageModeCmd, null);
		}

		else if (iSelectArg == SET_STANDARD_MODE)
		{
			cmdData = concatBytes(standardModeCmd, null);
		}

		else
		{
			return iRet;
		}

		iRet = sendCommandAndReadStatus(cmdData, 6000);

		return iRet;
	}

	// Not Public
	private int writeStartPrinting(OutputStream out, InputStream ins)
	{

		byte[] cmdData = concatBytes(startPrintingPmCmd, null);

		int iRet = sendCommandAndReadStatus(cmdData, 4000);

		return iRet;

	}

	// Not Public
	private int writeClearBuffer(OutputStream out, InputStream ins)
	{

		if (debug)
			Log.d(logTag, "ClearBuffer_PM");

		byte[] cmdData = concatBytes(clearBufferCmd, null);

		// Waits 2 s. NO_RESPONSE is rewritten below, but any other error code passes through
		// unchanged.
		int iRet = sendCommandAndReadStatus(cmdData, 2000);

		// A timeout is treated as success

		if (iRet == NO_RESPONSE)
		{
			iRet = SUCCESS;
		}

		return iRet;

	}

	// Not Public
	private int writeFontProperties(OutputStream out, InputStream ins,
			int iFontOpt)
	{

		// Maps the option to the single argument byte: 16X16 is 0, 8X16 1, INVERSE 2, REVERSE 3,
		// DOUBLE_HEIGHT 4, UNDERLINE 5. Unknown options return PARAM_ERROR before sending.
		int iRet = PARAM_ERROR;
		int iTemp = 0;
		byte[] cmdData = null;

		ByteBuffer b = new ByteBuffer();

		switch (iFontOpt)
		{
			case FONT_DEFAULT_16X16:
				iTemp = 0;
				break;
			case FONT_DEFAULT_8X16:
				iTemp = 1;
				break;
			case FONT_SET_DOUBLE_HEIGHT:
				iTemp = 4;
				break;
			case FONT_SET_INVERSE_PRINT:
				iTemp = 2;
				break;
			case FONT_SET_REVERSE_PRINT:
				iTemp = 3;
				break;
			case FONT_SET_UNDERLINE:
				iTemp = 5;
				break;
			default:
				return iRet;
		}

		b.appendByte((byte) iTemp);

		byte[] data = b.getBuffer();

		cmdData = concatBytes(fontPropertiesCmd, data);

		iRet = sendCommandAndReadStatus(cmdData, 2000);

		return iRet;

	}

	// 3 sec delay

	private void doDelay()
	{
		if (debug)
			Log.d(logTag, "<<<<<<<<< Doing Delay >>>>>>>>>>");
		try
		{
			// SystemClock.sleep does not throw on interrupt, so this always blocks the thread that
			// parsed the status byte for the full time.
			SystemClock.sleep(3000);
		} catch (Exception e)
		{
			return;
		}

		if (debug)
			Log.d(logTag, "<<<<<<<<< Done Delay >>>>>>>>>>>>");

	}

	// Starts a timer that flags a missing response once the given time has passed,
	// so a blocked printer does not block the app
	private void startResponseTimer(long timeoutMillis)
	{

		try
		{
			// A new Timer, with its own background thread, is made for every wait and replaces the
			// static responseTimer, which all instances share.
			responseTimer = new Timer();
			responseTimeoutTask = createResponseTimerTask();

			if (debug)
				Log.d(logTag, "<<<<<<<<<<<<<<<<Timer Started>>>>>>>>>>>>>>>");

			responseTimer.schedule(responseTimeoutTask, timeoutMillis);
		} catch (Exception e)
		{
			returnCode = FAILURE;
		}

	}

	// Not Public
	private boolean readBmpHeaderFromStream(InputStream stream)
	{

		// Reads the same 14 + 40 header bytes as readBmpHeader, but into the stream* fields, and
		// leaves the stream open and positioned for printDecodedBitmap. A signature other than
		// 'BM' closes the stream and returns false. A depth other than 24 or 32 returns false with
		// the stream open, and printBmpStream then closes it.
		boolean retVal = false;

		byte[] data = new byte[14];
		byte[] infoData = new byte[40];

		byte[] temp = null;

		try
		{

			Log.d(logTag, ">>>>>>>>>>>>>>>>>>>>  1  ");

			Log.d(logTag, ">>>>>>>>>>>>>>>>>>>>  1 a ");

			int len = stream.read(data, 0, 14);

			if ((len) > 0 || len == 14)
			{

				Log.d(logTag, ">>>>>>>>>>>>>>>>>>>>  1 b ");

				temp = new byte[2];
				System.arraycopy(data, 0, temp, 0, 2);
				streamSignature = readUnsignedShort(temp, 0, false);

				temp = new byte[4];

				Log.d(logTag, ">>>>>>>>>>>>>>>>>>>>  2  ");
				System.arraycopy(data, 2, temp, 0, 4);
				streamFileSize = readUnsignedInt(temp, 0, false);
				temp = new byte[4];

				System.arraycopy(data, 10, temp, 0, 4);
				streamDataOffset = readUnsignedInt(temp, 0, false);

				// If the signature is not 'BM'
				// Return an Error

				if (19778 != streamSignature)
				{
					stream.close();

					return false;

				}

				len = stream.read(infoData, 0, 40);

				if ((len) > 0 || len == 40)
				{

					Log.d(logTag, "Data is :\n"
							+ HexString.bufferToHex(infoData));

					temp = new byte[4];

					System.arraycopy(infoData, 0, temp, 0, 4);
					streamHeaderSize = readUnsignedInt(temp, 0, false);

					temp = new byte[4];

					Log.d(logTag, ">>>>>>>>>>>>>>>>>>>>  3  ");

					System.arraycopy(infoData, 4, temp, 0, 4);
					streamWidth = readUnsignedInt(temp, 0, false);

					temp = new byte[4];

					System.arraycopy(infoData, 8, temp, 0, 4);
					streamHeight = readUnsignedInt(temp, 0, false);

					temp = new byte[2];

					System.arraycopy(infoData, 14, temp, 0, 2);

					Log.d(logTag, ">>>>>>>>>>>>>>>>>>>>  4  ");

					streamIs24Bit = false;

					if ((temp[0] == (byte) 0x18) && (temp[1] == (byte) 0x00))
					{
						streamIs24Bit = true;
					} else if ((temp[0] == (byte) 0x20)
							&& (temp[1] == (byte) 0x00))
					{
						streamIs24Bit = false;
					}

					else
					{
						return retVal;
					}

					streamBitsPerPixel = readUnsignedShort(temp, 0, false);

					temp = new byte[4];

					System.arraycopy(infoData, 20, temp, 0, 4);
					streamImageSize = readUnsignedInt(temp, 0, false);

					// Skips from the end of the 54 header bytes (14 + 40) to the pixel data. An
					// offset of 54 skips nothing; an offset of 70 skips 16 bytes.
					stream.skip(streamDataOffset - 54);
					retVal = true;
				}

			}

			else
			{
				Log.d(logTag, "Header missing");

			}

		}

		catch (FileNotFoundException e)
		{
			e.printStackTrace();
		}

		catch (Exception e)
		{
			e.printStackTrace();
		}

		return retVal;

	}

	// Not Public
	private int printBmpStream(OutputStream out, InputStream ins)
	{

		// Parses the header and prints from the same stream. The stream is closed here when the
		// header is rejected, and inside printDecodedBitmap after the pixels are read or the size
		// is rejected.
		int retVal = 0;

		if (debug)
			Log.d(logTag, "iBmpPrint_Esc");

		if (readBmpHeaderFromStream(ins) == false)
		{
			try
			{
				ins.close();
			} catch (Exception e)
			{
			}
			retVal = BMP_FILE_ERROR;
		}

		else
		{
			if (debug)
				Log.d(logTag, "Got the file INFO........!");

			retVal = printDecodedBitmap((ins));
		}

		return retVal;

	}

	// Checks that the string has at most maxLength characters, all of them digits
	private boolean isNumericWithin(String str, int maxLength)
	{

		boolean retVal = false;

		if (str == null)
		{
			return retVal;
		}

		if (str.length() > maxLength)
		{
			return retVal;
		}

		// Null returns false and an empty string returns true. Each encoded byte must lie between
		// '0' (0x30) and '9' (0x39).
		byte[] bytes = str.getBytes();

		for (int k = 0; k < bytes.length; k++)
		{

			if ((bytes[k] < (byte) 0x30) || (bytes[k] > (byte) 0x39))
			{
				return retVal;
			}

		}

		retVal = true;

		return retVal;

	}

	/**
	 * Package-level read of the shared timeout flag.
	 */
	static boolean readResponseTimedOut()
	{

		return responseTimedOut;
	}

	private TimerTask createJunkTimerTask()
	{

		return new JunkTimerTask(this);
	}

	// Not Public
	private TimerTask createResponseTimerTask()
	{

		return new ResponseTimerTask(this);
	}

	// Reads and discards any pending input until junkFlushed is set
	// or the thread is interrupted
	class JunkFlushThread extends Thread
	{

		private JunkFlushThread()
		{
		}

		@Override
		public void run()
		{

			// Both stream accesses synchronize on inStream, the outer instance's current stream
			// object.
			try
			{

				if (debug)
					Log.e(logTag,
							"Checking the JUNK availability.......!");

				while (true)
				{
					int currAvailable = 0;
					// Polls every 50 ms until bytes are waiting or junkFlushed is set.
					do
					{
						if (debug)
							Log.i(logTag, "Check availability : "
									+ currAvailable);

						synchronized (inStream)
						{
							currAvailable = inStream.available();
						}

						if (debug)
							Log.i(logTag, "Current JUNK availabile : "
									+ currAvailable);
						Thread.sleep(50);
					} while (currAvailable == 0 && !junkFlushed);

					// Waits 25 ms before reading. The read then asks for exactly the count seen
					// while polling, and the bytes are discarded.
					Thread.sleep(25);

					if (debug)
						Log.i(logTag, "toWaitForJunkAvailability: "
								+ junkFlushed);

					if (junkFlushed)
					{
						if (debug)
							Log.i(logTag,
									"Just another try to kill the thread..!");

						break;
					}

					if ((currAvailable > 0) && (!junkFlushed))
					{

						byte[] temp = new byte[currAvailable];

						int received = 0;

						synchronized (inStream)
						{
							received = inStream.read(temp);
						}

						if (debug)
							Log.i(logTag,
									"Something Junk is Available.......: "
											+ currAvailable + ", and read: "
											+ received);

					}

					Thread.sleep(50);

				}

			} 
			
			catch (Exception e)
			{
				if (debug)
					Log.e(
									logTag,
									"SUCCESSFULLY FLUSHED JUNK DATA AND INTRODUCED ARTIFICIAL INTRUPT EXCEPTION");
				
				// An interrupt, as sent by stopJunkTimer, surfaces from one of the sleeps as an
				// exception and ends the loop here, marking the flush done.
				junkFlushed = true;
				e.printStackTrace();
			}

			// Thread.run with no Runnable target does nothing, so the thread ends right after.
			super.run();
		}

	}

	/***********************************************************************
	 * Main API Functions *
	 ************************************************************************/

	public int iBmpPrint(File fBmpFile)
	{

		// Opens the file as a stream and prints it through printBmpStream for the PRIDE_ESC and
		// BOTH_GEN_ESC activation types; LEGEND_ESC and any other type give NOT_SUPPORTED. A file
		// that cannot be opened returns BMP_FILE_ERROR. Only 384-pixel-wide images of up to 60
		// rows get past the size check downstream.
		int retVal = FAILURE;

		if (setup.isFullMode() == false)
		{
			retVal = DEMO_VERSION;
		}

		else
		{

			// Takes fresh streams from setup only when it reports ready and connected.
			// reinitStreams then clears the connected flag, so later calls keep these streams
			// until setup reconnects.
			if (setup.isReady() && setup.isConnected())
			{
				reinitStreams();
			}

			// Runs before the file is opened, so a missing file is reported only after licensing
			// has passed and the device reset it triggers.
			retVal = checkPrinterReady();

			if (retVal == SUCCESS)
			{
				FileInputStream file = null;

				try
				{
					file = new FileInputStream(fBmpFile);
				} catch (Exception e)
				{
					e.printStackTrace();
					return BMP_FILE_ERROR;
				}

				Setup.ActivationType type = setup.getActivationType();

				if ((type == Setup.ActivationType.PRIDE_ESC))
				{
					retVal = printBmpStream(outStream, file);
				}

				else if (type == Setup.ActivationType.LEGEND_ESC)
				{
					retVal = NOT_SUPPORTED;
				}

				else if (type == Setup.ActivationType.BOTH_GEN_ESC)
				{
					retVal = printBmpStream(outStream, file);
				}

				else
				{
					retVal = NOT_SUPPORTED;
				}

				// printBmpStream closes the file; this closes it on the other branches
				try
				{
					file.close();
				} catch (Exception e)
				{
				}

			}

		}

		return retVal;

	}

	/**
	 * Same flow as iBmpPrint(File), with the image read from a raw resource by id. An unknown id
	 * returns BMP_FILE_ERROR.
	 */
	public int iBmpPrint(Context context, int iRawFileId)
	{

		int retVal = FAILURE;

		if (setup.isFullMode() == false)
		{
			retVal = DEMO_VERSION;
		}

		else
		{

			if (setup.isReady() && setup.isConnected())
			{
				reinitStreams();
			}

			retVal = checkPrinterReady();

			if (retVal == SUCCESS)
			{
				InputStream file = null;

				try
				{

					if (debug)
						Log.d(logTag, "Extracting the resourse");

					file = context.getResources().openRawResource(iRawFileId);

					if (debug)
						Log.d(logTag, "Resourse extracted");

				} catch (Exception e)
				{
					if (debug)
						Log.d(logTag, "Resource not found");
					return BMP_FILE_ERROR;
				}

				Setup.ActivationType type = setup.getActivationType();

				if ((type == Setup.ActivationType.PRIDE_ESC))
				{
					retVal = printBmpStream(outStream, file);
				}

				else if (type == Setup.ActivationType.LEGEND_ESC)
				{
					retVal = NOT_SUPPORTED;
				}

				else if (type == Setup.ActivationType.BOTH_GEN_ESC)
				{
					retVal = printBmpStream(outStream, file);
				}

				else
				{
					retVal = NOT_SUPPORTED;
				}

				// printBmpStream closes the resource; this closes it on the other branches
				try
				{
					file.close();
				} catch (Exception e)
				{
				}

			}

		}

		return retVal;

	}

	/**
	 * Same flow with a caller-supplied stream. printBmpStream closes it when the header is
	 * rejected and after decoding; on NOT_SUPPORTED it is left open.
	 */
	public int iBmpPrint(InputStream isBmpDataInpStream)
	{

		int retVal = FAILURE;

		if (setup.isFullMode() == false)
		{
			retVal = DEMO_VERSION;
		}

		else
		{

			if (setup.isReady() && setup.isConnected())
			{
				reinitStreams();
			}

			retVal = checkPrinterReady();

			if (retVal == SUCCESS)
			{

				Setup.ActivationType type = setup.getActivationType();

				if ((type == Setup.ActivationType.PRIDE_ESC))
				{
					retVal = printBmpStream(outStream, isBmpDataInpStream);
				}

				else if (type == Setup.ActivationType.LEGEND_ESC)
				{
					retVal = NOT_SUPPORTED;
				}

				else if (type == Setup.ActivationType.BOTH_GEN_ESC)
				{
					retVal = printBmpStream(outStream, isBmpDataInpStream);
				}

				else
				{
					retVal = NOT_SUPPORTED;
				}

			}

		}

		return retVal;

	}

	/**
	 * Standard public path: DEMO_VERSION outside full mode, an optional stream refresh,
	 * checkPrinterReady, then the private writer, whose code is returned.
	 */
	public int iPaperFeed(int iType, int iFeedValue)
	{

		int iRet = FAILURE;

		if (setup.isFullMode() == false)
		{
			iRet = DEMO_VERSION;
		}

		else
		{
			if (setup.isReady() && setup.isConnected())
			{
				reinitStreams();
			}

			iRet = checkPrinterReady();

			if (iRet == SUCCESS)
			{
				iRet = writePaperFeed(outStream, inStream, iType,
						iFeedValue);
			}

		}

		return iRet;

	}

	/**
	 * Argument checks happen in writeBarcode, after checkPrinterReady has already talked to the
	 * device.
	 */
	public int iBarcodePrint(int iBarcodeType, byte[] bBarcodeData)
	{

		int iRet = FAILURE;

		if (setup.isFullMode() == false)
		{
			iRet = DEMO_VERSION;
		}

		else
		{
			if (setup.isReady() && setup.isConnected())
			{
				reinitStreams();
			}

			iRet = checkPrinterReady();

			if (iRet == SUCCESS)
			{
				iRet = writeBarcode(outStream, inStream, iBarcodeType,
						bBarcodeData);
			}

		}

		return iRet;

	}

	public int iTextPrint(String stData)
	{

		int iRet = FAILURE;

		if (setup.isFullMode() == false)
		{
			iRet = DEMO_VERSION;
		}

		else
		{
			if (setup.isReady() && setup.isConnected())
			{
				reinitStreams();
			}

			iRet = checkPrinterReady();

			if (iRet == SUCCESS)
			{
				iRet = writeText(outStream, inStream, stData);
			}

		}

		return iRet;

	}

	/**
	 * Unlike most public methods, no full-mode check is made, so DEMO_VERSION is never returned
	 * here. checkPrinterReady still applies.
	 */
	public int iTestPrint()
	{

		int iRet = FAILURE;

		if (setup.isReady() && setup.isConnected())
		{
			reinitStreams();
		}

		iRet = checkPrinterReady();

		if (iRet == SUCCESS)
		{
			iRet = writeTestPrint(outStream, inStream);

		}

		return iRet;

	}

	public int iReset()
	{

		int iRet = FAILURE;

		if (setup.isFullMode() == false)
		{
			iRet = DEMO_VERSION;
		}

		else
		{
			if (setup.isReady() && setup.isConnected())
			{
				reinitStreams();
			}

			iRet = checkPrinterReady();

			if (iRet == SUCCESS)
			{
				iRet = writeReset(outStream, inStream);

			}

		}

		return iRet;

	}

	/**
	 * Also skips the full-mode check, like iTestPrint.
	 */
	public int iDiagnose()
	{
		int iRet = FAILURE;

		if (setup.isReady() && setup.isConnected())
		{
			reinitStreams();
		}

		iRet = checkPrinterReady();

		if (iRet == SUCCESS)
		{
			iRet = writeDiagnose(outStream, inStream);

		}

		return iRet;

	}

	/**
	 * Adds a null-stream check before writing. The accepted styles are STYLE_INVERSE,
	 * STYLE_REVERSE_180 and STYLE_UNDERLINE.
	 */
	public int iChangeFontStyle(int iStyle, boolean blSet)
	{
		int iRet = FAILURE;

		if (setup.isFullMode() == false)
		{
			iRet = DEMO_VERSION;
		}

		else
		{
			if (setup.isReady() && setup.isConnected())
			{
				reinitStreams();
			}

			iRet = checkPrinterReady();

			if (iRet == SUCCESS)
			{
				if (inStream != null && outStream != null)
				{
					iRet = writeFontStyle(outStream, inStream, iStyle, blSet);
				}

				else
				{
					iRet = FAILURE;
				}

			}

		}

		return iRet;
	}

	/**
	 * Returns SUCCESS even when the printer gives no reply, because writeClearBuffer rewrites
	 * NO_RESPONSE.
	 */
	public int iClearBuffer_PM()
	{

		int iRet = FAILURE;

		if (setup.isFullMode() == false)
		{
			iRet = DEMO_VERSION;
		}

		else
		{
			if (setup.isReady() && setup.isConnected())
			{
				reinitStreams();
			}

			iRet = checkPrinterReady();

			if (iRet == SUCCESS)
			{
				iRet = writeClearBuffer(outStream, inStream);

			}

		}

		return iRet;

	}

	public int iSetMode(int iSelectMode)
	{

		int iRet = FAILURE;

		if (setup.isFullMode() == false)
		{
			iRet = DEMO_VERSION;
		}

		else
		{
			if (setup.isReady() && setup.isConnected())
			{
				reinitStreams();
			}

			iRet = checkPrinterReady();

			if (iRet == SUCCESS)
			{
				iRet = writeSelectMode(outStream, inStream, iSelectMode);

			}

		}

		return iRet;

	}

	public int iStartPrinting_PM()
	{

		int iRet = FAILURE;

		if (setup.isFullMode() == false)
		{
			iRet = DEMO_VERSION;
		}

		else
		{
			if (setup.isReady() && setup.isConnected())
			{
				reinitStreams();
			}

			iRet = checkPrinterReady();

			if (iRet == SUCCESS)
			{
				iRet = writeStartPrinting(outStream, inStream);

			}

		}

		return iRet;

	}

	/**
	 * The option codes are the FONT_* constants. writeFontProperties turns each into its argument
	 * byte.
	 */
	public int iSetFontProperties(int iFontProperty)
	{

		int iRet = FAILURE;

		if (setup.isFullMode() == false)
		{
			iRet = DEMO_VERSION;
		}

		else
		{
			if (setup.isReady() && setup.isConnected())
			{
				reinitStreams();
			}

			iRet = checkPrinterReady();

			if (iRet == SUCCESS)
			{
				iRet = writeFontProperties(outStream, inStream, iFontProperty);

			}

		}

		return iRet;

	}

	/**
	 * Returns nothing. The outcome is left in returnCode: DEMO_VERSION, the checkPrinterReady
	 * code, FAILURE for missing streams, or the status from writeTextPage. A null string throws a
	 * NullPointerException out of writeTextPage to the caller.
	 */
	public void vAddDataToPageMode(String stTextData)
	{

		if (setup.isFullMode() == false)
		{
			returnCode = DEMO_VERSION;
		}

		else
		{

			if (setup.isReady() && setup.isConnected())
			{
				reinitStreams();
			}

			int checkCode = checkPrinterReady();

			if (checkCode != SUCCESS)
			{
				returnCode = checkCode;
			}

			else
			{
				if (inStream != null && outStream != null)
				{
					writeTextPage(outStream, inStream, stTextData);
				} else
				{
					returnCode = FAILURE;
				}
			}

		}

	}

	/**
	 * Reads the code left by the last send or by a void API method.
	 */
	public int iGetReturnCode()
	{
		return returnCode;

	}

	/**
	 * Returns the reply text or null. On null, iGetReturnCode tells why: DEMO_VERSION, the
	 * readiness code, PARAM_ERROR, NO_RESPONSE or FAILURE.
	 */
	public String sGetDeviceInfo(int iSelectInfo)
	{

		String retVal = null;

		if (setup.isFullMode() == false)
		{
			returnCode = DEMO_VERSION;
		}

		else
		{
			if (setup.isReady() && setup.isConnected())
			{
				reinitStreams();
			}

			int iRet = checkPrinterReady();

			if (iRet != SUCCESS)
			{
				returnCode = iRet;
			}

			else
			{
				try
				{
					retVal = readDeviceInfo(outStream, inStream, iSelectInfo);
				} catch (Exception e)
				{
					e.printStackTrace();
					returnCode = FAILURE;
				}
			}
		}

		return retVal;

	}

	/**
	 * Heights outside 1 to 255 come back as PARAM_ERROR from writeBarcodeHeight.
	 */
	public int iSetBarcodeHeight(int iHeight)
	{

		int iRet = FAILURE;

		if (setup.isFullMode() == false)
		{
			iRet = DEMO_VERSION;
		}

		else
		{
			if (setup.isReady() && setup.isConnected())
			{
				reinitStreams();
			}

			iRet = checkPrinterReady();

			if (iRet == SUCCESS)
			{
				iRet = writeBarcodeHeight(outStream, inStream, iHeight);

			}

		}

		return iRet;

	}

	/**
	 * Returns nothing, like vAddDataToPageMode. The status lands in returnCode through
	 * writeHorizontalTab.
	 */
	public void vHorizontalTab()
	{

		if (setup.isFullMode() == false)
		{
			returnCode = DEMO_VERSION;
		}

		else
		{
			if (setup.isReady() && setup.isConnected())
			{
				reinitStreams();
			}

			int iRet = checkPrinterReady();

			if (iRet != SUCCESS)
			{
				returnCode = iRet;
			}

			else
			{
				writeHorizontalTab(outStream, inStream);
			}

		}

		return;

	}

	// Not Public
	private void writeHorizontalTab(OutputStream out, InputStream ins)
	{

		byte[] cmdData = concatBytes(horizontalTabCmd, null);

		returnCode = sendCommandAndReadStatus(cmdData, 2000);

	}

	/**
	 * Synchronized on this instance, so concurrent calls cannot interleave the device reset and
	 * verification. It succeeds only when setup.isDemoMode() is true and the activation type is
	 * one of the three ESC types; doDeviceReset then runs on every call and the licence decides.
	 * DEVICE_LIST needs a verified device, trying verifyDevice once per call if not and failing
	 * with INVALID_DEVICE_ID; FULL_VERSION and DEMO_MODE pass. Any other licence leaves
	 * NOT_ACTIVATED, a non-ESC type gives NOT_SUPPORTED, and isDemoMode false gives NOT_ACTIVATED.
	 */
	private synchronized int checkPrinterReady()
	{

		int iRet = NOT_ACTIVATED;

		if (setup.isDemoMode() == true)
		{
			Setup.ActivationType activationType = setup.getActivationType();

			if ((activationType == Setup.ActivationType.PRIDE_ESC)
					|| (activationType == Setup.ActivationType.LEGEND_ESC)
					|| (activationType == Setup.ActivationType.BOTH_GEN_ESC))
			{
				setup.doDeviceReset(outStream, inStream);

				if (setup.getLicenseType() == Setup.LicenseType.DEVICE_LIST)
				{
					if (setup.isDeviceVerified() == true)
					{
						iRet = SUCCESS;
					} else
					{
						int verifyCode = setup.verifyDevice(null, outStream,
								inStream);
						if (verifyCode == SUCCESS)
						{
							iRet = SUCCESS;
						} else
						{
							iRet = INVALID_DEVICE_ID;
						}
					}

				}

				else if (setup.getLicenseType() == Setup.LicenseType.FULL_VERSION)
				{
					iRet = SUCCESS;
				}

				else if (setup.getLicenseType() == Setup.LicenseType.DEMO_MODE)
				{
					iRet = SUCCESS;
				}

			} else
			{
				iRet = NOT_SUPPORTED;
			}

		} else
		{
			iRet = NOT_ACTIVATED;
		}

		return iRet;
	}

	/**
	 * Takes both streams from setup and clears the connected flag, so the swap happens once per
	 * connection as seen by the isReady and isConnected tests in the API methods.
	 */
	private void reinitStreams()
	{

		this.inStream = this.setup.getInStream();
		this.outStream = this.setup.getOutStream();
		setup.setConnected(false);

		if (debug)
			Log.d(logTag, "IO streams Printer re initialized");

	}

	/**
	 * This setter and the ones below accept only the LEGEND_ESC activation type and return
	 * NOT_SUPPORTED for others. The type test runs before checkPrinterReady, so other types skip
	 * the device reset.
	 */
	private int setPaperSensor(boolean state)
	{

		int iRet = FAILURE;

		if (setup.isFullMode() == false)
		{
			iRet = DEMO_VERSION;
		}

		else
		{
			if (setup.isReady() && setup.isConnected())
			{
				reinitStreams();
			}

			if (setup.getActivationType() == Setup.ActivationType.LEGEND_ESC)
			{

				iRet = checkPrinterReady();

				if (iRet == SUCCESS)
				{
					iRet = writePaperSensor(outStream, inStream, state);

				}

			}

			else
			{
				iRet = NOT_SUPPORTED;
			}

		}

		return iRet;

	}

	private int setJustification(int justificationType)
	{

		int iRet = FAILURE;

		if (setup.isFullMode() == false)
		{
			iRet = DEMO_VERSION;
		}

		else
		{
			if (setup.isReady() && setup.isConnected())
			{
				reinitStreams();
			}

			if (setup.getActivationType() == Setup.ActivationType.LEGEND_ESC)
			{

				iRet = checkPrinterReady();

				if (iRet == SUCCESS)
				{
					iRet = writeJustification(outStream, inStream,
							justificationType);

				}

			}

			else
			{
				iRet = NOT_SUPPORTED;
			}

		}

		return iRet;

	}

	private int setBarcodePosition(int iPosition)
	{

		int iRet = FAILURE;

		if (setup.isFullMode() == false)
		{
			iRet = DEMO_VERSION;
		}

		else
		{
			if (setup.isReady() && setup.isConnected())
			{
				reinitStreams();
			}

			if (setup.getActivationType() == Setup.ActivationType.LEGEND_ESC)
			{
				iRet = checkPrinterReady();

				if (iRet == SUCCESS)
				{
					iRet = writeBarcodePosition(outStream, inStream, iPosition);

				}

			}

			else
			{
				iRet = NOT_SUPPORTED;
			}

		}

		return iRet;

	}

	/**
	 * Adds a null-stream check before writing, returning FAILURE when either stream is missing.
	 */
	private int setDefaultLineSpacing()
	{

		int iRet = FAILURE;

		if (setup.isFullMode() == false)
		{
			iRet = DEMO_VERSION;
		}

		else
		{
			if (setup.isReady() && setup.isConnected())
			{
				reinitStreams();
			}

			if (setup.getActivationType() == Setup.ActivationType.LEGEND_ESC)
			{

				iRet = checkPrinterReady();

				if (iRet == SUCCESS)
				{
					if ((inStream != null) && (outStream != null))
					{
						iRet = writeDefaultLineSpacing(outStream, inStream);
					}

					else
					{
						iRet = FAILURE;
					}

				}

			}

			else
			{
				iRet = NOT_SUPPORTED;
			}

		}

		return iRet;
	}

	private int setLineSpacing(int iLineSpacing)
	{

		int iRet = FAILURE;

		if (setup.isFullMode() == false)
		{
			iRet = DEMO_VERSION;
		}

		else
		{
			if (setup.isReady() && setup.isConnected())
			{
				reinitStreams();
			}

			if (setup.getActivationType() == Setup.ActivationType.LEGEND_ESC)
			{

				iRet = checkPrinterReady();

				if (iRet == SUCCESS)
				{
					iRet = writeLineSpacing(outStream, inStream, iLineSpacing);

				}

			}

			else
			{
				iRet = NOT_SUPPORTED;
			}

		}

		return iRet;

	}

	/**
	 * Stops the shared timer and drops the task. If no timer has been started, the cancel call
	 * throws and the catch records FAILURE in returnCode.
	 */
	final void cancelResponseTimer()
	{

		try
		{
			responseTimer.cancel();
			responseTimeoutTask = null;
			responseTimer = null;

			if (debug) Log.d(logTag, "<<<<<<<<<<<<<<<<Timer canceled>>>>>>>>>>>>>>>");
		} 
		catch (Exception e)
		{
			returnCode = FAILURE;
		}

	}

	// Not Public
	private void startJunkTimer()
	{

		// Starts a JunkFlushThread to drain input, then schedules the junk timer task
		// junkTimerDelay (200 ms) later on a new Timer. A failure here only sets returnCode to
		// FAILURE.
		try
		{

			if (debug)
				Log.i(logTag, "Start Junk Timer.........");

			junkThread = new JunkFlushThread();
			junkThread.start();
			junkTimer = new Timer();
			junkTimerTask = createJunkTimerTask();
			junkTimer.schedule(junkTimerTask, junkTimerDelay);
		} 
		
		catch (Exception e)
		{
			
			returnCode = FAILURE;
		}

	}

	// Not Public
	private void stopJunkTimer()
	{

		// Interrupts the flush thread, which ends it from inside a sleep, cancels the junk timer,
		// and sets junkFlushed so any loop still running stops.
		try
		{

			if (debug)
				Log.i(logTag, "Cancel Junk Timer.........");

			junkThread.interrupt();
			junkThread = null;
			junkTimer.cancel();
			junkTimerTask = null;
			junkTimer = null;

			junkThread = null;
			
			junkFlushed = true;

		} 
		
		catch (Exception e)
		{
			
			returnCode = FAILURE;

		}

	}

	// Starts the junk flush and waits until the junk data has been flushed
	private void flushJunkData()
	{

		try
		{
			if (debug)
				Log.i(logTag, "FlushJunkData");
			// Cleared before starting, so the wait below cannot pass on a value left by an earlier
			// flush.
			junkFlushed = false;

			startJunkTimer();

			// Waits in 50 ms steps. Within this class, junkFlushed is set by the flush thread's
			// exception path and by stopJunkTimer, which runs only after this loop. The wait
			// therefore ends through the task scheduled in startJunkTimer or an exception in the
			// thread.
			do
			{
				if (debug)
					Log.e(logTag, "Waiting for Junk......!");
				Thread.sleep(50);

			} while (!junkFlushed);

			stopJunkTimer();
			
			stopJunkTimer();

			if (debug)
				Log.i(logTag, "Just a sleep......!");
			Thread.sleep(500);
		}

		catch (Exception e)
		{

			e.printStackTrace();

		}

	}

}
