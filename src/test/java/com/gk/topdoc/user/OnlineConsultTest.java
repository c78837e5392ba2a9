/*
 * Runs online consultations against the test server: finding a doctor's price, asking, paying,
 * talking by text, voice and image, answers arriving by polling, and the case list with paging and
 * pull-down for older items. The Mic shadow takes the place of MediaRecorder, so a stopped
 * recording leaves a file to upload, and it keeps the latest recorder for state checks. Static
 * helpers build list rows from the adapter, read what a chat bubble shows, open a case and let
 * background requests finish. OnlineActionsTest imports newCase, openCase and rows. Replies come
 * asynchronously, so the tests either poll with waitFor or move the main looper's clock forward.
 */
package com.gk.topdoc.user;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.alipay.android.app.sdk.AliPay;
import com.gk.topdoc.user.ui.ConsultCreateActivity;
import com.gk.topdoc.user.ui.ConsultDetailActivity;
import com.gk.topdoc.user.ui.ConsultListActivity;
import com.gk.topdoc.user.ui.ConsultPayActivity;
import com.gk.topdoc.user.ui.DocsInDepActivity;
import com.gk.topdoc.user.ui.DocsIndexActivity;
import com.gk.topdoc.user.ui.LoginActivity;
import com.gk.topdoc.user.ui.PersonalActivity;
import com.gk.topdoc.user.ui.ShowImageActivity;
import com.gk.topdoc.user.ui.widget.XListView;
import com.gk.topdoc.user.utils.HttpUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.fakes.RoboCursor;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaRecorder;

/** Online consultation: ask a doctor, pay, talk (text, voice, image) and the list of cases. */
@Config(shadows = OnlineConsultTest.Mic.class)
public class OnlineConsultTest extends LoggedInTest {

	/** The host's microphone: the clip it records is in the output file when recording stops. */
	@Implements(MediaRecorder.class)
	public static class Mic extends ShadowMediaRecorder {
		/**
		 * Set on each start, so after the screen pauses a test can inspect the recorder it was
		 * using.
		 */
		static Mic last;

		@Implementation
		@Override
		protected void start() {
			// The superclass's start runs first so its state tracking stays correct before the
			// recorder is remembered.
			super.start();
			last = this;
		}

		@Implementation
		@Override
		protected void stop() {
			// After the shadow has stopped, the clip bytes are written to the output path so the
			// app finds a non-empty file to send; stop cannot throw a checked exception, so the
			// IOException is rethrown unchecked.
			super.stop();
			try {
				Files.write(Paths.get(getOutputPath()), "#!AMR\nclip".getBytes("UTF-8"));
			} catch (java.io.IOException e) {
				throw new RuntimeException(e);
			}
		}
	}

	/**
	 * Every case gets the same question text, which the paging test later recognises by its
	 * prefix; the returned id comes from the reply's case object.
	 */
	static int newCase(int doctor) throws Exception {
		return api("useronline", "create", "docid", "" + doctor, "content", "请问血糖偏高应该怎么调整饮食？")
				.getJSONObject("case").getInt("id");
	}

	/** The rows a list shows, built by its adapter as the list would. */
	static List<View> rows(Activity a, int listId) {
		// Rows come from the wrapped adapter rather than from the list's children, so items that
		// would be off screen count too.
		ListView list = (ListView) a.findViewById(listId);
		List<View> out = new ArrayList<View>();
		// ListView wraps its adapter in HeaderViewListAdapter when it has header or footer views;
		// until that wrapped adapter is set, the list counts as having no rows.
		if (!(list.getAdapter() instanceof HeaderViewListAdapter)) return out;
		android.widget.ListAdapter ad = ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter();
		// Passing null as the convert view makes getView build a fresh row for each item, so the
		// rows are new views, not the ones on screen.
		for (int i = 0; i < ad.getCount(); i++) out.add(ad.getView(i, null, list));
		return out;
	}

