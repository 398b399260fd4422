/*
 * Checks where blActivateLibrary may be called, what the Setup it leaves lets printers do, and the
 * serial number request.
 */
package com.valleria.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.os.Bundle;

import com.valleria.stubs.StandInPrinter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class SetupTest
{
	/**
	 * Calls blActivateLibrary from its own onCreate with licence resource 0, as an app would, and
	 * keeps the Setup and the result for the test.
	 */
	public static class AppActivity extends Activity
	{
		Setup setup;
		boolean activated;

		@Override
		protected void onCreate(Bundle savedInstanceState)
		{
			super.onCreate(savedInstanceState);
			try
			{
				setup = new Setup();
			}
			catch (Exception e)
			{
				throw new IllegalStateException(e);
			}
			activated = activate();
		}

		// The JVM's stack has one frame fewer than Android's: this call puts onCreate at index 3
		private boolean activate()
		{
			return setup.blActivateLibrary(this, 0);
		}
	}

	@Test
	public void activationFromOnCreateWithoutLicenceEndsInDemoMode() throws Exception
	{
		AppActivity activity = Robolectric.buildActivity(AppActivity.class).setup().get();
		// Without a licence the call returns false and shows an alert, yet the Setup is in demo
		// mode: the test print is sent, while adding text gets DEMO_VERSION.
		assertFalse(activity.activated);
		assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());

		StandInPrinter stand = new StandInPrinter();
		Printer_GEN printer = new Printer_GEN(activity.setup, stand.getOutputStream(), stand.getInputStream());
		assertEquals(Printer_GEN.SUCCESS, printer.iTestPrint());
		assertEquals("8AC104", HexString.bufferToHex(stand.received()));
		assertEquals(Printer_GEN.DEMO_VERSION, printer.iAddData(Printer_GEN.FONT_LARGE_NORMAL, "A"));
	}

	@Test
	public void activationOutsideOnCreateLeavesLibraryNotActivated() throws Exception
	{
		Setup setup = new Setup();
		// The activity's onCreate has already run, so this call comes from the test method; it
		// returns false and both printer kinds report NOT_ACTIVATED.
		assertFalse(setup.blActivateLibrary(Robolectric.buildActivity(Activity.class).setup().get(), 0));

		StandInPrinter stand = new StandInPrinter();
		assertEquals(Printer_GEN.NOT_ACTIVATED,
				new Printer_GEN(setup, stand.getOutputStream(), stand.getInputStream()).iTestPrint());
		assertEquals(Printer_ESC.NOT_ACTIVATED,
				new Printer_ESC(setup, stand.getOutputStream(), stand.getInputStream()).iTestPrint());
	}

	@Test
	public void serialNumberIsThePrintersReply() throws Exception
	{
		StandInPrinter stand = new StandInPrinter();
		stand.answerWith("SN:0042".getBytes());
		// sGetDevSerNo returns the whole reply, colon and all, unlike Printer_GEN's
		// sGetSerialNumber.
		assertEquals("SN:0042", new Setup().sGetDevSerNo(stand.getOutputStream(), stand.getInputStream()));
	}
}
