package com.valleria.api;

import android.content.DialogInterface;

// The button of Setup's alert: closes the alert
class PositiveButtonListener implements DialogInterface.OnClickListener
{
	PositiveButtonListener(Setup setup)
	{
	}

	@Override
	public void onClick(DialogInterface dialog, int which)
	{
		// Closes the dialog that was clicked, whichever button index arrives.
		dialog.dismiss();
	}
}