	/** What a chat bubble shows: its text, "image" or the voice length. */
	static String bubble(View row) {
		// The checks run in order: a visible text wins, then a visible image; anything else counts
		// as voice, whose length text is appended, e.g. "voice 3\"".
		TextView txt = (TextView) row.findViewById(R.id.bubble_txt);
		if (txt.getVisibility() == View.VISIBLE) return txt.getText().toString();
		if (row.findViewById(R.id.bubble_image).getVisibility() == View.VISIBLE) return "image";
		return "voice " + ((TextView) row.findViewById(R.id.consult_voice_length)).getText();
	}

	/** The row of a chat item as the screen shows it (the list has scrolled to the newest). */
	static View onScreen(Activity a, int item) {
		// Unlike rows(), returns the laid-out view the screen holds, which tests need when they
		// click it or watch its drawable.
		ListView list = (ListView) a.findViewById(R.id.consult_item_list);
		// Adapter position is the item plus the header count; subtracting the first visible
		// position gives the child index. Example: 1 header, first visible 3, item 6 gives child
		// 4.
		return list.getChildAt(item + list.getHeaderViewsCount() - list.getFirstVisiblePosition());
	}

	static List<String> bubbles(Activity a) {
		List<String> out = new ArrayList<String>();
		for (View row : rows(a, R.id.consult_item_list)) out.add(bubble(row));
		return out;
	}

	/** Lets the app's requests in flight finish. */
	static void settle() throws InterruptedException {
		// Ten rounds move the main looper clock by 1 s in total while the thread also sleeps 0.5 s
		// of real time, so background requests can finish and post back.
		for (int i = 0; i < 10; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			Thread.sleep(50);
		}
	}

	static ConsultDetailActivity openCase(int caseId) {
		ConsultDetailActivity d = launch(ConsultDetailActivity.class, new Intent().putExtra("caseid", caseId));
		// At least one bubble means the case's items have arrived from the server.
		waitFor(() -> bubbles(d).size() > 0);
		return d;
	}

