/*
 * Lets the user submit a reason for arbitrating a consultation case. onCreate reads caseid and
 * shows a warning text formatted with the phone number from the loaded user's system settings.
 * onClick accepts a trimmed reason of 5 to 500 characters, shows a progress dialog and sends a
 * useronline/arbitrate request. mHandler closes the dialog. On success it returns the reason, a
 * state of 5 and arbitratetime to the caller with result code 1 and finishes.
 */
package com.gk.topdoc.user.ui;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.gk.topdoc.user.R;
import com.gk.topdoc.user.app.GKApp;
import com.gk.topdoc.user.http.BaseHandlerUI;
import com.gk.topdoc.user.http.UIAsnTask;
import com.gk.topdoc.user.utils.GKToast;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class ConsultArbitrateActivity extends BaseActivity {

	private Button btn_left;
	private Button btn_right;
	private Button cancel_btn;
	private Button sure_btn;
	private TextView title_txt;
	private EditText reason_content_edit;
	private TextView info;

	/**
	 * Stays -1 when the launching intent has no caseid; it is then sent as is.
	 */
	private int caseid = -1;
	private String reason = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent i = getIntent();
		if (i != null) {
			caseid = i.getIntExtra("caseid", -1);
		}
		setContentView(R.layout.consult_arbitrate);
		title_txt = (TextView) findViewById(R.id.title_txt);
		title_txt.setText(R.string.title_create_arbitrate);
		btn_left = (Button) findViewById(R.id.btn_left);
		btn_left.setOnClickListener(this);
		btn_right = (Button) findViewById(R.id.btn_right);
		btn_right.setVisibility(View.GONE);
		cancel_btn = (Button) findViewById(R.id.cancel_btn);
		sure_btn = (Button) findViewById(R.id.sure_btn);
		cancel_btn.setOnClickListener(this);
		sure_btn.setOnClickListener(this);

		reason_content_edit = (EditText) findViewById(R.id.reason_content_edit);

		info = (TextView) findViewById(R.id.info_text);

		GKApp app = GKApp.getInstance();
		// getUserBean() and its system field must already be loaded, or building this text throws.
		String s = getString(R.string.txt_zc_content_warning,
				app.getUserBean().system.phone400);
		info.setText(s);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	public void onClick(View v) {
		super.onClick(v);

		int id = v.getId();
		switch (id) {
		case R.id.cancel_btn:
		// The cancel and back buttons both close the screen without setting a result.
		case R.id.btn_left:
			finish();
			break;
		case R.id.sure_btn:
			reason = reason_content_edit.getText().toString().trim();
			// Measured after trimming. For example, a 4-character reason is rejected and a
			// 5-character one is accepted.
			if (reason.length() < 5) {
				// 原因字数太少
				GKToast.showToast(context, R.string.consult_reason_min,
						Toast.LENGTH_SHORT);
				return;
			} else if (reason.length() > 500) {
				// 原因字数太多
				GKToast.showToast(context, R.string.consult_reason_max,
						Toast.LENGTH_SHORT);
				return;
			}

			showProgressDialog(context.getString(R.string.dlg_submit_now));

			List<NameValuePair> params = new ArrayList<NameValuePair>();
			params.add(new BasicNameValuePair("service", "useronline"));
			params.add(new BasicNameValuePair("operation", "arbitrate"));
			params.add(new BasicNameValuePair("caseid", String.valueOf(caseid)));
			params.add(new BasicNameValuePair("reason", reason));
			// The reply is posted to mHandler under submit_arbitrate_reason_code.
			mController.execute(new UIAsnTask(mHandler, params,
					BaseHandlerUI.submit_arbitrate_reason_code));

			break;
		default:
			break;
		}
	}

	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Dismissed before the message type is checked, so the spinner ends on every reply.
			dismissProgressDialog();
			switch (msg.what) {
			case BaseHandlerUI.submit_arbitrate_reason_code:
				if (msg.obj != null) {
					try {
						@SuppressWarnings("unchecked")
						HashMap<String, Object> bean = (HashMap<String, Object>) msg.obj;
						// A missing "success" key fails on unboxing. The catch prints it, and the
						// screen stays open.
						boolean success = (Boolean) bean.get("success");
						if (success) {
							Intent intent = getIntent();
							intent.putExtra("reason", reason);
							// A fixed state value of 5 is handed back so the caller can update its
							// record.
							intent.putExtra("state", 5);
							intent.putExtra("arbitratetime", bean.get(
									"arbitratetime").toString());
							// Result code 1 carries the extras added above; the caller must test
							// for 1, not RESULT_OK.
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
				// Drops any further queued message with this code so the reply is handled only
				// once.
				this.removeMessages(BaseHandlerUI.submit_arbitrate_reason_code);
				break;
			}
		}
	};
}
