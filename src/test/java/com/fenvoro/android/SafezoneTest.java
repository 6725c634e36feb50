/*
 * Tests the safe-zone view, the zone editor, the map widget that draws zones, and MyActionBar
 * against the stub, signed in as TSN1, which has a seeded zone, or TSN2, which has none. The view
 * loads the zone and alarm state and hands them to the editor in an intent. The editor saves
 * through InsertRail and returns the zone as a result, which the view shows. Zones travel as
 * "lat,lng,radius" plus a closed ring of seven "lat,lng;" vertices. Map taps are sent to a click
 * listener found by reflection inside the map object, since the tests have no touch input on the
 * map.
 */
package com.fenvoro.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.SeekBar;
import android.widget.TextView;

import com.amap.api.maps.AMap;
import com.amap.api.maps.MapView;
import com.amap.api.maps.model.LatLng;
import com.fenvoro.android.ui.HomeActivity;
import com.fenvoro.android.ui.LocateActivity;
import com.fenvoro.android.ui.MessageActivity;
import com.fenvoro.android.ui.SafezoneActivity;
import com.fenvoro.android.ui.SetSafezoneActivity;
import com.fenvoro.android.widget.MyActionBar;
import com.fenvoro.android.widget.MyMapZoomBar;
import com.jalravik.android.R;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

import watchstub.WatchServiceStub;

@RunWith(RobolectricTestRunner.class)
public class SafezoneTest {

	private static final String TSN1 = "860000000000001";
	private static final String TSN2 = "860000000000002";
	/**
	 * A hexagon of radius 600 around 22.6131,114.0369 with offsets of 600e-5·sin(iπ/3) and
	 * 600e-5·cos(iπ/3). For example, i=0 gives 22.6131,114.0429 and i=1 gives 22.618296,114.0399;
	 * the seventh pair repeats the first.
	 */
	private static final String SEED_VERTICES = "22.6131,114.0429;22.618296,114.0399;22.618296,114.0339;22.6131,114.0309;"
			+ "22.607904,114.0339;22.607904,114.0399;22.6131,114.0429;";

	private WatchServiceStub service;

	@Before
	public void setUp() {
		service = AppDriver.service();
		AppDriver.signedIn(TSN1, "123456");
	}

	// The view loads zone, alarm state and last position, and its buttons open the editor, messages and the call dialog, and go home.
	@Test
	public void viewShowsZoneAndButtons() {
		Activity view = loadedView();
		// Radius 600 maps to progress (600-200)/8 = 50.
		assertEquals(50, ((SeekBar) view.findViewById(R.id.seek_radius)).getProgress());
		assertTrue(((CheckBox) view.findViewById(R.id.ckb_safezone_alarm)).isChecked());
		// Loading the view posts no command.
		assertEquals(Collections.emptyList(), service.commands(TSN1));

		Intent edit = openEditor(view);
		assertEquals(SetSafezoneActivity.class.getName(), edit.getComponent().getClassName());
		assertEquals("22.6131,114.0369,600", edit.getStringExtra("safezoneName"));
		assertEquals("3", edit.getStringExtra("alarmtype"));
		assertEquals(SEED_VERTICES, edit.getStringExtra("vertices"));
		assertEquals(22.6131, edit.getDoubleExtra("lat", 0), 1e-9);
		assertEquals(114.0369, edit.getDoubleExtra("lng", 0), 1e-9);

		view.findViewById(R.id.btn_message).performClick();
		assertEquals(MessageActivity.class.getName(),
				shadowOf(view).getNextStartedActivity().getComponent().getClassName());

		view.findViewById(R.id.btn_call).performClick();
		// idle() runs work the positive click posted to the main looper before the started
		// activity is read.
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("呼叫手表：通话", shadowOf(dialog).getTitle().toString());
		((EditText) dialog.findViewById(R.id.dialog_value)).setText("13800138000");
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		Intent call = shadowOf(view).getNextStartedActivity();
		assertEquals(Intent.ACTION_CALL, call.getAction());
		assertEquals("tel:13800138000", call.getDataString());

		view.findViewById(R.id.btn_backhome).performClick();
		assertTrue(view.isFinishing());
	}

