/*
 * Downloads a file over HTTP on a background thread, stores it in the app's private storage, and
 * then reports a numeric result on the main thread. The caller passes a callback and a context to
 * the constructor and starts the task with the URL and the file name. doInBackground sends the
 * WebView cookie for that URL and copies the response byte by byte. onPostExecute then forwards 0
 * on success or 2 on any exception.
 */
package it.app.library.core.network;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;
import android.webkit.CookieManager;

import it.veldedex.core.common.listener.ResultCodeCallback;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;

public class IcsDownloadTask extends AsyncTask<String, Integer, Integer> {

	
	private String tag = "ManageIcsAsyncTask";
	private ResultCodeCallback callback = null;
	private Context context = null;


	public IcsDownloadTask(ResultCodeCallback callback, Context context)
	{
		this.callback = callback;
		this.context = context;
	}


	/**
	 * Method that executes within the new thread created by AsyncTask.
	 * 2 params
	 * [0] = url
	 * [1] = fileName
	 */
	@Override
	protected Integer doInBackground(String... params) {
		Log.v(tag, "start doInBackground");

		InputStream inputStream = null;
		FileOutputStream fileOutputStream = null;

		Integer resultCode = 100;

		// These reads sit outside the try, so passing fewer than two parameters makes the task
		// fail with an exception instead of returning 2.
		String urlIcs = params[0];
		String fileName = params[1];
		Log.v(tag, "fileName: " + fileName);

		// The WebView cookie store is consulted so the request carries the session cookie that a
		// WebView already holds for this URL.
		CookieManager mycookieManager = CookieManager.getInstance();
		String cookie = mycookieManager.getCookie(urlIcs);
		// the cookie value is a session secret, so only its presence is logged
		Log.v(tag, "cookie ricevuto: " + (cookie != null));
		
		boolean rit = true;
		try{

			Log.v(tag, "urlIcs: " + urlIcs);

			URL url = null;
			// If the URL is malformed, url stays null and the following openConnection call
			// throws; the outer catch turns that into result 2.
			try {				

				url = new URL(urlIcs);

			} catch (MalformedURLException e) {
				Log.d(tag, "MalformedURLException 2");					
				e.printStackTrace();
			}

			// make an HTTP request to the url
			URLConnection connection = url.openConnection();

			connection.setRequestProperty("Cookie", cookie);
			connection.setRequestProperty("User-Agent", "");

			inputStream = connection.getInputStream();


			Log.v(tag, "doInBackground STEP 2");
			if(inputStream!=null){
				Log.v(tag, "dimensione inputStream: "+inputStream.available());
			}else{
				Log.v("pro", "inputstream is  null");
			}


			int readInputStream = 0;



			Log.v(tag, "doInBackground STEP 3");
			Log.v(tag, "doInBackground file name ICS (to write) :" + fileName);
			fileOutputStream = null;







			readInputStream = inputStream.read();
			// The output file is opened only after the first read succeeds, so a connection or
			// read failure creates no file. An empty response still creates an empty file and
			// yields 0.
			fileOutputStream = context.openFileOutput(fileName, Context.MODE_PRIVATE);


			while (readInputStream != -1) {
				fileOutputStream.write(readInputStream);
				fileOutputStream.flush();

				readInputStream = inputStream.read();

			}

			rit = true;
			resultCode = 0;
			Log.v(tag, "doInBackground() terminato correttamente");
			fileOutputStream.close();


		} catch (IOException e) {
			rit = false;
			resultCode = 2;
			Log.d("IOException", "Error: " + e);
			e.printStackTrace();
		} catch (Exception e) {
			rit = false;
			resultCode = 2;
			Log.d("Exception", "Error: " + e);
			e.printStackTrace();
		} finally {
			if (inputStream != null){
				try {
					inputStream.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			if (fileOutputStream != null){
				try {
					fileOutputStream.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			if(rit){
				Log.v(tag, "doInBackground() rit==true");
			}else{
				Log.v(tag, "doInBackground() rit==false");
			}}
		return resultCode;
	}


	@Override
	protected void onPostExecute(Integer result) {
		// Runs on the main thread after doInBackground, and the callback receives the code
		// unchanged.
		super.onPostExecute(result);
		callback.onResultCode(result);
	}
}
