/*
 * Runs an upgrade in two steps. checkUpdate shows a confirm dialog on the given context, and only
 * the positive button starts a background thread for downloadApk. That thread streams the URL into
 * the download cache folder and then posts back to the main looper. There it either launches the
 * package installer on the written file or shows a failure toast. mHandler is bound to the main
 * looper at construction, so both outcomes run on the main thread whichever thread did the
 * download.
 */
package com.fenvoro.android.utils;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import com.jalravik.android.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Asks the user, then downloads the new APK into the download folder and starts its install.
 */
public class AppUpgradeManager {
	private Context mContext;
	private String mApkUrl;
	private Handler mHandler = new Handler(Looper.getMainLooper());

	public AppUpgradeManager(Context context, String apkUrl) {
		this.mContext = context;
		this.mApkUrl = apkUrl;
	}

	public void checkUpdate() {
		new AlertDialog.Builder(mContext).setTitle(R.string.upgrade_title)
				.setMessage(R.string.upgrade_msg)
				.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						new Thread(new Runnable() {
							@Override
							public void run() {
								downloadApk();
							}
						}).start();
					}
				}).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				}).create().show();
	}

	/**
	 * Runs off the main thread. The file is named after the URL's last path segment; the install
	 * starts only once the whole file is written.
	 */
	private void downloadApk() {
		// Everything after the last '/' becomes the file name, so a URL ending in /files/new.apk
		// gives new.apk; a query string would stay part of the name.
		String fileName = mApkUrl.substring(mApkUrl.lastIndexOf('/') + 1);
		final File file = new File(SdCacheDirUtils.getSdCacheDir("download") + "/" + fileName);
		HttpURLConnection conn = null;
		try {
			conn = (HttpURLConnection) new URL(mApkUrl).openConnection();
			// These limits cap the connect at 10 s and each single read at 30 s, not the whole
			// download.
			conn.setConnectTimeout(10000);
			conn.setReadTimeout(30000);
			// Any status other than 200 ends in the catch block and the download_failed toast.
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
				throw new IOException("HTTP " + conn.getResponseCode());
			}
			// try-with-resources closes both streams before the install is posted, so the
			// installer gets a fully written file.
			try (InputStream in = conn.getInputStream(); OutputStream out = new FileOutputStream(file)) {
				byte[] buffer = new byte[8192];
				int len;
				while ((len = in.read(buffer)) != -1) {
					out.write(buffer, 0, len);
				}
			}
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					installApk(file);
				}
			});
		} catch (IOException e) {
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					Toast.makeText(mContext, R.string.download_failed, Toast.LENGTH_SHORT).show();
				}
			});
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
	}

	private void installApk(File file) {
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive");
		// FLAG_ACTIVITY_NEW_TASK lets the start succeed when mContext is not an Activity.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		mContext.startActivity(intent);
	}
}
