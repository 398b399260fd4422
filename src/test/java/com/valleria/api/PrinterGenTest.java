/*
 * Checks the exact bytes each Printer_GEN call writes and the code it returns, against a fresh
 * StandInPrinter per test that answers each write with 0x80 unless answerWith changes it. Text
 * added with iAddData is written only by iStartPrinting, in packets that here each start 8AC3 and
 * end 04.
 */
package com.valleria.api;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.valleria.stubs.StandInPrinter;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PrinterGenTest
{
	// 384x3, top row black: one packet 8A C6 94 len, rows (repeat count, code, 25), 04, XOR byte
	private static final String IMAGE_PACKET = "8AC69408" + "01403025" + "025E3025" + "041C";

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private StandInPrinter stand;
	private Printer_GEN printer;

	@Before
	public void setUp() throws Exception
	{
		stand = new StandInPrinter();
		printer = new Printer_GEN(Printers.licensed(Setup.ActivationType.PRIDE_GEN),
				stand.getOutputStream(), stand.getInputStream());
	}

	private String sent()
	{
		return HexString.bufferToHex(stand.received());
	}

	@Test
	public void testPrintSendsTestPageCommand()
	{
		assertEquals(Printer_GEN.SUCCESS, printer.iTestPrint());
		assertEquals("8AC104", sent());
	}

	@Test
	public void diagnoseSendsDiagnoseCommand()
	{
		assertEquals(Printer_GEN.SUCCESS, printer.iDiagnose());
		assertEquals("8AC004", sent());
	}

	@Test
	public void textPrintsEachLineOnItsOwnRowForEachCopyUntilFlushed()
	{
		assertEquals(Printer_GEN.SUCCESS, printer.iAddData(Printer_GEN.FONT_LARGE_NORMAL, "AB\nC"));
		assertEquals(Printer_GEN.SUCCESS, printer.iStartPrinting(2));
		// "AB\nC" becomes two packets, one per line, each holding the font byte 90 and the line's
		// text without the newline; two copies repeat the whole sequence.
		String copy = "8AC3904142" + "04" + "8AC39043" + "04";
		assertEquals(copy + copy, sent());

		// The buffer stays after printing until iFlushBuf empties it, after which there is nothing
		// to print.
		assertEquals(Printer_GEN.SUCCESS, printer.iFlushBuf());
		assertEquals(Printer_GEN.NO_DATA, printer.iStartPrinting(1));
	}

	@Test
	public void textRowsHoldTheFontsWidthFourToAPacketRotatedPacketsReversed()
	{
		String a = "A".repeat(24), b = "B".repeat(24), c = "C".repeat(24), d = "D".repeat(24),
				e = "E".repeat(24);
		printer.iAddData(Printer_GEN.FONT_180_LARGE_NORMAL, a + b + c + d + e + "F");
		printer.iAddData(Printer_GEN.FONT_SMALL_NORMAL, "G".repeat(42) + "H");
		assertEquals(Printer_GEN.SUCCESS, printer.iStartPrinting(1));

		// At 24 characters a row, the 121 characters fill rows a to e plus a row holding F; rows
		// go four to a packet, [a,b,c,d] then [e,F], and as this font is rotated the packets go
		// out last first while rows keep their order inside each. The small font's 43 characters,
		// at 42 a row, make two rows in their own packet.
		assertEquals("8AC3" + row("D0", e) + row("D0", "F") + "04"
				+ "8AC3" + row("D0", a) + row("D0", b) + row("D0", c) + row("D0", d) + "04"
				+ "8AC3" + row("92", "G".repeat(42)) + row("92", "H") + "04", sent());
	}

	private static String row(String font, String text)
	{
		return font + HexString.stringToHex(text);
	}

	@Test
	public void barcodeSendsTheTypesByteAndTheData()
	{
		// Types 1 to 5 map to these type bytes, not in their own order; type 6 is refused further
		// down.
		String[] typeBytes = { "92", "93", "90", "91", "94" };
		StringBuilder expected = new StringBuilder();
		for (byte type = 1; type <= 5; type++)
		{
			assertEquals(Printer_GEN.SUCCESS, printer.iBarcodePrint(type, "123"));
			expected.append("8AC4").append(typeBytes[type - 1]).append("313233").append("04");
		}
		assertEquals(expected.toString(), sent());
	}

	@Test
	public void imagePrintsAnOddHeightTopRowFirstFromItsDataOffsetAndRefusesWhatItCannotRead()
			throws Exception
	{
		assertEquals(Printer_GEN.SUCCESS, printer.iBmpPrint(Printers.bmpFile(folder.getRoot(), 384, 3)));
		assertEquals(Printer_GEN.SUCCESS,
				printer.iBmpPrint(new ByteArrayInputStream(Printers.bmp(384, 3, 12))));
		// The file and the stream with 12 gap bytes before its pixels give the same packet, so the
		// header's data offset is used.
		assertEquals(IMAGE_PACKET + IMAGE_PACKET, sent());

		// A top-down BMP: height -3
		byte[] topDown = Printers.bmp(384, 3);
		// Offset 22 holds the BMP height, and FD FF FF FF is -3 in little-endian order.
		System.arraycopy(new byte[] { (byte) 0xFD, -1, -1, -1 }, 0, topDown, 22, 4);
		assertEquals(Printer_GEN.BMP_FILE_ERROR, printer.iBmpPrint(new ByteArrayInputStream(topDown)));

		assertEquals(Printer_GEN.BMP_FILE_ERROR,
				printer.iBmpPrint(RuntimeEnvironment.getApplication(), android.R.raw.loaderror));
	}

	@Test
	public void savedImagePacketsAreTheBytesThatImagePrintSends() throws Exception
	{
		byte[][] packets = printer.bGenerateBmpPackets(Printers.bmpFile(folder.getRoot(), 384, 3));
		ByteArrayOutputStream joined = new ByteArrayOutputStream();
		for (byte[] packet : packets)
		{
			joined.write(packet);
		}
		// bGenerateBmpPackets yields the same bytes iBmpPrint would write, and printing those
		// packets sends them unchanged, so an image can be packed once and printed again.
		assertEquals(IMAGE_PACKET, HexString.bufferToHex(joined.toByteArray()));

		assertEquals(Printer_GEN.SUCCESS, printer.iBmpPrint(packets));
		assertArrayEquals(joined.toByteArray(), stand.received());
	}

	@Test
	public void paperFeedSendsFeedCommand()
	{
		assertEquals(Printer_GEN.SUCCESS, printer.iPaperFeed());
		assertEquals("8AC204", sent());
	}

	@Test
	public void serialNumberIsTheReplysTextAfterItsFirstColon()
	{
		stand.answerWith("xyzSerial:AB12".getBytes());
		assertEquals("AB12", printer.sGetSerialNumber());
		assertEquals("8ACD9904", sent());
	}

	@Test
	public void printerStatusBytesMapToCodes()
	{
		// Each answered status byte maps to the code at the same index; 0x00 gives FAILURE.
		byte[] status = { 0x41, 0x42, 0x48, 0x44, 0x50, 0x00 };
		int[] codes = { Printer_GEN.PAPER_OUT, Printer_GEN.PLATEN_OPEN, Printer_GEN.HIGH_HEADTEMP,
				Printer_GEN.LOW_HEADTEMP, Printer_GEN.IMPROPER_VOLTAGE, Printer_GEN.FAILURE };
		for (int i = 0; i < status.length; i++)
		{
			stand.answerWith(status[i]);
			assertEquals(codes[i], printer.iTestPrint());
		}
	}

	@Test
	public void shortOrNoAnswerGivesNullSerialNumberAndTheReason()
	{
		stand.answerWith("AB".getBytes());
		// The reply "AB" has no colon, so there is no serial number and the reason is FAILURE;
		// with no reply at all the reason is NO_RESPONSE, both read through iGetReturnCode.
		assertNull(printer.sGetSerialNumber());
		assertEquals(Printer_GEN.FAILURE, printer.iGetReturnCode());

		stand.answerWith();
		assertNull(printer.sGetSerialNumber());
		assertEquals(Printer_GEN.NO_RESPONSE, printer.iGetReturnCode());
	}

	@Test
	public void licenceStateDecidesWhatRuns() throws Exception
	{
		Setup setup = Printers.licensed(Setup.ActivationType.PRIDE_GEN);
		setup.setFullMode(false);
		Printer_GEN demo = new Printer_GEN(setup, stand.getOutputStream(), stand.getInputStream());
		// With full mode off and demo on, adding text gives DEMO_VERSION; clearing demo afterwards
		// makes even iTestPrint NOT_ACTIVATED, so Setup's state is read at each call.
		assertEquals(Printer_GEN.DEMO_VERSION, demo.iAddData(Printer_GEN.FONT_LARGE_NORMAL, "A"));

		setup.setDemoMode(false);
		assertEquals(Printer_GEN.NOT_ACTIVATED, demo.iTestPrint());

		// A Setup for the ESC command set gets NOT_SUPPORTED; none of the three printers wrote a
		// byte.
		Printer_GEN other = new Printer_GEN(Printers.licensed(Setup.ActivationType.PRIDE_ESC),
				stand.getOutputStream(), stand.getInputStream());
		assertEquals(Printer_GEN.NOT_SUPPORTED, other.iTestPrint());
		assertEquals(0, stand.received().length);
	}

	@Test
	public void parameterChecksRefuseBeforeSending() throws Exception
	{
		// Empty text gets PARAM_ERROR but font byte 0x11 gets FAILURE; neither is buffered, so
		// printing finds NO_DATA, and only once real data is added does zero copies get
		// PARAM_ERROR.
		assertEquals(Printer_GEN.PARAM_ERROR, printer.iAddData(Printer_GEN.FONT_LARGE_NORMAL, ""));
		assertEquals(Printer_GEN.FAILURE, printer.iAddData((byte) 0x11, "A"));
		assertEquals(Printer_GEN.NO_DATA, printer.iStartPrinting(1));
		printer.iAddData(Printer_GEN.FONT_LARGE_NORMAL, "A");
		assertEquals(Printer_GEN.PARAM_ERROR, printer.iStartPrinting(0));
		assertEquals(Printer_GEN.PARAM_ERROR, printer.iBarcodePrint((byte) 6, "123"));
		assertEquals(Printer_GEN.BMP_FILE_ERROR,
				printer.iBmpPrint(new ByteArrayInputStream(Printers.bmp(200, 2))));
		assertEquals(0, stand.received().length);
	}
}
