package com.gk.topdoc.user.ui;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.jpush.android.api.JPushInterface;

import com.gk.topdoc.user.R;
import com.gk.topdoc.user.app.GKApp;
import com.gk.topdoc.user.http.BaseHandlerUI;
import com.gk.topdoc.user.http.UIAsnTask;
import com.gk.topdoc.user.ui.widget.dlg.CommonDialog;
import com.gk.topdoc.user.utils.GKToast;
import com.gk.topdoc.user.utils.GkDatabaseHelper;

import java.util.HashMap;
import java.util.Map;

/** 我的界面，个人信息设置总入口
 * 
 */
public class PersonalActivity extends BaseActivity implements View.OnClickListener,CommonDialog.OnFinishListener{
	
	private GKApp mApp;
	private Button btn_left,btn_right;
	private TextView title_txt;
	private ImageView newsOnline;
	private CommonDialog commonDlg;
	
	RelativeLayout mLayoutOnline,mLayoutPhone,mLayoutExpert,mLayoutModifyInfo,mLayoutModifyPwd,mLayoutModifyPhone,mLayoutAbout;
	public GkDatabaseHelper mDataHelper;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.personal_main);
		
		mApp = GKApp.getInstance();
		
		initView();
		loadData();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Runs on every return to this screen so the unread marker follows the server count;
		// together with onCreate, the first launch sends this request twice.
		loadData();
	}

	private void initView(){
		title_txt = (TextView) findViewById(R.id.title_txt);
		title_txt.setText(R.string.title_me);
		btn_left = (Button) findViewById(R.id.btn_left);
		btn_left.setOnClickListener(this);
		btn_right = (Button) findViewById(R.id.btn_right);
		btn_right.setText(R.string.title_logout);
		btn_right.setOnClickListener(this);
		
		mLayoutOnline = (RelativeLayout)findViewById(R.id.per_online_history);
		mLayoutOnline.setOnClickListener(this);
		mLayoutPhone = (RelativeLayout)findViewById(R.id.per_phone_history);
		mLayoutPhone.setOnClickListener(this);
		mLayoutExpert = (RelativeLayout)findViewById(R.id.per_expert_history);
		mLayoutExpert.setOnClickListener(this);
		mLayoutModifyInfo = (RelativeLayout)findViewById(R.id.per_modify_info);
		mLayoutModifyInfo.setOnClickListener(this);
		mLayoutModifyPwd = (RelativeLayout)findViewById(R.id.per_modify_pwd);
		mLayoutModifyPwd.setOnClickListener(this);
		mLayoutModifyPhone = (RelativeLayout)findViewById(R.id.per_modify_phone);
		mLayoutModifyPhone.setOnClickListener(this);
		mLayoutAbout = (RelativeLayout)findViewById(R.id.per_about_app);
		mLayoutAbout.setOnClickListener(this);
		newsOnline = (ImageView)findViewById(R.id.new_online);
	}
	
	private void loadData(){
		Map<String, String> map = new HashMap<String, String>();
		map.put("service", "useronline");
		map.put("operation", "getunreaditemcount");
		map.put("token", GKApp.getInstance().getToken());
		mController.execute(new UIAsnTask(mHandler, map, BaseHandlerUI.getconsult_unread));
	}
	
	private Handler mHandler = new Handler(){
		@SuppressWarnings("unchecked")
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case BaseHandlerUI.TASK_NOTIFY_RETURN_DATA:
				// If the result has no success or count, or they are of another type, the cast
				// throws and is caught below, so the marker keeps its previous state.
				if(msg.obj !=null){
					try {
						HashMap<String,Object> data = (HashMap<String,Object>)msg.obj;
						boolean success = (Boolean)data.get("success");
						if(success){
							int count = (Integer)data.get("count");
							// A count of zero or less hides the marker.
							if(count>0){
								newsOnline.setVisibility(View.VISIBLE);
							}else{
								newsOnline.setVisibility(View.GONE);
							}
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				// Drops any result still queued, such as the second of the two launch requests, so
				// only one is applied.
				removeMessages(BaseHandlerUI.TASK_NOTIFY_RETURN_DATA);
				break;
			}
		}
	};
	
	/**
	 * Deletes the local user row first and clears the session only if that works; on failure push,
	 * token and user stay as they were. getUserBean() must be non-null here.
	 */
	public void logout(){
		
		this.mDataHelper=GkDatabaseHelper.getInstance();
		this.mDataHelper.setActivityContext(this);
		this.mDataHelper.openDB(GkDatabaseHelper.dbNewVersion);
		boolean deleted = this.mDataHelper.deleteUser(mApp.getUserBean().account);
		if(deleted==true){
			JPushInterface.stopPush(getApplicationContext());
			mApp.setLoginServer(false);
			mApp.setUserBean(null);
			mApp.setToken("");
			this.gotoHome();
			this.finish();
		}else	{
			GKToast.showToast(this.context, R.string.logout_fail, Toast.LENGTH_LONG);
		}
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		// mDataHelper is assigned only in logout, so the database is closed only after a logout
		// attempt.
		if(mDataHelper!=null){
			this.mDataHelper.closeDB();
		}
	}

	@Override
	public void onClick(View v) {
		// CLEAR_TOP on each target below brings an existing instance forward and removes
		// activities above it, instead of stacking another copy.
		Intent i = new Intent();
		switch (v.getId()) {
		case R.id.btn_left:
			finish();
			break;
		case R.id.btn_right:
			// Any dialog still showing is closed before the field is replaced, so no shown window
			// is left without a reference.
			if(commonDlg != null && commonDlg.isShowing()){
				commonDlg.dismiss();
			}
			commonDlg = new CommonDialog(context,CommonDialog.OPERATE.LOGOUT, getString(R.string.confirm_to_logout),this,mController);
			commonDlg.show();
			break;
		case R.id.per_online_history:
			i.setClass(context, ConsultListActivity.class);
			i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(i);
			break;
		case R.id.per_phone_history:
			i.setClass(context, CasesListActivity.class);
			i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(i);
			break;
		case R.id.per_expert_history:
			i.setClass(context, HistoryDocsOfConsultActivity.class);
			i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(i);
			break;
		case R.id.per_modify_info:
			i.setClass(context, PersonalinfoSettingsActivity.class);
			i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(i);
			break;
		case R.id.per_modify_pwd:
			i.setClass(context, ModifypasswdActivity.class);
			i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(i);
			break;
		case R.id.per_modify_phone:
			i.setClass(context, ResetphonenumFirstActivity.class);
			i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(i);
			break;
		case R.id.per_about_app:
			i.setClass(context, AboutActivity.class);
			i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(i);
			break;
		}
	}
	@Override
	public void onFinish(CommonDialog.OPERATE operate, boolean result, String msg) {
		
	}
}
