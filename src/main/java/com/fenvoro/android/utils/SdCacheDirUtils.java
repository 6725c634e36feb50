/*
 * Maps a folder name to a directory under the app's fixed folder on primary external storage.
 * mkdirs creates any missing parent folders too. The code shown passes "download" and "images".
 */
package com.fenvoro.android.utils;

import android.os.Environment;

import java.io.File;

/**
 * Folders of the app on external storage.
 */
public class SdCacheDirUtils {

	/**
	 * Returns the absolute path of the folder jalravik/name on external storage, creating it when
	 * it is missing.
	 */
	public static String getSdCacheDir(String name) {
		File dir = new File(Environment.getExternalStorageDirectory() + "/jalravik/" + name);
		if (!dir.exists()) {
			dir.mkdirs();
		}
		return dir.getAbsolutePath();
	}
}
