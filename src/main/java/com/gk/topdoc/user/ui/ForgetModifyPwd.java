/*
 * Final step of password recovery: takes a new password twice, sends it with the account and code
 * from the launching Intent, and on success logs straight in with it. The submit click validates
 * the input and calls forgetSubmit; mHandler receives the reset reply, waits one second, then
 * calls login. The login reply returns to mHandler, which saves the user in the local database and
 * opens the home screen. The password typed at submit is kept in the pwd field and used for both
 * requests. The database helper is opened in onResume and closed in onPause, and the login reply
 * writes through it.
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
import com.gk.topdoc.user.http.beans.detail.UserBean;
import com.gk.topdoc.user.utils.GKToast;
import com.gk.topdoc.user.utils.GkDatabaseHelper;
import com.gk.topdoc.user.utils.StringUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

/**
 * 新的密码输入
 */
public class ForgetModifyPwd extends BaseActivity implements View.OnClickListener {
    private EditText mPwd;
    private EditText mPwdConfirm;
    private Button mBtnSubmit;

    private TextView title_txt;
    private Button btn_left;
    private Button btn_right;

    /**
     * Both come from the Intent extras "code" and "username"; if the Intent lacks them they stay
     * null and are passed as they are to both requests.
     */
    private String code;
    private String username;
    /**
     * Set when submit is clicked. The login reply (TASK_NOTIFY_RETURN_DATA) saves this value, not
     * whatever the field holds at that time.
     */
    private String pwd;

    public GkDatabaseHelper mDataHelper;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.forget_modify_pwd);

        Intent i = getIntent();
        if (i != null) {
            code = i.getStringExtra("code");
            username = i.getStringExtra("username");
        }

        title_txt = (TextView) findViewById(R.id.title_txt);
        title_txt.setText(R.string.forget_pwd_set_title);
        btn_left = (Button) findViewById(R.id.btn_left);
        btn_left.setOnClickListener(this);
        btn_right = (Button) findViewById(R.id.btn_right);
        // Only the back button is used on this screen's title bar; the right button is hidden.
        btn_right.setVisibility(View.GONE);

        mPwdConfirm = (EditText) findViewById(R.id.forget_input_pwd_again);
        mPwd = (EditText) findViewById(R.id.forget_input_pwd);
        mBtnSubmit = (Button) findViewById(R.id.forget_btn_submit);
        mBtnSubmit.setOnClickListener(this);
    }

    /**
     * Sends "resetpasswd" with the account, new password and code. The reply arrives in mHandler
     * as what forget_submit_code.
     */
    public void forgetSubmit(String pwd) {
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("service", "userpersonal"));
        params.add(new BasicNameValuePair("operation",
                "resetpasswd"));
        params.add(new BasicNameValuePair("account", username));
        params.add(new BasicNameValuePair("newpasswd", pwd));
        params.add(new BasicNameValuePair("code", code));
        mController.execute(new UIAsnTask(mHandler, params,
                BaseHandlerUI.forget_submit_code));
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The database is opened here and closed in onPause, so it is open only while this screen
        // is in the foreground. Handler case TASK_NOTIFY_RETURN_DATA writes to it.
        mDataHelper = GkDatabaseHelper.getInstance();
        mDataHelper.setActivityContext(this);
        mDataHelper.openDB(GkDatabaseHelper.dbNewVersion);
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (mDataHelper != null) {
            mDataHelper.closeDB();
        }
    }

    private Handler mHandler = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what) {
                // Login result. The user is saved locally, and the app goes home, only if GKApp
                // reports a server login. Otherwise the bean's errormsg is shown.
                case BaseHandlerUI.TASK_NOTIFY_RETURN_DATA: {
                    // This also dismisses the success dialog that the forget_submit_code case
                    // leaves on screen.
                    dismissProgressDialog();
                    UserBean bean = (UserBean) msg.obj;
                    if (GKApp.getInstance().isLoginServer()) {
                        // Stores the account, portrait and phone number from the reply, together
                        // with the password typed at submit and the token GKApp holds at this
                        // point.
                        mDataHelper.saveUser(bean.account, pwd,
                                bean.portraiturl, GKApp.getInstance().getToken(), bean.phonenum, true);
                        GKToast.showToast(context, R.string.login_success,
                                Toast.LENGTH_SHORT);
                        gotoHome();
                    } else {
                        GKToast.showToast(context, bean.errormsg,
                                Toast.LENGTH_SHORT);
                    }
                    // Drops any messages with the same what still queued, so a duplicate reply
                    // already waiting is not handled a second time.
                    removeMessages(BaseHandlerUI.TASK_NOTIFY_RETURN_DATA);
                    break;
                }
                case BaseHandlerUI.forget_submit_code: {
                    dismissProgressDialog();
                    if (msg.obj != null) {
                        try {
                            @SuppressWarnings("unchecked")
                            HashMap<String, Object> bean = (HashMap<String, Object>) msg.obj;
                            // If the reply map has no "success" key, unboxing null throws
                            // NullPointerException, the catch below prints it, and no toast
                            // appears; a missing "errormsg" ends the same way.
                            boolean isSuccess = (Boolean) bean.get("success");
                            if (isSuccess) {
                                showProgressDialog(getString(R.string.forget_pwd_set_success));
                                // The login request starts one second later, while the success
                                // dialog is up, with the password that was just set.
                                postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        // username and pwd here are the activity fields; inside
                                        // login the same names refer to its parameters.
                                        login(username, pwd);
                                    }
                                }, 1000);

                            } else {
                                GKToast.showToast(
                                        context,
                                        bean.get("errormsg").toString(),
                                        Toast.LENGTH_LONG);
                            }

                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    removeMessages(BaseHandlerUI.forget_submit_code);
                    break;
                }
            }
        }
    };

    /**
     * Sends the login request for the given account and password; it shows no dialog of its own,
     * so the one shown on reset success stays up until the reply dismisses it.
     */
    public void login(String username, String pwd) {
        List<NameValuePair> params = new ArrayList<NameValuePair>();

        params.add(new BasicNameValuePair("service", "userpersonal"));
        params.add(new BasicNameValuePair("operation", "login"));
        params.add(new BasicNameValuePair("account", username));
        params.add(new BasicNameValuePair("passwd", pwd));
        // Request code login_code; UIAsnTask delivers the login reply to mHandler as
        // TASK_NOTIFY_RETURN_DATA.
        mController.execute(new UIAsnTask(mHandler, params, BaseHandlerUI.login_code));
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.forget_btn_submit:
                String pwdConfirm = mPwdConfirm.getText().toString();
                pwd = mPwd.getText().toString();

                // One toast covers both failures: a length outside the 5 and 12 bounds given to
                // checkStrLength, or the two fields differing. Example: "abcdef1" and "abcdef2"
                // pass the length check but fail the equality check. The pwd field is overwritten
                // even when the input is rejected.
                if (!StringUtil.checkStrLength(pwd, 5, 12)
                        || !StringUtil.checkEqualString(pwd, pwdConfirm)) {
                    Toast.makeText(context, R.string.modify_pwd_error,
                            Toast.LENGTH_SHORT).show();
                } else {
                    forgetSubmit(pwd);
                }

                break;

            // The title bar back button closes this screen without sending anything.
            case R.id.btn_left:
                finish();
                break;

            default:
                break;
        }

    }
}
