/*
 * Exercises the home screen and the screens reached from it: department tiles, a disease's
 * doctors, a doctor's page and comments, push-notice taps, the update offer and the developer
 * screen. Server data is prepared with plain HTTP GETs through call(), not with the app's client.
 * Before each test, a static held by the database helper is cleared by reflection. Each test then
 * drives activities with click and follow, waits on background work with waitFor, and checks
 * backgrounds, counts, texts, toasts and started intents.
 */
package com.gk.topdoc.user;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import cn.jpush.android.api.JPushInterface;

import com.gk.topdoc.user.http.beans.detail.ConsultDetailItemBean;
import com.gk.topdoc.user.http.beans.detail.DoctorInfoBean;
import com.gk.topdoc.user.ui.*;
import com.gk.topdoc.user.utils.GkDatabaseHelper;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.Arrays;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

/** The home screen, a disease's doctors, push notices, the update offer and the developer screen. */
public class HomeTest extends AppTestBase {
	private static byte[] get(String url) throws Exception {
		try (InputStream in = new URL(url).openStream()) {
			return in.readAllBytes();
		}
	}

	/** A call to the server as another client would make it (query values plain ASCII). */
	private static JSONObject call(String query) throws Exception {
		return new JSONObject(new String(get("http://127.0.0.1:" + server.port() + "/g?" + query), "UTF-8"));
	}

	/** Registers a new account at the server; returns {account, password, token of a session}. */
	private static String[] newUser() throws Exception {
		// Takes the last nine digits of nanoTime, zero-padded, as a shared suffix: a value ending
		// in 12345 gives account home000012345 and phone 13000012345, which is 11 digits.
		String n = String.format("%09d", System.nanoTime() % 1000000000L);
		String a = "home" + n, p = "pw" + n;
		call("service=userpersonal&operation=register&account=" + a + "&passwd=" + p + "&phonenum=13" + n);
		// The token is read from the login response and used by later calls as the session.
		return new String[] { a, p, call("service=userpersonal&operation=login&account=" + a + "&passwd=" + p).getString("token") };
	}

	private static void logIn(Activity login, String[] user) {
		type(login, R.id.user_name_edit, user[0]);
		type(login, R.id.pwd_edit, user[1]);
		click(login, R.id.btn_login_confirm);
		// A successful log-in finishes the login screen.
		waitFor(login::isFinishing);
	}

	private static int bg(Activity a, int id) {
		// Gives the drawable resource that the view's background was inflated from.
		return shadowOf(a.findViewById(id).getBackground()).getCreatedFromResId();
	}

	private static Intent next(Activity a, Class<?> cls) {
		Intent i = shadowOf(a).getNextStartedActivity();
		assertEquals(cls.getName(), i.getComponent().getClassName());
		return i;
	}

