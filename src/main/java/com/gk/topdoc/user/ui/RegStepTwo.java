/*
 * Second registration screen: it takes the account name, phone number, password and a mode flag
 * from the launching Intent, waits for an SMS code, and then either registers or hands off to
 * password reset. A 60-step countdown posted on mHandler keeps the resend button disabled.
 * onClick, the SMS receiver and the network replies all run on the main thread and share times,
 * verifyCode and type. In registration mode a successful register reply starts a login, and the
 * login reply stores the user in the local database and opens the home screen. The SMS receiver
 * and the database are set up in onResume and released in onPause, so both exist only while the
 * screen is in the foreground.
 */
package com.gk.topdoc.user.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.telephony.gsm.SmsMessage;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import cn.jpush.android.api.JPushInterface;

import com.gk.topdoc.user.R;
import com.gk.topdoc.user.app.GKApp;
import com.gk.topdoc.user.http.BaseHandlerUI;
import com.gk.topdoc.user.http.UIAsnTask;
import com.gk.topdoc.user.http.beans.detail.UserBean;
import com.gk.topdoc.user.utils.GKToast;
import com.gk.topdoc.user.utils.GkDatabaseHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimerTask;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class RegStepTwo extends BaseActivity implements View.OnClickListener {

    private static final String TAG = "RegStepTwo";
    private TextView title_txt;
    private Button btn_left, btn_right;
    private Button mBtnSubmit;
    private ImageButton mBtnRegain;
    private EditText mVerifyCode;
    /**
     * Seconds left on the resend countdown. task decrements it, and it is reset to 60 when the
     * countdown ends or a send fails, so each restart begins from a full minute.
     */
    private int times;
    private TextView timer_txt;
    /**
     * verifyCode holds the last code filled from an SMS or read from the input box. The other
     * three come from the launching Intent and stay null if that extra is absent.
     */
    private String phonenum, verifyCode, username, pwd;
    /**
     * Opened in onResume and closed in onPause; the login reply writes the user through it.
     */
    public GkDatabaseHelper mDataHelper;
    private IntentFilter mIntentFilter;
    /**
     * Any value other than 0 or 1 makes submit do nothing, while getVerifyCode treats every
     * non-zero value as reset.
     */
    private int type = 0; // 0:注册 1:重置密码

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.reg_step_two);
        Intent i = getIntent();
        if (i != null) {
            username = i.getStringExtra("username");
            phonenum = i.getStringExtra("phonenum");
            pwd = i.getStringExtra("pwd");
            // type falls back to 0, registration, when the extra is missing.
            type = i.getIntExtra("type", 0);
        }
        initView();
        // The screen assumes the previous step has just sent a code, so the countdown starts at
        // once with resend disabled.
        times = 60;
        mBtnRegain.setEnabled(false);
        // This must come after initView, because task writes to timer_txt and mBtnRegain.
        refreshBtn();
    }

    public void initView() {
        title_txt = (TextView) findViewById(R.id.title_txt);
        title_txt.setText(R.string.title_reg_step_two);
        btn_left = (Button) findViewById(R.id.btn_left);
        btn_left.setOnClickListener(this);
        btn_right = (Button) findViewById(R.id.btn_right);
        btn_right.setVisibility(View.GONE);
        mVerifyCode = (EditText) findViewById(R.id.reg_verify_code);
        timer_txt = (TextView) findViewById(R.id.reg_timer);
        mBtnSubmit = (Button) findViewById(R.id.reg_submit);
        mBtnSubmit.setOnClickListener(this);
        mBtnRegain = (ImageButton) findViewById(R.id.reg_regain_verifyCode);
        mBtnRegain.setOnClickListener(this);
    }

    /**
     * The what codes match the tags passed to UIAsnTask: reg_submit_code for register,
     * reg_send_msg_code for sending a code. TASK_NOTIFY_RETURN_DATA handles the login result,
     * even though login() passes login_code.
     */
    private Handler mHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case BaseHandlerUI.TASK_NOTIFY_RETURN_DATA: {
                    dismissProgressDialog();
                    UserBean bean = (UserBean) msg.obj;
                    // isLoginServer decides success. On failure only the bean's errormsg is shown,
                    // and nothing is saved or pushed.
                    if (GKApp.getInstance().isLoginServer()) {
                        // The push alias is "U" plus the server user id; for example, id 42 gives
                        // "U42".
                        JPushInterface.setAliasAndTags(getApplicationContext(), "U" + bean.id, null);
                        JPushInterface.resumePush(getApplicationContext());
                        //更新用户信息数据库
                        mDataHelper.saveUser(username, pwd, bean.portraiturl, GKApp.getInstance().getToken(), bean.phonenum,
                                true);
                        GKToast.showToast(context, R.string.reg_success, Toast.LENGTH_SHORT);
                        gotoHome();
                    } else {
                        GKToast.showToast(context, bean.errormsg, Toast.LENGTH_SHORT);
                    }
                    // Removing any still-queued message with this what code keeps one reply from
                    // being handled twice.
                    this.removeMessages(BaseHandlerUI.TASK_NOTIFY_RETURN_DATA);
                    break;
                }
                case BaseHandlerUI.reg_send_msg_code: {
                    dismissProgressDialog();
                    if (msg.obj != null) {
                        try {
                            @SuppressWarnings("unchecked")
                            HashMap<String, Object> bean = (HashMap<String, Object>) msg.obj;
                            // A missing success key makes the unboxing throw. The catch only logs
                            // it, and the countdown keeps running.
                            boolean success = (Boolean) bean.get("success");
                            if (success) {
                                GKToast.showToast(context, R.string.reg_send_msg_success, Toast.LENGTH_SHORT);
                            } else {
                                // On a failed send the countdown is stopped and reset so the user
                                // can ask again at once. timer_txt keeps its last number.
                                mBtnRegain.setEnabled(true);
                                mHandler.removeCallbacks(task);
                                times = 60;
                                GKToast.showToast(context, bean.get("errormsg").toString(), Toast.LENGTH_SHORT);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    this.removeMessages(BaseHandlerUI.reg_send_msg_code);
                    break;
                }
                case BaseHandlerUI.reg_submit_code: {
                    //注册步骤二,并自动登陆
                    if (msg.obj != null) {
                        try {
                            @SuppressWarnings("unchecked")
                            HashMap<String, Object> bean = (HashMap<String, Object>) msg.obj;
                            // Only a successful register starts the automatic login with the
                            // Intent's account name and password; otherwise the server's errormsg
                            // is shown.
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
                    this.removeMessages(BaseHandlerUI.reg_submit_code);
                    break;
                }
            }
        }
    };

    /**
     * Runs the login request with tag login_code. Its result comes back to mHandler.
     */
    public void login(String username, String pwd) {
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("service", "userpersonal"));
        params.add(new BasicNameValuePair("operation", "login"));
        // The account name, not the phone number, is the login identity here.
        params.add(new BasicNameValuePair("account", username));
        params.add(new BasicNameValuePair("passwd", pwd));
        mController.execute(new UIAsnTask(mHandler, params, BaseHandlerUI.login_code));
    }

    @Override
    protected void onResume() {
        super.onResume();

        //获得SQLite 实例
        mDataHelper = GkDatabaseHelper.getInstance();
        // The helper is a shared instance, so its context is set again on every resume before
        // openDB runs.
        mDataHelper.setActivityContext(this);
        mDataHelper.openDB(GkDatabaseHelper.dbNewVersion);

        mIntentFilter = new IntentFilter();
        // Listening for incoming SMS lets the code fill itself in. Registering here and
        // unregistering in onPause keeps each registration paired.
        mIntentFilter.addAction("android.provider.Telephony.SMS_RECEIVED");

        registerReceiver(mReceiver, mIntentFilter);
    }

    @Override
    protected void onPause() {
        super.onPause();

        if (mReceiver != null) {
            unregisterReceiver(mReceiver);
        }

        if (mDataHelper != null) {
            mDataHelper.closeDB();
        }
    }

    private BroadcastReceiver mReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            Log.v(TAG, ">>>>>>>onReceive start");
            StringBuilder body = new StringBuilder();// 短信内容
            StringBuilder number = new StringBuilder();// 手机号
            Bundle bundle = intent.getExtras();
            SmsMessage[] msg;
            if (null != bundle) {
                // A long SMS arrives as several PDUs. Bodies are concatenated in order; the sender
                // address is taken once.
                Object[] smsObj = (Object[]) bundle.get("pdus");
                // Each PDU in the "pdus" extra becomes one SmsMessage, in the order received.
                msg = new SmsMessage[smsObj.length];
                for (int i = 0; i < smsObj.length; i++) {
                    msg[i] = SmsMessage.createFromPdu((byte[]) smsObj[i]);
                }
                for (SmsMessage currentMsg : msg) {
                    body.append(currentMsg.getDisplayMessageBody());
                    if (number.length() == 0) {
                        number.append(currentMsg.getDisplayOriginatingAddress());
                    }
                }
                String messageBody = body.toString();
                String smsNumber = number.toString();
                // A sender carrying "+86" loses its first three characters, so "+86" followed by
                // digits compares as just the digits.
                if (smsNumber.contains("+86")) {
                    smsNumber = smsNumber.substring(3);
                }
                // Only messages from this one sender fill the code; all others are ignored.
                if (smsNumber.equals("10657563005208")) {
                    Log.v(TAG, "smsNumber===10657563005208");
                    // the verification code sits at a fixed position in the message text
                    if (type == 0) {
                        // Characters 11 to 15 give a 5-character code, which matches the length
                        // check in onClick. Reset messages use 13 to 17 instead.
                        verifyCode = body.substring(11, 16);
                        mVerifyCode.setText(verifyCode);
                    } else if (type == 1) {
                        verifyCode = body.substring(13, 18);
                        mVerifyCode.setText(verifyCode);
                    }
                }
            }
        }
    };

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_left:
                this.finish();
                break;
            case R.id.reg_submit:
                final String verifyCode = mVerifyCode.getText().toString();
                // Exactly 5 characters are accepted. For example, "1234" or "123456" shows the
                // length error and nothing is sent.
                if (verifyCode == null || (verifyCode != null && verifyCode.length() != 5)) {
                    GKToast.showToast(context, R.string.reg_verify_len_error, Toast.LENGTH_SHORT);
                } else {
                    // type 0 submits registration here, type 1 moves to ForgetModifyPwd with the
                    // code, and other values do nothing.
                    if (type == 0) {
                        gotoSubmit();
                    } else if (type == 1) {
                        gotoModifyPwd();
                    }
                }
                break;
            case R.id.reg_regain_verifyCode:
                // Resend restarts the countdown before the request goes out; a failed send resets
                // it in the reg_send_msg_code case.
                if (phonenum != null && phonenum.length() > 0) {
                    // Reached only with a non-empty phone number; with a null or empty one the tap
                    // is ignored.
                    mBtnRegain.setEnabled(false);
                    refreshBtn();
                    getVerifyCode(phonenum);
                }
                break;
        }
    }

    public void gotoSubmit() {
        // The code is read again from the input box, so a manual edit after SMS autofill wins.
        verifyCode = mVerifyCode.getText().toString();
        if (TextUtils.isEmpty(verifyCode)) {
            GKToast.showToast(context, R.string.reg_verify_invalid, Toast.LENGTH_SHORT);
        } else {
            //直接注册流程
            List<NameValuePair> params = new ArrayList<NameValuePair>();
            params.add(new BasicNameValuePair("service", "userpersonal"));
            params.add(new BasicNameValuePair("operation", "register"));
            params.add(new BasicNameValuePair("account", username));
            params.add(new BasicNameValuePair("phonenum", phonenum));
            params.add(new BasicNameValuePair("code", verifyCode));
            params.add(new BasicNameValuePair("passwd", pwd));
            // The reply arrives in mHandler under reg_submit_code.
            mController.execute(new UIAsnTask(mHandler, params, BaseHandlerUI.reg_submit_code));
        }
    }

    public void gotoModifyPwd() {
        verifyCode = mVerifyCode.getText().toString();
        if (TextUtils.isEmpty(verifyCode)) {
            GKToast.showToast(context, R.string.reg_verify_invalid, Toast.LENGTH_SHORT);
        } else {
            // Password reset continues on ForgetModifyPwd with the code and account name. The
            // password from this screen's Intent is not passed on.
            Intent i = new Intent(context, ForgetModifyPwd.class);
            i.putExtra("code", verifyCode);
            i.putExtra("username", username);
            i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(i);
        }
    }

    /**
     * Sends a code request with tag reg_send_msg_code; the operation depends on type, with every
     * non-zero type treated as password reset.
     */
    public void getVerifyCode(String phonenum) {
        // The dialog is dismissed in the reg_send_msg_code case of mHandler.
        showProgressDialog(getString(R.string.reg_sending_msg));
        Map<String, String> map = new HashMap<String, String>();
        map.put("service", "userpersonal");
        if (type == 0) {
            map.put("operation", "getregistercode");
            map.put("account", username);
            map.put("phonenum", phonenum);
        } else {
            map.put("operation", "forgetpasswd");
            map.put("account", username);
            map.put("phonenum", phonenum);
        }
        // The current app token is sent with both the register and the reset operation.
        map.put("token", GKApp.getInstance().getToken());

        mController.execute(new UIAsnTask(mHandler, map, BaseHandlerUI.reg_send_msg_code));
    }

    private void refreshBtn() {
        // Posting without a delay runs the first tick at once, so the label shows 59 right away.
        mHandler.post(task);
    }

    /**
     * Runs on mHandler's thread and posts itself again every second. Starting from 60 it shows 59
     * down to 0. The run after showing 0 re-enables resend and resets times to 60, about 60
     * seconds after the start.
     */
    private TimerTask task = new TimerTask() {

        @Override
        public void run() {
            if (times > 0) {
                times--;
                String str = getString(R.string.reg_timer_label, times);
                timer_txt.setText(str);
                mHandler.postDelayed(this, 1000);
            } else {
                mBtnRegain.setEnabled(true);
                // Removing the callback drops any queued copy, so the countdown stays stopped
                // until refreshBtn posts it again.
                mHandler.removeCallbacks(this);
                times = 60;
            }
        }
    };

}
