/*
 * Lets the user pick a safe zone centre on the map, set its radius with a slider and choose an
 * alarm type, then posts the zone to the server. The starting zone comes from intent extras when
 * the caller sent any; otherwise it comes from getsafezone and getlocation requests. Map taps and
 * slider releases redraw the circle and rebuild verticesStr from centerPoint. saveSafezone sends
 * centerPoint, the radius, alarmTypeIndex and verticesStr together. On a success reply it sets a
 * result whose extras SafezoneActivity reads to redraw without fetching again.
 */
package com.fenvoro.android.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.Toast;

import com.amap.api.maps.AMap;
import com.amap.api.maps.model.LatLng;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.jalravik.android.R;
import com.fenvoro.android.MyApp;
import com.fenvoro.android.bean.LocationEntity;
import com.fenvoro.android.bean.SafezoneEntity;
import com.fenvoro.android.utils.HttpConfig;
import com.fenvoro.android.utils.MyResponseListener;
import com.fenvoro.android.utils.VolleyCallback;
import com.fenvoro.android.widget.MyActionBar;
import com.fenvoro.android.widget.MyMapZoomBar;

import java.util.HashMap;

import org.json.JSONObject;

public class SetSafezoneActivity extends Activity{
	private MyMapZoomBar myMap;
	/**
	 * Centre of the zone being edited. It stays null until a tap, a parsed name or a vertex list
	 * supplies it, and saving is refused while it is null.
	 */
	private LatLng centerPoint;
	/**
	 * Vertices as "lat,lng;" pairs, sent as loandlastr. Each tap or slider release rebuilds it;
	 * otherwise it keeps the loaded zone's value.
	 */
	private String verticesStr;
	private MyActionBar myActionbar;
	private SeekBar seek_radius; 
	private RadioGroup radiogroup_alarmtype;
	/**
	 * Set to 1, 2 or 3 by the radio group; stays 0 until a button is checked.
	 */
	private int alarmTypeIndex;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_setsafezone);
		
		myActionbar = (MyActionBar) findViewById(R.id.myActionbar);
		myActionbar.setActionClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				saveSafezone();
			}
		});
		
		seek_radius = (SeekBar) findViewById(R.id.seek_radius);
		seek_radius.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			
			@Override
			public void onStopTrackingTouch(SeekBar seekbar) {
				// Progress 0..100 maps to radius 200..1000 in steps of 8; for example, progress 25
				// gives 400. Only the release redraws, so dragging does not redraw at every step.
				int radius = 200 + seekbar.getProgress() * 8;
				// Before any centre exists, moving the slider only changes the radius the next tap
				// will use.
				if(centerPoint != null){
					myMap.drawSafeZone(centerPoint.latitude, centerPoint.longitude, radius);
					getVerticesStr();
				}
			}
			
			@Override
			public void onStartTrackingTouch(SeekBar seekbar) {
				
			}
			
			@Override
			public void onProgressChanged(SeekBar seekbar, int progress, boolean fromUser) {
				
			}
		});
		
		radiogroup_alarmtype = (RadioGroup) findViewById(R.id.radiogroup_alarmtype);
		radiogroup_alarmtype.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				// This also fires when initSurface calls check, so a loaded type sets
				// alarmTypeIndex as well.
				switch (checkedId) {
				case R.id.radio_in:
					alarmTypeIndex = 1;
					break;
				case R.id.radio_out:
					alarmTypeIndex = 2;
					break;
				case R.id.radio_both:
					alarmTypeIndex = 3;
					break;
				}
			}
		});
		
		myMap = (MyMapZoomBar) findViewById(R.id.myMap);
		myMap.onActivityCreate(savedInstanceState);
		myMap.setMapOnClickListener(new AMap.OnMapClickListener() {
			
			@Override
			public void onMapClick(LatLng latLng) {
				// A tap replaces the centre, and the circle uses the slider's current radius.
				centerPoint = latLng;
				int radius = 200 + seek_radius.getProgress() * 8;
				myMap.drawSafeZone(centerPoint.latitude, centerPoint.longitude, radius);
				getVerticesStr();
			}
		});

		// Fallback coordinates used when the caller passed no last position.
		double lat = getIntent().getDoubleExtra("lat", 22.613106050688202);
		double lng = getIntent().getDoubleExtra("lng", 114.03695199993108);

		myMap.updateMark(new LatLng(lat, lng));

		String safezoneName = getIntent().getStringExtra("safezoneName");
		String alarmtype = getIntent().getStringExtra("alarmtype");
		verticesStr = getIntent().getStringExtra("vertices");
		// The server is asked only when both the name and the vertices are missing; otherwise the
		// extras are wrapped in an entity and drawn directly.
		if((safezoneName == null || safezoneName.length() == 0) && (verticesStr == null || verticesStr.length() == 0)){
			getData();
		}
		else{
			SafezoneEntity safezone = new SafezoneEntity();
			safezone.setEfname(safezoneName);
			safezone.setEptype(alarmtype);
			safezone.setLoandlastr(verticesStr);
			initSurface(safezone);
		}
		
	}

	private void getData(){
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("tsn", MyApp.getInstance().getTsn());
		// 请求安全区域信息
		MyApp.post(HttpConfig.GET_SAFEZONE, "getsafezone", params, new MyResponseListener(this, new VolleyCallback() {

			@Override
			public void onResponse(JSONObject obj) {
				if (obj != null) {
					String result = obj.optString("d");
					if (result != null) {
						try {
							SafezoneEntity safezone = new Gson().fromJson(result, SafezoneEntity.class);
							initSurface(safezone);
						} catch (JsonSyntaxException ex) {
							ex.printStackTrace();
						}
					}
				}
			}
		}));

		// 请求最后一次位置信息
		MyApp.post(HttpConfig.GET_LOCATION, "getlocation", params, new MyResponseListener(this, new VolleyCallback() {

			@Override
			public void onResponse(JSONObject obj) {
				if (obj != null) {
					String result = obj.optString("d");
					if (result != null) {
						// A plain message instead of a location (none yet) leaves the map as it is.
						try {
							LocationEntity locationInfo = new Gson().fromJson(result, LocationEntity.class);
							if (locationInfo != null) {
								LatLng lastPosition = new LatLng(locationInfo.getGLa(), locationInfo.getGLo());
								myMap.updateMark(lastPosition);
							}
						} catch (JsonSyntaxException ex) {
							ex.printStackTrace();
						}
					}
				}
			}
		}));
	}

	/**
	 * 根据安全区域信息初始化地图
	 * 
	 * @param safezone
	 */
	private void initSurface(SafezoneEntity safezone) {
		if (safezone == null) {
			Toast.makeText(this, R.string.no_safezone, Toast.LENGTH_SHORT).show();
		} else {
			try{
				// A null or non-numeric eptype throws NumberFormatException here, and the method
				// returns without drawing anything. Numbers other than 1 and 2 select radio_both.
				int type = Integer.parseInt(safezone.getEptype());
				switch(type){
				case 1:
					radiogroup_alarmtype.check(R.id.radio_in);
					break;
				case 2:
					radiogroup_alarmtype.check(R.id.radio_out);
					break;
				case 3:
				default:
					radiogroup_alarmtype.check(R.id.radio_both);
				}
			}catch(NumberFormatException ex){
				ex.printStackTrace();
				return;
			}
			
			// No name falls back to the vertex string, like any other split count.
			String[] centerPointAndRadius = safezone.getEfname() == null ? new String[0] : safezone.getEfname().split(",");
			// Kept in the field, so a zone saved without a new tap or slider release keeps its vertices.
			verticesStr = safezone.getLoandlastr();
			if (centerPointAndRadius.length == 3) {
				try {
					double latitude = Double.parseDouble(centerPointAndRadius[0]);
					double longitude = Double.parseDouble(centerPointAndRadius[1]);
					int radius = Integer.parseInt(centerPointAndRadius[2]);

					if (radius >= 200 && radius <= 1000) {
						float ratio = (radius - 200) / 800f;
						ratio *= 100;
						seek_radius.setProgress(Math.round(ratio));
					}
					myMap.drawSafeZone(latitude, longitude, radius);
					// The parsed centre becomes centerPoint, so a save without a new tap keeps it.
					centerPoint = new LatLng(latitude, longitude);
				} catch (NumberFormatException ex) {
					ex.printStackTrace();
				}
			} else if (verticesStr != null) {
				// A vertex-only zone takes its centre from getCenterPoint and is drawn only if
				// that succeeded.
				getCenterPoint(verticesStr);
				if(centerPoint != null){
					myMap.drawSafeZone(verticesStr);
				}
			}
		}
	}
	
	private void getCenterPoint(String verticesStr){
		if(verticesStr == null || verticesStr.length() == 0){
			Toast.makeText(this, R.string.pickpoint_todraw_safezone, Toast.LENGTH_SHORT).show();
		}
		else{
			String[] points = verticesStr.split(";");
			// Needs more than three segments; the first vertex's lat,lng becomes centerPoint.
			// Fewer segments, or a first pair that cannot be parsed, leave centerPoint as it was.
			if(points.length > 3){
				try{
					double lat = Double.parseDouble(points[0].split(",")[0]);
					double lng = Double.parseDouble(points[0].split(",")[1]);
					centerPoint = new LatLng(lat, lng);
				}catch(NumberFormatException | ArrayIndexOutOfBoundsException ex){
					ex.printStackTrace();
				}
			}
		}
	}
	
	private void getVerticesStr(){
			StringBuilder sb = new StringBuilder();
			// Builds numPoints + 1 = 7 vertices around the circle; the last, at angle 2π, lands
			// back on the first. Each offset is radius * 1e-5 degrees, so radius 600 shifts
			// latitude (sin) and longitude (cos) by up to 0.006. centerPoint must be non-null;
			// both callers ensure it.
			int numPoints = 6;
			double phase = 2.0 * Math.PI / numPoints;
			int radius = 200 + seek_radius.getProgress()*8;
			for(int i=0; i<=numPoints; i++){
				sb.append(centerPoint.latitude + radius * 1e-5f * Math.sin(i * phase));
				sb.append(",");
				sb.append(centerPoint.longitude + radius * 1e-5f * Math.cos(i * phase));
				sb.append(";");
			}
			
			verticesStr = sb.toString();
	}
	
	private void saveSafezone(){
		if(centerPoint == null){
			Toast.makeText(this, R.string.pickpoint_todraw_safezone, Toast.LENGTH_LONG).show();
		}
		else{
			int radius = 200 + seek_radius.getProgress() * 8;
			// "lat,lng,radius" is the form that both initSurface methods split on "," and parse
			// back into a centre and radius.
			final String zoneName = centerPoint.latitude + "," + centerPoint.longitude + "," + radius;
			HashMap<String, String> params = new HashMap<String, String>();
			params.put("tsn", MyApp.getInstance().getTsn());
			params.put("title", zoneName);
			params.put("type", "" + alarmTypeIndex);
			params.put("loandlastr", verticesStr);
			
			MyApp.post(HttpConfig.SAVE_SAFEZONE, "savesafezone", params, new MyResponseListener(this, new VolleyCallback() {
				
				@Override
				public void onResponse(JSONObject obj) {
					if(obj != null){
						String result = obj.optString("d");
						if(result != null){
							// Only a reply equal to the literal compared here sets RESULT_OK. The
							// activity stays open, and the result reaches SafezoneActivity when
							// the user leaves it. The reply text is shown as a toast in either
							// case.
							if("成功".equals(result)){
								Intent data = new Intent(SetSafezoneActivity.this, SafezoneActivity.class);
								data.putExtra("newzone", zoneName);
								data.putExtra("newtype", "" + alarmTypeIndex);
								data.putExtra("newloandlastr", verticesStr);
								
								setResult(Activity.RESULT_OK, data);
							}
							Toast.makeText(SetSafezoneActivity.this, result, Toast.LENGTH_SHORT).show();
						}
						else{
							Toast.makeText(SetSafezoneActivity.this, R.string.generic_error, Toast.LENGTH_SHORT).show();
						}
					}
				}
			}));
			
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		myMap.onActivityResume();	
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
		switch (v.getId()) {
		case R.id.btn_clear:
			// Clears the drawing on the map only; nothing is posted.
			myMap.clearSafezone();
			break;
		}
	}
}
