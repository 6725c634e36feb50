/*
 * Checks that the app starts at the login screen. It resolves the launcher intent through the
 * package manager instead of naming the activity, so a manifest change that moves the launcher
 * fails the test. The activity is built from the resolved class name, and then its two fields and
 * button must be visible with their hints and label shown.
 */
package com.fenvoro.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.view.View;

import com.fenvoro.android.ui.LoginActivity;
import com.jalravik.android.R;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

	// Build and start: the manifest's launcher is LoginActivity, showing account, password and login.
	@Test
	public void launcherIsLoginWithItsFields() throws Exception {
		// Called for its reset of the shared service state before any activity is created.
		AppDriver.service();
		Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setPackage(RuntimeEnvironment.getApplication().getPackageName());
		ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(launcher, 0);
		assertEquals(LoginActivity.class.getName(), info.activityInfo.name);
		Activity activity = Robolectric.buildActivity(Class.forName(info.activityInfo.name).asSubclass(Activity.class), launcher)
				.setup().get();
		for (int id : new int[] { R.id.txt_username, R.id.txt_password, R.id.btn_login }) {
			assertEquals(View.VISIBLE, activity.findViewById(id).getVisibility());
		}
		List<String> texts = AppDriver.texts(activity.getWindow().getDecorView());
		// The list itself is the failure message, so a miss prints every visible text found.
		assertTrue(texts.toString(), texts.containsAll(List.of(activity.getString(R.string.lbl_username_hint),
				activity.getString(R.string.lbl_password_hint), activity.getString(R.string.login))));
	}
}
