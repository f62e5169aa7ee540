/*
 * Cancels the dialog on click; ServiziActivity uses it as the "No" button that closes its upload
 * confirmation prompt.
 */
package it.telrelio.mobile.servizionline.activity;

import android.content.DialogInterface;

class DialogCancelListener implements DialogInterface.OnClickListener {
	final ServiziActivity activity;
	
	
	DialogCancelListener(ServiziActivity activity){
		this.activity= activity;
	}
	
	@Override
	public void onClick(DialogInterface dialog, int which) {
		dialog.cancel();
	}
}
