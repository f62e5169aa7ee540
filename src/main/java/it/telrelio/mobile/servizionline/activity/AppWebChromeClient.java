/*
 * Handles the main WebView's browser-level events: it logs page console output, grants geolocation
 * requests straight away, and logs JavaScript alerts before leaving them to the WebView's own
 * dialog.
 */
package it.telrelio.mobile.servizionline.activity;

import android.util.Log;
import android.webkit.ConsoleMessage;
import android.webkit.GeolocationPermissions;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

public class AppWebChromeClient extends WebChromeClient{
	
	final ServiziActivity activity;
	

	public AppWebChromeClient(ServiziActivity activity) {
		this.activity = activity;
	}


	/** 
	 * log messages from webView for Html
	 */ 
	@Override 	
	public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
		
		Log.d("ServiziActivity", "onConsoleMessage START");
		
		Log.d("ServiziActivity", "onConsoleMessage consoleMessage: "+consoleMessage.message());
		
		Log.d("ServiziActivity", "onConsoleMessage END");
		
		return super.onConsoleMessage(consoleMessage);
	}

    @Override
    public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
		
		Log.d("ServiziActivity", "onGeolocationPermissionsShowPrompt START");
		
		Log.d("ServiziActivity", "onGeolocationPermissionsShowPrompt origin: "+origin);
		
        // Grants location to any origin without asking the user; the false retain flag means the
        // grant is not stored, so the next request from that origin calls this method again.
        callback.invoke(origin, true, false);/** call back to web chrome client */
		
		Log.d("ServiziActivity", "onGeolocationPermissionsShowPrompt END");
    }
    
    @Override
 	public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
 		
 		/** Log every message of the javascript alert*/
 		
 		Log.d("ServiziActivity", "alert message:"+message);
 		
 		// Returning false tells the WebView the alert was not handled here, so the WebView still
 		// shows its default alert dialog.
 		return false;
 		
 	}// End onJsAlert on webChromeClient
    


} // End webChromeClient
