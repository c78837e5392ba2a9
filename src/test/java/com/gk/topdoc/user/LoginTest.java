/*
 * Checks the login screen against the live server: each test registers a fresh account over HTTP,
 * types it into LoginActivity, waits for the screen to finish and then checks GKApp's login flag,
 * its user bean and the last login kept by GkDatabaseHelper. The longest test follows one account
 * through a remembered login on the home screen, a repeat login by SilentLoginService when the
 * screen turns on, and logout. Other tests cover refused input, the screen opened after login for
 * each fromType, and the defaults JsonParseUtil fills in. The package-level helpers are shared
 * with other tests, and LoggedInTest calls logIn.
 */
package com.gk.topdoc.user;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.widget.EditText;


import com.gk.topdoc.user.app.GKApp;
import com.gk.topdoc.user.app.SilentLoginService;
import com.gk.topdoc.user.http.beans.detail.DoctorInfoBean;
import com.gk.topdoc.user.ui.CompleteTelProfileActivity;
import com.gk.topdoc.user.ui.ConsultCreateActivity;
import com.gk.topdoc.user.ui.IndexActivity;
import com.gk.topdoc.user.ui.LoginActivity;
import com.gk.topdoc.user.ui.PersonalActivity;
import com.gk.topdoc.user.utils.GkDatabaseHelper;
import com.gk.topdoc.user.http.beans.detail.UserBean;
import com.gk.topdoc.user.utils.HttpUtils;
import com.gk.topdoc.user.utils.JsonParseUtil;

import java.util.Map;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;

public class LoginTest extends AppTestBase {
	/**
	 * Added to the time so that two calls in the same millisecond still differ; it is static, so
	 * it keeps growing across every test in the JVM.
	 */
	private static int seq;

	/** 8 digits not used before in this JVM: account "x" + it, phone "135" + it. */
	static String unique() {
		// Multiplying the time by 10 leaves one slot per millisecond for seq, and the modulo keeps
		// the low eight digits, which %08d zero-pads. Example: time 123456789012 gives
		// 1234567890120, plus seq 3 gives 1234567890123, and mod 10^8 gives "67890123".
		return String.format("%08d", (System.currentTimeMillis() * 10 + seq++) % 100000000L);
	}

	/** An account made on the server beforehand. */
	static void newAccount(String name, String phone, String pwd) {
		// Map.of rejects null keys and values, so name, phone and pwd must all be non-null.
		String r = HttpUtils.doGet("https://service.clinic.example/g", Map.of("service", "userpersonal",
				"operation", "register", "account", name, "phonenum", phone, "passwd", pwd));
		// Success is read as the substring errorcode 0 in the raw reply; on failure the reply
		// itself becomes the assertion message.
		assertTrue(r, r.contains("\"errorcode\":0"));
	}

	/** The account and password GkDatabaseHelper keeps as the last log-in, or null. */
	static String[] savedLogin(Activity a) {
		// The singleton needs an activity context and an open database at dbNewVersion before
		// getLastLogin can be read, so these steps must stay in this order.
		GkDatabaseHelper db = GkDatabaseHelper.getInstance();
		db.setActivityContext(a);
		db.openDB(GkDatabaseHelper.dbNewVersion);
		return db.getLastLogin();
	}

	/**
	 * Does not wait for anything; callers wait on isFinishing or on a toast, depending on whether
	 * a server reply is involved.
	 */
	static void logIn(LoginActivity login, String name, String pwd) {
		type(login, R.id.user_name_edit, name);
		type(login, R.id.pwd_edit, pwd);
		click(login, R.id.btn_login_confirm);
	}

