/*
 * Builds the server addresses the client uses as string constants from one root, URL_PRE, so
 * changing it moves every URL here. File URLs end in name= and need a file name appended;
 * thumbnail=1 asks for the small image and 0 for the full one. Request URLs join the POST (/p) or
 * GET (/g) endpoint with service and operation query parameters.
 */
package com.gk.topdoc.user.http;

public class Urls {
	// root path
	public static final String URL_PRE = "https://service.example";

	public static final String PIC_BASE_URL = URL_PRE + "/file?service=userfile&operation=getcasefile&thumbnail=1&name=";// 案例图片base

	public static final String PIC_ORG_URL = URL_PRE + "/file?service=userfile&operation=getcasefile&thumbnail=0&name=";// 案例图片base

	/**
	 * Same string as PIC_BASE_URL; the one below matches PIC_ORG_URL.
	 */
	public static final String CASE_THUMBNAIL_IMAGE_URL = URL_PRE + "/file?service=userfile&operation=getcasefile&thumbnail=1&name=";// 文本案例图片base

	public static final String CASE_ORIGINAL_IMAGE_URL = URL_PRE + "/file?service=userfile&operation=getcasefile&thumbnail=0&name=";// 文本案例图片base

	public static final String CASE_VOICE_URL = URL_PRE + "/file?service=userfile&operation=getcasefile&thumbnail=0&name=";

	public static final String IMAGE_BASE_URL = URL_PRE + "/file?service=userfile&operation=getheadpicture&thumbnail=1&name=";// 头像base

	public static final String IMAGE_BASE_URL_ORG = URL_PRE + "/file?service=userfile&operation=getheadpicture&thumbnail=0&name=";// 头像base

	public static final String MSG_NUMBER = "10600000000000";

	// url
	public static final String POST_FROM_SERVER_URL = URL_PRE + "/p";

	public static final String GET_FROM_SERVER_URL = URL_PRE + "/g";

	/**
	 * Already carries a query string, so any further parameters join with & rather than ?.
	 */
	public static final String CREATE_USER_PHONE_URL = POST_FROM_SERVER_URL + "?service=userphone&operation=create";

	public static final String GET_DISEASES_URL = GET_FROM_SERVER_URL + "?service=userresource&operation=getdiseases";

	public static final String modifypersonalinfo_URL = POST_FROM_SERVER_URL + "?service=userpersonal&operation=modifypersonalinfo";

}
