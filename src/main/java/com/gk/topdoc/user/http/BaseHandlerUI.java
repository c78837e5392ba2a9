/*
 * Defines the integer codes that the request tasks switch on to choose a server call. Many of the
 * same codes also come back as the what field of the Android Message posted to the caller's
 * Handler. The values fall into two groups. One group is powers of two with small offsets; for
 * example, finish_consult_code is (1 << 21) + 2, which is 2097154. The other is a block counting
 * up from 20000. TASK_NOTIFY_RETURN_DATA is 1 and serves as the what for replies that do not echo
 * their own request code.
 */
package com.gk.topdoc.user.http;

/**
 * Declared abstract so the constants are reached through subclasses such as the two task classes,
 * which inherit them and can name them unqualified in switch case labels. A switch cannot hold two
 * equal case labels, so any new code a task handles must differ in value from every code that task
 * already handles.
 */
public abstract class BaseHandlerUI {
	/** 通知方法工作中发送回UI */
	public static final int TASK_NOTIFY_RETURN_DATA = 1;
	// 登录

	/** 登录 */
	public static final int login_code = 1 << 2;

	/** 获取注册短信验证码 */
	public static final int reg_send_msg_code = 1 << 4;
	/** 获取注册注册协议 */
	public static final int reg_get_protocol_code = (1 << 4) + 1;
	/** 验证用户名是否已被注册 */
	public static final int reg_verify_username = 1 << 3;
	/** 提交注册信息 */
	public static final int reg_submit_code = 1 << 5;
	/** 获取忘记密码短信验证码 */
	public static final int forget_send_msg_code = 1 << 6;
	/** 提交忘记密码 */
	public static final int forget_submit_code = 1 << 7;

	/** 获取医生列表code */
	public static final int getdoclist_code = 1 << 8;
	/** 获取医生详细资料code */
	public static final int getdoc_detail_code = 1 << 9;
	/** 获取医生状态 */
	public static final int getdoc_express_info_code = (1 << 9) + 1;
	/** 获取医生评论列表code */
	public static final int getdoc_comment_code = 1 << 10;



	/** 创建在线问诊KEY */
	public static final int consult_create_code = 1 << 11;

	/** 获取支付宝支付参数KEY */
	public static final int getalipay_params_code = 1 << 12;
	/** 支付宝支付成功KEY */
	public static final int ALIPAY_SUCCESS_CODE = 2;
	/** 支付宝支付失败KEY */
	public static final int ALIPAY_FAILED_CODE = 3;

	/** 获取咨询列表KEY */
	public static final int getconsult_list_code = 1 << 13;

	/** 获取咨询列表Key */
	public static final int getconsult_list_refresh_code = (1 << 13) + 1;


	/** 发送云存储文件Key */
	public static final int send_file_code = 1 << 15;


	/** 取消咨询Key */
	public static final int cancel_consult_code = 1 << 21;
	/** 支付咨询Key */
	public static final int pay_consult_code = (1 << 21) + 1;
	/** 完成咨询Key */
	public static final int finish_consult_code = (1 << 21) + 2;
	/** 发起仲裁Key */
	public static final int arbitrate_consult_code = (1 << 21) + 4;
	/** 取消仲裁KEY */
	public static final int cancel_arbitrate_consult_code = (1 << 21) + 5;
	/** 提交仲裁原因KEY */
	public static final int submit_arbitrate_reason_code = (1 << 21) + 6;


	/** 评论咨询KEY */
	public static final int comment_consult_code = (1 << 21) + 3;

	/** 获取案例详情KEY */
	public static final int getconsult_detail_code = 1 << 14;
	/** 获取案例历史回复 */
	public static final int getconsult_answer_code = (1 << 14) + 1;

	/** 获取未读咨询数 */
	public static final int getconsult_unread = (1 << 14) + 2;

	/** 取得支持的疾病列表 Key */
	public static final int getdiseases_code = 20000;

	/** 创建用户KEY */
	public static final int create_userphone_code = 20001;

	/** 获取案例详情Key */
	public static final int GET_CASE_DETAIL_code = 20002;

	/** 获取用户快递列表Key */
	public static final int getexpresses_code = 20003;

	/** 取消快递 */
	public static final int cancelexpress_code = 20004;

	/** 保存快递信息 */
	public static final int editexpress_code = 20005;


	/** 取消问诊code */
	public static final int cancel_code = 20006;

	/** 发起仲裁code */
	public static final int arbitrate_code = 20007;

	/** 确认完结code */
	public static final int confirmfinish_code = 20008;

	/** 取消仲裁code */
	public static final int cancelarbitrate_code = 20009;

	/** 评论 */
	public static final int comment_code = 20010;

	/** 修改用户信息 */
	public static final int modifypersonalinfo_code = 20011;

	/**获取头像code**/
	public static final int getheadpicture_code = 20013;

	/**获取个人信息code**/
	public static final int getpersonalinfo_code = 20012;

	/**修改密码code**/
	public static final int modifypasswd_code = 20014;

	/**修改手机号码code**/
	public static final int changephonenum_code = 20015;

	/**重置手机号码code**/
	public static final int resetphonenum_code = 20016;

	/**提交意见**/
	public static final int feedback_code = 20017;

	/**选苏帐户下电话列表**/
	public static final int getcases_code = 20019;

	/**获取客户端最新版本**/
	public static final int getversion_code = 20018;

	/**查询历史医生列表Code*/
	public static final int gethistory_doclist_code = 1 << 22;

}
