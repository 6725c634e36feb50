/*
 * Shows a list of recorded routes for the device whose serial comes from MyApp, queried by time
 * range, and lets the user replay or delete one. On create it loads the last 24 hours, and the
 * action-bar button opens a calendar popup that reloads a single chosen day. Both queries go
 * through searchRouteRecord, which refills mRouteRecords, the same list the adapter renders, so
 * list positions are indexes into it. Tapping a row opens a dialog that leads to routeReplay,
 * which starts RouteReplayActivity with the route's coordinate string, or to do_delete, which
 * confirms and then asks the server to delete the route by start and end time.
 */
package com.fenvoro.android.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.jalravik.android.R;
import com.fenvoro.android.MyApp;
import com.fenvoro.android.adapter.RouteEntityAdapter;
import com.fenvoro.android.bean.RouteEntity;
import com.fenvoro.android.utils.HttpConfig;
import com.fenvoro.android.utils.MyResponseListener;
import com.fenvoro.android.utils.TimeUtils;
import com.fenvoro.android.utils.VolleyCallback;
import com.fenvoro.android.widget.CalendarPopWindow;
import com.fenvoro.android.widget.MyActionBar;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

/**
 * 历史轨迹界面
 */
public class RouteActivity extends Activity {

	private MyActionBar myActionbar;

