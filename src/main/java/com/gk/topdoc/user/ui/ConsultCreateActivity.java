/*
 * Lets the user type a consultation question for the doctor passed in the launching intent. It
 * checks the length of the text, posts it to the server as a create request, and on a successful
 * reply opens the payment screen with the new case id. onCreate reads the doctor bean and the
 * disease extras, and initView wires the submit and back buttons. onClick validates the text and
 * calls sendConsultContent, and mHandler receives the asynchronous reply. The typed text stays in
 * the content field so gotoConsultPay can forward it after the round trip.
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
import com.gk.topdoc.user.http.beans.detail.DoctorInfoBean;
import com.gk.topdoc.user.utils.GKToast;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class ConsultCreateActivity extends BaseActivity implements View.OnClickListener{
	private Button btn_left,btn_right;
	private DoctorInfoBean mBean;
	private Button mBtnSubmit;
	private EditText mContent;
	/**
	 * Holds the last submitted text; onClick sets it before sending and gotoConsultPay reads it
	 * later, so the pay screen shows exactly what was sent.
	 */
	private String content = "";
	private int diseaseid;
	private String diseasename;
	private TextView title_txt;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.consult_create);
		Intent i = getIntent();
		if(i != null){
			// The doctor id sent by sendConsultContent comes from this bean; the two disease
			// extras are only passed on to the pay screen, with diseaseid defaulting to 0 when
			// absent.
			mBean = (DoctorInfoBean) i.getSerializableExtra("bean");
			diseaseid = i.getIntExtra("diseaseid", 0);
			diseasename = i.getStringExtra("diseasename");
		}
		initView();
	}

	public void initView(){

		title_txt = (TextView) findViewById(R.id.title_txt);
		title_txt.setText(R.string.title_doc_online);

		btn_left = (Button) findViewById(R.id.btn_left);
		btn_left.setOnClickListener(this);

		btn_right = (Button) findViewById(R.id.btn_right);
		btn_right.setVisibility(View.GONE);

		mContent = (EditText) findViewById(R.id.consult_content);
		mBtnSubmit = (Button) findViewById(R.id.consult_submit);
		mBtnSubmit.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		switch (id) {
		case R.id.consult_submit:
			content = mContent.getText().toString();
			// Length is counted in chars: 9 chars shows the minimum toast, 501 shows the maximum
			// toast, and anything from 10 to 500 inclusive is sent. Every branch breaks, so
			// control never falls into the back-button case.
			if(content.length() < 10){
				GKToast.showToast(context, R.string.consult_content_min, Toast.LENGTH_SHORT);
				break;
			}
			if(content.length() > 500){
				GKToast.showToast(context, R.string.consult_content_max, Toast.LENGTH_SHORT);
				break;
			}else{
				sendConsultContent(content);
				break;
			}
		// Reached only for the back button, because every consult_submit path breaks before this
		// label.
		case R.id.btn_left:
			finish();
		}
	}

	public void sendConsultContent(String content){
		// The dialog stays up until mHandler gets the reply and dismisses it.
		showProgressDialog(getString(R.string.consult_creating));
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("service", "useronline"));
		params.add(new BasicNameValuePair("operation", "create"));
		params.add(new BasicNameValuePair("docid", String.valueOf(mBean.id)));
		params.add(new BasicNameValuePair("itemtype", "1"));
		params.add(new BasicNameValuePair("content", content));
		// The task is tagged with consult_create_code, the same what value handled by mHandler below.
		params.add(new BasicNameValuePair("token", GKApp.getInstance().getToken()));
		mController.execute(new UIAsnTask(mHandler, params, BaseHandlerUI.consult_create_code));
	}

	/**
	 * Forwards the case id from the server reply, the sent text and the disease extras.
	 * FLAG_ACTIVITY_CLEAR_TOP reuses an existing pay activity in the task instead of stacking
	 * another one.
	 */
	private void gotoConsultPay(int caseid,String docname,String docpic){

		Intent i = new Intent();
		i.setClass(context, ConsultPayActivity.class);
		i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		i.putExtra("content", content);
		i.putExtra("caseid", caseid);
		i.putExtra("diseaseid", diseaseid);
		i.putExtra("diseasename", diseasename);
		startActivity(i);

	}

	/**
	 * Created on the activity's main thread, so its callbacks can update views and show toasts.
	 */
	private Handler mHandler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case BaseHandlerUI.consult_create_code:
				dismissProgressDialog();
				// A null reply skips parsing but still dismisses the dialog and clears pending
				// messages.
				if(msg.obj != null){
					try {
						@SuppressWarnings("unchecked")
						HashMap<String, Object> bean = (HashMap<String, Object>) msg.obj;
						// Map values are cast directly, so a missing success key or a wrong type
						// throws. The catch only logs it, leaving the user on this screen with no
						// toast.
						boolean isSuccess = (Boolean) bean.get("success");
						if(isSuccess){
							int caseid = (Integer) bean.get("caseid");
							String docname = (String) bean.get("doctorname");
							String docpic = (String) bean.get("doctorheadpic");
							gotoConsultPay(caseid,docname,docpic);
						}else{
							GKToast.showToast(context, R.string.consult_create_fail, Toast.LENGTH_SHORT);
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				// Discards any further queued message with this code once the reply has been
				// handled.
				removeMessages(BaseHandlerUI.consult_create_code);
				break;
			default:
				break;
			}
		}
	};
}
