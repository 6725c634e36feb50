/*
 * Checks the route list screen, its delete and replay dialogs, and the replay screen against the
 * watch service while signed in as TSN. Route times in the service are set relative to its last
 * reset, so the assertions compare against the clock rather than fixed dates. open() waits until
 * both the adapter and the ListView's laid-out children reach the expected count, because row text
 * is read from child views. delete() and press() drive the dialogs.
 */
package com.fenvoro.android.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.DatePicker;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.SeekBar;
import android.widget.TextView;

import com.amap.api.maps.model.LatLng;
import com.fenvoro.android.AppDriver;
import com.fenvoro.android.adapter.RouteEntityAdapter;
import com.fenvoro.android.bean.RouteEntity;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.jalravik.android.R;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import watchstub.WatchServiceStub;

@RunWith(RobolectricTestRunner.class)
public class RouteTest {

	private static final String TSN = "860000000000001";

	private WatchServiceStub service;

	@Before
	public void setUp() {
		service = AppDriver.service();
		AppDriver.signedIn(TSN, "123456");
	}

	// Job: the routes of the last 24 hours, one row each with elapsed, start/end time and places; none → no_route_data.
	@Test
	public void listsRoutesOfLastDay() {
		RouteActivity activity = open(3);
		View row = list(activity).getChildAt(0);
		// tv_duration holds the elapsed time, a newline, then the start and end times joined by "
		// / ", so the split gives [elapsed, start, end].
		String[] times = text(row, R.id.tv_duration).split("\n| / ");
		assertEquals("00:35", times[0]);
		// 00:35 must agree with the two times: end minus start is 35 × 60000 = 2,100,000 ms.
		assertEquals(35 * 60000L, millis(times[2]) - millis(times[1]));
		// The route started about 45 minutes before now; two minutes of slack covers the time
		// since the service set its times.
		assertTrue(Math.abs(System.currentTimeMillis() - 45 * 60000L - millis(times[1])) < 120000L);
		assertEquals("民治地铁站", text(row, R.id.tv_origin));
		assertEquals("龙华公园", text(row, R.id.tv_end));
		assertEquals("上塘小学", text(list(activity).getChildAt(1), R.id.tv_origin));
		assertEquals("深圳北站", text(list(activity).getChildAt(2), R.id.tv_origin));

		// A watch with no route in the last day: the list stays empty, the empty view shows, and
		// no_route_data is toasted.
		AppDriver.signedIn("860000000000002", "654321");
		RouteActivity none = Robolectric.buildActivity(RouteActivity.class).setup().get();
		AppDriver.waitForToast(none.getString(R.string.no_route_data));
		assertEquals(0, list(none).getAdapter().getCount());
		assertEquals(View.VISIBLE, none.findViewById(R.id.emptyview).getVisibility());
		// Built directly from JSON. Row 1 is drawn into row 0's view, so the origin "A" left there
		// must be replaced by "--" for a Location without ':'.
		RouteEntityAdapter adapter = new RouteEntityAdapter(none,
				new Gson().fromJson("[{Location:'A:B'},{Location:'C'}]", new TypeToken<List<RouteEntity>>() {}.getType()));
		assertEquals("--", text(adapter.getView(1, adapter.getView(0, null, null), null), R.id.tv_origin));
	}

