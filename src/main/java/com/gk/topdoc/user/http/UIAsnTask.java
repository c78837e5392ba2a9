/*
 * Performs one network request per instance on whatever thread runs it, then posts the parsed
 * result to a Handler. A constructor stores the request code along with either form parameters for
 * POST or a query map for GET, and for uploads also a file path and a progress listener. run()
 * calls execute(), whose switch on the code picks the URL, the HTTP method and the JsonParseUtil
 * parser. It then sends a Message whose obj is the parsed object and whose what is either the
 * request code or TASK_NOTIFY_RETURN_DATA. The login branch also records the login state and the
 * user in the GKApp singleton before notifying.
 */
package com.gk.topdoc.user.http;

import android.content.Context;
import android.os.Handler;

import com.gk.topdoc.user.app.GKApp;
import com.gk.topdoc.user.http.beans.GetConsultDetailResultBean;
import com.gk.topdoc.user.http.beans.GetdiseasesResultBean;
import com.gk.topdoc.user.http.beans.JsonData;
import com.gk.topdoc.user.http.beans.detail.CommentBean;
import com.gk.topdoc.user.http.beans.detail.ConsultCaseBean;
import com.gk.topdoc.user.http.beans.detail.DoctorBean;
import com.gk.topdoc.user.http.beans.detail.DoctorInfoBean;
import com.gk.topdoc.user.http.beans.detail.ExpressBean;
import com.gk.topdoc.user.http.beans.detail.UserBean;
import com.gk.topdoc.user.utils.CustomMultipartEntity;
import com.gk.topdoc.user.utils.HttpUtils;
import com.gk.topdoc.user.utils.JsonParseUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;

public class UIAsnTask extends BaseHandlerUI implements Runnable {

	/**
	 * The field initializer runs new Handler() before any constructor body, so a task must be
	 * built on a thread that has a Looper, even though initParams then replaces this handler with
	 * the caller's.
	 */
	private Handler mHandler = new Handler();
	/**
	 * Body for the POST branches. It stays an empty list when the map constructor is used.
	 */
	private List<NameValuePair> params = new ArrayList<NameValuePair>();
	/**
	 * Query values for the GET branches. It stays an empty map when a list-based constructor is
	 * used.
	 */
	private Map<String, String> map = new HashMap<String, String>();
	/**
	 * Selects the switch branch in execute. A code with no matching case makes no request and
	 * sends no message.
	 */
	private int request_code;
	/**
	 * Raw response text of the request. It is overwritten by each branch before parsing.
	 */
	private String result;
	private Context context;
	/**
	 * Local file to upload. It is set only by the three- and five-argument constructors and read
	 * only by the send_file_code branch.
	 */
	private String path;
	/**
	 * Upload progress callback passed to doPostWithFile. It is null unless the five-argument
	 * constructor is used.
	 */
	private CustomMultipartEntity.ProgressListener listener;

	/**
	 * For POST requests. path and listener stay null.
	 */
	public UIAsnTask(Handler handler, List<NameValuePair> params,
					 int request_code) {
		initParams(handler, request_code);
		this.params = params;
	}

	/**
	 * Sets a path but no listener, so an upload started this way passes a null listener to
	 * doPostWithFile.
	 */
	public UIAsnTask(Handler handler, List<NameValuePair> params,
					 String path, int request_code) {
		initParams(handler, request_code);
		this.params = params;
		this.path = path;
	}

	/**
	 * Full upload form, used for send_file_code.
	 */
	public UIAsnTask(Handler handler, List<NameValuePair> params,
					 String path, int request_code,
					 CustomMultipartEntity.ProgressListener listener) {
		initParams(handler, request_code);
		this.params = params;
		this.path = path;
		this.listener = listener;
	}

	/**
	 * For GET requests. params stays an empty list.
	 */
	public UIAsnTask(Handler handler, Map<String, String> map, int request_code) {
		initParams(handler, request_code);
		this.map = map;
	}

	/**
	 * Shared by every constructor. handler may be null; the request still runs, but every branch
	 * checks mHandler first, so nothing is posted.
	 */
	private void initParams(Handler handler, int request_code) {
		this.mHandler = handler;
		this.request_code = request_code;
	}

	/**
	 * Calls execute synchronously, so the request blocks whichever thread invokes run. Callers
	 * hand the task to a background thread or executor.
	 */
	@Override
	public void run() {
		execute();
	}

