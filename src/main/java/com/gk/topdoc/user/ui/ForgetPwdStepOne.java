/*
 * First step of password recovery: checks the entered account, asks the server to send a
 * verification code for it, and on success moves to RegStepTwo. onClick validates the input and
 * calls getVerifyCode, mHandler handles the reply, and a delayed task opens the next screen,
 * passing the account kept in the phonenum field.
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
import com.gk.topdoc.user.utils.StringUtil;

import java.util.HashMap;
import java.util.Map;

/**
 * 忘记密码，第一步
 */
public class ForgetPwdStepOne extends BaseActivity implements View.OnClickListener {
	private EditText mPhoneNum;
	private Button mBtnNext;

	private TextView title_txt;
	private Button btn_left;
	private Button btn_right;

	private String phonenum;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.forget_pwd);

		initView();
	}

	public void initView() {
		title_txt = (TextView) findViewById(R.id.title_txt);
		title_txt.setText(R.string.title_forget_step_one);
		btn_left = (Button) findViewById(R.id.btn_left);
		btn_left.setOnClickListener(this);
		btn_right = (Button) findViewById(R.id.btn_right);
		btn_right.setVisibility(View.GONE);

		mPhoneNum = (EditText) findViewById(R.id.forget_phonenum);
		mBtnNext = (Button) findViewById(R.id.forget_btn_next);
		mBtnNext.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.forget_btn_next:
			phonenum = mPhoneNum.getText().toString();
			// The error shows only when the text fails both checks, so input accepted either as a
			// username (with 2 passed to checkUsername) or as a cell phone number goes ahead.
			if (!StringUtil.checkUsername(phonenum, 2)
					&& !StringUtil.checkCellPhone(phonenum)) {
				GKToast.showToast(context, R.string.login_error_0,
						Toast.LENGTH_SHORT);
			} else {
				getVerifyCode(phonenum);
			}
			break;

		case R.id.btn_left:
			finish();
			break;
		default:
			break;
		}
	}

	/**
	 * The progress dialog shown here is dismissed in handler case forget_send_msg_code. It may be
	 * shown again and dismissed again before the next screen opens.
	 */
	public void getVerifyCode(String phonenum) {
		showProgressDialog(getString(R.string.reg_sending_msg));

		Map<String, String> map = new HashMap<String, String>();
		map.put("service", "userpersonal");
		map.put("operation", "forgetpasswd");

		// The entered text is sent as the account; no password is sent at this step.
		map.put("account", phonenum);
		map.put("token", GKApp.getInstance().getToken());

		mController.execute(new UIAsnTask(mHandler, map,
				BaseHandlerUI.forget_send_msg_code));
	}

	private void gotoNext() {
		Intent i = new Intent();
		i.setClass(context, RegStepTwo.class);
		// If a RegStepTwo is already in the task, everything above it, this screen included, is
		// removed instead of a second copy being stacked on top.
		i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		i.putExtra("phonenum", phonenum);
		// The same text goes out as both phone number and user name; type 1 is passed on unchanged
		// for RegStepTwo to read.
		i.putExtra("username", phonenum);

		i.putExtra("type", 1);
		startActivity(i);
	}

	private Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case BaseHandlerUI.forget_send_msg_code: {
				dismissProgressDialog();
				if (msg.obj != null) {
					try {
						@SuppressWarnings("unchecked")
						HashMap<String, Object> bean = (HashMap<String, Object>) msg.obj;
						// A reply map without "success" makes the unboxing throw; the catch prints
						// the stack trace and the user sees nothing further.
						boolean isSuccess = (Boolean) bean.get("success");
						if (isSuccess) {
							GKToast.showToast(context,
									getString(R.string.reg_send_msg_success),
									Toast.LENGTH_SHORT);
							// The next screen opens 1500 ms after the success toast.
							// dismissProgressDialog runs again here because another Next click
							// during those 1500 ms shows a new dialog.
							mHandler.postDelayed(new Runnable() {

								@Override
								public void run() {
									dismissProgressDialog();
									gotoNext();
								}
							}, 1500);
						} else {
							GKToast.showToast(context,
									bean.get("errormsg").toString(),
									Toast.LENGTH_LONG);
						}

					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				removeMessages(BaseHandlerUI.forget_send_msg_code);
				break;
			}
			}
		}
	};

}
