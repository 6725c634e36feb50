/*
 * Drives the home screen under Robolectric against a watch service stub: open signs in one watch
 * id, builds the activity, and the tests then read the board, the map marker, the menu, the
 * dialogs and the started intents. The stub's per-method request counts show how many refresh
 * rounds have gone out, and requests checks that all four lookups moved together. The helpers
 * text, marker, played, callDialog, ok and prefs are package-visible, so LocateTest reuses them on
 * its own screen. setUp fetches the stub before each test, so every count and command list is read
 * from that same instance.
 */
package com.fenvoro.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.SoundPool;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.amap.api.maps.AMap;
import com.amap.api.maps.MapView;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.MarkerOptions;
import com.fenvoro.android.ui.HomeActivity;
import com.fenvoro.android.ui.LocateActivity;
import com.fenvoro.android.ui.LoginActivity;
import com.fenvoro.android.ui.MenuActivity;
import com.fenvoro.android.ui.MessageActivity;
import com.fenvoro.android.ui.RouteActivity;
import com.fenvoro.android.ui.SafezoneActivity;
import com.fenvoro.android.ui.SettingActivity;
import com.fenvoro.android.utils.ImgUtils;
import com.fenvoro.android.utils.PhoneUtils;
import com.fenvoro.android.widget.InformationBoard;
import com.fenvoro.android.widget.MyMapZoomBar;
import com.jalravik.android.R;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSoundPool;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import watchstub.WatchServiceStub;

@RunWith(RobolectricTestRunner.class)
public class HomeTest {

	/**
	 * Watch id that open signs in with password 123456; every other id, B included, gets 654321.
	 */
	private static final String A = "860000000000001";
	private static final String B = "860000000000002";
	/**
	 * Views that assertMenu expects to share one visibility, always the opposite of the board's.
	 */
	private static final int[] MENU = { R.id.tv_menu, R.id.tv_setting, R.id.tv_locate, R.id.tv_safezone, R.id.btn_call, R.id.tv_route };

	/**
	 * Read for request counts per method and for the commands received per watch id.
	 */
	private WatchServiceStub service;

	@Before
	public void setUp() {
		service = AppDriver.service();
	}

	// Open, resume and the board's locate button (with its sound) fill the board, move the marker and read the modes.
	@Test
	public void openResumeAndLocateFillBoard() {
		ActivityController<HomeActivity> home = open(A);
		HomeActivity a = home.get();
		// The first round's replies are asynchronous, so the wait covers all of them: battery,
		// status, work mode and a marker position.
		AppDriver.waitFor(() -> "80%".equals(text(a, R.id.tv_battery)) && "在线".equals(text(a, R.id.tv_status))
				&& MyApp.getInstance().getWorkIndex() == 1 && marker(a) != null);
		assertEquals("位置：广东省深圳市龙华区民治街道民治大道", text(a, R.id.tv_address));
		assertEquals("定位方式：GPS卫星定位", text(a, R.id.tv_locatetype));
		assertTrue(text(a, R.id.tv_lastlocate).matches("最后定位：\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d"));
		assertTrue(text(a, R.id.tv_lastonline).matches("最后在线：\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d"));
		// The marker position is read by reflection from the map widget's markerOptions field.
		assertEquals(new LatLng(22.6131, 114.0369), marker(a));
		assertEquals(1, MyApp.getInstance().getAlarmIndex());
		assertEquals(0, MyApp.getInstance().getTalkIndex());
		assertEquals(a.getString(R.string.app_name), text(a, R.id.tv_title));
		// No animation on the title means work mode 1 does not start the blinking title that
		// workModeZeroBlinksSos checks.
		assertNull(a.findViewById(R.id.tv_title).getAnimation());

		// Pausing and resuming sends one more round, so each of the four lookups should reach two
		// requests.
		home.pause().resume();
		AppDriver.waitFor(() -> requests(2));
		InformationBoard board = (InformationBoard) a.findViewById(R.id.infoboard);
		// Battery and status are overwritten with other values, so the wait below only passes once
		// the locate button's round has redrawn them from the replies.
		board.setBattery(50);
		board.setOnlineStatus(0);
		a.findViewById(R.id.btn_locate).performClick();
		AppDriver.waitFor(() -> requests(3) && "80%".equals(text(a, R.id.tv_battery)) && "在线".equals(text(a, R.id.tv_status)));
		// played marks the sound loaded and idles the main looper before it asks the shadow pool
		// whether the sound played.
		assertTrue(played(a, R.raw.getlocation));
	}

