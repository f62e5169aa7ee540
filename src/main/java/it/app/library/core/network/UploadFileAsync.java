/*
 * Uploads the content behind the intent's data URI to a server as a multipart/form-data POST on a
 * background thread, then hands a string result to a ResultCallback on the main thread.
 * doInBackground delegates to uploadFile. uploadFile takes the URL, a name=value form field and a
 * file name from its parameters, attaches the WebView cookie for that URL, writes the field part
 * and the file part, and reads the reply through readStream. The result lives in the returnCode
 * field, which uploadFile overwrites at each stage, so it reflects the last stage reached;
 * onPostExecute passes it through deliverResult to the listener.
 */
package it.app.library.core.network;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.util.Log;
import android.webkit.CookieManager;

import it.veldedex.core.common.listener.ResultCallback;
import it.veldedex.core.common.util.RandomToken;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Classe AsyncTask per l'upload dei file
 *  
 */
public class UploadFileAsync extends AsyncTask<String, Integer, String> {
    	
	/**
	 * Only its data URI is used, as the source of both the uploaded bytes and the MIME type.
	 */
	Intent intent = null;
	Context context = null; 
	/**
	 * Both values come from the caller: a negative sizeStatus skips the upload, and maxSize, as a
	 * string, becomes the result.
	 */
	private int maxSize = 0;
	private int sizeStatus = 0;
    private ResultCallback listener=null;
    /**
     * Written on the worker thread and returned to onPostExecute; uploadFile sets it to "0", then
     * to the HTTP status code, then to the response body.
     */
    String returnCode = null;  

    public UploadFileAsync(Intent intent, Context context, ResultCallback listener, int _sizeStatus, int _maxSize) {
        this.intent = intent; 
        this.context = context; 
        this.listener=listener;
        this.sizeStatus = _sizeStatus;
        this.maxSize = _maxSize;
    }
    
    /**
     * Legge lo stream di ritorno dalla richiesta fatta al server
     */
    private String readStream(InputStream inputStream) throws IOException {
    	// Reads one byte at a time until read returns -1 and appends each byte as one char; the
    	// finally closes the stream whether reading succeeds or fails, and any IOException still
    	// reaches the caller.
    	StringBuffer stringBuffer = null;
    	try {
    		stringBuffer = new StringBuffer();

    		int readBuffer;
    		while (true) {
    			readBuffer = inputStream.read();
    			if (readBuffer == -1)
    				break;
    			stringBuffer.append((char) readBuffer);
    		}
    	} catch (IOException e) {
    		throw e;
    	} finally {
    		if (inputStream != null) {
    			inputStream.close();
    		}
    	}
    	return stringBuffer.toString();
    }

