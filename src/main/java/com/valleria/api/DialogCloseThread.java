package com.valleria.api;

import android.app.Dialog;
import android.os.SystemClock;

// Closes Setup's information dialog after a short wait
class DialogCloseThread extends Thread
{
	private static final long SHOW_MILLIS = 3000;

	private final Dialog dialog;

	DialogCloseThread(Setup setup, Dialog dialog)
	{
		this.dialog = dialog;
	}

	@Override
	public void run()
	{
		// Blocks the thread running this for 3000 ms, three seconds, before the dismiss.
		SystemClock.sleep(SHOW_MILLIS);
		dialog.dismiss();
	}
}
