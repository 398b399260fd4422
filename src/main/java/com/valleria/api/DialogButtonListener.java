package com.valleria.api;

import android.app.Dialog;
import android.view.View;

// The button of Setup's dialog: closes that dialog
class DialogButtonListener implements View.OnClickListener
{
	private final Dialog dialog;

	DialogButtonListener(Setup setup, Dialog dialog)
	{
		this.dialog = dialog;
	}

	@Override
	public void onClick(View view)
	{
		// A click on whatever view this listener is set on closes the dialog.
		dialog.dismiss();
	}
}