	// Work mode 0 blinks the SOS title; the board shows offline, battery and LBS of the second watch.
	@Test
	public void workModeZeroBlinksSos() {
		// B's replies carry work mode 0, an offline status and an LBS fix, unlike A's.
		HomeActivity a = open(B).get();
		AppDriver.waitFor(() -> a.getString(R.string.sos).equals(text(a, R.id.tv_title)) && "35%".equals(text(a, R.id.tv_battery))
				&& "离线".equals(text(a, R.id.tv_status)) && marker(a) != null);
		// A running animation on the title is the blink.
		assertTrue(a.findViewById(R.id.tv_title).getAnimation() != null);
		assertEquals("定位方式：LBS基站定位", text(a, R.id.tv_locatetype));
		assertEquals(new LatLng(22.5400, 113.9430), marker(a));
	}

	// A watch the service does not know: its "null" replies leave the board as it was.
	@Test
	public void unknownWatchKeepsBoard() {
		open("869999999999999");
		// After settling, each of the four lookups must show exactly one request, so the null
		// replies started no extra round.
		AppDriver.settle();
		assertTrue(requests(1));
	}

	// The message button shows level 1 only while notify_time is newer than read_msg_time (equal reads as seen).
	@Test
	public void messageButtonMarksUnread() {
		ActivityController<HomeActivity> home = open(A);
		ImageView button = (ImageView) home.get().findViewById(R.id.btn_message);
		// At start the drawable level is 0, the read state.
		assertEquals(0, button.getDrawable().getLevel());
		prefs().edit().putLong("notify_time", 5000).commit();
		// The times are read on resume, so a pause and resume is needed to pick up the new
		// notify_time.
		home.pause().resume();
		assertEquals(1, button.getDrawable().getLevel());
		// Equal times (5000 and 5000) count as read, so the level falls back to 0.
		prefs().edit().putLong("read_msg_time", 5000).commit();
		home.pause().resume();
		assertEquals(0, button.getDrawable().getLevel());
	}

	// The toggle opens the six menu entries over the hidden board and closes them again.
	@Test
	public void toggleOpensAndClosesMenu() {
		HomeActivity a = open(A).get();
		// Closed state: menu entries gone, board shown.
		assertMenu(a, View.GONE);
		a.findViewById(R.id.tv_toggle).performClick();
		assertMenu(a, View.VISIBLE);
		assertEquals(a.getString(R.string.toggle), text(a, R.id.tv_toggle));
		a.findViewById(R.id.tv_toggle).performClick();
		assertMenu(a, View.GONE);
		// Closing sets the toggle's text to an empty string; it does not bring back another label.
		assertEquals("", text(a, R.id.tv_toggle));
	}

