/*
 * Shows the text of a newly created consultation case and lets the user pay for it or leave it
 * unpaid. A pay tap calls getPayParam, whose reply in mHandler carries an order string. payOrder
 * hands that string to the AliPay SDK on a background thread and posts the outcome back to
 * mHandler as what 2, or as what 3 if the call throws. After a successful payment the screen
 * either opens the case detail or returns state 3 to its caller, depending on the "first" extra.
 * "Pay later" reopens DocsInDepActivity with the same disease extras.
 */
package com.gk.topdoc.user.ui;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.alipay.android.app.sdk.AliPay;
import com.gk.topdoc.user.R;
import com.gk.topdoc.user.app.GKApp;
import com.gk.topdoc.user.http.BaseHandlerUI;
import com.gk.topdoc.user.http.UIAsnTask;
import com.gk.topdoc.user.utils.GKToast;
import com.gk.topdoc.user.utils.StringUtil;
import com.umeng.analytics.MobclickAgent;

import java.util.HashMap;
import java.util.Map;

/**
 * 单次咨询确认支付界面
 *  
 */
public class ConsultPayActivity extends BaseActivity implements View.OnClickListener{

	private Button btn_left,btn_right;
	private Button mBtnPay;
	private Button mBtnPayLater;
	private String content;
	private TextView mContentShow;
	private int caseid;
	private TextView title_txt;
	/**
	 * True selects gotoConsultDetail after payment; false selects returnPaidState, which answers
	 * the caller through setResult.
	 */
	private boolean isFirst = true;
	private int diseaseid;
	private String diseasename = "";
	private static final String TAG = "ConsultPayActivity";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent i = getIntent();
		if(i != null){
			content = i.getStringExtra("content");
			caseid = i.getIntExtra("caseid", 0);
			// Passing the field as the default keeps true when the extra is missing.
			isFirst = i.getBooleanExtra("first", isFirst);
			diseaseid = i.getIntExtra("diseaseid", 0);
			diseasename = i.getStringExtra("diseasename");
		}
		setContentView(R.layout.consult_pay);
		initView();
	}

	public void initView(){
		
		title_txt = (TextView) findViewById(R.id.title_txt);
		title_txt.setText(R.string.title_online_single);
		
		btn_left = (Button) findViewById(R.id.btn_left);
		btn_left.setOnClickListener(this);
		
		btn_right = (Button) findViewById(R.id.btn_right);
		btn_right.setVisibility(View.GONE);
		
		mContentShow = (TextView) findViewById(R.id.consult_content_show);
		mContentShow.setText(content);
		
		mBtnPay = (Button) findViewById(R.id.consult_to_pay);
		mBtnPay.setOnClickListener(this);
		
		mBtnPayLater = (Button) findViewById(R.id.consult_pay_later);
		mBtnPayLater.setOnClickListener(this);
		
	}
	
	private void setResultOk(){
		Intent i = new Intent();
		i.setClass(context, ConsultDetailActivity.class);
		i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		setResult(RESULT_OK, i);
	}
	@Override
	public void onClick(View v) {
		int id = v.getId();
		switch (id) {
			case R.id.consult_to_pay:
				MobclickAgent.onEvent(context, "onclick_pay");
				getPayParam();
				break;
			case R.id.consult_pay_later:
				Intent i = new Intent();
				// Reopens DocsInDepActivity with the disease id and name received from the create
				// screen. It then finishes, so this screen does not remain on the stack.
				i.setClass(context, DocsInDepActivity.class);
				i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				i.putExtra("diseaseid", diseaseid);
				i.putExtra("diseasename", diseasename);
				startActivity(i);
				finish();
				break;
			case R.id.btn_left:
				finish();
				break;
			default:
				break;
		}
	}
	
	private void gotoConsultDetail(){
		Intent i = new Intent();
		i.setClass(context, ConsultDetailActivity.class);
		i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		i.putExtra("caseid", caseid);
		// Opens the detail screen with state 3, the same value returnPaidState reports after a
		// successful payment.
		i.putExtra("state", 3);
		startActivity(i);
		GKToast.showToast(context, R.string.alipay_success_online, Toast.LENGTH_LONG);
		// This screen finishes one second after starting the detail screen; the finish is posted
		// through mHandler onto the main thread.
		mHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				finish();
			}
		}, 1000);
	}

	private void returnPaidState(){
		// Reuses the launching intent as the result data, adding state 3, and returns result code
		// 1 rather than RESULT_OK.
		Intent i = getIntent();
		i.putExtra("state", 3);
		setResult(1, i);
		finish();
	}
	
	private void payOrder(final String orderInfo){

		// alipay.pay returns its result string only after the payment flow ends, so it runs off
		// the main thread. The message is obtained first, so both outcomes send that same message.
		new Thread(){
			public void run() {
				AliPay alipay = new AliPay(context, mHandler);
				Message m = mHandler.obtainMessage();
				try {
					//支付结果
					String result = alipay.pay(orderInfo);
					// 2 and 3 are local what codes, handled in mHandler next to the server request
					// code.
					m.what = 2;
					m.obj = result;
					mHandler.sendMessage(m);

				} catch (Exception e) {
					m.what = 3;
					mHandler.sendMessage(m);
				}
			};
		}.start();
	}
	
	private void getPayParam(){
		showProgressDialog(getString(R.string.consult_get_order_loading));
		Map<String, String> map = new HashMap<String, String>();
		map.put("service", "alipay");
		map.put("operation", "getalipayparams");
		map.put("casetype", "1");
		// Requests Alipay parameters for this case id, with casetype fixed at "1".
		map.put("caseid", caseid+"");
		map.put("token", GKApp.getInstance().getToken());
		mController.execute(new UIAsnTask(mHandler, map, BaseHandlerUI.getalipay_params_code));
	}
	
	
	
	private Handler mHandler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case BaseHandlerUI.getalipay_params_code:
				dismissProgressDialog();
				if(msg.obj != null){
					try {
						@SuppressWarnings("unchecked")
						HashMap<String, Object> bean = (HashMap<String, Object>) msg.obj;
						boolean isSuccess = (Boolean) bean.get("success");
						if(isSuccess){
							String orderInfo = (String) bean.get("alipaycallstring");
							// A missing or empty order string ends silently, after the dialog has
							// already been dismissed.
							if(orderInfo != null && orderInfo.length()>0){
								payOrder(orderInfo);
							}
						}else{
							GKToast.showToast(context, R.string.consult_get_order_fail, Toast.LENGTH_LONG);
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				removeMessages(BaseHandlerUI.getalipay_params_code);
				break;
			// 支付结果
			case 2:
				dismissProgressDialog();
				if(msg.obj != null){
					try {
						// 判断resultStatus 为“9000”则代表支付成功
						String code = (String) StringUtil.parseAlipayResult(msg.obj.toString()).get("resultStatus");
						// The status is matched by substring, not equality. A status containing
						// neither 9000 nor 4000 leaves the screen unchanged with no message, and a
						// parse failure is swallowed by the catch.
						if(code.indexOf("9000") > -1){
							if(isFirst){ gotoConsultDetail();	}else{returnPaidState();}
						}else if(code.indexOf("4000") > -1){
							GKToast.showToast(context, R.string.alipay_fail, Toast.LENGTH_LONG);
						}
					} catch (Exception e) {}
				}
				removeMessages(2);
				break; 
			// Reached only when alipay.pay threw; the failure toast is shown in place of a parsed
			// status.
			case 3:
				dismissProgressDialog();
				GKToast.showToast(context, R.string.alipay_fail, Toast.LENGTH_LONG);
				removeMessages(2);
				break;
			default:
				break;
			}
		}
	};

}
