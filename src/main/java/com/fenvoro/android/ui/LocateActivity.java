/*
 * Shows a tracked device's last position on a map, with status read from the server, and offers
 * GPS, call and message actions. getData sends three separate POSTs keyed by the stored tsn, for
 * location, online status and battery. Each response updates its own part of the InformationBoard,
 * and the location response also moves the map mark. A Timer started in onResume counts ticks down
 * and calls getData once the count drops below zero. Counter updates go through MyHandler because
 * the timer runs off the main thread. The map widget must receive every lifecycle call the
 * activity gets.
 */
package com.fenvoro.android.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.amap.api.maps.model.LatLng;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.jalravik.android.R;
import com.fenvoro.android.MyApp;
import com.fenvoro.android.bean.LocationEntity;
import com.fenvoro.android.utils.HttpConfig;
import com.fenvoro.android.utils.MyResponseListener;
import com.fenvoro.android.utils.PhoneUtils;
import com.fenvoro.android.utils.SoundPlayer;
import com.fenvoro.android.utils.VolleyCallback;
import com.fenvoro.android.widget.InformationBoard;
import com.fenvoro.android.widget.MyMapZoomBar;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

public class LocateActivity extends Activity {

	/**
	 * Posts counter updates from the timer thread to the main thread; created in init, so it is
	 * bound to the main looper.
	 */
	private MyHandler handler;
	private Timer timer;

	/**
	 * count is the number of 1.5 s ticks left before the next refresh and is shown on the board.
	 * initCount is what count is reset to after each refresh, read from the refreshFreq preference
	 * with a default of 300.
	 */
	private int count, initCount;

