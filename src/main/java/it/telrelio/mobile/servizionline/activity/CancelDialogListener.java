/*
 * Dialog button listener that just cancels the dialog it belongs to; ServiziWebViewClient uses it
 * for its error dialogs' OK button.
 */
package it.telrelio.mobile.servizionline.activity;

import android.content.DialogInterface;

class CancelDialogListener implements DialogInterface.OnClickListener {
	final ServiziWebViewClient owner;

	CancelDialogListener(ServiziWebViewClient owner) {
		this.owner = owner;
	}

	@Override
	public void onClick(DialogInterface dialog, int id) {
		dialog.cancel();
	}
}
