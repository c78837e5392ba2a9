/*
 * Shows one phone-consultation case and runs the user's actions on it, with every request keyed by
 * caseid. onCreate resolves caseid, binds the views and calls getCaseDetail. The reply in
 * getcasedetail_mHandler fills the patient fields and photo row, then passes the status code to
 * statusView, which shows the panel for that status and hides the others. Each action (cancel
 * booking, confirm finish, cancel arbitration, submit or cancel courier info, pay) goes through
 * mController, and its handler reloads the case on errorcode 0, so the screen is redrawn from the
 * server reply rather than patched locally. Payment takes two steps: getPayParam fetches an order
 * string, then payOrder runs the Alipay call on a worker thread and posts the outcome to
 * getalipay_mHandler.
 */
package com.gk.topdoc.user.ui;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.alipay.android.app.sdk.AliPay;
import com.gk.topdoc.user.R;
import com.gk.topdoc.user.adapter.GalleryImageAdapter;
import com.gk.topdoc.user.adapter.ImageAdapter;
import com.gk.topdoc.user.app.Config;
import com.gk.topdoc.user.app.GKApp;
import com.gk.topdoc.user.http.BaseHandlerUI;
import com.gk.topdoc.user.http.Controller;
import com.gk.topdoc.user.http.UIAsnTask;
import com.gk.topdoc.user.http.UIAsnTaskChild;
import com.gk.topdoc.user.http.beans.BaseBean;
import com.gk.topdoc.user.http.beans.CancelexpressResultBean;
import com.gk.topdoc.user.http.beans.EditexpressResultBean;
import com.gk.topdoc.user.http.beans.GetCaseDetailResultBean;
import com.gk.topdoc.user.http.beans.GetexpressesResultBean;
import com.gk.topdoc.user.http.beans.detail.DeliveryinfoBean;
import com.gk.topdoc.user.http.beans.detail.DoctorInfoBean;
import com.gk.topdoc.user.http.beans.detail.ExpressesBean;
import com.gk.topdoc.user.http.beans.detail.PhoneCaseInfoBean;
import com.gk.topdoc.user.ui.widget.MyPullToRefreshView;
import com.gk.topdoc.user.ui.widget.RatingBarView;
import com.gk.topdoc.user.utils.ConfigUtil;
import com.gk.topdoc.user.utils.GKToast;
import com.gk.topdoc.user.utils.StringUtil;
import com.gk.topdoc.user.utils.syncImage.ImageLoader;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class PhoneCaseDetailActivity extends BaseActivity implements
		MyPullToRefreshView.OnHeaderRefreshListener, MyPullToRefreshView.OnFooterRefreshListener {

	////////////////////////////////////////////////////////////////////////////////
	private TextView title_txt;
	private Button btn_left;
	private Button btn_right;

	private TextView name;
	private TextView sex;
	private TextView age;
	private TextView phone_num;
	private TextView request;
	private TextView case_intro;
	private TextView doc_name;

	private GridView grid;
	private ImageAdapter gridAdpter;

	private Button pay_btn;
	private Button cancel_pay_btn;
	/**
	 * Read only in onCreate, as the fallback id when the launching intent has no caseid extra or
	 * carries 0.
	 */
	public static int case_id;
	/**
	 * Case id sent with every request from this screen. It stays 0 only when both the extra and
	 * case_id are 0.
	 */
	private int caseid;
	// status_03_
	private TextView status_03_time_txt;
	private TextView status_03_content_txt;
	private LinearLayout delivery_info_view;
	private LinearLayout complete_delivery_view;
	private Button status_03_return_back_btn;

	private Button cancel_deliver_btn;
	private Button sub_deliver_btn;

	private TextView address;
	private TextView code;
	private TextView receiver;
	private TextView tel;

	private Spinner spinner;
	private EditText input_orderno_edit;

	/**
	 * Created in statusView's status-3 branch over expresses_list. getexpresses_mHandler calls
	 * notifyDataSetChanged on it, and that request is sent only after this adapter has been built.
	 */
	private ArrayAdapter<String> delivery_adapter;
	///////////////////////////////////////////////
	private TextView couriername_txt;// 快递公司
	private TextView trackingno_txt;// 快递单号
	///////////////////////////////////////////////
	private TextView status_02_txt;
	private TextView status_04_time_txt;
	private TextView status_04_content_txt;
	private Button status_04_return_back_btn;
	private TextView status_05_txt;
	private Button status_05_return_back_btn;
	private TextView status_06_txt;
	private Button status_06_btn_sure;
	private Button status_06_return_back_btn;
	/////////////////////////////////////////////////////////
	private TextView status_08_zc_time_txt;
	private TextView status_08_zc_reason_txt;
	private Button status_08_common_btn;
	private TextView status_08_pl_time_txt;
	private TextView status_08_pl_reason_txt;
	private TextView status_08_cancel_zc_txt;
	private TextView status_08_zcbh_time_txt, status_08_zcbh_reason_txt,status_08_txt01;
	private TextView status_08_txt02;

	private RatingBarView ratingbarview;

	private LinearLayout zc_view;
	private LinearLayout zcbh_content_view;
	private LinearLayout pl_content_view;
	////////////////////////////////////////////////////
	private TextView status_09_txt;
	private TextView status_09_time_txt;
	private TextView status_09_reason_txt;
	private Button status_09_cancel_return_back_btn;

	private TextView status_10_txt;
	private TextView status_10_time_txt;
	private TextView status_10_reason_txt;
	private TextView status_10_return_txt;
	////////////////////////////////////////////////////
	// 快递信息View
	private LinearLayout track_info_view;
	// 状态布局
	private LinearLayout item_status_01_view;// 待支付
	private LinearLayout item_status_02_view;// 取消预约
	private LinearLayout item_status_03_view;// 已支付-->去填写快递
	private LinearLayout item_status_04_view;// 已支付
	private LinearLayout item_status_05_view;// 待咨询
	private LinearLayout item_status_06_view;// 待咨询
	private LinearLayout item_status_08_view;// 正常结束
	private LinearLayout item_status_09_view;// 发起仲裁
	private LinearLayout item_status_10_view;// 等待处理

	private List<String> path_list = new ArrayList<String>();
	private GetCaseDetailResultBean bean = new GetCaseDetailResultBean();
	/**
	 * Replaced by each successful case-detail reply. statusView and hasComment read it without
	 * their own null check, so they depend on a reply having arrived.
	 */
	PhoneCaseInfoBean  mPhoneCaseInfoBean;
	/**
	 * Delivery address from the same reply. Only the status-3 panel reads it, for the address,
	 * zip, name and phone lines.
	 */
	DeliveryinfoBean  mDeliveryinfoBean;
	public boolean isLoad = false;
	/**
	 * Courier names in the order the server listed them, backing the spinner. Index i here matches
	 * index i of mGetexpressesResultBean.expresses, which is how a spinner position is turned into
	 * a courier id.
	 */
	public List<String> expresses_list = new ArrayList<String>();
	/**
	 * Courier id sent with editexpress. It keeps its start value of 0 until
	 * SpinnerSelectedListener records a selection.
	 */
	int courierid;

	/**
	 * Photo file names from the latest case reply. Each reload clears and refills it. The whole
	 * list goes to PreviewActivity together with the index of the tapped photo.
	 */
	private ArrayList<String> paths = new ArrayList<String>();
	/**
	 * Row of photo thumbnails, rebuilt from paths by initSelectImage.
	 */
	private LinearLayout selectedImageLayout;
	private HashMap<String, ImageView> hashMap = new HashMap<String, ImageView>();
	/**
	 * Wraps the thumbnail row. It is hidden when the case has no photos.
	 */
	private HorizontalScrollView scrollview;

	private GalleryImageAdapter mGalleryImageAdapter;

	private DoctorInfoBean doctor;
	
	/**
	 * Runs once per screen instance. It reads the case id and the from_compl flag, binds the
	 * views, and starts the first load behind a progress dialog.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent intent = getIntent();
		if (intent != null) {
			// A missing extra yields the default 0, which triggers the static fallback just below.
			caseid = intent.getIntExtra("caseid", 0);
			// Defaults to false, so the cancel button keeps its normal cancel-booking behaviour
			// unless the caller sets this.
			from_compl = intent.getBooleanExtra("from_compl", false);
			if(caseid == 0){
				caseid = case_id;
			}
		}
		// The layout has to be inflated before any findViewById call, including the ones inside
		// initView.
		setContentView(R.layout.a_phone_case_detail);
		title_txt = (TextView) findViewById(R.id.title_txt);
		title_txt.setText(R.string.title_phone_detail);
		btn_left = (Button) findViewById(R.id.btn_left);
		btn_left.setOnClickListener(onClickEvent);
		btn_right = (Button) findViewById(R.id.btn_right);
		btn_right.setVisibility(View.GONE);
		case_intro = (TextView) findViewById(R.id.case_intro);
		name = (TextView) findViewById(R.id.name);
		sex = (TextView) findViewById(R.id.sex);
		age = (TextView) findViewById(R.id.age);
		phone_num = (TextView) findViewById(R.id.phone_num);
		request = (TextView) findViewById(R.id.request);
		doc_name = (TextView) findViewById(R.id.doc_name);
		

		// Binds the status panels and their buttons. The case-detail reply that follows writes
		// into them.
		initView();
		
		status_03_time_txt = (TextView) findViewById(R.id.status_03_time_txt);
		status_03_content_txt = (TextView) findViewById(R.id.status_03_content_txt);
		delivery_info_view = (LinearLayout) findViewById(R.id.delivery_info_view);
		complete_delivery_view = (LinearLayout) findViewById(R.id.complete_delivery_view);
		
		status_03_return_back_btn = (Button) findViewById(R.id.status_03_return_back_btn);
		status_03_return_back_btn.setOnClickListener(onClickEvent);
		
		cancel_deliver_btn = (Button) findViewById(R.id.cancel_deliver_btn);
		sub_deliver_btn = (Button) findViewById(R.id.sub_deliver_btn);
		
		// These two buttons use the activity's own onClick rather than onClickEvent. The confirm
		// dialog opened by cancel_deliver_btn is also given the activity, so its sure_btn ends up
		// sending cancelexpress.
		cancel_deliver_btn.setOnClickListener(this);
		sub_deliver_btn.setOnClickListener(this);
		
		address = (TextView) findViewById(R.id.address);
		code = (TextView) findViewById(R.id.code);
		receiver = (TextView) findViewById(R.id.receiver);
		tel = (TextView) findViewById(R.id.tel);
		spinner = (Spinner) findViewById(R.id.spinner);
		input_orderno_edit = (EditText) findViewById(R.id.input_orderno_edit);
		
		selectedImageLayout = (LinearLayout) findViewById(R.id.selected_image_layout);
		scrollview = (HorizontalScrollView) findViewById(R.id.scrollview);
		
		
		
		// getcasedetail_mHandler closes this dialog when a TASK_NOTIFY_RETURN_DATA reply arrives.
		showProgressDialog(getString(R.string.dlg_loading));
		getCaseDetail();//请求病例数据
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		
		hideInputSoftKey(findViewById(R.id.phone_case_scroll));
	}
	
	
	/**
	 * Binds the courier block, the pay buttons and the views for statuses 1 to 10. It also wires
	 * most buttons to onClickEvent.
	 */
	private void initView(){
		
		track_info_view = (LinearLayout) findViewById(R.id.track_info_view);
		item_status_01_view = (LinearLayout) findViewById(R.id.item_status_01_view);
		item_status_02_view = (LinearLayout) findViewById(R.id.item_status_02_view);
		item_status_03_view = (LinearLayout) findViewById(R.id.item_status_03_view);
		item_status_04_view = (LinearLayout) findViewById(R.id.item_status_04_view);
		item_status_05_view = (LinearLayout) findViewById(R.id.item_status_05_view);
		item_status_06_view = (LinearLayout) findViewById(R.id.item_status_06_view);
		item_status_08_view = (LinearLayout) findViewById(R.id.item_status_08_view);
		item_status_09_view = (LinearLayout) findViewById(R.id.item_status_09_view);
		item_status_10_view = (LinearLayout) findViewById(R.id.item_status_10_view);
		
		//快递公司的信息
		couriername_txt = (TextView) findViewById(R.id.couriername_txt);
		trackingno_txt = (TextView) findViewById(R.id.trackingno_txt);
		
		pay_btn = (Button) findViewById(R.id.pay_btn);
		cancel_pay_btn = (Button) findViewById(R.id.cancel_pay_btn);
		// Both pay buttons go through onClickEvent. For cancel_pay_btn, from_compl decides whether
		// it cancels the booking or leaves the screen.
		pay_btn.setOnClickListener(onClickEvent);
		cancel_pay_btn.setOnClickListener(onClickEvent);
		
		
		//state
		//status_02_
		status_02_txt = (TextView) findViewById(R.id.status_02_txt);
		//status_04_
		status_04_time_txt = (TextView) findViewById(R.id.status_04_time_txt);
		status_04_content_txt = (TextView) findViewById(R.id.status_04_content_txt);
		status_04_return_back_btn = (Button) findViewById(R.id.status_04_return_back_btn);
		status_04_return_back_btn.setOnClickListener(onClickEvent);
		//status_05_
		status_05_txt = (TextView) findViewById(R.id.status_05_txt);
		status_05_return_back_btn = (Button) findViewById(R.id.status_05_return_back_btn);
		status_05_return_back_btn.setOnClickListener(onClickEvent);
		//status_06_
		status_06_txt = (TextView) findViewById(R.id.status_06_txt);
		status_06_btn_sure = (Button) findViewById(R.id.status_06_btn_sure);
		status_06_return_back_btn = (Button) findViewById(R.id.status_06_return_back_btn);
		status_06_btn_sure.setOnClickListener(onClickEvent);
		status_06_return_back_btn.setOnClickListener(onClickEvent);
		
		status_08_txt01 = (TextView) findViewById(R.id.status_08_txt01);
		status_08_txt02 = (TextView) findViewById(R.id.status_08_txt02);
		
		
		status_08_zc_time_txt = (TextView) findViewById(R.id.status_08_zc_time_txt);
		status_08_zc_reason_txt = (TextView) findViewById(R.id.status_08_zc_reason_txt);
		status_08_cancel_zc_txt = (TextView) findViewById(R.id.status_08_cancel_zc_txt);
		
		status_08_zcbh_time_txt = (TextView) findViewById(R.id.status_08_zcbh_time_txt);
		status_08_zcbh_reason_txt = (TextView) findViewById(R.id.status_08_zcbh_reason_txt);
		
		status_08_pl_time_txt = (TextView) findViewById(R.id.status_08_pl_time_txt);
		status_08_pl_reason_txt = (TextView) findViewById(R.id.status_08_pl_reason_txt);
		
		ratingbarview = (RatingBarView) findViewById(R.id.ratingbarview);
		// Starts the rating bar at 1. hasComment redraws it with the real score once a comment
		// exists.
		ratingbarview.generateRatingBarView(1);
		
		status_08_common_btn = (Button) findViewById(R.id.status_08_common_btn);
		
		// Opens CommentActivity. A RESULT_OK return from there reloads the case, and hasComment
		// then swaps this button for the saved comment.
		status_08_common_btn.setOnClickListener(onClickEvent);
		
		zc_view = (LinearLayout) findViewById(R.id.zc_view);
		zcbh_content_view = (LinearLayout) findViewById(R.id.zcbh_content_view);
		pl_content_view = (LinearLayout) findViewById(R.id.pl_content_view);
		
		status_09_txt = (TextView) findViewById(R.id.status_09_txt);
		status_09_time_txt = (TextView) findViewById(R.id.status_09_time_txt);
		status_09_reason_txt = (TextView) findViewById(R.id.status_09_reason_txt);
		status_09_cancel_return_back_btn = (Button) findViewById(R.id.status_09_cancel_return_back_btn);
		status_09_cancel_return_back_btn.setOnClickListener(onClickEvent);
		
		status_10_txt = (TextView) findViewById(R.id.status_10_txt);
		status_10_time_txt = (TextView) findViewById(R.id.status_10_time_txt);
		status_10_reason_txt = (TextView) findViewById(R.id.status_10_reason_txt);
		status_10_return_txt = (TextView) findViewById(R.id.status_10_return_txt);
		
	}
	
	/**
	 * Used in place of cancelling when from_compl is true. FLAG_ACTIVITY_CLEAR_TOP brings back an
	 * existing DocsInDepActivity in the task and closes the activities above it, instead of
	 * stacking a new copy.
	 */
	private void gotoDocsList(){
		Intent intent = new Intent();
		intent.setClass(context, DocsInDepActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intent);
	}
	
	/**
	 * Opens the arbitration-reason screen. type is one of the REASON_ZC values, chosen by the
	 * panel the button sits on. The result comes back through onActivityResult.
	 */
	private void gotoZCReason(int type){
		Intent intent = new Intent();
		intent.setClass(context, ZCReasonActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.putExtra("caseid", caseid);
		intent.putExtra("type", type);
		startActivityForResult(intent, Config.ACTIVITY_REQUESTCODE);
	}
	
	/**
	 * Opens the comment screen for this case. Like gotoZCReason, it expects a result so the case
	 * can reload after a comment is saved.
	 */
	private void gotoComment(){
		Intent intent = new Intent();
		intent.setClass(context, CommentActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.putExtra("caseid", caseid);
		startActivityForResult(intent, Config.ACTIVITY_REQUESTCODE);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if(resultCode == RESULT_OK){
			showProgressDialog(getString(R.string.dlg_loading));
			getCaseDetail();
		}
	}
	
	/**
	 * When true, the unpaid panel's cancel button is relabelled and leads to the doctor list
	 * instead of the cancel-booking dialog.
	 */
	private boolean from_compl = false;//是否来自最近的已完成
	@Override
	public void onClick(View v) {
		int id = v.getId();
		switch (id) {
		case R.id.cancel_btn:
			dismissCustomDlg();
			break;
		// Reached only from the dialog opened by cancel_deliver_btn, because that dialog is given
		// this activity as its listener. The request tells the server the user will not send a
		// courier. cancelexpress_mHandler then reloads the case.
		case R.id.sure_btn:
			dismissCustomDlg();
			showProgressDialog(context.getString(R.string.dlg_loading));
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			params.add(new BasicNameValuePair("service", "userphone"));
			params.add(new BasicNameValuePair("operation", "cancelexpress"));
			params.add(new BasicNameValuePair("caseid", caseid + ""));
			mController.execute(
					new UIAsnTaskChild(cancelexpress_mHandler, params,
							BaseHandlerUI.cancelexpress_code));
			break;
		case R.id.cancel_deliver_btn:
			// Passing this means the dialog's cancel_btn and sure_btn come back to this method.
			showDoubleCustomDlg(context, "取消后不可再填写快递信息，确认取消吗？", this);
			break;
		case R.id.sub_deliver_btn:
			// The tracking number is trimmed, so input made only of spaces counts as empty and
			// sends nothing.
			String orderno = input_orderno_edit.getText().toString().trim();
			if (orderno.equals("")) {
				GKToast.showToast(context, R.string.dlg_input_trackingno, Toast.LENGTH_SHORT);
				return;
			}
			showProgressDialog(context.getString(R.string.dlg_submit_now));
			List<NameValuePair> params_ = new ArrayList<NameValuePair>();
			params_.add(new BasicNameValuePair("service", "userphone"));
			params_.add(new BasicNameValuePair("operation", "editexpress"));
			params_.add(new BasicNameValuePair("caseid", caseid + ""));
			// courierid is whatever the spinner last reported. The request carries the case, the
			// courier id and the trimmed tracking number.
			params_.add(new BasicNameValuePair("courierid", courierid + ""));
			params_.add(new BasicNameValuePair("trackingno", orderno));
			mController.execute(
					new UIAsnTaskChild(editexpress_mHandler, params_,
							BaseHandlerUI.editexpress_code));
			break;
		default:
			break;
		}
	}
	
	/**
	 * The three type values handed to ZCReasonActivity, one per panel that offers arbitration:
	 * paid, waiting for the call, and waiting for confirmation after the call.
	 */
	private static final int REASON_ZC_CANCEL = 1;//申请仲裁 已支付     仲裁理由
	private static final int REASON_ZC_BEFORE_CALL = 3;//申请仲裁 待咨询     仲裁理由
	private static final int REASON_ZC_END = 4;//发起仲裁 待咨询（已结束）	仲裁理由
	
	
	/**
	 * 
	 * 功能描述：待支付 取消预约
	 *
	 */
	View.OnClickListener cancelBookingClick = new View.OnClickListener() {
		
		// Listener for the cancel-booking confirm dialog opened from the unpaid panel. Only
		// sure_btn sends a request.
		@Override
		public void onClick(View v) {
			int id = v.getId();
			switch (id) {
			case R.id.cancel_btn:
				dismissCustomDlg();
				break;
			case R.id.sure_btn:
				dismissCustomDlg();
				showProgressDialog(context.getString(R.string.dlg_submit_now));
				// Sends operation "cancel" but routes the reply to confirmfinish_mHandler. Both
				// replies are read as BaseBean and handled the same way: reload on success, toast
				// otherwise.
				List<NameValuePair> paramList = new ArrayList<NameValuePair>();
				paramList.add(new BasicNameValuePair("service", "userphone"));
				paramList.add(new BasicNameValuePair("operation", "cancel"));
				paramList.add(new BasicNameValuePair("caseid", caseid + ""));
				mController.execute(
						new UIAsnTaskChild(confirmfinish_mHandler, paramList,
								BaseHandlerUI.cancel_code));
				break;

			default:
				break;
			}
		}
	};
	
	/**
	 * 
	 * 功能描述：各状态按钮点击及 待咨询 确认结束 咨询
	 *
	 */
	View.OnClickListener onClickEvent = new View.OnClickListener() {
		
		// Serves the page buttons and also the confirm-finish dialog. status_06_btn_sure opens
		// that dialog with onClickEvent itself as listener, so sure_btn here always means
		// confirming that the consultation has ended.
		@Override
		public void onClick(View v) {
			int id = v.getId();
			switch (id) {
			case R.id.cancel_btn:
				dismissCustomDlg();
				break;
			case R.id.sure_btn:
				dismissCustomDlg();
				showProgressDialog(context.getString(R.string.dlg_submit_now));
				List<NameValuePair> paramList = new ArrayList<NameValuePair>();
				paramList.add(new BasicNameValuePair("service", "userphone"));
				paramList.add(new BasicNameValuePair("operation", "confirmfinish"));
				paramList.add(new BasicNameValuePair("caseid", caseid + ""));
				mController.execute(
						new UIAsnTaskChild(confirmfinish_mHandler, paramList,
								BaseHandlerUI.confirmfinish_code));
				break;

			case R.id.cancel_pay_btn://待支付 的取消支付
				// A screen opened with from_compl true skips cancellation and goes to the doctor
				// list.
				if(from_compl){
					gotoDocsList();
				}else{
					showDoubleCustomDlg(context, "确定取消该预约？", cancelBookingClick);
				}
				break;
			case R.id.pay_btn://待支付 的支付
				// Logs an analytics event for the tap, then starts the two-step payment.
				MobclickAgent.onEvent(context, "onclick_pay");
				getPayParam();
				break;
			// The paid panels for statuses 3 and 4 both open arbitration with the same type value,
			// REASON_ZC_CANCEL.
			case R.id.status_03_return_back_btn://已支付
			case R.id.status_04_return_back_btn://已支付
				gotoZCReason(REASON_ZC_CANCEL);
				break;
			case R.id.status_05_return_back_btn://待通话
				gotoZCReason(REASON_ZC_BEFORE_CALL);
				break;
			case R.id.status_06_btn_sure:
				showDoubleCustomDlg(context, "确认咨询已结束？", onClickEvent);
				break;
			case R.id.status_06_return_back_btn:
				gotoZCReason(REASON_ZC_END);
				break;
			case R.id.status_08_common_btn://正常结束 有支付 无评价
				gotoComment();
				break;
			case R.id.status_09_cancel_return_back_btn://取消仲裁
				// Uses cancelArbitrateClick, so that this dialog's sure_btn sends "cancelarbitrate".
				showDoubleCustomDlg(context, "确定取消仲裁？", cancelArbitrateClick);
				break;
			case R.id.btn_left:
				// Closes the screen. The result set by the last case reload, which carries the
				// status, is what the caller receives.
				finish();
				break;
			default:
				break;
			}
		}
	};
	
	/**
	 * Shared by the confirm-finish and cancel-booking requests. The progress dialog is closed
	 * first, whatever the outcome.
	 */
	private Handler confirmfinish_mHandler = new Handler() {
	     @Override
	    public void handleMessage(Message msg) {
	    	dismissProgressDialog();
	        switch (msg.what) {
	        case BaseHandlerUI.TASK_NOTIFY_RETURN_DATA: {//确认结束咨询 / 取消预约
	                if (msg.obj != null) {
	                    try {
	                    	BaseBean  baseBean = (BaseBean)msg.obj;
	                    	// errorcode 0 reopens the loading dialog and reloads the case. Any
	                    	// other code shows the server's errormsg and leaves the screen as it
	                    	// was.
	                    	if(baseBean.errorcode == 0){
	                    		showProgressDialog(getString(R.string.dlg_loading));
	                    		getCaseDetail();//获取病例详情
	                    	}else{
	                    		GKToast.showToast(context, baseBean.errormsg, Toast.LENGTH_SHORT);
	                    	}
	                    } catch (Exception e) {
	                        e.printStackTrace();
	                    }
	                }else{
	                	GKToast.showToast(context, R.string.dlg_get_msg_failed, Toast.LENGTH_SHORT);
	                }
	                break;
	            }
	            default:
	                break;
	        }
	    }
	};
	
	
	/**
	 * 预支付
	 */
	private void getPayParam(){
		// Asks the server for a signed Alipay order string for this case. casetype "2" is sent
		// with it. The reply arrives in getalipay_mHandler with what == getalipay_params_code.
		showProgressDialog(getString(R.string.consult_get_order_loading));
		Map<String, String> map = new HashMap<String, String>();
		map.put("service", "alipay");
		map.put("operation", "getalipayparams");
		map.put("casetype", "2");
		map.put("caseid", caseid + "");
		map.put("token", GKApp.getInstance().getToken());
		mController.execute(new UIAsnTask(getalipay_mHandler, map,
				BaseHandlerUI.getalipay_params_code));
	}
	
	/**
	 *  获取病例
	 */
	private void getCaseDetail() {
		// Every reload passes through here. The reply comes to getcasedetail_mHandler. Callers
		// other than onHeaderRefresh show the loading dialog first, and that handler closes it.
		Map<String, String> map = new HashMap<String, String>();
		map.put("service", "userphone");
		map.put("operation", "getcasedetail");
		map.put("token", GKApp.getInstance().getToken());
		map.put("caseid", caseid + "");
		mController.execute(new UIAsnTaskChild(getcasedetail_mHandler, map,
				BaseHandlerUI.GET_CASE_DETAIL_code));
	}

	/**
	 * Rebuilds the thumbnail row from paths. The null check only guards the field, since paths is
	 * created with the activity.
	 */
	private void initSelectImage() {
		if (paths != null) {
			// Clearing first keeps repeated reloads from stacking a second set of thumbnails.
			selectedImageLayout.removeAllViews();
			for (final String path : paths) {
				// Inflated with attachToRoot false so the item layout's parameters apply, then
				// added explicitly.
				final ImageView imageView = (ImageView) LayoutInflater.from(
						context).inflate(R.layout.item_choose_imageview,
						selectedImageLayout, false);
				selectedImageLayout.addView(imageView);
				// Requests the thumbnail version of each case file by name, adding the session
				// token. The loader fills imageView asynchronously.
				ImageLoader.getInstance(context).addTask(
						"https://service.example/file"
								+ "?service=userfile&operation=getcasefile&thumbnail=1&name="
								+ path + "&token="
								+ GKApp.getInstance().getToken(), imageView, 3);
				imageView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Intent intent = new Intent(context, PreviewActivity.class);
						intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						intent.putStringArrayListExtra("paths", paths);
						intent.putExtra("isLocal", false);
						// indexOf returns the first match, so if two paths were identical, tapping
						// the second would open the preview at the first.
						intent.putExtra("position", paths.indexOf(path));
						startActivity(intent);
					}
				});
			}
		}
	}
	
	/**
	 * 功能描述：根据病例状态切换显示的视图
	 * @param status
	 */
	private void statusView(int status){
		// Call end time is the start plus talklength minutes converted to milliseconds. For
		// example, talklength 30 adds 30*60*1000 = 1,800,000 ms, so a call set for 14:00 shows as
		// ending at 14:30.
		String end_time = ConfigUtil.formatTimeHoldHM(mPhoneCaseInfoBean.phonetime+(mPhoneCaseInfoBean.talklength*60*1000));
		
		// The courier block shows only for a courier case whose courier name is non-empty. It is
		// decided before the switch, so it applies to every status.
		if (mPhoneCaseInfoBean.hascourier == 1 && !mPhoneCaseInfoBean.couriername.equals("")) {
			track_info_view.setVisibility(View.VISIBLE);
			couriername_txt.setText(mPhoneCaseInfoBean.couriername);
			trackingno_txt.setText(mPhoneCaseInfoBean.trackingno);
		} else {
			track_info_view.setVisibility(View.GONE);
		}
		
		
		
		// Status codes 1 to 13 are handled. Status 7 reuses the status-6 panel, and statuses 8,
		// 11, 12 and 13 share the status-8 panel with different parts visible. Any other value
		// leaves every panel as it was.
		switch (status) {
		case 1:
			item_status_01_view.setVisibility(View.VISIBLE);
			item_status_02_view.setVisibility(View.GONE);
			item_status_03_view.setVisibility(View.GONE);
			item_status_04_view.setVisibility(View.GONE);
			item_status_05_view.setVisibility(View.GONE);
			item_status_06_view.setVisibility(View.GONE);
			item_status_08_view.setVisibility(View.GONE);
			item_status_09_view.setVisibility(View.GONE);
			item_status_10_view.setVisibility(View.GONE);
			// The unpaid panel carries a note about sending materials by courier, shown only for
			// courier cases.
			if(mPhoneCaseInfoBean.hascourier == 1){
				item_status_01_view.findViewById(R.id.express_send_txt).setVisibility(View.VISIBLE);
			}else{
				item_status_01_view.findViewById(R.id.express_send_txt).setVisibility(View.GONE);
			}
			// Same button, different label: "pay later" when from_compl is set, "cancel booking"
			// otherwise. onClickEvent uses the same flag to choose its action.
			if(from_compl){
				cancel_pay_btn.setText("稍后支付");
			}else{
				cancel_pay_btn.setText("取消预约");
			}
			break;
		case 2:
			item_status_01_view.setVisibility(View.GONE);
			item_status_02_view.setVisibility(View.VISIBLE);
			item_status_03_view.setVisibility(View.GONE);
			item_status_04_view.setVisibility(View.GONE);
			item_status_05_view.setVisibility(View.GONE);
			item_status_06_view.setVisibility(View.GONE);
			item_status_08_view.setVisibility(View.GONE);
			item_status_09_view.setVisibility(View.GONE);
			item_status_10_view.setVisibility(View.GONE);
			// String.replace swaps every "%" in the resource text for the formatted cancel time.
			// The status texts below fill their placeholders the same way.
			status_02_txt.setText(getString(R.string.txt_cancel_yy).replace("%", ConfigUtil.formatTime(mPhoneCaseInfoBean.finishtime)));
			break;
		case 3:
			item_status_01_view.setVisibility(View.GONE);
			item_status_02_view.setVisibility(View.GONE);
			item_status_03_view.setVisibility(View.VISIBLE);
			item_status_04_view.setVisibility(View.GONE);
			item_status_05_view.setVisibility(View.GONE);
			item_status_06_view.setVisibility(View.GONE);
			item_status_08_view.setVisibility(View.GONE);
			item_status_09_view.setVisibility(View.GONE);
			item_status_10_view.setVisibility(View.GONE);
			status_03_time_txt.setText(getString(R.string.txt_pay_success_warning).replace("%", ConfigUtil.formatTime(mPhoneCaseInfoBean.paytime)));
			
			delivery_info_view.setVisibility(View.VISIBLE);
			
			// Shows the address the user must post the case materials to, taken from the delivery
			// block of the same reply.
			address.setText("地址：" + mDeliveryinfoBean.address);
			code.setText("邮编：" + mDeliveryinfoBean.zip);
			receiver.setText("收件人：" + mDeliveryinfoBean.name);
			tel.setText("电话：" + mDeliveryinfoBean.phone);
			
			 // A new adapter is built each time status 3 is drawn, but over the same
			 // expresses_list, so names already loaded appear straight away.
			 delivery_adapter = new ArrayAdapter<String>(context,R.layout.item_simple_spinner_dropdown,expresses_list);
			 delivery_adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			 spinner.setAdapter(delivery_adapter);
			 // Each selection stores the matching courier id for the next editexpress submit.
			 spinner.setOnItemSelectedListener(new SpinnerSelectedListener());
			 
			 complete_delivery_view.setVisibility(View.VISIBLE);
			 // The courier list is fetched only once per screen, when it is still empty.
			 // getexpresses_mHandler then fills it and notifies the adapter created above.
			 if (expresses_list.size() <= 0) {
			 Map<String, String> map = new HashMap<String, String>();
			 map.put("service", "userresource");
			 map.put("operation", "getexpresses");
			 map.put("token", GKApp.getInstance().getToken());
			 Controller.getInstance().execute(
					new UIAsnTaskChild(getexpresses_mHandler, map,
							BaseHandlerUI.getexpresses_code));
			 }
			break;
		case 4:
			item_status_01_view.setVisibility(View.GONE);
			item_status_02_view.setVisibility(View.GONE);
			item_status_03_view.setVisibility(View.GONE);
			item_status_04_view.setVisibility(View.VISIBLE);
			item_status_05_view.setVisibility(View.GONE);
			item_status_06_view.setVisibility(View.GONE);
			item_status_08_view.setVisibility(View.GONE);
			item_status_09_view.setVisibility(View.GONE);
			item_status_10_view.setVisibility(View.GONE);
			// Without a courier, the line shows the payment time. With a courier, it shows when
			// the courier details were entered, and the message asks the user to wait for the
			// expert to receive the package.
			if (mPhoneCaseInfoBean.hascourier == 0) {
				status_04_time_txt.setText(getString(R.string.txt_pay_success_warning).replace("%", ConfigUtil.formatTime(mPhoneCaseInfoBean.paytime)));
				status_04_content_txt.setText("请等待专家确认通话时间");
			} else {
				status_04_time_txt.setText(getString(R.string.txt_track_time_warning).replace("%", ConfigUtil.formatTime(mPhoneCaseInfoBean.opexpresstime)));
				status_04_content_txt.setText("请等待专家收到快递后确认通话时间");
			}
			break;
		case 5:
			item_status_01_view.setVisibility(View.GONE);
			item_status_02_view.setVisibility(View.GONE);
			item_status_03_view.setVisibility(View.GONE);
			item_status_04_view.setVisibility(View.GONE);
			item_status_05_view.setVisibility(View.VISIBLE);
			item_status_06_view.setVisibility(View.GONE);
			item_status_08_view.setVisibility(View.GONE);
			item_status_09_view.setVisibility(View.GONE);
			item_status_10_view.setVisibility(View.GONE);
			// A phonetime of -1 means no call time is set yet, so the call-window line is hidden.
			// Otherwise it reads as start to end, for example 14:00 to 14:30 with the end_time
			// computed above.
			if (-1 != mPhoneCaseInfoBean.phonetime) {
				status_05_txt.setText(getString(R.string.txt_phonetime_time_warning).replace(
						"%", ConfigUtil.formatTime(mPhoneCaseInfoBean.phonetime) + "至" + end_time));
				status_05_txt.setVisibility(View.VISIBLE);
			} else {
				status_05_txt.setVisibility(View.GONE);
			}
			break;
		case 6:
			item_status_01_view.setVisibility(View.GONE);
			item_status_02_view.setVisibility(View.GONE);
			item_status_03_view.setVisibility(View.GONE);
			item_status_04_view.setVisibility(View.GONE);
			item_status_05_view.setVisibility(View.GONE);
			item_status_06_view.setVisibility(View.VISIBLE);
			item_status_08_view.setVisibility(View.GONE);
			item_status_09_view.setVisibility(View.GONE);
			item_status_10_view.setVisibility(View.GONE);
			if (-1 != mPhoneCaseInfoBean.phonetime) {
				status_06_txt.setText(getString(R.string.txt_phonetime_time_warning).replace(
						"%", ConfigUtil.formatTime(mPhoneCaseInfoBean.phonetime) + "至" + end_time));
				status_06_txt.setVisibility(View.VISIBLE);
			} else {
				status_06_txt.setVisibility(View.GONE);
			}
			break;
		// Status 7 draws exactly what status 6 draws, including the confirm-finish and arbitration
		// buttons on that panel.
		case 7:
			item_status_01_view.setVisibility(View.GONE);
			item_status_02_view.setVisibility(View.GONE);
			item_status_03_view.setVisibility(View.GONE);
			item_status_04_view.setVisibility(View.GONE);
			item_status_05_view.setVisibility(View.GONE);
			item_status_06_view.setVisibility(View.VISIBLE);
			item_status_08_view.setVisibility(View.GONE);
			item_status_09_view.setVisibility(View.GONE);
			item_status_10_view.setVisibility(View.GONE);
			if (-1 != mPhoneCaseInfoBean.phonetime) {
				status_06_txt.setText(getString(R.string.txt_phonetime_time_warning).replace(
						"%", ConfigUtil.formatTime(mPhoneCaseInfoBean.phonetime) + "至" + end_time));
				status_06_txt.setVisibility(View.VISIBLE);
			} else {
				status_06_txt.setVisibility(View.GONE);
			}
			break;
			
		case 8:
			item_status_01_view.setVisibility(View.GONE);
			item_status_02_view.setVisibility(View.GONE);
			item_status_03_view.setVisibility(View.GONE);
			item_status_04_view.setVisibility(View.GONE);
			item_status_05_view.setVisibility(View.GONE);
			item_status_06_view.setVisibility(View.GONE);
			item_status_08_view.setVisibility(View.VISIBLE);
			item_status_09_view.setVisibility(View.GONE);
			item_status_10_view.setVisibility(View.GONE);
			if (-1 != mPhoneCaseInfoBean.phonetime)  {
				status_08_txt01.setText(getString(R.string.txt_phonetime_time_warning).replace(
						"%", ConfigUtil.formatTime(mPhoneCaseInfoBean.phonetime) + "至" + end_time));
				status_08_txt01.setVisibility(View.VISIBLE);
			} else {
				status_08_txt01.setVisibility(View.GONE);
			}
			// Status 8 says the user confirmed the end of the consultation at finishtime. Status
			// 13 further down uses the same layout with system wording.
			status_08_txt02.setText("您于"+ConfigUtil.formatTime(mPhoneCaseInfoBean.finishtime)+"确认咨询结束");
			if (-1 != mPhoneCaseInfoBean.phonetime)
				status_08_txt01.setVisibility(View.VISIBLE);
			status_08_txt02.setVisibility(View.VISIBLE);
			// A normal end hides the arbitration, arbitration-cancelled and rejection blocks. This
			// panel is shared with statuses 11 to 13, which turn some of them back on, so each of
			// these statuses has to set every block itself.
			zc_view.setVisibility(View.GONE);
			status_08_cancel_zc_txt.setVisibility(View.GONE);
			zcbh_content_view.setVisibility(View.GONE);
			// Each status that shows the status-8 panel then decides between the comment button
			// and the saved comment.
			hasComment();
			break;
		case 9:
			item_status_01_view.setVisibility(View.GONE);
			item_status_02_view.setVisibility(View.GONE);
			item_status_03_view.setVisibility(View.GONE);
			item_status_04_view.setVisibility(View.GONE);
			item_status_05_view.setVisibility(View.GONE);
			item_status_06_view.setVisibility(View.GONE);
			item_status_08_view.setVisibility(View.GONE);
			item_status_09_view.setVisibility(View.VISIBLE);
			item_status_10_view.setVisibility(View.GONE);
			if (-1 != mPhoneCaseInfoBean.phonetime)  {
				status_09_txt.setText(getString(R.string.txt_phonetime_time_warning).replace(
						"%", ConfigUtil.formatTime(mPhoneCaseInfoBean.phonetime) + "至" + end_time));
				status_09_txt.setVisibility(View.VISIBLE);
			} else {
				status_09_txt.setVisibility(View.GONE);
			}
			// Status 9 shows when arbitration was requested and the reason given. Its button opens
			// the cancel-arbitration dialog.
			status_09_time_txt.setText(getString(R.string.txt_arbitrationtime_warning).replace("%", ConfigUtil.formatTime(mPhoneCaseInfoBean.arbitrationtime)));
			status_09_reason_txt.setText(mPhoneCaseInfoBean.arbitrationreason);
			break;
		case 10:
			item_status_01_view.setVisibility(View.GONE);
			item_status_02_view.setVisibility(View.GONE);
			item_status_03_view.setVisibility(View.GONE);
			item_status_04_view.setVisibility(View.GONE);
			item_status_05_view.setVisibility(View.GONE);
			item_status_06_view.setVisibility(View.GONE);
			item_status_08_view.setVisibility(View.GONE);
			item_status_09_view.setVisibility(View.GONE);
			item_status_10_view.setVisibility(View.VISIBLE);
			
			if (-1 != mPhoneCaseInfoBean.phonetime)  {
				status_10_txt.setText(getString(R.string.txt_phonetime_time_warning).replace(
						"%", ConfigUtil.formatTime(mPhoneCaseInfoBean.phonetime) + "至" + end_time));
				status_10_txt.setVisibility(View.VISIBLE);
			} else {
				status_10_txt.setVisibility(View.GONE);
			}
			status_10_time_txt.setText(getString(R.string.txt_arbitrationtime_warning).replace("%", ConfigUtil.formatTime(mPhoneCaseInfoBean.arbitrationtime)));
			status_10_reason_txt.setText(mPhoneCaseInfoBean.arbitrationreason);
			// Status 10 adds a line built from dealingtime to the arbitration time and reason.
			status_10_return_txt.setText(getString(R.string.txt_return_warning).replace("%", ConfigUtil.formatTime(mPhoneCaseInfoBean.dealingtime)));
			break;
			
		// Status 11 shows the arbitration block with the arbitration-cancelled note stamped with
		// finishtime. The rejection block stays hidden.
		case 11:
			item_status_01_view.setVisibility(View.GONE);
			item_status_02_view.setVisibility(View.GONE);
			item_status_03_view.setVisibility(View.GONE);
			item_status_04_view.setVisibility(View.GONE);
			item_status_05_view.setVisibility(View.GONE);
			item_status_06_view.setVisibility(View.GONE);
			item_status_08_view.setVisibility(View.VISIBLE);
			item_status_09_view.setVisibility(View.GONE);
			item_status_10_view.setVisibility(View.GONE);
			if (-1 != mPhoneCaseInfoBean.phonetime) {
				status_08_txt01.setText(getString(R.string.txt_phonetime_time_warning).replace(
						"%", ConfigUtil.formatTime(mPhoneCaseInfoBean.phonetime) + "至" + end_time));
				status_08_txt01.setVisibility(View.VISIBLE);
			} else {
				status_08_txt01.setVisibility(View.GONE);
			}
			status_08_txt02.setVisibility(View.GONE);
			zc_view.setVisibility(View.VISIBLE);
			status_08_zc_time_txt.setText(getString(R.string.txt_arbitrationtime_warning).replace("%", ConfigUtil.formatTime(mPhoneCaseInfoBean.arbitrationtime)));
			status_08_zc_time_txt.setVisibility(View.VISIBLE);
			status_08_zc_reason_txt.setText(mPhoneCaseInfoBean.arbitrationreason);
			status_08_zc_reason_txt.setVisibility(View.VISIBLE);
			status_08_cancel_zc_txt.setVisibility(View.VISIBLE);
			status_08_cancel_zc_txt.setText(getString(R.string.txt_cancel_zc_warning).replace("%", ConfigUtil.formatTime(mPhoneCaseInfoBean.finishtime)));
			zcbh_content_view.setVisibility(View.GONE);
			hasComment();
			break;
		// Status 12 shows the arbitration block plus the rejection block. The rejection block uses
		// finishtime for its time line and dealingresult for its text.
		case 12:
			item_status_01_view.setVisibility(View.GONE);
			item_status_02_view.setVisibility(View.GONE);
			item_status_03_view.setVisibility(View.GONE);
			item_status_04_view.setVisibility(View.GONE);
			item_status_05_view.setVisibility(View.GONE);
			item_status_06_view.setVisibility(View.GONE);
			item_status_08_view.setVisibility(View.VISIBLE);
			item_status_09_view.setVisibility(View.GONE);
			item_status_10_view.setVisibility(View.GONE);
			
			if (-1 != mPhoneCaseInfoBean.phonetime) {
				status_08_txt01.setText(getString(R.string.txt_phonetime_time_warning).replace(
						"%", ConfigUtil.formatTime(mPhoneCaseInfoBean.phonetime) + "至" + end_time));
				status_08_txt01.setVisibility(View.VISIBLE);
			} else {
				status_08_txt01.setVisibility(View.GONE);
			}
			status_08_txt02.setVisibility(View.GONE);
			zc_view.setVisibility(View.VISIBLE);
			status_08_zc_time_txt.setText(getString(R.string.txt_arbitrationtime_warning).replace("%", ConfigUtil.formatTime(mPhoneCaseInfoBean.arbitrationtime)));
			status_08_zc_time_txt.setVisibility(View.VISIBLE);
			status_08_zc_reason_txt.setText("" + mPhoneCaseInfoBean.arbitrationreason);
			status_08_zc_reason_txt.setVisibility(View.VISIBLE);
			status_08_cancel_zc_txt.setVisibility(View.GONE);
			zcbh_content_view.setVisibility(View.VISIBLE);
			status_08_zcbh_time_txt.setVisibility(View.VISIBLE);
			status_08_zcbh_time_txt.setText(getString(R.string.txt_zc_bh_warning).replace("%", ConfigUtil.formatTime(mPhoneCaseInfoBean.finishtime)));
			status_08_zcbh_reason_txt.setVisibility(View.VISIBLE);
			status_08_zcbh_reason_txt.setText(mPhoneCaseInfoBean.dealingresult);
			hasComment();
			break;
		// Status 13 matches status 8 except for the end message, which credits the system with
		// confirming the end.
		case 13:
			item_status_01_view.setVisibility(View.GONE);
			item_status_02_view.setVisibility(View.GONE);
			item_status_03_view.setVisibility(View.GONE);
			item_status_04_view.setVisibility(View.GONE);
			item_status_05_view.setVisibility(View.GONE);
			item_status_06_view.setVisibility(View.GONE);
			item_status_08_view.setVisibility(View.VISIBLE);
			item_status_09_view.setVisibility(View.GONE);
			item_status_10_view.setVisibility(View.GONE);
			if (-1 != mPhoneCaseInfoBean.phonetime)  {
				status_08_txt01.setText(getString(R.string.txt_phonetime_time_warning).replace(
						"%", ConfigUtil.formatTime(mPhoneCaseInfoBean.phonetime) + "至" + end_time));
				status_08_txt01.setVisibility(View.VISIBLE);
			} else {
				status_08_txt01.setVisibility(View.GONE);
			}
			status_08_txt02.setText("系统于"+ConfigUtil.formatTime(mPhoneCaseInfoBean.finishtime)+"自动确认咨询结束");
			if (-1 != mPhoneCaseInfoBean.phonetime)
				status_08_txt01.setVisibility(View.VISIBLE);
			status_08_txt02.setVisibility(View.VISIBLE);
			zc_view.setVisibility(View.GONE);
			status_08_cancel_zc_txt.setVisibility(View.GONE);
			zcbh_content_view.setVisibility(View.GONE);
			hasComment();
			break;
		default:
			break;
		}
	}
	
	/**
	 * A comment flag of 0 shows the button that leads to CommentActivity. Any other value hides it
	 * and shows the comment time, text and score.
	 */
	private void hasComment(){
		// 有无评价
		if (mPhoneCaseInfoBean.comment == 0) {
			pl_content_view.setVisibility(View.GONE);
			status_08_common_btn.setVisibility(View.VISIBLE);
		} else {
			pl_content_view.setVisibility(View.VISIBLE);
			status_08_common_btn.setVisibility(View.GONE);
			status_08_pl_time_txt.setText(getString(R.string.txt_comment_time_warning).replace("%", ConfigUtil.formatTime(mPhoneCaseInfoBean.comtime)));
			// The label is HTML so it can be bold and colored. comcontent is escaped so it shows
			// as typed.
			status_08_pl_reason_txt.setText(Html
					.fromHtml("<b><font color='#333'>评语：</font></b>"
							+ TextUtils.htmlEncode(mPhoneCaseInfoBean.comcontent)));
			// Redraws the stars with the saved score, replacing the placeholder value of 1 set in
			// initView.
			ratingbarview.generateRatingBarView(mPhoneCaseInfoBean.comscore);
			ratingbarview.setUnable();
		}
	}
	
	/**
	 * Reply for cancelarbitrate. It closes the dialog, then reloads on errorcode 0 or shows the
	 * server's message otherwise.
	 */
	private Handler cancelarbitrate_mHandler = new Handler() {
	     @Override
	    public void handleMessage(Message msg) {
	    	dismissProgressDialog();
	        switch (msg.what) {
	        case BaseHandlerUI.TASK_NOTIFY_RETURN_DATA: {
	                if (msg.obj != null) {
	                    try {
	                    	BaseBean  baseBean = (BaseBean)msg.obj;
	                    	if(baseBean.errorcode == 0){
	                    		showProgressDialog(getString(R.string.dlg_loading));
	                    		getCaseDetail();//获取病例详情
	                    	}else{
	                    		GKToast.showToast(context, baseBean.errormsg, Toast.LENGTH_SHORT);
	                    	}
	                    } catch (Exception e) {
	                        e.printStackTrace();
	                    }
	                }else{
	                	GKToast.showToast(context, R.string.dlg_get_msg_failed, Toast.LENGTH_SHORT);
	                }
	                break;
	            }
	            default:
	                break;
	        }
	    }
	};
	
	/**
	 *
	 * 功能描述：取消仲裁
	 *
	 */
	View.OnClickListener cancelArbitrateClick = new View.OnClickListener() {
		
		// Listener for the cancel-arbitration confirm dialog opened from the status-9 panel. Only
		// sure_btn sends a request.
		@Override
		public void onClick(View v) {
			int id = v.getId();
			switch (id) {
			case R.id.cancel_btn:
				dismissCustomDlg();
				break;
			case R.id.sure_btn:
				dismissCustomDlg();
				showProgressDialog(context.getString(R.string.dlg_submit_now));
				List<NameValuePair> paramList = new ArrayList<NameValuePair>();
				paramList.add(new BasicNameValuePair("service", "userphone"));
				paramList.add(new BasicNameValuePair("operation", "cancelarbitrate"));
				paramList.add(new BasicNameValuePair("caseid", caseid + ""));
				mController.execute(
						new UIAsnTaskChild(cancelarbitrate_mHandler, paramList,
								BaseHandlerUI.cancelarbitrate_code));
				break;

			default:
				break;
			}
		}
	};
	
	/**
	 * Latest successful courier-list reply. SpinnerSelectedListener reads its expresses list to
	 * turn a spinner position into a courier id.
	 */
	private GetexpressesResultBean  mGetexpressesResultBean = new GetexpressesResultBean();
	/**
	 * Courier-list reply. No progress dialog was opened for this request, so none is closed here.
	 * Names are appended in server order, which keeps spinner positions aligned with the stored
	 * bean's list.
	 */
	private Handler getexpresses_mHandler = new Handler() {
		@Override
	    public void handleMessage(Message msg) {
	       
	        switch (msg.what) {
	        case BaseHandlerUI.TASK_NOTIFY_RETURN_DATA: {
	                if (msg.obj != null) {
	                    try {
	                    	GetexpressesResultBean  resultBean = (GetexpressesResultBean)msg.obj;
	                    	if(resultBean.errorcode == 0){
	                    		mGetexpressesResultBean = resultBean;
	                    		for (int i = 0; i < resultBean.expresses.size(); i++) {
									expresses_list.add(resultBean.expresses.get(i).name);
								}
	                    		// Refreshes the spinner created in the status-3 branch so the new
	                    		// names appear.
	                    		delivery_adapter.notifyDataSetChanged();
	                    	}else{
	                    		GKToast.showToast(context, resultBean.errormsg, Toast.LENGTH_SHORT);
	                    	}
	                    } catch (Exception e) {
	                        e.printStackTrace();
	                    }
	                }else{
	                	GKToast.showToast(context, R.string.dlg_get_msg_failed, Toast.LENGTH_SHORT);
	                }
	                break;
	            }
	            default: {
	                break;
	            }
	        }
	    } ;
	};
	
	/**
	 * Reply for cancelexpress. On success it reloads the case, and the new status moves the screen
	 * off the courier-entry panel.
	 */
	private Handler cancelexpress_mHandler = new Handler() {
		@Override
	    public void handleMessage(Message msg) {
	    	dismissProgressDialog();
	        switch (msg.what) {
	        case BaseHandlerUI.TASK_NOTIFY_RETURN_DATA: {
	                if (msg.obj != null) {
	                    try {
	                    	CancelexpressResultBean  resultBean = (CancelexpressResultBean)msg.obj;
	                    	if(resultBean.errorcode == 0){
	                    		showProgressDialog(getString(R.string.dlg_loading));
	                    		getCaseDetail();//获取病例详情
	                    	}else{
	                    		GKToast.showToast(context, resultBean.errormsg, Toast.LENGTH_SHORT);
	                    	}
	                    } catch (Exception e) {
	                        e.printStackTrace();
	                    }
	                }else{
	                	GKToast.showToast(context, R.string.dlg_get_msg_failed, Toast.LENGTH_SHORT);
	                }
	                break;
	            }
	            default: {
	                break;
	            }
	        }
	    } ;
	};
	/**
	 * Reply for editexpress. On success the keyboard is closed before the reload, so it does not
	 * stay up over the newly drawn panel.
	 */
	private Handler editexpress_mHandler = new Handler() {
		@Override
	    public void handleMessage(Message msg) {
	    	dismissProgressDialog();
	        switch (msg.what) {
	        case BaseHandlerUI.TASK_NOTIFY_RETURN_DATA: {
	                if (msg.obj != null) {
	                    try {
	                    	EditexpressResultBean  resultBean = (EditexpressResultBean)msg.obj;
	                    	if(resultBean.errorcode == 0){
	                    		ConfigUtil.hideKeyboard(context);
	                    		showProgressDialog(getString(R.string.dlg_loading));
	                    		getCaseDetail();//获取病例详情
	                    	}else{
	                    		GKToast.showToast(context, resultBean.errormsg, Toast.LENGTH_SHORT);
	                    	}
	                    } catch (Exception e) {
	                        e.printStackTrace();
	                    }
	                }else{
	                	GKToast.showToast(context, R.string.dlg_get_msg_failed, Toast.LENGTH_SHORT);
	                }
	                break;
	            }
	            default: {
	                break;
	            }
	        }
	    } ;
	};
	
	/**
	 * Records the chosen courier. Position p maps to expresses.get(p), for example position 2
	 * gives expresses.get(2).id.
	 */
	class SpinnerSelectedListener implements AdapterView.OnItemSelectedListener {
		@Override
		public void onItemSelected(AdapterView<?> parent, View view, int position,
				long id) {

			// Assumes the spinner item layout's root view is a TextView, so the selected label can
			// be recoloured.
			TextView tv = (TextView) view;
			tv.setTextColor(context.getResources().getColor(R.color.black));
			
			// The size check keeps the lookup from running before any courier-list reply has been
			// stored.
			if(mGetexpressesResultBean.expresses.size()>0 ){
				ExpressesBean  resultBean = mGetexpressesResultBean.expresses.get(position);
				courierid = resultBean.id;
			}
		}

		@Override
		public void onNothingSelected(AdapterView<?> parent) {

		}
	}
	
	/**
	 * alipay.pay returns the result string directly, so it runs on a fresh thread. The outcome
	 * goes to getalipay_mHandler, which was created with the activity and handles messages on the
	 * main thread.
	 */
	private void payOrder(final String orderInfo) {
		new Thread() {
			@Override
			public void run() {

				AliPay alipay = new AliPay(context, getalipay_mHandler);
				
				// 调用pay方法获取支付结果
				
				String result;
				// The message is obtained before the try block so the success and failure branches
				// share it.
				Message m = getalipay_mHandler.obtainMessage();
				try {
					result = alipay.pay(orderInfo);
					// what 2 carries the raw result string for parsing in getalipay_mHandler.
					m.what = 2;
					m.obj = result;
					getalipay_mHandler.sendMessage(m);

				} catch (Exception e) {
					// what 3 carries no obj. The handler only shows the payment-failed toast.
					m.what = 3;
					getalipay_mHandler.sendMessage(m);
				}

			}
		}.start();
	}
	
	/**
	 * Handles three kinds of message. getalipay_params_code is the server reply with the pay
	 * parameters. 2 is the raw Alipay result string. 3 means pay threw an exception.
	 */
	private Handler getalipay_mHandler = new Handler() {
		@SuppressWarnings("unchecked")
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case BaseHandlerUI.getalipay_params_code:
				dismissProgressDialog();
				
				if (msg.obj != null) {
					try {
						// 取得支付宝参数
						HashMap<String, Object> result = (HashMap<String, Object>) msg.obj;
						
						// Unboxing a missing "success" key throws, and the catch below only logs
						// it.
						boolean paramsSuccess = (Boolean) result.get("success");
						
						if (paramsSuccess) {
							String orderInfo = (String) result.get("alipaycallstring");
							// An empty or missing order string does nothing further: the dialog is
							// already closed and no toast is shown.
							if (orderInfo != null && orderInfo.length() > 0) {
								payOrder(orderInfo);
							}
							
						}else {
							GKToast.showToast(context, R.string.consult_get_order_fail, Toast.LENGTH_LONG);
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				// Clears any queued duplicates of this reply so payment cannot start twice.
				removeMessages(BaseHandlerUI.getalipay_params_code);
				break;

			// 支付宝支付的信息
			case 2:
				dismissProgressDialog();
				if (msg.obj != null) {
					try {
						// parseAlipayResult splits the raw result into fields. Only resultStatus
						// is read here.
						String resultStatus = (String) StringUtil.parseAlipayResult(msg.obj.toString()).get("resultStatus");
						// 判断resultStatus 为“9000”则代表支付成功
						if (resultStatus.indexOf("9000") > -1) {
							//支付成功   更新状态
							showProgressDialog(getString(R.string.dlg_loading));
							// Reloads the case so the unpaid panel is replaced by the one for the
							// new status, then confirms the payment.
							getCaseDetail();
							GKToast.showToast(context, R.string.alipay_success, Toast.LENGTH_LONG);
						} else if (resultStatus.indexOf("4000") > -1) {
							GKToast.showToast(context, R.string.alipay_fail, Toast.LENGTH_LONG);
						}
					} catch (Exception e) {

					}
				}
				removeMessages(2);
				break;

			case 3:
				dismissProgressDialog();
				GKToast.showToast(context, R.string.alipay_fail, Toast.LENGTH_LONG);
				// Clears any pending result messages after a failure so a late result is not
				// handled.
				removeMessages(2);
				break;

			default:
				
				break;
			}
		};
	};
	
	/**
	 *  获取病例详情
	 */
	 private Handler getcasedetail_mHandler = new Handler() {
	     // The central redraw. Every successful load copies the case and delivery beans, updates
	     // the result returned to the caller, refills photos and patient fields, and calls
	     // statusView.
	     @Override
	    public void handleMessage(Message msg) {
	       
	        switch (msg.what) {
	        case BaseHandlerUI.TASK_NOTIFY_RETURN_DATA: {
	        		// The dialog is closed here rather than at the top, so other message codes
	        		// leave it open.
	        		dismissProgressDialog();
	                if (msg.obj != null) {
	                    try {
	                    	GetCaseDetailResultBean  resultBean = (GetCaseDetailResultBean)msg.obj;
	                    	if(resultBean.errorcode == 0){
	                    		mPhoneCaseInfoBean = resultBean.mPhoneCaseInfoBean;
	                    		mDeliveryinfoBean = resultBean.mDeliveryinfoBean;
	                    		
	                    		// Puts the latest status into the launching intent and sets it as
	                    		// the result. Whatever opened this screen for a result receives
	                    		// the current status when it closes.
	                    		Intent intent = getIntent();
	             				if(intent!=null){
	             					intent.putExtra("status", mPhoneCaseInfoBean.status);
	             					setResult(RESULT_OK,intent);
	             				}
	             				
	             				if(mPhoneCaseInfoBean!=null){
	             					//病例照片显示
	             					paths.clear();
	                        		// When the case has no photos, the thumbnail row is hidden.
	                        		if(mPhoneCaseInfoBean.paths.size() > 0){
	                        			paths.addAll(mPhoneCaseInfoBean.paths);
	                        			
	                        			scrollview.setVisibility(View.VISIBLE);
	                        			initSelectImage();
	                        		}else{
	                        			scrollview.setVisibility(View.GONE);
	                        		}
	                        		//病例描述 case_intro
	             					case_intro.setText(mPhoneCaseInfoBean.illness);
	             					//姓名 name
	             					name.setText("姓名："+mPhoneCaseInfoBean.name);
	             					//性别 sex
	             					sex.setText("性别："+ConfigUtil.getGender(mPhoneCaseInfoBean.gender));
	             					//年龄 age
	             					age.setText("年龄："+mPhoneCaseInfoBean.age);
	             					//电话号码 phone_num
	             					phone_num.setText("手机号："+mPhoneCaseInfoBean.phonenum);
	             					//特殊要求 request
	             					request.setText("时间安排的特殊要求："+mPhoneCaseInfoBean.request);
	             					//医生姓名 doc_name
	             					doc_name.setText(mPhoneCaseInfoBean.docname+"（"+mPhoneCaseInfoBean.title+"/"+mPhoneCaseInfoBean.department+"）");
	             					
	             				}
	             				// The panels are switched only after the shared fields are filled,
	             				// so a panel never shows data from the previous case.
	             				statusView(mPhoneCaseInfoBean.status);
	                    	}else{
	                    		GKToast.showToast(context, resultBean.errormsg, Toast.LENGTH_SHORT);
	                    	}
	                    } catch (Exception e) {
	                        e.printStackTrace();
	                    }
	                }else{
	                	GKToast.showToast(context, R.string.dlg_get_msg_failed, Toast.LENGTH_SHORT);
	                }
	                break;
	            }
	            default: {
	                break;
	            }
	        }
	    }
	};
	
	/**
	 * Item-click handler that opens the photo preview at the tapped position, with the same extras
	 * as the thumbnail taps in initSelectImage.
	 */
	AdapterView.OnItemClickListener mOnItemClickListener = new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				Intent intent = new Intent(context, PreviewActivity.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				intent.putStringArrayListExtra("paths", paths);
				intent.putExtra("isLocal", false);
				intent.putExtra("position", position);
				startActivity(intent);
			}
	};
	
	/**
	 * 
	 * 功能描述：拉动刷新监听器
	 *
	 */
	@Override
	public void onHeaderRefresh(MyPullToRefreshView view) {
		getCaseDetail();	
	}
	
	@Override
	public void onFooterRefresh(MyPullToRefreshView view) {
		// Pulling up loads nothing. It only posts an empty task to run after 10 ms.
		view.postDelayed(new Runnable() {
			@Override
			public void run() {
		       
			}
		}, 10);
	}

}
