/*
 * Collects a written reason for the case given as "caseid" and submits it as an arbitrate request.
 * The "type" extra only picks the title and warning text; both variants send the same parameters.
 * The sure button trims and checks the reason's length, shows a progress dialog and runs the
 * request through mController. mHandler closes the dialog and, on errorcode 0, finishes with
 * RESULT_OK and the starting intent; otherwise it shows the server's message.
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
import com.gk.topdoc.user.http.UIAsnTaskChild;
import com.gk.topdoc.user.http.beans.BaseBean;
import com.gk.topdoc.user.utils.GKToast;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class ZCReasonActivity extends BaseActivity {

    /**
     * Stays -1 without an intent or extra, and is then sent as "-1".
     */
    private int caseid = -1;

    //1 取消接诊,其他创建仲裁
    private int type = 0;

    private TextView title_txt;
    private Button btn_left;
    private Button btn_right;

    private EditText reason_content_edit;

    private Button cancel_btn;
    private Button sure_btn;

    private TextView txt_warning;


    private Handler mHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            // Every message, whatever its what, closes the progress dialog first.
            dismissProgressDialog();

            switch (msg.what) {

                case BaseHandlerUI.TASK_NOTIFY_RETURN_DATA:

                    if (msg.obj != null) {
                        try {

                            // An obj that is not a BaseBean makes the cast throw; the catch only
                            // logs it, leaving the screen open with no message.
                            BaseBean bean = (BaseBean) msg.obj;
                            if (bean.errorcode == 0) {
                                // Hands back the intent that started the screen, so the caller
                                // receives its own extras.
                                setResult(RESULT_OK, getIntent());
                                finish();
                            } else {
                                GKToast.showToast(context, bean.errormsg, Toast.LENGTH_SHORT);
                            }

                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    } else {
                        GKToast.showToast(context, R.string.dlg_get_msg_failed, Toast.LENGTH_SHORT);
                    }

                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();

        if (intent != null) {
            caseid = intent.getIntExtra("caseid", -1);
            type = intent.getIntExtra("type", 1);

        }

        setContentView(R.layout.a_zc_reason);

        title_txt=(TextView)findViewById(R.id.title_txt);

        if(type ==1){
            title_txt.setText(R.string.title_cancel_phone);
        }else{
            title_txt.setText(R.string.title_create_arbitrate);

        }
        btn_left = (Button)findViewById(R.id.btn_left);
        btn_left.setOnClickListener(this);

        btn_right = (Button)findViewById(R.id.btn_right);
        // Only the left button and the two bottom buttons act on this screen.
        btn_right.setVisibility(View.GONE);


        cancel_btn = (Button)findViewById(R.id.cancel_btn);
        sure_btn = (Button)findViewById(R.id.sure_btn);

        cancel_btn.setOnClickListener(this);
        sure_btn.setOnClickListener(this);

        reason_content_edit = (EditText)findViewById(R.id.reason_content_edit);
        txt_warning = (TextView)findViewById(R.id.txt_warning);

        // Reads system.phone400 from the user bean directly, so the user data must be loaded
        // before this screen opens.
        String warning = "";
        GKApp app = GKApp.getInstance();
        if(type ==1){
            warning = getString(R.string.txt_zc_content_cancel_warning,app.getUserBean().system.phone400);
        }else{
            warning = getString(R.string.txt_zc_content_warning,app.getUserBean().system.phone400);
        }
        txt_warning.setText(warning);

    }

    @Override
    protected void onPause() {
        super.onPause();
        // Closes the soft keyboard whenever the screen leaves the foreground.
        hideInputSoftKey(reason_content_edit);
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);

        int id = v.getId();

        switch (id) {
            case R.id.btn_left:
                finish();
                break;
            case R.id.cancel_btn:
                finish();
                break;
            case R.id.sure_btn:

                String reason_content = reason_content_edit.getText().toString().trim();

                // Whitespace-only input counts as empty after trim.
                if(reason_content.equals("")){
                    GKToast.showToast(context, R.string.dlg_input_reason, Toast.LENGTH_SHORT);
                    return;
                }
                // Lengths count characters after trimming: 4 is rejected, 5 and 500 pass, 501 is
                // rejected.
                if(reason_content.length()<5){
                    GKToast.showToast(context, getString(R.string.consult_reason_min), Toast.LENGTH_SHORT);
                    return;
                }
                if(reason_content.length()>500){
                    GKToast.showToast(context, getString(R.string.consult_reason_max), Toast.LENGTH_SHORT);
                    return;
                }

                showProgressDialog(context.getString(R.string.dlg_submit_now));

                List<NameValuePair> params = new ArrayList<NameValuePair>();

                    // The service and operation are fixed, so type does not change the request.
                    params.add(new BasicNameValuePair("service", "userphone"));

                params.add(new BasicNameValuePair("operation", "arbitrate"));
                params.add(new BasicNameValuePair("caseid", caseid + ""));
                params.add(new BasicNameValuePair("reason", reason_content));

                // The reply arrives as TASK_NOTIFY_RETURN_DATA, the only what the handler acts on. For
                // other codes it just dismisses the dialog, without finishing or showing a message.
                UIAsnTaskChild task = new UIAsnTaskChild(mHandler,
                        params, BaseHandlerUI.arbitrate_code);

                // The dialog shown above stays until mHandler receives any message.
                mController.execute(task);



                break;


        }

    }
}
