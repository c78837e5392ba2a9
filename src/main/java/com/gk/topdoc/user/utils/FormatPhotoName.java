/*
 * Builds JPEG file names from a date: IMG_ plus the date as yyyyMMdd_HHmmss in the default time
 * zone, then .jpg.
 */
package com.gk.topdoc.user.utils;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * 把照片时间作为命名
 * @see Date 
 */
public class FormatPhotoName {

	private SimpleDateFormat dateFormat;
	private static final String pattern="yyyyMMdd_HHmmss";
	private String imgName=null; 
	
	public String getPhotoName(Date date){
		dateFormat = new SimpleDateFormat(pattern);
		imgName = "IMG_"+dateFormat.format(date) + ".jpg";
		return imgName;		
	}

}
