package com.gk.topdoc.user.utils;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.util.DisplayMetrics;
import android.view.inputmethod.InputMethodManager;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Small app helpers: time formats, screen width, version, keyboard, phone check, files and the
 * saved camera uri.
 */
public class ConfigUtil {

	private static final String PREFS_NAME = "config";
	private static final String KEY_CAMARA_URI = "camara_uri";

	/** 时间: yyyy-MM-dd HH:mm */
	public static String formatTime(long time) {
		// Formats in the device's default time zone.
		return new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date(time));
	}

	/** 时分: HH:mm */
	public static String formatTimeHoldHM(long time) {
		return new SimpleDateFormat("HH:mm").format(new Date(time));
	}

	/** 日期, in the form the birthday picker writes */
	public static String formatDate(long time) {
		// Month and day are not zero-padded.
		return new SimpleDateFormat("yyyy年M月d日").format(new Date(time));
	}

	public static String getNowTime() {
		return formatTime(System.currentTimeMillis());
	}

	/** 屏幕宽度(px) */
	public static int getDisplayW(Activity activity) {
		DisplayMetrics dm = new DisplayMetrics();
		activity.getWindowManager().getDefaultDisplay().getMetrics(dm);
		return dm.widthPixels;
	}

	public static String getVersionName(Context context) {
		try {
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			return "";
		}
	}

	/**
	 * Throws instead of returning a default, unlike getVersionName.
	 */
	public static int getVersionCode(Context context) throws PackageManager.NameNotFoundException {
		return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
	}

	/** 隐藏键盘; works with no focused view */
	public static void hideKeyboard(Activity activity) {
		InputMethodManager imm = (InputMethodManager) activity
				.getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(activity.getWindow().getDecorView().getWindowToken(), 0);
	}

	/** 手机号: 11 digits starting 13x-19x */
	public static boolean isMobileNO(String mobiles) {
		// The whole string must match, so spaces, dashes or a country code fail.
		return mobiles != null && mobiles.matches("^1[3-9]\\d{9}$");
	}

	/** Puts an empty .nomedia file in dir so the gallery skips it. */
	public static void makeNomediaFile(File dir) throws IOException {
		File nomedia = new File(dir, ".nomedia");
		if (!nomedia.exists()) {
			// createNewFile throws IOException when dir does not exist.
			nomedia.createNewFile();
		}
	}

	public static void saveCamaraUri(Context context, String uri) {
		SharedPreferences sp = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		// commit writes before returning, so the uri is still there if the process is killed right
		// after.
		sp.edit().putString(KEY_CAMARA_URI, uri).commit();
	}

	public static String getCamaraUri(Context context) {
		SharedPreferences sp = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		// Returns "" when nothing has been saved.
		return sp.getString(KEY_CAMARA_URI, "");
	}

	/** 删除文件夹: the folder with everything in it */
	public static void delFolder(String folderPath) {
		delete(new File(folderPath));
	}

	private static void delete(File file) {
		// listFiles is null for a plain file or a missing path; both fall through to delete.
		File[] children = file.listFiles();
		if (children != null) {
			for (File child : children) {
				delete(child);
			}
		}
		file.delete();
	}

	/** 性别: 1 男, 2 女 */
	public static String getGender(int gender) {
		// Any other code gives "".
		return gender == 2 ? "女" : gender == 1 ? "男" : "";
	}
}
