/*
 * Runs the actions on an online consultation case against the test server. Cases are created
 * through the API, some are marked paid on the server, and each is opened in
 * ConsultDetailActivity. Each action goes through a button, then either the confirm dialog or a
 * child screen whose result back() hands to the case screen. The test checks the footer that
 * appears and the state texts on a freshly opened ConsultListActivity.
 */
package com.gk.topdoc.user;

import static com.gk.topdoc.user.OnlineConsultTest.newCase;
import static com.gk.topdoc.user.OnlineConsultTest.openCase;
import static com.gk.topdoc.user.OnlineConsultTest.rows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.gk.topdoc.user.ui.CommentActivity;
import com.gk.topdoc.user.ui.ConsultArbitrateActivity;
import com.gk.topdoc.user.ui.ConsultDetailActivity;
import com.gk.topdoc.user.ui.ConsultListActivity;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

/** Online consultation actions from the case screen: cancel, finish, comment, arbitrate, withdraw. */
public class OnlineActionsTest extends LoggedInTest {

	/**
	 * Matches a timestamp to the minute: four-digit year, two-digit month and day, a space, then
	 * hh:mm, as embedded in the footer sentences.
	 */
	private static final String TIME = "\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d";

	/** The footer text with the given id, once it shows. */
	private static String footer(Activity a, int id) {
		// Footers stay hidden until the server's reply updates the screen, so waiting for VISIBLE
		// stops the text being read too early.
		waitFor(() -> a.findViewById(id).getVisibility() == View.VISIBLE);
		return text(a, id);
	}

	/**
	 * Opens a new list screen on each call so the states come from the server. It waits for at
	 * least one row and returns the state texts in list order.
	 */
	private static List<String> states() {
		ConsultListActivity list = launch(ConsultListActivity.class, null);
		waitFor(() -> rows(list, R.id.consult_list).size() > 0);
		List<String> out = new ArrayList<String>();
		for (View row : rows(list, R.id.consult_list)) out.add(((TextView) row.findViewById(R.id.consult_state)).getText().toString());
		return out;
	}

	@Test
	public void cancelFinishAndComment() throws Exception {
		// Each case goes to its own doctor; only the second case is marked paid, so cancel is
		// tried on the unpaid case and finish on the paid one.
		int unpaid = newCase(6), paid = newCase(7);
		server.markPaid(1, paid);

		ConsultDetailActivity d = openCase(unpaid);
		click(d, R.id.consult_cancel);
		dialogClick(R.id.dlg_confirm);
		assertTrue(footer(d, R.id.cancel_txt).matches("您已于" + TIME + "放弃本次咨询"));
		// After a cancel, the state container is hidden entirely.
		assertEquals(View.GONE, d.findViewById(R.id.consult_state_container).getVisibility());

		d = openCase(paid);
		click(d, R.id.consult_finish);
		dialogClick(R.id.dlg_confirm);
		waitFor(() -> "操作成功".equals(lastToast()));
		// The screen is only expected to be finishing once the main looper has been moved 300 ms
		// past the success toast.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
		assertTrue(d.isFinishing());
		d = openCase(paid);
		assertTrue(footer(d, R.id.auto_finish_txt).matches("您已于" + TIME + "结束本次咨询"));
		d.findViewById(R.id.comment_btn).performClick();
		CommentActivity comment = follow(d, CommentActivity.class);
		assertEquals("consult", comment.getIntent().getStringExtra("from"));
		click(comment, R.id.sure_btn);
		assertEquals("请填写评语", lastToast());
		((ViewGroup) comment.findViewById(R.id.ratingbarview)).getChildAt(3).performClick();
		type(comment, R.id.reason_content_edit, "回复很及时，谢谢。");
		click(comment, R.id.sure_btn);
		waitFor(comment::isFinishing);
		// Only after the comment result reaches the case screen does the comment footer show and
		// the comment button hide.
		back(d, comment);
		assertTrue(footer(d, R.id.comment_txt).matches("您已于" + TIME + "评价"));
		assertEquals("评语：回复很及时，谢谢。", text(d, R.id.comment_content_txt));
		assertEquals(View.GONE, d.findViewById(R.id.comment_btn).getVisibility());
		// the server keeps it: the score shows on a new look at the case
		ConsultDetailActivity again = openCase(paid);
		assertEquals(4f, ((android.widget.RatingBar) again.findViewById(R.id.comment_score)).getRating(), 0);

		// The finished paid case is listed before the cancelled one.
		assertEquals(java.util.Arrays.asList("已完成", "已放弃"), states());
	}

	@Test
	public void arbitrateAndWithdraw() throws Exception {
		int paid = newCase(8);
		server.markPaid(1, paid);
		ConsultDetailActivity d = openCase(paid);
		click(d, R.id.consult_arbitrate);
		ConsultArbitrateActivity arb = follow(d, ConsultArbitrateActivity.class);
		click(arb, R.id.sure_btn);
		// An empty reason is refused with a toast, and the screen stays open.
		assertEquals("理由不能少于5个字", lastToast());
		type(arb, R.id.reason_content_edit, "医生三天没有回复。");
		click(arb, R.id.sure_btn);
		waitFor(arb::isFinishing);
		back(d, arb);
		assertTrue(footer(d, R.id.arbitrate_txt).matches("您已于" + TIME + "申请仲裁"));
		assertEquals("仲裁理由：医生三天没有回复。", text(d, R.id.arbitrate_reason_txt));
		// While under arbitration, the tool bar for further messages is hidden.
		assertEquals(View.GONE, d.findViewById(R.id.consult_detail_tool).getVisibility());
		assertEquals(java.util.Arrays.asList("仲裁中"), states());

		d.findViewById(R.id.cancel_arbitrate_btn).performClick();
		dialogClick(R.id.dlg_confirm);
		assertTrue(footer(d, R.id.cancel_arbitrate_txt).matches("您已于" + TIME + "撤销仲裁"));
		// Withdrawing arbitration brings the comment button back, and the list state becomes the
		// withdrawn-and-uncommented text.
		assertEquals(View.VISIBLE, d.findViewById(R.id.comment_btn).getVisibility());
		assertEquals(java.util.Arrays.asList("已撤销仲裁 未评论"), states());
	}
}
