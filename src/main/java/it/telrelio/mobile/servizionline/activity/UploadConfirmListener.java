/*
 * Acts as the positive button of the upload confirmation dialog. On click it starts the upload
 * task for the chosen file and uses up the activity's pending upload URL and form field. It also
 * shows a non-cancelable spinner, which ServiziActivity.showMessageDialog later dismisses.
 */
package it.telrelio.mobile.servizionline.activity;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;

import it.telrelio.mobile.servizionline.ServiziActivity.R;
import it.app.library.core.network.UploadFileAsync;

class UploadConfirmListener implements DialogInterface.OnClickListener {
	final ServiziActivity activity;
	
	private final String fileName;
	private final String filePath;
	private final Intent intent;

	
	
	UploadConfirmListener(ServiziActivity activity, Intent intent, String filePath, String fileName){
		this.activity= activity;
		this.intent=intent;
		this.filePath =filePath;
		this.fileName= fileName;
	}
	
	/**
	 * Avvia l'upload del file e mostra il progressDialog
	 **/
	@Override
	public void onClick(DialogInterface dialog, int which) {

		// Both limits come from string resources; a non-numeric value throws before any upload
		// starts.
		final int maxSizeBytes = Integer.parseInt(activity.getResources().getString(R.string.maxSizeAttachment));
		final int errorMaxFileSize=Integer.parseInt(activity.getResources().getString(R.string.errorMaxSizeAttachment));
		
		UploadFileAsync uploadTask = new UploadFileAsync(intent, activity.context, activity, maxSizeBytes, errorMaxFileSize);


		// The arguments go in the order: upload URL, file path, form field, file name.
		uploadTask.execute(activity.uploadUrl, filePath, activity.uploadFormField, fileName);	         

		activity.uploadUrl=null;
		activity.uploadFormField=null;

		// The spinner is stored on the activity rather than here, so the result handler can reach
		// it and dismiss it.
		activity.progressDialog= new ProgressDialog(activity);
		activity.progressDialog.setMessage(activity.getResources().getString(R.string.msgInvioFile));
		activity.progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		activity.progressDialog.setCancelable(false);
		activity.progressDialog.show();
	}
}
