/*
 * Tests the forgot-password flow against the stub server: phone entry, code entry, then the new
 * password. Accounts are made with LoginTest's helpers and codes are read from SmsGateway. One
 * test follows the success path, with the code filled in from a simulated incoming SMS, and then
 * checks that the old password no longer works. The other test checks each refusal along the way.
 */
package com.gk.topdoc.user;

import static com.gk.topdoc.user.LoginTest.logIn;
import static com.gk.topdoc.user.LoginTest.newAccount;
import static com.gk.topdoc.user.LoginTest.savedLogin;
import static com.gk.topdoc.user.LoginTest.unique;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

import com.gk.topdoc.user.app.GKApp;
import com.gk.topdoc.user.ui.ForgetModifyPwd;
import com.gk.topdoc.user.ui.ForgetPwdStepOne;
import com.gk.topdoc.user.ui.IndexActivity;
import com.gk.topdoc.user.ui.LoginActivity;
import com.gk.topdoc.user.ui.RegStepTwo;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.time.Duration;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import stubserver.SmsGateway;

public class ForgotPasswordTest extends AppTestBase {

	/** Asks for a code for the phone number and goes on to the code screen. */
	private static RegStepTwo askCode(String phone) {
		ForgetPwdStepOne one = launch(ForgetPwdStepOne.class, null);
		type(one, R.id.forget_phonenum, phone);
		click(one, R.id.forget_btn_next);
		waitFor(() -> one.getString(R.string.reg_send_msg_success).equals(lastToast()));
		// Moves the fake clock on 2 s before follow() looks for the code screen, so that a delayed
		// start can run.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		return follow(one, RegStepTwo.class);
	}

	/** The code SMS as the phone receives it: a UCS-2 SMS-DELIVER PDU from the service's number. */
	private static Intent sms(String text) {
		String from = "10657563005208";
		ByteArrayOutputStream pdu = new ByteArrayOutputStream();
		pdu.write(0); // no SMSC
		pdu.write(4); // SMS-DELIVER
		// The address length counts digits, not bytes.
		pdu.write(from.length());
		pdu.write(0x81);
		for (int i = 0; i < from.length(); i += 2) {
			// Packs two digits into each byte with the second digit in the high nibble, so "10"
			// becomes 0x01; the loop needs an even digit count, and the 14 digits here give 7
			// bytes.
			pdu.write((from.charAt(i + 1) - '0') << 4 | (from.charAt(i) - '0'));
		}
		byte[] head = { 0, 8, 0x52, 0x10, 0x11, 0x12, 0, 0, 0 }; // PID, UCS-2, time stamp
		pdu.write(head, 0, head.length);
		// UCS-2 user data is the text as big-endian UTF-16, and its one length byte counts octets,
		// two for each of these characters.
		byte[] body = text.getBytes(StandardCharsets.UTF_16BE);
		pdu.write(body.length);
		pdu.write(body, 0, body.length);
		return new Intent("android.provider.Telephony.SMS_RECEIVED").putExtra("pdus", new Object[] { pdu.toByteArray() });
	}

	@Test
	public void newPasswordReplacesTheOldAndLogsIn() {
		String n = unique(), name = "fp" + n, phone = "135" + n;
		newAccount(name, phone, "old123");
		RegStepTwo two = askCode(phone);
		String code = SmsGateway.lastCode(phone);
		two.sendBroadcast(sms("【名医在线】找回密码验证码" + code + "，5分钟内有效。"));
		// The app is expected to pull the code out of the SMS text and put it into the field by
		// itself.
		waitFor(() -> code.equals(((EditText) two.findViewById(R.id.reg_verify_code)).getText().toString()));
		click(two, R.id.reg_submit);
		ForgetModifyPwd set = follow(two, ForgetModifyPwd.class);
		type(set, R.id.forget_input_pwd, "new123");
		type(set, R.id.forget_input_pwd_again, "new123");
		click(set, R.id.forget_btn_submit);
		waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)); // the success note stays a second before the log-in
		waitFor(() -> set.getString(R.string.login_success).equals(lastToast()));
		follow(set, IndexActivity.class);
		assertTrue(GKApp.getInstance().isLoginServer());
		// The saved log-in must now hold the new password.
		assertArrayEquals(new String[] { name, "new123" }, savedLogin(set));

		LoginActivity login = launch(LoginActivity.class, null);
		logIn(login, name, "old123");
		waitFor(() -> "用户名或密码错误".equals(lastToast()));
	}

	@Test
	public void unknownNumberWrongCodeAndUnequalPasswordsAreRefused() {
		ForgetPwdStepOne one = launch(ForgetPwdStepOne.class, null);
		// A fresh unique number that belongs to no account is refused by the server.
		type(one, R.id.forget_phonenum, "135" + unique());
		click(one, R.id.forget_btn_next);
		waitFor(() -> "该用户不存在".equals(lastToast()));

		String n = unique(), phone = "135" + n;
		newAccount("fp" + n, phone, "old123");
		RegStepTwo two = askCode(phone);
		String first = SmsGateway.lastCode(phone);
		assertFalse(two.findViewById(R.id.reg_regain_verifyCode).isEnabled());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
		click(two, R.id.reg_regain_verifyCode);
		// Waits until the gateway holds a code that differs from the first one.
		waitFor(() -> !first.equals(SmsGateway.lastCode(phone)));
		// The superseded code is let through to the next screen, since it is checked only at the
		// final submit, where it is refused.
		type(two, R.id.reg_verify_code, first);
		click(two, R.id.reg_submit);
		ForgetModifyPwd set = follow(two, ForgetModifyPwd.class);
		type(set, R.id.forget_input_pwd, "new123");
		type(set, R.id.forget_input_pwd_again, "new124");
		click(set, R.id.forget_btn_submit);
		// Unequal passwords are refused locally before any request is sent.
		assertEquals(set.getString(R.string.modify_pwd_error), lastToast());
		type(set, R.id.forget_input_pwd_again, "new123");
		click(set, R.id.forget_btn_submit);
		waitFor(() -> "验证码错误".equals(lastToast()));
		assertFalse(GKApp.getInstance().isLoginServer());
	}
}