	/**
	 * Every branch runs in the same order: request, parse, notify. obtainMessage binds the Message
	 * to mHandler and puts the parsed object in obj.
	 */
	private void execute() {
		switch (request_code) {
			// The token is read from GKApp when the request runs, not when the task is built. The
			// user bean is stored and the flag set before the message is sent, so the handler
			// already sees the new GKApp state. An errorcode of 0 sets the flag true; any other
			// value sets it false.
			case login_code: // 登录
				result = HttpUtils.doPost("https://service.clinic.example/p?token="
						+ GKApp.getInstance().getToken(), params);
				// 转换出用户类
				UserBean mUserBean = JsonParseUtil.getUserBean(result);
				// 整理用户是否登陆成功状态
				if (mUserBean.errorcode == 0) {
					GKApp.getInstance().setLoginServer(true);
				} else {
					GKApp.getInstance().setLoginServer(false);
				}
				GKApp.getInstance().setUserBean(mUserBean);
				if (mHandler != null) {
					mHandler.sendMessage(mHandler.obtainMessage(
							TASK_NOTIFY_RETURN_DATA, mUserBean));
				}
				break;

			// The registration GET branches reply with their own request code as what, so a single
			// handler can tell the replies apart.
			case reg_verify_username:
				result = HttpUtils.doGet("https://service.clinic.example/g", map);
				HashMap<String, Object> dataMap = JsonParseUtil
						.verifyUsername(result);
				if (mHandler != null) {
					mHandler.sendMessage(mHandler.obtainMessage(
							reg_verify_username, dataMap));
				}
				break;

			case reg_send_msg_code:
				result = HttpUtils.doGet("https://service.clinic.example/g", map);
				dataMap = JsonParseUtil.sendVerifyCode(result);
				if (mHandler != null) {
					mHandler.sendMessage(mHandler.obtainMessage(
							reg_send_msg_code, dataMap));
				}
				break;

			case reg_get_protocol_code:
				result = HttpUtils.doGet("https://service.clinic.example/g", map);
				dataMap = JsonParseUtil.getRegProtocol(result);
				if (mHandler != null) {
					mHandler.sendMessage(mHandler.obtainMessage(
							reg_get_protocol_code, dataMap));
				}
				break;

			case reg_submit_code:
				result = HttpUtils.doPost("https://service.clinic.example/p?token="
						+ GKApp.getInstance().getToken(), params);
				dataMap = JsonParseUtil.reg2Server(result);
				if (mHandler != null) {
					mHandler.sendMessage(mHandler
							.obtainMessage(reg_submit_code, dataMap));
				}
				break;

			case forget_send_msg_code: // 获取忘记密码验证码
				result = HttpUtils.doGet("https://service.clinic.example/g", map);
				dataMap = JsonParseUtil.sendVerifyCode(result);
				if (mHandler != null) {
					mHandler.sendMessage(mHandler.obtainMessage(
							forget_send_msg_code, dataMap));
				}
				break;

			// The submit reply is parsed by the same sendVerifyCode parser used by the
			// code-sending branches.
			case forget_submit_code: // 提交忘记密码
				result = HttpUtils.doPost("https://service.clinic.example/p?token="
						+ GKApp.getInstance().getToken(), params);
				dataMap = JsonParseUtil.sendVerifyCode(result);
				if (mHandler != null) {
					mHandler.sendMessage(mHandler.obtainMessage(
							forget_submit_code, dataMap));
				}
				break;

			// Both doctor-list codes hit the same endpoint and parser and differ only in the map
			// the caller supplies. Both reply with TASK_NOTIFY_RETURN_DATA, so the what field does
			// not say which list arrived.
			case getdoclist_code: // 获取医生列表
				result = HttpUtils.doGet("https://service.clinic.example/g", map);
				JsonData<DoctorBean> doclist_bean = JsonParseUtil.getDocList(result);
				if (mHandler != null) {
					mHandler.sendMessage(mHandler.obtainMessage(
							TASK_NOTIFY_RETURN_DATA, doclist_bean));
				}
				break;

			case gethistory_doclist_code:
				result = HttpUtils.doGet("https://service.clinic.example/g", map);
				doclist_bean = JsonParseUtil.getDocList(result);
				if (mHandler != null) {
					mHandler.sendMessage(mHandler.obtainMessage(
							TASK_NOTIFY_RETURN_DATA, doclist_bean));
				}
				break;

			case getdoc_detail_code: // 获取医生详情
				result = HttpUtils.doGet("https://service.clinic.example/g", map);
				DoctorInfoBean doc_detail_bean = JsonParseUtil.getDocDetail(result);
				if (mHandler != null) {
					mHandler.sendMessage(mHandler.obtainMessage(
							TASK_NOTIFY_RETURN_DATA, doc_detail_bean));
				}
				break;

			// Replies with its own code, unlike the doctor detail branch above.
			case getdoc_express_info_code:
				result = HttpUtils.doGet("https://service.clinic.example/g", map);
				ExpressBean info = JsonParseUtil.getExpressInfo(result);
				if (mHandler != null) {
					mHandler.sendMessage(mHandler.obtainMessage(
							getdoc_express_info_code, info));
				}
				break;

			case getdoc_comment_code: // 获取医生评论列表
				result = HttpUtils.doGet("https://service.clinic.example/g", map);
				JsonData<CommentBean> doc_comment_bean = JsonParseUtil
						.getCommentList(result);
				if (mHandler != null) {
					mHandler.sendMessage(mHandler.obtainMessage(
							TASK_NOTIFY_RETURN_DATA, doc_comment_bean));
				}
				break;

			case consult_create_code: // 创建在线问诊
				result = HttpUtils.doPost("https://service.clinic.example/p?token="
						+ GKApp.getInstance().getToken(), params);
				dataMap = JsonParseUtil.createOnlineCase(result);
				if (mHandler != null) {
					mHandler.sendMessage(mHandler
							.obtainMessage(consult_create_code, dataMap));
				}
				break;

			case getalipay_params_code: // 获取支付宝支付参数
				result = HttpUtils.doGet("https://service.clinic.example/g", map);
				dataMap = JsonParseUtil.getAlipayParams(result);
				if (mHandler != null) {
					mHandler.sendMessage(mHandler
							.obtainMessage(getalipay_params_code, dataMap));
				}
				break;

			// Replies with getconsult_list_code. A code such as getconsult_list_refresh_code has
			// no case here and does nothing.
			case getconsult_list_code: // 获取咨询列表
				result = HttpUtils.doGet("https://service.clinic.example/g", map);
				ArrayList<ConsultCaseBean> consult_bean = JsonParseUtil
						.getConsultList(result);
				if (mHandler != null) {
					mHandler.sendMessage(mHandler.obtainMessage(
							getconsult_list_code, consult_bean));
				}
				break;

			case getconsult_detail_code: // 获取咨询详情
				result = HttpUtils.doGet("https://service.clinic.example/g", map);
				GetConsultDetailResultBean consult_detail = JsonParseUtil
						.getConsultDetail(result);
				if (mHandler != null) {
					mHandler.sendMessage(mHandler.obtainMessage(
							getconsult_detail_code, consult_detail));
				}
				break;

			// Parsed into the same result bean type as the consult detail, but through
			// getConsultAnswer.
			case getconsult_answer_code: // 获取案例历史回复
				result = HttpUtils.doGet("https://service.clinic.example/g", map);
				GetConsultDetailResultBean consult_answer_bean = JsonParseUtil
						.getConsultAnswer(result);
				if (mHandler != null) {
					mHandler.sendMessage(mHandler.obtainMessage(
							getconsult_answer_code, consult_answer_bean));
				}
				break;

			// Replies with TASK_NOTIFY_RETURN_DATA rather than its own code.
			case getconsult_unread: // 返回未读咨询数目
				result = HttpUtils.doGet("https://service.clinic.example/g", map);
				dataMap = JsonParseUtil.getUnreadOnline(result);
				if (mHandler != null) {
					mHandler.sendMessage(mHandler.obtainMessage(
							TASK_NOTIFY_RETURN_DATA, dataMap));
				}
				break;


			// Service, operation and token are all fixed in the URL query. The file at path is
			// sent alongside params, and progress is reported through listener.
			case send_file_code: // 发送文件到云端
				result = HttpUtils.doPostWithFile("https://service.clinic.example/p?service=useronline&operation=ask&token="
						+ GKApp.getInstance().getToken(), params,
						path, listener);
				System.out.println("-============" + result);
				dataMap = JsonParseUtil.sendConsultInfo(result);
				if (mHandler != null) {
					mHandler.sendMessage(mHandler.obtainMessage(send_file_code,
							dataMap));
				}
				break;

			// Unlike the other GET branches, which use the bare endpoint, this URL already names
			// its service and operation.
			case getdiseases_code:
				result = HttpUtils.doGet("https://service.clinic.example/g?service=userresource&operation=getdiseases",
						map);
				GetdiseasesResultBean bean = JsonParseUtil.getDisList(result);
				if (mHandler != null) {
					mHandler.sendMessage(mHandler.obtainMessage(
							TASK_NOTIFY_RETURN_DATA, bean));
				}
				break;

			// Three codes share one request and parser and all reply with what equal to
			// cancel_consult_code. For example, finish_consult_code (2097154) comes back as
			// 2097152, so the caller must remember which action it sent.
			case cancel_arbitrate_consult_code:
			case finish_consult_code:
			case cancel_consult_code:
				result = HttpUtils.doPost("https://service.clinic.example/p?token="
						+ GKApp.getInstance().getToken(), params);
				dataMap = JsonParseUtil.baseConsultResult(result);
				if (mHandler != null) {
					mHandler.sendMessage(mHandler.obtainMessage(
							cancel_consult_code, dataMap));
				}
				break;


			// Posts the arbitration reason and replies with its own code.
			case submit_arbitrate_reason_code:
				result = HttpUtils.doPost("https://service.clinic.example/p?token="
						+ GKApp.getInstance().getToken(), params);
				dataMap = JsonParseUtil.sendArbitrateReason(result);
				if (mHandler != null) {
					mHandler.sendMessage(mHandler.obtainMessage(
							submit_arbitrate_reason_code, dataMap));
				}
				break;
		}
	}
}