	// Each menu entry and the message button open their screen; the call entry opens the call dialog.
	@Test
	public void menuEntriesOpenTheirScreens() {
		HomeActivity a = open(A).get();
		// The menu is opened first, as a user would open it, before each entry is clicked.
		a.findViewById(R.id.tv_toggle).performClick();
		int[] ids = { R.id.tv_menu, R.id.tv_setting, R.id.tv_locate, R.id.tv_safezone, R.id.tv_route, R.id.btn_message };
		Class<?>[] screens = { MenuActivity.class, SettingActivity.class, LocateActivity.class, SafezoneActivity.class,
				RouteActivity.class, MessageActivity.class };
		// ids and screens are parallel arrays. getNextStartedActivity consumes each intent, so
		// every check sees only the start that the click just before it caused.
		for (int i = 0; i < ids.length; i++) {
			a.findViewById(ids[i]).performClick();
			assertEquals(screens[i].getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
		}
		// The call entry starts no activity. It shows a dialog, so the started queue stays empty.
		a.findViewById(R.id.btn_call).performClick();
		assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
		assertNull(shadowOf(a).getNextStartedActivity());
	}

	// The call dialog: fetched monitor number prefilled; invalid number hinted; changed number stored and sent; call placed.
	@Test
	public void callDialogStoresSendsAndCalls() {
		HomeActivity a = open(A).get();
		// The monitor number comes from a service reply and is stored under monitorNum before the
		// dialog can prefill it.
		AppDriver.waitFor(() -> "13800138000".equals(prefs().getString("monitorNum", null)) && MyApp.getInstance().getTalkIndex() == 0);
		a.findViewById(R.id.tv_toggle).performClick();
		AlertDialog dialog = callDialog(a);
		assertEquals("呼叫手表：通话", shadowOf(dialog).getTitle().toString());
		EditText number = dialog.findViewById(R.id.dialog_value);
		assertEquals("13800138000", number.getText().toString());
		// Ten digits, one short, is rejected: the hint shows invalid_num and no call is started.
		number.setText("1380013800");
		ok(dialog);
		assertEquals(a.getString(R.string.invalid_num), ((TextView) dialog.findViewById(R.id.tv_hint)).getText().toString());
		assertNull(shadowOf(a).getNextStartedActivity());
		assertTrue(PhoneUtils.isMobileNO("16612345678") && PhoneUtils.isMobileNO("17712345678") && PhoneUtils.isMobileNO("19912345678"));

		// Confirming the unchanged prefilled number calls it and sends nothing to the watch, which
		// is why only one SetWatchPhone is counted below.
		ok(callDialog(a));
		assertCall(a, "13800138000");

		dialog = callDialog(a);
		((EditText) dialog.findViewById(R.id.dialog_value)).setText("13512345678");
		// A changed, valid number is called, stored under monitorNum and sent once as
		// SetWatchPhone.
		ok(dialog);
		assertCall(a, "13512345678");
		assertEquals("13512345678", prefs().getString("monitorNum", null));
		AppDriver.waitForToast("设置成功");
		assertEquals(List.of("SetWatchPhone"), service.commands(A));
		assertEquals(1, service.requestCount("SetWatchPhone"));

		// The stored number is removed and Home is opened again, so the number must come back from
		// the service, now as the one just sent.
		prefs().edit().remove("monitorNum").commit();
		open(A);
		AppDriver.waitFor(() -> "13512345678".equals(prefs().getString("monitorNum", null)));
	}

	// Back once shows the hint; again within 2 s stops the polling, opens LoginActivity with EXIT and closes Home.
	@Test
	public void doubleBackExits() throws Exception {
		HomeActivity a = open(A).get();
		back(a);
		assertEquals(a.getString(R.string.press_again_exit), ShadowToast.getTextOfLatestToast());
		// Sleeping past the two-second window makes the next press count as a first press again,
		// so it only shows a second hint.
		Thread.sleep(2100);
		back(a);
		assertEquals(2, ShadowToast.shownToastCount());
		assertFalse(a.isFinishing());
		assertNull(shadowOf(a).getNextStartedActivity());
		// A third press, this time inside the window, exits.
		back(a);
		assertTrue(a.isFinishing());
		Intent login = shadowOf(a).getNextStartedActivity();
		assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
		assertTrue(login.getBooleanExtra("EXIT", false));
		List<String> actions = new ArrayList<String>();
		// Drains every service start that the application recorded, in order; exactly a start and
		// then a stop of the pull service must be present.
		for (Intent s; (s = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null;) {
			actions.add(s.getAction());
		}
		assertEquals(List.of("StartPullService", "StopPullService"), actions);
	}

	// The zoom buttons step the label by the code's formula from the map's camera and zoom range.
	@Test
	public void zoomButtonsStepLabel() {
		HomeActivity a = open(A).get();
		AppDriver.waitFor(() -> marker(a) != null);
		AMap map = ((MapView) a.findViewById(R.id.map)).getMap();
		// Before any click the label reads 85%.
		assertEquals("85%", text(a, R.id.tv_zoominfo));
		// The expected text is worked out before each click, from the camera zoom at that moment
		// plus the step.
		String in = label(map, 0.8500000000000001);
		a.findViewById(R.id.btn_zoomin).performClick();
		assertEquals(in, text(a, R.id.tv_zoominfo));
		String out = label(map, -0.8500000000000001);
		a.findViewById(R.id.btn_zoomout).performClick();
		assertEquals(out, text(a, R.id.tv_zoominfo));
		for (String shown : new String[] { in, out }) {
			assertNotEquals("85%", shown);
			// trim drops the space that %2.0f puts before a one-digit value, such as " 5%".
			int percent = Integer.parseInt(shown.trim().replace("%", ""));
			assertTrue(shown, percent >= 0 && percent <= 100);
		}
	}

	// The marker's info window shows the stored portrait, else the layout's default.
	@Test
	public void infoWindowShowsStoredPortrait() {
		HomeActivity a = open(A).get();
		MyMapZoomBar map = (MyMapZoomBar) a.findViewById(R.id.myMap);
		// The default drawable must not already be a 30-pixel-wide bitmap, or the check after
		// saving would prove nothing.
		Drawable plain = ((ImageView) map.getInfoWindow(null).findViewById(R.id.img_headimg)).getDrawable();
		assertFalse(plain instanceof BitmapDrawable && ((BitmapDrawable) plain).getBitmap().getWidth() == 30);
		// A 30 by 20 bitmap is saved as A's portrait; the next getInfoWindow call must show it.
		ImgUtils.saveImage2Sdcard(Bitmap.createBitmap(30, 20, Bitmap.Config.ARGB_8888), "portrait", A);
		Drawable portrait = ((ImageView) map.getInfoWindow(null).findViewById(R.id.img_headimg)).getDrawable();
		assertTrue(portrait instanceof BitmapDrawable);
		assertEquals(30, ((BitmapDrawable) portrait).getBitmap().getWidth());
		assertEquals(20, ((BitmapDrawable) portrait).getBitmap().getHeight());
	}

	// Board rules: online 1/2/other, battery only 1..100, GPS vs other locate type.
	@Test
	public void boardRules() {
		// A plain Activity is enough to host the board, so its rules are tested apart from any
		// screen.
		Activity a = Robolectric.buildActivity(Activity.class).setup().get();
		InformationBoard board = new InformationBoard(a);
		TextView status = board.findViewById(R.id.tv_status);
		TextView battery = board.findViewById(R.id.tv_battery);
		TextView type = board.findViewById(R.id.tv_locatetype);
		board.setOnlineStatus(1);
		assertEquals(a.getString(R.string.online), status.getText().toString());
		board.setOnlineStatus(2);
		assertEquals(a.getString(R.string.nonactivate), status.getText().toString());
		board.setOnlineStatus(3);
		assertEquals(a.getString(R.string.offline), status.getText().toString());
		board.setBattery(80);
		assertEquals("80%", battery.getText().toString());
		// 0 and 101 are both out of range and leave 80% in place; 1 and 100, checked next, are the
		// inclusive ends.
		board.setBattery(0);
		board.setBattery(101);
		assertEquals("80%", battery.getText().toString());
		board.setBattery(100);
		assertEquals("100%", battery.getText().toString());
		board.setBattery(1);
		assertEquals("1%", battery.getText().toString());
		// A GPS type gets the satellite label; WIFI, like any non-GPS type tested here, gets the
		// LBS label.
		board.setLocateType("GPS定位");
		assertEquals("定位方式：GPS卫星定位", type.getText().toString());
		board.setLocateType("WIFI");
		assertEquals("定位方式：LBS基站定位", type.getText().toString());
	}

	/**
	 * Signs in before setup, so the activity is created with that watch id already signed in.
	 */
	private ActivityController<HomeActivity> open(String tsn) {
		AppDriver.signedIn(tsn, A.equals(tsn) ? "123456" : "654321");
		return Robolectric.buildActivity(HomeActivity.class).setup();
	}

	/**
	 * True only when all four lookups stand at exactly n, so it marks a complete round and not a
	 * partial one; a count above n also fails.
	 */
	private boolean requests(int n) {
		for (String m : new String[] { "GetLoactionLastNyTsn", "GetTerminalDetail", "GetBatteryBytsn", "GettTerminalDetailState" }) {
			if (service.requestCount(m) != n) {
				return false;
			}
		}
		return true;
	}

	/**
	 * The board is checked as the opposite: VISIBLE entries mean a GONE board, and GONE entries a
	 * VISIBLE board.
	 */
	private static void assertMenu(HomeActivity a, int visibility) {
		for (int id : MENU) {
			assertEquals(visibility, a.findViewById(id).getVisibility());
		}
		assertEquals(visibility == View.VISIBLE ? View.GONE : View.VISIBLE, a.findViewById(R.id.infoboard).getVisibility());
	}

	/**
	 * Clicks the call button and returns the newest dialog; LocateTest opens its call dialog
	 * through this too.
	 */
	static AlertDialog callDialog(Activity a) {
		a.findViewById(R.id.btn_call).performClick();
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	/**
	 * After the click, waitFor runs with an always-true condition so pending work gets a turn
	 * before the caller's checks.
	 */
	static void ok(AlertDialog dialog) {
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		AppDriver.waitFor(() -> true);
	}

	/**
	 * Consumes the next started intent, so each call check takes exactly one start; it must be
	 * ACTION_CALL with a tel: URI for the number.
	 */
	private static void assertCall(Activity a, String number) {
		Intent call = shadowOf(a).getNextStartedActivity();
		assertEquals(Intent.ACTION_CALL, call.getAction());
		assertEquals("tel:" + number, call.getDataString());
	}

	/**
	 * Calls onKeyDown directly with a back key-down event, so the activity's own back handling
	 * runs without key dispatch.
	 */
	private static void back(Activity a) {
		a.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
	}

	/**
	 * Turns a zoom level into a share of the map's zoom range. Example: min 3, max 20, camera zoom
	 * 17.45, step 0.85 gives 18.3 and (18.3 - 3) / 17 = 0.9, formatted as "90%".
	 */
	private static String label(AMap map, double step) {
		float zoom = (float) (map.getCameraPosition().zoom + step);
		float rate = (zoom - map.getMinZoomLevel()) / (map.getMaxZoomLevel() - map.getMinZoomLevel());
		return String.format("%2.0f%%", rate * 100);
	}

	/**
	 * Reads the map widget's private markerOptions field by reflection and returns its position.
	 */
	static LatLng marker(Activity a) {
		MarkerOptions options = ReflectionHelpers.getField(a.findViewById(R.id.myMap), "markerOptions");
		return options.getPosition();
	}

	/**
	 * Finds the SoundPool inside the activity's soundPlayer field, reports the sound as loaded so
	 * a play waiting on the load can run, idles the main looper for one second and asks the shadow
	 * whether it played.
	 */
	static boolean played(Activity a, int sound) {
		SoundPool pool = ReflectionHelpers.getField(ReflectionHelpers.getField(a, "soundPlayer"), "mSoundPool");
		ShadowSoundPool shadow = shadowOf(pool);
		shadow.notifyResourceLoaded(sound, true);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
		return shadow.wasResourcePlayed(sound);
	}

	static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/**
	 * The options preferences file that the screens read and write; monitorNum, notify_time and
	 * read_msg_time are set and checked through it.
	 */
	static SharedPreferences prefs() {
		return RuntimeEnvironment.getApplication().getSharedPreferences("options", Activity.MODE_PRIVATE);
	}
}
