/*
 * Saves and loads PNG images in the images cache folder, one file for each pair of watch tsn and
 * name. Both public methods build the path through getImageFile. An image saved under one pair is
 * therefore found again only with that same pair. SdCacheDirUtils creates the folder on first use.
 */
package com.fenvoro.android.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Images kept on external storage per watch: images/TSN_NAME.png.
 */
public class ImgUtils {

	private static File getImageFile(String name, String tsn) {
		return new File(SdCacheDirUtils.getSdCacheDir("images") + "/" + tsn + "_" + name + ".png");
	}

	/**
	 * Returns the stored image, or null when there is none or it cannot be decoded.
	 */
	public static Bitmap getLocalImage(String name, String tsn) {
		File file = getImageFile(name, tsn);
		if (!file.exists()) {
			return null;
		}
		return BitmapFactory.decodeFile(file.getAbsolutePath());
	}

	/**
	 * Stores the image as PNG, replacing any earlier one. A failure is only logged.
	 */
	public static void saveImage2Sdcard(Bitmap bitmap, String name, String tsn) {
		// A null bitmap writes nothing, so any earlier file stays in place.
		if (bitmap == null) {
			return;
		}
		FileOutputStream out = null;
		try {
			out = new FileOutputStream(getImageFile(name, tsn));
			// PNG is lossless, so the encoder ignores the quality value of 100.
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
			out.flush();
		} catch (IOException e) {
			Log.e("ImgUtils", "saveImage2Sdcard: " + e);
		} finally {
			if (out != null) {
				try {
					out.close();
				} catch (IOException e) {
				}
			}
		}
	}
}
