package com.gk.topdoc.user.utils;

import android.content.Context;
import android.widget.Toast;

/**
 * App-wide toast: a new message replaces the one still showing instead of queuing behind it.
 */
public class GKToast {

	private static Toast mToast;

	public static void showToast(Context context, int resId, int duration) {
		showToast(context, context.getString(resId), duration);
	}

	public static void showToast(Context context, String msg, int duration) {
		if (mToast != null) {
			mToast.cancel();
		}
		// Uses the application context, so the static toast keeps no activity alive.
		mToast = Toast.makeText(context.getApplicationContext(), msg, duration);
		mToast.show();
	}
}
