/*
 * First step of changing the account phone number. The user types a new number, which is checked
 * locally before a request asks the server to send a code to it. The reply reaches
 * changephonenum_mHandler, which on success opens ResetphonenumSecondActivity with the number.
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
import com.gk.topdoc.user.http.BaseHandlerUI;
import com.gk.topdoc.user.http.UIAsnTaskChild;
import com.gk.topdoc.user.http.beans.BaseBean;
import com.gk.topdoc.user.utils.ConfigUtil;
import com.gk.topdoc.user.utils.GKToast;

import java.util.HashMap;
import java.util.Map;

/**
 * 重置联系方式
 */
public class ResetphonenumFirstActivity extends BaseActivity {

    private Button next_btn;
    /**
     * Holds the trimmed number last submitted. The reply handler reads it, so edits to the box
     * before the reply arrives do not change what is passed on.
     */
    String phone = "";
    private EditText phone_edit;
    private TextView title_txt;
    private Button btn_left, btn_right;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.a_reset_phonenum_first);
        title_txt = (TextView) findViewById(R.id.title_txt);
        title_txt.setText(R.string.title_changephonenum);
        btn_left = (Button) findViewById(R.id.btn_left);
        // BaseActivity serves as the click listener; onClick below overrides it and calls super
        // first.
        btn_left.setOnClickListener(this);
        btn_right = (Button) findViewById(R.id.btn_right);
        btn_right.setVisibility(View.GONE);
        phone_edit = (EditText) findViewById(R.id.phone_edit);
        next_btn = (Button) findViewById(R.id.next_btn);
        next_btn.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        int id = v.getId();
        switch (id) {
            case R.id.btn_left:
                finish();
                break;
            case R.id.next_btn:
                phone = phone_edit.getText().toString().trim();
                // An empty box is ignored without a message. A non-empty number that fails
                // isMobileNO shows an error, and no request is sent.
                if (!phone.equals("")) {
                    if (!ConfigUtil.isMobileNO(phone)) {
                        GKToast.showToast(context, R.string.dlg_phone_num_err, Toast.LENGTH_SHORT);
                    } else {
                        showProgressDialog(getString(R.string.dlg_send_valid_code));
                        Map<String, String> map = new HashMap<String, String>();
                        map.put("service", "userpersonal");
                        map.put("operation", "changephonenum");
                        map.put("phonenum", phone);
                        // The result comes back as TASK_NOTIFY_RETURN_DATA on
                        // changephonenum_mHandler.
                        mController.execute(new UIAsnTaskChild(changephonenum_mHandler, map, BaseHandlerUI.changephonenum_code));
                    }

                }
                break;
        }
    }

    private Handler changephonenum_mHandler = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case BaseHandlerUI.TASK_NOTIFY_RETURN_DATA: {
                    dismissProgressDialog();
                    // A null result shows the generic get-message failure toast instead of a
                    // server message.
                    if (msg.obj != null) {
                        try {
                            BaseBean information = (BaseBean) msg.obj;
                            // errorcode 0 means the code was sent. Any other value shows the
                            // server's errormsg and stays on this screen.
                            if (information.errorcode == 0) {
                                GKToast.showToast(context, R.string.dlg_send_valid_code_success, Toast.LENGTH_SHORT);
                                Intent i = new Intent();
                                i.setClass(context, ResetphonenumSecondActivity.class);
                                i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                i.putExtra("phone", phone);
                                startActivity(i);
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


}
