/*
 * Follows the alarm-message flow: Home starts PullMsgService, the service schedules a repeating
 * pull, and each pull fetches new messages from the stub, notifies them and acknowledges them.
 * Exit through a double back stops the service and its alarm. MessageActivity lists the messages
 * and marks them read, which clears Home's badge. Robolectric only records started services, so
 * every captured intent is run by hand through run(), one create-and-start at a time. Timestamps
 * under "options" in shared preferences tie the notification, the list and the badge together.
 */
package com.fenvoro.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import com.fenvoro.android.services.PullMsgService;
import com.fenvoro.android.ui.HomeActivity;
import com.fenvoro.android.ui.MessageActivity;
import com.jalravik.android.R;

import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

import watchstub.WatchServiceStub;

@RunWith(RobolectricTestRunner.class)
public class MessageTest {

	private static final String TSN = "860000000000001";

	private WatchServiceStub service;
	private Context app;
	private AlarmManager alarms;
	private NotificationManager notifications;

	@Before
	public void setUp() {
		service = AppDriver.service();
		AppDriver.signedIn(TSN, "123456");
		app = RuntimeEnvironment.getApplication();
		alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
		notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
	}

	// Home starts the polling: a repeating alarm whose pull notifies the new messages, acknowledges them, and a second pull finds none.
	@Test
	public void pullNotifiesAndAcknowledges() {
		Robolectric.buildActivity(HomeActivity.class).setup();
		// Home only queues the start intent; running it creates the service, and the service
		// schedules the alarm.
		run(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
		ScheduledAlarm alarm = shadowOf(alarms).getNextScheduledAlarm();
		assertEquals(AlarmManager.RTC_WAKEUP, alarm.getType());
		// Pulls repeat every 120000 ms, which is two minutes.
		assertEquals(120000, alarm.getIntervalMs());
		// The alarm's PendingIntent holds a "Pull" intent, and running it by hand takes the place
		// of the alarm firing.
		Intent pull = shadowOf(alarm.operation).getSavedIntent();
		assertEquals("Pull", pull.getAction());

		run(pull);
		// GetPostAndroidAlarm is posted only when a pull found new messages, so reaching one call
		// shows the first pull is complete.
		AppDriver.waitFor(() -> service.requestCount("GetPostAndroidAlarm") == 1);
		assertEquals(1, shadowOf(notifications).getAllNotifications().size());
		Notification n = shadowOf(notifications).getAllNotifications().get(0);
		assertEquals("您有3条新报警消息", n.tickerText.toString());
		// The notification text is the first message, the same one that heads the list in
		// listShowsMessagesAndBadgeClears.
		assertEquals("手表已离开安全区域", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		Intent open = shadowOf(n.contentIntent).getSavedIntent();
		assertEquals(MessageActivity.class.getName(), open.getComponent().getClassName());
		assertTrue(prefs().contains("notify_time"));

		notifications.cancelAll();
		// The second pull fetches again (GetAlarm4MNew reaches 2) but finds nothing new: no
		// notification and no further GetPostAndroidAlarm.
		run(pull);
		settle("GetAlarm4MNew", 2);
		assertEquals(0, shadowOf(notifications).getAllNotifications().size());
		assertEquals(1, service.requestCount("GetPostAndroidAlarm"));
	}

	// Leaving Home with a double back calls MyApp.exit: the stop cancels the alarm and stops the service.
	@Test
	public void exitStopsPolling() {
		ActivityController<HomeActivity> home = Robolectric.buildActivity(HomeActivity.class).setup();
		run(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
		assertEquals(1, shadowOf(alarms).getScheduledAlarms().size());

		// One key event serves both presses; the second press within the screen's window is what
		// triggers exit.
		KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
		home.get().onKeyDown(KeyEvent.KEYCODE_BACK, back);
		home.get().onKeyDown(KeyEvent.KEYCODE_BACK, back);
		Intent stop = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		assertEquals("StopPullService", stop.getAction());
		// Running the stop intent cancels the scheduled alarm, and the service stops itself.
		ServiceController<PullMsgService> stopped = run(stop);
		assertEquals(0, shadowOf(alarms).getScheduledAlarms().size());
		assertTrue(shadowOf(stopped.get()).isStoppedBySelf());
	}

	// MessageActivity lists every message and marks them read: Home's badge goes from level 1 to 0.
	@Test
	public void listShowsMessagesAndBadgeClears() {
		// A notify_time of now makes Home draw the badge at level 1, which marks unread messages.
		prefs().edit().putLong("notify_time", System.currentTimeMillis()).commit();
		ActivityController<HomeActivity> home = Robolectric.buildActivity(HomeActivity.class).setup();
		ImageView badge = (ImageView) home.get().findViewById(R.id.btn_message);
		assertEquals(1, badge.getDrawable().getLevel());

		badge.performClick();
		Intent open = shadowOf(home.get()).getNextStartedActivity();
		assertEquals(MessageActivity.class.getName(), open.getComponent().getClassName());
		Activity messages = Robolectric.buildActivity(MessageActivity.class, open).setup().get();
		ListView list = messages.findViewById(R.id.list);
		// Rows arrive asynchronously; all three must be laid out before their texts are read.
		AppDriver.waitFor(() -> list.getChildCount() == 3);
		assertEquals(Arrays.asList("手表已离开安全区域", "手表电量低于20%", "收到SOS紧急求救"), AppDriver.texts(list));
		assertEquals(View.GONE, messages.findViewById(R.id.emptyview).getVisibility());
		// Opening the list writes read_msg_time, which Home compares on resume to drop the badge
		// to level 0.
		assertTrue(prefs().contains("read_msg_time"));

		home.pause().resume();
		assertEquals(0, badge.getDrawable().getLevel());
	}

	// An account without messages, or a watch the service does not know ("null"), sees the empty view.
	@Test
	public void emptyListShowsEmptyView() {
		// The second account has no messages: the list stays empty and its empty view shows.
		AppDriver.signedIn("860000000000002", "654321");
		Activity messages = Robolectric.buildActivity(MessageActivity.class).setup().get();
		settle("GetAlarm4MNewForIOSInfoList", 1);
		assertEquals(0, ((ListView) messages.findViewById(R.id.list)).getCount());
		assertEquals(View.VISIBLE, messages.findViewById(R.id.emptyview).getVisibility());
		// Signs in with a serial the service does not know and an empty password.
		AppDriver.signedIn("869999999999999", "");
		Activity unknown = Robolectric.buildActivity(MessageActivity.class).setup().get();
		AppDriver.settle();
		assertEquals(View.VISIBLE, unknown.findViewById(R.id.emptyview).getVisibility());
	}

	private SharedPreferences prefs() {
		return app.getSharedPreferences("options", Context.MODE_PRIVATE);
	}

	/**
	 * Creates a fresh service for the intent and calls onStartCommand with flags 0 and start id 1.
	 */
	private static ServiceController<PullMsgService> run(Intent intent) {
		return Robolectric.buildService(PullMsgService.class, intent).create().startCommand(0, 1);
	}

	/**
	 * Waits until method has been requested count times, then half a second more, so that work
	 * after the reply finishes.
	 */
	private void settle(String method, int count) {
		AppDriver.waitFor(() -> service.requestCount(method) >= count);
		long end = System.currentTimeMillis() + 500;
		AppDriver.waitFor(() -> System.currentTimeMillis() > end);
	}
}