	@Test
	public void askPayAndTalk() throws Exception {
		DocsIndexActivity doc = launch(DocsIndexActivity.class, new Intent().putExtra("doctorid", 2)
				.putExtra("name", "李秀英").putExtra("diseaseid", 1).putExtra("diseasename", "糖尿病"));
		// The price comes from the server, so the test waits for it before tapping.
		waitFor(() -> text(doc, R.id.doc_price_online).equals("￥25/次"));
		click(doc, R.id.doc_price_online);
		ConsultCreateActivity create = follow(doc, ConsultCreateActivity.class);
		String question = "最近空腹血糖八点多，需要调整用药吗？";
		type(create, R.id.consult_content, question);
		click(create, R.id.consult_submit);
		// A started activity means the create request has returned.
		waitFor(() -> shadowOf(create).peekNextStartedActivity() != null);
		ConsultPayActivity pay = follow(create, ConsultPayActivity.class);
		// The case id is taken from the pay screen's intent, because the server assigned it.
		int caseId = pay.getIntent().getIntExtra("caseid", 0);
		assertEquals(question, text(pay, R.id.consult_content_show));

		// the payment stand-in answers unpaid: the screen stays
		click(pay, R.id.consult_to_pay);
		// With no result set on AliPay, the first attempt opens nothing.
		settle();
		assertNull(shadowOf(pay).peekNextStartedActivity());
		// paid: the app opens the case, which the payment service's notice has made active
		AliPay.setNextResult("resultStatus={9000};memo={};result={}");
		click(pay, R.id.consult_to_pay);
		waitFor(() -> shadowOf(pay).peekNextStartedActivity() != null);
		assertTrue(server.markPaid(1, caseId));
		ConsultDetailActivity detail = follow(pay, ConsultDetailActivity.class);
		waitFor(() -> bubbles(detail).size() == 1);
		assertEquals(question, bubbles(detail).get(0));
		assertEquals(View.VISIBLE, detail.findViewById(R.id.consult_detail_tool).getVisibility());

		// text
		type(detail, R.id.consult_edit_input, "好的，我明天去复查。");
		click(detail, R.id.consult_send_btn);
		waitFor(() -> bubbles(detail).size() == 2);
		// A send clears the input.
		assertEquals("", text(detail, R.id.consult_edit_input));
		// voice: a clip of a second is too short; one of three seconds is sent
		click(detail, R.id.consult_voice_btn);
		// A tap starts recording and a second tap stops it; after one second of looper time the
		// clip is refused with a toast and no bubble is added.
		click(detail, R.id.voice_btn_start);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		click(detail, R.id.voice_btn_start);
		assertEquals("录音时间太短", lastToast());
		click(detail, R.id.consult_voice_btn);
		click(detail, R.id.voice_btn_start);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		// After three seconds the countdown may show 57 or 58, so a one-second difference in
		// rounding still passes.
		assertTrue(text(detail, R.id.voice_time_left).matches("剩余时间：5[78]秒"));
		click(detail, R.id.voice_btn_start);
		waitFor(() -> bubbles(detail).size() == 3);
		// a pause while recording frees the microphone
		click(detail, R.id.consult_voice_btn);
		click(detail, R.id.voice_btn_start);
		// Mic.last is the recorder started just above; a pause must release it even though the
		// screen resumes right away.
		ShadowInstrumentation.getInstrumentation().callActivityOnPause(detail);
		ShadowInstrumentation.getInstrumentation().callActivityOnResume(detail);
		assertEquals(ShadowMediaRecorder.STATE_RELEASED, Mic.last.getState());
		// image from the gallery: the host's picker answers with a photo the media store knows
		File photo = new File("/mnt/sdcard/DCIM/p" + System.nanoTime() + ".png");
		photo.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(photo)) {
			Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		click(detail, R.id.consult_image_btn);
		shadowOf(detail.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.btn_02).performClick();
		Intent pick = shadowOf(detail).getNextStartedActivity();
		Uri uri = Uri.parse("content://gallery/images/7");
		// Registers a cursor for the picked uri, so the app resolves its DATA column to the
		// photo's path.
		RoboCursor media = new RoboCursor();
		media.setColumnNames(Arrays.asList(MediaStore.Images.Media.DATA));
		media.setResults(new Object[][] { { photo.getPath() } });
		shadowOf(detail.getContentResolver()).setCursor(uri, media);
		shadowOf(detail).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(uri));
		// Peeked before follow consumes it; the same intent later delivers the preview's result
		// and relaunches the preview.
		Intent previewIntent = shadowOf(detail).peekNextStartedActivity();
		ShowImageActivity preview = follow(detail, ShowImageActivity.class);
		// covered and shown again, the photo is still sent
		ShadowInstrumentation.getInstrumentation().callActivityOnPause(preview);
		ShadowInstrumentation.getInstrumentation().callActivityOnResume(preview);
		click(preview, R.id.btn_right);
		waitFor(preview::isFinishing);
		// Robolectric does not deliver the preview's result by itself, so it is handed back to the
		// case screen here.
		shadowOf(detail).receiveResult(previewIntent, shadowOf(preview).getResultCode(), shadowOf(preview).getResultIntent());
		assertEquals(Arrays.asList(question, "好的，我明天去复查。", "voice 3\"", "image"), bubbles(detail));
		// a pull-down for older items finds none
		detail.onRefresh();
		settle();
		// Still four bubbles: a refresh with nothing older adds none.
		assertEquals(4, bubbles(detail).size());

