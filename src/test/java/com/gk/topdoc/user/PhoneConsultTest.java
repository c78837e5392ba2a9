/*
 * Robolectric tests that walk the phone-consultation screens end to end: a doctor's page leads to
 * the booking form, the form to the case page, and the case list to that same case page. Each test
 * makes its cases through the form or the newCase helper, moves them on with calls on server
 * (payment, call time, status), then opens or waits on the case page until the panel for the new
 * state shows. The pages fill in after they open, so each step waits for the view or text it needs
 * before the next click. The helpers at the end create a case, open a case page, read a list row
 * and hand a picked photo back as the gallery's result.
 */
package com.gk.topdoc.user;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v4.view.ViewPager;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.gk.topdoc.user.ui.CasesListActivity;
import com.gk.topdoc.user.ui.CommentActivity;
import com.gk.topdoc.user.ui.CompleteTelProfileActivity;
import com.gk.topdoc.user.ui.DocsIndexActivity;
import com.gk.topdoc.user.ui.PhoneCaseDetailActivity;
import com.gk.topdoc.user.ui.PreviewActivity;
import com.gk.topdoc.user.ui.ZCReasonActivity;
import com.gk.topdoc.user.ui.widget.dawn.MyXListView;
import com.gk.topdoc.user.utils.ConfigUtil;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

/** Phone consultation: booking from a doctor's page, the case page by status, the case list. */
public class PhoneConsultTest extends LoggedInTest {

	@Test
	public void bookingWithPhotosBecomesCase() throws Exception {
		// Doctor 1's page. The test expects a phone price of 200 here and a 30-minute unit on the
		// form, the same length used for the call window in
		// callTimeThenFinishConfirmedAndRulingsShown.
		Intent doc = new Intent().putExtra("doctorid", 1).putExtra("name", "王建国");
		DocsIndexActivity page = launch(DocsIndexActivity.class, doc);
		waitFor(() -> text(page, R.id.doc_price_phone).contains("200"));
		click(page, R.id.doc_price_phone);
		CompleteTelProfileActivity form = follow(page, CompleteTelProfileActivity.class);
		// Waiting until the phone field equals phone shows the form has finished filling in before
		// anything is asserted or clicked.
		waitFor(() -> text(form, R.id.phone).equals(phone));
		assertEquals("￥200", text(form, R.id.fee_01));
		assertEquals("/30分钟", text(form, R.id.fee_02));

		// The doctor's picture is awaited too, so no later step runs while it is still loading.
		waitFor(() -> ((ImageView) form.findViewById(R.id.doc_pic)).getDrawable() != null);

		// An empty form must be refused with the incomplete-information toast before any photo or
		// field is set.
		click(form, R.id.submit_btn);
		assertEquals(form.getString(R.string.dlg_info_not_complete), lastToast());

		// Ten picks reach the limit, so the eleventh add_pic click gives the ten-picture toast.
		for (int i = 0; i < 10; i++) pickFromGallery(form, "photo" + i);
		click(form, R.id.add_pic);
		assertEquals("最多添加10张图片", lastToast());
		ViewGroup photos = form.findViewById(R.id.selected_image_layout);
		// Long-clicking the second thumbnail and confirming removes it, so 10 - 1 = 9 thumbnails
		// remain for the rest of the test.
		photos.getChildAt(1).performLongClick();
		dialogClick(R.id.sure_btn);
		assertEquals(9, photos.getChildCount());
		// a gallery item the media store cannot resolve attaches nothing
		click(form, R.id.add_pic);
		dialogClick(R.id.btn_02);
		// Unlike in pickFromGallery, no media-store row was inserted for this URI. The count stays
		// at 9 and the get-picture error toast shows.
		shadowOf(form).receiveResult(shadowOf(form).getNextStartedActivity(), Activity.RESULT_OK, new Intent().setData(Uri.parse("content://gallery/images/7")));
		assertEquals(9, photos.getChildCount());
		assertEquals(form.getString(R.string.dlg_get_pic_err), lastToast());
		// Tapping thumbnail index 1 opens the preview on that picture, so pagerItem gives item 1
		// of 9 pages: "1/9".
		photos.getChildAt(1).performClick();
		assertEquals("1/9", pagerItem(follow(form, PreviewActivity.class)));

		// The send address in the what_express dialog arrives after the dialog shows, so the test
		// waits for it, then dismisses the dialog before filling the form.
		form.findViewById(R.id.what_express).performClick();
		TextView addr = ShadowDialog.getLatestDialog().findViewById(R.id.express_send_addr);
		waitFor(() -> addr.getText().toString().contains("北京市东城区示例路1号"));
		ShadowDialog.getLatestDialog().dismiss();

		type(form, R.id.name, "张三");
		// Spinner position 1 is the second entry, which the case page later shows as 性别：女.
		select(form.findViewById(R.id.sex_spinner), 1);
		type(form, R.id.dis_info, "血糖偏高三个月");
		type(form, R.id.remark, "工作日晚上");
		((CheckBox) form.findViewById(R.id.check)).setChecked(true);
		// Every other field is valid here, so the age is the only cause of the refusal. Both 130
		// and the 11-digit value give dlg_age_err, and 45 then passes.
		for (String age : new String[] { "130", "12345678901" }) {
			type(form, R.id.age, age);
			click(form, R.id.submit_btn);
			assertEquals(form.getString(R.string.dlg_age_err), lastToast());
		}
		type(form, R.id.age, "45");
		click(form, R.id.submit_btn);
		// A good submit finishes in the background, so the test waits until the next activity has
		// been started before following it.
		waitFor(() -> shadowOf(form).peekNextStartedActivity() != null);
		PhoneCaseDetailActivity detail = follow(form, PhoneCaseDetailActivity.class);
		// The status-01 panel is the unpaid state. Straight after booking, its left button reads
		// 稍后支付, but the same kind of case opened from the list reads 取消预约.
		waitFor(() -> visible(detail, R.id.item_status_01_view));
		assertEquals("性别：女", text(detail, R.id.sex));
		assertEquals("时间安排的特殊要求：工作日晚上", text(detail, R.id.request));
		assertEquals("稍后支付", text(detail, R.id.cancel_pay_btn));
		assertTrue(visible(detail, R.id.express_send_txt));
		// All nine attached photos must reach the case page, and its thumbnails open the preview
		// the same way as the form's.
		ViewGroup thumbs = detail.findViewById(R.id.selected_image_layout);
		assertEquals(9, thumbs.getChildCount());
		thumbs.getChildAt(1).performClick();
		assertEquals("1/9", pagerItem(follow(detail, PreviewActivity.class)));
	}

