package com.gk.topdoc.user.utils;

import com.gk.topdoc.user.app.Config;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Input checks and the parsing of a few server and Alipay strings for display.
 */
public class StringUtil {

	/** 星期: server weekday 1..7 is Monday..Sunday */
	public static HashMap<Integer, String> weekdayMap = new HashMap<Integer, String>();

	static {
		weekdayMap.put(1, "周一");
		weekdayMap.put(2, "周二");
		weekdayMap.put(3, "周三");
		weekdayMap.put(4, "周四");
		weekdayMap.put(5, "周五");
		weekdayMap.put(6, "周六");
		weekdayMap.put(7, "周日");
	}

	/**
	 * Turns a slot list such as "1,2,5" (or "time_1,time_2,time_5") into the slot times of
	 * Config.WEEKMAP, e.g. "09:00-10:00 10:00-11:00 13:00-14:00". An unknown slot is shown as
	 * given.
	 */
	public static String parseWeekTime(String times) {
		StringBuilder sb = new StringBuilder();
		// Commas, semicolons and whitespace all separate slots, and a run of them counts as one
		// separator.
		for (String slot : times.split("[,;\\s]+")) {
			// A leading separator leaves one empty first entry, which is skipped.
			if (slot.length() == 0) {
				continue;
			}
			// Both "5" and "time_5" look up the key "time_5".
			Object time = Config.WEEKMAP.get(slot.startsWith("time_") ? slot : "time_" + slot);
			if (sb.length() > 0) {
				sb.append(" ");
			}
			sb.append(time != null ? time : slot);
		}
		return sb.toString();
	}

	/** One display line per day: "周一 09:00-10:00 10:00-11:00". */
	public static ArrayList<String> formatArrayList(ArrayList<HashMap<String, String>> list) {
		ArrayList<String> lines = new ArrayList<String>();
		for (HashMap<String, String> item : list) {
			String weekday = item.get("weekday");
			lines.add((weekday != null ? weekday + " " : "") + item.get("times"));
		}
		return lines;
	}

	/** Masks a name for display: "张*", "张*丰", "a***z". */
	public static String strDoPrivacy(String name) {
		// name must not be null. Empty and one-character names are returned unmasked.
		if (name.length() < 2) {
			return name;
		}
		if (name.length() == 2) {
			return name.charAt(0) + "*";
		}
		StringBuilder sb = new StringBuilder().append(name.charAt(0));
		// Each middle character becomes one '*', so the masked name keeps its length.
		for (int i = 1; i < name.length() - 1; i++) {
			sb.append('*');
		}
		return sb.append(name.charAt(name.length() - 1)).toString();
	}

	/**
	 * 用户名: letters, digits and underscores, 4 to 20 chars. type picks the rule set; the app uses
	 * only 2 (account names) and that is the only rule.
	 */
	public static boolean checkUsername(String username, int type) {
		// type is not read.
		return username != null && username.matches("^[A-Za-z0-9_]{4,20}$");
	}

	/** 手机号, optionally with the country code 86 or +86 in front. */
	public static boolean checkCellPhone(String phone) {
		// For example, "+86" or "86" followed by the 11 digits; a space or dash anywhere fails.
		return phone != null && phone.matches("^(\\+?86)?1[3-9]\\d{9}$");
	}

	/** 手机号 without a country code: 11 digits starting 13x-19x. */
	public static boolean checkPhoneNrWithoutCode(String phone) {
		return phone != null && phone.matches("^1[3-9]\\d{9}$");
	}

	public static boolean checkStrLength(String str, int min, int max) {
		return str != null && str.length() >= min && str.length() <= max;
	}

	public static boolean checkEqualString(String str1, String str2) {
		// A null str1 gives false, even when str2 is null too.
		return str1 != null && str1.equals(str2);
	}

	/**
	 * Splits an Alipay result such as "resultStatus={9000};memo={...};result={...}" into its
	 * fields; each value is the text inside its braces.
	 */
	public static HashMap<String, Object> parseAlipayResult(String result) {
		HashMap<String, Object> map = new HashMap<String, Object>();
		// Splits only at a ';' followed by a known key and "={", so a ';' inside memo or result
		// text stays in the value.
		for (String field : result.split(";(?=(resultStatus|memo|result)=\\{)")) {
			int eq = field.indexOf("={");
			// A field not of the form key={...} is skipped, so the map may lack a key.
			if (eq > 0 && field.endsWith("}")) {
				map.put(field.substring(0, eq), field.substring(eq + 2, field.length() - 1));
			}
		}
		return map;
	}
}