    /**
     * Task per l'invio del file per l'upload
     */
    protected String uploadFile(String... params) {
		Log.d("UploadFileAsync"," doInBackground - START");
		
		HttpURLConnection connection = null;
		DataOutputStream outputStream = null;
		InputStream inputStream = null;
		String pathFile  = "";
		String strUrlServer ="";
		String lineEnd = "\r\n";
		String twoHyphens = "--";
		String delimitatore = "ANDKIT00";
		String filename = "";

		String mimeType = null;
		String parametro1 ="";
		String valore1 ="";
		String paramSeparator = "=";
		int serverResponseCode=0;
		String returnMessage=null;
		
		// Expected order is URL, file path (only logged), "name=value" form field, then the file
		// name sent in the part header; fewer than four entries throws here, before the try.
		strUrlServer = params[0];
		pathFile = params[1];
		String parametro = params[2];
		filename = params[3];

		Log.d("UploadFileAsync"," doInBackground - strUrlServer: " + strUrlServer);
		Log.d("UploadFileAsync"," doInBackground - pathFile: " + pathFile);
		
		try {
			serverResponseCode = 0;
			// Set before any I/O, so a failure while opening the stream or connecting leaves "0"
			// as the result.
			returnCode = String.valueOf(serverResponseCode);
			
			inputStream = context.getContentResolver().openInputStream(intent.getData());
			
			int bytesRead;
			
			int maxBufferSize = 1 * 1024 * 1024; 
			String[] allowedExtensions = { "pdf", "jpeg", "jpg", "png" };
			
			mimeType =  context.getContentResolver().getType(intent.getData());
			if(sizeStatus<0){
				Log.d("UploadFileAsync"," doInBackground - file eccedente dimensioni massime");
				returnCode = String.valueOf(maxSize);
				returnMessage = null;
				serverResponseCode = 0;
			} else {
				
				//creo initial class per il gettoken
				RandomToken rt = new RandomToken();
				
				//leggo il cookies dal webview
				String cookie = CookieManager.getInstance().getCookie(strUrlServer);
				// the cookie value is a session secret, so only its presence is logged
				Log.v("UploadFileAsync", "cookie ricevuto: "+(cookie != null));
				
				URL url = new URL(strUrlServer);
	
				connection = (HttpURLConnection) url.openConnection();
				// Reuses the cookie the WebView's CookieManager holds for this URL, so the upload
				// shares the WebView's cookies.
				connection.setRequestProperty("Cookie", cookie);
				
				connection.setDoInput(true);
				connection.setDoOutput(true);
				connection.setUseCaches(false);
				connection.setRequestMethod("POST");
				Log.d("UploadFileAsync"," mimeType: " + mimeType);
				
				// Splits on the first "=", so "id=a=b" gives name "id" and value "a=b"; without
				// "=" substring throws, the catch below handles it, and the status code "0" is returned.
				int firstSeparatorPosition = parametro.indexOf(paramSeparator);
				parametro1 = parametro.substring(0,firstSeparatorPosition);			
				valore1= parametro.substring(	firstSeparatorPosition+1,parametro.length());
	
				Log.d("UploadFileAsync", "parametro1: " + parametro1 + " valore1:" + valore1);
				
				// The random base-32 suffix makes it unlikely that the boundary appears inside the
				// file bytes.
				delimitatore = delimitatore + rt.nextToken();
				Log.d("UploadFileAsync"," doInBackground - delimitatore: " + delimitatore);		
				//setto le proprietà attraverso le chiavi
				
				connection.setRequestProperty("Connection", "Keep-Alive");
				// The header boundary is "----" plus the delimiter, e.g. "----ANDKIT00abc"; each
				// delimiter line in the body adds a further "--", giving "------ANDKIT00abc", as
				// multipart requires.
				connection.setRequestProperty("Content-Type",
						"multipart/form-data;boundary=" + twoHyphens + twoHyphens + delimitatore);
									
				outputStream = new DataOutputStream(connection.getOutputStream());
		
				Log.d("UploadFileAsync","setting parametro 1");
	
				outputStream.writeBytes(twoHyphens + twoHyphens + twoHyphens + delimitatore + lineEnd);
				outputStream.writeBytes("Content-Disposition: form-data; name=\"" + parametro1 + "\"" + lineEnd);
				
				outputStream.writeBytes(lineEnd);
				outputStream.writeBytes(valore1);
				
				outputStream.writeBytes(lineEnd);
	
				Log.d("UploadFileAsync", " setting parametro2");
	
				outputStream.writeBytes(twoHyphens + twoHyphens + twoHyphens + delimitatore + lineEnd);
				
				outputStream.writeBytes("Content-Disposition: form-data; name=\"" + "file1" + "\"; " + "filename=\""
						+ filename + "\"" +  lineEnd);
			
				outputStream.writeBytes("Content-Type: " + mimeType + lineEnd);
	
				outputStream.writeBytes(lineEnd);
				
				// Chunks are capped at 1 MiB (1,048,576 bytes); the loop reads to the end of the stream.
				byte[] buffer = new byte[maxBufferSize];
				
				// available() is only an estimate and is used for logging alone; the copy below
				// does not depend on it.
				Log.d("UploadFileAsync", " size  byte: " + inputStream.available());
			
				// read file and write it into form...
				bytesRead = inputStream.read(buffer, 0, maxBufferSize);
				// Stops when read returns -1 at end of stream; each pass writes exactly the bytes
				// read, so the last partial chunk is not padded.
				while (bytesRead > 0) {
					outputStream.write(buffer, 0, bytesRead);
					bytesRead = inputStream.read(buffer, 0, maxBufferSize);
				}
	
				outputStream.writeBytes(lineEnd);
				// The closing delimiter adds a trailing "--" after the boundary, which ends the
				// multipart body.
				outputStream.writeBytes(twoHyphens + twoHyphens + twoHyphens + delimitatore + twoHyphens
						+ lineEnd);
				
				Log.d("UploadFileAsync", " afteer while: ");
				
				// Responses from the server (code and message)
				serverResponseCode = connection.getResponseCode();
				returnMessage = connection.getResponseMessage();
	
				Log.d("UploadFileAsync" , " afteer get returnCode/returnMessage");
				// Stays the result if reading the body below throws, as HttpURLConnection does for
				// error statuses, so the callback then gets a code such as "500".
				returnCode = String.valueOf(serverResponseCode);
				
				String responseByServer = readStream(connection.getInputStream());
				
				Log.d("UploadFileAsync"," doInBackground - responseByServer: " + responseByServer);
				returnCode = responseByServer;
				Log.d("UploadFileAsync", " doInBackground - setto returnCode: " + returnCode);
				
			}
			
		} catch (Exception ex) {
			// Any failure is logged and swallowed; the method still returns whatever returnCode
			// held at that point.
			ex.printStackTrace();
		} finally { // free resources
			// Both streams are closed here even after a failure, and the output is flushed before
			// it is closed.
			if (inputStream != null) {
				try {
					inputStream.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			if (outputStream != null) {
				try {
					outputStream.flush();
					outputStream.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}

		}

		Log.d("UploadFileAsync"," doInBackground - serverResponseCode: " + serverResponseCode);
		Log.d("UploadFileAsync"," doInBackground - serverResponseMessage: " + returnMessage);
		Log.d("UploadFileAsync"," doInBackground - END");
		return returnCode;
	}

    
    /**
     * Metodo invocato al termine del task
     */
    protected void deliverResult(String result) {
    	// Reached from onPostExecute, so the listener runs on the main thread.
    	super.onPostExecute(result);

        listener.onResult(result);
    }
    
    @Override
    protected String doInBackground(String... params) {
        // Runs on the AsyncTask worker thread, which keeps all the network and file I/O in
        // uploadFile off the main thread.
        return uploadFile(params);
    }

    @Override
    protected void onPostExecute(String result) {
        deliverResult(result);
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }

  
}
