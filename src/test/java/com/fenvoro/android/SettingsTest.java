/*
 * Drives the settings screen, the three mode screens and the work mode screen's GPS interval under
 * Robolectric, checking both what each screen shows and which calls reach the watch service from
 * AppDriver. setUp signs in as TSN, and each test builds its screens and waits through AppDriver
 * for replies before asserting. service.commands(TSN) lists just the methods the service accepted
 * for that tsn, while requestCount counts every request by method name, failed ones included.
 * pickMode, setting, workMode, on and press are the steps the tests share.
 */
package com.fenvoro.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Looper;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.android.volley.RequestQueue;
import com.fenvoro.android.ui.AlarmModeActivity;
import com.fenvoro.android.ui.BluetoothActivity;
import com.fenvoro.android.ui.SettingActivity;
import com.fenvoro.android.ui.TalkModeActivity;
import com.fenvoro.android.ui.WorkModeActivity;
import com.jalravik.android.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import watchstub.WatchServiceStub;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

	private static final String TSN = "860000000000001";
	/**
	 * Signed in to make sets fail: afterwards requests are still counted, but nothing is added
	 * under TSN and the screens keep or restore their previous state.
	 */
	private static final String UNKNOWN = "869999999999999";
	/**
	 * Toggle ids of each mode screen, in the order on() reports them. Taken across these tests,
	 * alarm index 0 shows tgl_sms, 1 tgl_app and 3 tgl_app_and_sms; talk 0 shows tgl_call and 1
	 * tgl_monitor; work 0 shows tgl_emergency, 1 tgl_normal and 2 tgl_dormant.
	 */
	private static final int[] ALARM = { R.id.tgl_app, R.id.tgl_sms, R.id.tgl_app_and_sms };
	private static final int[] TALK = { R.id.tgl_call, R.id.tgl_monitor };
	private static final int[] WORK = { R.id.tgl_emergency, R.id.tgl_normal, R.id.tgl_dormant };

	private WatchServiceStub service;
	private MyApp app;

	@Before
	public void setUp() {
		service = AppDriver.service();
		AppDriver.signedIn(TSN, "123456");
		app = MyApp.getInstance();
	}

	// A reply still on its way would run its callback in the next test (its cached modes, its set-up),
	// and a request still on the network would reach the stand-in after the next test's reset.
	@After
	public void tearDown() {
		// The queue is a private field of MyApp, read by reflection; the filter matches every
		// request, so all pending ones are cancelled.
		RequestQueue queue = ReflectionHelpers.getField(app, "requestQueue");
		queue.cancelAll(request -> true);
		AppDriver.settle();
	}

	// Job: the settings screen caches the modes and shows/sets the anti-drop switch, reverted unless 设置成功.
	@Test
	public void cachesModesAndSetsAntiDrop() {
		SettingActivity activity = setting();
		AppDriver.waitFor(() -> app.getAlarmIndex() == 1 && app.getWorkIndex() == 1 && app.getTalkIndex() == 0);
		CompoundButton antidrop = activity.findViewById(R.id.tgl_antidrop);
		// setting() waited for the switch to be on, so this click turns it off, and after 设置成功 it
		// must stay off.
		antidrop.performClick();
		AppDriver.waitForToast("设置成功");
		assertFalse(antidrop.isChecked());
		assertEquals(List.of("setBluetoothAropAlarm"), service.commands(TSN));

		// The click now turns the switch on for a tsn whose set does not answer 设置成功, so the
		// switch must fall back to off, and TSN's list still holds one entry.
		AppDriver.signedIn(UNKNOWN, "123456");
		antidrop.performClick();
		AppDriver.waitFor(() -> service.requestCount("setBluetoothAropAlarm") == 2 && !antidrop.isChecked());
		assertEquals(List.of("setBluetoothAropAlarm"), service.commands(TSN));
	}

	// Job: shutting the watch down asks first and sends SetCloseWatch only when confirmed.
	@Test
	public void shutsWatchDown() {
		SettingActivity activity = setting();
		activity.findViewById(R.id.tv_shutdown_watch).performClick();
		// Cancelling first shows the dialog alone sends nothing: one confirm gives a SetCloseWatch
		// count of 1.
		press(AlertDialog.BUTTON_NEGATIVE);
		activity.findViewById(R.id.tv_shutdown_watch).performClick();
		press(AlertDialog.BUTTON_POSITIVE);
		AppDriver.waitForToast("设置成功");
		assertEquals(1, service.requestCount("SetCloseWatch"));
		assertEquals(List.of("SetCloseWatch"), service.commands(TSN));
	}

	// Job: reset asks, sends ResetBytsn and the watch's seeded settings come back.
	@Test
	public void resetsWatch() {
		SettingActivity activity = setting();
		// Turning anti-drop off gives the reset something to undo; the two toasts counted below
		// are this set's and the reset's.
		activity.findViewById(R.id.tgl_antidrop).performClick();
		AppDriver.waitForToast("设置成功");
		activity.findViewById(R.id.tv_reset).performClick();
		press(AlertDialog.BUTTON_POSITIVE);
		AppDriver.waitFor(() -> ShadowToast.shownToastCount() == 2);
		assertEquals("设置成功", ShadowToast.getTextOfLatestToast());
		assertEquals(List.of("setBluetoothAropAlarm", "ResetBytsn"), service.commands(TSN));
		// setting() waits for the switch to be on again, which shows ResetBytsn brought the
		// watch's anti-drop setting back.
		setting();
	}

	// Job: the settings rows open the alarm, talk, work and anti-lost screens.
	@Test
	public void opensSettingScreens() {
		SettingActivity activity = Robolectric.buildActivity(SettingActivity.class).setup().get();
		Map<Integer, Class<?>> rows = Map.of(R.id.tv_alarmmode, AlarmModeActivity.class, R.id.tv_talkmode,
				TalkModeActivity.class, R.id.tv_workmode, WorkModeActivity.class, R.id.tv_antilost,
				BluetoothActivity.class);
		// The order of Map.of does not matter, because getNextStartedActivity takes each click's
		// intent right after that click.
		for (Map.Entry<Integer, Class<?>> row : rows.entrySet()) {
			activity.findViewById(row.getKey()).performClick();
			assertEquals(row.getValue().getName(),
					shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
		}
	}

	// Job: the alarm mode screen fetches the unknown mode, keeps one toggle on and sets SetAlarmPush.
	@Test
	public void setsAlarmMode() {
		pickMode(AlarmModeActivity.class, ALARM, R.id.tgl_app, R.id.tgl_app_and_sms, "SetAlarmPush");
		assertEquals(3, app.getAlarmIndex());
	}

	// Job: the talk mode screen fetches the unknown mode, keeps one toggle on and sets SetCallingPatterns.
	@Test
	public void setsTalkMode() {
		pickMode(TalkModeActivity.class, TALK, R.id.tgl_call, R.id.tgl_monitor, "SetCallingPatterns");
		assertEquals(1, app.getTalkIndex());
	}

	// Job: the work mode screen fetches the unknown mode, keeps one toggle on and sets SetWorkingMode.
	@Test
	public void setsWorkMode() {
		pickMode(WorkModeActivity.class, WORK, R.id.tgl_normal, R.id.tgl_dormant, "SetWorkingMode");
		assertEquals(2, app.getWorkIndex());
	}

	// Rule: a cached mode index is shown without fetching, and changes only on 设置成功.
	@Test
	public void modeCacheFollowsOnlySuccess() {
		// With all three indices cached before the screens open, each shows its cached mode; the
		// GettTerminalDetailState count of 0 at the end shows none was fetched.
		app.setAlarmIndex(0);
		app.setTalkIndex(1);
		app.setWorkIndex(0);
		Activity alarm = Robolectric.buildActivity(AlarmModeActivity.class).setup().get();
		assertEquals(List.of(R.id.tgl_sms), on(alarm, ALARM));
		assertEquals(List.of(R.id.tgl_monitor), on(Robolectric.buildActivity(TalkModeActivity.class).setup().get(), TALK));
		assertEquals(List.of(R.id.tgl_emergency), on(Robolectric.buildActivity(WorkModeActivity.class).setup().get(), WORK));
		AppDriver.signedIn(UNKNOWN, "123456");
		alarm.findViewById(R.id.tgl_app).performClick();
		AppDriver.waitFor(() -> service.requestCount("SetAlarmPush") == 1 && ShadowToast.shownToastCount() == 1);
		assertEquals(0, app.getAlarmIndex());
		assertEquals(0, service.requestCount("GettTerminalDetailState"));
	}

	// Job: the GPS interval is shown in minutes and saved in seconds.
	@Test
	public void setsGpsInterval() {
		WorkModeActivity activity = workMode("15");
		TextView interval = activity.findViewById(R.id.txt_intervel);
		// 20 minutes goes to the service as 1200 seconds, and the reopened screen must read it
		// back as 20.
		interval.setText("20");
		activity.findViewById(R.id.btn_save).performClick();
		AppDriver.waitForToast("设置成功");
		assertEquals(List.of("UpdateUploadingIntervalByTSN"), service.commands(TSN));
		workMode("20");
	}

	// Rule: empty, non-numeric and under-10-minute input send nothing; 10 sends 600; a reply under 600 s shows 10.
	@Test
	public void gpsIntervalRules() {
		WorkModeActivity activity = workMode("15");
		TextView interval = activity.findViewById(R.id.txt_intervel);
		// Each bad input is stopped on the screen: empty gives input_interval, 9 gives
		// should_gt_10, and abc adds no third toast, so there are two toasts and no request.
		interval.setText("");
		activity.findViewById(R.id.btn_save).performClick();
		assertEquals(activity.getString(R.string.input_interval), ShadowToast.getTextOfLatestToast());
		interval.setText("9");
		activity.findViewById(R.id.btn_save).performClick();
		assertEquals(activity.getString(R.string.should_gt_10), ShadowToast.getTextOfLatestToast());
		interval.setText("abc");
		activity.findViewById(R.id.btn_save).performClick();
		AppDriver.waitFor(() -> true);
		assertEquals(2, ShadowToast.shownToastCount());
		assertEquals(0, service.requestCount("UpdateUploadingIntervalByTSN"));

		interval.setText("10");
		activity.findViewById(R.id.btn_save).performClick();
		AppDriver.waitForToast("设置成功");
		workMode("10");
		// Stores 300 seconds directly, below what the screen would send; the count reaching 2 (the
		// 10-minute save was the first) marks it stored, and the screen still shows 10 rather than
		// 5.
		MyApp.post("UpdateUploadingIntervalByTSN", "seed", Map.of("tsn", TSN, "uploadingInterval", "300"), r -> {
		});
		AppDriver.waitFor(() -> service.requestCount("UpdateUploadingIntervalByTSN") == 2);
		workMode("10");
		// Three loads, one for each workMode call: 15, 10 and 10.
		assertEquals(3, service.requestCount("GetUploadingIntervalByTSN"));
	}

	/**
	 * Waits for the fetched mode (shown), picks another, then clicks it again. The second click on
	 * a toggle that is already on must keep it on and send nothing, so the service sees one
	 * request. Clearing all three cached indices makes the reopened screen fetch again, so it
	 * shows picked only if the service stored it.
	 */
	private void pickMode(Class<? extends Activity> type, int[] toggles, int shown, int picked, String method) {
		Activity activity = Robolectric.buildActivity(type).setup().get();
		AppDriver.waitFor(() -> on(activity, toggles).equals(List.of(shown)));
		activity.findViewById(picked).performClick();
		assertEquals(List.of(picked), on(activity, toggles));
		AppDriver.waitForToast("设置成功");
		activity.findViewById(picked).performClick();
		assertEquals(List.of(picked), on(activity, toggles));
		assertEquals(1, service.requestCount(method));
		assertEquals(List.of(method), service.commands(TSN));
		app.setAlarmIndex(-1);
		app.setTalkIndex(-1);
		app.setWorkIndex(-1);
		Activity again = Robolectric.buildActivity(type).setup().get();
		AppDriver.waitFor(() -> on(again, toggles).equals(List.of(picked)));
	}

	/**
	 * Waits for the anti-drop switch to show on, which marks the screen's fetch as answered; the
	 * tests rely on the watch's anti-drop being on at the start.
	 */
	private SettingActivity setting() {
		SettingActivity activity = Robolectric.buildActivity(SettingActivity.class).setup().get();
		CompoundButton antidrop = activity.findViewById(R.id.tgl_antidrop);
		AppDriver.waitFor(antidrop::isChecked);
		return activity;
	}

	private WorkModeActivity workMode(String minutes) {
		WorkModeActivity activity = Robolectric.buildActivity(WorkModeActivity.class).setup().get();
		TextView interval = activity.findViewById(R.id.txt_intervel);
		AppDriver.waitFor(() -> minutes.contentEquals(interval.getText()));
		return activity;
	}

	/**
	 * Returns the checked toggle ids in the given order; a mode screen that works shows exactly
	 * one.
	 */
	private static List<Integer> on(Activity activity, int[] toggles) {
		List<Integer> on = new ArrayList<Integer>();
		for (int id : toggles) {
			if (((CompoundButton) activity.findViewById(id)).isChecked()) {
				on.add(id);
			}
		}
		return on;
	}

	/**
	 * Checks that the latest dialog is still showing, clicks the button, then runs the main
	 * looper's queue so the click's work is done before the test goes on.
	 */
	private static void press(int button) {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
		dialog.getButton(button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}
}
