/*
 * Logs a user in with account and password, then decides where to go next from the fromType the
 * caller passed in. The fields are prefilled from the last saved login when the screen resumes.
 * The login request runs through mController, and its reply comes back to mHandler on the main
 * thread. There the push alias is set, and on success the credentials are saved to the local
 * database. The user is then sent on to the consult or phone-booking screen, or back to the
 * previous screen.
 */
package com.gk.topdoc.user.ui;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.jpush.android.api.JPushInterface;

import com.gk.topdoc.user.R;
import com.gk.topdoc.user.app.GKApp;
import com.gk.topdoc.user.http.BaseHandlerUI;
import com.gk.topdoc.user.http.UIAsnTask;
import com.gk.topdoc.user.http.beans.detail.DoctorInfoBean;
import com.gk.topdoc.user.http.beans.detail.UserBean;
import com.gk.topdoc.user.utils.GKToast;
import com.gk.topdoc.user.utils.GkDatabaseHelper;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class LoginActivity extends BaseActivity implements View.OnClickListener{

	private Button btn_left;
	private Button btn_right;
	private TextView title_txt;
	
	private Button mBtnLogin,mBtnReg;
	private RelativeLayout mBtnForget;
	private EditText mUserName;
	private EditText mPwd;
	private String username,pwd;
	
	public GkDatabaseHelper mDataHelper;
	
	/**
	 * Read from the intent only when fromType is nonzero, and passed unchanged to the next screen.
	 */
	private DoctorInfoBean mBean;
	/**
	 * 登录后去向    0默认，1 进入ConsultCreateActivity，2 进入CompleteTelProfileActivity
	 */
	private int fromType = 0;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.a_login);
		Intent i = getIntent();
		if (i!=null) {
			// Defaults to 0 when the extra is missing, which means no onward screen after login.
			fromType = i.getIntExtra("fromType", 0);
			if (fromType!=0) {
				mBean = (DoctorInfoBean) i.getSerializableExtra("bean");
			}
		}
		title_txt = (TextView)findViewById(R.id.title_txt);
		title_txt.setText(R.string.title_user_login);
		btn_left = (Button)findViewById(R.id.btn_left);
		btn_left.setOnClickListener(this);
		btn_right = (Button)findViewById(R.id.btn_right);
		btn_right.setVisibility(View.GONE);
		mUserName = (EditText) findViewById(R.id.user_name_edit);
		mPwd = (EditText) findViewById(R.id.pwd_edit);
		mBtnLogin = (Button) findViewById(R.id.btn_login_confirm);
		mBtnReg = (Button) findViewById(R.id.btn_reg);
		mBtnForget = (RelativeLayout) findViewById(R.id.forget_pwd_layout);
		mBtnLogin.setOnClickListener(this);
		mBtnReg.setOnClickListener(this);
		mBtnForget.setOnClickListener(this);
		// The forget-password row is hidden, so its click branch runs only if it is made visible
		// again.
		mBtnForget.setVisibility(View.GONE);
	}

	public void login(String name, String pwd) {
		// The dialog stays up until mHandler receives the task's result.
		showProgressDialog(getString(R.string.dlg_loginning));
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("service", "userpersonal"));
		params.add(new BasicNameValuePair("operation", "login"));
		params.add(new BasicNameValuePair("account", name));
		params.add(new BasicNameValuePair("passwd", pwd));
		mController.execute(new UIAsnTask(mHandler,params, BaseHandlerUI.login_code));
	}

	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case BaseHandlerUI.TASK_NOTIFY_RETURN_DATA:
				dismissProgressDialog();
				UserBean bean = (UserBean)msg.obj;
				// The push alias is "U" plus the user id, so id 42 gives "U42". It is set before
				// success is checked.
				JPushInterface.setAliasAndTags(getApplicationContext(), "U" + bean.id, null);
				JPushInterface.resumePush(getApplicationContext());
				// Success is read from the app-wide login flag rather than from the bean itself.
				// The saved password is the pwd field captured in onClick, not a value from the
				// reply.
				if(GKApp.getInstance().isLoginServer()){
					mDataHelper.saveUser(bean.account, pwd, bean.portraiturl, GKApp.getInstance().getToken(), bean.phonenum, true);
					GKToast.showToast(context, R.string.login_success, Toast.LENGTH_SHORT);
					// 1 opens ConsultCreateActivity with the doctor bean under "bean"; 2 opens
					// CompleteTelProfileActivity with it under "doctor"; 0 opens nothing.
					if (fromType==1) {
						//跳转到咨询创建页面
						Intent online = new Intent();
						online.setClass(context, ConsultCreateActivity.class);
						online.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						online.putExtra("bean", mBean);
						startActivity(online);
					}else if (fromType==2) {
						//跳转到完善电话预约资料页面
						Intent i = new Intent();
						i.setClass(context, CompleteTelProfileActivity.class);
						i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						i.putExtra("doctor", mBean);
						startActivity(i);
					}
					// Finishes on every success path; with fromType 0 this just returns to the
					// previous screen.
					finish();
				}else{
					GKToast.showToast(context, bean.errormsg, Toast.LENGTH_SHORT);
				}
				// Clears any duplicate result messages still queued so the login is not handled
				// twice.
				removeMessages(BaseHandlerUI.TASK_NOTIFY_RETURN_DATA);
				break;
			}
		}
	};

	@Override
	protected void onResume() {
		super.onResume();
		mDataHelper = GkDatabaseHelper.getInstance();   //获取数据库实例
		mDataHelper.setActivityContext(this);
		mDataHelper.openDB(GkDatabaseHelper.dbNewVersion);
		// Last saved account and password, or null when none is stored; index 0 is the account and
		// 1 the password.
		String lastLogin[] = mDataHelper.getLastLogin();
		if(lastLogin!=null){
			mUserName.setText(lastLogin[0]);
			mPwd.setText(lastLogin[1]);
		}
		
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
		switch (v.getId()) {
		case R.id.btn_left:
			finish();
			break;
		case R.id.btn_login_confirm:
			// Checks the network first, so the fields are not read and no request is sent while
			// offline.
			if(!isConnect(context)){
				showToast(getString(R.string.network_state));
				return;
			}
			username = mUserName.getText().toString();
			pwd = mPwd.getText().toString();
			// Both fields are required; if either is empty only a toast appears and nothing is
			// sent.
			if (TextUtils.isEmpty(username)||TextUtils.isEmpty(pwd)) {
				Toast.makeText(context, R.string.login_error_1, Toast.LENGTH_SHORT).show();
			}else {
				login(username,pwd);
			}
			break;
		case R.id.btn_reg:
			MobclickAgent.onEvent(context, "onclick_regist");
			gotoReg();
			break;
		case R.id.forget_pwd_layout:
			gotoForget();
			break;
		}
	}
}
