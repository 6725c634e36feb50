/*
 * Covers the grow, health, change-password and about screens under Robolectric, each test starting
 * signed in as TSN against the stub from AppDriver. Tests act on views, wait for toasts or request
 * counts, and check screen state, MyApp's stored password and the commands the stub logged. The
 * about tests follow the upgrade check: a download that ends in an install intent for the saved
 * file, a reply showing no newer version, and a cancelled dialog. For the no-newer-version case
 * the stub is restarted from an edited copy of its seed resource, then restored.
 */
package com.fenvoro.android;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.widget.RatingBar;
import android.widget.TextView;

import com.fenvoro.android.ui.AboutActivity;
import com.fenvoro.android.ui.ChangePwdActivity;
import com.fenvoro.android.ui.GrowActivity;
import com.fenvoro.android.ui.HealthActivity;
import com.fenvoro.android.ui.HomeActivity;
import com.fenvoro.android.ui.LoginActivity;
import com.jalravik.android.R;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import watchstub.WatchServiceStub;

@RunWith(RobolectricTestRunner.class)
public class MemberSettingsScreensTest {

	private static final String TSN = "860000000000001";

	private WatchServiceStub stub;

	@Before
	public void setUp() {
		stub = AppDriver.service();
		AppDriver.signedIn(TSN, "123456");
	}

	// Grow: the flower count shows as the rating without posting back; a user change sends SetFlower.
	@Test
	public void growShowsAndSetsFlowers() {
		// Opening shows the stored count of 3 as the rating. The pause then shows that loading
		// posted no SetFlower.
		RatingBar bar = openGrow(3f);
		settle();
		assertEquals(0, stub.requestCount("SetFlower"));
		bar.setRating(5f);
		// setRating reports the change with fromUser false, so the listener is called again with
		// true to act as a user's touch.
		bar.getOnRatingBarChangeListener().onRatingChanged(bar, 5f, true);
		AppDriver.waitForToast("设置成功");
		assertEquals(List.of("SetFlower"), stub.commands(TSN));
		// Reopening must show 5, so the new count was stored by the stub.
		openGrow(5f);
	}

	// Health: each entry shows its toast.
	@Test
	public void healthEntriesShowTheirToasts() {
		Activity a = Robolectric.buildActivity(HealthActivity.class).setup().get();
		int[] ids = { R.id.tv_pedo, R.id.tv_sleep, R.id.tv_heartbeat, R.id.tv_clock };
		// Parallel to ids. Three entries share one message and the clock entry has its own.
		String[] toasts = { "请提供后台接口和功能说明", "请提供后台接口和功能说明", "请提供后台接口和功能说明", "TODO" };
		for (int i = 0; i < ids.length; i++) {
			// Clearing the toast record lets each click be judged by its own toast.
			ShadowToast.reset();
			a.findViewById(ids[i]).performClick();
			assertEquals(toasts[i], ShadowToast.getTextOfLatestToast());
		}
	}

	// Change password: UpdatePassword succeeds, the fields clear and the new password signs in.
	@Test
	public void changePasswordUpdatesAccount() {
		Activity a = Robolectric.buildActivity(ChangePwdActivity.class).setup().get();
		submit(a, "123456", "abcdef", "abcdef");
		AppDriver.waitForToast("更新成功");
		// On success all three fields clear and MyApp keeps the new password.
		assertArrayEquals(new String[] { "", "", "" }, fields(a));
		assertEquals("abcdef", MyApp.getInstance().getPwd());
		Activity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		((TextView) login.findViewById(R.id.txt_username)).setText(TSN);
		((TextView) login.findViewById(R.id.txt_password)).setText("abcdef");
		login.findViewById(R.id.btn_login).performClick();
		// Login is asynchronous, so the test polls until it starts an activity; the next line
		// checks that it is Home.
		AppDriver.waitFor(() -> shadowOf(login).peekNextStartedActivity() != null);
		assertEquals(HomeActivity.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
	}

	// Change password rules: each local check stops the change; a refusal by the service keeps everything.
	@Test
	public void changePasswordChecks() {
		Activity a = Robolectric.buildActivity(ChangePwdActivity.class).setup().get();
		// Each row holds old, new and confirm values plus the name of the expected string
		// resource. Every row fails exactly one check: a blank field, the wrong old password, a
		// three-character password, a mismatched confirm, or a new password equal to the old.
		String[][] cases = { { "", "", "", "old_pwd_required" }, { "123456", "", "", "new_pwd_required" },
				{ "123456", "abcdef", "", "confirm_new_pwd_required" }, { "654321", "abcdef", "abcdef", "old_pwd_incorrect" },
				{ "123456", "abc", "abc", "new_pwd_must_gt6" }, { "123456", "abcdef", "abcdeg", "info_inconformity" },
				{ "123456", "123456", "123456", "newpwd_should_notequal_oldpwd" } };
		for (String[] c : cases) {
			submit(a, c[0], c[1], c[2]);
			// Looks up the resource by the name in the row; c[3] is passed as the assertion
			// message, so a failure names its case.
			int id = a.getResources().getIdentifier(c[3], "string", a.getPackageName());
			assertEquals(c[3], a.getString(id), ShadowToast.getTextOfLatestToast());
		}
		settle();
		assertEquals(0, stub.requestCount("UpdatePassword"));
		// After signing in again with 999999, the local old-password check passes. The service's
		// refusal then shows that a failed update changes neither the fields nor the stored
		// password.
		AppDriver.signedIn(TSN, "999999");
		submit(a, "999999", "abcdef", "abcdef");
		AppDriver.waitForToast("原密码错误");
		assertArrayEquals(new String[] { "999999", "abcdef", "abcdef" }, fields(a));
		assertEquals("999999", MyApp.getInstance().getPwd());
	}

	// About: the manifest version shows; a newer version is downloaded from the service's URL and its install opened.
	@Test
	public void aboutDownloadsAndInstallsNewerVersion() throws Exception {
		Activity a = Robolectric.buildActivity(AboutActivity.class).setup().get();
		assertEquals(a.getString(R.string.app_version) + " V1.0", ((TextView) a.findViewById(R.id.tv_appverion)).getText().toString());
		AlertDialog dialog = askUpgrade(a);
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// The download runs in the background, so the test polls until the install activity has
		// been started.
		AppDriver.waitFor(() -> shadowOf(a).peekNextStartedActivity() != null);
		Intent install = shadowOf(a).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, install.getAction());
		assertEquals("application/vnd.android.package-archive", install.getType());
		// The install data is a file URI. Reading that file back shows the package was written in
		// full to the path the intent names.
		assertEquals("file", install.getData().getScheme());
		assertEquals("PK\3\4 stand-in apk app-2.apk",
				new String(Files.readAllBytes(new File(install.getData().getPath()).toPath()), StandardCharsets.UTF_8));
	}

