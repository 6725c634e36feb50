/*
 * Drives the menu, user-info and guardian screens under Robolectric against a WatchServiceStub
 * from AppDriver, signing in as TSN before every test. Each test clicks views, waits for the
 * screen's asynchronous replies by polling through AppDriver, then checks two things: what the
 * screen shows, and which commands the stub recorded for TSN. The open helpers return a screen
 * only after its asynchronous load has filled a known field. Popups are reached through the
 * application's latest PopupWindow, and fields are read back as plain strings. Portrait tests use
 * solid-colour 40x30 bitmaps and recognise them by size and centre pixel.
 */
package com.fenvoro.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.provider.MediaStore;
import android.widget.ImageView;
import android.widget.NumberPicker;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.fenvoro.android.ui.AboutActivity;
import com.fenvoro.android.ui.ChangePwdActivity;
import com.fenvoro.android.ui.GrowActivity;
import com.fenvoro.android.ui.GuardianActivity;
import com.fenvoro.android.ui.HealthActivity;
import com.fenvoro.android.ui.HomeActivity;
import com.fenvoro.android.ui.MenuActivity;
import com.fenvoro.android.ui.UserInfoActivity;
import com.fenvoro.android.utils.ImgUtils;
import com.jalravik.android.R;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import watchstub.WatchServiceStub;

@RunWith(RobolectricTestRunner.class)
public class MemberScreensTest {

	/**
	 * Watch serial used for sign-in; stub.commands(TSN) reads back the commands the screens posted
	 * for this serial.
	 */
	private static final String TSN = "860000000000001";

	private WatchServiceStub stub;

	@Before
	public void setUp() {
		// Several tests compare stub.commands(TSN) with exact lists, so they rely on the log
		// holding only what the test caused after this setup.
		stub = AppDriver.service();
		AppDriver.signedIn(TSN, "123456");
	}

	// Menu: each entry opens its screen.
	@Test
	public void menuOpensEachScreen() {
		Activity menu = Robolectric.buildActivity(MenuActivity.class).setup().get();
		// ids and screens are parallel arrays: the entry at index i must open screens[i].
		int[] ids = { R.id.tv_userinfo, R.id.tv_guardian, R.id.tv_grow, R.id.tv_health, R.id.tv_changepwd, R.id.tv_about };
		Class<?>[] screens = { UserInfoActivity.class, GuardianActivity.class, GrowActivity.class, HealthActivity.class,
				ChangePwdActivity.class, AboutActivity.class };
		for (int i = 0; i < ids.length; i++) {
			menu.findViewById(ids[i]).performClick();
			// getNextStartedActivity removes the intent it returns, so each pass sees only the
			// activity its own click started.
			assertEquals(screens[i].getName(), shadowOf(menu).getNextStartedActivity().getComponent().getClassName());
		}
	}

	// User info: the member's profile is loaded into the fields.
	@Test
	public void userInfoLoadsMember() {
		Activity a = openUserInfo();
		assertEquals("小明", text(a, R.id.txt_username));
		assertEquals("男", text(a, R.id.tv_gender));
		assertEquals("8", text(a, R.id.tv_age));
		assertEquals("128", text(a, R.id.tv_height));
		assertEquals("26", text(a, R.id.tv_weight));
		assertEquals("13800138000", text(a, R.id.txt_phonenum));
	}

	// User info: pickers work only in edit mode; leaving edit mode sends UpdateMember.
	@Test
	public void userInfoEditsWithPickersAndSaves() {
		Activity a = openUserInfo();
		// Outside edit mode a gender click opens no popup and the name field stays disabled.
		a.findViewById(R.id.tv_gender).performClick();
		assertNull(latestPopup());
		assertFalse(a.findViewById(R.id.txt_username).isEnabled());
		// tv_action switches the screen into edit mode, and its label turns into the save string.
		a.findViewById(R.id.tv_action).performClick();
		assertEquals(a.getString(R.string.save), text(a, R.id.tv_action));
		a.findViewById(R.id.tv_gender).performClick();
		// btn_two is the second choice in the gender popup, which the next line shows to be 女.
		latestPopup().getContentView().findViewById(R.id.btn_two).performClick();
		assertEquals("女", text(a, R.id.tv_gender));
		pick(a, R.id.tv_age, 10);
		pick(a, R.id.tv_height, 140);
		pick(a, R.id.tv_weight, 31);
		((TextView) a.findViewById(R.id.txt_username)).setText("小刚");
		((TextView) a.findViewById(R.id.txt_phonenum)).setText("13512345678");
		a.findViewById(R.id.tv_action).performClick();
		// Leaving edit mode posts the update; waitForToast polls until the reply's toast appears.
		AppDriver.waitForToast("更新成功");
		assertEquals(List.of("UpdateMember"), stub.commands(TSN));
		// A fresh screen must show the new values, so they come from the stub and not from the old
		// screen's fields.
		Activity again = openUserInfo();
		assertEquals(List.of("小刚", "女", "10", "140", "31", "13512345678"),
				List.of(text(again, R.id.txt_username), text(again, R.id.tv_gender), text(again, R.id.tv_age),
						text(again, R.id.tv_height), text(again, R.id.tv_weight), text(again, R.id.txt_phonenum)));
	}

