/*
 * Second step of changing the phone number: it takes the number from the Intent, counts down
 * before allowing a resend, and submits the typed code to reset the number. Resend and submit each
 * report to their own handler. A successful resend restarts the countdown, and a successful reset
 * returns to PersonalActivity and closes this screen. The countdown starts in onCreate because the
 * previous screen has just sent a code, and onDestroy cancels it.
 */
package com.gk.topdoc.user.ui;

import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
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
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

/**
 * 重置联系方式
 */
public class ResetphonenumSecondActivity extends BaseActivity {
    private Button valide_btn;
    /**
     * Only phone is assigned, from the Intent extra; both the resend and the reset send it.
     */
    private String phone, mobile, pwd;
    private String valide_code;
    private EditText valide_code_edit;
    /**
     * One minute in milliseconds. With a 1000 ms interval, the label counts down once per second.
     */
    private static final int COUNTDOWN_MILLIS = 60000;
    /**
     * A new instance replaces this after each successful resend; onDestroy cancels whichever one
     * is current.
     */
    private TimeCount mTimeCount;
    private TextView time_txt, title_txt;
    private Button get_code_btn, btn_left, btn_right;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent i = getIntent();
        if (i != null) {
            phone = i.getStringExtra("phone");
        }
        setContentView(R.layout.a_reset_phonenum_second);
        title_txt = (TextView) findViewById(R.id.title_txt);
        title_txt.setText(R.string.title_resetphonenum);
        btn_left = (Button) findViewById(R.id.btn_left);
        btn_left.setOnClickListener(this.clickEvent);
        btn_right = (Button) findViewById(R.id.btn_right);
        btn_right.setVisibility(View.GONE);
        valide_code_edit = (EditText) findViewById(R.id.valide_code_edit);
        time_txt = (TextView) findViewById(R.id.time_txt);
        valide_btn = (Button) findViewById(R.id.valide_btn);
        valide_btn.setOnClickListener(this.clickEvent);
        get_code_btn = (Button) findViewById(R.id.get_code_btn);
        get_code_btn.setOnClickListener(this.clickEvent);
        // Resend stays disabled until the first countdown finishes.
        get_code_btn.setEnabled(false);
        mTimeCount = new TimeCount(COUNTDOWN_MILLIS, 1000);
        mTimeCount.start();
    }

    View.OnClickListener clickEvent = new View.OnClickListener() {
        public void onClick(View v) {
            int id = v.getId();
            if (id == R.id.btn_left) {
                ResetphonenumSecondActivity.this.finish();
            } else if (id == R.id.valide_btn) {
                check();
            } else if (id == R.id.get_code_btn) {
                showProgressDialog(getString(R.string.dlg_send_valid_code));
                Map<String, String> map = new HashMap<String, String>();
                map.put("service", "userpersonal");
                map.put("operation", "changephonenum");
                map.put("phonenum", phone);
                // A resend reuses the changephonenum operation with the number received from the
                // first screen.
                mController.execute(new UIAsnTaskChild(changephonenum_mHandler, map, BaseHandlerUI.changephonenum_code));
            }
        }
    };

    private Handler changephonenum_mHandler = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case BaseHandlerUI.TASK_NOTIFY_RETURN_DATA: {
                    dismissProgressDialog();
                    if (msg.obj != null) {
                        try {
                            BaseBean information = (BaseBean) msg.obj;
                            if (information.errorcode == 0) {
                                GKToast.showToast(context, R.string.dlg_send_valid_code_success, Toast.LENGTH_SHORT);
                                // Resend is locked again and a fresh timer replaces the old one.
                                // The old timer has already finished, since the button is only
                                // enabled in onFinish.
                                get_code_btn.setEnabled(false);
                                mTimeCount = new TimeCount(COUNTDOWN_MILLIS, 1000);
                                mTimeCount.start();
                            } else {
                                GKToast.showToast(context, information.errormsg, Toast.LENGTH_SHORT);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    } else GKToast.showToast(context, R.string.dlg_get_msg_failed, Toast.LENGTH_SHORT);
                    break;
                }
            }
        }
    };

    /**
     * Integer division drops the fraction; for example, 59400 ms gives "59" and 900 ms gives "0".
     */
    private String showTime(long millisUntilFinished) {
        return Long.toString(millisUntilFinished / 1000);
    }

    /**
     * 提交修改
     */
    private void check() {
        valide_code = valide_code_edit.getText().toString().trim();
        // Only emptiness of the trimmed text is checked; there is no length rule here.
        if (valide_code.equals("")) {
            Toast.makeText(context, R.string.dlg_input_valid_code, Toast.LENGTH_SHORT).show();
        } else {
            showProgressDialog(getString(R.string.dlg_submit_now));
            List<NameValuePair> params = new ArrayList<NameValuePair>();
            params.add(new BasicNameValuePair("service", "userpersonal"));
            params.add(new BasicNameValuePair("operation", "resetphonenum"));
            params.add(new BasicNameValuePair("phonenum", phone));
            params.add(new BasicNameValuePair("code", valide_code));
            // The reply goes to resetphonenum_mHandler, which is separate from the resend handler.
            mController.execute(new UIAsnTaskChild(resetphonenum_mHandler, params, BaseHandlerUI.resetphonenum_code));
        }
    }

    /**
     * On each tick, fills the "%" in txt_get_code_time with the remaining whole seconds. At the
     * end it fills it with 0 and enables resend.
     */
    class TimeCount extends CountDownTimer {
        public TimeCount(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        @Override
        public void onFinish() {
            time_txt.setText(getString(R.string.txt_get_code_time).replace("%", "0"));
            get_code_btn.setEnabled(true);
        }

        @Override
        public void onTick(long millisUntilFinished) {
            // Made visible on the first tick, so the label appears only once counting starts.
            time_txt.setVisibility(View.VISIBLE);
            time_txt.setText(getString(R.string.txt_get_code_time).replace("%", showTime(millisUntilFinished)));
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancelling stops further ticks from writing to the views of a destroyed screen.
        mTimeCount.cancel();
    }

    private Handler resetphonenum_mHandler = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case BaseHandlerUI.TASK_NOTIFY_RETURN_DATA: {
                    dismissProgressDialog();
                    // A null result only dismisses the dialog; unlike the resend handler, this one
                    // shows no failure toast.
                    if (msg.obj != null) {
                        try {
                            BaseBean information = (BaseBean) msg.obj;
                            // errorcode 0 means the number was changed. PersonalActivity is
                            // brought forward with CLEAR_TOP, and this screen finishes.
                            if (information.errorcode == 0) {
                                Intent i = new Intent();
                                i.setClass(context, PersonalActivity.class);
                                i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                startActivity(i);
                                finish();
                                GKToast.showToast(context, R.string.dlg_reset_success, Toast.LENGTH_SHORT);
                            } else GKToast.showToast(context, information.errormsg, Toast.LENGTH_SHORT);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    break;
                }
            }
        }
    };


}