	@Test
	public void logInIsRememberedRenewedSilentlyAndEndedByLogOut() {
		// The same eight digits make the name, the password and, with the "135" prefix, an
		// eleven-digit phone number.
		String n = unique(), name = "lg" + n, pwd = "pw" + n;
		newAccount(name, "135" + n, pwd);
		GKApp app = GKApp.getInstance();
		LoginActivity login = launch(LoginActivity.class, null);
		logIn(login, name, pwd);
		waitFor(login::isFinishing);
		assertEquals(login.getString(R.string.login_success), lastToast());
		assertTrue(app.isLoginServer());
		assertArrayEquals(new String[] { name, pwd }, savedLogin(login));

		// the next start: the home screen logs in with the saved account
		app.setLoginServer(false);
		app.setUserBean(null);
		IndexActivity home = launch(IndexActivity.class, null);
		waitFor(app::isLoginServer);
		assertEquals(name, app.getUserBean().account);

		// the screen turns on: SilentLoginService, started by GKApp, logs in again
		app.setLoginServer(false);
		// Takes the service intent GKApp started. Starting the service twice, followed by the
		// check for exactly one receiver, shows that a second start does not register a second
		// screen-on receiver.
		Intent service = shadowOf((Application) app).getNextStartedService();
		ServiceController<SilentLoginService> started = Robolectric.buildService(SilentLoginService.class, service)
				.create().startCommand(0, 1).startCommand(0, 2);
		Intent screenOn = new Intent(Intent.ACTION_SCREEN_ON);
		assertEquals(1, shadowOf((Application) app).getReceiversForIntent(screenOn).size());
		app.sendBroadcast(screenOn);
		waitFor(app::isLoginServer);
		// Destroying the service must unregister its receiver, which the zero count below
		// confirms.
		started.destroy();
		assertEquals(0, shadowOf((Application) app).getReceiversForIntent(screenOn).size());

		// log out from the personal page
		click(home, R.id.login_btn);
		PersonalActivity me = follow(home, PersonalActivity.class);
		click(me, R.id.btn_right);
		ShadowDialog.getLatestDialog().findViewById(R.id.dlg_confirm).performClick();
		assertFalse(app.isLoginServer());
		assertNull(app.getUserBean());
		assertNull(savedLogin(me));
		// With the session ended, asking for personal info without an account must now come back
		// with errorcode 2.
		String after = HttpUtils.doGet("https://service.clinic.example/g", Map.of("service", "userpersonal", "operation", "getpersonalinfo"));
		assertTrue(after, after.contains("\"errorcode\":2"));
		home = follow(me, IndexActivity.class);
		click(home, R.id.login_btn);
		login = follow(home, LoginActivity.class);
		// The username field starts empty because logout cleared the saved login.
		assertEquals("", ((EditText) login.findViewById(R.id.user_name_edit)).getText().toString());
	}

	@Test
	public void successRepliesWithoutTheirObjectsFallBack() {
		// Leaves off the closing brace on purpose; each case appends the rest, e.g. ok + "}" gives
		// {"result":{"errorcode":0}}.
		String ok = "{\"result\":{\"errorcode\":0}";
		// A userinfo object with no system part still yields a non-null system whose phone400 is
		// empty.
		assertEquals("", JsonParseUtil.getUserBean(ok + ",\"userinfo\":{\"account\":\"a\"}}").system.phone400);
		UserBean none = JsonParseUtil.getUserBean(ok + "}");
		assertEquals(0, none.errorcode);
		assertEquals("", none.account);
		assertEquals("", JsonParseUtil.getExpressInfo(ok + "}").sendAddr);
	}

	@Test
	public void emptyFieldAndWrongPasswordAreRefused() {
		String n = unique(), name = "lg" + n;
		newAccount(name, "135" + n, "right1");
		LoginActivity login = launch(LoginActivity.class, null);
		// An empty password is refused before any request, so the toast can be checked at once;
		// the wrong password needs the server's reply, hence the waitFor.
		logIn(login, name, "");
		assertEquals(login.getString(R.string.login_error_1), lastToast());
		logIn(login, name, "wrong1");
		waitFor(() -> "用户名或密码错误".equals(lastToast()));
		assertFalse(GKApp.getInstance().isLoginServer());
		assertFalse(login.isFinishing());
	}

	@Test
	public void logInGoesOnToTheConsultItWasOpenedFor() {
		String n = unique(), name = "lg" + n;
		newAccount(name, "135" + n, "right1");
		DoctorInfoBean doctor = new DoctorInfoBean();
		doctor.id = 3;
		// Both arrays are indexed by type - 1: type 1 expects ConsultCreateActivity with the
		// doctor under "bean", and type 2 expects CompleteTelProfileActivity with it under
		// "doctor".
		Class<?>[] next = { ConsultCreateActivity.class, CompleteTelProfileActivity.class };
		String[] key = { "bean", "doctor" };
		for (int type = 1; type <= 2; type++) {
			LoginActivity login = launch(LoginActivity.class,
					new Intent().putExtra("fromType", type).putExtra("bean", doctor));
			logIn(login, name, "right1");
			waitFor(login::isFinishing);
			// getNextStartedActivity consumes the intent, so each pass of the loop reads the
			// activity started by its own login.
			Intent i = shadowOf(login).getNextStartedActivity();
			assertEquals(next[type - 1].getName(), i.getComponent().getClassName());
			assertEquals(3, ((DoctorInfoBean) i.getSerializableExtra(key[type - 1])).id);
		}
	}
}
