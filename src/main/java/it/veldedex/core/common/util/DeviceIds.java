package it.veldedex.core.common.util;

import android.content.Context;
import android.provider.Settings;

/**
 * Classe di utilità per restituire l'android id  
 * del device
 *
 */
public class DeviceIds {

	public static String getAndroidId(Context ctx) {
		// Read through the context's content resolver on every call.
		return Settings.Secure.getString(ctx.getContentResolver(), Settings.Secure.ANDROID_ID);
	}

}