	// User info rule: an invalid phone is refused and nothing is sent.
	@Test
	public void userInfoRefusesInvalidPhone() {
		Activity a = openUserInfo();
		a.findViewById(R.id.tv_action).performClick();
		((TextView) a.findViewById(R.id.txt_phonenum)).setText("1380013800");
		a.findViewById(R.id.tv_action).performClick();
		assertEquals(a.getString(R.string.invalid_num), ShadowToast.getTextOfLatestToast());
		// The half-second pause gives any late post time to reach the stub before the request
		// count is read.
		settle();
		assertEquals(0, stub.requestCount("UpdateMember"));
	}

	// User info: a portrait from the album is saved and shown here, on the next open and on Home.
	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void userInfoPortraitFromAlbum() {
		Activity a = openUserInfo();
		a.findViewById(R.id.tv_action).performClick();
		a.findViewById(R.id.img_portrait).performClick();
		// btn_one in the portrait popup picks from the album, which starts an ACTION_GET_CONTENT
		// intent for a result.
		latestPopup().getContentView().findViewById(R.id.btn_one).performClick();
		ShadowActivity.IntentForResult pick = shadowOf(a).getNextStartedActivityForResult();
		assertEquals(Intent.ACTION_GET_CONTENT, pick.intent.getAction());
		// The bitmap comes back in the "data" extra, the same way a real result would deliver it.
		shadowOf(a).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().putExtra("data", photo(Color.RED)));
		assertPortrait(a, Color.RED);
		// A reopened user-info screen and a new Home both show red, so the portrait was stored and
		// not only set on this view.
		assertPortrait(openUserInfo(), Color.RED);
		ActivityController<HomeActivity> home = Robolectric.buildActivity(HomeActivity.class).setup();
		assertPortrait(home.get(), Color.RED);
		// The Home controller is torn down so its activity does not outlive the test.
		home.pause().stop().destroy();
	}

	// User info: a camera photo goes to the crop, and only the cropped image is saved.
	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void userInfoPortraitFromCameraWithCrop() {
		Activity a = openUserInfo();
		a.findViewById(R.id.tv_action).performClick();
		a.findViewById(R.id.img_portrait).performClick();
		latestPopup().getContentView().findViewById(R.id.btn_two).performClick();
		ShadowActivity.IntentForResult camera = shadowOf(a).getNextStartedActivityForResult();
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
		shadowOf(a).receiveResult(camera.intent, Activity.RESULT_OK, new Intent().putExtra("data", photo(Color.GREEN)));
		// The camera result does not become the portrait: it starts a crop whose intent carries
		// the captured bitmap.
		ShadowActivity.IntentForResult crop = shadowOf(a).getNextStartedActivityForResult();
		assertEquals("com.android.camera.action.CROP", crop.intent.getAction());
		assertNotNull(crop.intent.getParcelableExtra("data"));
		// Until the crop returns, ImgUtils holds no portrait for TSN.
		assertNull(ImgUtils.getLocalImage("portrait", TSN));
		shadowOf(a).receiveResult(crop.intent, Activity.RESULT_OK, new Intent().putExtra("data", photo(Color.BLUE)));
		assertPortrait(a, Color.BLUE);
		assertPortrait(openUserInfo(), Color.BLUE);
	}

	// Guardians: numbers and stored names load; clear works only in edit mode; save sends both groups and keeps names.
	@Test
	public void guardiansLoadEditClearAndSave() {
		// Names live in the "options" preferences. guardian1..3 fill slots 1-3, and whitelist3
		// fills txt_name6, so whitelistN fills slot N+3.
		options().edit().putString("guardian1", "爸爸").putString("whitelist3", "外婆").commit();
		Activity a = openGuardians();
		assertEquals(List.of("13912345678", "13812345678", "13712345678", "13612345678", "13512345678", "13412345678"),
				phones(a));
		assertEquals("爸爸", text(a, R.id.txt_name1));
		assertEquals("外婆", text(a, R.id.txt_name6));
		// Outside edit mode the clear button does nothing: slot 2 keeps its number.
		a.findViewById(R.id.btn_close2).performClick();
		assertEquals("13812345678", text(a, R.id.txt_phone2));
		a.findViewById(R.id.tv_action).performClick();
		// In edit mode slots 2 and 4 are cleared, one in each group of three.
		a.findViewById(R.id.btn_close2).performClick();
		a.findViewById(R.id.btn_close4).performClick();
		((TextView) a.findViewById(R.id.txt_name3)).setText("妈妈");
		((TextView) a.findViewById(R.id.txt_phone3)).setText("15012345678");
		a.findViewById(R.id.btn_save).performClick();
		// Slots 1-3 go out as NewsSOSPhone and slots 4-6 as SetWhiteList. The test waits for both,
		// and containsAll leaves their order open.
		AppDriver.waitFor(() -> stub.commands(TSN).size() == 2);
		assertTrue(stub.commands(TSN).containsAll(List.of("NewsSOSPhone", "SetWhiteList")));
		// The name typed for slot 3 is written to guardian3 on save.
		assertEquals("妈妈", options().getString("guardian3", null));
		Activity again = openGuardians();
		// Cleared slots reload empty, and their names are gone too, while untouched names stay.
		assertEquals(List.of("13912345678", "", "15012345678", "", "13512345678", "13412345678"), phones(again));
		assertEquals(List.of("爸爸", "", "妈妈", "", "", "外婆"), names(again));
	}

	// Guardians rule: a group without a valid number is refused and only the other group is sent.
	@Test
	public void guardiansGroupWithoutValidNumberIsNotSent() {
		Activity a = openGuardians();
		a.findViewById(R.id.tv_action).performClick();
		// Slots 1 and 2 are cleared and slot 3 gets a five-digit number, so the first group has no
		// valid number.
		a.findViewById(R.id.btn_close1).performClick();
		a.findViewById(R.id.btn_close2).performClick();
		((TextView) a.findViewById(R.id.txt_phone3)).setText("12345");
		a.findViewById(R.id.btn_save).performClick();
		AppDriver.waitForToast("设置成功");
		assertEquals(List.of("SetWhiteList"), stub.commands(TSN));
		// The refused group is never posted, and a toast says at least one guardian is required.
		assertEquals(0, stub.requestCount("NewsSOSPhone"));
		assertTrue(ShadowToast.showedToast(a.getString(R.string.required_one_guardian_lessest)));
	}

	/**
	 * The gender field is empty until the member reply arrives, so a non-empty value marks the
	 * load as done.
	 */
	private Activity openUserInfo() {
		Activity a = Robolectric.buildActivity(UserInfoActivity.class).setup().get();
		AppDriver.waitFor(() -> text(a, R.id.tv_gender).length() > 0);
		return a;
	}

	private Activity openGuardians() {
		Activity a = Robolectric.buildActivity(GuardianActivity.class).setup().get();
		// Both the first and the last phone field must be filled, because the two groups load
		// separately.
		AppDriver.waitFor(() -> text(a, R.id.txt_phone1).length() > 0 && text(a, R.id.txt_phone6).length() > 0);
		return a;
	}

	/**
	 * A fixed half-second pause run through AppDriver.waitFor, so whatever that loop services
	 * while polling keeps running.
	 */
	private static void settle() {
		long until = System.currentTimeMillis() + 500;
		AppDriver.waitFor(() -> System.currentTimeMillis() > until);
	}

	/**
	 * Clicks a numeric field, sets its NumberPicker popup to value, saves, and checks that the
	 * field now shows the value.
	 */
	private static void pick(Activity a, int field, int value) {
		a.findViewById(field).performClick();
		NumberPicker np = latestPopup().getContentView().findViewById(R.id.numberpicker);
		int old = np.getValue();
		// NumberPicker.setValue does not notify listeners, so the change listener is called by
		// hand with the old and new values.
		np.setValue(value);
		shadowOf(np).getOnValueChangeListener().onValueChange(np, old, value);
		// The popup is still the latest one, so the same lookup reaches its save button.
		latestPopup().getContentView().findViewById(R.id.btn_save).performClick();
		assertEquals(String.valueOf(value), text(a, field));
	}

	/**
	 * Returns the most recent popup of the whole application, so it must be called right after the
	 * click that opened it.
	 */
	private static PopupWindow latestPopup() {
		return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
	}

	/**
	 * Fills the bitmap with a single colour, so any pixel identifies which photo is shown.
	 */
	private static Bitmap photo(int color) {
		Bitmap b = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
		b.eraseColor(color);
		return b;
	}

	/**
	 * A 40x30 size and the colour at the centre pixel (20,15) show that the view holds that exact
	 * bitmap, unscaled.
	 */
	private static void assertPortrait(Activity a, int color) {
		Bitmap shown = ((BitmapDrawable) ((ImageView) a.findViewById(R.id.img_portrait)).getDrawable()).getBitmap();
		assertEquals(40, shown.getWidth());
		assertEquals(30, shown.getHeight());
		assertEquals(color, shown.getPixel(20, 15));
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	private static List<String> phones(Activity a) {
		return fields(a, R.id.txt_phone1, R.id.txt_phone2, R.id.txt_phone3, R.id.txt_phone4, R.id.txt_phone5, R.id.txt_phone6);
	}

	private static List<String> names(Activity a) {
		return fields(a, R.id.txt_name1, R.id.txt_name2, R.id.txt_name3, R.id.txt_name4, R.id.txt_name5, R.id.txt_name6);
	}

	/**
	 * Reads the fields in the order the ids are given, so phones and names line up slot by slot.
	 */
	private static List<String> fields(Activity a, int... ids) {
		List<String> out = new ArrayList<String>();
		for (int id : ids) {
			out.add(text(a, id));
		}
		return out;
	}

	/**
	 * The same preferences file the guardian screen reads its names from, as
	 * guardiansLoadEditClearAndSave shows.
	 */
	private static SharedPreferences options() {
		return RuntimeEnvironment.getApplication().getSharedPreferences("options", Context.MODE_PRIVATE);
	}
}
