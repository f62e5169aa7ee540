/*
 * Cancels the dialog whose button was clicked; ServiziActivity attaches it to the OK button of its
 * upload result message.
 */
package it.telrelio.mobile.servizionline.activity;

import android.content.DialogInterface;

class AlertCancelListener implements DialogInterface.OnClickListener {
	final ServiziActivity activity;
	
	AlertCancelListener(ServiziActivity activity){
		this.activity= activity;
	}
	
	@Override
	public void onClick(DialogInterface dialog, int which) {
		dialog.cancel();
	}
}
