/*
 * Polls a server for alarm messages on a repeating system alarm. actionStart and actionStop send
 * start and stop actions into onStartCommand. Start schedules a wakeup alarm whose PendingIntent
 * sends this service the pull action every two minutes, and stop cancels that same PendingIntent.
 * Each pull posts the terminal number. A non-empty message list raises one notification, and the
 * message ids are then echoed back to the server.
 */
package com.fenvoro.android.services;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.jalravik.android.R;
import com.fenvoro.android.MyApp;
import com.fenvoro.android.bean.MessageEntity;
import com.fenvoro.android.ui.MessageActivity;
import com.fenvoro.android.utils.MyResponseListener;
import com.fenvoro.android.utils.VolleyCallback;

import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

public class PullMsgService extends Service {

	/**
	 * 1000 * 60 * 2 = 120000 ms, that is two minutes, used both as the delay before the first pull
	 * and as the repeat period.
	 */
	private static final long KEEP_ALIVE_INTERVAL = 1000 * 60 * 2;
	/**
	 * These action strings are what onStartCommand matches on, and the pull action must be the
	 * same in startPull and stopPull so the cancel finds the alarm.
	 */
	private static final String ACTION_KEEPPULL = "Pull";
	private static final String ACTION_STOP = "StopPullService";
	private static final String ACTION_START = "StartPullService";

	public PullMsgService() {
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		super.onStartCommand(intent, flags, startId);
		// An action other than the three known ones does nothing, but still returns the redeliver
		// mode.
		if (intent.getAction().equals(ACTION_STOP)) {
			stopPull();
			// The alarm is cancelled before the service stops itself, because otherwise the next
			// pull intent would start the service again.
			stopSelf();
		} else if (intent.getAction().equals(ACTION_START)) {
			startPull();
		} else if (intent.getAction().equals(ACTION_KEEPPULL)) {
			pullMessage();
		}
		// If the process is killed, the system restarts the service and delivers the last intent
		// again.
		return Service.START_REDELIVER_INTENT;
	}

	private void pullMessage() {
		// No request is made until a terminal number is set, but the alarm keeps firing and asks
		// again next time.
		if (MyApp.getInstance().getTsn() != null) {
			HashMap<String, String> params = new HashMap<String, String>();
			params.put("tsn", MyApp.getInstance().getTsn());
			MyApp.post("GetAlarm4MNew", "getmsgnotify", params,
					new MyResponseListener(this, new VolleyCallback() {
						@Override
						public void onResponse(JSONObject obj) {
							if (obj != null) {
								// The "d" field holds the messages as a JSON array string, which
								// Gson turns into a list of MessageEntity.
								String result = obj.optString("d");
								if (result != null) {
									List<MessageEntity> list = new Gson()
											.fromJson(
													result,
													new TypeToken<List<MessageEntity>>() {
													}.getType());
									// The user is notified and the ids are echoed only when at
									// least one message came back.
									if (list != null && list.size() > 0) {
										notifyUser(list);
										getPostAndroidAlarm(list);
									}
								}
							}
						}
					}));
		}
	}

	private void notifyUser(List<MessageEntity> list) {
		NotificationManager manager = (NotificationManager) getApplicationContext()
				.getSystemService(Context.NOTIFICATION_SERVICE);

		// The ticker puts the count between two string resources; with 3 messages it is alarm_msg1
		// + "3" + alarm_msg2.
		String tickerText = getString(R.string.alarm_msg1) + list.size()
				+ getString(R.string.alarm_msg2);
		// The body shows the text of the first message only.
		String contenttext = list.get(0).getAlarmStr();
		Intent notificationIntent = new Intent(getApplicationContext(),
				MessageActivity.class);
		// NEW_TASK is required because the activity is started from a service context, not from an
		// activity.
		notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
				| Intent.FLAG_ACTIVITY_CLEAR_TOP);
		PendingIntent contentIntent = PendingIntent.getActivity(
				getApplicationContext(), 0, notificationIntent, 0);
		NotificationCompat.Builder builder = new NotificationCompat.Builder(
				getApplicationContext());
		builder.setTicker(tickerText);
		builder.setAutoCancel(true);
		builder.setContentIntent(contentIntent);
		builder.setDefaults(Notification.DEFAULT_SOUND
				| Notification.DEFAULT_VIBRATE);
		builder.setContentTitle(tickerText);
		builder.setContentText(contenttext);
		builder.setSmallIcon(R.drawable.ic_notify);
		Notification n = builder.build();
		// The fixed id 0 makes each new batch replace the previous notification instead of adding
		// another.
		manager.notify(0, n);

		long notifyTime = System.currentTimeMillis();
		// The time of the last notification is saved under "notify_time" in the "options"
		// preferences; commit writes it before returning.
		getSharedPreferences("options", MODE_PRIVATE).edit()
				.putLong("notify_time", notifyTime).commit();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	private void startPull() {

		Intent i = new Intent();
		i.setClass(this, PullMsgService.class);
		i.setAction(ACTION_KEEPPULL);

		// This PendingIntent matches the one in stopPull by class, action and request code, which
		// is how the cancel there finds this alarm.
		PendingIntent pi = PendingIntent.getService(this, 0, i, 0);
		AlarmManager alarmMgr = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
		// RTC_WAKEUP wakes the device, and the first pull comes two minutes after start.
		alarmMgr.setRepeating(AlarmManager.RTC_WAKEUP, System
				.currentTimeMillis()
				+ KEEP_ALIVE_INTERVAL, KEEP_ALIVE_INTERVAL, pi);
	}

	private void stopPull() {
		Intent i = new Intent();
		i.setClass(this, PullMsgService.class);
		i.setAction(ACTION_KEEPPULL);

		PendingIntent pi = PendingIntent.getService(this, 0, i, 0);
		AlarmManager alarmMgr = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
		// This removes the repeating alarm whose PendingIntent matches this one.
		alarmMgr.cancel(pi);
	}

	public static void actionStart(Context ctx) {
		Intent i = new Intent(ctx, PullMsgService.class);
		i.setAction(ACTION_START);
		// Both start and stop go through startService, so they reach onStartCommand in the order
		// they were sent.
		ctx.startService(i);
	}

	public static void actionStop(Context ctx) {
		Intent i = new Intent(ctx, PullMsgService.class);
		i.setAction(ACTION_STOP);
		ctx.startService(i);
	}

	private void getPostAndroidAlarm(List<MessageEntity> list) {
		StringBuilder sb = new StringBuilder();
		// Every id is followed by a comma, so ids 5 and 9 give "5,9,".
		for (int i = 0, j = list.size(); i < j; i++) {
			sb.append(list.get(i).getID());
			sb.append(",");
		}
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("tsn", MyApp.getInstance().getTsn());
		params.put("arrIDS", sb.toString());
		MyApp.post("GetPostAndroidAlarm", "getmsgnotifyecho", params,
				new MyResponseListener(this, new VolleyCallback() {
					// The reply to the echo is ignored.
					@Override
					public void onResponse(JSONObject obj) {
					}
				}));
	}
}
