/*
 * On creation, shows a dialog reporting that the network is unavailable over the retry layout,
 * sets a fixed error text and gives the retry button a RetryClickListener. Leaving with the back
 * key takes two presses within three seconds: the first press only shows a toast.
 */
package it.telrelio.mobile.servizionline.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Bundle;
import android.util.Log;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import it.telrelio.mobile.servizionline.ServiziActivity.R;

/**
 * Activity che mostra un messaggio di errore quando la connessione
 * ad internet non è disponibile
 */
public class RetryConnection extends Activity {

	private String packageName = null;
	private String retryMessage = null;
	private String networkMessage = null;
	private Toast toast;
	/**
	 * Starts at zero, so the first back press always takes the toast branch.
	 */
	private long lastBackPressTime = 0;

	private void showErrorDialog() {
		Log.v("mostraMessaggioErrore", "start");
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		// With setCancelable(false), the dialog can be closed only through its OK button.
		builder.setMessage(networkMessage).setCancelable(false)
				.setPositiveButton("OK", new OkDialogListener(this));

		AlertDialog alert = builder.create();
		alert.show();
		Log.v("mostraMessaggioErrore", "end");
	}

	@Override
	public void onBackPressed() {
		// Example: a press at time t shows the toast and stores t; a second press before t + 3000
		// ms cancels the toast and goes back, while a later press shows the toast again.
		if (this.lastBackPressTime < System.currentTimeMillis() - 3000L) {
			this.toast = Toast.makeText(this,
					getResources().getString(R.string.doubleBackExit), Toast.LENGTH_LONG);
			this.toast.show();
			this.lastBackPressTime = System.currentTimeMillis();
		} else {
			if (this.toast != null) {
				this.toast.cancel();
			}
			super.onBackPressed();
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.retry);

		packageName = getPackageName();
		retryMessage = getString(R.string.ERR_MSG_TO_RETRY_ACTIVITY);

		getIntent();

		networkMessage = getString(R.string.NET_NOT_AVALAIBLE);

		Log.v("RetryConnection", "errore:" + networkMessage);

		showErrorDialog();
		
		TextView tipoErrore = findViewById(R.id.tipoErroreSfondoRetry);
	    tipoErrore.setText(getString(R.string.ERRORE_SFONDO_FISSO));
	    tipoErrore.setEnabled(false);
		
		Button retryButton = this.findViewById(R.id.retryButton);

		retryButton.setPadding(80, 10, 80, 10);
		
		retryButton.setOnClickListener(new RetryClickListener(this));

	}

}
