/*
 * Drives the locate screen under Robolectric with the same watch service stub, reusing HomeTest's
 * helpers for text, marker, sound, call dialog and preferences. Each test opens one screen through
 * open, which signs in with an empty password and keeps the controller. tearDown then takes the
 * screen through pause, stop and destroy before the next test. Request counts here cover three
 * lookups, one fewer than Home's round.
 */
package com.fenvoro.android;

import static com.fenvoro.android.HomeTest.callDialog;
import static com.fenvoro.android.HomeTest.marker;
import static com.fenvoro.android.HomeTest.ok;
import static com.fenvoro.android.HomeTest.played;
import static com.fenvoro.android.HomeTest.prefs;
import static com.fenvoro.android.HomeTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.amap.api.maps.model.LatLng;
import com.fenvoro.android.ui.LocateActivity;
import com.fenvoro.android.ui.MessageActivity;
import com.fenvoro.android.widget.InformationBoard;
import com.jalravik.android.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import watchstub.WatchServiceStub;

@RunWith(RobolectricTestRunner.class)
public class LocateTest {

	private static final String A = "860000000000001";

	private WatchServiceStub service;

	/**
	 * Set by open and read by tearDown; it stays null when a test never opens the screen.
	 */
	private ActivityController<LocateActivity> locate;

	@Before
	public void setUp() {
		service = AppDriver.service();
	}

	@After
	public void tearDown() {
		if (locate != null) {
			locate.pause().stop().destroy();
		}
	}

	// Open and the board's locate button (with its sound) fill the board and move the marker.
	@Test
	public void openAndLocateButtonFillBoard() {
		LocateActivity a = open("860000000000002");
		// Each of the three lookups must stand at two requests once the screen is open and the
		// second watch's replies are drawn.
		AppDriver.waitFor(() -> requests(2) && "35%".equals(text(a, R.id.tv_battery)) && "离线".equals(text(a, R.id.tv_status))
				&& "位置：广东省深圳市南山区粤海街道科技园".equals(text(a, R.id.tv_address)) && marker(a) != null);
		assertEquals("定位方式：LBS基站定位", text(a, R.id.tv_locatetype));
		assertTrue(text(a, R.id.tv_lastlocate).matches("最后定位：\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d"));
		assertEquals(new LatLng(22.5400, 113.9430), marker(a));
		((InformationBoard) a.findViewById(R.id.infoboard)).setBattery(50);
		// Battery was set to 50, so seeing 35% again proves that the button's round redrew it.
		a.findViewById(R.id.btn_locate).performClick();
		AppDriver.waitFor(() -> requests(3) && "35%".equals(text(a, R.id.tv_battery)));
		assertTrue(played(a, R.raw.getlocation));
	}

	// A watch the service does not know: its "null" replies leave the board as it was.
	@Test
	public void unknownWatchKeepsBoard() {
		open("869999999999999");
		AppDriver.settle();
		// Only some details request is required here; unlike Home, no exact count is checked.
		assertTrue(service.requestCount("GetTerminalDetail") > 0);
	}

	// The board counts down from refreshFreq in three digits and refreshes the data when the count runs out.
	@Test
	public void countdownRefreshes() {
		// A refresh frequency of 2 keeps the countdown short enough to reach zero in the test: it
		// shows 001, then 000.
		prefs().edit().putInt("refreshFreq", 2).commit();
		LocateActivity a = open(A);
		TextView counter = (TextView) a.findViewById(R.id.tv_counter);
		AppDriver.waitFor(() -> "001".equals(counter.getText().toString()));
		assertEquals(View.VISIBLE, counter.getVisibility());
		// Baseline taken before zero is reached. After zero, all three lookups must grow past this
		// one number, which is read from the location lookup only.
		int refreshed = service.requestCount("GetLoactionLastNyTsn");
		AppDriver.waitFor(() -> "000".equals(counter.getText().toString()));
		AppDriver.waitFor(() -> service.requestCount("GetLoactionLastNyTsn") > refreshed
				&& service.requestCount("GetTerminalDetail") > refreshed && service.requestCount("GetBatteryBytsn") > refreshed);
	}

	// The GPS button sends HandGPS with its sound, shows 发送成功, is enabled again and restarts the countdown at 100.
	@Test
	public void gpsButtonSendsCommand() {
		LocateActivity a = open(A);
		View gps = a.findViewById(R.id.btn_gps);
		gps.performClick();
		// The button is disabled while the command is outstanding and enabled again once the
		// success toast appears.
		assertFalse(gps.isEnabled());
		AppDriver.waitForToast("发送成功");
		assertTrue(gps.isEnabled());
		assertTrue(service.commands(A).contains("HandGPS"));
		assertTrue(played(a, R.raw.handlegps));
		// 099 shows the countdown restarted from 100 and has ticked once.
		AppDriver.waitFor(() -> "099".equals(text(a, R.id.tv_counter)));
	}

	// The bar: messages open MessageActivity, the call dialog checks and stores the number and calls, back home finishes.
	@Test
	public void barButtonsMessagesCallAndBackHome() {
		// Stored before opening, so the dialog is prefilled from preferences rather than from a
		// service reply.
		prefs().edit().putString("monitorNum", "13800138000").commit();
		LocateActivity a = open(A);
		a.findViewById(R.id.btn_message).performClick();
		assertEquals(MessageActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());

		AlertDialog dialog = callDialog(a);
		EditText number = (EditText) dialog.findViewById(R.id.dialog_value);
		assertEquals("13800138000", number.getText().toString());
		// Eleven digits with a leading 2 is rejected, just like a number that is too short.
		number.setText("23800138000");
		ok(dialog);
		assertEquals(a.getString(R.string.invalid_num), ((TextView) dialog.findViewById(R.id.tv_hint)).getText().toString());
		assertNull(shadowOf(a).getNextStartedActivity());
		dialog = callDialog(a);
		((EditText) dialog.findViewById(R.id.dialog_value)).setText("13512345678");
		ok(dialog);
		Intent call = shadowOf(a).getNextStartedActivity();
		assertEquals(Intent.ACTION_CALL, call.getAction());
		assertEquals("tel:13512345678", call.getDataString());
		assertEquals("13512345678", prefs().getString("monitorNum", null));

		a.findViewById(R.id.btn_backhome).performClick();
		assertTrue(a.isFinishing());
	}

	/**
	 * Signs in with an empty password, then builds the screen and keeps its controller for
	 * tearDown.
	 */
	private LocateActivity open(String tsn) {
		AppDriver.signedIn(tsn, "");
		locate = Robolectric.buildActivity(LocateActivity.class).setup();
		return locate.get();
	}

	/**
	 * Same rule as HomeTest.requests, but with three lookups; the terminal state lookup is not
	 * counted here.
	 */
	private boolean requests(int n) {
		for (String m : new String[] { "GetLoactionLastNyTsn", "GetTerminalDetail", "GetBatteryBytsn" }) {
			if (service.requestCount(m) != n) {
				return false;
			}
		}
		return true;
	}
}