	@Test
	public void listPagesAndCancelledCaseReturnsItsStatus() {
		// Eleven unpaid cases are made. The counts below fit ten rows per page plus two adapter
		// entries that are not rows: 10 + 2 = 12 at first, then 11 + 2 = 13 once the footer loads
		// the last case.
		for (int i = 0; i < 11; i++) newCase(1);
		CasesListActivity list = launch(CasesListActivity.class, null);
		MyXListView rows = list.findViewById(R.id.xListView);
		waitFor(() -> rows.getAdapter().getCount() == 12);
		// Clicking the footer asks for the next page.
		rows.mFooterView.performClick();
		waitFor(() -> rows.getAdapter().getCount() == 13);
		// a pull-down starts again from the newest case, and the next page still loads
		newCase(1);
		// With a twelfth case, onRefresh reloads just the first ten (10 + 2 = 12). The footer then
		// brings the other two (12 + 2 = 14).
		list.onRefresh();
		waitFor(() -> rows.getAdapter().getCount() == 12);
		rows.mFooterView.performClick();
		waitFor(() -> rows.getAdapter().getCount() == 14);
		// Position 1 is the same position that performItemClick opens below, the newest case,
		// which is still unpaid.
		assertEquals("待支付", rowState(rows, 1));

		rows.performItemClick(null, 1, 1);
		PhoneCaseDetailActivity detail = follow(list, PhoneCaseDetailActivity.class);
		waitFor(() -> visible(detail, R.id.item_status_01_view));
		assertEquals("取消预约", text(detail, R.id.cancel_pay_btn));
		click(detail, R.id.pay_btn); // the payment stand-in answers unpaid: the case can still be cancelled
		waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
		// Cancelling goes through a confirm dialog. The page then moves to the status-02 panel,
		// whose text ends with 取消预约.
		click(detail, R.id.cancel_pay_btn);
		dialogClick(R.id.sure_btn);
		waitFor(() -> visible(detail, R.id.item_status_02_view));
		assertTrue(text(detail, R.id.status_02_txt).endsWith("取消预约"));
		// After coming back, the list must show the new state, so the same position now reads 已取消
		// instead of 待支付.
		back(list, detail);
		assertEquals("已取消", rowState(rows, 1));
	}

