/*
 * Shared base for the app's screens. On creation it registers the activity with the application
 * object, records the display size in static fields and routes the volume keys to the music
 * stream. On resume it starts analytics tracking and shows a toast when no network is active.
 * Subclasses call its helpers in pairs: showProgressDialog before a request and
 * dismissProgressDialog from the response handler, showSendDialog with hideSendDialog, and the
 * custom dialog show calls with dismissCustomDlg. Each helper keeps its current dialog in a field
 * so the matching dismiss call can find it. The navigation helpers start fixed screens with intent
 * flags, and onClick is an empty hook for subclasses to override.
 */
package com.gk.topdoc.user.ui;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.gk.topdoc.user.R;
import com.gk.topdoc.user.app.GKApp;
import com.gk.topdoc.user.http.Controller;
import com.gk.topdoc.user.ui.widget.dlg.CustomDlg;
import com.gk.topdoc.user.ui.widget.view.CircleProgressBar;
import com.gk.topdoc.user.utils.ConfigUtil;
import com.umeng.analytics.MobclickAgent;

public class BaseActivity extends Activity implements View.OnClickListener {

	/**
	 * Subclasses pass their request tasks to this shared controller through execute.
	 */
	protected Controller mController = Controller.getInstance();
	/**
	 * Holds only the most recent progress dialog, because showProgressDialog replaces it on every
	 * call. dismissProgressDialog can therefore reach only the last one shown.
	 */
	protected ProgressDialog dialog_p;
	private Toast mToast;
	/**
	 * Set to this activity in onCreate, so subclasses may use it only after calling
	 * super.onCreate.
	 */
	protected Activity context;

	protected CircleProgressBar progressBar;
	protected Dialog sendDlg;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		context = this;
		GKApp.getInstance().addActivity(context);

		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		// These are static pixel sizes, rewritten by every activity that runs onCreate.
		screenHeight = dm.heightPixels;
		screenWidth = dm.widthPixels;
		System.out.println("手机的分辨率========" + screenHeight + "====" + screenWidth);

