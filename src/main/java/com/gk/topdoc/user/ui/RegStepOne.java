/*
 * Runs the first step of account registration: it collects a username, phone number and password,
 * checks them locally, and asks the server whether the username or phone number is already taken
 * when either field loses focus. Every server call goes through mController as a UIAsnTask, and
 * replies come back to mHandler, which tells them apart by their message code. A valid form sends
 * a register request. A successful register reply triggers a login request, and a UserBean reply
 * stores the user and goes home. The shared fields username, phonenum, pwd, curVerify and the two
 * exist flags carry state between the click handler and the asynchronous replies.
 */
package com.gk.topdoc.user.ui;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import cn.jpush.android.api.JPushInterface;

import com.gk.topdoc.user.R;
import com.gk.topdoc.user.app.GKApp;
import com.gk.topdoc.user.http.BaseHandlerUI;
import com.gk.topdoc.user.http.UIAsnTask;
import com.gk.topdoc.user.http.beans.detail.UserBean;
import com.gk.topdoc.user.utils.ConfigUtil;
import com.gk.topdoc.user.utils.GKToast;
import com.gk.topdoc.user.utils.GkDatabaseHelper;
import com.gk.topdoc.user.utils.StringUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

/**
 * Activity for the first registration screen; it handles clicks on the back, protocol and next
 * buttons itself.
 */
public class RegStepOne extends BaseActivity implements OnClickListener {
	private Button btn_left;
	private Button btn_right;
	private TextView title_txt;
    private String protocolContent = "";
	private Button mBtnReg;
	private Button mBtnProtocol;
	private PopupWindow mProtocolPop;
	private CheckBox mCheckBox;
	private EditText mUserName;
	private EditText mPhoneNum;
	private EditText mPwd;
	private EditText mPwdConfirm;
	private View mainView;
	/**
	 * Set from lookup replies and read by the next-button checks; each stays false until a lookup
	 * reply sets it.
	 */
	private boolean userExist = false;
	private boolean phoneExist = false;
	/**
	 * Which lookup is pending: 0 for username, 1 for phone number. The reply handler reads it to
	 * choose which exist flag to update, so if both lookups are in flight, both replies use
	 * whichever value was set last.
	 */
	private int curVerify = 0;
	
	/**
	 * Copied from the inputs when next is pressed, then reused by the register, login, save and
	 * step-two code after the fields may have changed.
	 */
	private String username;
	private String phonenum;
	private String pwd;
	
