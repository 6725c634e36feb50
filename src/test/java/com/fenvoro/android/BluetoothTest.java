/*
 * Drives BluetoothActivity under Robolectric with a shadowed adapter, broadcast device events, and
 * WatchServiceStub for the server calls. setUp resets the service and records every MediaPlayer
 * the app creates, so the alarm can be inspected. It then signs in and turns Bluetooth on. The
 * private helpers form the usual path: scan waits for the first GetBluetooth request and taps
 * search, and found broadcasts a discovered device. connect taps the first row and confirms, and
 * row reads the three texts of the only row. send and connect idle the main looper, so receivers
 * and dialogs have run before each assertion.
 */
package com.fenvoro.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Looper;
import android.os.ParcelUuid;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.TextView;

import com.fenvoro.android.ui.BluetoothActivity;
import com.fenvoro.android.widget.CustomProgressDialog;
import com.jalravik.android.R;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBluetoothSocket;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import watchstub.WatchServiceStub;

@RunWith(RobolectricTestRunner.class)
public class BluetoothTest {

	/**
	 * The account used unless a test signs in as another.
	 */
	private static final String TSN = "860000000000001";
	private static final String MAC = "00:11:22:33:44:55";

	private WatchServiceStub service;
	private BluetoothAdapter bluetooth;
	/**
	 * Filled by the create listener in creation order, so players.get(0) is the first player the
	 * activity made.
	 */
	private final List<MediaPlayer> players = new ArrayList<MediaPlayer>();

	@Before
	public void setUp() {
		service = AppDriver.service();
		ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
		AppDriver.signedIn(TSN, "123456");
		bluetooth = BluetoothAdapter.getDefaultAdapter();
		// Bluetooth starts on so that scan goes straight to discovery; scanAsksToEnableBluetooth
		// turns it off again.
		shadowOf(bluetooth).setEnabled(true);
	}

	@After
	public void tearDown() {
		// The listener is set through a static method, so it is cleared here to keep it out of the
		// next test.
		ShadowMediaPlayer.setCreateListener(null);
	}

	// Job: the Bluetooth switch shows GetBluetooth, posts setBluetooth and is reverted unless 设置成功.
	@Test
	public void setsBluetoothSwitch() {
		// The waitFor below expects GetBluetooth to report the switch as on for this account.
		AppDriver.signedIn("860000000000002", "654321");
		BluetoothActivity activity = Robolectric.buildActivity(BluetoothActivity.class).setup().get();
		CompoundButton toggle = activity.findViewById(R.id.tgl_bluetooth);
		AppDriver.waitFor(toggle::isChecked);
		// The click turns the switch off and posts setBluetooth; the 设置成功 reply keeps it off.
		toggle.performClick();
		AppDriver.waitForToast("设置成功");
		assertFalse(toggle.isChecked());
		// The service records the command only under the account that sent it.
		assertEquals(List.of("setBluetooth"), service.commands("860000000000002"));

		// With another account signed in, the second click turns the switch on. The reply is not
		// 设置成功, so the switch reverts to off, and the first account's list stays unchanged.
		AppDriver.signedIn("869999999999999", "123456");
		toggle.performClick();
		AppDriver.waitFor(() -> service.requestCount("setBluetooth") == 2 && !toggle.isChecked());
		assertEquals(List.of("setBluetooth"), service.commands("860000000000002"));
	}