	private ListView list;
	private RouteEntityAdapter adapter;
	/**
	 * Backs the adapter directly; it is cleared and refilled in place, never reassigned, so the
	 * adapter still sees it after notifyDataSetChanged.
	 */
	private List<RouteEntity> mRouteRecords;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_route);
		initViews();
	}

	private void initViews() {
		myActionbar = (MyActionBar) findViewById(R.id.myActionbar);
		myActionbar.setActionClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				pickRouteDate();
			}
		});
		list = (ListView) findViewById(R.id.list);
		View emptyView = findViewById(R.id.emptyview);
		mRouteRecords = new ArrayList<RouteEntity>();
		adapter = new RouteEntityAdapter(this, mRouteRecords);
		list.setAdapter(adapter);
		list.setEmptyView(emptyView);
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					final int position, long id) {

				new AlertDialog.Builder(RouteActivity.this)
						.setIcon(R.drawable.ic_info)
						.setTitle(R.string.tip)
						.setMessage(R.string.replay_tip)
						.setPositiveButton(R.string.replay,
								new DialogInterface.OnClickListener() {

									@Override
									public void onClick(
											DialogInterface dialog, int which) {
										dialog.dismiss();
										// position is the tapped row, and it is a valid index into
										// mRouteRecords because the adapter is built on that list.
										routeReplay(position);
									}
								})
						.setNegativeButton(R.string.delete,
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(
											DialogInterface dialog, int which) {
										dialog.dismiss();
										do_delete(position);
									}
								})
						.setNeutralButton(R.string.cancel,
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(
											DialogInterface dialog, int which) {
										dialog.dismiss();
									}
								}).create().show();

			}
		});

		// 默认查询当前时间前一天内的轨迹
		long start = TimeUtils.getCurrentTimeInLong() - DateUtils.DAY_IN_MILLIS;
		// Start is exactly one day before now, so a query at 10:00 covers 10:00 yesterday to 10:00
		// today, formatted with the default date format.
		String starttime = TimeUtils.getTime(start,
				TimeUtils.DEFAULT_DATE_FORMAT);
		String endtime = TimeUtils.getCurrentTimeInString();
		searchRouteRecord(starttime, endtime);
	}

	private void pickRouteDate() {
		final CalendarPopWindow cw = new CalendarPopWindow(this);
		cw.setButtonOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String selectDate = cw.getSelectedDay();
				// The chosen day becomes a whole-day range from 00:00:01 to 23:59:59, appended as
				// text to the selected day string.
				String starttime = selectDate + " 00:00:01";
				String endtime = selectDate + " 23:59:59";
				searchRouteRecord(starttime, endtime);
				cw.dismiss();
			}
		});
		cw.setAnimationStyle(R.style.popWindow_animation);
		cw.showAtLocation((View) this.findViewById(R.id.layout_route), Gravity.BOTTOM
				| Gravity.CENTER_HORIZONTAL, 0, 0);
	}

	/**
	 * 查询轨迹记录
	 * 
	 * @param starttime
	 * @param endtime
	 */
	private void searchRouteRecord(String starttime, String endtime) {
		HashMap<String, String> params = new HashMap<String, String>();
		// The server filters by the device serial from MyApp plus the two time strings.
		params.put("tsn", MyApp.getInstance().getTsn());
		params.put("starttime", starttime);
		params.put("endtime", endtime);

		MyApp.post(HttpConfig.GET_ROUTE, "getRoute", params,
				new MyResponseListener(RouteActivity.this, new VolleyCallback() {

					@Override
					public void onResponse(JSONObject obj) {
						if (obj == null) {
							return;
						}
						// Field d carries the route list as a JSON array string, which Gson parses
						// into RouteEntity objects.
						String result = obj.optString("d");
						if (result != null) {
							// Old rows are cleared before parsing, so a new query never mixes with
							// the previous range.
							mRouteRecords.clear();
							Gson gson = new Gson();
							ArrayList<RouteEntity> temp = gson.fromJson(result,
									new TypeToken<List<RouteEntity>>() {
									}.getType());
							// 空内容解析结果为 null
							if (temp != null) {
								mRouteRecords.addAll(temp);
							}

							// An empty result still refreshes the list, so the empty view shows,
							// and a toast is added.
							if (mRouteRecords.size() == 0) {
								Toast.makeText(
										RouteActivity.this,
										getResources().getString(
												R.string.no_route_data),
										Toast.LENGTH_SHORT).show();
							}
						} else {
							Toast.makeText(
									RouteActivity.this,
									getResources().getString(
											R.string.generic_error),
									Toast.LENGTH_SHORT).show();
						}
						// Runs in both branches, so the list redraws after every non-null
						// response.
						adapter.notifyDataSetChanged();
					}
				}));
	}

	/**
	 * 轨迹回放
	 * 
	 * @param position
	 */
	private void routeReplay(int position) {
		Intent intent = new Intent(RouteActivity.this,
				RouteReplayActivity.class);
		Bundle bundle = new Bundle();
		String coordinates = mRouteRecords.get(position).getCoordinates();
		// A route with no coordinates starts nothing and shows no message.
		if (coordinates == null || coordinates.isEmpty()) {
			return;
		}
		// The key names routeReplay and route must match what RouteReplayActivity reads in
		// onCreate.
		bundle.putString("route", coordinates);
		intent.putExtra("routeReplay", bundle);
		startActivity(intent);
	}

	private void do_delete(final int index) {
		new AlertDialog.Builder(this)
				.setTitle(R.string.tip)
				.setIcon(R.drawable.ic_warning)
				.setMessage(R.string.sure2_delete)
				.setPositiveButton(R.string.ok,
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int which) {

								// The entity is taken before the request, so the callback acts on
								// this route and not on whatever sits at index later.
								final RouteEntity route = mRouteRecords.get(index);
								// A route is identified for deletion by its start and end time
								// plus the device serial, not by an id.
								String starttime = route.getStartTime();
								String endtime = route.getEndTime();
								HashMap<String, String> params = new HashMap<String, String>();
								params.put("tsn", MyApp.getInstance().getTsn());
								params.put("starttime", starttime);
								params.put("endtime", endtime);

								MyApp.post(HttpConfig.DELETE_ROUTE, "deleteroute", params, new MyResponseListener(
										RouteActivity.this, new VolleyCallback() {
											@Override
											public void onResponse(JSONObject obj) {
												if (obj == null) {
													return;
												}
												String result = obj.optString("d");
												// Only an exact match with the server's success text
												// counts; any other reply keeps the row and shows
												// the failure string.
												if (TextUtils.equals("删除成功", result)) {
													// Removed by object: a route no longer listed removes nothing.
													mRouteRecords.remove(route);
													adapter.notifyDataSetChanged();
													Toast.makeText(RouteActivity.this, result, Toast.LENGTH_SHORT).show();
												} else {
													Toast.makeText(
															RouteActivity.this,
															getResources().getString(R.string.failure),
															Toast.LENGTH_SHORT).show();
												}
											}

										}	));
								// The dialog closes as soon as the request is queued, before the
								// server replies.
								dialog.dismiss();
							}
						})
				.setNegativeButton(R.string.cancel,
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
							}
						}).show();
	}
}