	// An account without a zone: a tap sets the centre, bar and radio the rest; save posts InsertRail, returns the zone, and the view shows it.
	@Test
	public void editorSavesNewZoneThatViewShows() throws Exception {
		AppDriver.signedIn(TSN2, "654321");
		Activity view = loadedView();
		// With no zone for TSN2, the view shows the no_safezone toast and sends no safezoneName to
		// the editor.
		AppDriver.waitForToast(string(R.string.no_safezone));
		Intent edit = openEditor(view);
		assertNull(edit.getStringExtra("safezoneName"));
		Activity editor = Robolectric.buildActivity(SetSafezoneActivity.class, edit).setup().get();
		// The second location request is the editor's own, after the view's first one.
		settle("GetLoactionLastNyTsn", 2);

		tap(editor, new LatLng(22.55, 113.95));
		// Progress 25 gives a radius of 200+25*8 = 400, which the saved zone below carries.
		release(editor, 25);
		// radio_out saves as type "2", while radio_in matches type "1" in radiusBarAndVertexRules.
		editor.findViewById(R.id.radio_out).performClick();
		editor.findViewById(R.id.tv_action).performClick();
		AppDriver.waitForToast("成功");
		assertEquals(Arrays.asList("InsertRail"), service.commands(TSN2));
		assertEquals(Activity.RESULT_OK, shadowOf(editor).getResultCode());
		Intent result = shadowOf(editor).getResultIntent();
		assertEquals("22.55,113.95,400", result.getStringExtra("newzone"));
		assertEquals("2", result.getStringExtra("newtype"));
		assertEquals(7, result.getStringExtra("newloandlastr").split(";").length);

		// Feeding the editor's result into the view moves its bar to 25, the progress for radius
		// 400.
		shadowOf(view).receiveResult(edit, Activity.RESULT_OK, result);
		assertEquals(25, ((SeekBar) view.findViewById(R.id.seek_radius)).getProgress());

		// A newly loaded view passes the saved zone on, so the stub stored what InsertRail sent.
		Intent again = openEditor(loadedView());
		assertEquals("22.55,113.95,400", again.getStringExtra("safezoneName"));
		assertEquals("2", again.getStringExtra("alarmtype"));
		assertEquals(result.getStringExtra("newloandlastr"), again.getStringExtra("vertices"));
	}

	// The editor loads the service's circle zone, or a caller's zone of vertices alone (centred on the first); both save unchanged.
	@Test
	public void editorSavesLoadedZones() {
		// With no safezoneName, the editor centres on the first vertex, 22.6131,114.0429, at the
		// lowest radius of 200.
		Intent vertexOnly = new Intent().putExtra("alarmtype", "1").putExtra("vertices", SEED_VERTICES);
		Intent result = null;
		// A null intent makes the editor load TSN1's zone from the service. Both passes must
		// return the seed ring unchanged.
		for (Intent edit : new Intent[] { null, vertexOnly }) {
			Activity editor = Robolectric.buildActivity(SetSafezoneActivity.class, edit).setup().get();
			AppDriver.settle();
			editor.findViewById(R.id.tv_action).performClick();
			AppDriver.settle();
			result = shadowOf(editor).getResultIntent();
			assertEquals(SEED_VERTICES, result.getStringExtra("newloandlastr"));
		}
		assertEquals("22.6131,114.0429,200", result.getStringExtra("newzone"));
		// The first vertex "22.6" has no longitude; the test only needs setup to finish without
		// throwing.
		Robolectric.buildActivity(SetSafezoneActivity.class, vertexOnly.putExtra("vertices", "22.6;22.7,114.1;22.8,114.1;22.6,114.0;")).setup();
	}