		// the doctor's answers arrive with the next poll
		server.doctorAnswer(caseId, "请同时复查糖化血红蛋白。");
		server.doctorAnswerFile(caseId, 2, new byte[] { (byte) 0x89, 'P', 'N', 'G', 1, 2, 3 }, 0);
		server.doctorAnswerFile(caseId, 3, "#!AMR\nanswer".getBytes("UTF-8"), 5);
		// Thirty seconds of looper time lets the screen's polling run and fetch the new answers.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
		waitFor(() -> bubbles(detail).size() == 7);
		assertEquals(Arrays.asList("请同时复查糖化血红蛋白。", "image", "voice 5\""), bubbles(detail).subList(4, 7));
		ImageView avatar = (ImageView) onScreen(detail, 6).findViewById(R.id.consult_detail_headpic);
		// The doctor's avatar loads asynchronously, so the test waits until a bitmap is set.
		waitFor(() -> avatar.getDrawable() instanceof BitmapDrawable);
		// tap on the doctor's image: the full view
		onScreen(detail, 5).findViewById(R.id.bubble_image).performClick();
		ShowImageActivity full = follow(detail, ShowImageActivity.class);
		waitFor(() -> ((ImageView) full.findViewById(R.id.image_container)).getDrawable() != null);
		// tap on the doctor's voice: downloaded and played
		ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(5000, 0));
		File dl = new File("/mnt/sdcard/gk/voice/download");
		// Emptying the download folder makes the single-file count below exact; the ternary covers
		// a folder that does not exist yet.
		for (File f : dl.exists() ? dl.listFiles() : new File[0]) f.delete();
		View voice = onScreen(detail, 6).findViewById(R.id.bubble_voice);
		// the server fails once: the error view shows, and the next tap fetches the clip again
		System.setProperty("topdoc.server", "http://127.0.0.1:" + server.port() + "/none");
		voice.performClick();
		waitFor(() -> ShadowLog.getLogsForTag("VoiceUrlImageView").stream().anyMatch(l -> "error view".equals(l.msg)));
		pointAtServer();
		voice.performClick();
		waitFor(() -> ((AnimationDrawable) voice.getBackground()).isRunning());
		settle();
		// The animation must still be running after the requests settle, and only one clip is
		// kept, since the failed attempt left no file.
		assertTrue(((AnimationDrawable) voice.getBackground()).isRunning());
		assertEquals(1, dl.list().length);

		// the personal centre's list: the case in progress, and a new answer marked
		server.doctorAnswer(caseId, "结果出来后再告诉我。");
		PersonalActivity me = launch(PersonalActivity.class, null);
		click(me, R.id.per_online_history);
		ConsultListActivity list = follow(me, ConsultListActivity.class);
		waitFor(() -> rows(list, R.id.consult_list).size() == 1);
		View row = rows(list, R.id.consult_list).get(0);
		assertEquals("咨询中", ((TextView) row.findViewById(R.id.consult_state)).getText().toString());
		assertEquals("Q:" + question, ((TextView) row.findViewById(R.id.consult_content)).getText().toString());
		assertEquals(View.VISIBLE, row.findViewById(R.id.consult_new).getVisibility());
		// opening it shows what reached the server
		((ListView) list.findViewById(R.id.consult_list)).performItemClick(null, 1, 0);
		ConsultDetailActivity again = follow(list, ConsultDetailActivity.class);
		// Eight items: the four sent, the three answers and the one just added.
		waitFor(() -> bubbles(again).size() == 8);
		assertEquals(Arrays.asList(question, "好的，我明天去复查。", "voice 3\"", "image"), bubbles(again).subList(0, 4));
		// a new photo under the name of one sent before: the new photo is sent
		try (FileOutputStream out = new FileOutputStream(photo)) {
			Bitmap.createBitmap(30, 40, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		ShowImageActivity second = launch(ShowImageActivity.class, previewIntent);
		click(second, R.id.btn_right);
		waitFor(second::isFinishing);
		Bitmap sent = BitmapFactory.decodeFile(shadowOf(second).getResultIntent().getStringExtra("thumbnail"));
		assertTrue(sent.getHeight() > sent.getWidth());

		// a call after the screen has closed reaches it no more (a device's released player would throw)
		ShadowMediaPlayer.setCreateListener((player, shadow) -> shadow.setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.EMULATE));
		// The screen is taken through its whole lifecycle to destroyed before the call state
		// changes; the test passes if nothing is thrown.
		ConsultDetailActivity closed = Robolectric.buildActivity(ConsultDetailActivity.class, again.getIntent()).setup().pause().stop().destroy().get();
		shadowOf((TelephonyManager) closed.getSystemService(Context.TELEPHONY_SERVICE)).setCallState(TelephonyManager.CALL_STATE_RINGING);
	}

	@Test
	public void shortQuestionRefusedAndPayLater() throws Exception {
		DocsIndexActivity doc = launch(DocsIndexActivity.class, new Intent().putExtra("doctorid", 3).putExtra("diseaseid", 1));
		waitFor(() -> text(doc, R.id.doc_price_online).equals("￥20/次"));
		click(doc, R.id.doc_price_online);
		ConsultCreateActivity create = follow(doc, ConsultCreateActivity.class);
		// Both the empty text and the short one get the minimum-length toast, and neither starts
		// an activity.
		for (String q : new String[] { "", "血糖高怎么办？" }) {
			type(create, R.id.consult_content, q);
			click(create, R.id.consult_submit);
			assertEquals("咨询内容不能少于10个字", lastToast());
			assertNull(shadowOf(create).peekNextStartedActivity());
		}
		type(create, R.id.consult_content, "血糖高怎么办？需要吃药吗？");
		click(create, R.id.consult_submit);
		waitFor(() -> shadowOf(create).peekNextStartedActivity() != null);
		ConsultPayActivity pay = follow(create, ConsultPayActivity.class);
		click(pay, R.id.consult_pay_later);
		Intent back = shadowOf(pay).getNextStartedActivity();
		assertEquals(DocsInDepActivity.class.getName(), back.getComponent().getClassName());
		// The screen returned to must be declared singleTop and get back the disease id, while the
		// pay screen finishes.
		assertEquals(ActivityInfo.LAUNCH_SINGLE_TOP, pay.getPackageManager().getActivityInfo(back.getComponent(), 0).launchMode);
		assertEquals(1, back.getIntExtra("diseaseid", 0));
		assertTrue(pay.isFinishing());
	}

	@Test
	public void listPagesAndOlderItems() throws Exception {
		// Eleven cases in all: only the first is paid and gets eleven answers, so it holds twelve
		// items with its question.
		int first = newCase(4);
		for (int i = 0; i < 10; i++) newCase(5);
		server.markPaid(1, first);
		for (int i = 1; i <= 11; i++) server.doctorAnswer(first, "第" + i + "条回复");
		PersonalActivity me = launch(PersonalActivity.class, null);
		click(me, R.id.per_online_history);
		ConsultListActivity list = follow(me, ConsultListActivity.class);
		waitFor(() -> rows(list, R.id.consult_list).size() == 10);
		// The unpaid cases made later fill the first page of ten; the paid case, made first, is
		// only on the next page.
		assertEquals("未支付", ((TextView) rows(list, R.id.consult_list).get(0).findViewById(R.id.consult_state)).getText().toString());
		// the next page, by a tap on the list's footer
		((XListView) list.findViewById(R.id.consult_list)).mFooterView.performClick();
		waitFor(() -> rows(list, R.id.consult_list).size() == 11);
		View last = rows(list, R.id.consult_list).get(10);
		assertEquals("咨询中", ((TextView) last.findViewById(R.id.consult_state)).getText().toString());
		assertEquals(View.VISIBLE, last.findViewById(R.id.consult_new).getVisibility());
		((ListView) list.findViewById(R.id.consult_list)).performItemClick(null, 11, 0);
		ConsultDetailActivity detail = follow(list, ConsultDetailActivity.class);
		assertEquals(first, detail.caseid);
		waitFor(() -> bubbles(detail).size() == 10);
		// Only the latest ten items load at first, so the oldest shown is the second answer.
		assertEquals("第2条回复", bubbles(detail).get(0));
		// a pull-down brings the older items
		detail.onRefresh();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		waitFor(() -> bubbles(detail).size() == 12);
		// The refresh adds the first answer and the question, which now comes first.
		assertTrue(bubbles(detail).get(0).startsWith("请问血糖偏高"));
	}
}
