/*
 * Drives the login and register screens under Robolectric. type fills the username and password
 * fields, and results are read from toasts, started intents, MyApp and the options preferences. A
 * successful sign-in is detected by peeking at the next started activity while waiting; that
 * intent is then consumed for the class check. The stub's UserLoginStr and UserRegister counts
 * prove that rejected input never reaches the service. register returns the toast that its click
 * raised, or null when none appeared, so each validation case is one call.
 */
package com.fenvoro.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;

import com.fenvoro.android.ui.HomeActivity;
import com.fenvoro.android.ui.LoginActivity;
import com.fenvoro.android.utils.TypeTextAnimation;
import com.fenvoro.android.ui.RegisterActivity;
import com.jalravik.android.R;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import watchstub.WatchServiceStub;

@RunWith(RobolectricTestRunner.class)
public class LoginTest {

	/**
	 * Signs in with 123456. The stub already knows this account, so registering it again is
	 * refused.
	 */
	private static final String ACCOUNT = "860000000000001";

	private WatchServiceStub service;

	@Before
	public void setUp() {
		service = AppDriver.service();
	}

	// Sign-in through the layout's button: waiting texts, 登录成功 → MyApp, account remembered without password, Home opens.
	@Test
	public void signInThroughButtonOpensHome() {
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		Button button = login.findViewById(R.id.btn_login);
		List<String> shown = new ArrayList<String>();
		// Records every text the button shows, so the waiting text can still be checked after the
		// button has gone back to its login label.
		button.addTextChangedListener(new TextWatcher() {
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			public void afterTextChanged(Editable s) {
				shown.add(s.toString());
			}
		});
		type(login, ACCOUNT, "123456");
		button.performClick();
		// The button is disabled while the sign-in request is outstanding.
		assertFalse(button.isEnabled());
		AppDriver.waitFor(() -> shadowOf(login).peekNextStartedActivity() != null);
		assertEquals(HomeActivity.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
		assertTrue(shown.toString(), shown.contains("登录中"));
		assertEquals("登录", button.getText().toString());
		assertTrue(button.isEnabled());
		assertEquals(ACCOUNT, MyApp.getInstance().getTsn());
		assertEquals("123456", MyApp.getInstance().getPwd());
		assertEquals(ACCOUNT, prefs().getString("tsn", null));
		// With the box unticked, the account is stored but the password is saved as an empty
		// string and autologin as false.
		assertEquals("", prefs().getString("pwd", null));
		assertFalse(prefs().getBoolean("autologin", true));
		// A separate animation on the same button shows that a start after a stop still writes its
		// text.
		TypeTextAnimation again = new TypeTextAnimation(button, "登录", new String[] { "再来" });
		again.startAnimation();
		again.stopAnimation();
		again.startAnimation();
		AppDriver.waitFor(() -> shown.contains("再来"));
		again.stopAnimation();
	}

	// A wrong password: the service's reply is shown, nothing is stored, Home does not open.
	@Test
	public void wrongPasswordShowsReply() {
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		type(login, ACCOUNT, "000000");
		login.findViewById(R.id.btn_login).performClick();
		AppDriver.waitForToast("用户名或密码错误");
		assertNull(shadowOf(login).getNextStartedActivity());
		// A failed sign-in leaves MyApp's tsn null and stores no tsn in preferences.
		assertNull(MyApp.getInstance().getTsn());
		assertFalse(prefs().contains("tsn"));
		assertTrue(login.findViewById(R.id.btn_login).isEnabled());
	}

	// An empty account or password asks for both and sends nothing.
	@Test
	public void emptyFieldSendsNothing() {
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		String ask = login.getString(R.string.input_usernameorpwd);
		// Either empty field gives the same prompt. The toast count of 2 proves the second prompt
		// was raised again rather than left over.
		type(login, ACCOUNT, "");
		login.findViewById(R.id.btn_login).performClick();
		assertEquals(ask, ShadowToast.getTextOfLatestToast());
		type(login, "", "123456");
		login.findViewById(R.id.btn_login).performClick();
		assertEquals(2, ShadowToast.shownToastCount());
		assertEquals(ask, ShadowToast.getTextOfLatestToast());
		// Gives pending work a turn before confirming that no login request was sent.
		AppDriver.waitFor(() -> true);
		assertEquals(0, service.requestCount("UserLoginStr"));
		assertNull(shadowOf(login).getNextStartedActivity());
	}

	// Done on the password field signs in; with the box ticked the password and auto sign-in are remembered.
	@Test
	public void doneOnPasswordSignsInAndRemembersWhenTicked() {
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		((CheckBox) login.findViewById(R.id.ckb_remenber_password)).performClick();
		// The box was ticked first, so after success the password and autologin true are saved.
		type(login, ACCOUNT, "123456");
		((EditText) login.findViewById(R.id.txt_password)).onEditorAction(EditorInfo.IME_ACTION_DONE);
		// Done on the password field takes the same sign-in path as the button.
		AppDriver.waitFor(() -> shadowOf(login).peekNextStartedActivity() != null);
		assertEquals(HomeActivity.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
		assertEquals(ACCOUNT, prefs().getString("tsn", null));
		assertEquals("123456", prefs().getString("pwd", null));
		assertTrue(prefs().getBoolean("autologin", false));
	}

	// A remembered account signs in on start only with auto sign-in; the EXIT extra finishes the screen.
	@Test
	public void rememberedAccountAutoSignInAndExit() {
		// Remembered account without auto sign-in: the name is prefilled, the box is unticked and
		// no sign-in starts.
		prefs().edit().putString("tsn", ACCOUNT).putString("pwd", "").putBoolean("autologin", false).commit();
		LoginActivity plain = Robolectric.buildActivity(LoginActivity.class).setup().get();
		assertEquals(ACCOUNT, ((EditText) plain.findViewById(R.id.txt_username)).getText().toString());
		assertFalse(((CheckBox) plain.findViewById(R.id.ckb_remenber_password)).isChecked());

		// With a password and autologin true, a new screen ticks the box and signs in on its own.
		prefs().edit().putString("pwd", "123456").putBoolean("autologin", true).commit();
		LoginActivity auto = Robolectric.buildActivity(LoginActivity.class).setup().get();
		assertTrue(((CheckBox) auto.findViewById(R.id.ckb_remenber_password)).isChecked());
		AppDriver.waitFor(() -> shadowOf(auto).peekNextStartedActivity() != null);
		assertEquals(HomeActivity.class.getName(), shadowOf(auto).getNextStartedActivity().getComponent().getClassName());
		assertEquals(ACCOUNT, MyApp.getInstance().getTsn());

		// EXIT finishes the screen at once. A total of one UserLoginStr shows that only the auto
		// screen signed in, neither the plain one nor the exit one.
		Activity exit = Robolectric.buildActivity(LoginActivity.class, new Intent().putExtra("EXIT", true)).setup().get();
		assertTrue(exit.isFinishing());
		AppDriver.waitFor(() -> true);
		assertEquals(1, service.requestCount("UserLoginStr"));
	}

	// The forgot-password link shows its toast.
	@Test
	public void forgotPasswordShowsToast() {
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		login.findViewById(R.id.tv_forgotpwd).performClick();
		assertEquals("请后台提供忘记密码接口或相应的功能说明", ShadowToast.getTextOfLatestToast());
	}

	// The register link opens RegisterActivity; a new account is registered, the screen closes and the account signs in.
	@Test
	public void registerThenSignInWithNewAccount() {
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		login.findViewById(R.id.tv_register).performClick();
		Intent next = shadowOf(login).getNextStartedActivity();
		assertEquals(RegisterActivity.class.getName(), next.getComponent().getClassName());
		// RegisterActivity is built from the intent the login screen started, so it receives that
		// intent's extras.
		RegisterActivity register = Robolectric.buildActivity(RegisterActivity.class, next).setup().get();
		register(register, "860000000000009", "abcdef", "abcdef");
		AppDriver.waitForToast("注册成功");
		// Success closes the register screen; the new account then signs in on the first login
		// screen.
		assertTrue(register.isFinishing());

		type(login, "860000000000009", "abcdef");
		login.findViewById(R.id.btn_login).performClick();
		AppDriver.waitFor(() -> shadowOf(login).peekNextStartedActivity() != null);
		assertEquals(HomeActivity.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
		assertEquals("860000000000009", MyApp.getInstance().getTsn());
	}

	// Register's checks (empty, at least 6, equal) send nothing; a refused reply is shown and the screen stays.
	@Test
	public void registerChecksFieldsAndShowsRefusal() {
		RegisterActivity register = Robolectric.buildActivity(RegisterActivity.class).setup().get();
		String ask = register.getString(R.string.input_usernameorpwd);
		// Each rejection comes back as the toast it raised: empty account, empty password, empty
		// confirmation.
		assertEquals(ask, register(register, "", "abcdef", "abcdef"));
		assertEquals(ask, register(register, "860000000000009", "", "abcdef"));
		assertEquals(ask, register(register, "860000000000009", "abcdef", ""));
		// abcde has five characters, one below the required six.
		assertEquals(register.getString(R.string.new_pwd_must_gt6), register(register, "860000000000009", "abcde", "abcde"));
		assertEquals(register.getString(R.string.info_inconformity), register(register, "860000000000009", "abcdef", "abcdeg"));
		AppDriver.waitFor(() -> true);
		// None of the five rejected attempts reached the service.
		assertEquals(0, service.requestCount("UserRegister"));
		assertFalse(register.isFinishing());

		// Valid input for an existing account does reach the service, which refuses it; the screen
		// stays open.
		register(register, ACCOUNT, "abcdef", "abcdef");
		AppDriver.waitForToast("该账号已存在");
		assertFalse(register.isFinishing());
	}

	/**
	 * Both screens use the same username and password ids, so register reuses this to fill them.
	 */
	private static void type(Activity activity, String account, String password) {
		((EditText) activity.findViewById(R.id.txt_username)).setText(account);
		((EditText) activity.findViewById(R.id.txt_password)).setText(password);
	}

	/**
	 * Counts toasts before the click, so an unchanged count returns null instead of an older
	 * toast's text.
	 */
	private static String register(Activity activity, String account, String password, String confirm) {
		int toasts = ShadowToast.shownToastCount();
		type(activity, account, password);
		((EditText) activity.findViewById(R.id.txt_confirm_password)).setText(confirm);
		activity.findViewById(R.id.btn_register).performClick();
		return ShadowToast.shownToastCount() > toasts ? ShadowToast.getTextOfLatestToast() : null;
	}

	/**
	 * Same options file as HomeTest.prefs, kept private here.
	 */
	private static SharedPreferences prefs() {
		return RuntimeEnvironment.getApplication().getSharedPreferences("options", Activity.MODE_PRIVATE);
	}
}