	// Job: the action bar's date picker lists the routes of the picked day.
	@Test
	public void listsRoutesOfPickedDay() {
		RouteActivity activity = open(3);
		activity.findViewById(R.id.tv_action).performClick();
		PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		assertTrue(popup.isShowing());
		Calendar day = Calendar.getInstance();
		// 4380 minutes is 73 hours, so the picked day holds the moment 73 hours ago: three days
		// back, or four when the clock reads before 01:00.
		day.add(Calendar.MINUTE, -4380);
		((DatePicker) popup.getContentView().findViewById(R.id.datepicker))
				.updateDate(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH));
		popup.getContentView().findViewById(R.id.btn_save).performClick();
		assertFalse(popup.isShowing());
		AppDriver.waitFor(() -> list(activity).getAdapter().getCount() == 1);
		// The adapter count changes first, but rows are read from the ListView's children, which
		// exist only after layout, hence the second wait.
		AppDriver.waitFor(() -> list(activity).getChildCount() == 1);
		assertEquals("莲花山公园", text(list(activity).getChildAt(0), R.id.tv_origin));
		assertTrue(text(list(activity).getChildAt(0), R.id.tv_duration).startsWith("00:50\n"));
	}

	// Job: delete asks, posts DeleteTrack and removes the row on 删除成功; a route the service lost gives failure.
	@Test
	public void deletesRoute() {
		RouteActivity activity = open(3);
		// Both screens hold the same three routes. After the first deletes row 0, the second still
		// shows that route, so deleting it there finds no match and toasts failure, leaving three
		// rows.
		RouteActivity stale = open(3);
		delete(activity, 0);
		AppDriver.waitForToast("删除成功");
		assertEquals(2, list(activity).getAdapter().getCount());
		AppDriver.waitFor(() -> "上塘小学".equals(text(list(activity).getChildAt(0), R.id.tv_origin)));
		assertEquals(List.of("DeleteTrack"), service.commands(TSN));
		open(2);

		delete(stale, 0);
		AppDriver.waitForToast(stale.getString(R.string.failure));
		assertEquals(3, list(stale).getAdapter().getCount());
	}

	// Job: replay opens RouteReplayActivity with the row's coordinates and plays them to completed.
	@Test
	public void replaysRoute() {
		RouteActivity activity = open(3);
		// A row click opens the choice dialog: its positive button replays, and its negative one
		// leads to delete.
		shadowOf(list(activity)).performItemClick(0);
		press(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_POSITIVE);
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(RouteReplayActivity.class.getName(), intent.getComponent().getClassName());
		String route = intent.getBundleExtra("routeReplay").getString("route");
		assertTrue(route.startsWith("1:114.0301,22.6101;2:114.0310,22.6112;"));

		ActivityController<RouteReplayActivity> replay = Robolectric.buildActivity(RouteReplayActivity.class, intent)
				.setup();
		TextView hint = replay.get().findViewById(R.id.tv_hint);
		SeekBar bar = replay.get().findViewById(R.id.seekbar_replay);
		List<String> seen = new ArrayList<String>();
		String completed = replay.get().getString(R.string.completed);
		// The condition records each hint it sees until completed appears. Six points give a bar
		// of 0..5 that ends at 5.
		AppDriver.waitFor(() -> {
			seen.add(hint.getText().toString());
			return completed.equals(seen.get(seen.size() - 1));
		});
		assertTrue(seen.toString(), seen.contains("1/6") && seen.contains("5/6"));
		assertEquals(5, bar.getMax());
		assertEquals(5, bar.getProgress());
		replay.pause().stop().destroy();
	}

	// Rule: "prefix:lng,lat;..." gives LatLng(lat, lng); malformed records are skipped; an empty route says no_data.
	@Test
	public void parsesCoordinates() {
		Bundle bundle = new Bundle();
		// Traced: 1 and 5 parse. "bad" has no ':', 2 has one number, 3 has a non-number, 4 has
		// three numbers and ":" has none, so all five are skipped. Two points give a bar max of 1.
		bundle.putString("route", "1:114.03,22.61;bad;2:114.04;3:abc,22.6;4:114.05,22.62,7;:;5:114.06,22.63;");
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), RouteReplayActivity.class)
				.putExtra("routeReplay", bundle);
		ActivityController<RouteReplayActivity> replay = Robolectric.buildActivity(RouteReplayActivity.class, intent)
				.setup();
		RouteReplayActivity activity = replay.get();
		assertEquals(1, ((SeekBar) activity.findViewById(R.id.seekbar_replay)).getMax());
		assertEquals(List.of(new LatLng(22.61, 114.03), new LatLng(22.63, 114.06)), activity.routeRecordList);
		TextView hint = activity.findViewById(R.id.tv_hint);
		AppDriver.waitFor(() -> activity.getString(R.string.completed).contentEquals(hint.getText()));
		replay.pause().stop().destroy();
		// The same intent with an empty route has no points, which gives the no_data toast.
		bundle.putString("route", "");
		replay = Robolectric.buildActivity(RouteReplayActivity.class, intent.putExtra("routeReplay", bundle)).setup();
		AppDriver.waitForToast(activity.getString(R.string.no_data));
		replay.pause().stop().destroy();
	}

	private RouteActivity open(int rows) {
		RouteActivity activity = Robolectric.buildActivity(RouteActivity.class).setup().get();
		AppDriver.waitFor(() -> list(activity).getAdapter().getCount() == rows && list(activity).getChildCount() == rows);
		return activity;
	}

	/**
	 * The choice dialog's negative button opens a separate confirm dialog; the check that it is a
	 * new dialog keeps the positive press from landing on the first one.
	 */
	private void delete(RouteActivity activity, int row) {
		shadowOf(list(activity)).performItemClick(row);
		AlertDialog choice = ShadowAlertDialog.getLatestAlertDialog();
		press(choice, AlertDialog.BUTTON_NEGATIVE);
		AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		assertNotNull(confirm);
		assertTrue(choice != confirm);
		press(confirm, AlertDialog.BUTTON_POSITIVE);
	}

	private static void press(AlertDialog dialog, int button) {
		dialog.getButton(button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static ListView list(RouteActivity activity) {
		return activity.findViewById(R.id.list);
	}

	/**
	 * Parses in the format the rows show, in the default time zone; text that does not parse fails
	 * the test with that text as the message.
	 */
	private static long millis(String time) {
		try {
			return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).parse(time).getTime();
		} catch (ParseException e) {
			throw new AssertionError(time, e);
		}
	}

	private static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}
}
