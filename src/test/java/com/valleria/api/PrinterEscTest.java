/*
 * Checks the exact bytes each Printer_ESC call writes and the code it returns. Each test gets a
 * fresh StandInPrinter, which answers every write with the ready byte 0x80 unless answerWith says
 * otherwise, and a printer on a Setup licensed for PRIDE_ESC. sent() gives all bytes written so
 * far as hex, so a test's calls are checked as one string in call order.
 */
package com.valleria.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.valleria.stubs.StandInPrinter;

import java.io.ByteArrayInputStream;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PrinterEscTest
{
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private StandInPrinter stand;
	private Printer_ESC printer;

	@Before
	public void setUp() throws Exception
	{
		stand = new StandInPrinter();
		printer = new Printer_ESC(Printers.licensed(Setup.ActivationType.PRIDE_ESC),
				stand.getOutputStream(), stand.getInputStream());
	}

	private String sent()
	{
		return HexString.bufferToHex(stand.received());
	}

	@Test
	public void testPrintSendsTestPrintCommand()
	{
		assertEquals(Printer_ESC.SUCCESS, printer.iTestPrint());
		assertEquals("1254", sent());
	}

	@Test
	public void diagnoseSendsDiagnoseCommand()
	{
		assertEquals(Printer_ESC.SUCCESS, printer.iDiagnose());
		assertEquals("100401", sent());
	}

	@Test
	public void textGetsLineFeedUnlessItEndsALine()
	{
		// "Hi" goes out as 4869 plus a 0A line feed, while "Ok\r" already ends in 0D and gets no
		// 0A.
		assertEquals(Printer_ESC.SUCCESS, printer.iTextPrint("Hi"));
		assertEquals(Printer_ESC.SUCCESS, printer.iTextPrint("Ok\r"));
		assertEquals("48690A" + "4F6B0D", sent());
	}

	@Test
	public void paperFeedInLinesAndInMillimetres()
	{
		// 3 goes out as 03 and 255 as FF, one byte each.
		assertEquals(Printer_ESC.SUCCESS, printer.iPaperFeed(Printer_ESC.FEED_IN_LINES, 3));
		assertEquals(Printer_ESC.SUCCESS, printer.iPaperFeed(Printer_ESC.FEED_IN_MILLIMETER, 255));
		assertEquals("1B6403" + "1B4AFF", sent());
	}

	@Test
	public void barcodeSendsTypeLengthAndData()
	{
		// After the type byte comes the data length, 0C for twelve digits, then the digits as
		// ASCII.
		assertEquals(Printer_ESC.SUCCESS,
				printer.iBarcodePrint(Printer_ESC.BARCODE_EAN13_STANDARD, "123456789012".getBytes()));
		assertEquals("1D6B040C" + "313233343536373839303132", sent());
	}

	@Test
	public void barcodeHeightTakesHeightsBelowTheDefault()
	{
		assertEquals(Printer_ESC.SUCCESS, printer.iSetBarcodeHeight(80));
		assertEquals("1D6850", sent());
	}

	@Test
	public void imagePrintsRowsTopFirstFromTheDataOffsetAndRefusesWhatIsNoBmp() throws Exception
	{
		// Per image: four lead bytes, then the black top row as 48 bytes of FF (384 pixels, 8 a
		// byte), then the white row as 48 bytes of 00; Printers.bmp stores the top row last, so
		// rows go out top first.
		String image = "12560200" + "FF".repeat(48) + "00".repeat(48);
		assertEquals(Printer_ESC.SUCCESS, printer.iBmpPrint(Printers.bmpFile(folder.getRoot(), 384, 2)));
		// Twelve gap bytes before the pixels give the same output, so the pixels are found from
		// the header's data offset.
		assertEquals(Printer_ESC.SUCCESS,
				printer.iBmpPrint(new ByteArrayInputStream(Printers.bmp(384, 2, 12))));
		assertEquals(image + image, sent());

		assertEquals(Printer_ESC.BMP_FILE_ERROR,
				printer.iBmpPrint(RuntimeEnvironment.getApplication(), android.R.raw.loaderror));
	}

	@Test
	public void imageSizesAndLegendPrinterAreRefused() throws Exception
	{
		// Height 61 and width 200 are refused, while 384x2 prints above.
		assertEquals(Printer_ESC.BMP_FILE_ERROR,
				printer.iBmpPrint(new ByteArrayInputStream(Printers.bmp(384, 61))));
		assertEquals(Printer_ESC.BMP_FILE_ERROR,
				printer.iBmpPrint(new ByteArrayInputStream(Printers.bmp(200, 2))));

		// The Legend printer writes to the same StandInPrinter, so the final length check covers
		// it and both refusals above.
		Printer_ESC legend = new Printer_ESC(Printers.licensed(Setup.ActivationType.LEGEND_ESC),
				stand.getOutputStream(), stand.getInputStream());
		assertEquals(Printer_ESC.NOT_SUPPORTED,
				legend.iBmpPrint(new ByteArrayInputStream(Printers.bmp(384, 2))));
		assertEquals(0, stand.received().length);
	}

	@Test
	public void resetSendsResetCommand()
	{
		assertEquals(Printer_ESC.SUCCESS, printer.iReset());
		assertEquals("1B401D6101", sent());
	}

	@Test
	public void fontStylesSwitchOnAndOff()
	{
		assertEquals(Printer_ESC.SUCCESS, printer.iChangeFontStyle(Printer_ESC.STYLE_INVERSE, true));
		assertEquals(Printer_ESC.SUCCESS, printer.iChangeFontStyle(Printer_ESC.STYLE_REVERSE_180, false));
		assertEquals(Printer_ESC.SUCCESS, printer.iChangeFontStyle(Printer_ESC.STYLE_UNDERLINE, true));
		assertEquals("1D4201" + "1B7B00" + "1B2D01", sent());
	}

	@Test
	public void fontPropertiesSendTheOptionsByte()
	{
		int[] options = { Printer_ESC.FONT_DEFAULT_16X16, Printer_ESC.FONT_DEFAULT_8X16,
				Printer_ESC.FONT_SET_INVERSE_PRINT, Printer_ESC.FONT_SET_REVERSE_PRINT,
				Printer_ESC.FONT_SET_DOUBLE_HEIGHT, Printer_ESC.FONT_SET_UNDERLINE };
		StringBuilder expected = new StringBuilder();
		for (int i = 0; i < options.length; i++)
		{
			assertEquals(Printer_ESC.SUCCESS, printer.iSetFontProperties(options[i]));
			// Option i goes out as byte i after 1B21, giving 1B2100 through 1B2105; one hex digit
			// suffices since i stays below 10.
			expected.append("1B210").append(i);
		}
		assertEquals(expected.toString(), sent());
	}

	@Test
	public void pageModeKeepsTheTextAsGiven()
	{
		assertEquals(Printer_ESC.SUCCESS, printer.iSetMode(Printer_ESC.SET_PAGE_MODE));
		printer.vAddDataToPageMode("  Total   5");
		assertEquals(Printer_ESC.SUCCESS, printer.iGetReturnCode());
		assertEquals(Printer_ESC.SUCCESS, printer.iStartPrinting_PM());
		assertEquals(Printer_ESC.SUCCESS, printer.iClearBuffer_PM());
		assertEquals(Printer_ESC.SUCCESS, printer.iSetMode(Printer_ESC.SET_STANDARD_MODE));
		// The text is sent as given, spaces kept, followed by 0A; the later calls each add their
		// own command.
		assertEquals("1B4C" + HexString.stringToHex("  Total   5") + "0A" + "1B0C" + "18" + "1B53", sent());
	}

	@Test
	public void horizontalTabSendsTab()
	{
		printer.vHorizontalTab();
		assertEquals(Printer_ESC.SUCCESS, printer.iGetReturnCode());
		assertEquals("09", sent());
	}

	@Test
	public void deviceInfoReturnsTheReplyForTheSelectedItem()
	{
		// The reply holds for every later write, so both items get it; only the item byte, 01 or
		// 02, differs.
		stand.answerWith("SN-0042".getBytes());
		assertEquals("SN-0042", printer.sGetDeviceInfo(Printer_ESC.DEVICE_SERIAL_NUMBER));
		assertEquals("SN-0042", printer.sGetDeviceInfo(Printer_ESC.DEVICE_FIRMWARE_VERSION));
		assertEquals("1D4901" + "1D4902", sent());

		// Item 0 is refused: the method returns null and leaves PARAM_ERROR for iGetReturnCode.
		assertNull(printer.sGetDeviceInfo(0));
		assertEquals(Printer_ESC.PARAM_ERROR, printer.iGetReturnCode());
	}

	@Test
	public void printerStatusBytesMapToCodes()
	{
		// Each status byte the printer answers maps to the code at the same index; 0x00 gives
		// FAILURE.
		byte[] status = { 0x41, 0x42, 0x48, 0x44, 0x50, 0x60, 0x00 };
		int[] codes = { Printer_ESC.PAPER_OUT, Printer_ESC.PLATEN_OPEN, Printer_ESC.HIGH_HEADTEMP,
				Printer_ESC.LOW_HEADTEMP, Printer_ESC.IMPROPER_VOLTAGE, Printer_ESC.PACKET_ERROR,
				Printer_ESC.FAILURE };
		for (int i = 0; i < status.length; i++)
		{
			stand.answerWith(status[i]);
			assertEquals(codes[i], printer.iTestPrint());
		}
	}

	@Test
	public void noAnswerGivesNoResponse()
	{
		// With no reply StandInPrinter's read would wait for good, so this ends only if iTestPrint
		// stops waiting on its own.
		stand.answerWith();
		assertEquals(Printer_ESC.NO_RESPONSE, printer.iTestPrint());
	}

	@Test
	public void licenceStateDecidesWhatRuns() throws Exception
	{
		Setup setup = Printers.licensed(Setup.ActivationType.PRIDE_ESC);
		setup.setFullMode(false);
		Printer_ESC demo = new Printer_ESC(setup, stand.getOutputStream(), stand.getInputStream());
		assertEquals(Printer_ESC.DEMO_VERSION, demo.iTextPrint("A"));

		// The printer was built before this change yet sees it, so Setup's state is read at each
		// call; with both modes off even iTestPrint is refused.
		setup.setDemoMode(false);
		assertEquals(Printer_ESC.NOT_ACTIVATED, demo.iTestPrint());

		// A Setup for the PRIDE_GEN command set gets NOT_SUPPORTED; none of the three printers
		// wrote a byte.
		Printer_ESC other = new Printer_ESC(Printers.licensed(Setup.ActivationType.PRIDE_GEN),
				stand.getOutputStream(), stand.getInputStream());
		assertEquals(Printer_ESC.NOT_SUPPORTED, other.iTestPrint());
		assertEquals(0, stand.received().length);
	}

	@Test
	public void parameterChecksRefuseBeforeSending()
	{
		// Each bad argument gets PARAM_ERROR before anything is sent, as the final length check
		// shows: a non-digit in EAN-13 data, 13 characters of 3-of-9 data, the value 0 as type,
		// mode, style or option, and heights 0 and 256.
		assertEquals(Printer_ESC.PARAM_ERROR, printer.iTextPrint(null));
		assertEquals(Printer_ESC.PARAM_ERROR, printer.iPaperFeed(Printer_ESC.FEED_IN_LINES, 256));
		assertEquals(Printer_ESC.PARAM_ERROR, printer.iPaperFeed(0, 1));
		assertEquals(Printer_ESC.PARAM_ERROR,
				printer.iBarcodePrint(Printer_ESC.BARCODE_EAN13_STANDARD, "12345678901A".getBytes()));
		assertEquals(Printer_ESC.PARAM_ERROR,
				printer.iBarcodePrint(Printer_ESC.BARCODE_3OF9_UNCOMPRESSED, "ABCDEFGHIJKLM".getBytes()));
		assertEquals(Printer_ESC.PARAM_ERROR, printer.iBarcodePrint(0, "1".getBytes()));
		assertEquals(Printer_ESC.PARAM_ERROR, printer.iSetBarcodeHeight(0));
		assertEquals(Printer_ESC.PARAM_ERROR, printer.iSetBarcodeHeight(256));
		assertEquals(Printer_ESC.PARAM_ERROR, printer.iSetMode(0));
		assertEquals(Printer_ESC.PARAM_ERROR, printer.iChangeFontStyle(0, true));
		assertEquals(Printer_ESC.PARAM_ERROR, printer.iSetFontProperties(0));
		assertEquals(0, stand.received().length);
	}
}
