/*
 * Dialog button listener bound to a RetryConnection screen; its click handler takes no action of
 * its own.
 */
package it.telrelio.mobile.servizionline.activity;

import android.content.DialogInterface;

class OkDialogListener implements DialogInterface.OnClickListener {
	final RetryConnection activity;
	
	OkDialogListener(RetryConnection activity){
		this.activity= activity;
	}
	
	@Override
	public void onClick(DialogInterface dialog, int which) {
		 
	}
}
