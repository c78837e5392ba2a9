package com.gk.topdoc.user.app;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

import cn.jpush.android.api.JPushInterface;

import com.gk.topdoc.user.http.beans.detail.UserBean;
import com.gk.topdoc.user.utils.HttpUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * The application: holds the in-memory session (token, head picture, user, login flag) and the
 * list of open screens. onCreate starts and binds SilentLoginService and starts push.
 */
public class GKApp extends Application {

	/**
	 * Set in onCreate; null before the application object has been created.
	 */
	private static GKApp instance;

	/**
	 * Screens add themselves here. Nothing removes a single screen, so the list is only emptied by
	 * exit.
	 */
	private List<Activity> activityList = new ArrayList<Activity>();
	// session state is set from worker threads (login tasks) and read on the UI thread
	private volatile String token = "";
	private volatile String headpic = "";
	private volatile UserBean mUserBean;
	private volatile boolean loginServer = false;

	/**
	 * Nothing is done with the binder; holding the binding is what keeps the service up.
	 */
	private ServiceConnection mConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
		}
	};

	public static GKApp getInstance() {
		return instance;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Set first, so code run from here on can reach the app through getInstance.
		instance = this;
		// 静默登录服务: started so it registers its screen-on receiver, bound so it lives with the app
		Intent service = new Intent(this, SilentLoginService.class);
		startService(service);
		bindService(service, mConnection, Context.BIND_AUTO_CREATE);
		// 推送
		JPushInterface.init(this);
	}

	public void addActivity(Activity activity) {
		activityList.add(activity);
	}

	/**
	 * Finishes every registered screen, which ends the app.
	 */
	public void exit() {
		for (Activity activity : activityList) {
			// Screens already finishing are skipped, so finish is not called on them twice.
			if (!activity.isFinishing()) {
				activity.finish();
			}
		}
		// Emptied afterwards, so a later exit does not touch screens that are already finished.
		activityList.clear();
	}

	public String getToken() {
		return token;
	}

	public void setToken(String token) {
		// Kept as given; setUserBean later replaces it with the user's token when that is
		// non-empty.
		this.token = token;
	}

	public String getHeadpic() {
		return headpic;
	}

	public void setHeadpic(String headpic) {
		this.headpic = headpic;
	}

	public UserBean getUserBean() {
		return mUserBean;
	}

	public void setUserBean(UserBean mUserBean) {
		// The new user is stored before the session is cleared or the token is taken from it.
		this.mUserBean = mUserBean;
		// no user (log-out, failed log-in): the session held in the client's cookies ends too
		if (mUserBean == null) {
			HttpUtils.clearSession();
		} else if (mUserBean.token.length() > 0) {
			// a logged-in user brings the session token that requests carry
			token = mUserBean.token;
		}
	}

	public boolean isLoginServer() {
		return loginServer;
	}

	public void setLoginServer(boolean loginServer) {
		this.loginServer = loginServer;
	}
}