	// The map keeps only the zone drawn last: a circle replaces a polygon and back, clearing forgets it, a bad vertex keeps none.
	@Test
	public void mapKeepsOnlyLastZone() {
		MyMapZoomBar map = new MyMapZoomBar(Robolectric.buildActivity(Activity.class).setup().get());
		// Each draw replaces the other kind of zone: after the circle the polygon field is null,
		// and after the polygon the circle field is null.
		map.drawSafeZone(SEED_VERTICES);
		map.drawSafeZone(22.6, 114.0, 600);
		assertNull(ReflectionHelpers.getField(map, "polygonSafezone"));
		map.drawSafeZone(SEED_VERTICES);
		assertNull(ReflectionHelpers.getField(map, "circleSafezone"));
		map.clearSafezone();
		assertNull(ReflectionHelpers.getField(map, "polygonSafezone"));
		// The middle pair lacks a longitude, so no polygon is kept.
		map.drawSafeZone("22.6,114.0;22.7;22.8,114.1;");
		assertNull(ReflectionHelpers.getField(map, "polygonSafezone"));
	}

	// A watch not yet located answers with a plain message: each screen that shows the location keeps its map.
	@Test
	public void plainLocationReplyKeepsMap() {
		// This account's watch has no location yet, so the location reply is plain text.
		AppDriver.signedIn("860000000000003", "333333");
		for (Class<? extends Activity> screen : List.of(SafezoneActivity.class, SetSafezoneActivity.class, HomeActivity.class,
				LocateActivity.class)) {
			ActivityController<? extends Activity> controller = Robolectric.buildActivity(screen).setup();
			AppDriver.settle();
			controller.pause().stop().destroy();
		}
		// Each of the four screens asks for the last location at least once.
		assertTrue(service.requestCount("GetLoactionLastNyTsn") >= 4);
	}

	// Save before any centre is known only asks for a point on the map.
	@Test
	public void saveWithoutCentreAsksForPoint() {
		AppDriver.signedIn(TSN2, "654321");
		Activity editor = Robolectric.buildActivity(SetSafezoneActivity.class).setup().get();
		AppDriver.waitForToast(string(R.string.no_safezone));
		editor.findViewById(R.id.tv_action).performClick();
		// With no centre, save only asks the user to pick a point: no post is sent and the result
		// stays cancelled.
		AppDriver.waitForToast(string(R.string.pickpoint_todraw_safezone));
		assertEquals(0, service.requestCount("InsertRail"));
		assertEquals(Activity.RESULT_CANCELED, shadowOf(editor).getResultCode());
	}

	// A user change of the alarm switch is posted and stored; the 更新失败 revert is unreachable (the app only sends 0/1, which the stand-in accepts).
	@Test
	public void alarmSwitchPostsUserChange() {
		Activity view = loadedView();
		CheckBox alarm = (CheckBox) view.findViewById(R.id.ckb_safezone_alarm);
		// The box starts checked, so one click unchecks it and posts UpdateRailStateBytsn.
		alarm.performClick();
		AppDriver.waitForToast("更新成功");
		assertFalse(alarm.isChecked());
		assertEquals(Arrays.asList("UpdateRailStateBytsn"), service.commands(TSN1));
		// Reloading shows the stored unchecked state and posts nothing more.
		assertFalse(((CheckBox) loadedView().findViewById(R.id.ckb_safezone_alarm)).isChecked());
		assertEquals(1, service.commands(TSN1).size());
	}