	@Test
	public void courierFormSendsOrCancelsTheParcel() {
		// Both cases ask for a courier and are marked paid as phone cases (type 2). A paid courier
		// case is expected to open on the status-03 panel, which asks for the parcel.
		int sent = newCase(1), dropped = newCase(1);
		server.markPaid(2, sent);
		server.markPaid(2, dropped);
		PhoneCaseDetailActivity detail = open(sent);
		waitFor(() -> visible(detail, R.id.item_status_03_view));
		// The address line is the hospital name and its street joined by a space.
		assertEquals("地址：第一医院 北京市东城区示例路1号", text(detail, R.id.address));
		Spinner couriers = detail.findViewById(R.id.spinner);
		// The courier list loads after the page opens, so the spinner is awaited before entry 1 is
		// chosen.
		waitFor(() -> couriers.getCount() > 1);
		select(couriers, 1);
		// A courier with no tracking number is refused with the tracking-number toast.
		click(detail, R.id.sub_deliver_btn);
		assertEquals(detail.getString(R.string.dlg_input_trackingno), lastToast());
		type(detail, R.id.input_orderno_edit, "SF1234567");
		click(detail, R.id.sub_deliver_btn);
		// After a sent parcel, the status-04 panel says to wait for the doctor to receive it, and
		// it echoes the chosen courier name and the tracking number.
		waitFor(() -> visible(detail, R.id.item_status_04_view));
		assertEquals("请等待专家收到快递后确认通话时间", text(detail, R.id.status_04_content_txt));
		assertEquals(couriers.getItemAtPosition(1), text(detail, R.id.couriername_txt));
		assertEquals("SF1234567", text(detail, R.id.trackingno_txt));

		PhoneCaseDetailActivity other = open(dropped);
		waitFor(() -> visible(other, R.id.item_status_03_view));
		// Dropping the courier also lands on status 04, but with the plain wait-for-call-time
		// text.
		click(other, R.id.cancel_deliver_btn);
		dialogClick(R.id.sure_btn);
		waitFor(() -> visible(other, R.id.item_status_04_view));
		assertEquals("请等待专家确认通话时间", text(other, R.id.status_04_content_txt));
	}

	@Test
	public void arbitrationWithdrawnThenCommented() {
		// A case without a courier goes from paid straight to the status-04 panel, where the
		// arbitration button is.
		int id = newCase(0);
		server.markPaid(2, id);
		PhoneCaseDetailActivity detail = open(id);
		waitFor(() -> visible(detail, R.id.item_status_04_view));
		click(detail, R.id.status_04_return_back_btn);
		ZCReasonActivity reason = follow(detail, ZCReasonActivity.class);
		// An empty reason is refused with dlg_input_reason.
		click(reason, R.id.sure_btn);
		assertEquals(reason.getString(R.string.dlg_input_reason), lastToast());
		type(reason, R.id.reason_content_edit, "专家一直没有确认通话时间");
		click(reason, R.id.sure_btn);
		// The reason page finishes itself once the request is done. Going back to the case page is
		// expected to show status 09 with the same reason text.
		waitFor(reason::isFinishing);
		back(detail, reason);
		waitFor(() -> visible(detail, R.id.item_status_09_view));
		assertEquals("专家一直没有确认通话时间", text(detail, R.id.status_09_reason_txt));

		// Withdrawing arbitration, confirmed in a dialog, gives status 08, whose text ends with
		// 撤销仲裁.
		click(detail, R.id.status_09_cancel_return_back_btn);
		dialogClick(R.id.sure_btn);
		waitFor(() -> visible(detail, R.id.item_status_08_view));
		assertTrue(text(detail, R.id.status_08_cancel_zc_txt).endsWith("撤销仲裁"));
		// The comment is written on CommentActivity. Once it is saved, the case page shows it in
		// pl_content_view and hides the comment button, so a case takes one comment.
		click(detail, R.id.status_08_common_btn);
		CommentActivity comment = follow(detail, CommentActivity.class);
		type(comment, R.id.reason_content_edit, "解答耐心细致");
		click(comment, R.id.sure_btn);
		waitFor(comment::isFinishing);
		back(detail, comment);
		waitFor(() -> visible(detail, R.id.pl_content_view));
		assertTrue(text(detail, R.id.status_08_pl_reason_txt).endsWith("解答耐心细致"));
		assertFalse(visible(detail, R.id.status_08_common_btn));
	}

