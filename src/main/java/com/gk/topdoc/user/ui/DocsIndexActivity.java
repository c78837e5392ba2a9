/*
 * Shows one doctor's profile with the online and phone consultation offers. The basic fields
 * arrive as extras from the doctor list and are shown at once. The full detail is then fetched by
 * doctor id and filled in by fillData when the reply reaches mHandler. That reply is kept in
 * mBean, which is handed to the consult, phone and login screens. The online and phone buttons
 * first check the app's login state; if the user is not logged in, they show a toast and open the
 * login screen 200 ms later.
 */
package com.gk.topdoc.user.ui;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import com.gk.topdoc.user.R;
import com.gk.topdoc.user.app.GKApp;
import com.gk.topdoc.user.http.BaseHandlerUI;
import com.gk.topdoc.user.http.UIAsnTask;
import com.gk.topdoc.user.http.beans.detail.DoctorInfoBean;
import com.gk.topdoc.user.utils.GKToast;
import com.gk.topdoc.user.utils.syncImage.ImageLoader;
import com.umeng.analytics.MobclickAgent;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.TimerTask;

public class DocsIndexActivity extends BaseActivity {
	private Button btn_left, btn_right;
	private TextView title_txt;
	private TextView mNameAndTitle;
	private TextView mDepart;
	private Button mCommentCount;
	private Button mPriceOnline;
	private Button mPricePhone;
	private RatingBar mOnlineRate;
	private TextView mOnlineCount;
	private RatingBar mPhoneRate;
	private TextView mPhoneCount;
	private ImageView mImageHead;
	private TextView mPersonalDetail;
	private TextView mSpeciality;

	private DoctorInfoBean mBean;

	private int doctorid;
	private String headpic;
	private String title;
	private String name;
	private String hospitalName;
	private String department;
	private String diseasename;
	private int diseaseid;
	/**
	 * Both flags default to true, so a missing extra shows both offers.
	 */
	private boolean phoneallow = true;
	private boolean onlineallow = true;
	/**
	 * Shared app object, read for the login state and fetched again in onResume.
	 */
	private GKApp mApp;

