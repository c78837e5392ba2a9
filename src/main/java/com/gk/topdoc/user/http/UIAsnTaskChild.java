/*
 * Runs a second set of server requests in the same request-parse-notify pattern. A constructor
 * chooses POST form parameters, a GET query map, or a map plus local file paths for multipart
 * posts, and run() dispatches on the request code. Most branches reply with what
 * TASK_NOTIFY_RETURN_DATA; comment_code and comment_consult_code reply with their own codes. Many
 * write actions are parsed into a BaseBean by baseParse and kept in a field instead of a local.
 */
package com.gk.topdoc.user.http;

import android.content.Context;
import android.os.Handler;

import com.gk.topdoc.user.app.GKApp;
import com.gk.topdoc.user.http.beans.BaseBean;
import com.gk.topdoc.user.http.beans.CancelexpressResultBean;
import com.gk.topdoc.user.http.beans.CreateUserPhoneBean;
import com.gk.topdoc.user.http.beans.EditexpressResultBean;
import com.gk.topdoc.user.http.beans.GetCaseDetailResultBean;
import com.gk.topdoc.user.http.beans.GetcasesResultBean;
import com.gk.topdoc.user.http.beans.GetexpressesResultBean;
import com.gk.topdoc.user.http.beans.GetpersonalinfoResultBean;
import com.gk.topdoc.user.http.beans.GetversionResultBean;
import com.gk.topdoc.user.utils.HttpUtils;
import com.gk.topdoc.user.utils.JsonParseUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;

public class UIAsnTaskChild extends BaseHandlerUI implements Runnable {

	/**
	 * Built by new Handler() before the constructor runs, so construction needs a thread with a
	 * Looper. initParams then replaces it.
	 */
	private Handler mHandler = new Handler();
	private List<String> path_list = new ArrayList<String>();
	private List<NameValuePair> params = new ArrayList<NameValuePair>();
	private Map<String, String> map = new HashMap<String, String>();
	/**
	 * Local file paths for the multipart branches. It stays an empty list unless the four-argument
	 * constructor is used.
	 */
	private List<String> paths = new ArrayList<String>();
	/**
	 * Chooses the branch. A code with no case sends nothing.
	 */
	private int request_code;
	private String result;
	private Context context;
	/**
	 * Shared by every branch that uses baseParse, and holds the bean that branch last parsed.
	 */
	private BaseBean mBaseBean;

	/**
	 * For POST branches. map and paths stay empty.
	 */
	public UIAsnTaskChild(Handler handler, List<NameValuePair> params,
			int request_code) {
		initParams(handler, request_code);
		this.params = params;
	}

	/**
	 * For GET branches without files.
	 */
	public UIAsnTaskChild(Handler handler, Map<String, String> map,
			int request_code) {
		initParams(handler, request_code);
		this.map = map;
	}

	/**
	 * For the two multipart branches. The map supplies the text fields and paths supplies the
	 * files.
	 */
	public UIAsnTaskChild(Handler handler, Map<String, String> map,
			int request_code, List<String> paths) {
		initParams(handler, request_code);
		this.map = map;
		this.paths = paths;
	}

	/**
	 * handler may be null. The request still runs, but no message is sent.
	 */
	private void initParams(Handler handler, int request_code) {
		this.mHandler = handler;
		this.request_code = request_code;
	}

	/**
	 * Runs the request synchronously on the calling thread, so it must be submitted off the UI
	 * thread to avoid blocking it.
	 */
	@Override
	public void run() {
		execute();
	}

