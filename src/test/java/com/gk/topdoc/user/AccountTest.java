/*
 * Drives the personal centre and each screen it opens under Robolectric, using the account,
 * password and phone that the base class provides, against the stub server. Each step clicks a
 * view with click(), launches whatever screen was started with follow(), and then uses waitFor()
 * to spin the main looper until the app's worker-thread requests have landed. Data is set up
 * either through api(), which uses the app's own client, or through the server's helpers. Results
 * are checked both on screen (texts, toasts, adapter counts) and by reading the stored data back
 * from the server.
 */
package com.gk.topdoc.user;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.RadioButton;

import com.gk.topdoc.user.ui.AboutActivity;
import com.gk.topdoc.user.ui.CasesListActivity;
import com.gk.topdoc.user.ui.ConsultListActivity;
import com.gk.topdoc.user.ui.DocsIndexActivity;
import com.gk.topdoc.user.ui.FeedbackActivity;
import com.gk.topdoc.user.ui.HistoryDocsOfConsultActivity;
import com.gk.topdoc.user.ui.ModifypasswdActivity;
import com.gk.topdoc.user.ui.PersonalActivity;
import com.gk.topdoc.user.ui.PersonalinfoSettingsActivity;
import com.gk.topdoc.user.ui.ResetphonenumFirstActivity;
import com.gk.topdoc.user.ui.ResetphonenumSecondActivity;

import java.io.File;
import java.time.Duration;
import java.util.Date;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import stubserver.SmsGateway;

/** The personal centre and the screens it opens. */
public class AccountTest extends LoggedInTest {

	@Test
	public void centreShowsNewAnswersAndOpensListsAndPastDoctors() throws Exception {
		int last = 0;
		// Makes one online consult with each of doctors 1 to 11 and keeps the id of the last one,
		// so 11 distinct doctors show up later in the past-doctors grid.
		for (int doc = 1; doc <= 11; doc++) {
			last = api("useronline", "create", "docid", "" + doc, "itemtype", "1", "content", "我想咨询血糖的问题")
					.getJSONObject("case").getInt("id");
			Thread.sleep(2);
		}
		// Only the last case, the one with doctor 11, is paid and answered, and that answer is
		// what the centre's new-answer marker must show.
		server.markPaid(1, last);
		server.doctorAnswer(last, "请先复查空腹血糖");
		PersonalActivity me = launch(PersonalActivity.class, null);
		// The marker is set only after the centre's own request returns on a worker thread, so it
		// is polled rather than checked at once.
		waitFor(() -> visible(me, R.id.new_online));

		click(me, R.id.per_online_history);
		ConsultListActivity online = follow(me, ConsultListActivity.class);
		ListView consults = online.findViewById(R.id.consult_list);
		// The adapter stays null until the list response arrives, so the null check must come
		// before the count.
		waitFor(() -> consults.getAdapter() != null && consults.getAdapter().getCount() == 12);
		// The phone-history screen is only checked to open; follow() throws if any other activity
		// was started.
		click(me, R.id.per_phone_history);
		follow(me, CasesListActivity.class);

		click(me, R.id.per_expert_history);
		HistoryDocsOfConsultActivity past = follow(me, HistoryDocsOfConsultActivity.class);
		GridView grid = past.findViewById(R.id.result_grid);
		// The 11 doctors come in pages: the first holds 10, and the pull-up below must load the
		// 11th.
		waitFor(() -> grid.getAdapter() != null && grid.getCount() == 10);
		grid.setSelection(9); // scrolled to the end
		pullUp(past.findViewById(R.id.main_pull_refresh_gridview));
		waitFor(() -> grid.getCount() == 11);
		// The assertion below expects doctor 11, the most recently consulted, at position 0, so
		// the grid is ordered newest first.
		grid.performItemClick(null, 0, 0);
		DocsIndexActivity doctor = follow(past, DocsIndexActivity.class);
		assertEquals(11, doctor.getIntent().getIntExtra("doctorid", 0));
	}

