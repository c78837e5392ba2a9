/*
 * Changes the logged-in user's password by sending the old and the new password to the server. On
 * success it saves the new password to the local database and closes the screen a second later.
 * Input checks run in onClick, and the request goes through mController. The reply arrives at
 * mHandler on the main thread, which uses the database opened in onResume.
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
import com.gk.topdoc.user.app.GKApp;
import com.gk.topdoc.user.http.BaseHandlerUI;
import com.gk.topdoc.user.http.UIAsnTaskChild;
import com.gk.topdoc.user.http.beans.BaseBean;
import com.gk.topdoc.user.http.beans.detail.UserBean;
import com.gk.topdoc.user.utils.GKToast;
import com.gk.topdoc.user.utils.GkDatabaseHelper;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class ModifypasswdActivity extends BaseActivity {

	private Button btn_left;
	private Button btn_right;
	private TextView title_txt;
	private EditText org_pwd_edit; // 原密码
	private EditText new_pwd_edit; // 新密码
	private EditText re_new_pwd_edit; // 确认新密码
	private Button submit_btn; // 提交

	public GkDatabaseHelper mDataHelper;
	/**
	 * Kept as a field because mHandler needs it after the reply arrives, to save it locally.
	 */
	private String new_pwd;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.a_modify_passwd);
		title_txt = (TextView)findViewById(R.id.title_txt);
		title_txt.setText(R.string.title_reset_pwd);
		btn_left = (Button)findViewById(R.id.btn_left);
		btn_left.setOnClickListener(this);
		btn_right = (Button)findViewById(R.id.btn_right);
		btn_right.setVisibility(View.GONE);

		org_pwd_edit = (EditText)findViewById(R.id.org_pwd_edit);
		new_pwd_edit = (EditText)findViewById(R.id.new_pwd_edit);
		re_new_pwd_edit = (EditText)findViewById(R.id.re_new_pwd_edit);
		submit_btn = (Button)findViewById(R.id.submit_btn);
		submit_btn.setOnClickListener(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Opened on every resume and closed in onPause; mHandler writes the new password through
		// it.
		mDataHelper = GkDatabaseHelper.getInstance();   //获取数据库实例
		mDataHelper.setActivityContext(this);
		mDataHelper.openDB(GkDatabaseHelper.dbNewVersion);
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		if (mDataHelper!=null) {
			mDataHelper.closeDB();
		}
	}
	
	@Override
	public void onClick(View v) {
		super.onClick(v);
		int id = v.getId();
		switch (id) {
			case R.id.btn_left:
				finish();
				break;
			case R.id.submit_btn:
				// Values are trimmed, so a password made only of spaces counts as empty.
				String org_pwd = org_pwd_edit.getText().toString().trim();
				new_pwd = new_pwd_edit.getText().toString().trim();
				String re_new_pwd = re_new_pwd_edit.getText().toString().trim();
				// An empty old or new password returns silently, with no toast and no request.
				if (org_pwd.equals("") || new_pwd.equals("")){
					return;
				}
				// The confirmation must match exactly; "abc" against "abd" shows the mismatch
				// toast and sends nothing. Since the two are equal, sending re_new_pwd is the same
				// as sending new_pwd.
				if (new_pwd.equals(re_new_pwd)){
					showProgressDialog(getString(R.string.dlg_submit_now));
					List<NameValuePair> params = new ArrayList<NameValuePair>();
					params.add(new BasicNameValuePair("service", "userpersonal"));
					params.add(new BasicNameValuePair("operation", "modifypasswd"));
					params.add(new BasicNameValuePair("oldpasswd", org_pwd));
					params.add(new BasicNameValuePair("newpasswd", re_new_pwd));
					mController.execute(new UIAsnTaskChild(mHandler,params,BaseHandlerUI.modifypasswd_code));
				}else{
					GKToast.showToast(context, R.string.dlg_dif_pwd, Toast.LENGTH_SHORT);
				}
				break;
		}
	}

	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
				case BaseHandlerUI.TASK_NOTIFY_RETURN_DATA:
					dismissProgressDialog();
					if (msg.obj!=null) {
						try {
							BaseBean bean = (BaseBean)msg.obj;
							if (bean.errorcode == 0){
								UserBean mUserBean = GKApp.getInstance().getUserBean();
								// Stores the account again with the new password and the current
								// token, so the saved credentials match the server.
								mDataHelper.saveUser(mUserBean.account, new_pwd, mUserBean.portraiturl,GKApp.getInstance().getToken(), mUserBean.phonenum, true);
								// Finish is posted on this same handler one second later, so the
								// success toast shows before the screen closes.
								mHandler.postDelayed(new Runnable() {
									@Override
									public void run() {
										finish();
									}
								}, 1000);
								GKToast.showToast(context, R.string.dlg_submit_success, Toast.LENGTH_SHORT);
							}else{
								// On a server error its message is shown and the screen stays open
								// for another try.
								GKToast.showToast(context, bean.errormsg, Toast.LENGTH_SHORT);
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
					break;
			}
		}
	};
}
