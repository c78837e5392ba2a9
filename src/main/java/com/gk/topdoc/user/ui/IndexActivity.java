/*
 * Shows the home screen, a list of diseases read from resource arrays, and opens the doctor list
 * for the disease the user taps. On create it asks the server for the latest version and offers an
 * update if the server's version code is higher. On each resume it opens the local database, reads
 * the last saved credentials and, if there are any, logs in again in the background before it sets
 * the login button's look. The login button opens the personal page when logged in and the login
 * page otherwise. Pressing back twice within three seconds exits the app.
 */
package com.gk.topdoc.user.ui;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.Toast;

import cn.jpush.android.api.JPushInterface;

import com.gk.topdoc.user.R;
import com.gk.topdoc.user.adapter.DisListAdapter;
import com.gk.topdoc.user.app.GKApp;
import com.gk.topdoc.user.http.BaseHandlerUI;
import com.gk.topdoc.user.http.UIAsnTaskChild;
import com.gk.topdoc.user.http.UpdateManager;
import com.gk.topdoc.user.http.beans.GetdiseasesResultBean;
import com.gk.topdoc.user.http.beans.GetversionResultBean;
import com.gk.topdoc.user.http.beans.detail.DiseasesBean;
import com.gk.topdoc.user.http.beans.detail.UserBean;
import com.gk.topdoc.user.utils.ConfigUtil;
import com.gk.topdoc.user.utils.GkDatabaseHelper;
import com.gk.topdoc.user.utils.HttpUtils;
import com.gk.topdoc.user.utils.JsonParseUtil;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class IndexActivity extends BaseActivity {

	private GKApp mApp;
	private UserBean mUserBean;
	private String baseUsername, basePwd;
	
	public GkDatabaseHelper mDataHelper;
	
	/**
	 * Backing list for the rows; a tapped position is looked up here by index, so rows and entries
	 * must stay in the same order.
	 */
	private List<DiseasesBean> datas = new ArrayList<DiseasesBean>();
	/**
	 * Receives a disease list from a server task on the main thread and appends it to the rows
	 * already shown.
	 */
	private Handler Getdiseases_handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case BaseHandlerUI.TASK_NOTIFY_RETURN_DATA:
				dismissProgressDialog();
				if (msg.obj!=null) {
					try {
						GetdiseasesResultBean bean = (GetdiseasesResultBean)msg.obj;
						// An empty result leaves the list and the adapter untouched.
						if (bean.list.size() > 0) {
							datas.addAll(bean.list);
							// When an adapter already exists, the new entries are in datas and the
							// adapter is only told to redraw.
							if (adapter==null) {
								adapter = new DisListAdapter(context, bean.list);
								list_dep.setAdapter(adapter);
							}else {
								adapter.notifyDataSetChanged();
							}
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				// Drops any further queued result messages so the same data is not appended again.
				removeMessages(BaseHandlerUI.TASK_NOTIFY_RETURN_DATA);
				break;
			}
		}
	};

	private DisListAdapter adapter;
	private ImageButton login_btn;

	View.OnClickListener mOnClickEvent = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			// mApp is assigned in onResume, which runs before the button can be clicked.
			if (mApp.isLoginServer()) {
				gotoPersonal();
			} else {
				gotoLogin();
			}
		}
	};

	private ListView list_dep;

	AdapterView.OnItemClickListener mOnItemClickListener = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,long id) {
			MobclickAgent.onEvent(context, "onclick_disease");
			gotoDocsInDep(position);
		}
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Starts the version request before the layout is set; its reply comes back later through
		// getversion_mHandler.
		checkVersion();
		setContentView(R.layout.a_index);
		init();
		login_btn = (ImageButton)findViewById(R.id.login_btn);
		login_btn.setOnClickListener(mOnClickEvent);
		list_dep = (ListView) findViewById(R.id.list_dep);
		list_dep.setOnItemClickListener(mOnItemClickListener);
		// Fills the list from resources; silentLogin and the version check do not touch it.
		initData();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The database is opened on every resume and closed in onPause, so reads must happen
		// between the two.
		mDataHelper = GkDatabaseHelper.getInstance();   //获取数据库实例
		mDataHelper.setActivityContext(this);
		mDataHelper.openDB(GkDatabaseHelper.dbNewVersion);
		String s[] = mDataHelper.getLastLogin();
		if(s!=null){
			baseUsername = s[0];
			basePwd = s[1];
			// The login runs in the background, so the button look set below shows the state
			// before it; onPostExecute sets it again.
			silentLogin();
		}
		// Assigned after silentLogin starts, but onPostExecute runs on the main thread only after
		// onResume returns, so mApp is set by then.
		mApp = GKApp.getInstance();
		if(mApp.isLoginServer()){
			login_btn.setBackgroundResource(R.drawable.center_btn_bg);
		}
		else {
			login_btn.setBackgroundResource(R.drawable.login_btn_bg);
		}
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		if (mDataHelper!=null) {
			mDataHelper.closeDB();
		}
	}
	
	public void silentLogin() {
		new AsyncTask<String, Integer, Long>(){

			@Override
			protected Long doInBackground(String... params) {
				List<NameValuePair> param = new ArrayList<NameValuePair>();
				param.add(new BasicNameValuePair("service", "userpersonal"));
				param.add(new BasicNameValuePair("operation", "login"));
				param.add(new BasicNameValuePair("account",baseUsername));
				param.add(new BasicNameValuePair("passwd",basePwd));
				String result = HttpUtils.doPost("https://service.clinic.example/p", param);
				System.out.println("result+========" + result);
				mUserBean = JsonParseUtil.getUserBean(result);
				// Server error code 0 means success and yields 1; any other code yields 0.
				if (mUserBean.errorcode==0) {
					return 1L;
				} else {
					return 0L;
				}
				
			}

			@Override
			protected void onPostExecute(Long result) {
				// On success the user is stored and push delivery resumes; on failure the app is
				// marked logged out and its user cleared.
				if (result==1) {		
						mApp.setUserBean(mUserBean);
						mApp.setLoginServer(true);
						JPushInterface.resumePush(getApplicationContext());
				} else {
					mApp.setLoginServer(false);
					mApp.setUserBean(null);
				}
				
				if(mApp.isLoginServer()){
					login_btn.setBackgroundResource(R.drawable.center_btn_bg);
				}
				else {
					login_btn.setBackgroundResource(R.drawable.login_btn_bg);
				}
			}

		}.execute();	
	}
	
	private void init(){
	}
	
	private void initData() {
		String[] strArr = getResources().getStringArray(R.array.disease_name);
		int[] idArr = getResources().getIntArray(R.array.disease_id);
		// Entries are added only when both arrays exist and have the same length; with 5 names and
		// 4 ids the list stays empty.
		if (strArr!=null&&idArr!=null&&strArr.length==idArr.length) {
			for (int i = 0; i < strArr.length; i++) {
				DiseasesBean mBean = new DiseasesBean();
				mBean.name = strArr[i];
				mBean.id = idArr[i];
				datas.add(mBean);
			}
		}
		// Only the first call creates the adapter, bound to datas itself.
		if (adapter==null) {
			adapter = new DisListAdapter(context, datas);
			list_dep.setAdapter(adapter);
		}
	}
	
	private void gotoDocsInDep(int position) {
		Intent i = new Intent();
		i.setClass(context, DocsInDepActivity.class);
		i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		// Name and id come from the same index, so each pair matches one row.
		i.putExtra("diseasename", datas.get(position).name);
		i.putExtra("diseaseid", datas.get(position).id);
		startActivity(i);
	}
	
	private long exitTime = 0;
	@Override
		public boolean onKeyDown(int keyCode, KeyEvent event) {
			if (keyCode == KeyEvent.KEYCODE_BACK
					&& event.getAction() == KeyEvent.ACTION_DOWN) {
				// exitTime starts at 0, so the first back press always shows the toast. A press at
				// 10000 ms sets exitTime; a second at 12000 ms is 2000 ms later, not over 3000, so
				// the app exits.
				if ((System.currentTimeMillis() - exitTime) > 3000) {
					Toast.makeText(getApplicationContext(),getString(R.string.press_again_exit_app), Toast.LENGTH_SHORT).show();
					exitTime = System.currentTimeMillis();
				} else {
					mApp.exit();
				}
				// Back is consumed in both cases, so the activity is never finished by the default
				// handling.
				return true;
			}
			return super.onKeyDown(keyCode, event);
		}
	
	/**
	 * 检查版本
	 */
	private void checkVersion(){
		Map<String, String> map = new HashMap<String, String>();
		map.put("service","userpersonal");
		map.put("operation","getversion");
		mController.execute(new UIAsnTaskChild(getversion_mHandler,map,BaseHandlerUI.getversion_code));
	}
	private Handler getversion_mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
				case BaseHandlerUI.TASK_NOTIFY_RETURN_DATA:
					dismissProgressDialog();
					if (msg.obj!=null) {
						try {
							GetversionResultBean bean = (GetversionResultBean)msg.obj;
							if (bean.errorcode == 0){
								// Kept in a static field on AboutActivity; upVersion reads the
								// download url from it.
								AboutActivity.mVersioninfoBean = bean.mVersioninfoBean;
								// The server sends the code as a string; a non-numeric value
								// throws and is caught below. With server "12" and installed 11,
								// the update prompt is shown.
								if (Integer.parseInt(bean.mVersioninfoBean.versioncode) > ConfigUtil.getVersionCode(context)) {
									upVersion();
								}
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
					break;
				}
			}
	};
	
	private void upVersion(){
		HashMap<String, String> hashMap = new HashMap<String, String>();
		hashMap.put("name",getString(R.string.app_name));
		hashMap.put("url", AboutActivity.mVersioninfoBean.url);
		// The map carries the app name and download url that UpdateManager receives.
		UpdateManager updateManager = new UpdateManager(this, hashMap);
		// 检查软件更新
		updateManager.checkUpdate(false);
	}

}