	// Job: scanning shows the searching dialog, lists found devices as not connected and closes the dialog when done;
	// another device's connection changes no row, whether the list is empty or not.
	@Test
	public void scansForDevices() {
		// scan leaves the searching dialog open and discovery running.
		BluetoothActivity activity = scan();
		Dialog searching = ShadowDialog.getLatestDialog();
		assertTrue(searching instanceof CustomProgressDialog && searching.isShowing());
		assertEquals(activity.getString(R.string.searching),
				((TextView) searching.findViewById(R.id.tv_message)).getText().toString());
		assertTrue(bluetooth.isDiscovering());
		// A connection from an unlisted address must change no row, whether sent before any device
		// is found or after.
		Intent other = new Intent(BluetoothDevice.ACTION_ACL_CONNECTED).putExtra(BluetoothDevice.EXTRA_DEVICE,
				bluetooth.getRemoteDevice("00:11:22:33:44:66"));
		send(other);
		found(device());
		send(other);
		// A found device is listed with its name, its address and the not_connect status.
		assertEquals(List.of("Watch", MAC, activity.getString(R.string.not_connect)), row(activity));
		// When discovery finishes, the searching dialog closes.
		send(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
		assertFalse(searching.isShowing());
	}

	// Rule: with Bluetooth off the scan asks to turn it on and starts only when the user agrees.
	@Test
	public void scanAsksToEnableBluetooth() {
		shadowOf(bluetooth).setEnabled(false);
		BluetoothActivity activity = Robolectric.buildActivity(BluetoothActivity.class).setup().get();
		// First Cancel, then OK, on the same activity. The cancelled round must start nothing;
		// only the OK round shows the dialog and starts discovery.
		for (int result : new int[] { Activity.RESULT_CANCELED, Activity.RESULT_OK }) {
			activity.findViewById(R.id.btn_search_btdevice).performClick();
			Intent ask = shadowOf(activity).getNextStartedActivityForResult().intent;
			assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, ask.getAction());
			// No searching dialog may appear while the enable request is pending.
			assertNull(ShadowDialog.getLatestDialog());
			// The adapter state is set to match the result before that result is delivered.
			shadowOf(bluetooth).setEnabled(result == Activity.RESULT_OK);
			shadowOf(activity).receiveResult(ask, result, null);
			// Lets the work posted from onActivityResult run.
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertTrue(ShadowDialog.getLatestDialog() instanceof CustomProgressDialog);
		assertTrue(bluetooth.isDiscovering());
	}

	// Job: a confirmed tap connects; ACL connected/disconnected update the row, and a lost link sounds the alarm with a dialog;
	// leaving the screen closes the connection.
	@Test
	public void connectsAndAlarmsOnLostLink() {
		BluetoothActivity activity = scan();
		found(device());
		connect(activity);
		// Connecting stops discovery; the wait allows for that happening after the confirm tap has
		// returned.
		AppDriver.waitFor(() -> !bluetooth.isDiscovering());
		send(new Intent(BluetoothDevice.ACTION_ACL_CONNECTED).putExtra(BluetoothDevice.EXTRA_DEVICE, device()));
		assertEquals(activity.getString(R.string.connected), row(activity).get(2));
		// The first player the activity creates is the alarm; it stays silent while connected.
		MediaPlayer sos = players.get(0);
		assertFalse(sos.isPlaying());

		send(new Intent(BluetoothDevice.ACTION_ACL_DISCONNECTED).putExtra(BluetoothDevice.EXTRA_DEVICE, device()));
		assertEquals(activity.getString(R.string.disconnected), row(activity).get(2));
		// A drop after a successful connect plays the alarm on a loop and shows the connect_lost
		// dialog.
		assertTrue(sos.isPlaying() && sos.isLooping());
		AlertDialog lost = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(activity.getString(R.string.connect_lost), shadowOf(lost).getMessage().toString());
		// Confirming the dialog stops the alarm.
		lost.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(sos.isPlaying());
		// sockets is a private field of the activity, read by reflection.
		List<BluetoothSocket> sockets = ReflectionHelpers.getField(activity, "sockets");
		// By now exactly one socket must exist, and it must be connected.
		AppDriver.waitFor(() -> sockets.size() == 1 && sockets.get(0).isConnected());
		// onDestroy is called directly, not through the lifecycle, and must close the socket.
		ReflectionHelpers.callInstanceMethod(activity, "onDestroy");
		assertFalse(sockets.get(0).isConnected());
	}

	// Rule: a failed connect marks the row connect_failure with a toast, and the disconnect that follows gives no alarm.
	@Test
	@Config(shadows = RefusingSocket.class)
	public void connectFailureGivesNoAlarm() {
		// RefusingSocket replaces the socket shadow for this test only, so every connect throws.
		BluetoothActivity activity = scan();
		found(device());
		connect(activity);
		AppDriver.waitForToast(activity.getString(R.string.connect_failure));
		assertEquals(activity.getString(R.string.connect_failure), row(activity).get(2));
		// Kept to prove the later disconnect opens no new dialog: afterwards the latest alert must
		// still be this one.
		AlertDialog connectTip = ShadowAlertDialog.getLatestAlertDialog();
		send(new Intent(BluetoothDevice.ACTION_ACL_DISCONNECTED).putExtra(BluetoothDevice.EXTRA_DEVICE, device()));
		assertEquals(activity.getString(R.string.connect_failure), row(activity).get(2));
		// The alarm stays silent because the link never came up.
		assertFalse(players.get(0).isPlaying());
		assertTrue(connectTip == ShadowAlertDialog.getLatestAlertDialog());
	}

	/** A socket whose connect is refused. */
	@Implements(BluetoothSocket.class)
	public static class RefusingSocket extends ShadowBluetoothSocket {
		/**
		 * Only connect is overridden; every other socket call keeps the ShadowBluetoothSocket
		 * behaviour.
		 */
		@Implementation
		protected void connect() throws IOException {
			throw new IOException("refused");
		}
	}

	private BluetoothActivity scan() {
		BluetoothActivity activity = Robolectric.buildActivity(BluetoothActivity.class).setup().get();
		// Waiting for the first GetBluetooth request before searching makes each test start from
		// the same request count.
		AppDriver.waitFor(() -> service.requestCount("GetBluetooth") == 1);
		activity.findViewById(R.id.btn_search_btdevice).performClick();
		// Runs the work posted by the click, so the dialog and discovery are in place when scan
		// returns.
		shadowOf(Looper.getMainLooper()).idle();
		return activity;
	}

	private BluetoothDevice device() {
		// The name set on the shadow is what row() later reads as the first text, and one service
		// UUID is attached as well.
		BluetoothDevice device = bluetooth.getRemoteDevice(MAC);
		shadowOf(device).setName("Watch");
		shadowOf(device).setUuids(new ParcelUuid[] { ParcelUuid.fromString("00001101-0000-1000-8000-00805F9B34FB") });
		return device;
	}

	private void found(BluetoothDevice device) {
		send(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, device));
	}

	private static void connect(BluetoothActivity activity) {
		ListView list = activity.findViewById(R.id.list);
		// Tapping the first row must ask with connect_tip before any connect.
		shadowOf(list).performItemClick(0);
		AlertDialog tip = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(activity.getString(R.string.connect_tip), shadowOf(tip).getMessage().toString());
		tip.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static void send(Intent intent) {
		// Sent through the application so that receivers registered by the activity get it; the
		// idle then runs them.
		RuntimeEnvironment.getApplication().sendBroadcast(intent);
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static List<String> row(BluetoothActivity activity) {
		ListView list = activity.findViewById(R.id.list);
		// Waits until the list shows exactly one row, so zero rows or a second row fails by
		// timeout.
		AppDriver.waitFor(() -> list.getChildCount() == 1);
		View row = list.getChildAt(0);
		List<String> texts = new ArrayList<String>();
		for (int id : new int[] { R.id.tv_name, R.id.tv_address, R.id.tv_status }) {
			texts.add(((TextView) row.findViewById(id)).getText().toString());
		}
		return texts;
	}
}