	@Test
	public void profileNeedsBirthdayAndSavesGenderBirthdayAndHeadPicture() throws Exception {
		PersonalActivity me = launch(PersonalActivity.class, null);
		click(me, R.id.per_modify_info);
		PersonalinfoSettingsActivity info = follow(me, PersonalinfoSettingsActivity.class);
		waitFor(() -> text(info, R.id.name_txt).equals(account));
		// Male is preselected for this account.
		assertTrue(((RadioButton) info.findViewById(R.id.radio_mail)).isChecked());
		// Saving with no birthday is refused with a toast before any request is sent, so no wait
		// is needed.
		click(info, R.id.btn_right);
		assertEquals(info.getString(R.string.dlg_info_not_complete), lastToast());

		info.findViewById(R.id.radio_fe_mail).performClick();
		click(info, R.id.birth_view);
		DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
		// DatePicker months are zero-based, so 4 is May, which matches the text checked below.
		picker.updateDate(1980, 4, 20);
		picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// A condition that is already true just idles the main looper once, so the date picker's
		// posted update can run.
		waitFor(() -> true);
		assertEquals("1980年5月20日", text(info, R.id.birth_txt));

		click(info, R.id.change_head_btn);
		dialogClick(R.id.btn_01);
		Intent camera = shadowOf(info).getNextStartedActivity();
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
		// photo() receives the output URI the app asked the camera to write to, before the capture
		// result is delivered as RESULT_OK.
		photo(info, (Uri) camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT));
		shadowOf(info).receiveResult(camera, Activity.RESULT_OK, null);
		click(info, R.id.change_head_btn);
		dialogClick(R.id.btn_02);
		Intent gallery = shadowOf(info).getNextStartedActivity();
		// This gallery result is expected to fail with the get-picture error toast; the later
		// non-empty portrait URL shows that the camera picture is still the one saved.
		shadowOf(info).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://com.android.providers.media.documents/document/image%3A1")));
		assertEquals(info.getString(R.string.dlg_get_pic_err), lastToast());
		click(info, R.id.btn_right);
		waitFor(() -> "保存成功！".equals(lastToast()));

