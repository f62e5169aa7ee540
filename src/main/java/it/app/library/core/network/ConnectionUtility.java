/*
 * Reports whether the device has an active network through a single lazily created instance.
 * isInternetOn asks the system connectivity service for the active network and answers from it,
 * and falls back to true whenever that answer cannot be obtained.
 */
package it.app.library.core.network;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

public class ConnectionUtility {

	private final String tag = "ApplicationUtility";
	
	// Singleton instance
	public static ConnectionUtility instance = null;
	
	/**
	 * Singleton access. 
	 */
	public static ConnectionUtility getInstance() {
		// The instance is built on the first call and reused afterwards; because the field is
		// public, any code that assigns it changes what later calls return.
		if (instance == null) {
			instance = new ConnectionUtility();
		}
		return instance;
	}
		
	
	/**
	 * Costruttore
	 */
	private ConnectionUtility(){
		
	}
	
	
	
	/**
	 * Method that checks if the internet is available on the device
	 */
	public boolean isInternetOn(Context context) {

		// get Connectivity Manager object to check connection
		boolean isConnected = true;
		Log.v(tag, "isInternetOn START");
		// The result starts as true, so a null connectivity manager or any exception thrown in
		// this block leaves the method reporting a connection.
		try {
			ConnectivityManager connec = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
			if (connec == null) {
				Log.v(tag, "ConnectivityManager is null");
			} else {
				Log.v(tag, "ConnectivityManager != null, ricavo NetworkInfo");
				NetworkInfo networkInfo = connec.getActiveNetworkInfo();

				if (networkInfo == null) {

					Log.v(tag, "NetworkInfo is null - ritorno");
					// no active network
					isConnected = false;

				} else {

					Log.v(tag, "NetworkInfo != null, testo presenza connesione");
					isConnected = networkInfo != null && networkInfo.isConnectedOrConnecting();

				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		Log.v(tag, "isInternetOn - return isConnected: " + isConnected);
		Log.v(tag, "isInternetOn END");
		return isConnected;
	}
	
}
