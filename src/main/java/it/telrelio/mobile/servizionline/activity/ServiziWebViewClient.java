/*
 * Steers a WebView for ServiziActivity by turning URLs that carry native= markers, URLs starting
 * with tel, and PDF links into native actions: dialing, an external browser, a file picker, maps,
 * or PDF and ICS downloads. Downloads run in tasks that report back to onProgress (PDF) or
 * onResultCode (ICS) with an integer code. On success, the file in the app's files directory is
 * shown to another app through a FileProvider URI. All working state lives in fields of the
 * activity, so the pdfFileName set when a download starts must still hold when onProgress reads
 * it. Load errors switch to an error page or a retry screen, depending on the activity's
 * errorPageType.
 */
package it.telrelio.mobile.servizionline.activity;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.ContextWrapper;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.support.v4.content.FileProvider;
import android.util.Log;
import android.view.View;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import it.telrelio.mobile.servizionline.ServiziActivity.R;
import it.app.library.core.network.IcsDownloadTask;
import it.app.library.core.network.PdfDownloadTask;
import it.veldedex.core.common.listener.ProgressCallback;
import it.veldedex.core.common.listener.ResultCodeCallback;

import java.io.File;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Locale;

class ServiziWebViewClient extends WebViewClient implements
		ResultCodeCallback, ProgressCallback {
	final ServiziActivity activity;

	ServiziWebViewClient(ServiziActivity activity) {
		this.activity = activity;
	}

	// tag
	private static final String Tag = "ServiziActivity";

	@Override
	public void onPageFinished(WebView view, String url) {

		super.onPageFinished(view, url);
		Log.d(Tag, "----- onPageFinished url:" + url);

	}

	@Override
	public void onPageStarted(WebView view, String url, Bitmap favicon) {
		super.onPageStarted(view, url, favicon);
		// Every started load overwrites urlToCheckState, including the about:blank loads issued by
		// onReceivedError.
		this.activity.urlToCheckState = url;
		Log.d(Tag, "onPageStarted url:" + url);
		Log.d(Tag, "onPageStarted urlToCheckState:" + this.activity.urlToCheckState);
	}

	/**
	 * Genera stringa utilizzata nella costruzione del nome file pdf
	 * 
	 * @return Stringa utilizzata nel nome file
	 */
	private String buildPdfFileName() {
		// Builds a name from the current local time: four-digit year, then month, day, 24-hour
		// hour, minute and second padded to two digits, and milliseconds to three. An underscore
		// separates date from time and .pdf ends it; Locale.ROOT keeps the digits ASCII whatever
		// the device language.
		final GregorianCalendar cal = new GregorianCalendar();
		final int day = cal.get(Calendar.DAY_OF_MONTH);
		// Calendar.MONTH counts from 0, and the value goes into the name as returned.
		final int month = cal.get(Calendar.MONTH);
		final int year = cal.get(Calendar.YEAR);
		final int hour = cal.get(Calendar.HOUR_OF_DAY);
		final int min = cal.get(Calendar.MINUTE);
		final int sec = cal.get(Calendar.SECOND);
		final int mil = cal.get(Calendar.MILLISECOND);
		return String.format(Locale.ROOT, "%04d%02d%02d_%02d%02d%02d%03d.pdf", year, month, day, hour, min, sec, mil);
	}

	/*
	 * gestione errori rete
	 */
	@Override
	public void onReceivedError(WebView view, int errorCode,
			String description, String failingUrl) {
		super.onReceivedError(view, errorCode, description, failingUrl);
		Log.d(Tag, "onReceivedError" + " error:" + errorCode + " "
				+ description + " " + failingUrl);

		// Only host lookup, proxy authentication and timeout errors react; any other code is just
		// logged above. All three cases do the same: errorPageType 0 shows the activity's error
		// page, 1 starts its retry activity, and any other value leaves the WebView as it is.
		switch (errorCode) {

		// INTERNET NOT AVAILABLE
		case ERROR_HOST_LOOKUP:
			Log.d(Tag, "onReceivedError" + ":" + errorCode + " "
					+ description + " " + failingUrl);
			Log.v(Tag, "onReceivedError: INTERNET NOT AVAILABLE");

			switch (this.activity.errorPageType) {

			case 0:

				this.activity.showErrorPage();
				// Loading about:blank replaces the failed page, so the WebView's own error content
				// does not stay on screen.
				view.loadUrl("about:blank");
				break;

			case 1:

				this.activity.startRetryActivity();
				view.loadUrl("about:blank");
				break;
			default:
				break;

			}

			break;
		// PROXY
		case ERROR_PROXY_AUTHENTICATION:
			Log.d(Tag, "onReceivedError" + ":" + errorCode + " "
					+ description + " " + failingUrl);
			Log.v(Tag, "onReceivedError: ERR_PROXY_CONNECTION_FAILED");

			switch (this.activity.errorPageType) {

			case 0:
				this.activity.showErrorPage();
				view.loadUrl("about:blank");
				break;

			case 1:
				this.activity.startRetryActivity();
				view.loadUrl("about:blank");
				break;
			default:
				break;

			}
			break;
		// CONNESSIONE LENTA - TIMEOUT
		case ERROR_TIMEOUT:
			Log.d(Tag, "onReceivedError" + ":" + errorCode + " "
					+ description + " " + failingUrl);
			Log.v(Tag, "onReceivedError: ERR CONNECTION TIMED OUT");

			switch (this.activity.errorPageType) {

			case 0:
				this.activity.showErrorPage();
				view.loadUrl("about:blank");
				break;

			case 1:
				this.activity.startRetryActivity();
				view.loadUrl("about:blank");
				break;
			default:
				break;

			}
			break;

		}

	}

	@Override
	public void onReceivedSslError(WebView view, SslErrorHandler handler,
			SslError error) {

		Log.d(Tag, "WebViewClientcustom" + " - onReceivedSslError url");

	}

	@Override
	public boolean shouldOverrideUrlLoading(WebView view, String url) {
		// Returning true tells the WebView the URL was handled here and must not be loaded; false
		// lets it load as usual. Branches are tried in order and the first match wins, so a URL
		// holding both native=openbrowser and .pdf goes to the browser, not the PDF download.
		boolean ok = false;

		Log.v(Tag, "shouldOverrideUrlLoading start");

		String urlBase = "";
		int index;

		if (url.contains("native=openSpid")) {
			Log.v(Tag, "Costanti.TOKEN_OPEN_SPID intercettato: " + url);

			// carica l'url nel browser interno
			view.loadUrl(url);

			// imposta il titolo facendo visualizzare la label
			this.activity.toolbar.setTitle(R.string.titleSPID);
			// imposta la visibilita' della label
			this.activity.toolbar.setVisibility(View.VISIBLE);
			// The URL was already loaded explicitly above, so returning true keeps the WebView
			// from loading it a second time.
			ok = true;

		}

		else if (url.contains("native=closeSpid")) {
			// ok stays false here, so after the toolbar is hidden the WebView goes on loading this
			// URL itself.
			Log.v(Tag, "Costanti.TOKEN_CLOSE_SPID intercettato: " + url);

			// nasconde la label SPID
			this.activity.toolbar.setVisibility(View.GONE);

		} else if (url.startsWith("tel")) {
			// ACTION_DIAL only pre-fills the dialer with the number; no call is placed.
			Log.v(Tag, "Costanti.TOKEN_OPEN_DIAL intercettato: " + url);

			final Intent intent = new Intent(Intent.ACTION_DIAL,
					Uri.parse(url));
			this.activity.startActivity(intent);
			ok = true;

		}

		else if (url.contains("native=openbrowser")) {
			Log.v(Tag, "Costanti.TOKEN_OPEN_BROWSER intercettato: " + url);

			index = url.indexOf("native=openbrowser");
			String browserUrl = url.substring(0, index - 1);
			Log.v(Tag, "Costanti.TOKEN_OPEN_BROWSER intercettato substring: "
					+ browserUrl);

			if (!browserUrl.startsWith("http://")
					&& !browserUrl.startsWith("https://")) {
				browserUrl = "http://" + browserUrl;
			}

			final Intent i = new Intent(Intent.ACTION_VIEW,
					Uri.parse(browserUrl));
			this.activity.startActivity(i);
			ok = true;

		} else if (url.contains("native=upload")) {
			Log.v(Tag, "Costanti.TOKEN_OPEN_UPLOAD intercettato: " + url);

			index = url.indexOf("native=upload");
			this.activity.uploadUrl = url.substring(0, index - 1);
			// The field is reset, then filled with the text from numeroDocumento= up to but not
			// including &cfPiva, e.g. numeroDocumento=123. Both markers must be present with
			// numeroDocumento= first, or substring throws.
			this.activity.uploadFormField = "";

			// parametro numeroDocumento, fino a &cfPiva
			this.activity.uploadFormField = this.activity.uploadFormField
					+ url.substring(url.indexOf("numeroDocumento="),
							url.indexOf("&cfPiva"));

			Log.v(Tag, "appoParametroValore: " + this.activity.uploadFormField);

			this.activity.pendingUrl = url
					.substring(
							url.indexOf("callerUrl=")
							+ "callerUrl=".length(),
							url.length());
			Log.v(Tag, "urlToRedirect-PAGE_AFTER_DOWNLOAD_OK: "
					+ this.activity.pendingUrl);

			Log.v(Tag, "Costanti.TOKEN_OPEN_UPLOAD intercettato substring: "
					+ url);

			// Any MIME type may be picked; request code 1000 tags the chooser's result sent back
			// to the activity.
			final Intent pickFileIntent = new Intent();
			pickFileIntent.setType("*/*");
			pickFileIntent.setAction(Intent.ACTION_GET_CONTENT);
			this.activity.startActivityForResult(
					Intent.createChooser(pickFileIntent, "SCEGLI FILE"),
					1000);
			ok = true;
		}

		else if (url.contains("native=openpdf")
				|| url.contains(".pdf")) {
			Log.v(Tag, "TOKEN_OPEN_PDF intercettato: " + url);

			String foo = ""; // parte di nome file
			// With the explicit token, the URL is cut before it and the file gets a timestamp
			// name; a bare .pdf link is downloaded from its full URL.
			if (url.contains("native=openpdf")) {

				index = url.indexOf("native=openpdf");
				url = url.substring(0, index - 1);
				Log.v(Tag, "Costanti.TOKEN_OPEN_BROWSER intercettato substring: "
						+ url);
				this.activity.pdfFileName = buildPdfFileName();

			} else {

				// se il pdf e' aperto nel viewer del sito senza
				// il parametro di apertura applicazione
				// si costruisce il nome del file.
				if (url.indexOf("foo") != -1) {
					// il valore di foo e' il nome del file
					int fooIndex = url.indexOf("foo");
					// The name runs from four characters past the start of foo (foo plus one
					// separator such as =) through the end of the first .pdf after it. getName
					// then drops any directories, e.g. ...?foo=docs/bill.pdf gives bill.pdf. A
					// .pdf must follow foo, or pdfIndex is -1 and substring throws.
					int pdfIndex = url.indexOf(".pdf", fooIndex);
					foo = new File(url.substring(
							fooIndex + 4,
							pdfIndex + 4)).getName();
					Log.v(Tag, "foo vale:" + foo);
					this.activity.pdfFileName = foo;
				} else {
					this.activity.pdfFileName = buildPdfFileName();
				}

			}

			// creo un task ASINCRONO di DOWNLOAD
			final PdfDownloadTask downloadTask = new PdfDownloadTask(
					this);

			// creo il dialogo di ProgressDialog da mostrare all'utente

			if (this.activity.progressDialog == null) {
				// Created only when none exists and reused otherwise; onProgress dismisses it and
				// nulls the field, so the next download builds a fresh one.
				this.activity.progressDialog = new ProgressDialog(
						this.activity);
			}

			this.activity.progressDialog.setMessage(this.activity.getResources()
					.getString(R.string.msgShowPdf));
			this.activity.progressDialog
					.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			// Not cancelable, so the spinner stays until the task reports back.
			this.activity.progressDialog.setCancelable(false);
			this.activity.progressDialog.show();

			// lanciamo il task ASINCRONO di DOWNLOAD.
			// il risultato restituito viene girato al metodo onProgress.

			downloadTask.execute(url, this.activity.pdfFileName,
					this.activity.getApplicationContext(),
					this.activity.downloadExtra);
			ok = true;

		}

		else if (url.contains("native=openics")) {
			Log.v(Tag, "TOKEN_OPEN_ICS intercettato: " + url);

			index = url.indexOf("native=openics");
			// Cut like the other tokens; the file is saved under tempIcsFileName, which
			// openIcsFile later joins to the files directory.
			urlBase = url.substring(0, index - 1);
			Log.v(Tag, "Costanti.TOKEN_OPEN_ICS intercettato substring: "
					+ urlBase);

			// creo un task ASINCRONO di DOWNLOAD
			final IcsDownloadTask icsDownloadTask = new IcsDownloadTask(
					this, this.activity);
			// lanciamo il task ASINCRONO di DOWNLOAD.
			// il risultato restituito viene girato al metodo onResultCode.
			icsDownloadTask.execute(urlBase, this.activity.tempIcsFileName);
			ok = true;

		}

		else if (url.contains("native=maps")) {
			Log.v(Tag, "TOKEN_OPEN_MAPS intercettato: " + url);

			// Unlike the browser case, the whole URL, token included, is passed to ACTION_VIEW.
			if (!url.startsWith("http://") && !url.startsWith("https://")) {
				url = "http://" + url;
			}

			final Intent i = new Intent(Intent.ACTION_VIEW,
					Uri.parse(url));
			this.activity.startActivity(i);
			ok = true;

		} else {
			ok = false;

		}

		return ok;
	}

	/**
	 * torna il dato di codice risultante dall'aver richiamato l'AsyncTask di
	 * Download ics
	 */
	@Override
	public void onResultCode(Integer result) {

		// The wrapper serves only the log line; the path actually used is the activity's own files
		// directory.
		final ContextWrapper cw = new ContextWrapper(
				this.activity.getApplicationContext());

		Log.v(Tag, "returnIcsInterface ----cw.getFilesDir(): "
				+ cw.getFilesDir());
		// The switch unboxes result, so it must not be null. Code 0 opens the file, 2 shows a
		// network error dialog, 100 is ignored, and any other code is only logged.
		final String path = this.activity.getFilesDir().toString();

		// gestisco il risultato e faccio in modo che lanci il Viewer ICS
		switch (result) {

		// risultato positivo
		case 0:
			Log.v(Tag, "switch-case returnIcsInterface codice 0: OK");

			this.openIcsFile(path);
			this.activity.setResultUrl(path);
			// deletePdfPending is set for an ICS file too, exactly as in onProgress.
			this.activity.deletePdfPending = true;

			break;

		// errore di rete
		case 2:
			Log.v(Tag, "switch-case returnIcsInterface codice 2: Network error");

			this.showErrorDialog(this.activity.getString(R.string.PAGE_NOT_AVALAIBLE));

			break;

		// codice di inizializzazione
		case 100:
			Log.v(Tag, "switch-case returnIcsInterface codice 100: codice inizializzazione");
			break;

		default:
			Log.v(Tag, "switch-case returnIcsInterface default: errore generale");

			break;
		}

	}

	// utilizzato dai token di apertura file pdf
	@Override
	public void onProgress(Integer result) {

		// chiude la finestra di dialogo di scrittura file
		if (this.activity.progressDialog != null) {
			// Dismissed before any code is handled, including those that show an error dialog, so
			// the spinner never stays over that dialog.
			this.activity.progressDialog.dismiss();
			this.activity.progressDialog = null;
		}
		final ContextWrapper cw = new ContextWrapper(
				this.activity.getApplicationContext());

		Log.v(Tag, "ritornoDownloadPdf ----cw.getFilesDir(): "
				+ cw.getFilesDir());
		final String path = this.activity.getFilesDir().toString();

		// gestisco il risultato e faccio in modo che lanci il Viewer PDF
		switch (result) {

		// risultato positivo
		case 0:
			Log.v(Tag, "switch-case returnDownloadFile codice 0: OK");

			// openPdfFile reads pdfFileName, so that field must still hold the name chosen when
			// this download started.
			this.openPdfFile(path);

			this.activity.setResultUrl(path);

			this.activity.deletePdfPending = true;

			break;

		case 1:
			// stato di errore: pdf non diponibile

			Log.v(Tag, "switch-case returnDownloadFile codice 1: %PDF not in head");
			this.showErrorDialog(this.activity.getString(R.string.PDF_NOT_AVALAIBLE));

			break;

		case 2:
			// errore di rete durante download pdf

			Log.v(Tag, "switch-case returnDownloadFile codice 2: Network error");

			this.showErrorDialog(this.activity.getString(R.string.PAGE_NOT_AVALAIBLE));

			break;

		case 100:
			// codice di inizializzazione
			Log.v(Tag, "switch-case returnDownloadFile codice 100: codice inizializzazione");
			break;

		default:

			Log.v(Tag, "switch-case returnDownloadFile default: errore generale");

			break;
		}

	}

	/**
	 * Mostra una finestra di dialogo contenente un eventuale msg di errore per
	 * l'utente.
	 * 
	 * @param errorMsg
	 */
	private void showErrorDialog(String errorMsg) {
		// Back presses and outside taps cannot dismiss the dialog; only its OK button closes it,
		// through CancelDialogListener.
		final AlertDialog.Builder builder = new AlertDialog.Builder(
				this.activity);
		builder.setMessage(errorMsg)
				.setCancelable(false)
				.setNeutralButton("OK",
						new CancelDialogListener(this));
		builder.show();
	}

	private void openIcsFile(String path) {

		Uri fileUri = null;
		File icsFileToView = null;

		Log.v(Tag, "openFileICS() - apertura del file: " + path + "/"
				+ this.activity.tempIcsFileName);

		this.activity.appoTmpFileIcsToView = path + "/" + this.activity.tempIcsFileName;

		Log.v(Tag, "openFileICS() - appoTmpFileIcsToView:"
				+ this.activity.appoTmpFileIcsToView);

		try {
			icsFileToView = new File(this.activity.appoTmpFileIcsToView);

		} catch (Exception e) {
			Log.v(Tag, "openFileICS() errore nell'apertura del file: "
					+ this.activity.appoTmpFileIcsToView);
			e.printStackTrace();
		}

		// Concatenation never yields a null path, so the File constructor does not throw and
		// icsFileToView is set here. A missing file is only logged; the user gets no dialog.
		if (icsFileToView.exists()) {

			Log.v(Tag, "openFileICS() file ics esistente");

			// The authority is the package name plus .fileprovider and must match a provider
			// declared for this package, or getUriForFile fails. The content URI lets another app
			// read a file kept in private storage.
			fileUri = FileProvider.getUriForFile(this.activity, this.activity.getPackageName() + ".fileprovider", icsFileToView);

			final Intent intentCalendar = new Intent(Intent.ACTION_VIEW);

			intentCalendar.setDataAndType(fileUri, "text/calendar");

			// FLAG_GRANT_READ_URI_PERMISSION gives the receiving app read access to that URI;
			// setFlags replaces any flags the intent already had.
			intentCalendar.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_GRANT_READ_URI_PERMISSION);

			try {
				// Request code 1002 tags the calendar viewer's result. ActivityNotFoundException
				// means no installed app handles text/calendar.
				this.activity.startActivityForResult(intentCalendar,
						1002);
			} catch (ActivityNotFoundException e) {

				final String errorMsg = "Impossibile aprire file.\n File ics non supportato.";
				this.showErrorDialog(errorMsg);

			}

		} else {
			Log.v(Tag, "ERRORE file not exist:"
					+ this.activity.appoTmpFileIcsToView);
		}

	}

	private boolean openPdfFile(String path) {

		// Never set to false, so the method returns true whether or not the file existed or a
		// viewer opened.
		boolean result = true;

		Uri fileUri = null;
		File pdfFileToView = null;

		Log.v(Tag, "openFile() - apertura del file: " + path + "/"
				+ this.activity.pdfFileName);

		this.activity.pdfFilePath = path + "/" + this.activity.pdfFileName;

		Log.v(Tag, "openFile() - appoTmpFilePdfToView:"
				+ this.activity.pdfFilePath);

		try {
			pdfFileToView = new File(path + "/" + this.activity.pdfFileName);

		} catch (Exception e) {
			Log.v(Tag, "openFile() errore nell'apertura del file: " + path + "/"
					+ this.activity.pdfFileName);
			e.printStackTrace();
		}

		// A missing file is only logged; the user sees nothing, since onProgress has already
		// dismissed the spinner.
		if (pdfFileToView.exists()) {

			Log.v(Tag, "openFile() file pdf esistente");

			fileUri = FileProvider.getUriForFile(this.activity, this.activity.getPackageName() + ".fileprovider", pdfFileToView);

			final Intent intentPdf = new Intent(Intent.ACTION_VIEW);

			intentPdf.setDataAndType(fileUri, "application/pdf");

			intentPdf.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_GRANT_READ_URI_PERMISSION);

			try {
				// Request code 1001 tags the PDF viewer's result, apart from 1000 for the file
				// picker and 1002 for ICS.
				this.activity.startActivityForResult(intentPdf,
						1001);
			} catch (ActivityNotFoundException e) {

				final String errorMsg = "Impossibile aprire file.\n Installare un lettore di pdf.";
				this.showErrorDialog(errorMsg);
			}

		} else {

			Log.v(Tag, "ERRORE file not exist:" + path
					+ "/" + this.activity.pdfFileName);

		}

		return result;
	}

}
