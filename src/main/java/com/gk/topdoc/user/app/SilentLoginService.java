/*
 * Logs the stored user back in each time the screen turns on. onStartCommand registers a
 * ScreenOnReceiver; each screen-on reads the last saved account and password from the database and
 * posts them to the login service on a background thread. On success onPostExecute sets the JPush
 * alias, resumes push and stores the user bean and a logged-in flag in GKApp; on failure it clears
 * both. onUnbind and onDestroy unregister the receiver, and onDestroy also closes the database
 * opened by autoLogin.
 */
package com.gk.topdoc.user.app;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Binder;
import android.os.IBinder;

import cn.jpush.android.api.JPushInterface;

import com.gk.topdoc.user.http.beans.detail.UserBean;
import com.gk.topdoc.user.utils.GkDatabaseHelper;
import com.gk.topdoc.user.utils.HttpUtils;
import com.gk.topdoc.user.utils.JsonParseUtil;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class SilentLoginService extends Service {
	/**
	 * Returned from onBind so that bound clients can reach this service through getService.
	 */
	private MyBinder myBinder = new MyBinder();
	/**
	 * Set only in autoLogin and left open until onDestroy closes it.
	 */
	public GkDatabaseHelper mDataHelper;
	public ScreenOnReceiver mReceiver;
	/**
	 * Filled by autoLogin just before silentLogin reads them on the worker thread.
	 */
	private String baseUsername;
	private String basePwd;
	private UserBean mUserBean;

	public class MyBinder extends Binder {
		public SilentLoginService getService() {
			return SilentLoginService.this;
		}
	}


	@Override
	public IBinder onBind(Intent intent) {
		System.out.println("---------->>onBind22222");
		return myBinder;
	}

	@Override
	public void onCreate() {
		System.out.println("---------->>onCreate1111");
		super.onCreate();
	}

	@Override
	public void onDestroy() {
		System.out.println("---------->>onDestroy");
		super.onDestroy();
		if (mDataHelper != null) {
			mDataHelper.closeDB();
		}
		// The null check matters because onUnbind may already have unregistered and cleared
		// mReceiver, and unregistering a receiver twice throws IllegalArgumentException.
		if (mReceiver != null) {
			unregisterReceiver(mReceiver);
		}
	}

	@Override
	public void onRebind(Intent intent) {
		System.out.println("---------->>onRebind");
		super.onRebind(intent);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		System.out.println("---------->>onStartCommand");
		// One ScreenOnReceiver at a time: a later start keeps the one registered.
		if (mReceiver == null) {
			mReceiver = new ScreenOnReceiver();
			IntentFilter filter = new IntentFilter();
			// Screen-on broadcasts reach only receivers registered in code, which is why the
			// filter is built here.
			filter.addAction("android.intent.action.SCREEN_ON");
			registerReceiver(mReceiver, filter);
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public boolean onUnbind(Intent intent) {
		// Clearing mReceiver lets a later onStartCommand register a fresh receiver and keeps
		// onDestroy from unregistering it again.
		if (mReceiver != null) {
			unregisterReceiver(mReceiver);
			mReceiver = null;
		}
		return super.onUnbind(intent);
	}

	class ScreenOnReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals("android.intent.action.SCREEN_ON")) {
				autoLogin();
			}
		}
	}

	private void autoLogin() {
		mDataHelper = GkDatabaseHelper.getInstance();
		mDataHelper.setActivityContext(this);
		mDataHelper.openDB(GkDatabaseHelper.dbNewVersion);
		String[] lastLogin = mDataHelper.getLastLogin();
		// With no saved login, nothing is sent and GKApp is left unchanged.
		if (lastLogin != null) {
			baseUsername = lastLogin[0];
			basePwd = lastLogin[1];
			silentLogin();
		}
	}

	/**
	 * Reads baseUsername and basePwd, so it relies on autoLogin having set them first.
	 */
	public void silentLogin() {
		new AsyncTask<String, Integer, Long>() {

			@Override
			protected Long doInBackground(String... params) {
				List<NameValuePair> param = new ArrayList<NameValuePair>();
				param.add(new BasicNameValuePair("service", "userpersonal"));
				param.add(new BasicNameValuePair("operation", "login"));
				param.add(new BasicNameValuePair("account", baseUsername));
				param.add(new BasicNameValuePair("passwd", basePwd));
				String result = HttpUtils.doPost("https://service.medapp.example/p", param);
				System.out.println("result+========" + result);
				mUserBean = JsonParseUtil.getUserBean(result);
				// errorcode 0 counts as success and becomes 1; any other code becomes 0.
				return mUserBean.errorcode == 0 ? 1L : 0L;
			}

			@Override
			protected void onPostExecute(Long result) {
				// Runs on the main thread after doInBackground; for a user id of 57 the push alias
				// becomes "U57".
				if (result == 1) {
					JPushInterface.setAliasAndTags(getApplicationContext(), "U"
							+ mUserBean.id, null);
					JPushInterface.resumePush(getApplicationContext());
					GKApp.getInstance().setUserBean(mUserBean);
					GKApp.getInstance().setLoginServer(true);
				} else {
					// A failed login clears the logged-in flag and the stored user bean.
					GKApp.getInstance().setLoginServer(false);
					GKApp.getInstance().setUserBean(null);
				}
			}
		}.execute();
	}

}
