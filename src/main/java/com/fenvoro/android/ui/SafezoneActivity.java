/*
 * Shows a device's stored safe zone and last known position on a map, keeps the zone alarm
 * checkbox in step with the server, and opens the zone editor, the message list or a call dialog.
 * onCreate fires three posts keyed by the app's tsn. Their replies can arrive in any order and
 * fill safezone, the checkbox and lastPosition. Those fields then become the extras handed to
 * SetSafezoneActivity, and a successful edit comes back through onActivityResult to redraw the
 * zone without a new request. The map view is driven through the activity lifecycle callbacks and
 * released in onDestroy.
 */
package com.fenvoro.android.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.amap.api.maps.model.LatLng;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.jalravik.android.R;
import com.fenvoro.android.MyApp;
import com.fenvoro.android.bean.LocationEntity;
import com.fenvoro.android.bean.SafezoneEntity;
import com.fenvoro.android.utils.HttpConfig;
import com.fenvoro.android.utils.MyResponseListener;
import com.fenvoro.android.utils.PhoneUtils;
import com.fenvoro.android.utils.VolleyCallback;
import com.fenvoro.android.widget.MyMapZoomBar;

import java.util.HashMap;

import org.json.JSONObject;

public class SafezoneActivity extends Activity {
	/**
	 * Request code that onActivityResult checks to pick out the editor's result.
	 */
	private final int REQUEST_SET_SAFEZONE = 20;
	private MyMapZoomBar myMap;
	private ImageView btn_message;
	private SeekBar seek_radius; 
	private CheckBox ckb_safezone_alarm;
	/**
	 * True only while checkbox changes come from the user. Code that sets the box clears it first,
	 * so the listener does not post that change back to the server. It starts false, so toggles
	 * made before the getzonestatus reply are not sent.
	 */
	private boolean checkByMan;
	/**
	 * Last reported position, forwarded to the editor as lat/lng.
	 */
	private LatLng lastPosition;
	/**
	 * Zone from the server or from the last successful edit. While it is null, the editor gets no
	 * zone extras.
	 */
	private SafezoneEntity safezone;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_safezone);
		myMap = (MyMapZoomBar) findViewById(R.id.myMap);
		myMap.onActivityCreate(savedInstanceState);

		seek_radius = (SeekBar) findViewById(R.id.seek_radius);
		// The slider here only mirrors the saved radius; the radius is edited in
		// SetSafezoneActivity.
		seek_radius.setEnabled(false);
		
		checkByMan = false;
		ckb_safezone_alarm = (CheckBox) findViewById(R.id.ckb_safezone_alarm);
		ckb_safezone_alarm.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton cb, boolean isChecked) {
			    // Checked is sent as "1" and unchecked as "0", the same encoding the getzonestatus
			    // reply is read with.
			    final String state = isChecked ? "1" : "0";
				if(checkByMan){
					HashMap<String, String> params = new HashMap<String, String>();
					params.put("tsn", MyApp.getInstance().getTsn());
					params.put("state", state);
					MyApp.post(HttpConfig.UPDATE_SAFEZONE_ALARM, "setzonestatus", params, new MyResponseListener(SafezoneActivity.this, new VolleyCallback() {			
						@Override
						public void onResponse(JSONObject obj) {
							if(obj != null){
								String result = obj.optString("d");
								if(result == null){
									Toast.makeText(SafezoneActivity.this, getResources().getString(R.string.generic_error), Toast.LENGTH_SHORT).show();
								}
								else{
									//更新失败，恢复checkbox状态
									if("更新失败".equals(result)){
										// Flipping the box back with checkByMan false restores the
										// previous state without posting again; the flag is then
										// re-armed.
										checkByMan = false;
										ckb_safezone_alarm.setChecked(!ckb_safezone_alarm.isChecked());
										checkByMan = true;
									}
									// Any other text in d, including a success message, is shown
									// as it is.
									Toast.makeText(SafezoneActivity.this, result, Toast.LENGTH_SHORT).show();
								}	
							}
						}
					}));
				}
			}
		});
		
		btn_message = (ImageView) findViewById(R.id.btn_message);
		
		// The requests start only after every view above is bound, because their callbacks use the
		// map, the slider and the checkbox.
		getData();
	}
	
	private void getData(){
		// 请求安全区域信息
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("tsn", MyApp.getInstance().getTsn());
		MyApp.post(HttpConfig.GET_SAFEZONE, "getsafezone", params, new MyResponseListener(this, new VolleyCallback() {
			
			@Override
			public void onResponse(JSONObject obj) {
				if(obj != null){
					String result = obj.optString("d");
					if(result != null){
						try{
							// An empty or null payload gives a null entity, which initSurface
							// reports with the no-zone toast. A malformed payload is only logged
							// and leaves the map empty.
							safezone = new Gson().fromJson(result, SafezoneEntity.class);
							initSurface(safezone);
						}catch(JsonSyntaxException ex){
							ex.printStackTrace();
						}
					}
				}
			}
		}));
		// 请求报警状态信息
		MyApp.post(HttpConfig.GET_SAFEZONE_ALARMSTATUS, "getzonestatus", params, new MyResponseListener(this, new VolleyCallback() {
			
			@Override
			public void onResponse(JSONObject obj) {
				if(obj != null){
					checkByMan = false;
					// optInt yields 0 when d is missing or not a number, so the box then shows
					// unchecked.
					int result = obj.optInt("d");
					ckb_safezone_alarm.setChecked(result == 1);
					checkByMan = true;
				}
			}
		}));
		// 请求最后一次位置信息
		MyApp.post(HttpConfig.GET_LOCATION, "getlocation", params, new MyResponseListener(this, new VolleyCallback() {
			
			@Override
			public void onResponse(JSONObject obj) {
				if(obj != null){
					String result = obj.optString("d");
					if(result != null){
						// A plain message instead of a location (none yet) leaves the map as it is.
						try{
							LocationEntity locationInfo = new Gson().fromJson(result, LocationEntity.class);
							if(locationInfo != null){
								lastPosition = new LatLng(locationInfo.getGLa(), locationInfo.getGLo());
								myMap.updateMark(lastPosition);
							}
						}catch(JsonSyntaxException ex){
							ex.printStackTrace();
						}
					}
				}
			}
		}));
		
		
	}
	
	/**
	 * 根据安全区域信息初始化地图
	 * @param safezone
	 */
	private void initSurface(SafezoneEntity safezone){
		if(safezone == null){
			Toast.makeText(this, R.string.no_safezone, Toast.LENGTH_SHORT).show();
		}
		else{
			// Efname holds "lat,lng,radius", the format saveSafezone writes. Any other split count,
			// or no name, falls back to the vertex string.
			String[] centerPointAndRadius = safezone.getEfname() == null ? new String[0] : safezone.getEfname().split(",");
			String verticesStr = safezone.getLoandlastr();
			if(centerPointAndRadius.length == 3){
				try{
					double latitude = Double.parseDouble(centerPointAndRadius[0]);
					double longitude = Double.parseDouble(centerPointAndRadius[1]);
					int radius = Integer.parseInt(centerPointAndRadius[2]);
					
					// Maps the 200..1000 range onto progress 0..100, the inverse of the editor's
					// 200 + progress * 8. For example, radius 600 gives (400/800)*100 = 50. A
					// radius out of that range is still drawn but leaves the slider untouched.
					if(radius >= 200 && radius <= 1000){
						float ratio = (radius-200)/800f;
						ratio *= 100;
						seek_radius.setProgress(Math.round(ratio));
					}
					myMap.drawSafeZone(latitude, longitude, radius);
				}catch(NumberFormatException ex){
					ex.printStackTrace();
				}
			}
			else if(verticesStr != null){
				myMap.drawSafeZone(verticesStr);
			}
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		myMap.onActivityResume();
		SharedPreferences sp = getSharedPreferences("options", MODE_PRIVATE);
		long readTime = sp.getLong("read_msg_time", 1000);
		long notifyTime = sp.getLong("notify_time", 0);
		// Level 1 shows only when the last notification is newer than the last read time. With
		// neither value stored, 0 > 1000 is false, so level 0 shows.
		if (notifyTime > readTime) {
			btn_message.setImageLevel(1);
		}
		else {
			btn_message.setImageLevel(0);
		}
	}
	@Override
	protected void onPause() {
		super.onPause();
		myMap.onActivityPause();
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
		myMap = null;
	}
	
	public void doClick(View v){
		Intent intent = new Intent();
		switch(v.getId()){
		case R.id.btn_message:
			intent.setClass(this, MessageActivity.class);
			startActivity(intent);
			break;
		case R.id.btn_call:
			call();
			break;
		case R.id.btn_backhome:
			finish();
			break;
		case R.id.tv_setsafezone:
			// The current zone and last position are passed so the editor opens on them. If both
			// the zone name and the vertices are missing, the editor fetches the zone itself.
			intent.setClass(this, SetSafezoneActivity.class);
			if(safezone != null){
				String safezoneName = safezone.getEfname();
				String alarmtype = safezone.getEptype();
				String verticesStr = safezone.getLoandlastr();
				intent.putExtra("safezoneName", safezoneName);
				intent.putExtra("alarmtype", alarmtype);
				intent.putExtra("vertices", verticesStr);
			}
			if(lastPosition != null){
				intent.putExtra("lat", lastPosition.latitude);
				intent.putExtra("lng", lastPosition.longitude);
			}
			startActivityForResult(intent, REQUEST_SET_SAFEZONE);
			break;
		}
	}
	
	public void call(){
		SharedPreferences sp = getSharedPreferences("options", Context.MODE_PRIVATE);
		// The last number dialled is prefilled; it is empty the first time.
		String monitorNum = sp.getString("monitorNum", "");
		
		final View view = LayoutInflater.from(this).inflate(R.layout.call_dialog, null);
		EditText et = (EditText) view.findViewById(R.id.dialog_value);
		et.setText(monitorNum);
		String mode = "";
		// talkIndex 1 titles the dialog for monitoring; any other value titles it for a plain
		// call.
		if(MyApp.getInstance().getTalkIndex() == 1){
			mode = getString(R.string.call_dialog_title) + getString(R.string.monitor);
		}
		else{
			mode = getString(R.string.call_dialog_title) + getString(R.string.call);
		}
		
		new AlertDialog.Builder(this)
		.setIcon(R.drawable.phone_normal)
		.setTitle(mode)
		.setView(view)
		.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				EditText et = (EditText) view.findViewById(R.id.dialog_value);
				String phoneNum = et.getText().toString();
				if(!PhoneUtils.isMobileNO(phoneNum)){
					TextView tv = (TextView) view.findViewById(R.id.tv_hint);
					tv.setText(R.string.invalid_num);
				}
				else{
					SharedPreferences sp = getSharedPreferences("options", Context.MODE_PRIVATE);
					// The number is saved before dialling so the next dialog offers it again;
					// commit writes it synchronously.
					sp.edit().putString("monitorNum", phoneNum).commit();
					
					// ACTION_CALL dials at once, which needs the CALL_PHONE permission.
					Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + phoneNum));
					intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					startActivity(intent);
					dialog.dismiss();
				}
			}
		})
		.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		}).create().show();
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if(requestCode == REQUEST_SET_SAFEZONE && resultCode == Activity.RESULT_OK){
			// These keys mirror the extras that saveSafezone in SetSafezoneActivity puts on its
			// result.
			String zoneName = data.getStringExtra("newzone");
			String alarmtype = data.getStringExtra("newtype");
			String verticesStr = data.getStringExtra("newloandlastr");
			
			if(safezone == null){
				safezone = new SafezoneEntity();
			}
			safezone.setEfname(zoneName);
			safezone.setEptype(alarmtype);
			safezone.setLoandlastr(verticesStr);
			// Redraws from the returned values; the server is not queried again.
			initSurface(safezone);
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

}