	// About rules: no newer version gives is_last_app and no dialog; cancelling the dialog downloads nothing.
	@Test
	public void aboutUpgradeAnswers() throws Exception {
		File seed = File.createTempFile("watch-seed", ".json");
		try (InputStream in = WatchServiceStub.class.getResourceAsStream("/watch-seed.json")) {
			String text = new String(in.readAllBytes(), StandardCharsets.UTF_8);
			// latestVersion in the copied seed drops from 2 to 1, so the service offers nothing
			// newer than the V1.0 shown. replaceFirst needs the seed's exact spacing.
			Files.writeString(seed.toPath(), text.replaceFirst("\"latestVersion\": 2", "\"latestVersion\": 1"));
		}
		// The running stub must stop, and the property must be set, before AppDriver.service() is
		// called, so that the new stub reads the edited seed.
		stub.stop();
		System.setProperty("watchstub.seed", seed.getPath());
		try {
			WatchServiceStub older = AppDriver.service();
			Activity a = Robolectric.buildActivity(AboutActivity.class).setup().get();
			// About checks for updates by itself on open; the test waits for that one request and
			// lets its reply settle before clicking.
			AppDriver.waitFor(() -> older.requestCount("ApkCheckUpdate") == 1);
			settle();
			a.findViewById(R.id.btn_get_last_app).performClick();
			assertEquals(a.getString(R.string.is_last_app), ShadowToast.getTextOfLatestToast());
			assertNull(ShadowAlertDialog.getLatestAlertDialog());
		} finally {
			// Whatever happens above, the edited stub is stopped and the property and temp file
			// removed, so later tests use the normal seed.
			AppDriver.service().stop();
			System.clearProperty("watchstub.seed");
			seed.delete();
		}
		// Starts a stub again from the default seed for the cancel case.
		AppDriver.service();
		Activity a = Robolectric.buildActivity(AboutActivity.class).setup().get();
		AlertDialog dialog = askUpgrade(a);
		dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		settle();
		assertFalse(dialog.isShowing());
		// Cancelling closes the dialog and starts no download or install.
		assertNull(shadowOf(a).peekNextStartedActivity());
	}

	private static RatingBar openGrow(float rating) {
		Activity a = Robolectric.buildActivity(GrowActivity.class).setup().get();
		RatingBar bar = a.findViewById(R.id.ratingbar);
		// Exact float comparison holds here because ratings are whole numbers; the wait ends once
		// the loaded count is shown.
		AppDriver.waitFor(() -> bar.getRating() == rating);
		return bar;
	}

	private static AlertDialog askUpgrade(Activity a) {
		// The check reply may still be on its way, so every poll clicks again until a dialog
		// appears.
		AppDriver.waitFor(() -> {
			a.findViewById(R.id.btn_get_last_app).performClick();
			return ShadowAlertDialog.getLatestAlertDialog() != null;
		});
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(a.getString(R.string.upgrade_title), shadowOf(dialog).getTitle().toString());
		return dialog;
	}

	/**
	 * Fills all three password fields, replacing earlier text, then presses save, so the cases can
	 * share one screen.
	 */
	private static void submit(Activity a, String old, String pwd, String confirm) {
		((TextView) a.findViewById(R.id.txt_old_pwd)).setText(old);
		((TextView) a.findViewById(R.id.txt_new_pwd)).setText(pwd);
		((TextView) a.findViewById(R.id.txt_confirm_newpwd)).setText(confirm);
		a.findViewById(R.id.btn_save).performClick();
	}

	private static String[] fields(Activity a) {
		return new String[] { ((TextView) a.findViewById(R.id.txt_old_pwd)).getText().toString(),
				((TextView) a.findViewById(R.id.txt_new_pwd)).getText().toString(),
				((TextView) a.findViewById(R.id.txt_confirm_newpwd)).getText().toString() };
	}

	/**
	 * Half-second pause through AppDriver.waitFor, so that any post still in flight reaches the
	 * stub before its count is read.
	 */
	private static void settle() {
		long until = System.currentTimeMillis() + 500;
		AppDriver.waitFor(() -> System.currentTimeMillis() > until);
	}
}
