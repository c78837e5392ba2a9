/*
 * Holds app-wide constants: the list page size, an activity request code, the ImageLoader byte
 * limit, and WEEKMAP, which a static block fills once with twelve time-slot keys mapped to
 * one-hour ranges.
 */
package com.gk.topdoc.user.app;

import java.util.HashMap;

public class Config {

	public final static int PAGE_SIZE = 10;//列表分页尺寸

	public final static int ACTIVITY_REQUESTCODE = 5001;

	/**
	 * 时间映射
	 */
	public static HashMap<String, Object> WEEKMAP = new HashMap<String, Object>();

	/**
	 * Largest total size, in bytes, of the bitmaps ImageLoader keeps in memory.
	 */
	public final static int cacheSize = 1500000;
	static{
		// Key time_n covers the hour that starts at 8+n o'clock: time_1 is 09:00-10:00 and time_12
		// is 20:00-21:00.
		WEEKMAP.put("time_1", "09:00-10:00");
		WEEKMAP.put("time_2", "10:00-11:00");
		WEEKMAP.put("time_3", "11:00-12:00");
		WEEKMAP.put("time_4", "12:00-13:00");
		WEEKMAP.put("time_5", "13:00-14:00");
		WEEKMAP.put("time_6", "14:00-15:00");
		WEEKMAP.put("time_7", "15:00-16:00");
		WEEKMAP.put("time_8", "16:00-17:00");
		WEEKMAP.put("time_9", "17:00-18:00");
		WEEKMAP.put("time_10", "18:00-19:00");
		WEEKMAP.put("time_11", "19:00-20:00");
		WEEKMAP.put("time_12", "20:00-21:00");
	}
}
