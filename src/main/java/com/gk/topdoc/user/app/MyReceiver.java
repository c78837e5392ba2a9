/*
 * Handles JPush broadcasts. Each call first reloads the saved token and head picture from the
 * local database into GKApp, then branches on the action. Registration, unregister, custom-message
 * and rich-push callbacks are only logged, and a received notification keeps its extra string in
 * msg. An opened notification routes the user: an empty extra starts IndexActivity, otherwise the
 * JSON id and casetype choose ConsultDetailActivity or PhoneCaseDetailActivity. The database is
 * closed again once onReceive has run through.
 */
package com.gk.topdoc.user.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import cn.jpush.android.api.JPushInterface;

import com.gk.topdoc.user.ui.ConsultDetailActivity;
import com.gk.topdoc.user.ui.IndexActivity;
import com.gk.topdoc.user.ui.PhoneCaseDetailActivity;
import com.gk.topdoc.user.utils.GkDatabaseHelper;

import org.json.JSONException;
import org.json.JSONObject;

public class MyReceiver extends BroadcastReceiver {
	private static final String TAG = "MyReceiver";
	private GkDatabaseHelper mDatabaseHelper;
	/**
	 * Holds the EXTRA_EXTRA string of the latest received or opened notification; the opened
	 * branch overwrites it before reading it.
	 */
	private String msg = "";

	@Override
	public void onReceive(Context context, Intent intent) {
		Bundle bundle = intent.getExtras();
		Log.d(TAG, "onReceive - " + intent.getAction() + ", extras: "
				+ printBundle(bundle));

		// The database is opened before the action is checked, so every broadcast reloads the
		// token and head picture from the stored user; userInfo needs at least three entries.
		mDatabaseHelper = GkDatabaseHelper.getInstance();
		mDatabaseHelper.setActivityContext(context);
		mDatabaseHelper.openDB(GkDatabaseHelper.dbNewVersion);
		String[] userInfo = mDatabaseHelper.getUserInfo();
		GKApp.getInstance().setToken(userInfo[1]);
		GKApp.getInstance().setHeadpic(userInfo[2]);

		if (JPushInterface.ACTION_REGISTRATION_ID.equals(intent.getAction())) {
			String regId = bundle.getString(JPushInterface.EXTRA_REGISTRATION_ID);
			Log.d(TAG, "接收Registration Id : " + regId);

		} else if (JPushInterface.ACTION_UNREGISTER.equals(intent.getAction())) {
			String regId = bundle.getString(JPushInterface.EXTRA_REGISTRATION_ID);
			Log.d(TAG, "接收UnRegistration Id : " + regId);

		} else if (JPushInterface.ACTION_MESSAGE_RECEIVED.equals(intent.getAction())) {
			bundle.getString(JPushInterface.EXTRA_TITLE);
			Log.d(TAG, "接收到推送下来的自定义消息: " + bundle.getString(JPushInterface.EXTRA_MESSAGE));

		} else if (JPushInterface.ACTION_NOTIFICATION_RECEIVED.equals(intent.getAction())) {
			Log.d(TAG, "接收到推送下来的通知");
			msg = bundle.getString(JPushInterface.EXTRA_EXTRA);
			int notificationId = bundle.getInt(JPushInterface.EXTRA_NOTIFICATION_ID);
			Log.d(TAG, "接收到推送下来的通知的ID: " + notificationId);

		} else if (JPushInterface.ACTION_NOTIFICATION_OPENED.equals(intent.getAction())) {
			Log.d(TAG, "用户点击打开了通知");
			Intent i = new Intent();
			msg = bundle.getString(JPushInterface.EXTRA_EXTRA);
			System.out.println("msg======"+msg);
			
			// A missing or empty extra names no case, so the home screen starts instead;
			// FLAG_ACTIVITY_NEW_TASK is needed because a receiver's context is not an Activity.
			if(msg==null||msg.equals("")){
				i.setClass(context, IndexActivity.class);
				i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				context.startActivity(i);
			} else {
				// -1 marks a missing field: without id the detail screen still opens with -1, and
				// without casetype nothing is started.
				int case_id = -1;
				int casetype = -1;
				try {
					JSONObject json = new JSONObject(msg);
					if(json.has("id")){
						case_id = json.getInt("id");
					}
					if(json.has("casetype")){
						casetype = json.getInt("casetype");
						// Only casetype 1 and 2 start a screen; for example {"id":42,"casetype":2}
						// sets case_id to 42 and opens PhoneCaseDetailActivity. Any other value
						// opens nothing.
						switch(casetype){
						case 1:
							i.setClass(context, ConsultDetailActivity.class);
							i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							// The consult screen gets the id as the caseid intent extra.
							i.putExtra("caseid", case_id);
							context.startActivity(i);
							break;
						case 2:
							i.setClass(context, PhoneCaseDetailActivity.class);
							i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							// The phone screen gets the id through its static field, not an intent
							// extra, and it is set before startActivity.
							PhoneCaseDetailActivity.case_id = case_id;
							context.startActivity(i);
							break;
						default:
							break;
						}
					}
					
					
				} catch (JSONException e) {
					// Malformed JSON or a non-integer id or casetype ends up here; startActivity
					// is only reached after both are parsed, so no screen opens.
					e.printStackTrace();
				}
			}
			
			

		} else if (JPushInterface.ACTION_RICHPUSH_CALLBACK.equals(intent.getAction())) {
			Log.d(TAG, "用户收到到RICH PUSH CALLBACK: " + bundle.getString(JPushInterface.EXTRA_EXTRA));

		} else {
			Log.d(TAG, "Unhandled intent - " + intent.getAction());
		}
		
		if(mDatabaseHelper != null){
			// Closes the connection opened at the top of this call, whichever action branch ran.
			mDatabaseHelper.closeDB();
		}
	}


	/**
	 * Formats every extra as a key/value line for the log; the notification id is read with getInt
	 * and all other keys with getString.
	 */
	private static String printBundle(Bundle bundle) {
		StringBuilder sb = new StringBuilder();
		for (String key : bundle.keySet()) {
			if (key.equals(JPushInterface.EXTRA_NOTIFICATION_ID)) {
				sb.append("\nkey:" + key + ", value:" + bundle.getInt(key));
			}
			else {
				sb.append("\nkey:" + key + ", value:" + bundle.getString(key));
			}
		}
		return sb.toString();
	}

}