	private LinearLayout mTimeLayout;
	private View viewBtm;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.docs_index);

		mApp = GKApp.getInstance();

		// The extras must be read before initView, which fills the header and sets button
		// visibility from them.
		Intent i = getIntent();
		if (i != null) {
			doctorid = i.getIntExtra("doctorid", 0);
			headpic = i.getStringExtra("headpic");
			title = i.getStringExtra("title");
			name = i.getStringExtra("name");
			hospitalName = i.getStringExtra("hospital");
			diseasename = i.getStringExtra("diseasename");
			department = i.getStringExtra("department");
			onlineallow = i.getBooleanExtra("onlineallow", true);
			phoneallow = i.getBooleanExtra("phoneallow", true);
			diseaseid = i.getIntExtra("diseaseid", 0);
			System.out.println("doctorid======" + doctorid);
		}
		initView();

		// The dialog stays up until the detail reply reaches mHandler.
		showProgressDialog(getString(R.string.dlg_loading));
		loadData();
	}

	private void initView() {
		title_txt = (TextView) findViewById(R.id.title_txt);
		title_txt.setText(R.string.title_doc_detail);
		btn_left = (Button) findViewById(R.id.btn_left);
		btn_left.setOnClickListener(this);
		btn_right = (Button) findViewById(R.id.btn_right);
		btn_right.setVisibility(View.GONE);
		mImageHead = (ImageView) findViewById(R.id.headpic);
		mNameAndTitle = (TextView) findViewById(R.id.doc_name_title);
		mDepart = (TextView) findViewById(R.id.doc_depart);
		mOnlineCount = (TextView) findViewById(R.id.doc_online_count);
		mPhoneCount = (TextView) findViewById(R.id.doc_phone_count);
		mOnlineRate = (RatingBar) findViewById(R.id.doc_online_rate);
		mPhoneRate = (RatingBar) findViewById(R.id.doc_phone_rate);

		// Only names longer than 10 characters start an image request; a shorter or null name
		// leaves the layout's default image.
		if (headpic != null && headpic.length() > 10) {
			ImageLoader.getInstance(this).addTask(
					"https://service.files.example/file?service=userfile&operation=getheadpicture&thumbnail=1&name="
							+ headpic, mImageHead, 3);
		}
		// Shown as name(title/department), with any null part appearing as the text null.
		mNameAndTitle.setText(name + "(" + title + "/" + department + ")");
		mDepart.setText(hospitalName);

		mPersonalDetail = (TextView) findViewById(R.id.doc_personal_detail);
		mSpeciality = (TextView) findViewById(R.id.doc_speciality);

		mCommentCount = (Button) findViewById(R.id.doc_comment_count);
		mPriceOnline = (Button) findViewById(R.id.doc_price_online);
		mPricePhone = (Button) findViewById(R.id.doc_price_phone);

		mCommentCount = (Button) findViewById(R.id.doc_comment_count);
		findViewById(R.id.doc_comment_count_container).setOnClickListener(this);
		mCommentCount.setOnClickListener(this);
		mPriceOnline.setOnClickListener(this);
		mPricePhone.setOnClickListener(this);

		mTimeLayout = (LinearLayout) findViewById(R.id.doc_times);

		viewBtm = findViewById(R.id.doc_btm);

		// INVISIBLE rather than GONE keeps the bar's space in the layout when neither offer is
		// allowed.
		if (!onlineallow && !phoneallow) {
			viewBtm.setVisibility(View.INVISIBLE);
		} else {
			viewBtm.setVisibility(View.VISIBLE);
		}

		if (!onlineallow) {
			mPriceOnline.setVisibility(View.GONE);
		} else {
			mPriceOnline.setVisibility(View.VISIBLE);
		}

		// The time list belongs with the phone offer, so its container is hidden or shown together
		// with the phone button.
		if (!phoneallow) {
			mPricePhone.setVisibility(View.GONE);
			findViewById(R.id.doc_times_container).setVisibility(View.GONE);
		} else {
			mPricePhone.setVisibility(View.VISIBLE);
			findViewById(R.id.doc_times_container).setVisibility(View.VISIBLE);
		}
	}

	private void loadData() {
		Map<String, String> map = new HashMap<String, String>();
		map.put("service", "userresource");
		// The result comes back to mHandler tagged with getdoc_detail_code.
		map.put("operation", "getdocinfo");
		map.put("doctorid", String.valueOf(doctorid));
		map.put("token", GKApp.getInstance().getToken());
		mController.execute(new UIAsnTask(mHandler, map, BaseHandlerUI.getdoc_detail_code));
	}

	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case BaseHandlerUI.TASK_NOTIFY_RETURN_DATA:
				dismissProgressDialog();
				// A null result (no reply from the server) takes the else branch, which shows the
				// general failure message.
				if (msg.obj != null) {
					// A failed cast or any exception inside fillData is only printed, so the
					// screen keeps whatever fields were already set.
					try {
						// Stored before fillData runs, because fillData reads the prices from
						// mBean and the click handlers pass mBean on.
						mBean = (DoctorInfoBean) msg.obj;
						fillData(mBean);
					} catch (Exception e) {
						e.printStackTrace();
					}
				} else {
					GKToast.showToast(context, R.string.dlg_get_msg_failed, Toast.LENGTH_LONG);
				}
				removeMessages(BaseHandlerUI.TASK_NOTIFY_RETURN_DATA);
				break;
			default:
				break;
			}
		}
	};

	/**
	 * A null bean changes nothing.
	 */
	public void fillData(DoctorInfoBean bean) {
		if (bean != null) {
			mPersonalDetail.setText(bean.experience);
			mSpeciality.setText(bean.specialty);
			mCommentCount.setText(getResources().getString(R.string.label_comment_count, bean.comcount));
			mOnlineCount.setText(getString(R.string.label_count_online, bean.onlinecount));
			mOnlineRate.setRating(bean.onlinescore);
			mPhoneCount.setText(getString(R.string.label_count_phone, bean.phonecount));
			mPhoneRate.setRating(bean.phonescore);
			// Prices are formatted with no decimal places and parsed back to an int for the format
			// string, so 49.6 is shown as 50.
			String onlineprice = getString(R.string.label_price_online, Integer.parseInt(new DecimalFormat("0")
					.format(mBean.onlineprice)));
			// The phone text also takes the talk length as a second format argument.
			String phoneprice = getString(R.string.label_price_phone,
					Integer.parseInt(new DecimalFormat("0").format(mBean.phoneprice)), mBean.talklength);
			mPriceOnline.setText(onlineprice);
			mPricePhone.setText(phoneprice);

			// Time rows are appended without clearing, so a second call to fillData would show each
			// slot twice.
			ArrayList<String> list = bean.list;
			// A null or empty list adds no rows.
			if (list != null && list.size() > 0) {
				for (int i = 0; i < list.size(); i++) {
					TextView t = new TextView(context);
					t.setText(list.get(i));
					t.setTextSize(15f);
					mTimeLayout.addView(t);
				}
			}
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		mApp = GKApp.getInstance();
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		switch (id) {
		// The count button and the container around it both open the comment list.
		case R.id.doc_comment_count_container:
		case R.id.doc_comment_count:
			MobclickAgent.onEvent(context, "onclick_showcomment");
			gotoComment();
			break;
		case R.id.btn_left:
			finish();
			break;
		case R.id.doc_price_online:
			// mBean is null until the detail reply has arrived, and it is passed on as it is.
			if (checkLogin()) {
				MobclickAgent.onEvent(context, "onclick_onlinecase");
				Intent i = new Intent();
				i.setClass(context, ConsultCreateActivity.class);
				i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				i.putExtra("diseaseid", diseaseid);
				i.putExtra("diseasename", diseasename);
				i.putExtra("bean", mBean);
				startActivity(i);

			} else {
				GKToast.showToast(context, R.string.login_not_yet, Toast.LENGTH_SHORT);

				// The TimerTask is used here only as a Runnable: postDelayed runs it on the main
				// thread through mHandler, 200 ms after the toast.
				TimerTask task = new TimerTask() {
					@Override
					public void run() {
						Intent t = new Intent(context, LoginActivity.class);
						// fromType 1 marks the online consult path, and the phone branch sends 2.
						t.putExtra("fromType", 1);
						t.putExtra("bean", mBean);
						context.startActivity(t);
					}
				};
				mHandler.postDelayed(task, 200);
			}
			break;
		case R.id.doc_price_phone:
			if (checkLogin()) {
				MobclickAgent.onEvent(context, "onclick_phonecase");
				gotoCompleteTelProfile();

			} else {
				GKToast.showToast(this, R.string.login_not_yet, Toast.LENGTH_SHORT);

				TimerTask task = new TimerTask() {
					@Override
					public void run() {
						Intent i = new Intent();
						i.setClass(context, LoginActivity.class);
						i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						i.putExtra("fromType", 2);
						i.putExtra("bean", mBean);
						startActivity(i);
					}
				};
				mHandler.postDelayed(task, 200);
			}
			break;
		default:
			break;
		}
	}

	private void gotoCompleteTelProfile() {
		Intent i = new Intent();
		i.setClass(context, CompleteTelProfileActivity.class);
		// FLAG_ACTIVITY_CLEAR_TOP reuses an instance of the target already in the task and closes
		// the screens above it.
		i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		i.putExtra("doctor", mBean);
		startActivity(i);
	}

	private void gotoComment() {
		Intent i = new Intent();
		i.setClass(context, DocsCommentActivity.class);
		i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		i.putExtra("doctorid", doctorid);
		startActivity(i);
	}

	// 检查是否登录
	public boolean checkLogin() {
		// The result is exactly what the app's isLoginServer returns.
		boolean flag = false;
		if (mApp.isLoginServer()) {
			flag = true;
		} else {
			flag = false;
		}
		return flag;
	}
}