	private static void press(AlertDialog d, int button) {
		d.getButton(button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** A new install: no log-in saved by an earlier test (the database helper is a static). */
	@Before
	public void freshInstall() throws Exception {
		Field saved = GkDatabaseHelper.class.getDeclaredField("instance");
		saved.setAccessible(true);
		// Setting the static to null makes the next use build a fresh helper.
		saved.set(null, null);
	}

	@Test
	public void homeScreen() throws Exception {
		String[] user = newUser();
		ActivityController<IndexActivity> c = Robolectric.buildActivity(IndexActivity.class).setup();
		IndexActivity home = c.get();
		ListView list = home.findViewById(R.id.list_dep);
		assertEquals(8, list.getCount());
		View row = list.getAdapter().getView(1, null, list);
		// Tile 1 uses the tumour background, and tapping it below must send disease id 2.
		assertEquals(R.drawable.zhongliu_bg, shadowOf(row.getBackground()).getCreatedFromResId());
		// a ninth slot has no tile of its own
		assertNull(list.getAdapter().getView(8, null, list).getBackground());
		list.performItemClick(row, 1, 1);
		Intent dep = next(home, DocsInDepActivity.class);
		assertEquals(2, dep.getIntExtra("diseaseid", 0));
		assertEquals("肿瘤", dep.getStringExtra("diseasename"));

		assertEquals(R.drawable.login_btn_bg, bg(home, R.id.login_btn));
		click(home, R.id.login_btn);
		logIn(follow(home, LoginActivity.class), user);
		// Pause and resume make the screen check the log-in state again, which turns the button
		// into the centre button.
		c.pause().resume();
		assertEquals(R.drawable.center_btn_bg, bg(home, R.id.login_btn));
		click(home, R.id.login_btn);
		Activity personal = follow(home, PersonalActivity.class);

		KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
		home.dispatchKeyEvent(back);
		// The first back press only shows a toast.
		assertEquals(home.getString(R.string.press_again_exit_app), lastToast());
		assertTrue(!home.isFinishing());
		home.dispatchKeyEvent(back);
		// The second back press finishes home and also the personal screen opened from it.
		assertTrue(home.isFinishing() && personal.isFinishing());
	}

	@Test
	public void doctorsOfDisease() throws Exception {
		String[] user = newUser();
		// Eleven consults with doctor 11, each paid, finished and commented, give the 11 comments
		// and 11 online counts checked on the doctor's page.
		for (int n = 0; n < 11; n++) {
			String s = "&token=" + user[2] + "&caseid=";
			int id = call("service=useronline&operation=create&docid=11&content=q" + s).getJSONObject("case").getInt("id");
			server.markPaid(1, id);
			call("service=useronline&operation=finish" + s + id);
			call("service=useronline&operation=comment&comscore=5&comcontent=good" + n + s + id);
		}
		IndexActivity home = launch(IndexActivity.class, null);
		ListView list = home.findViewById(R.id.list_dep);
		// The last tile's disease has no doctors.
		list.performItemClick(null, 7, 7);
		follow(home, DocsInDepActivity.class);
		waitFor(() -> "暂无该科室的专家".equals(lastToast()));

		list.performItemClick(null, 0, 0);
		DocsInDepActivity dep = follow(home, DocsInDepActivity.class);
		GridView grid = dep.findViewById(R.id.result_grid);
		// Doctors come 10 per page, so the footer refresh adds the 11th and the next one only
		// shows the last-page toast.
		waitFor(() -> grid.getCount() == 10);
		dep.onFooterRefresh(null);
		waitFor(() -> grid.getCount() == 11);
		dep.onFooterRefresh(null);
		waitFor(() -> dep.getString(R.string.is_last_page).equals(lastToast()));

		grid.getAdapter().getView(2, null, grid).performClick();
		DocsIndexActivity noPhone = follow(dep, DocsIndexActivity.class);
		// Doctor 2 in the grid offers no phone consult, so only the online price shows.
		assertEquals(View.GONE, noPhone.findViewById(R.id.doc_price_phone).getVisibility());
		assertEquals(View.VISIBLE, noPhone.findViewById(R.id.doc_price_online).getVisibility());

		grid.getAdapter().getView(10, null, grid).performClick();
		DocsIndexActivity doc = follow(dep, DocsIndexActivity.class);
		waitFor(() -> text(doc, R.id.doc_comment_count).equals("评价（11）"));
		assertEquals("徐丽(副主任医师/内分泌科)", text(doc, R.id.doc_name_title));
		assertEquals("第二医院", text(doc, R.id.doc_depart));
		assertEquals("在线咨询 11 次", text(doc, R.id.doc_online_count));
		assertEquals("￥24/次", text(doc, R.id.doc_price_online));
		assertEquals("￥140/20分钟", text(doc, R.id.doc_price_phone));
		assertEquals(1, ((ViewGroup) doc.findViewById(R.id.doc_times)).getChildCount());
		// The head picture is set from a worker thread, so the test waits until the view holds a
		// bitmap.
		waitFor(() -> ((ImageView) doc.findViewById(R.id.headpic)).getDrawable() instanceof BitmapDrawable);

		click(doc, R.id.doc_comment_count);
		DocsCommentActivity comments = follow(doc, DocsCommentActivity.class);
		ListView cl = comments.findViewById(R.id.comment_list);
		waitFor(() -> cl.getCount() == 12); // header + 10 + footer
		// Loading more adds the 11th comment.
		comments.onLoadMore();
		waitFor(() -> cl.getCount() == 13);

		click(doc, R.id.doc_price_online);
		assertEquals(doc.getString(R.string.login_not_yet), lastToast());
		// The login screen is started 300 ms after the toast, so the fake clock is moved on first.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
		Activity login = follow(doc, LoginActivity.class);
		logIn(login, user);
		// After logging in, the login screen goes on to consult creation and passes along the
		// doctor that was chosen.
		Intent create = next(login, ConsultCreateActivity.class);
		assertEquals(11, ((DoctorInfoBean) create.getSerializableExtra("bean")).id);
		click(doc, R.id.doc_price_phone);
		assertEquals(11, ((DoctorInfoBean) next(doc, CompleteTelProfileActivity.class).getSerializableExtra("doctor")).id);

		// the server cannot be reached: the page says so
		System.setProperty("topdoc.server", "http://127.0.0.1:1");
		// Nothing is expected to listen on port 1; pointAtServer puts the property back before the
		// next test.
		DocsIndexActivity offline = launch(DocsIndexActivity.class, new Intent().putExtra("doctorid", 11));
		waitFor(() -> offline.getString(R.string.dlg_get_msg_failed).equals(lastToast()));
	}

	@Test
	public void pushNoticeOpensCase() throws Exception {
		String[] user = newUser();
		String s = "&docid=2&token=" + user[2];
		int online = call("service=useronline&operation=create&content=pushq" + s).getJSONObject("case").getInt("id");
		// A phone case returns its id at the top level, unlike an online case, whose id sits under
		// case.
		int phone = call("service=userphone&operation=create&name=Li&phonenum=13900000000&illness=cough&age=30" + s).getInt("id");
		logIn(launch(LoginActivity.class, null), user);
		Application app = RuntimeEnvironment.getApplication();

		// casetype 1 opens the online case; row 1 holds the question that was asked.
		Activity detail = launch(ConsultDetailActivity.class, push(app, "{\"id\":" + online + ",\"casetype\":1}"));
		ListView items = detail.findViewById(R.id.consult_item_list);
		waitFor(() -> items.getCount() > 2);
		assertEquals("pushq", ((ConsultDetailItemBean) items.getItemAtPosition(1)).content);

		Activity phoneDetail = launch(PhoneCaseDetailActivity.class, push(app, "{\"id\":" + phone + ",\"casetype\":2}"));
		waitFor(() -> text(phoneDetail, R.id.case_intro).equals("cough"));

		// An empty extra falls back to the home screen.
		assertEquals(IndexActivity.class.getName(), push(app, "").getComponent().getClassName());
	}

	/** The opened-notice broadcast as the push service sends it; returns the screen it started. */
	private static Intent push(Application app, String extra) {
		// setPackage keeps the broadcast inside this app, and the screen started by the receiver
		// is then read from the application.
		app.sendBroadcast(new Intent(JPushInterface.ACTION_NOTIFICATION_OPENED).setPackage(app.getPackageName())
				.putExtra(JPushInterface.EXTRA_EXTRA, extra));
		shadowOf(Looper.getMainLooper()).idle();
		return shadowOf(app).getNextStartedActivity();
	}

	/** UpdateManager's new-version dialog, when it is showing. */
	private static AlertDialog offer() {
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		// Matches the dialog by its title, so any other dialog, or one already dismissed, gives
		// null.
		return d != null && d.isShowing() && "软件更新".equals(shadowOf(d).getTitle().toString()) ? d : null;
	}

	@Test
	public void updateOfferAndDeveloper() throws Exception {
		// A server version code of 2 is higher than the app's own, which raises the update offer;
		// the finally block puts 1 back even when a check fails.
		server.setVersionCode("2");
		AboutActivity about;
		try {
			launch(IndexActivity.class, null);
			waitFor(() -> offer() != null);
			AlertDialog offer = offer();
			press(offer, AlertDialog.BUTTON_NEGATIVE);
			assertTrue(!offer.isShowing());

			about = launch(AboutActivity.class, null);
			click(about, R.id.ver_view);
			waitFor(() -> offer() != null);
			// Accepting starts the download, which finishes by starting the installer.
			press(offer(), AlertDialog.BUTTON_POSITIVE);
			waitFor(() -> shadowOf(about).peekNextStartedActivity() != null);
		} finally {
			server.setVersionCode("1");
		}
		Intent install = shadowOf(about).getNextStartedActivity();
		assertEquals("application/vnd.android.package-archive", install.getType());
		// The bytes of the downloaded package file must match what the server serves at the
		// version's URL.
		assertTrue(Arrays.equals(get(AboutActivity.mVersioninfoBean.url), Files.readAllBytes(Paths.get(install.getData().getPath()))));

		click(about, R.id.ver_view);
		waitFor(() -> "当前为最新版本".equals(lastToast()));
		// With activity checking on, an intent that no activity handles fails, so the market link
		// must end in the toast below.
		shadowOf(about.getApplication()).checkActivities(true); // a device without an app store
		click(about, R.id.pf_view);
		assertEquals("没有找到应用市场", lastToast());
		// Checking is turned off again so that the developer screen's start is recorded as usual.
		shadowOf(about.getApplication()).checkActivities(false);
		click(about, R.id.develop_view);
		Activity dev = follow(about, DeveloperActivity.class);
		assertEquals(dev.getString(R.string.title_developer), text(dev, R.id.title_txt));
		click(dev, R.id.btn_left);
		assertTrue(dev.isFinishing());
	}
}
