/*
 * Lets the user choose how alarms are pushed (by app, by SMS, or both) with three toggle buttons
 * that behave as one choice. The mode codes are 1 for app, 0 for SMS and 3 for both, and the
 * chosen code is cached as MyApp's alarm index. A cached -1 causes the modes to be fetched from
 * the server first. Clicking a toggle leaves it as the only one checked and sends the new mode.
 * The reply either stores that mode in the cache or puts the toggles back to the cached mode.
 */
package com.fenvoro.android.ui;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.jalravik.android.R;
import com.fenvoro.android.MyApp;
import com.fenvoro.android.utils.HttpConfig;
import com.fenvoro.android.utils.MyResponseListener;
import com.fenvoro.android.utils.VolleyCallback;

import java.util.HashMap;

import org.json.JSONObject;

public class AlarmModeActivity extends Activity implements View.OnClickListener {
	private ToggleButton tgl_app;
	private ToggleButton tgl_sms;
	private ToggleButton tgl_app_and_sms;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_alarmmode);
		initViews();
	}

	private void initViews() {
		tgl_app = (ToggleButton) findViewById(R.id.tgl_app);
		tgl_sms = (ToggleButton) findViewById(R.id.tgl_sms);
		tgl_app_and_sms = (ToggleButton) findViewById(R.id.tgl_app_and_sms);

		tgl_app.setOnClickListener(this);
		tgl_sms.setOnClickListener(this);
		tgl_app_and_sms.setOnClickListener(this);

		// A cached value from 0 to 3 is shown right away, and -1 means not yet loaded and triggers
		// a fetch. Any other value leaves the toggles as the layout set them.
		final int index = MyApp.getInstance().getAlarmIndex();

		// 2 passes this range check, but setToggleButton has no case for it, so the toggles stay
		// unchanged.
		if (index >= 0 && index < 4) {
			setToggleButton(index);
		} else if (index == -1) {
			HashMap<String, String> params = new HashMap<String, String>();
			params.put("tsn", MyApp.getInstance().getTsn());
			MyApp.post(HttpConfig.GET_MODES, "getmodes", params,
					new MyResponseListener(this, new VolleyCallback() {
						@Override
						public void onResponse(JSONObject obj) {
							if (obj != null) {
								String result = obj.optString("d");
								if (result != null) {
									// The reply is "alarm,work,talk"; for example, "1,0,2" stores
									// alarm 1, work 0 and talk 2 and checks the app toggle.
									String[] resArr = result.split(",");
									if (resArr.length == 3) {
										MyApp.getInstance().setAlarmIndex(
												Integer.parseInt(resArr[0]));
										MyApp.getInstance().setWorkIndex(
												Integer.parseInt(resArr[1]));
										MyApp.getInstance().setTalkIndex(
												Integer.parseInt(resArr[2]));

										int index = MyApp.getInstance()
												.getAlarmIndex();
										if (index >= 0 && index < 4) {
											setToggleButton(index);
										}
									}
								}
							}
						}
					}));
		}
	}

	/**
	 * Codes 0, 1 and 3 each leave exactly one toggle checked; any other code changes nothing.
	 */
	private void setToggleButton(int index) {
		if (index == 0) {
			tgl_app.setChecked(false);
			tgl_sms.setChecked(true);
			tgl_app_and_sms.setChecked(false);
		} else if (index == 1) {
			tgl_app.setChecked(true);
			tgl_sms.setChecked(false);
			tgl_app_and_sms.setChecked(false);
		} else if (index == 3) {
			tgl_app.setChecked(false);
			tgl_sms.setChecked(false);
			tgl_app_and_sms.setChecked(true);
		}
	}

	private void setAlarmMode(final int index) {
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("tsn", MyApp.getInstance().getTsn());
		// The code goes as a decimal string, with a matching name; a code other than 0, 1 or 3
		// sends an empty name.
		params.put("alarmPushType", "" + index);

		String name = "";
		if (index == 1) {
			name = "app";
		} else if (index == 0) {
			name = "sms";
		} else if (index == 3) {
			name = "app_and_sms";
		}
		params.put("alarmPushName", name);

		MyApp.post(HttpConfig.SET_ALARM_PUSH, "setalarmmode", params,
				new MyResponseListener(this, new VolleyCallback() {
					@Override
					public void onResponse(JSONObject obj) {
						if (obj != null) {
							String result = obj.optString("d");
							if (result != null) {
								// The cache is updated only on this exact success text. Otherwise
								// the toggles go back to the cached mode.
								if ("设置成功".equals(result)) {
									// Once cached, later visits show this mode without asking the
									// server.
									MyApp.getInstance().setAlarmIndex(index);
								} else {
									setToggleButton(MyApp.getInstance().getAlarmIndex());
								}
								Toast.makeText(AlarmModeActivity.this, result,
										Toast.LENGTH_SHORT).show();
							} else {
								Toast.makeText(
										AlarmModeActivity.this,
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
		case R.id.tgl_app:
			// A toggle has already flipped its own state when this runs. If it became checked, the
			// other two are cleared and the mode is sent. If the user unchecked it, it is checked
			// again and nothing is sent, so the current mode cannot be turned off.
			if (tgl_app.isChecked()) {
				setToggleButton(1);
				setAlarmMode(1);
			} else {
				setToggleButton(1);
			}
			break;
		case R.id.tgl_sms:
			if (tgl_sms.isChecked()) {
				// The toggles change before the server answers; a rejected reply restores them
				// from the cached index.
				setToggleButton(0);
				setAlarmMode(0);
			} else {
				setToggleButton(0);
			}
			break;
		case R.id.tgl_app_and_sms:
			if (tgl_app_and_sms.isChecked()) {
				setToggleButton(3);
				setAlarmMode(3);
			} else {
				setToggleButton(3);
			}
			break;
		default:
			break;
		}
	}

}