	private MyMapZoomBar myMap;
	private InformationBoard infoBoard;
	private ImageView btn_message;
	private SoundPlayer soundPlayer;
	

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_locate);
		myMap = (MyMapZoomBar) findViewById(R.id.myMap);
		// Forwarded before init and getData so the map is set up before any location can reach
		// updateMark.
		myMap.onActivityCreate(savedInstanceState);
		init();
		getData();
	}

	private void init() {
		handler = new MyHandler(this);
		// Read only once here, so a changed preference takes effect only when the activity is
		// created again.
		initCount = getSharedPreferences("options", Activity.MODE_PRIVATE).getInt("refreshFreq", 300);
		infoBoard = (InformationBoard) findViewById(R.id.infoboard);
		infoBoard.setLocateButtonClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The previous player is released before it is replaced, so at most one instance
				// is held.
				if (soundPlayer != null) {
					soundPlayer.release();
				}
				soundPlayer = new SoundPlayer(LocateActivity.this);
				soundPlayer.playSingleSound(R.raw.getlocation, 1000, false);
				getData();
			}
		});
		btn_message =(ImageView)findViewById(R.id.btn_message);
	}

	private void getData() {
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("tsn", MyApp.getInstance().getTsn());

		// The three requests run independently and may answer in any order; each one touches only
		// its own board fields.
		MyApp.post(HttpConfig.GET_LOCATION, "getlocation", params, new MyResponseListener(LocateActivity.this, new VolleyCallback() {

			@Override
			public void onResponse(JSONObject obj) {
				if (obj != null) {
					String result = obj.optString("d");
					if (result != null) {
						Gson gson = new Gson();
						// A plain message instead of a location (none yet) leaves the board as it is.
						try {
							// d carries the location as JSON text, which Gson maps onto
							// LocationEntity.
							LocationEntity locationInfo = gson.fromJson(result, LocationEntity.class);
							setLocation(locationInfo);
						} catch (JsonSyntaxException e) {
						}
					}

				}
			}
		}));

		MyApp.post(HttpConfig.GET_ONLINE_STATUS, "getonlinestatus", params, new MyResponseListener(LocateActivity.this, new VolleyCallback() {

			@Override
			public void onResponse(JSONObject obj) {
				if (obj != null) {
					String result = obj.optString("d");
					if (result != null && result.contains("IsOnline")) {
						// the status digit sits right after "IsOnline":
						int index = result.indexOf("IsOnline");
						// For d = {"IsOnline":1} the key starts at index 2. Skipping its 8 letters
						// plus the closing quote and colon gives start 12, so the single character
						// "1" is parsed. A non-digit there is ignored.
						int start = index + 10;
						int end = index + 11;
						try {
							int online = Integer.parseInt(result.substring(start, end));
							infoBoard.setOnlineStatus(online);
						} catch (NumberFormatException e) {
						}

					}
				}
			}
		}));
		
		MyApp.post(HttpConfig.GET_BATTERY, "getbattery", params, new MyResponseListener(LocateActivity.this, new VolleyCallback() {

			@Override
			public void onResponse(JSONObject obj) {
				if (obj != null) {
					// A missing or non-numeric d gives 0.
					int result = obj.optInt("d", 0);
					infoBoard.setBattery(result);
				}
			}
		}));
		

	}

	public void setLocation(LocationEntity locationInfo) {
		if (locationInfo != null) {
			// The map point comes from GLa and GLo; the other fields only feed the board.
			LatLng latLng = new LatLng(locationInfo.getGLa(), locationInfo.getGLo());
			// Null strings become empty, so the label prefix is shown alone rather than followed
			// by "null".
			String text = locationInfo.getGPSTime() == null ? "" : locationInfo.getGPSTime();
			infoBoard.setLastLocateTime(getString(R.string.lastlocatetime) + text);

			if (locationInfo.getStatus() != null)
				infoBoard.setLocateType(locationInfo.getStatus());

			text = locationInfo.getOnlineTime() == null ? "" : locationInfo.getOnlineTime();
			infoBoard.setLastOnlineTime(getString(R.string.lastonlinetime) + text);

			text = locationInfo.getGeoInfo() == null ? "" : locationInfo.getGeoInfo();
			infoBoard.setAddress(getString(R.string.locate_prefix) + text);
			myMap.updateMark(latLng);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		myMap.onActivityResume();

		// Resetting to 0 makes the first tick, which runs with no delay, drop below zero and
		// refresh at once.
		count = 0;
		// Any earlier timer is cancelled so only one countdown runs after repeated resumes.
		if (timer != null) {
			timer.cancel();
		}
		timer = new Timer();
		timer.scheduleAtFixedRate(new TimerTask() {

			@Override
			public void run() {
				// With initCount 300, a refresh sets count to 300. The next 300 ticks show 299
				// down to 0, and the 301st tick refreshes again, about 451.5 s later.
				count--;
				if (count < 0) {
					count = initCount;
					getData();
				} else
					handler.sendEmptyMessage(2);

			}
		}, 0, 1500);

		SharedPreferences sp= getSharedPreferences("options", Activity.MODE_PRIVATE);
		// With nothing stored, the defaults 1000 and 0 give level 0. The badge lights only when
		// notify_time is newer than the read time that MessageActivity writes when opened.
		long readTime =sp.getLong("read_msg_time", 1000);
		long notifyTime =sp.getLong("notify_time", 0);
		if(notifyTime>readTime){
			btn_message.setImageLevel(1);
		}
		else{
			btn_message.setImageLevel(0);
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		myMap.onActivityPause();
		if (soundPlayer != null) {
			soundPlayer.release();
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		myMap.onActivitySaveInstanceState(outState);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		
		myMap.onActivityDestroy();
		myMap=null;
		// Drops queued counter updates so none reach handleMessage after the activity is gone.
		handler.removeCallbacksAndMessages(null);
		if (timer != null) {
			timer.cancel();
			timer = null;
		}

	}

	public void doClick(View v) {
		switch (v.getId()) {
		case R.id.btn_backhome:
			finish();
			break;
		case R.id.btn_call:
			call();
			break;
		case R.id.btn_gps:
			// Disabled until the command's response arrives, which keeps repeated taps from
			// sending more commands meanwhile.
			findViewById(R.id.btn_gps).setEnabled(false);
			if (soundPlayer != null) {
				soundPlayer.release();
			}
			soundPlayer = new SoundPlayer(this);
			soundPlayer.playSingleSound(R.raw.handlegps, 1000, false);
			gps();
			break;
		case R.id.btn_message:
			// There is no break, so control falls into default, which only breaks.
			Intent intent=new Intent(this,MessageActivity.class);
			startActivity(intent);
		default:
			break;
		}
	}

	private void gps() {
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("tsn", MyApp.getInstance().getTsn());
		MyApp.post(HttpConfig.WATCH_LOCATE_CMD, "watchlocate", params, new MyResponseListener(LocateActivity.this, new VolleyCallback() {

			@Override
			public void onResponse(JSONObject obj) {
				if (obj != null) {
					findViewById(R.id.btn_gps).setEnabled(true);
					String result = obj.optString("d", null);
					if (result != null) {
						// On this exact success text, count is set to 100. The refresh then comes
						// after 101 ticks, about 151.5 s, instead of the full interval.
						if ("发送成功".equals(result))
							count = 100;
						Toast.makeText(LocateActivity.this, result, Toast.LENGTH_SHORT).show();
					} else {
						Toast.makeText(LocateActivity.this, R.string.generic_error, Toast.LENGTH_SHORT).show();
					}
				}
			}
		}));

	}

	public void call() {
		SharedPreferences sp = getSharedPreferences("options", Activity.MODE_PRIVATE);
		// The dialog is prefilled with the last number that passed validation.
		String str = sp.getString("monitorNum", "");
		final View view = LayoutInflater.from(this).inflate(R.layout.call_dialog, null);
		EditText tv = (EditText) view.findViewById(R.id.dialog_value);
		tv.setText(str);
		String mode = "";
		// A talk index of 1 picks the monitor wording for the title; any other value picks the
		// call wording.
		if (MyApp.getInstance().getTalkIndex() == 1)
			mode = getString(R.string.call_dialog_title) + getString(R.string.monitor);
		else
			mode = getString(R.string.call_dialog_title) + getString(R.string.call);

		AlertDialog.Builder ad = new AlertDialog.Builder(this).setIcon(R.drawable.phone_normal).setTitle(mode).setView(view);
		ad.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				String str = ((EditText) view.findViewById(R.id.dialog_value)).getText().toString();
				// The number is saved and dialled only once PhoneUtils.isMobileNO accepts it;
				// otherwise the hint view shows the invalid-number text.
				if (!PhoneUtils.isMobileNO(str)) {
					((TextView) view.findViewById(R.id.tv_hint)).setText(R.string.invalid_num);
				} else {
					SharedPreferences sp = getSharedPreferences("options", Activity.MODE_PRIVATE);
					sp.edit().putString("monitorNum", str).commit();
					Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + str));
					// NEW_TASK starts the dialer in its own task.
					intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					startActivity(intent);
					dialog.dismiss();
				}
			}
		});
		ad.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();

			}
		});

		ad.create().show();

	}

	/**
	 * Static, holding the activity weakly, so queued messages do not keep a finished activity
	 * alive.
	 */
	static class MyHandler extends Handler {
		WeakReference<LocateActivity> mActivity;

		MyHandler(LocateActivity activity) {
			mActivity = new WeakReference<LocateActivity>(activity);
		}

		@Override
		public void handleMessage(Message msg) {
			LocateActivity activity = mActivity.get();

			switch (msg.what) {
			case 2:
				// Message 2 copies the current tick count onto the board on the main thread.
				activity.infoBoard.setCounter(activity.count);
				break;
			}
			super.handleMessage(msg);
		}
	}
}