	// Rules: radius = 200 + progress*8 maps back to the same bar; radii outside 200..1000 leave it; the ring is 7 closed "lat,lng;" pairs.
	@Test
	public void radiusBarAndVertexRules() throws Exception {
		Activity view = loadedView();
		Intent edit = openEditor(view);
		SeekBar bar = (SeekBar) view.findViewById(R.id.seek_radius);
		// For every progress p from 0 to 100, a returned radius of 200+8p must set the bar back to
		// p; p=59, for instance, comes from 672.
		for (int progress = 0; progress <= 100; progress++) {
			shadowOf(view).receiveResult(edit, Activity.RESULT_OK, zone("22.6,114.0," + (200 + progress * 8)));
			assertEquals("radius " + (200 + progress * 8), progress, bar.getProgress());
		}
		// 1500 and 150 lie outside 200..1000, so the bar keeps 100 from the loop's last pass.
		shadowOf(view).receiveResult(edit, Activity.RESULT_OK, zone("22.6,114.0,1500"));
		shadowOf(view).receiveResult(edit, Activity.RESULT_OK, zone("22.6,114.0,150"));
		assertEquals(100, bar.getProgress());

		edit.putExtra("safezoneName", "22.6131,114.0369,672").putExtra("alarmtype", "1");
		Activity editor = Robolectric.buildActivity(SetSafezoneActivity.class, edit).setup().get();
		// Radius 672 opens the editor at (672-200)/8 = 59, and type "1" checks radio_in.
		assertEquals(59, ((SeekBar) editor.findViewById(R.id.seek_radius)).getProgress());
		assertTrue(((RadioButton) editor.findViewById(R.id.radio_in)).isChecked());
		// Progress 0 brings the radius down to 200 when the handle is released.
		release(editor, 0);
		editor.findViewById(R.id.tv_action).performClick();
		AppDriver.waitForToast("成功");
		Intent result = shadowOf(editor).getResultIntent();
		assertEquals("22.6131,114.0369,200", result.getStringExtra("newzone"));
		assertEquals("1", result.getStringExtra("newtype"));
		String ring = result.getStringExtra("newloandlastr");
		String[] pairs = ring.split(";");
		assertTrue(ring.endsWith(";"));
		assertEquals(7, pairs.length);
		assertEquals(pairs[0], pairs[6]);
		for (int i = 0; i < 7; i++) {
			String[] p = pairs[i].split(",");
			// The offset is radius·1e-5 degrees, 0.002 here; for example, i=0 gives
			// 22.6131,114.0389 and i=3 gives 22.6131,114.0349.
			assertEquals(22.6131 + 200e-5 * Math.sin(i * Math.PI / 3), Double.parseDouble(p[0]), 1e-7);
			assertEquals(114.0369 + 200e-5 * Math.cos(i * Math.PI / 3), Double.parseDouble(p[1]), 1e-7);
		}
	}

	// MyActionBar takes title and action from its attributes, and title and action icons set in code show; back finishes the activity.
	@Test
	public void actionBarFromAttributes() {
		Activity editor = Robolectric.buildActivity(SetSafezoneActivity.class).setup().get();
		View bar = editor.findViewById(R.id.myActionbar);
		assertEquals(string(R.string.label_set_safezone), text(bar, R.id.tv_title));
		assertEquals(View.VISIBLE, bar.findViewById(R.id.tv_action).getVisibility());
		assertEquals(string(R.string.save), text(bar, R.id.tv_action));
		MyActionBar actionBar = (MyActionBar) bar;
		// Index 0 is the title's left drawable and index 2 the action's right drawable; non-empty
		// bounds show that each icon was sized for display.
		actionBar.setTitle(R.string.save, R.drawable.ic_info);
		actionBar.setAction(MyActionBar.ActionBarType.IMAGE, R.drawable.ic_info);
		assertFalse(((TextView) bar.findViewById(R.id.tv_title)).getCompoundDrawables()[0].getBounds().isEmpty());
		assertFalse(((TextView) bar.findViewById(R.id.tv_action)).getCompoundDrawables()[2].getBounds().isEmpty());
		actionBar.setAction(MyActionBar.ActionBarType.IMAGE, R.drawable.ic_info, null);
		assertFalse(((TextView) bar.findViewById(R.id.tv_action)).getCompoundDrawables()[2].getBounds().isEmpty());

		Activity view = Robolectric.buildActivity(SafezoneActivity.class).setup().get();
		View viewBar = view.findViewById(R.id.myActionbar);
		assertEquals(string(R.string.label_safezone), text(viewBar, R.id.tv_title));
		// The view screen's action bar hides tv_action, and its back button finishes the activity.
		assertEquals(View.GONE, viewBar.findViewById(R.id.tv_action).getVisibility());
		viewBar.findViewById(R.id.btn_back).performClick();
		assertTrue(view.isFinishing());
	}

