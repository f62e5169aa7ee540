/*
 * Downloads a document on a background thread and saves it to private storage only when its first
 * four bytes read "%PDF". doInBackground takes the URL, file name and context as parameters and
 * buffers the header. It then either writes the header followed by the rest of the stream, or
 * gives up without writing. The result code reaches the constructor's callback through
 * onPostExecute: 0 when saved, 1 on a header mismatch, 2 on an exception, and 100 when the stream
 * ends before four bytes.
 */
package it.app.library.core.network;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;
import android.webkit.CookieManager;

import it.veldedex.core.common.listener.ProgressCallback;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;

public class PdfDownloadTask extends AsyncTask<Object, Integer, Integer> {


	private String tag = "ManagePdfAsyncTaskProgress";
	private ProgressCallback callback = null;
	/**
	 * Set from the third task parameter in doInBackground, not from the constructor.
	 */
	Context context = null;


	public PdfDownloadTask(ProgressCallback callback)
	{
		this.callback = callback;
	}
	
	
	/**
	 * Method that executes in a separate thread from the main thread.
	 * 3 params
	 * [0] = url
	 * [1] = fileName
	 * [2] = context
	 */
	@Override
	protected Integer doInBackground(Object... params) {
		Log.v(tag, "start doInBackground");

		InputStream inputStream = null;
		FileOutputStream fileOutputStream = null;
		Integer resultCode = null;

		resultCode = 100;

		// Holds the first four response bytes for the signature check, so nothing is written
		// before the check passes.
		byte[] bytesHead = new byte[4];
		String urlpdf = (String)params[0];
		String fileName = (String)params[1];
		context = (Context)params[2];
		String agent = (String)params[1];
		Log.v(tag, "fileName: " + fileName);
		CookieManager mycookieManager = CookieManager.getInstance();
		String cookie = mycookieManager.getCookie(urlpdf);
		// the cookie value is a session secret, so only its presence is logged
		Log.v(tag, "cookie ricevuto: " + (cookie != null));
		boolean rit = true;
		try{
			Log.v(tag, "urlpdf: " + urlpdf);
			URL url = null;
			try {				
				url = new URL(urlpdf);
			} catch (MalformedURLException e) {
				Log.d(tag, "MalformedURLException 2");					
				e.printStackTrace();
			}
			URLConnection connection = url.openConnection();
			connection.setRequestProperty("Cookie", cookie);
			connection.setRequestProperty("User-Agent", agent);

			inputStream = connection.getInputStream();

			Log.v(tag, "doInBackground STEP 2");
			if(inputStream!=null){
				Log.v(tag, "dimensione inputStream: "+inputStream.available());
			}else{
				Log.v("pro", "inputstream is  null");
			}
			int readInputStream = 0;
			Log.v(tag, "doInBackground STEP 3");
			readInputStream = inputStream.read();
			int contatoreAppohead = 0;
			bytesHead[contatoreAppohead] = (byte)readInputStream;
			String firstByte = new String(new byte[] {(byte) readInputStream});
			Log.v(tag, "doInBackground() BYTE LETTO:"+firstByte);
			boolean createOutput = true;
			fileOutputStream = null;
			// The loop fills bytesHead first. While contatoreAppohead is below 3, each pass reads
			// one more byte, so the first byte plus three passes fill indexes 0 to 3 and the next
			// pass runs the check. If read returns -1 during that phase, the loop ends with
			// resultCode still 100; an empty response ends the same way.
			while (readInputStream != -1) {
				if(contatoreAppohead < 3){
					readInputStream = inputStream.read();
					Log.v(tag, "doInBackground() before if contatoreAppo4byte:"+contatoreAppohead);
					contatoreAppohead=contatoreAppohead+1;
					bytesHead[contatoreAppohead] = (byte) readInputStream;
					Log.v(tag, "doInBackground() after if contatoreAppo4byte:"+contatoreAppohead);
				}else{
					// On Android the default charset is UTF-8, so the four ASCII signature bytes
					// decode to the same characters that are compared here.
					boolean headPdf = (new String(bytesHead).contentEquals("%PDF"));
					String headPdfString = new String(bytesHead);
					Log.v(tag, "doInBackground() header pdf vale:"+headPdfString);
					if(headPdf){
						if(createOutput){
							Log.v(tag, "doInBackground() createOS is TRUE");
							try{
								// If opening fails, the exception is only logged and
								// fileOutputStream stays null. The write below then throws, and
								// the outer catch reports that as 2.
								fileOutputStream = context.openFileOutput(fileName, Context.MODE_PRIVATE);
								Log.v(tag, "doInBackground() FILE TMP CREATO:"+fileOutputStream.toString());
								createOutput=false;
							}catch(IOException e){
								Log.v(tag, "doInBackground() Eccezione tmpDir");
								e.printStackTrace();
							}
						}
						//scrittura dei 4 byte contenuti nel array di byte :bytesHead
						for(int i = 0;i<bytesHead.length;i++){
							Log.v(tag, "doInBackground() scrivo byte:: "+bytesHead[i]);
							fileOutputStream.write(bytesHead[i]);
							fileOutputStream.flush();
						}
						// After the header, the remainder is copied one byte at a time, with a
						// flush after each byte.
						readInputStream = inputStream.read();
						while (readInputStream != -1) {
							fileOutputStream.write(readInputStream);
							fileOutputStream.flush();
							readInputStream = inputStream.read();
						}

						rit = true;
						resultCode = 0;

					}else{
						Log.v(tag, "doInBackground() headPdf NOT MATCH HEAD_PDF");
						resultCode = 1;
					}

					// The check happens once whether or not it matches, so the outer loop never
					// runs past it.
					break;
				}
			}
			Log.v(tag, "doInBackground() terminato correttamente");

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
		super.onPostExecute(result);
		callback.onProgress(result);
	}
}
