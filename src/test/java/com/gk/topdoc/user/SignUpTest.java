/*
 * Robolectric tests for the one-page sign-up on RegStepOne. One test makes a full run from the
 * login screen, through the terms popup, to a logged-in home page. The other checks each input
 * with its toast. Checks for a taken name or number run when a field loses focus, so enter moves
 * focus away after typing. toastOnNext clears earlier toasts so that each assertion sees only the
 * message from that click.
 */
package com.gk.topdoc.user;

import static com.gk.topdoc.user.LoginTest.newAccount;
import static com.gk.topdoc.user.LoginTest.savedLogin;
import static com.gk.topdoc.user.LoginTest.unique;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.webkit.WebView;
import android.widget.PopupWindow;

import com.gk.topdoc.user.app.GKApp;
import com.gk.topdoc.user.ui.IndexActivity;
import com.gk.topdoc.user.ui.LoginActivity;
import com.gk.topdoc.user.ui.RegStepOne;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class SignUpTest extends AppTestBase {

	/** Types into a field and leaves it for the password field, as a person moving on would. */
	private static void enter(Activity reg, int id, String text) {
		// Focus goes to the field first, so moving it to reg_pwd afterwards counts as leaving the
		// field.
		reg.findViewById(id).requestFocus();
		type(reg, id, text);
		reg.findViewById(R.id.reg_pwd).requestFocus();
	}

	private static String toastOnNext(Activity reg) {
		// Clearing first means an old message cannot satisfy the assertion when the click shows
		// none.
		ShadowToast.reset();
		click(reg, R.id.reg_btn_next);
		return lastToast();
	}

	@Test
	public void newAccountSignsUpAndIsLoggedIn() throws Exception {
		// The same suffix n goes into both the account name and the 135 number.
		String n = unique(), name = "su" + n;
		LoginActivity login = launch(LoginActivity.class, null);
		click(login, R.id.btn_reg);
		RegStepOne reg = follow(login, RegStepOne.class);
		enter(reg, R.id.reg_username, name);
		enter(reg, R.id.reg_phone_num, "135" + n);
		click(reg, R.id.reg_see_protocol);
		PopupWindow terms = shadowOf(reg.getApplication()).getLatestPopupWindow();
		assertTrue(terms.isShowing());
		WebView page = terms.getContentView().findViewById(R.id.protocol_content);
		// The WebView's URL alone would pass even if the file were absent. Opening the asset
		// checks that protocol.html is really there, since AssetManager.open throws when it is
		// not.
		assertEquals("file:///android_asset/protocol.html", shadowOf(page).getLastLoadedUrl());
		reg.getAssets().open("protocol.html").close();
		terms.getContentView().findViewById(R.id.protocol_btn_close).performClick();
		assertFalse(terms.isShowing());
		type(reg, R.id.reg_pwd, "secret1");
		type(reg, R.id.reg_pwd_confirm, "secret1");
		click(reg, R.id.reg_btn_next);
		// Sign-up ends with the success toast, and only then is the home page followed.
		waitFor(() -> reg.getString(R.string.reg_success).equals(lastToast()));
		follow(reg, IndexActivity.class);
		assertTrue(GKApp.getInstance().isLoginServer());
		assertEquals(name, GKApp.getInstance().getUserBean().account);
		// The name and password must also be stored as the saved login.
		assertArrayEquals(new String[] { name, "secret1" }, savedLogin(reg));
	}

	@Test
	public void entriesAreCheckedWithTheirMessages() {
		String n = unique(), taken = "su" + n;
		newAccount(taken, "135" + n, "secret1");
		String free = unique();
		RegStepOne reg = launch(RegStepOne.class, null);
		// The inputs are checked in turn: empty fields give login_error_1, a name with a hyphen
		// gives login_error_0 and a seven-digit number gives reg_phone_error. A matching 1234
		// pair, and then 12345 against 1234, both give reg_pwd_error.
		assertEquals(reg.getString(R.string.login_error_1), toastOnNext(reg));
		type(reg, R.id.reg_username, "a-b");
		type(reg, R.id.reg_phone_num, "135" + free);
		assertEquals(reg.getString(R.string.login_error_0), toastOnNext(reg));
		type(reg, R.id.reg_username, "su" + free);
		type(reg, R.id.reg_phone_num, "1350000");
		assertEquals(reg.getString(R.string.reg_phone_error), toastOnNext(reg));
		type(reg, R.id.reg_phone_num, "135" + free);
		type(reg, R.id.reg_pwd, "1234");
		type(reg, R.id.reg_pwd_confirm, "1234");
		assertEquals(reg.getString(R.string.reg_pwd_error), toastOnNext(reg));
		type(reg, R.id.reg_pwd, "12345");
		assertEquals(reg.getString(R.string.reg_pwd_error), toastOnNext(reg));
		// Unticking the agreement disables Next. The second click ticks it again for the checks
		// below.
		reg.findViewById(R.id.reg_agree_protocol).performClick();
		assertFalse(reg.findViewById(R.id.reg_btn_next).isEnabled());
		reg.findViewById(R.id.reg_agree_protocol).performClick();

		// a taken phone number, then a taken name, each said on leaving its field and refused
		enter(reg, R.id.reg_phone_num, "135" + n);
		// Leaving the field shows the message by itself, and pressing Next then repeats it and is
		// refused.
		waitFor(() -> reg.getString(R.string.reg_phonenum_exist).equals(lastToast()));
		assertEquals(reg.getString(R.string.reg_phonenum_exist), toastOnNext(reg));
		enter(reg, R.id.reg_username, taken);
		waitFor(() -> reg.getString(R.string.reg_username_exist).equals(lastToast()));
		assertEquals(reg.getString(R.string.reg_username_exist), toastOnNext(reg));
	}
}