	private Activity loadedView() {
		// Counts earlier requests first, so the wait below ends on this screen's own location
		// request.
		int before = service.requestCount("GetLoactionLastNyTsn");
		Activity view = Robolectric.buildActivity(SafezoneActivity.class).setup().get();
		settle("GetLoactionLastNyTsn", before + 1);
		return view;
	}

	private void settle(String method, int count) {
		AppDriver.waitFor(() -> service.requestCount(method) >= count);
		long end = System.currentTimeMillis() + 500;
		AppDriver.waitFor(() -> System.currentTimeMillis() > end);
	}

	private static Intent openEditor(Activity view) {
		// tv_setsafezone opens the editor; the captured intent is returned so it can be built or
		// answered later.
		view.findViewById(R.id.tv_setsafezone).performClick();
		return shadowOf(view).getNextStartedActivity();
	}

	private static Intent zone(String name) {
		// An editor result with type "3" and the seed ring; only the "newzone" string differs
		// between calls.
		return new Intent().putExtra("newzone", name).putExtra("newtype", "3").putExtra("newloandlastr", SEED_VERTICES);
	}

	private static void release(Activity editor, int progress) {
		SeekBar bar = (SeekBar) editor.findViewById(R.id.seek_radius);
		// setProgress alone does not act; the screen reacts on release, so onStopTrackingTouch is
		// called by hand.
		bar.setProgress(progress);
		shadowOf(bar).getOnSeekBarChangeListener().onStopTrackingTouch(bar);
	}

	private static void tap(Activity editor, LatLng point) throws Exception {
		AMap map = ((MapView) editor.findViewById(R.id.map)).getMap();
		// The listener the editor registered is dug out of the map's fields; the IdentityHashMap
		// records visited objects by identity.
		AMap.OnMapClickListener listener = (AMap.OnMapClickListener) find(map, new IdentityHashMap<>(), 0);
		assertNotNull("no map click listener", listener);
		listener.onMapClick(point);
	}

	/**
	 * Depth-first search for the first AMap.OnMapClickListener reachable from o through fields,
	 * map values and collection elements.
	 */
	private static Object find(Object o, Map<Object, Boolean> seen, int depth) throws Exception {
		// A match is returned before the visited check, so a listener is found even when it was
		// reached earlier.
		if (o instanceof AMap.OnMapClickListener) {
			return o;
		}
		// Stops on null, below depth 8, or on an object already visited, which also breaks
		// reference cycles.
		if (o == null || depth > 8 || seen.put(o, true) != null) {
			return null;
		}
		// Maps are searched through their values and collections through their elements. Their own
		// fields are skipped, because the loop returns first.
		Collection<?> children = o instanceof Map ? ((Map<?, ?>) o).values()
				: o instanceof Collection ? (Collection<?>) o : null;
		if (children != null) {
			for (Object child : children) {
				Object hit = find(child, seen, depth + 1);
				if (hit != null) {
					return hit;
				}
			}
			return null;
		}
		// Only classes named with the "com.a" prefix are opened, and superclasses only while the
		// prefix holds, so platform and JDK internals are never entered.
		for (Class<?> c = o.getClass(); c != null && c.getName().startsWith("com.a"); c = c.getSuperclass()) {
			for (Field f : c.getDeclaredFields()) {
				// Static and primitive fields cannot hold the map's own listener instance, so they
				// are skipped.
				if (!Modifier.isStatic(f.getModifiers()) && !f.getType().isPrimitive()) {
					f.setAccessible(true);
					Object hit = find(f.get(o), seen, depth + 1);
					if (hit != null) {
						return hit;
					}
				}
			}
		}
		return null;
	}

	private static String text(View parent, int id) {
		return ((TextView) parent.findViewById(id)).getText().toString();
	}

	private static String string(int id) {
		return RuntimeEnvironment.getApplication().getString(id);
	}
}
