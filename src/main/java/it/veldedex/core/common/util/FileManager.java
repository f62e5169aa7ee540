/*
 * Deletes a file by path and reports whether it existed; a missing file or an exception gives
 * false and is only logged.
 */
package it.veldedex.core.common.util;

import android.util.Log;

import java.io.File;

/**
 * Classe FileManager, deputata alla cancellazione dei file
 * 
 */
public class FileManager {

	public FileManager() {

	}

	/**
	 * Metodo per la cancellazione del file dal filesystem
	 */
	public static boolean deleteFile(String pathFile) {
		Log.v("FileManager", "deleteFile(): Start method");
		File efile = null;
		boolean result = false;
		Log.v("FileManager", "deleteFile() file da cancellare:" + pathFile);

		try {

			efile = new File(pathFile);

			if (efile != null && efile.exists()) {
				// result becomes true once the file is found to exist, whatever delete returns.
				efile.delete();
				result = true;
			} else {
				Log.v("FileManager", "deleteFile() - ERRORE: " + pathFile
						+ " file not exist");
			}
		} catch (Exception e) {
			Log.v("FileManager",
					"deleteFile() errore nell'apertura del file: " + pathFile);
			e.printStackTrace();
		}

		Log.v("FileManager", "deleteFile(): END method");
		return result;
	}

}
