package com.valleria.example;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;

import com.valleria.api.Printer_ESC;
import com.valleria.api.Printer_GEN;
import com.valleria.api.Setup;
import com.valleria.stubs.StandInPrinter;

// How an app uses the library: activate it in onCreate, then print on the printer's streams
public class PrintExample extends Activity
{
	private static final String TAG = "PrintExample";

	// No licence file ships with the example, so no raw resource is named
	private static final int NO_LICENCE = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		try
		{
			Setup setup = new Setup();
			// Activation has to be called from onCreate; from elsewhere the library stays not
			// activated. A false result is only logged, and the printing below still runs.
			Log.i(TAG, "blActivateLibrary returned " + setup.blActivateLibrary(this, NO_LICENCE));

			StandInPrinter genPrinter = new StandInPrinter();
			Printer_GEN gen = new Printer_GEN(setup, genPrinter.getOutputStream(), genPrinter.getInputStream());
			Log.i(TAG, "Printer_GEN iTestPrint returned " + gen.iTestPrint());
			Log.i(TAG, "Printer_GEN iAddData returned " + gen.iAddData(Printer_GEN.FONT_LARGE_NORMAL, "Hello"));
			// iStartPrinting sends the text buffered by iAddData, here as one copy.
			Log.i(TAG, "Printer_GEN iStartPrinting returned " + gen.iStartPrinting(1));

			StandInPrinter escPrinter = new StandInPrinter();
			Printer_ESC esc = new Printer_ESC(setup, escPrinter.getOutputStream(), escPrinter.getInputStream());
			Log.i(TAG, "Printer_ESC iTestPrint returned " + esc.iTestPrint());
			Log.i(TAG, "Printer_ESC iTextPrint returned " + esc.iTextPrint("Hello"));
		}
		catch (Exception e)
		{
			Log.e(TAG, "The printers could not be set up", e);
		}
	}
}
