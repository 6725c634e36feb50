/*
 * Shows the app's version name and asks the server in the background whether a newer package
 * exists for the current version code. If the reply names an ".apk" address, it is kept in
 * newAppUrl. The update button then hands that address to AppUpgradeManager, or shows an "already
 * latest" toast while newAppUrl is still null, which includes the time before the reply arrives.
 */
package com.fenvoro.android.ui;

import android.app.Activity;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.jalravik.android.R;
import com.fenvoro.android.MyApp;
import com.fenvoro.android.utils.AppUpgradeManager;
import com.fenvoro.android.utils.HttpConfig;
import com.fenvoro.android.utils.MyResponseListener;
import com.fenvoro.android.utils.VolleyCallback;

import java.util.HashMap;
import java.util.Locale;

import org.json.JSONObject;

public class AboutActivity extends Activity {
	private String newAppUrl = null;
	private TextView tv_appversion;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_about);

		tv_appversion = (TextView) findViewById(R.id.tv_appverion);

		try {
			PackageManager pm = getPackageManager();
			PackageInfo packInfo = pm.getPackageInfo(getPackageName(), 0);
			final String versionName = packInfo.versionName;
			final int versionCode = packInfo.versionCode;
			// A version name of "1.2" shows as the app_version text followed by " V1.2".
			tv_appversion.setText(String.format("%s V%s", getResources()
					.getString(R.string.app_version), versionName));

			HashMap<String, String> params = new HashMap<String, String>();
			// The version code is sent as a decimal string, for example "12".
			params.put("currentVersion", "" + versionCode);
			MyApp.post(HttpConfig.APK_CHECK_UPDATE, "detectNewApp", params,
					new MyResponseListener(this, new VolleyCallback() {
						@Override
						public void onResponse(JSONObject obj) {
							if (obj != null) {
								String result = obj.optString("d");
								// The reply is lowercased before the suffix check, so an address
								// ending in ".APK" is accepted too.
								if (result != null
										&& result.toLowerCase(Locale.CHINESE)
												.endsWith(".apk")) {
									newAppUrl = result;
								}
							}
						}
					}));
		} catch (Exception e) {
			// Any failure here is only logged, and the version text or the update check may then
			// be missing.
			Log.e("AboutActivity", e.getMessage());
		}
	}

	public void doClick(View v) {
		// Only the update button does anything; any other view falls through to default.
		switch (v.getId()) {
		case R.id.btn_get_last_app:
			if (newAppUrl == null) {
				Toast.makeText(this, R.string.is_last_app, Toast.LENGTH_SHORT)
						.show();
			} else {
				AppUpgradeManager manager = new AppUpgradeManager(this,
						newAppUrl);
				manager.checkUpdate();
			}
			break;
		default:
			break;
		}
	}

}