	@Test
	public void callTimeThenFinishConfirmedAndRulingsShown() {
		int id = newCase(0);
		server.markPaid(2, id);
		// The call time is one day (86400000 ms) ahead, so it still lies in the future when the
		// page shows it.
		long at = System.currentTimeMillis() + 86400000L;
		server.setPhoneTime(id, at);
		PhoneCaseDetailActivity booked = open(id);
		waitFor(() -> visible(booked, R.id.item_status_05_view));
		// The end is at + 30 × 60000 = at + 1800000 ms. Start and end are formatted differently
		// (formatTime and formatTimeHoldHM) and joined by 至.
		String window = ConfigUtil.formatTime(at) + "至" + ConfigUtil.formatTimeHoldHM(at + 30 * 60000L);
		assertEquals("通话时间：" + window, text(booked, R.id.status_05_txt));

		// Server status 7 is expected to bring up the status-06 panel, so the panel numbers are
		// not the server's status numbers. A new page is opened to read it.
		server.setPhoneCaseStatus(id, 7, null);
		PhoneCaseDetailActivity ended = open(id);
		waitFor(() -> visible(ended, R.id.item_status_06_view));
		// Confirming the end gives status 08, whose text ends with 确认咨询结束, and the comment button
		// is still offered.
		click(ended, R.id.status_06_btn_sure);
		dialogClick(R.id.sure_btn);
		waitFor(() -> visible(ended, R.id.item_status_08_view));
		assertTrue(text(ended, R.id.status_08_txt02).endsWith("确认咨询结束"));
		assertTrue(visible(ended, R.id.status_08_common_btn));

		// A new case set straight to status 12 with a ruling text shows that text in the zcbh
		// panel, without a payment step in this test.
		int ruled = newCase(0);
		server.setPhoneCaseStatus(ruled, 12, "证据不足，驳回");
		PhoneCaseDetailActivity rejected = open(ruled);
		waitFor(() -> visible(rejected, R.id.zcbh_content_view));
		assertEquals("证据不足，驳回", text(rejected, R.id.status_08_zcbh_reason_txt));
	}

	// ---- helpers ----

	private int newCase(int hascourier) {
		// Makes a phone case for doctor 1 through api, with phone as its number and an empty
		// request, and returns its id. A hascourier of 1 asks for a courier and 0 does not.
		return api("userphone", "create", "docid", "1", "name", "李四", "gender", "2", "age", "30", "phonenum", phone,
				"illness", "头痛两周", "request", "", "hascourier", "" + hascourier).optInt("id");
	}

	/** The case page as the list or a push notice opens it. */
	private static PhoneCaseDetailActivity open(int caseid) {
		// caseid is the only extra the case page is given.
		return launch(PhoneCaseDetailActivity.class, new Intent().putExtra("caseid", caseid));
	}

	private static String rowState(ListView rows, int position) {
		// getView with a null convertView builds a fresh row from the adapter's current data, so
		// the text is what the list holds now and not a reused view.
		return ((TextView) rows.getAdapter().getView(position, null, rows).findViewById(R.id.state)).getText().toString();
	}

	/** The gallery: the picked photo's row in the media store, handed back as the result. */
	private static void pickFromGallery(Activity a, String name) throws Exception {
		// Inserting a media-store row first gives the result a URI the app can resolve. photo(a,
		// uri) is called for that URI before the picker is opened.
		ContentValues row = new ContentValues();
		row.put(MediaStore.Images.Media.DISPLAY_NAME, name + ".jpg");
		Uri uri = a.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, row);
		photo(a, uri);
		click(a, R.id.add_pic);
		// btn_02 is the dialog choice whose started activity is taken just below.
		dialogClick(R.id.btn_02);
		Intent asked = shadowOf(a).getNextStartedActivity();
		// The result goes to the activity as if the picker had returned this URI.
		shadowOf(a).receiveResult(asked, Activity.RESULT_OK, new Intent().setData(uri));
		Thread.sleep(2); // the app names its copies by the millisecond
	}

	/** The page the preview opened at, of how many. */
	private static String pagerItem(PreviewActivity p) {
		// The index is zero-based, so the second thumbnail gives 1.
		ViewPager pager = p.findViewById(R.id.viewpager);
		return pager.getCurrentItem() + "/" + pager.getAdapter().getCount();
	}
}
