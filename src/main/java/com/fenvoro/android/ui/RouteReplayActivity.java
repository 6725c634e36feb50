/*
 * Replays one route on an AMap map as a moving marker that leaves a line behind it. onCreate reads
 * the coordinate string passed in the intent bundle, parseCoordinates turns it into
 * routeRecordList, and initViews sets up the seek bar and starts a Timer that calls play() every
 * 400 ms. Each tick advances curIndex, moves the marker, draws a segment from the previous point
 * and updates the seek bar and hint on the UI thread. Dragging the seek bar rewrites curIndex, and
 * onDestroy cancels the timer.
 */
package com.fenvoro.android.ui;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.amap.api.maps.AMap;
import com.amap.api.maps.CameraUpdateFactory;
import com.amap.api.maps.MapView;
import com.amap.api.maps.MapsInitializer;
import com.amap.api.maps.UiSettings;
import com.amap.api.maps.model.BitmapDescriptorFactory;
import com.amap.api.maps.model.CameraPosition;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.LatLngBounds;
import com.amap.api.maps.model.Marker;
import com.amap.api.maps.model.MarkerOptions;
import com.amap.api.maps.model.PolylineOptions;
import com.amap.api.maps.model.VisibleRegion;
import com.jalravik.android.R;
import com.fenvoro.android.utils.SdCacheDirUtils;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

/**
 * 轨迹回放
 * 
 */
public class RouteReplayActivity extends Activity {
	private MapView mapView;
	private AMap aMap;

	protected ArrayList<LatLng> routeRecordList;
	private LatLng currentLatLng;
	private Marker marker;
	private int counter;
	private int curIndex;

	private String coordinates;
	private SeekBar seekbar_replay;
	private TextView tv_hint;
	private Timer timer;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_routereplay);
		// 设置sdcard的路径
		MapsInitializer.sdcardDir = SdCacheDirUtils.getSdCacheDir("offlineMap");

		mapView = (MapView) findViewById(R.id.map);
		mapView.onCreate(savedInstanceState);
		if (aMap == null) {
			aMap = mapView.getMap();
			UiSettings ui = aMap.getUiSettings();
			ui.setZoomControlsEnabled(false);
		}
		Bundle bundle = getIntent().getBundleExtra("routeReplay");
		// Reads the bundle that RouteActivity puts under routeReplay; this activity expects that
		// extra to be present.
		coordinates = bundle.getString("route");
		initViews();
	}

	private void initViews() {

		seekbar_replay = (SeekBar) findViewById(R.id.seekbar_replay);
		tv_hint = (TextView) findViewById(R.id.tv_hint);

		if (coordinates == null || coordinates.isEmpty()) {
			Toast.makeText(RouteReplayActivity.this, getResources().getString(R.string.no_data), Toast.LENGTH_SHORT).show();
			routeRecordList = new ArrayList<LatLng>();
		} else {

			parseCoordinates(coordinates);
		}

		// With no points, counter is 0, so the seek bar max becomes -1 and every tick goes
		// straight to the completed branch.
		counter = routeRecordList.size();
		curIndex = -1; // play() raises it before use, so index 0 is the first point; curIndex==counter是完成
		seekbar_replay.setMax(counter - 1);
		seekbar_replay.setProgress(0);
		seekbar_replay.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onStopTrackingTouch(SeekBar seekbar) {
				// play() raises curIndex before reading it, so after a release at progress 5 the
				// next point drawn is index 6.
				curIndex = seekbar.getProgress();
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekbar) {
			}

			@Override
			public void onProgressChanged(SeekBar seekbar, int progress,
					boolean fromUser) {
			}
		});

		// 启动定时任务
		timer = new Timer();
		timer.schedule(new TimerTask() {
			@Override
			public void run() {
				play();
			}
		}, 0, 400);
	}

	private synchronized void play() {
		curIndex++;
		if (curIndex < counter) {
			currentLatLng = routeRecordList.get(curIndex);
			if (currentLatLng == null) {
				return;
			}

			// The first point only places the marker; each later point also draws a 5-pixel
			// segment from the point before it, so the line grows behind the marker.
			if (marker == null) {
				MarkerOptions markerOptions = new MarkerOptions()
						.position(currentLatLng)
						.icon(BitmapDescriptorFactory
								.fromResource(R.drawable.ic_marker));
				marker = aMap.addMarker(markerOptions);

			} else {
				marker.setPosition(currentLatLng);
				PolylineOptions polylineOptions = new PolylineOptions();

				polylineOptions.width(5).add(routeRecordList.get(curIndex - 1),
						currentLatLng);
				aMap.addPolyline(polylineOptions);
			}

			VisibleRegion visibleRegion = aMap.getProjection()
					.getVisibleRegion();
			LatLngBounds latLngBounds = visibleRegion.latLngBounds;
			boolean isContain = latLngBounds.contains(currentLatLng);
			// The camera moves only when the point leaves the visible region, and then jumps to it
			// at zoom 16.5, tilt 30, bearing 0.
			if(!isContain) {
				aMap.moveCamera(CameraUpdateFactory.newCameraPosition(new CameraPosition(currentLatLng,16.5f,30,0)));	
			}
			
			// Views may be touched only on the UI thread, while play() runs on the timer thread.
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					seekbar_replay.incrementProgressBy(1);
					// Shows the zero-based index, so with 10 points the first reads 0/10 and the
					// last 9/10.
					tv_hint.setText(curIndex + "/" + counter);
				}
			});
		} else {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					tv_hint.setText(R.string.completed);
				}
			});
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		mapView.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
		mapView.onResume();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		mapView.onDestroy();
		// Stops the ticks so play() is not called after the map is destroyed.
		if (timer != null) {
			timer.cancel();
			timer = null;
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		mapView.onSaveInstanceState(outState);
	}

	/**
	 * 解析字符串类型的轨迹数据
	 * 
	 * @param coordinates
	 */
	private void parseCoordinates(String coordinates) {
		if (!TextUtils.isEmpty(coordinates)) {
			String[] routeRecords = coordinates.split(";");
			if (routeRecordList == null) {
				routeRecordList = new ArrayList<LatLng>();
			} else {
				routeRecordList.clear();
			}

			// split 已丢弃末尾“;”之后的空串
			int len = routeRecords.length;
			for (int i = 0; i < len; i++) {

				try {
					// 格式为 前缀:lng,lat
					String[] latLngData = routeRecords[i].split(":")[1]
							.split(",");
					/** 经度，纬度 */
					double lat = Double.parseDouble(latLngData[1]);
					double lng = Double.parseDouble(latLngData[0]);
					LatLng latlng = new LatLng(lat, lng);
					// Records with fewer than two numbers throw above and are skipped; those with
					// more than two are dropped here.
					if (latLngData.length == 2) {
						routeRecordList.add(latlng);
					}
				} catch (Exception e) {
					// A bad record is logged and skipped, and the rest still load in order.
					Log.e("TT", e.getMessage());
				}

			}
		}
	}

}
