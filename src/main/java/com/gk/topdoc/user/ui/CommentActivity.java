/*
 * Collects a star rating and a text comment for a case and submits them to one of two services.
 * The "from" extra picks the service and defaults to "phonebook". onClick requires a nonzero score
 * and non-empty trimmed text of at most 500 characters. It then shows a progress dialog and sends
 * the request through the controller, using a separate response code for each service. mHandler
 * closes the dialog and on success finishes. The phonebook path returns RESULT_OK with the
 * launching intent. The consult path first adds commenttime, the content and the score to the
 * intent and returns result code 1.
 */
package com.gk.topdoc.user.ui;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import com.gk.topdoc.user.R;
import com.gk.topdoc.user.http.BaseHandlerUI;
import com.gk.topdoc.user.http.UIAsnTaskChild;
import com.gk.topdoc.user.http.beans.BaseBean;
import com.gk.topdoc.user.ui.widget.RatingBarView;
import com.gk.topdoc.user.utils.GKToast;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class CommentActivity extends BaseActivity {

	private Button btn_left;
	private Button btn_right;
	private Button cancel_btn;
	private Button sure_btn;
	private TextView title_txt;
	private EditText reason_content_edit;
	private RatingBarView ratingbarview;

	/**
	 * Stays -1 when the extra is absent and is then sent as is.
	 */
	private int caseid = -1;
	private String from = "phonebook";

	private String comcontent = "";
	private int comscore = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		MobclickAgent.onEvent(context, "onclick_showcomment");
		Intent i = getIntent();
		if (i != null) {
			caseid = i.getIntExtra("caseid", -1);
			from = i.getStringExtra("from");
			// getStringExtra gives null for a missing extra, so the default is restored here.
			if (from == null) {
				from = "phonebook";
			}
		}
		setContentView(R.layout.a_common);
		title_txt = (TextView) findViewById(R.id.title_txt);
		title_txt.setText(R.string.title_common);
		btn_left = (Button) findViewById(R.id.btn_left);
		btn_left.setOnClickListener(this);
		btn_right = (Button) findViewById(R.id.btn_right);
		btn_right.setVisibility(View.GONE);
		cancel_btn = (Button) findViewById(R.id.cancel_btn);
		sure_btn = (Button) findViewById(R.id.sure_btn);
		cancel_btn.setOnClickListener(this);
		sure_btn.setOnClickListener(this);

		reason_content_edit = (EditText) findViewById(R.id.reason_content_edit);

		ratingbarview = (RatingBarView) findViewById(R.id.ratingbarview);
		ratingbarview.generateRatingBarView(1);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	public void onClick(View v) {
		// The base onClick is empty, so this call adds nothing.
		super.onClick(v);

		int id = v.getId();
		switch (id) {
		case R.id.cancel_btn:
			finish();
			break;
		case R.id.sure_btn:
			comcontent = reason_content_edit.getText().toString().trim();
			// A rating of 0 means no star has been chosen.
			comscore = ratingbarview.getRating();

			if (comscore == 0) {
				// 综合评分
				GKToast.showToast(context, R.string.dlg_pl_comscore,
						Toast.LENGTH_SHORT);
				return;
			}

			// The text was trimmed, so a comment made only of spaces counts as empty.
			if (comcontent.equals("")) {
				// 还没有填写原因
				GKToast.showToast(context, R.string.dlg_pl_reason,
						Toast.LENGTH_SHORT);
				return;
			}

			if (comcontent.length() < 1) {
				GKToast.showToast(context,
						getString(R.string.dlg_words_num_min),
						Toast.LENGTH_SHORT);
				return;
			}

			// Counted after trimming. For example, 501 characters are rejected and 500 are
			// accepted.
			if (comcontent.length() > 500) {
				GKToast.showToast(context,
						getString(R.string.dlg_words_num_max),
						Toast.LENGTH_SHORT);
				return;
			}

			showProgressDialog(context.getString(R.string.dlg_submit_now));

			List<NameValuePair> params = new ArrayList<NameValuePair>();
			// Only the values "phonebook" and "consult" send a request; the two branches differ in
			// service name and response code.
			if ("phonebook".equals(from)) {
				params.add(new BasicNameValuePair("service", "userphone"));
				params.add(new BasicNameValuePair("operation", "comment"));
				params.add(new BasicNameValuePair("caseid", String
						.valueOf(caseid)));
				params.add(new BasicNameValuePair("comscore", String
						.valueOf(comscore)));
				params.add(new BasicNameValuePair("comcontent", comcontent));
				// The phonebook reply arrives under comment_code as a BaseBean.
				mController.execute(new UIAsnTaskChild(mHandler, params,
						BaseHandlerUI.comment_code));
			} else if ("consult".equals(from)) {
				params.add(new BasicNameValuePair("service", "useronline"));
				params.add(new BasicNameValuePair("operation", "comment"));
				params.add(new BasicNameValuePair("caseid", String
						.valueOf(caseid)));
				params.add(new BasicNameValuePair("comscore", String
						.valueOf(comscore)));
				params.add(new BasicNameValuePair("comcontent", comcontent));
				// The consult reply arrives under comment_consult_code as a map.
				mController.execute(new UIAsnTaskChild(mHandler, params,
						BaseHandlerUI.comment_consult_code));
			}
			break;
		case R.id.btn_left:
			finish();
			break;
		default:
			break;
		}
	}

	RatingBar.OnRatingBarChangeListener listener = new RatingBar.OnRatingBarChangeListener() {

		@Override
		public void onRatingChanged(RatingBar ratingBar, float rating,
				boolean fromUser) {
		}
	};

	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			dismissProgressDialog();
			switch (msg.what) {
			case BaseHandlerUI.comment_code:
				if (msg.obj != null) {
					try {
						BaseBean bean = (BaseBean) msg.obj;
						// An errorcode of 0 means success; any other value shows the server's
						// message.
						if (bean.errorcode == 0) {
							// Returns the launching intent unchanged with RESULT_OK.
							setResult(RESULT_OK, getIntent());
							finish();
						} else {
							GKToast.showToast(context, bean.errormsg,
									Toast.LENGTH_SHORT);
						}

					} catch (Exception e) {
						e.printStackTrace();
					}
				} else {
					GKToast.showToast(context, R.string.dlg_get_msg_failed,
							Toast.LENGTH_SHORT);
				}
				break;
			case BaseHandlerUI.comment_consult_code:
				if (msg.obj != null) {
					try {
						@SuppressWarnings("unchecked")
						HashMap<String, Object> bean = (HashMap<String, Object>) msg.obj;
						// A missing "success" key fails on unboxing. The catch below prints it,
						// and no result is set.
						boolean success = (Boolean) bean.get("success");
						if (success) {
							Intent intent = getIntent();
							// The comment time comes from the reply map. A missing key throws, so
							// the screen stays open.
							intent.putExtra("commenttime", bean.get(
									"commenttime").toString());
							intent.putExtra("comment", true);
							intent.putExtra("comcontent", comcontent);
							intent.putExtra("comscore", comscore);
							// The result code is 1 rather than RESULT_OK, so the caller must test
							// for 1. The extras were added to this same intent.
							setResult(1, getIntent());
							finish();
							GKToast.showToast(context,
									R.string.dlg_submit_success,
									Toast.LENGTH_SHORT);
						} else {
							GKToast.showToast(context,
									R.string.dlg_submit_failed,
									Toast.LENGTH_SHORT);
						}

					} catch (Exception e) {
						e.printStackTrace();
					}
				} else {
					GKToast.showToast(context, R.string.dlg_get_msg_failed,
							Toast.LENGTH_SHORT);
				}
				// Drops any other queued message with the same code so it is not handled twice.
				this.removeMessages(BaseHandlerUI.comment_consult_code);
				break;
			}
		}
	};

}
