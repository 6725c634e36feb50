/*
 * Lets the user choose one of three work modes and set the GPS upload interval in minutes. The
 * three toggles act as a single choice: setToggleButton keeps one checked, and a newly checked
 * toggle posts setWorkMode. The current mode comes from MyApp's work index, which is fetched from
 * the server when it is -1. The interval is loaded on create in seconds, shown in minutes, and
 * saved back in seconds with a 600-second floor.
 */
package com.fenvoro.android.ui;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.EditText;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.jalravik.android.R;
import com.fenvoro.android.MyApp;
import com.fenvoro.android.utils.HttpConfig;
import com.fenvoro.android.utils.MyResponseListener;
import com.fenvoro.android.utils.VolleyCallback;

import java.util.HashMap;

import org.json.JSONObject;

public class WorkModeActivity extends Activity implements OnClickListener {

	private ToggleButton tgl_emergency;
	private ToggleButton tgl_normal;
	private ToggleButton tgl_dormant;
	private EditText txt_intervel;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_workmode);

		initViews();

		getGpsInterval();
	}

	private void initViews() {

		tgl_emergency = (ToggleButton) findViewById(R.id.tgl_emergency);
		tgl_normal = (ToggleButton) findViewById(R.id.tgl_normal);
		tgl_dormant = (ToggleButton) findViewById(R.id.tgl_dormant);
		txt_intervel = (EditText) findViewById(R.id.txt_intervel);

		tgl_emergency.setOnClickListener(this);
		tgl_normal.setOnClickListener(this);
		tgl_dormant.setOnClickListener(this);

		// An index of 0 to 2 is a known mode. -1 means it has not been fetched, so all three
		// indexes are requested. Any other value leaves the toggles as they are laid out.
		int index = MyApp.getInstance().getWorkIndex();
		if (index >= 0 && index < 3) {
			setToggleButton(index);
		} else if (index == -1) {
			HashMap<String, String> params = new HashMap<String, String>();
			params.put("tsn", MyApp.getInstance().getTsn());
			MyApp.post(HttpConfig.GET_MODES, "getmodes", params,
					new MyResponseListener(WorkModeActivity.this,
							new VolleyCallback() {

								@Override
								public void onResponse(JSONObject obj) {
									if (obj != null) {
										String result = obj.optString("d");
										if (result != null) {
											// The reply "d" holds alarm, work and talk indexes in
											// that order. For example, "1,2,0" sets work index 2
											// and checks the dormant toggle.
											String[] resArr = result.split(",");
											if (resArr.length == 3) {
												MyApp.getInstance()
														.setAlarmIndex(
																Integer.parseInt(resArr[0]));
												MyApp.getInstance()
														.setWorkIndex(
																Integer.parseInt(resArr[1]));
												MyApp.getInstance()
														.setTalkIndex(
																Integer.parseInt(resArr[2]));

												int index = MyApp
														.getInstance()
														.getWorkIndex();
												if (index >= 0 && index < 3) {
													setToggleButton(index);
												}
											}
										}
									}
								}
							}));
		}
	}

	private void getGpsInterval() {

		HashMap<String, String> params = new HashMap<String, String>();
		params.put("tsn", MyApp.getInstance().getTsn());
		MyApp.post(HttpConfig.GET_GPS_INTERVAL, "get_gps_interval", params,
				new MyResponseListener(WorkModeActivity.this,
						new VolleyCallback() {

							@Override
							public void onResponse(JSONObject obj) {
								if (obj != null) {
									String result = obj.optString("d");

									// The interval arrives in seconds. Values under 600 and
									// non-numeric values become 600, then the value is shown in
									// whole minutes: "900" shows 15 and "300" shows 10.
									int interval = 600;
									try {
										interval = Integer.parseInt(result);
										if (interval < 600) {
											interval = 600;
										}
									} catch (NumberFormatException e) {
										e.printStackTrace();
									}
									txt_intervel.setText(interval / 60 + "");
								}

							}
						}));

	}

	private void setGpsInterval() {
		String interval = txt_intervel.getText().toString();

		if (TextUtils.isEmpty(interval)) {
			Toast.makeText(WorkModeActivity.this, R.string.input_interval,
					Toast.LENGTH_SHORT).show();
			return;
		}

		// The input is in minutes and is converted to seconds, then refused below 600: "5" gives
		// 300 and is refused, while "12" sends 720. Non-numeric input returns without a message.
		int result = 0;
		try {
			result = Integer.parseInt(interval);
			result *= 60;
			if (result < 600) {
				Toast.makeText(WorkModeActivity.this, R.string.should_gt_10,
						Toast.LENGTH_SHORT).show();
				return;
			}
		} catch (NumberFormatException e) {
			e.printStackTrace();
			return;
		}

		HashMap<String, String> params = new HashMap<String, String>();
		params.put("tsn", MyApp.getInstance().getTsn());
		params.put("uploadingInterval", result + "");
		MyApp.post(HttpConfig.SET_GPS_INTERVAL, "set_gps_interval", params,
				new MyResponseListener(WorkModeActivity.this,
						new VolleyCallback() {

							@Override
							public void onResponse(JSONObject obj) {
								if (obj != null) {
									String result = obj.optString("d");
									if (result != null) {
										Toast.makeText(WorkModeActivity.this,
												result, Toast.LENGTH_SHORT)
												.show();
									} else {
										Toast.makeText(
												WorkModeActivity.this,
												R.string.generic_error,
												Toast.LENGTH_SHORT).show();
									}
								}
							}
						}));
	}

	/**
	 * Any index other than 0, 1 or 2 leaves all three toggles unchanged.
	 */
	private void setToggleButton(int index) {
		if (index == 0) {
			tgl_emergency.setChecked(true);
			tgl_normal.setChecked(false);
			tgl_dormant.setChecked(false);
		} else if (index == 1) {
			tgl_emergency.setChecked(false);
			tgl_normal.setChecked(true);
			tgl_dormant.setChecked(false);
		} else if (index == 2) {
			tgl_emergency.setChecked(false);
			tgl_normal.setChecked(false);
			tgl_dormant.setChecked(true);
		}
	}

	private void setWorkMode(final int index) {

		HashMap<String, String> params = new HashMap<String, String>();
		params.put("tsn", MyApp.getInstance().getTsn());
		params.put("workingModeType", index + "");
		// The name sent with the numeric mode is one of three fixed strings; any other index sends
		// an empty name.
		String name = "";
		if (index == 0)
			name = "emergency";
		else if (index == 1)
			name = "normal";
		else if (index == 2)
			name = "dormant";
		params.put("workingModeName", name);

		MyApp.post(HttpConfig.SET_WORKMODE, "setworkmode", params,
				new MyResponseListener(WorkModeActivity.this,
						new VolleyCallback() {

							@Override
							public void onResponse(JSONObject obj) {
								if (obj != null) {
									String result = obj.optString("d");
									if (result != null) {
										// Only this exact reply text updates MyApp's work index.
										// The toggles were switched before the request and are not
										// reverted on any other reply.
										if ("设置成功".equals(result)) {
											MyApp.getInstance().setWorkIndex(
													index);
										}
										Toast.makeText(WorkModeActivity.this,
												result, Toast.LENGTH_SHORT)
												.show();
									} else {
										Toast.makeText(
												WorkModeActivity.this,
												getResources().getString(
														R.string.generic_error),
												Toast.LENGTH_SHORT).show();
									}
								}
							}
						}));
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_save:
			setGpsInterval();
			break;
		case R.id.tgl_emergency:
			// A click flips the toggle first. If it is now checked, the choice is made exclusive
			// and sent. If the click unchecked it, it is re-checked and nothing is sent, so the
			// mode can never be cleared.
			if (tgl_emergency.isChecked()) {
				setToggleButton(0);
				setWorkMode(0);
			} else {
				setToggleButton(0);
			}
			break;
		case R.id.tgl_normal:
			if (tgl_normal.isChecked()) {
				setToggleButton(1);
				setWorkMode(1);
			} else {
				setToggleButton(1);
			}
			break;
		case R.id.tgl_dormant:
			if (tgl_dormant.isChecked()) {
				setToggleButton(2);
				setWorkMode(2);
			} else {
				setToggleButton(2);
			}
			break;
		default:
			break;
		}
	}
}