	/**
	 * Overlay shown behind the protocol popup; tapping it hides only the overlay, not the popup.
	 */
	private View maskView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.reg_step_one);
		initView();
	}

	public void initView() {
		title_txt = (TextView) findViewById(R.id.title_txt);
		title_txt.setText(R.string.title_reg_step_one);
		btn_left = (Button) findViewById(R.id.btn_left);
		btn_left.setOnClickListener(this);
		btn_right = (Button) findViewById(R.id.btn_right);
		btn_right.setVisibility(View.GONE);

		mainView = findViewById(R.id.reg_main);

		mUserName = (EditText) findViewById(R.id.reg_username);
		mPhoneNum = (EditText) findViewById(R.id.reg_phone_num);
		mPwd = (EditText) findViewById(R.id.reg_pwd);
		mPwdConfirm = (EditText) findViewById(R.id.reg_pwd_confirm);

		maskView = findViewById(R.id.protocol_mask);
		maskView.setOnClickListener(new OnClickListener(){

			@Override
			public void onClick(View arg0) {
				maskView.setVisibility(View.GONE);
			}
		
		});

		mBtnReg = (Button) findViewById(R.id.reg_btn_next);
		mBtnReg.setOnClickListener(this);

		mBtnProtocol = (Button) findViewById(R.id.reg_see_protocol);
		// Shows the agreement text with the terms part coloured as a link.
		String protocolHtml = "注册表示您已同意" + "<font color='#0365f7'>服务条款</font>";
		mBtnProtocol.setText(Html.fromHtml(protocolHtml));
		mBtnProtocol.setOnClickListener(this);

		mCheckBox = (CheckBox) findViewById(R.id.reg_agree_protocol);
		
		// The next button starts enabled, so its state matches the checkbox only after the first
		// check change; onClick still checks the box separately.
		mBtnReg.setEnabled(true);
		mBtnReg.setBackgroundResource(R.drawable.btn_login_selector);
		mCheckBox.setOnCheckedChangeListener(new OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				if(isChecked) {
					mBtnReg.setEnabled(true);
					mBtnReg.setBackgroundResource(R.drawable.btn_login_selector);
				}
				else {
					mBtnReg.setEnabled(false);
				}
					
			}
		});
		
		// Both inputs are checked on the server only when they lose focus with text in them, so an
		// empty field never triggers a lookup.
		mUserName.setOnFocusChangeListener(new OnFocusChangeListener() {
			@Override
			public void onFocusChange(View view, boolean hasFocus) {
				if(!hasFocus && (!TextUtils.isEmpty(mUserName.getText().toString())) ) {
					checkUsername();
				}
			}
		});

		mPhoneNum.setOnFocusChangeListener(new OnFocusChangeListener() {
			@Override
			public void onFocusChange(View view, boolean hasFocus) {
				if(!hasFocus && (!TextUtils.isEmpty(mPhoneNum.getText().toString())) ) {
					checkPhonenum();
				}
			}
		});
	}

	/**
	 * Sends an account lookup if the text passes the username rule or the bare phone-number rule,
	 * and shows a format error otherwise.
	 */
	public void checkUsername() {
		curVerify = 0;
		String username = mUserName.getText().toString();
		if(StringUtil.checkUsername(username, 2) || StringUtil.checkPhoneNrWithoutCode(username)) {
			Map<String, String> map = new HashMap<String, String>();
			map.put("service", "userpersonal");
			map.put("operation", "lookup");
			map.put("account", username);
			map.put("token", GKApp.getInstance().getToken());
			// Both lookups use the reg_verify_username code, so curVerify is the only thing that
			// tells their replies apart.
			mController.execute(new UIAsnTask(mHandler, map, BaseHandlerUI.reg_verify_username));
		} else {
			GKToast.showToast(context, R.string.login_error_0, Toast.LENGTH_SHORT);
		}
	}
	
	/**
	 * Same lookup as checkUsername but keyed by phonenum, and gated by ConfigUtil.isMobileNO
	 * rather than the StringUtil checks that onClick uses.
	 */
	public void checkPhonenum() {
		curVerify = 1;
		String phonenum = mPhoneNum.getText().toString();
		if((!ConfigUtil.isMobileNO(phonenum))) {
			GKToast.showToast(context, R.string.login_error_0, Toast.LENGTH_SHORT);
		} else {
			Map<String, String> map = new HashMap<String, String>();
			map.put("service", "userpersonal");
			map.put("operation", "lookup");
			map.put("phonenum", phonenum);
			map.put("token", GKApp.getInstance().getToken());
			mController.execute(new UIAsnTask(mHandler, map, BaseHandlerUI.reg_verify_username));
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_left:
			finish();
			break;
		case R.id.reg_see_protocol:
			showProtocolPop();
			break;
		// Checks stop at the first failure, so only one toast is shown. For example, an empty
		// phone field gives login_error_1 even if the password is also bad.
		case R.id.reg_btn_next:
			username =  mUserName.getText().toString();
			phonenum = mPhoneNum.getText().toString();
			pwd = mPwd.getText().toString();
			String pwdConfirm = mPwdConfirm.getText().toString();
			boolean agreed = mCheckBox.isChecked();
			
			if(TextUtils.isEmpty(username) || TextUtils.isEmpty(phonenum)) {
				GKToast.showToast(context, R.string.login_error_1, Toast.LENGTH_SHORT);
			} else if(!StringUtil.checkUsername(username, 2)) {
				GKToast.showToast(context, R.string.login_error_0, Toast.LENGTH_SHORT);
			} else if(userExist) {
				GKToast.showToast(context, R.string.reg_username_exist, Toast.LENGTH_SHORT);
			} else if(phoneExist) {
				GKToast.showToast(context, R.string.reg_phonenum_exist, Toast.LENGTH_SHORT);
			} else if(!StringUtil.checkCellPhone(phonenum)) {
				GKToast.showToast(context, R.string.reg_phone_error, Toast.LENGTH_SHORT);
			} else if(!StringUtil.checkStrLength(pwd, 5, 12) || !StringUtil.checkEqualString(pwd, pwdConfirm)) {
				GKToast.showToast(context, R.string.reg_pwd_error, Toast.LENGTH_SHORT);
			} else if(!agreed) {
				GKToast.showToast(context, R.string.reg_protocol_error, Toast.LENGTH_SHORT);
			} else {
				// Only reached when every local check passes and the box is ticked; the password
				// goes through the pwd field, not as an argument.
				gotoSubmit(username, phonenum);
			}
			break;
		}
	}

    /**
     * Builds a new popup on every call, replacing the previous mProtocolPop reference, and shows
     * the bundled protocol.html asset in a WebView.
     */
    private void showProtocolPop() {
    	maskView.setVisibility(View.VISIBLE);
        
        WebView mWebView;
        Button btnClose;

        View view = LayoutInflater.from(context).inflate(R.layout.protocol, null);
        mProtocolPop = new PopupWindow(view);
        mProtocolPop.setWidth(screenWidth);
        // Leaves 100 pixels above the popup, e.g. a screen height of 1920 gives a 1820-pixel popup
        // anchored to the bottom.
        mProtocolPop.setHeight(screenHeight-100);
        mProtocolPop.setAnimationStyle(R.style.PopupAnimation);
        mProtocolPop.setOutsideTouchable(true);
        // A background drawable is set alongside setOutsideTouchable so that touches outside the
        // window can dismiss it.
        mProtocolPop.setBackgroundDrawable(new BitmapDrawable());

        mWebView = (WebView) view.findViewById(R.id.protocol_content);
        mWebView.loadUrl("file:///android_asset/protocol.html");
        
        btnClose = (Button) view.findViewById(R.id.protocol_btn_close);
        btnClose.setOnClickListener(new OnClickListener(){
        	@Override
			public void onClick(View v) {
        		// Closing hides the mask as well, because the popup and the mask are separate
        		// views.
        		mProtocolPop.dismiss();
        		maskView.setVisibility(View.GONE);
			}
        	
        });
        mProtocolPop.showAtLocation(mainView, Gravity.BOTTOM, 0, 0);
    }
	
	public void getProtocol() {
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK	
				&& event.getAction() == KeyEvent.ACTION_DOWN) {
			// Back first closes an open protocol popup together with its mask; only when no popup
			// is showing does it leave the screen.
			if (mProtocolPop != null && mProtocolPop.isShowing() == true){
				maskView.setVisibility(View.GONE);
				mProtocolPop.dismiss();
			} else {
				finish();
			}
			// Back presses on key-down are handled here and not passed to the superclass.
			return false;
		}
		return super.onKeyDown(keyCode, event);
	}
	
	/**
	 * Sends the register request with a fixed code value. The reply arrives as reg_submit_code,
	 * where success leads to login.
	 */
	public void gotoSubmit(String username, String phonenum) {
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("service", "userpersonal"));
		params.add(new BasicNameValuePair("operation", "register"));
		params.add(new BasicNameValuePair("account", username));
		params.add(new BasicNameValuePair("phonenum", phonenum));
		params.add(new BasicNameValuePair("code", "00000"));
		params.add(new BasicNameValuePair("passwd", pwd));
		mController.execute(new UIAsnTask(mHandler, params, BaseHandlerUI.reg_submit_code));
	}

	/**
	 * Sends a login request with the given credentials; the reply goes to mHandler under
	 * login_code.
	 */
	public void login(String username, String pwd) {
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("service", "userpersonal"));
		params.add(new BasicNameValuePair("operation", "login"));
		params.add(new BasicNameValuePair("account", username));
		params.add(new BasicNameValuePair("passwd", pwd));

		mController.execute(new UIAsnTask(mHandler, params,
				BaseHandlerUI.login_code));
	}

	/**
	 * Runs on the thread that created the activity, so the UI updates inside it are made on that
	 * thread. Each branch removes pending messages of a code before it finishes.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case BaseHandlerUI.TASK_NOTIFY_RETURN_DATA: {
				dismissProgressDialog();
				UserBean bean = (UserBean)msg.obj;
				// The reply is saved and the app moves home only when GKApp reports a server
				// login. The push alias is built from the user id, e.g. id 42 gives "U42".
				if (GKApp.getInstance().isLoginServer()) {
			        JPushInterface.setAliasAndTags(getApplicationContext(), 
							"U" + bean.id, null);
			        JPushInterface.resumePush(getApplicationContext());
					// Stores the credentials from this screen along with the bean's portrait,
					// phone and the current token; mDataHelper must have been set in onResume
					// before this runs.
					mDataHelper.saveUser(username, pwd, bean.portraiturl, GKApp.getInstance().getToken(), bean.phonenum, true);
					GKToast.showToast(context, R.string.reg_success, Toast.LENGTH_SHORT);
					gotoHome();
				} else {
					GKToast.showToast(context, bean.errormsg, Toast.LENGTH_SHORT);
				}
				removeMessages(BaseHandlerUI.TASK_NOTIFY_RETURN_DATA);
				break;
			}
			// A success reply shows a notice for one second and then opens step two. A failure
			// reply shows the server's error message for one second.
			case BaseHandlerUI.reg_send_msg_code:
				dismissProgressDialog();
				if (msg.obj != null) {
					try {
						@SuppressWarnings("unchecked")
						HashMap<String, Object> bean = (HashMap<String, Object>) msg.obj;
						// Unboxing a missing "success" entry throws, and the catch around it only
						// logs the exception, so no message is shown.
						boolean isSuccess = (Boolean) bean.get("success");
						if (isSuccess) {
							showProgressDialog(getString(R.string.reg_send_msg_success));
							mHandler.postDelayed(new Runnable(){
								@Override
								public void run() {
									dismissProgressDialog();
									gotoNext();
								}								
							}, 1000);
						} else {
							showProgressDialog(bean.get("errormsg").toString());
							mHandler.postDelayed(new Runnable(){
								@Override
								public void run() {
									dismissProgressDialog();
								}								
							}, 1000);
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				removeMessages(BaseHandlerUI.reg_verify_username);
				break;
			case BaseHandlerUI.reg_get_protocol_code:
				dismissProgressDialog();
				if (msg.obj != null) {
					try {
						@SuppressWarnings("unchecked")
						HashMap<String, Object> bean = (HashMap<String, Object>) msg.obj;
						boolean success = (Boolean) bean.get("success");
						if (success) {
							// Stores the term text and then opens the popup, which still loads its
							// content from the bundled asset.
							protocolContent = (String) bean.get("term");
							showProtocolPop();
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				removeMessages(BaseHandlerUI.reg_get_protocol_code);
				break;
			// Updates the exist flag chosen by curVerify. When "exist" is false, a toast is shown
			// and the flag is set to true; when it is true, the flag is cleared.
			case BaseHandlerUI.reg_verify_username:
				dismissProgressDialog();
				if (msg.obj != null) {
					try {
						@SuppressWarnings("unchecked")
						HashMap<String, Object> bean = (HashMap<String, Object>) msg.obj;
						boolean isExist = (Boolean) bean.get("exist");
						if (!isExist) {
							if(curVerify == 0) {
								GKToast.showToast(context, R.string.reg_username_exist, Toast.LENGTH_SHORT);
								userExist = true;
							}
							else {
								GKToast.showToast(context, R.string.reg_phonenum_exist, Toast.LENGTH_SHORT);
								phoneExist = true;
							}
						}
						else {
							if(curVerify == 0) {
								userExist = false;
							}
							else {
								phoneExist = false;
							}
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				removeMessages(BaseHandlerUI.reg_verify_username);
				break;
			// This branch does not dismiss the progress dialog; on success it starts the login
			// with the values saved at click time.
			case BaseHandlerUI.reg_submit_code:
				if (msg.obj != null) {
					try {
						@SuppressWarnings("unchecked")
						HashMap<String, Object> bean = (HashMap<String, Object>) msg.obj;
						boolean isSuccess = (Boolean) bean.get("success");
						if (isSuccess) {
							login(username, pwd);
						} else {
							GKToast.showToast(context, bean.get("errormsg").toString(), Toast.LENGTH_SHORT);
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				removeMessages(BaseHandlerUI.reg_submit_code);
				break;
			default:
				break;
			}
		}
	};
	
	/**
	 * Passes the saved username, phone number and password to RegStepTwo. CLEAR_TOP removes
	 * activities above an existing RegStepTwo instance in the task instead of stacking another
	 * copy.
	 */
	private void gotoNext(){
		Intent intent = new Intent();
		intent.setClass(context,  RegStepTwo.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.putExtra("username", username);  
		intent.putExtra("phonenum", phonenum);  
		intent.putExtra("pwd", pwd);  
        startActivity(intent);
	}
	
	/**
	 * Set on each resume, and used by the handler to save the user after a successful login.
	 */
	public GkDatabaseHelper mDataHelper;
	@Override
	protected void onResume() {
		super.onResume();
		// Points the helper at this activity and opens the database every time the screen resumes.
		mDataHelper = GkDatabaseHelper.getInstance();
		mDataHelper.setActivityContext(RegStepOne.this);
		mDataHelper.openDB(GkDatabaseHelper.dbNewVersion);
	}

}
