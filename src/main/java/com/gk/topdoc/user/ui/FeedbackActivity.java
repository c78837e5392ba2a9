/*
 * Lets the user type a feedback message and submit it. feedback checks the length of the trimmed
 * text and sends only text of 10 to 500 characters, as service, operation and content pairs. The
 * server's reply reaches mHandler, which closes the screen on success or shows the server's error
 * message.
 */
package com.gk.topdoc.user.ui;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.gk.topdoc.user.R;
import com.gk.topdoc.user.http.BaseHandlerUI;
import com.gk.topdoc.user.http.UIAsnTaskChild;
import com.gk.topdoc.user.http.beans.BaseBean;
import com.gk.topdoc.user.utils.GKToast;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class FeedbackActivity extends BaseActivity {

	private Button btn_left, btn_right;
	private TextView title_txt;
	private EditText content_edit;
	private Button submit_btn;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.a_feed_back);
		title_txt = (TextView) findViewById(R.id.title_txt);
		title_txt.setText(R.string.title_feedback);
		btn_left = (Button) findViewById(R.id.btn_left);
		btn_left.setOnClickListener(this);
		btn_right = (Button) findViewById(R.id.btn_right);
		btn_right.setVisibility(View.GONE);
		content_edit = (EditText) findViewById(R.id.content_edit);
		submit_btn = (Button) findViewById(R.id.submit_btn);
		submit_btn.setOnClickListener(this);

	}

	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case BaseHandlerUI.TASK_NOTIFY_RETURN_DATA:
				dismissProgressDialog();
				// A null reply only closes the dialog and shows no message.
				if (msg.obj != null) {
					try {
						BaseBean bean = (BaseBean) msg.obj;
						// An errorcode of 0 means the feedback was accepted; any other value shows
						// errormsg.
						if (bean.errorcode == 0) {
							finish();
							GKToast.showToast(context, R.string.dlg_submit_success, Toast.LENGTH_SHORT);
						} else {
							GKToast.showToast(context, bean.errormsg, Toast.LENGTH_SHORT);
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				break;
			default:
				break;
			}
		}
	};

	public void feedback() {
		// The text is trimmed first, so surrounding whitespace counts toward neither limit: "
		// hello  " has length 5 and gets the minimum-length warning.
		String content = content_edit.getText().toString().trim();
		if (content.equals("")) {
			GKToast.showToast(context, getString(R.string.dlg_words_input_warning), Toast.LENGTH_SHORT);
		} else if (content.length() < 10) {
			GKToast.showToast(context, getString(R.string.dlg_words_num_min), Toast.LENGTH_SHORT);
		} else if (content.length() > 500) {
			GKToast.showToast(context, getString(R.string.dlg_words_num_max), Toast.LENGTH_SHORT);
		} else {
			// The dialog is shown only after validation passes. It is closed by the handler's
			// TASK_NOTIFY_RETURN_DATA case.
			showProgressDialog(getString(R.string.dlg_submit_now));
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			params.add(new BasicNameValuePair("service", "userpersonal"));
			params.add(new BasicNameValuePair("operation", "feedback"));
			params.add(new BasicNameValuePair("content", content));
			// UIAsnTaskChild takes name-value pairs rather than a map, and the reply comes back
			// tagged feedback_code.
			mController.execute(new UIAsnTaskChild(mHandler, params, BaseHandlerUI.feedback_code));
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.submit_btn:
			feedback();
			break;
		case R.id.btn_left:
			finish();
			break;
		}
	}
}