		// Volume keys adjust the media stream while this activity is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
	}

	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
		// The check runs on every resume, so returning to a screen while offline shows the warning
		// again.
		if (!BaseActivity.isConnect(context)) {
			showToast(getString(R.string.network_state));
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

	protected void showProgressDialog(String msg) {
		// Each call builds a fresh dialog and drops the previous reference without dismissing it.
		dialog_p = new ProgressDialog(context);
		dialog_p.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		dialog_p.setMessage(msg);
		if (dialog_p != null && !dialog_p.isShowing()) {
			// A failure to show is caught and printed, so the caller carries on without a spinner.
			try {
				dialog_p.show();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	protected void dismissProgressDialog() {
		if (dialog_p != null && dialog_p.isShowing()) {
			try {
				dialog_p.dismiss();
				// The field is cleared only after a successful dismiss. If the dialog is not
				// showing, the reference stays as it is.
				dialog_p = null;
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * 判断当前网络是否链接
	 */
	public static boolean isConnect(Context context) {
		// Starts as false, so a missing service, no active network or any exception all return
		// false.
		boolean connected = false;
		try {
			ConnectivityManager conManager = (ConnectivityManager) context
					.getSystemService(Context.CONNECTIVITY_SERVICE);

			if (conManager != null) {
				NetworkInfo networkInfo = conManager.getActiveNetworkInfo();
				if (networkInfo != null && networkInfo.isConnected()) {
					// Both isConnected and the CONNECTED state must hold before the result becomes
					// true.
					if (networkInfo.getState() == NetworkInfo.State.CONNECTED) {
						connected = true;
					}
				}
			}
		} catch (Exception e) {
			Log.v("error", e.toString());
		}
		return connected;
	}

	protected void showToast(String msg) {
		// One Toast is reused per activity, so a new message replaces the text on screen instead
		// of queueing behind the old one.
		if (mToast == null) {
			synchronized (this) {
				if (mToast == null) {
					mToast = Toast.makeText(this, msg, Toast.LENGTH_SHORT);
				} else {
					mToast.setText(msg);
					mToast.setDuration(Toast.LENGTH_SHORT);
				}
			}
		} else {
			mToast.setText(msg);
			mToast.setDuration(Toast.LENGTH_SHORT);
		}
		mToast.show();
	}

	protected void cancelToast() {

		if (mToast != null) {
			mToast.cancel();
		}
	}

	/**
	 * 隐藏键盘
	 */
	protected void hideInputSoftKey(View view) {
		InputMethodManager imm = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
		// Hides the keyboard for the window that holds the given view.
		imm.hideSoftInputFromWindow(view.getWindowToken(),
				InputMethodManager.HIDE_NOT_ALWAYS);
	}

	protected void showSoftInput() {
		InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
		// toggleSoftInput flips the keyboard: it shows it when hidden and hides it when shown.
		imm.toggleSoftInput(0, InputMethodManager.HIDE_IMPLICIT_ONLY);
	}

	@Override
	public void onClick(View v) {
	}

	public void gotoHome() {
		Intent i = new Intent();
		i.setClass(context, IndexActivity.class);
		// gotoHome uses BROUGHT_TO_FRONT. The other helpers use CLEAR_TOP, which removes the
		// activities above an existing instance of the target.
		i.setFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
		startActivity(i);
	}

	public void gotoReg() {
		Intent i = new Intent();
		i.setClass(context, RegStepOne.class);
		i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(i);
	}

	public void gotoForget() {
		Intent i = new Intent();
		i.setClass(context, ForgetPwdStepOne.class);
		i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(i);
	}

	public void gotoLogin() {
		Intent i = new Intent();
		i.setClass(context, LoginActivity.class);
		i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(i);
	}

	public void gotoPersonal() {
		Intent i = new Intent();
		i.setClass(context, PersonalActivity.class);
		i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(i);
	}

	public void showSendDialog() {

		// The dialog is built once and cached. progressBar exposes its CircleProgressBar so
		// callers can update it while it is shown.
		if (sendDlg == null) {
			sendDlg = new Dialog(context);
			sendDlg.requestWindowFeature(Window.FEATURE_NO_TITLE);
			LinearLayout main = (LinearLayout) context.getLayoutInflater()
					.inflate(R.layout.send_image_loading, null);
			sendDlg.setContentView(main);
			progressBar = (CircleProgressBar) main
					.findViewById(R.id.send_progress);
		}
		sendDlg.show();
	}

	public void hideSendDialog() {
		if (sendDlg != null) {
			// Dismisses without clearing the field, so the next showSendDialog reuses the same
			// dialog.
			sendDlg.dismiss();
		}
	}

	/**
	 * The last custom dialog shown; dismissCustomDlg closes only this one.
	 */
	CustomDlg mCustomDlg;

	public void showSingleCustomDlg(String content,
			View.OnClickListener vOnClickListener) {
		// A new single-button dialog is built on every call, and the listener receives its button
		// clicks. A failure to show is ignored.
		mCustomDlg = new CustomDlg(this, R.style.MyDialog,
				CustomDlg.SINGLE_BTN, vOnClickListener);
		mCustomDlg.strContent = content;
		try {
			mCustomDlg.show();
		} catch (Exception e) {
		}
	}

	public void showDoubleCustomDlg(Activity context, String content,
			View.OnClickListener vOnClickListener) {
		// Unlike the single-button variant, this one builds the dialog on the activity passed in,
		// not on this.
		mCustomDlg = new CustomDlg(context, R.style.MyDialog,
				CustomDlg.DOUBLE_BTN, vOnClickListener);
		mCustomDlg.strContent = content;
		try {
			mCustomDlg.show();
		} catch (Exception e) {
		}
	}

	public void dismissCustomDlg() {
		if (mCustomDlg != null && mCustomDlg.isShowing()) {

			try {
				mCustomDlg.dismiss();
				mCustomDlg = null;
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Hides any open keyboard through ConfigUtil as the activity goes away.
		ConfigUtil.hideKeyboard(context);
	}

	public static int screenHeight;// 屏幕高
	public static int screenWidth;// 屏幕宽
}