	/**
	 * Each branch reads the token from GKApp at run time, parses the response, and posts to
	 * mHandler only when it is not null.
	 */
	private void execute() {
		switch (request_code) {
		// Multipart post in which every file in paths goes under the field name images. Service
		// and operation are fixed in the URL.
		case create_userphone_code:
			result = HttpUtils._doPost("https://service.clinic.example/p?service=userphone&operation=create&token="
					+ GKApp.getInstance().getToken(), map, paths, "images");
			CreateUserPhoneBean mCreateUserPhone = JsonParseUtil
					.createUserPhone(result);
			if (mHandler != null) {
				mHandler.sendMessage(mHandler.obtainMessage(
						TASK_NOTIFY_RETURN_DATA, mCreateUserPhone));
			}
			break;

		case GET_CASE_DETAIL_code:
			result = HttpUtils.doGet("https://service.clinic.example/g", map);
			GetCaseDetailResultBean mGetCaseDetailResultBean = JsonParseUtil
					.getCaseDetail(result);
			if (mHandler != null) {
				mHandler.sendMessage(mHandler.obtainMessage(
						TASK_NOTIFY_RETURN_DATA, mGetCaseDetailResultBean));
			}
			break;

		case getexpresses_code:
			result = HttpUtils.doGet("https://service.clinic.example/g", map);
			GetexpressesResultBean mGetexpressesResultBean = JsonParseUtil
					.getexpresses(result);
			if (mHandler != null) {
				mHandler.sendMessage(mHandler.obtainMessage(
						TASK_NOTIFY_RETURN_DATA, mGetexpressesResultBean));
			}
			break;

		// Both express write branches post params and return their own result bean type with
		// TASK_NOTIFY_RETURN_DATA.
		case cancelexpress_code:
			result = HttpUtils.doPost("https://service.clinic.example/p?token="
					+ GKApp.getInstance().getToken(), params);
			CancelexpressResultBean mCancelexpressResultBean = JsonParseUtil
					.cancelexpress(result);
			if (mHandler != null) {
				mHandler.sendMessage(mHandler.obtainMessage(
						TASK_NOTIFY_RETURN_DATA, mCancelexpressResultBean));
			}
			break;

		case editexpress_code:
			result = HttpUtils.doPost("https://service.clinic.example/p?token="
					+ GKApp.getInstance().getToken(), params);
			EditexpressResultBean mEditexpressResultBean = JsonParseUtil
					.editexpress(result);
			if (mHandler != null) {
				mHandler.sendMessage(mHandler.obtainMessage(
						TASK_NOTIFY_RETURN_DATA, mEditexpressResultBean));
			}
			break;

		// This branch and the three after it differ only in the code matched. All four post
		// params, parse with baseParse and send the same what, so the receiver must track which
		// action it requested.
		case cancel_code:
			result = HttpUtils.doPost("https://service.clinic.example/p?token="
					+ GKApp.getInstance().getToken(), params);
			mBaseBean = JsonParseUtil.baseParse(result);
			if (mHandler != null) {
				mHandler.sendMessage(mHandler.obtainMessage(
						TASK_NOTIFY_RETURN_DATA, mBaseBean));
			}
			break;

		case arbitrate_code:
			result = HttpUtils.doPost("https://service.clinic.example/p?token="
					+ GKApp.getInstance().getToken(), params);
			mBaseBean = JsonParseUtil.baseParse(result);
			if (mHandler != null) {
				mHandler.sendMessage(mHandler.obtainMessage(
						TASK_NOTIFY_RETURN_DATA, mBaseBean));
			}
			break;

		case confirmfinish_code:
			result = HttpUtils.doPost("https://service.clinic.example/p?token="
					+ GKApp.getInstance().getToken(), params);
			mBaseBean = JsonParseUtil.baseParse(result);
			if (mHandler != null) {
				mHandler.sendMessage(mHandler.obtainMessage(
						TASK_NOTIFY_RETURN_DATA, mBaseBean));
			}
			break;

		case cancelarbitrate_code:
			result = HttpUtils.doPost("https://service.clinic.example/p?token="
					+ GKApp.getInstance().getToken(), params);
			mBaseBean = JsonParseUtil.baseParse(result);
			if (mHandler != null) {
				mHandler.sendMessage(mHandler.obtainMessage(
						TASK_NOTIFY_RETURN_DATA, mBaseBean));
			}
			break;

		// Same request as the branches above, but it replies with comment_code so the receiver can
		// tell it apart.
		case comment_code:
			result = HttpUtils.doPost("https://service.clinic.example/p?token="
					+ GKApp.getInstance().getToken(), params);
			mBaseBean = JsonParseUtil.baseParse(result);
			if (mHandler != null) {
				mHandler.sendMessage(mHandler.obtainMessage(
						comment_code, mBaseBean));
			}
			break;

		// Multipart post like create_userphone_code, but the files go under headpic. It needs the
		// four-argument constructor to send any picture.
		case modifypersonalinfo_code:
			result = HttpUtils._doPost("https://service.clinic.example/p?service=userpersonal&operation=modifypersonalinfo&token="
					+ GKApp.getInstance().getToken(), map, paths,
					"headpic");
			mBaseBean = JsonParseUtil.baseParse(result);
			if (mHandler != null) {
				mHandler.sendMessage(mHandler.obtainMessage(
						TASK_NOTIFY_RETURN_DATA, mBaseBean));
			}
			break;

		case getpersonalinfo_code:
			result = HttpUtils.doGet("https://service.clinic.example/g", map);
			GetpersonalinfoResultBean mGetpersonalinfoResultBean = JsonParseUtil
					.getpersonalinfo(result);
			if (mHandler != null) {
				mHandler.sendMessage(mHandler.obtainMessage(
						TASK_NOTIFY_RETURN_DATA, mGetpersonalinfoResultBean));
			}
			break;


		case modifypasswd_code:
			result = HttpUtils.doPost("https://service.clinic.example/p?token="
					+ GKApp.getInstance().getToken(), params);
			mBaseBean = JsonParseUtil.baseParse(result);
			if (mHandler != null) {
				mHandler.sendMessage(mHandler.obtainMessage(
						TASK_NOTIFY_RETURN_DATA, mBaseBean));
			}
			break;

		// Uses GET with the query map, so it needs a map constructor, while resetphonenum_code
		// below posts params.
		case changephonenum_code:
			result = HttpUtils.doGet("https://service.clinic.example/g", map);
			mBaseBean = JsonParseUtil.baseParse(result);
			if (mHandler != null) {
				mHandler.sendMessage(mHandler.obtainMessage(
						TASK_NOTIFY_RETURN_DATA, mBaseBean));
			}
			break;

		case resetphonenum_code:
			result = HttpUtils.doPost("https://service.clinic.example/p?token="
					+ GKApp.getInstance().getToken(), params);
			mBaseBean = JsonParseUtil.baseParse(result);
			if (mHandler != null) {
				mHandler.sendMessage(mHandler.obtainMessage(
						TASK_NOTIFY_RETURN_DATA, mBaseBean));
			}
			break;

		case feedback_code:
			result = HttpUtils.doPost("https://service.clinic.example/p?token="
					+ GKApp.getInstance().getToken(), params);
			mBaseBean = JsonParseUtil.baseParse(result);
			if (mHandler != null) {
				mHandler.sendMessage(mHandler.obtainMessage(
						TASK_NOTIFY_RETURN_DATA, mBaseBean));
			}
			break;

		// Both lookup branches here use GET and return their own bean types with
		// TASK_NOTIFY_RETURN_DATA.
		case getversion_code:
			result = HttpUtils.doGet("https://service.clinic.example/g", map);
			GetversionResultBean mGetversionResultBean = JsonParseUtil.getversion(result);
			if (mHandler != null) {
				mHandler.sendMessage(mHandler.obtainMessage(
						TASK_NOTIFY_RETURN_DATA, mGetversionResultBean));
			}
			break;

		case getcases_code:
			result = HttpUtils.doGet("https://service.clinic.example/g", map);
			GetcasesResultBean mGetcasesResultBean = JsonParseUtil.getcases(result);
			if (mHandler != null) {
				mHandler.sendMessage(mHandler.obtainMessage(
						TASK_NOTIFY_RETURN_DATA, mGetcasesResultBean));
			}
			break;

		// The code comes from the consult block, (1 << 21) + 3 = 2097155, but it is handled here.
		// Unlike every other POST in this class, no token is appended to the URL, so only params
		// are sent.
		case comment_consult_code:
			result = HttpUtils.doPost("https://service.clinic.example/p", params);
			HashMap<String, Object> dataMap = JsonParseUtil
					.commentConsult2Server(result);
			if (mHandler != null) {
				mHandler.sendMessage(mHandler.obtainMessage(
						comment_consult_code, dataMap));
			}
			break;

		}
	}
}