		JSONObject saved = api("userpersonal", "getpersonalinfo").getJSONObject("userinfo");
		assertEquals(2, saved.getInt("gender"));
		// new Date(80, 4, 20) is local midnight of 20 May 1980 (years counted from 1900, months
		// from 0), so the stored birthday must be that instant in milliseconds; gender 2 matches
		// the radio_fe_mail button chosen above.
		assertEquals(new Date(80, 4, 20).getTime(), saved.getLong("birthday"));
		assertFalse(saved.getString("portraiturl").isEmpty());
		// A fresh launch reads the profile back from the server rather than reusing the first
		// screen's state.
		PersonalinfoSettingsActivity again = launch(PersonalinfoSettingsActivity.class, null);
		waitFor(() -> text(again, R.id.birth_txt).equals("1980年5月20日"));
		assertTrue(((RadioButton) again.findViewById(R.id.radio_fe_mail)).isChecked());
	}

	@Test
	public void passwordChangeRefusesEmptyMismatchedAndWrongOld() {
		PersonalActivity me = launch(PersonalActivity.class, null);
		click(me, R.id.per_modify_pwd);
		ModifypasswdActivity pwd = follow(me, ModifypasswdActivity.class);
		// Records the current toast so the check after submit can show that no new toast appeared.
		String before = lastToast();
		type(pwd, R.id.new_pwd_edit, "newpass2");
		type(pwd, R.id.re_new_pwd_edit, "newpass2");
		// With the old password left empty, submit neither sends a request nor shows a toast.
		click(pwd, R.id.submit_btn);
		assertEquals(before, lastToast());
		type(pwd, R.id.org_pwd_edit, "wrongold");
		click(pwd, R.id.submit_btn);
		// A wrong old password passes the local checks and is refused only by the server, hence
		// the wait.
		waitFor(() -> "原密码错误".equals(lastToast()));
		type(pwd, R.id.org_pwd_edit, password);
		type(pwd, R.id.re_new_pwd_edit, "newpass3");
		click(pwd, R.id.submit_btn);
		// Unequal new passwords are refused locally and at once.
		assertEquals(pwd.getString(R.string.dlg_dif_pwd), lastToast());
		type(pwd, R.id.re_new_pwd_edit, "newpass2");
		click(pwd, R.id.submit_btn);
		waitFor(() -> pwd.getString(R.string.dlg_submit_success).equals(lastToast()));

		// After the change the old password must fail with error code 5 and the new one must log
		// in with code 0.
		assertEquals(5, api("userpersonal", "login", "account", account, "passwd", password)
				.optJSONObject("result").optInt("errorcode"));
		assertEquals(0, api("userpersonal", "login", "account", account, "passwd", "newpass2")
				.optJSONObject("result").optInt("errorcode"));
	}

	@Test
	public void phoneNumberChangedWithSmsCode() throws Exception {
		// Replaces the first three digits with 139 and keeps the rest, so the number keeps its
		// length; it equals the old one only if that already began with 139.
		String newPhone = "139" + phone.substring(3);
		PersonalActivity me = launch(PersonalActivity.class, null);
		click(me, R.id.per_modify_phone);
		ResetphonenumFirstActivity first = follow(me, ResetphonenumFirstActivity.class);
		type(first, R.id.phone_edit, "12345");
		click(first, R.id.next_btn);
		// A five-digit number is refused locally.
		assertEquals(first.getString(R.string.dlg_phone_num_err), lastToast());
		type(first, R.id.phone_edit, newPhone);
		click(first, R.id.next_btn);
		waitFor(() -> shadowOf(first).peekNextStartedActivity() != null);
		ResetphonenumSecondActivity second = follow(first, ResetphonenumSecondActivity.class);
		// The pattern accepts a single digit or 50 to 59, so it covers a countdown that has just
		// started from about 60 seconds.
		assertTrue(text(second, R.id.time_txt).matches("5?[0-9]秒后可重新获取"));
		assertFalse(second.findViewById(R.id.get_code_btn).isEnabled());
		// Moving the fake clock 61 seconds carries it past the countdown, so the resend button
		// turns on again.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
		assertTrue(second.findViewById(R.id.get_code_btn).isEnabled());
		// The first code is saved before resending; it must be refused below, which shows that the
		// resend replaced it.
		String sent = SmsGateway.lastCode(newPhone);
		click(second, R.id.get_code_btn);
		waitFor(() -> !second.findViewById(R.id.get_code_btn).isEnabled());

		click(second, R.id.valide_btn);
		assertEquals(second.getString(R.string.dlg_input_valid_code), lastToast());
		type(second, R.id.valide_code_edit, sent);
		click(second, R.id.valide_btn);
		waitFor(() -> "验证码错误".equals(lastToast()));
		// Reads the gateway again to get the code from the resend.
		type(second, R.id.valide_code_edit, SmsGateway.lastCode(newPhone));
		click(second, R.id.valide_btn);
		waitFor(second::isFinishing);
		assertEquals(second.getString(R.string.dlg_reset_success), lastToast());
		// On success the screen finishes and returns to the personal centre.
		assertEquals(PersonalActivity.class.getName(), shadowOf(second).getNextStartedActivity().getComponent().getClassName());
		assertEquals(newPhone, api("userpersonal", "getpersonalinfo").getJSONObject("userinfo").getString("phonenum"));
	}

	@Test
	public void aboutShowsVersionRatesTakesFeedbackAndClearsCache() throws Exception {
		PersonalActivity me = launch(PersonalActivity.class, null);
		click(me, R.id.per_about_app);
		AboutActivity about = follow(me, AboutActivity.class);
		assertEquals("v1.0", text(about, R.id.ver_txt));

		click(about, R.id.pf_view);
		Intent market = shadowOf(about).getNextStartedActivity();
		assertEquals("market://details?id=com.gk.topdoc.user", market.getDataString());

		click(about, R.id.feedback_view);
		FeedbackActivity feedback = follow(about, FeedbackActivity.class);
		click(feedback, R.id.submit_btn);
		assertEquals(feedback.getString(R.string.dlg_words_input_warning), lastToast());
		type(feedback, R.id.content_edit, "太短了");
		click(feedback, R.id.submit_btn);
		assertEquals(feedback.getString(R.string.dlg_words_num_min), lastToast());
		// Builds 501 copies of one character, one more than the largest length the form accepts.
		type(feedback, R.id.content_edit, new String(new char[501]).replace('\0', '长'));
		click(feedback, R.id.submit_btn);
		assertEquals(feedback.getString(R.string.dlg_words_num_max), lastToast());
		type(feedback, R.id.content_edit, "希望能增加夜间电话咨询的时段");
		click(feedback, R.id.submit_btn);
		waitFor(feedback::isFinishing);
		assertEquals("[希望能增加夜间电话咨询的时段]", server.feedbackOf(account).toString());

		// Creates one empty directory and one empty file under gk; clearing the cache must remove
		// gk itself and report a count of 2.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		File gk = new File(Environment.getExternalStorageDirectory(), "gk");
		new File(gk, "temp").mkdirs();
		new File(gk, "a.txt").createNewFile();
		click(about, R.id.clear_cache_view);
		dialogClick(R.id.sure_btn);
		assertEquals("共清理了2个文件", lastToast());
		assertFalse(gk.exists());
	}

	/** A finger dragged up from the bottom of the view, once it has been laid out. */
	private static void pullUp(View v) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		long t = SystemClock.uptimeMillis();
		// All events share one timestamp: a down at y 400, twenty moves from 380 to 0 in steps of
		// 20, then an up at 0, which makes a 400 px upward drag.
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 400, 0));
		for (int y = 380; y >= 0; y -= 20) {
			v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 100, y, 0));
		}
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 100, 0, 0));
		// Runs the main looper once so that the load started by the gesture can be posted.
		waitFor(() -> true);
	}
}
