/*
 * Shared helpers for the Robolectric tests. service resets WatchServiceStub and sets up media
 * playback, and signedIn puts credentials into MyApp. The wait methods pump the main looper,
 * because Volley delivers its replies there. settle reads the queue's private in-flight set by
 * reflection, so it depends on the field names requestQueue and mCurrentRequests. texts walks a
 * view tree to check what a screen shows.
 */
package com.fenvoro.android;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.function.BooleanSupplier;

import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import watchstub.WatchServiceStub;

/** What the tests and the start share: the watch service stand-in, sign-in and waiting for replies. */
public final class AppDriver {

	private AppDriver() {
	}

	/** The stand-in with its seed state restored, reached through the JVM's proxy setting. */
	public static WatchServiceStub service() {
		WatchServiceStub stub = WatchServiceStub.shared();
		stub.reset();
		// Every MediaPlayer data source reports 1000 ms of duration and no preparation delay.
		ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(1000, 0));
		return stub;
	}

	/** The state LoginActivity leaves after 登录成功. */
	public static void signedIn(String tsn, String pwd) {
		MyApp.getInstance().setTsn(tsn);
		MyApp.getInstance().setPwd(pwd);
	}

	/** Runs the main looper, where Volley delivers replies, until the condition holds (10 s at most). */
	public static void waitFor(BooleanSupplier condition) {
		// The deadline is checked only after each idle and condition check, so a condition that
		// turns true on the last pass still succeeds.
		long end = System.currentTimeMillis() + 10000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) {
				return;
			}
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("condition not met in time");
			}
			try {
				// The short sleep gives Volley's network threads time to answer before the next
				// idle.
				Thread.sleep(10);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}

	/** Runs the main looper until every request the app sent is answered and delivered. */
	public static void settle() {
		// Volley keeps a request in mCurrentRequests from add until it finishes after delivery, so
		// an empty set means every reply has been handled.
		Set<?> inFlight = ReflectionHelpers.getField(ReflectionHelpers.getField(MyApp.getInstance(), "requestQueue"),
				"mCurrentRequests");
		waitFor(inFlight::isEmpty);
	}

	/** Waits until the latest toast shows the given text. */
	public static void waitForToast(String text) {
		waitFor(() -> text.equals(String.valueOf(ShadowToast.getTextOfLatestToast())));
	}

	/** Every visible text under the view, in layout order. */
	public static List<String> texts(View view) {
		List<String> out = new ArrayList<String>();
		collect(view, out);
		return out;
	}

	private static void collect(View view, List<String> out) {
		// A hidden or gone view is skipped along with all its children.
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof TextView) {
			TextView tv = (TextView) view;
			// An empty field shows its hint.
			CharSequence text = tv.getText().length() > 0 ? tv.getText() : tv.getHint();
			if (text != null && text.length() > 0) {
				out.add(text.toString());
			}
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				collect(group.getChildAt(i), out);
			}
		}
	}
}
