/*
 * Shows one quick-consultation conversation as a chat list and lets the user pay for, cancel,
 * finish, arbitrate and rate it, and send text, voice recordings and photos. Server requests go
 * through mController as UIAsnTask jobs, and their replies come back as messages to mHandler,
 * which merges items into mDataList, tracks the oldest and newest item ids (lastid and firstid)
 * and redraws the list. The case status drives two views: refreshView picks the action buttons and
 * the input bar, and addFoot fills the list footer with cancel, arbitration, refund and comment
 * details. Voice recording runs through SoundMeter, with tasks posted to mHandler for the volume
 * meter and a 60-second countdown. Results from the camera, gallery, image preview, payment,
 * arbitration and comment screens arrive in onActivityResult.
 */
package com.gk.topdoc.user.ui;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.provider.MediaStore;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import com.alipay.android.app.sdk.AliPay;
import com.gk.topdoc.user.R;
import com.gk.topdoc.user.adapter.ConsultItemAdapter;
import com.gk.topdoc.user.app.GKApp;
import com.gk.topdoc.user.http.BaseHandlerUI;
import com.gk.topdoc.user.http.UIAsnTask;
import com.gk.topdoc.user.http.beans.GetConsultDetailResultBean;
import com.gk.topdoc.user.http.beans.detail.ConsultCaseBean;
import com.gk.topdoc.user.http.beans.detail.ConsultDetailItemBean;
import com.gk.topdoc.user.ui.widget.MediaPlayerEx;
import com.gk.topdoc.user.ui.widget.XListView;
import com.gk.topdoc.user.ui.widget.dlg.CommonDialog;
import com.gk.topdoc.user.ui.widget.view.CircleProgressBar;
import com.gk.topdoc.user.utils.ConfigUtil;
import com.gk.topdoc.user.utils.CustomMultipartEntity;
import com.gk.topdoc.user.utils.GKToast;
import com.gk.topdoc.user.utils.SoundMeter;
import com.gk.topdoc.user.utils.StringUtil;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimerTask;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

/**
 * 
 * 快速咨询详细会话记录
 * 
 */
public class ConsultDetailActivity extends BaseActivity implements
		XListView.IXListViewListener, CommonDialog.OnFinishListener,
		CustomMultipartEntity.ProgressListener {

	private static final String TAG = "ConsultDetailActivity";

	/**
	 * Request codes passed to startActivityForResult; onActivityResult switches on them, so each
	 * must stay distinct from the others declared here.
	 */
	private static final int PAY_RESULT = 4001;// 支付后操作
	private static final int COMMENT_RESULT = 4002;// 评价后操作

	private static final int PHOTO_PICKED_WITH_DATA = 3022;// 本地图片选择
	private static final int CAMERA_WITH_DATA = 3023;// 拍照后结果
	private static final int SEND_PHOTO_RESULT = 3025;// 发送图片声音后返回结果

	private static final int ARBITRATE_RESULT = 4000;// 仲裁后回调代码

	/**
	 * Items asked for per request; a fresh load that returns fewer than this turns off
	 * pull-to-load in the handler.
	 */
	private static final int PAGE_COUNT = 10;
	/**
	 * Incremented for every message mHandler receives; being static, it is shared by every
	 * instance of this activity.
	 */
	static int refreshCount = 0;

	/**
	 * Milliseconds between volume samples while recording.
	 */
	private static final int POLL_INTERVAL = 300;

	private XListView mListView;
	private ConsultItemAdapter mAdapter;
	private View mainView;// activtiy 最外层布局

	private LinearLayout root;// 列表底部布局
	private AbsListView.LayoutParams params;

	private CommonDialog commonDlg;
	private Button btn_cancel, btn_start, btn_left, btn_right;// 录音取消、开始按钮,左右键

	private ImageView volume;

	private PopupWindow imagePop;// 选择图片弹出框

	private TextView title_txt;// 页面标题

	private TextView cancelLabel, arbitrateLabel, autoFinishLabel, refundLabel,
			arbitrateBackLabel, arbiReasonLabel, commentLabel,
			commentConLabel, cancelArbiLabel;
	// 分别为主动放弃，已仲裁，已完成，仲裁退款，仲裁驳回，仲裁理由，已评价，评语，取消仲裁

	private LinearLayout commentContainer;// 评价评分内容
	private RatingBar commentScore;// 评价评分
	private Button commentBtn;// 评价打分按钮

	private Button cancelArbiBtn;// 取消投诉按钮

	private View mStateContainer, mToolContainer;

	private EditText mEditInput;
	private Button mBtnCancle;// 取消快速咨询按钮
	private Button mBtnFinish;// 完成咨询按钮
	private Button mBtnArbitrate;// 仲裁咨询按钮
	private Button mBtnPay;
	private Button mBtnVoice;
	private Button mBtnImage;
	private Button mBtnSend;

	private LinearLayout mLayoutRcding, mLayoutSending;

	private CircleProgressBar mProgressBar;// 录制声音和图片是的发送进度条

	private TextView mLeft;
	private View mViewMask;// 弹出框背景
	private LinearLayout mVoicePop;// 录制声音弹出框

	private GKApp mApp;
	private int doctorid;

	/**
	 * Reassigned in onCreate; after each change the adapter gets this same list again through
	 * setList.
	 */
	private ArrayList<ConsultDetailItemBean> mDataList = new ArrayList<ConsultDetailItemBean>();
	/**
	 * Set from mDataList's first entry, the oldest loaded item, and sent as fromid when an older
	 * page is requested; stays 0 until the first page arrives.
	 */
	private int lastid = 0;// 代表要请求的列表的开始id
	/**
	 * Set from the newest item, either the last entry of mDataList or the item just sent, and sent
	 * as topid when polling for newer items.
	 */
	private int firstid = 0;// 代表要请求列表的最后id
	public int caseid = 0;
	public String content = "";// 会话内容
	private int curPage = 1;// 请求列表的当前页码
	/**
	 * Tells the getconsult_detail_code reply how to merge: true appends and scrolls to the bottom,
	 * false prepends an older page.
	 */
	private boolean isGetNew = true;// 是否请求最新问诊列表
	private boolean isRecording = false;// 按下录制声音按钮是true否则false
	private boolean isSending = false;// 是否正在发送
	private long voiceLength = 0;// 发送的声音文件长短
	private long timeLeft = 60;// 录制声音时的倒计时
	/**
	 * Case status from the server or from result screens; refreshView shows cancel and pay for 1,
	 * finish, arbitrate and the input bar for 3, and hides both otherwise.
	 */
	private int state = 0;// 会话状态
	private String reason = "";// 仲裁原因
	private String comcontent = "";// 会话评语
	private String commenttime = "";// 会话评语发起时间
	private String arbitratetime = "";// 会话仲裁时间
	private String cancelarbitratetime = "";// 取消仲裁时间
	private int comscore = 0;// 评价分数
	private Uri photoFromCamaraUri = null;// 拍照后图片临时保存处
	private ContentValues values;
	private PowerManager.WakeLock wakeLock;// 语音播放 控制屏幕常亮设置
	private SoundMeter mSensor;
	/**
	 * Shared with the adapter for playback; stopped on pause and on calls, released in onDestroy.
	 */
	private MediaPlayerEx mediaPlayerEx = new MediaPlayerEx();
	/**
	 * Runs on the main thread and receives every network reply and every payment result. After
	 * handling a reply, each network case removes any still-queued messages with its own code.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			refreshCount++;
			switch (msg.what) {
			case BaseHandlerUI.getconsult_detail_code: {

				dismissProgressDialog();
				if (msg.obj != null) {
					try {
						GetConsultDetailResultBean bean = (GetConsultDetailResultBean) msg.obj;
						// An empty page changes nothing, apart from a toast when curPage is above
						// 1.
						if (bean.getList().size() > 0) {
							// Older pages go in front so the list stays oldest-first; fresh ones
							// go at the end.
							if (!isGetNew)
								mDataList.addAll(0, bean.getList());
							else
								mDataList.addAll(bean.getList());
							// Read after merging, so index 0 is the oldest item and the last index
							// the newest. Example: with ids 21..30 loaded and an older page 11..20
							// prepended, lastid becomes 11 and firstid stays 30.
							lastid = mDataList.get(0).id;
							state = bean.caseBean.status;
							refreshView();
							firstid = mDataList.get(mDataList.size() - 1).id;
							// content keeps the text of the first item in the returned page.
							content = bean.getList().get(0).content;
							mAdapter.setMcase(bean.getCaseBean());
							mAdapter.setList(mDataList);
							// addFoot sets pull-to-load from the case status; for a fresh load the
							// size check below runs later and overrides it.
							addFoot(bean.getCaseBean());
							mListView.setAdapter(mAdapter);

							if (!isGetNew)
								mListView.setSelection(1);
							else {
								mListView.setSelection(mDataList.size());
								// A short page means there is nothing more to fetch: 7 items turn
								// pull-to-load off, 10 keep it on.
								if (mDataList.size() < PAGE_COUNT) {
									mListView.setPullLoadEnable(false);
								} else {
									mListView.setPullLoadEnable(true);
								}
							}
							mAdapter.notifyDataSetChanged();
						} else if (curPage > 1) {
							GKToast.showToast(getApplicationContext(),
									R.string.is_last_page, Toast.LENGTH_SHORT);
						}

					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				onLoad();
				mListView.mFooterView.updateFooter();
				removeMessages(BaseHandlerUI.getconsult_detail_code);
				break;
			}
			case BaseHandlerUI.getconsult_answer_code: {

				dismissProgressDialog();
				if (msg.obj != null) {
					try {
						GetConsultDetailResultBean bean = (GetConsultDetailResultBean) msg.obj;
						if (bean.getList().size() > 0) {

							// Polled items are always appended at the end; unlike the detail
							// reply, this one does not update the case bean or the footer.
							mDataList.addAll(bean.getList());
							lastid = mDataList.get(0).id;
							firstid = mDataList.get(mDataList.size() - 1).id;
							refreshView();
							content = bean.getList().get(0).content;
							mAdapter.setList(mDataList);
							mListView.setAdapter(mAdapter);
							mListView.setSelection(mDataList.size());
							mAdapter.notifyDataSetChanged();
						}

					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				onLoad();
				mListView.mFooterView.updateFooter();

				removeMessages(BaseHandlerUI.getconsult_answer_code);
				break;
			}
			case BaseHandlerUI.send_file_code: {

				dismissProgressDialog();
				hideInputSoftKey(mEditInput);
				if (msg.obj != null) {
					try {
						// The reply map carries a success flag and, on success, the stored item
						// under the key bean.
						HashMap<String, Object> bean = (HashMap<String, Object>) msg.obj;
						boolean success = (Boolean) bean.get("success");
						if (!success) {
							GKToast.showToast(context, R.string.consult_send_fail, Toast.LENGTH_SHORT);
						} else {
							ConsultDetailItemBean item = (ConsultDetailItemBean) bean.get("bean");
							// The server item is completed locally from fields that sendFile set:
							// its type, owner 1, the recorded length, and either the typed text or
							// the voice file path.
							item.itemType = itemType;
							item.ownerType = 1;
							item.voiceLength = voiceLength;
							if (itemType == 1) {
								// For text, the message is taken from the input box when the reply
								// arrives, and the box is then cleared.
								item.content = mEditInput.getText().toString();
								mEditInput.setText("");
							} else {
								item.content = path;
							}
							// Moving firstid to the sent item makes the next poll ask only for
							// items after it.
							firstid = item.id;
							mDataList.add(item);
							mAdapter.setList(mDataList);
							mListView.setAdapter(mAdapter);
							mListView.setSelection(mDataList.size());
							mAdapter.notifyDataSetChanged();
						}
						// On any non-null reply, success or not, the voice popup is reset and
						// sending is allowed again.
						resetVoicePop();
						isSending = false;
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				removeMessages(BaseHandlerUI.send_file_code);
				break;
			}
			case BaseHandlerUI.getalipay_params_code: {
				dismissProgressDialog();
				if (msg.obj != null) {
					try {
						HashMap<String, Object> bean = (HashMap<String, Object>) msg.obj;
						boolean isSuccess = (Boolean) bean.get("success");
						if (isSuccess) {
							// alipaycallstring is the order string handed to payOrder; if it is
							// missing or empty, nothing happens.
							String orderInfo = (String) bean.get("alipaycallstring");
							if (null != orderInfo && orderInfo.length() > 0) {
								payOrder(orderInfo);
							}
						} else {
							GKToast.showToast(context, R.string.consult_get_order_fail, Toast.LENGTH_LONG);
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				removeMessages(BaseHandlerUI.getalipay_params_code);
				break;
			}
			// Posted by payOrder with the payment result text. StringUtil.parseAlipayResult splits
			// the text into a map, and its resultStatus value is checked.
			case 2: {// 支付宝返回码
				if (msg.obj != null) {
					try {
						HashMap<String, Object> map = StringUtil
								.parseAlipayResult(msg.obj.toString());
						String code = (String) map.get("resultStatus");
						if (code.indexOf("9000") > -1) {// 支付成功
							GKToast.showToast(context, R.string.alipay_success_online, Toast.LENGTH_LONG);
							// A paid case moves to state 3, so refreshView swaps cancel and pay
							// for finish and arbitrate and shows the input bar.
							state = 3;
							refreshView();
						} else if (code.indexOf("4000") > -1) {// 系统异常
							GKToast.showToast(context, R.string.alipay_fail, Toast.LENGTH_LONG);
						}
					} catch (Exception e) {

					}
				}
				break;
			}
			// Posted by payOrder when alipay.pay throws.
			case 3: {// 支付失败处理
				GKToast.showToast(context, R.string.alipay_fail, Toast.LENGTH_LONG);
				break;
			}
			}
		}
	};

	private Runnable mSleepTask = new Runnable() {
		public void run() {
			stop();
		}
	};

	/**
	 * Samples the meter every POLL_INTERVAL ms and reposts itself; only stop or cancel removes it,
	 * so it runs until one of them is called.
	 */
	private Runnable mPollTask = new Runnable() {
		public void run() {

			double amp = mSensor.getAmplitude();

			updateDisplay(amp);

			// Relabels the start button as send on every tick while recording.
			btn_start.setText(R.string.consult_send_label);
			mHandler.postDelayed(mPollTask, POLL_INTERVAL);

		}
	};
	private int itemType = 1;
	private String path = "";
	private String imagePath ="";
	/**
	 * Registered in onResume and removed in onDestroy. An incoming or active call cancels any
	 * recording and stops playback.
	 */
	PhoneStateListener listener = new PhoneStateListener() {
		public void onCallStateChanged(int state, String incomingNumber) {
			super.onCallStateChanged(state, incomingNumber);
			switch (state) {
			case TelephonyManager.CALL_STATE_IDLE:
				System.out.println("挂断");
				break;
			case TelephonyManager.CALL_STATE_OFFHOOK:
			// The ringing state shares the off-hook handling.
			case TelephonyManager.CALL_STATE_RINGING: // 来电或通话中时停止录音和播放
				System.out.println("响铃:来电号码" + incomingNumber);
				if(isRecording||isPause){
					cancel();
					resetVoicePop();
				}
				if(mediaPlayerEx!=null)
					mediaPlayerEx.stop();
			}
		}
	};

	/**
	 * Used only as a Runnable posted to mHandler, not scheduled on a Timer. FINISH posts it 300 ms
	 * after success so the toast is seen before the activity closes; onPause removes it.
	 */
	private TimerTask mFinishTask = new TimerTask() {

		@Override
		public void run() {
			finish();

		}
	};
	private boolean isPause = false;
	/**
	 * Countdown run once a second on mHandler; at zero it stops the recording and sends the file
	 * itself.
	 */
	private TimerTask updateTimeTask = new TimerTask() {

		@Override
		public void run() {
			// Trace: the start click shows 60 and leaves timeLeft at 59. Ticks then show 59 down
			// to 1, and the tick one second after showing 1 finds 0 and sends, about 60 s after
			// the start.
			if (timeLeft <= 0) {
				stop();
					
				btn_start.setText(R.string.consult_start_label);
				isRecording = false;
				mLayoutRcding.setVisibility(View.GONE);
				mLayoutSending.setVisibility(View.VISIBLE);
				// The size reported by the meter becomes voicelength in the upload.
				voiceLength = mSensor.getRecordSize();
				sendFile(3, null, "/mnt/sdcard/gk/voice/local/"
						+ voiceName);
				
			} else {
				String s = getString(R.string.consult_voice_left);
				// The last five seconds are shown in red through Html.fromHtml.
				if (timeLeft <= 5)
					s += "<font color='red'>" + (timeLeft) + "</font>秒";
				else
					s += (timeLeft) + "秒";
				mLeft.setText(Html.fromHtml(s));
				timeLeft--;
				mHandler.postDelayed(this, 1000);
			}

		}
	};
	private long startVoiceT, endVoiceT;
	private String voiceName;
	/**
	 * 定时刷新
	 */
	private TimerTask autoRefresh = new TimerTask() {

		@Override
		public void run() {
			// Polls for newer items every 30 s. onResume posts it first and onPause removes it,
			// and it reposts itself even when it skips a poll.
			if (firstid >= 0) {
				loadMoreData();
			}
			mHandler.postDelayed(this, 30000);
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.consult_detail);
		mApp = GKApp.getInstance();
		Intent i = getIntent();
		if (null != i) {
			// caseid falls back to 0 when the extra is missing.
			caseid = i.getIntExtra("caseid", 0);
		}
		// initView must run before the adapter is built, because the adapter takes mListView.
		initView();
		mAdapter = new ConsultItemAdapter(this, mListView);
		mAdapter.setHandle(mHandler);
		mAdapter.setMediaPlayerEx(mediaPlayerEx);
		mDataList = new ArrayList<ConsultDetailItemBean>();

		// Initial load of the newest page with fromid 0; the reply handler dismisses this progress
		// dialog.
		showProgressDialog(getString(R.string.dlg_loading));
		loadData(true);
	}

	
	@Override
	protected void onPause() {
		super.onPause();
		if(mediaPlayerEx!=null)
			mediaPlayerEx.stop();
		// Paired with onResume: the wake lock acquired there is released here. The 30 s poll and
		// any pending close from mFinishTask are also removed.
		if (wakeLock != null)
			wakeLock.release();

		if (autoRefresh != null)
			mHandler.removeCallbacks(autoRefresh);

		if (null != mFinishTask)
			mHandler.removeCallbacks(mFinishTask);
			
	
	}

	/**
	 * Stops listening to call state and releases the shared media player.
	 */
	protected void onDestroy() {
		((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).listen(listener,
				PhoneStateListener.LISTEN_NONE);
		if(mediaPlayerEx!=null)
			mediaPlayerEx.release();
		super.onDestroy();

	};

	/**
	 * Finds every view and wires click handling to this activity. The footer root is inflated on
	 * its own and added as a list footer, and addFoot later fills its labels.
	 */
	private void initView() {
		params = new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT,
				AbsListView.LayoutParams.WRAP_CONTENT);
		// 列表底部布局
		root = (LinearLayout) LayoutInflater.from(context).inflate(
				R.layout.consult_detail_footer, null);
		mainView = findViewById(R.id.consult_root);
		mViewMask = (View) findViewById(R.id.consult_mask);
		// Tapping the dim mask hides it; the image popup is closed by its own buttons or by back.
		mViewMask.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mViewMask.setVisibility(View.GONE);

			}
		});
		// 设置页面标题
		title_txt = (TextView) findViewById(R.id.title_txt);
		title_txt.setText(R.string.title_online_single);

		btn_left = (Button) findViewById(R.id.btn_left);
		btn_left.setOnClickListener(this);
		btn_right = (Button) findViewById(R.id.btn_right);
		btn_right.setVisibility(View.GONE);

		mListView = (XListView) findViewById(R.id.consult_item_list);
		mListView.setDividerHeight(0);
		mListView.addFooterView(root);
		mListView.setPullLoadEnable(true);
		mListView.setXListViewListener(this);

		mEditInput = (EditText) findViewById(R.id.consult_edit_input);

		mStateContainer = findViewById(R.id.consult_state_container);
		mToolContainer = findViewById(R.id.consult_detail_tool);
		mVoicePop = (LinearLayout) findViewById(R.id.consult_voice_popup);
		// Touching the voice popup area closes and resets it unless recording is in progress.
		// Returning true consumes every touch, so the views beneath don't react.
		mVoicePop.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (!isRecording)
					resetVoicePop();
				return true;
			}
		});
		mLeft = (TextView) mVoicePop.findViewById(R.id.voice_time_left);
		mBtnCancle = (Button) findViewById(R.id.consult_cancel);
		mBtnFinish = (Button) findViewById(R.id.consult_finish);
		mBtnPay = (Button) findViewById(R.id.consult_pay);
		mBtnArbitrate = (Button) findViewById(R.id.consult_arbitrate);
		mBtnVoice = (Button) findViewById(R.id.consult_voice_btn);
		mBtnImage = (Button) findViewById(R.id.consult_image_btn);
		mBtnSend = (Button) findViewById(R.id.consult_send_btn);
		btn_cancel = (Button) findViewById(R.id.voice_btn_cancel);
		btn_start = (Button) findViewById(R.id.voice_btn_start);
		volume = (ImageView) findViewById(R.id.volume);

		mLayoutRcding = (LinearLayout) findViewById(R.id.voice_rcd_hint_rcding);
		mLayoutSending = (LinearLayout) findViewById(R.id.voice_rcd_hint_sending);
		mProgressBar = (CircleProgressBar) findViewById(R.id.voice_progress);

		mBtnArbitrate.setOnClickListener(this);
		mBtnCancle.setOnClickListener(this);
		mBtnFinish.setOnClickListener(this);
		mBtnPay.setOnClickListener(this);
		mBtnVoice.setOnClickListener(this);
		mBtnImage.setOnClickListener(this);
		mBtnSend.setOnClickListener(this);
		btn_cancel.setOnClickListener(this);
		btn_start.setOnClickListener(this);

		cancelLabel = (TextView) root.findViewById(R.id.cancel_txt);
		arbitrateLabel = (TextView) root.findViewById(R.id.arbitrate_txt);
		arbiReasonLabel = (TextView) root
				.findViewById(R.id.arbitrate_reason_txt);
		cancelArbiLabel = (TextView) root
				.findViewById(R.id.cancel_arbitrate_txt);

		commentContainer = (LinearLayout) root
				.findViewById(R.id.comment_container);
		commentLabel = (TextView) root.findViewById(R.id.comment_txt);
		commentScore = (RatingBar) root.findViewById(R.id.comment_score);
		commentConLabel = (TextView) root
				.findViewById(R.id.comment_content_txt);

		autoFinishLabel = (TextView) root.findViewById(R.id.auto_finish_txt);
		refundLabel = (TextView) root.findViewById(R.id.refund_txt);
		arbitrateBackLabel = (TextView) root
				.findViewById(R.id.arbitrate_back_txt);
		cancelArbiBtn = (Button) root.findViewById(R.id.cancel_arbitrate_btn);

		commentBtn = (Button) root.findViewById(R.id.comment_btn);
	}

	/**
	 * Requests a page of items starting at lastid. flag is stored in isGetNew so the reply knows
	 * whether to append (true) or prepend (false).
	 */
	private void loadData(boolean flag) {
		isGetNew = flag;
		Map<String, String> map = new HashMap<String, String>();
		map.put("service", "useronline");
		map.put("operation", "getitems");
		map.put("caseid", caseid + "");
		map.put("fromid", lastid + "");
		map.put("count", PAGE_COUNT + "");// 获取条数
		map.put("token", GKApp.getInstance().getToken());

		mController.execute(new UIAsnTask(mHandler, map, BaseHandlerUI.getconsult_detail_code));
	}

	/**
	 * Asks for items newer than firstid; the reply arrives as getconsult_answer_code and is always
	 * appended. Used by pull-up loading and by the 30 s poll.
	 */
	private void loadMoreData() {
		isGetNew = true;
		Map<String, String> map = new HashMap<String, String>();
		map.put("service", "useronline");
		map.put("operation", "getansweritems");
		map.put("caseid", caseid + "");
		map.put("topid", firstid + "");
		map.put("count", PAGE_COUNT + "");// 获取条数
		map.put("token", GKApp.getInstance().getToken());

		mController.execute(new UIAsnTask(mHandler, map, BaseHandlerUI.getconsult_answer_code));
	}

	private void refreshView() {
		// Only states 1 and 3 show the action bar; any other state hides both it and the input
		// toolbar.
		if (state == 1 || state == 3) {
			mStateContainer.setVisibility(View.VISIBLE);
			if (state == 1) {
				// 按钮状态值
				mBtnCancle.setVisibility(View.VISIBLE);
				mBtnPay.setVisibility(View.VISIBLE);
				mBtnFinish.setVisibility(View.GONE);
				mBtnArbitrate.setVisibility(View.GONE);

				mToolContainer.setVisibility(View.GONE);
			} else {
				mBtnCancle.setVisibility(View.GONE);
				mBtnPay.setVisibility(View.GONE);
				mBtnFinish.setVisibility(View.VISIBLE);
				mBtnArbitrate.setVisibility(View.VISIBLE);
				mToolContainer.setVisibility(View.VISIBLE);
			}
		} else {
			mStateContainer.setVisibility(View.GONE);
			mToolContainer.setVisibility(View.GONE);
		}
	}

	/**
	 * 加载列表底部相关信息
	 * 
	 * @param caseBean
	 */
	private void addFoot(ConsultCaseBean caseBean) {
		// A null bean leaves the footer untouched. Pull-to-load stays on only while status is 3.
		if (null != caseBean) {
			if (caseBean.status == 3)
				mListView.setPullLoadEnable(true);
			else
				mListView.setPullLoadEnable(false);
			switch (caseBean.status) {
			case 1:
				root.findViewById(R.id.arbitrate_container).setVisibility(
						View.GONE);
				break;
			case 3:
				root.findViewById(R.id.arbitrate_container).setVisibility(
						View.GONE);
				break;
			case 2: // 放弃
				// Each status text is a resource string formatted with one of the case's time
				// fields.
				String s = getString(R.string.consult_state_cancel,
						caseBean.finishtime);
				cancelLabel.setText(s);
				cancelLabel.setVisibility(View.VISIBLE);
				root.findViewById(R.id.arbitrate_container).setVisibility(
						View.GONE);
				break;
			case 5: // 仲裁
				s = getString(R.string.consult_state_arbitrate,
						caseBean.arbitrationtime);
				arbitrateLabel.setText(s);
				arbitrateLabel.setVisibility(View.VISIBLE);
				root.findViewById(R.id.arbitrate_state)
						.setVisibility(View.VISIBLE);
				root.findViewById(R.id.arbitrate_container).setVisibility(
						View.VISIBLE);
				// The arbitration reason is added as HTML after a bold label.
				String reasonHtml = "<b>仲裁理由：</b>" + caseBean.arbitrationreason;
				arbiReasonLabel.setText(Html.fromHtml(reasonHtml));
				arbiReasonLabel.setVisibility(View.VISIBLE);

				// Status 5 shows the cancel-arbitration button, which opens a confirm dialog; its
				// result reaches onFinish as CANCEL_ARBITRATE.
				cancelArbiBtn.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						cancelArbitrate();
					}
				});
				root.findViewById(R.id.arbitrate_line).setVisibility(View.GONE);
				cancelArbiBtn.setVisibility(View.VISIBLE);
				break;
			case 4: // 用户完成
				// Status 4 shows either a rate button, while no comment exists yet, or the stored
				// rating and comment.
				if (!caseBean.comment) {
					s = getString(R.string.consult_state_user_finish,
							caseBean.finishtime);
					autoFinishLabel.setText(s);
					autoFinishLabel.setVisibility(View.VISIBLE);
				}
				root.findViewById(R.id.arbitrate_state).setVisibility(View.GONE);
				root.findViewById(R.id.arbitrate_container).setVisibility(
						View.GONE);
				if (!caseBean.comment) {
					commentBtn.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							commentConsult();
						}
					});
					commentContainer.setVisibility(View.GONE);
					commentBtn.setVisibility(View.VISIBLE);
				} else {
					commentContainer.setVisibility(View.VISIBLE);
					commentBtn.setVisibility(View.GONE);
					String com = getString(R.string.consult_state_comment,
							caseBean.comtime);
					commentLabel.setText(com);
					commentScore
							.setRating(caseBean.comscore);
					// The comment text is HTML-escaped before the bold label is added, so its
					// characters show literally.
					com = "<b>评语：</b>" + TextUtils.htmlEncode(caseBean.comcontent);
					commentConLabel.setText(Html.fromHtml(com));
				}
				break;
			case 9: // 未评论系统自动完成
				// Status 9 shows the auto-finish label and then, as in status 4, either the rate
				// button or the stored comment.
				s = getString(R.string.consult_state_no_comment,
						caseBean.finishtime);
				autoFinishLabel.setText(s);
				autoFinishLabel.setVisibility(View.VISIBLE);

				root.findViewById(R.id.arbitrate_state).setVisibility(View.GONE);
				if (!caseBean.comment) {
					commentBtn.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							commentConsult();
						}
					});
					commentBtn.setVisibility(View.VISIBLE);
					commentContainer.setVisibility(View.GONE);
				} else {
					commentBtn.setVisibility(View.GONE);
					commentContainer.setVisibility(View.VISIBLE);
					String com = getString(R.string.consult_state_comment,
							caseBean.comtime);
					commentLabel.setText(com);
					commentScore
							.setRating(caseBean.comscore);
					com = "<b>评语：</b>" + TextUtils.htmlEncode(caseBean.comcontent);
					commentConLabel.setText(Html.fromHtml(com));
				}
				break;
			case 6: // 仲裁退款
				// Status 6 takes the arbitration time from finishtime and shows the refund time
				// from dealingtime.
				s = getString(R.string.consult_state_arbitrate,
						caseBean.finishtime);
				arbitrateLabel.setText(s);
				arbitrateLabel.setVisibility(View.VISIBLE);

				root.findViewById(R.id.arbitrate_state).setVisibility(View.GONE);
				reasonHtml = "<b>仲裁理由：</b>" + caseBean.arbitrationreason;
				arbiReasonLabel.setText(Html.fromHtml(reasonHtml));
				arbiReasonLabel.setVisibility(View.VISIBLE);

				s = getString(R.string.consult_state_refund,
						caseBean.dealingtime);
				refundLabel.setText(s);
				refundLabel.setVisibility(View.VISIBLE);

				break;
			case 8: // 仲裁驳回
				// Status 8 adds the rejection time and reason from dealingtime and dealingresult,
				// then the rating area.
				s = getString(R.string.consult_state_arbitrate,
						caseBean.arbitrationtime);
				arbitrateLabel.setText(s);
				arbitrateLabel.setVisibility(View.VISIBLE);

				root.findViewById(R.id.arbitrate_state).setVisibility(View.GONE);
				reasonHtml = "<b>仲裁理由：</b>" + caseBean.arbitrationreason;
				arbiReasonLabel.setText(Html.fromHtml(reasonHtml));
				arbiReasonLabel.setVisibility(View.VISIBLE);
				// 驳回时间
				s = getString(R.string.consult_state_arbitrate_back,
						caseBean.dealingtime);
				cancelArbiLabel.setText(s);
				cancelArbiLabel.setVisibility(View.VISIBLE);

				reasonHtml = "<b>驳回原因：</b>" + caseBean.dealingresult;
				arbitrateBackLabel.setText(Html.fromHtml(reasonHtml));
				arbitrateBackLabel.setVisibility(View.VISIBLE);
				root.findViewById(R.id.arbitrate_line).setVisibility(View.VISIBLE);

				if (!caseBean.comment) {
					commentBtn.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							commentConsult();
						}
					});
					commentBtn.setVisibility(View.VISIBLE);
					commentContainer.setVisibility(View.GONE);
				} else {
					commentContainer.setVisibility(View.VISIBLE);
					commentBtn.setVisibility(View.GONE);
					String com = getString(R.string.consult_state_comment,
							caseBean.comtime);
					commentLabel.setText(com);
					commentScore
							.setRating(caseBean.comscore);
					com = "<b>评语：</b>" + TextUtils.htmlEncode(caseBean.comcontent);
					commentConLabel.setText(Html.fromHtml(com));
				}
				break;
			case 7: // 取消仲裁
				// Status 7, which onFinish sets after a cancellation, hides the cancel-arbitration
				// button and shows the cancel time.
				s = getString(R.string.consult_state_arbitrate,
						caseBean.arbitrationtime);
				arbitrateLabel.setText(s);
				arbitrateLabel.setVisibility(View.VISIBLE);

				root.findViewById(R.id.arbitrate_state).setVisibility(View.GONE);
				reasonHtml = "<b>仲裁理由：</b>" + caseBean.arbitrationreason;
				arbiReasonLabel.setText(Html.fromHtml(reasonHtml));
				arbiReasonLabel.setVisibility(View.VISIBLE);

				s = getString(R.string.consult_state_arbitrate_cancel,
						caseBean.finishtime);
				cancelArbiLabel.setText(s);
				cancelArbiLabel.setVisibility(View.VISIBLE);
				cancelArbiBtn.setVisibility(View.GONE);
				root.findViewById(R.id.arbitrate_line).setVisibility(View.VISIBLE);

				if (!caseBean.comment) {
					commentBtn.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							commentConsult();
						}
					});
					commentBtn.setVisibility(View.VISIBLE);
					commentContainer.setVisibility(View.GONE);
				} else {
					commentContainer.setVisibility(View.VISIBLE);
					commentBtn.setVisibility(View.GONE);
					String com = getString(R.string.consult_state_comment,
							caseBean.comtime);
					commentLabel.setText(com);
					commentScore
							.setRating(caseBean.comscore);
					com = "<b>评语：</b>" + TextUtils.htmlEncode(caseBean.comcontent);
					commentConLabel.setText(Html.fromHtml(com));
				}

				break;
			// Other statuses leave the footer as it is.
			default:
				break;
			}
		}
	}

	/**
	 * 取消仲裁
	 */
	private void cancelArbitrate() {
		// Any dialog still showing is dismissed first, so only one CommonDialog is open at a time.
		if (commonDlg != null && commonDlg.isShowing())
			commonDlg.dismiss();
		commonDlg = new CommonDialog(context, CommonDialog.OPERATE.CANCEL_ARBITRATE,
				getString(R.string.consult_to_cancel_arbitrate), this,
				mController);
		commonDlg.show();
	}

	/**
	 * Returns the voice popup to idle: clears the flags and the length, restores the 60 s budget,
	 * cancels the meter, shows the recording hint and hides the popup. Used on resume, after
	 * sends, on calls and on back.
	 */
	private void resetVoicePop() {
		isRecording = false;
		isPause = false;
		voiceLength = 0;
		timeLeft = 60;
		cancel();
		mLayoutRcding.setVisibility(View.VISIBLE);
		mLayoutSending.setVisibility(View.GONE);
		btn_start.setText(R.string.consult_start_label);
		mLeft.setText(R.string.consult_voice_maxlength);
		mVoicePop.setVisibility(View.GONE);
	}

	// 开始
	private void start(String name) {
		mSensor.start(name);
		// Volume polling starts POLL_INTERVAL ms after the meter starts.
		mHandler.postDelayed(mPollTask, POLL_INTERVAL);
	}

	// 停止
	private void stop() {
		// Removes all three recording callbacks, then calls the meter's stop; cancel below does
		// the same but calls the meter's cancel. The send paths use stop, and resets use cancel.
		mHandler.removeCallbacks(mSleepTask);
		mHandler.removeCallbacks(mPollTask);
		mHandler.removeCallbacks(updateTimeTask);
		mSensor.stop();
		volume.setImageResource(R.drawable.amp1);
	}

	private void cancel() {
		mHandler.removeCallbacks(mSleepTask);
		mHandler.removeCallbacks(mPollTask);
		mHandler.removeCallbacks(updateTimeTask);
		mSensor.cancel();
		volume.setImageResource(R.drawable.amp1);
	}

	// 更新音量
	private void updateDisplay(double signalEMA) {

		// The amplitude is truncated to int and mapped in pairs to seven icons. For example, 5.8
		// becomes 5 and shows amp3; 12 or more, and any negative value, fall to amp7.
		switch ((int) signalEMA) {
		case 0:
		case 1:
			volume.setImageResource(R.drawable.amp1);
			break;
		case 2:
		case 3:
			volume.setImageResource(R.drawable.amp2);

			break;
		case 4:
		case 5:
			volume.setImageResource(R.drawable.amp3);
			break;
		case 6:
		case 7:
			volume.setImageResource(R.drawable.amp4);
			break;
		case 8:
		case 9:
			volume.setImageResource(R.drawable.amp5);
			break;
		case 10:
		case 11:
			volume.setImageResource(R.drawable.amp6);
			break;
		default:
			volume.setImageResource(R.drawable.amp7);
			break;
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		mApp = GKApp.getInstance();
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		// A recording still running from before the pause is stopped before its meter is replaced.
		if (mSensor != null)
			mSensor.cancel();
		// A fresh meter is created on every resume.
		mSensor = new SoundMeter();
		PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);//获取电源管理系统服务的实例
		// A screen-bright wake lock keeps the screen on while the conversation is open; onPause
		// releases it.
		wakeLock = pm.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK
				| PowerManager.ON_AFTER_RELEASE, "DPA");
		wakeLock.acquire();
		TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        tm.listen(listener, android.telephony.PhoneStateListener.LISTEN_CALL_STATE);//监听器对电话的状态进行监听
		resetVoicePop();
		// The first poll runs 30 s after resume, and autoRefresh keeps reposting itself after
		// that.
		mHandler.postDelayed(autoRefresh, 30000);
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		switch (id) {
		case R.id.consult_cancel: // 放弃问诊
			if (commonDlg != null && commonDlg.isShowing())
				commonDlg.dismiss();
			commonDlg = new CommonDialog(context, CommonDialog.OPERATE.CANCEL,
					getString(R.string.consult_to_cancel), this, mController);
			commonDlg.show();
			break;
		case R.id.consult_finish: // 完成问诊
			if (commonDlg != null && commonDlg.isShowing())
				commonDlg.dismiss();
			commonDlg = new CommonDialog(context, CommonDialog.OPERATE.FINISH,
					getString(R.string.consult_to_finish), this, mController);
			commonDlg.show();
			break;
		case R.id.consult_arbitrate: // 仲裁
			arbitrateConsult();
			break;
		case R.id.consult_pay: // 支付
			MobclickAgent.onEvent(context, "onclick_pay");
			getPayParam();
			break;
		case R.id.consult_voice_btn:
			hideInputSoftKey(mEditInput);
			// The voice popup toggles only when nothing is being sent or recorded.
			if (!isSending&&!isRecording) {
				if (!mVoicePop.isShown()) {
					mVoicePop.setVisibility(View.VISIBLE);
				} else {
					mVoicePop.setVisibility(View.GONE);
				}
			}
			break;
		case R.id.consult_image_btn:
			hideInputSoftKey(mEditInput);
			if (!isSending) {
				mViewMask.setVisibility(View.VISIBLE);
				View view = LayoutInflater.from(context).inflate(
						R.layout.item_define, null);
				// A new popup is built on every tap, full width and 2/5 of the screen tall; its
				// three buttons come back to this onClick as btn_01, btn_02 and btn_03.
				imagePop = new PopupWindow(view);
				imagePop.setWidth(screenWidth);
				imagePop.setHeight(screenHeight * 2 / 5);
				imagePop.setAnimationStyle(R.style.PopupAnimation);
				imagePop.setOutsideTouchable(true);
				imagePop.setBackgroundDrawable(new BitmapDrawable());
				TextView imgCapture = (TextView) view.findViewById(R.id.btn_01);
				imgCapture.setOnClickListener(this);
				TextView imgAlbum = (TextView) view.findViewById(R.id.btn_02);
				imgAlbum.setOnClickListener(this);
				TextView imgCancel = (TextView) view.findViewById(R.id.btn_03);
				imgCancel.setOnClickListener(this);
				imagePop.showAtLocation(mainView, Gravity.BOTTOM, 0, 0);
			}
			break;
		case R.id.consult_send_btn:
			if (!isSending) {
				String s = mEditInput.getText().toString();
				// Empty text is not sent, and taps are ignored while a send is in progress.
				if (!TextUtils.isEmpty(s)) {
					sendFile(1, s, "");
				}
			}
			break;
		case R.id.btn_01:
			if (null != imagePop)
				imagePop.dismiss();
			mViewMask.setVisibility(View.GONE);
			String imgTitle = "";
			Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			SimpleDateFormat timeStampFormat = new SimpleDateFormat(
					"yyyy-MM-dd HH:mm");
			imgTitle = timeStampFormat.format(new Date());
			// A MediaStore row is inserted first to get a URI for the camera to write into. Its
			// string is saved through ConfigUtil and read back in onActivityResult.
			values = new ContentValues();
			values.put(MediaStore.Images.Media.TITLE, imgTitle);
			try {
				photoFromCamaraUri = context.getContentResolver().insert(
						MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
				ConfigUtil.saveCamaraUri(context, photoFromCamaraUri.toString());
				intent.putExtra(MediaStore.EXTRA_OUTPUT, photoFromCamaraUri);
				context.startActivityForResult(intent, CAMERA_WITH_DATA);
			} catch (Exception e) {
				// A failed insert, such as one without external storage, ends here with a toast.
				Toast.makeText(context, R.string.dlg_no_sdcard, Toast.LENGTH_SHORT).show();
			}

			break;
		case R.id.btn_02:
			if (null != imagePop)
				imagePop.dismiss();
			mViewMask.setVisibility(View.GONE);
			Intent innerIntent = new Intent(Intent.ACTION_GET_CONTENT); // "android.intent.action.GET_CONTENT"
			innerIntent.setType("image/*");
			innerIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			Intent wrapperIntent = Intent.createChooser(innerIntent, null);
			context.startActivityForResult(wrapperIntent,
					PHOTO_PICKED_WITH_DATA);
			break;
		case R.id.btn_03:
			if (null != imagePop && imagePop.isShowing()) {
				imagePop.dismiss();
			}
			mViewMask.setVisibility(View.GONE);
			break;
		case R.id.btn_left:
			finish();
			break;
		case R.id.voice_btn_cancel:
			if (mVoicePop.isShown()) {
				mVoicePop.setVisibility(View.GONE);
			}
			resetVoicePop();
			break;
		case R.id.voice_btn_start:// 开始，停止 发送录音
			if (!isRecording) {
				startVoiceT = System.currentTimeMillis();
				// The file name is the start time in milliseconds plus .amr; the same name later
				// builds the upload path.
				voiceName = startVoiceT + ".amr";
				start(voiceName);
				String s = getString(R.string.consult_voice_left);
				// Shows 60 and leaves timeLeft at 59 before the first countdown tick, one second
				// later.
				s += (timeLeft--) + "秒";
				mLeft.setText(s);
				isRecording = true;
				mHandler.postDelayed(updateTimeTask, 1000);
			} else {
				
				if(!isPause){
					stop();
					btn_start.setText(R.string.consult_start_label);
					isRecording = false;
				}
				
				voiceLength = mSensor.getRecordSize();
				// A recording of size 1 or less is discarded with a too-short toast. A larger one
				// switches the popup to its sending view and is uploaded as type 3.
				if (voiceLength <= 1) {
					resetVoicePop();
					GKToast.showToast(context, R.string.voice_too_short,
							Toast.LENGTH_SHORT);
				} else {

					mLayoutRcding.setVisibility(View.GONE);
					mLayoutSending.setVisibility(View.VISIBLE);
					sendFile(3, null,
							"/mnt/sdcard/gk/voice/local/" + voiceName);
				}
			}
			break;
		}
	}

	@Override
	protected void onActivityResult(int request_code, int resultCode,
			Intent data) {
		super.onActivityResult(request_code, resultCode, data);

		switch (request_code) {
		case PHOTO_PICKED_WITH_DATA:
			if (data != null) {
				Uri originalUri = data.getData();
				try {
					String[] proj = { MediaStore.Images.Media.DATA };
					// The gallery URI is resolved to a file path through the DATA column; if the
					// lookup throws, the error is swallowed and imagePath keeps its old value.
					Cursor cursor = context.managedQuery(originalUri, proj,
							null, null, null);
					int column_index = cursor
							.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
					cursor.moveToFirst();
					imagePath = cursor.getString(column_index);
					Log.i(TAG, "imagePath==============" + imagePath);
					if (imagePath == null || imagePath.equals("")) {
						Toast.makeText(context, R.string.dlg_get_pic_err, Toast.LENGTH_SHORT)
						.show();
					} else {

						showImage();
					}
				} catch (Exception e) {

				}

			}
			break;
		case CAMERA_WITH_DATA:
			// The capture URI is read back from ConfigUtil, not from the field.
			photoFromCamaraUri = Uri.parse(ConfigUtil.getCamaraUri(context));
			imagePath = getRealPathFromURI(photoFromCamaraUri,
					context.getContentResolver());
			if (null == imagePath || imagePath.trim().equals("")) {
				Toast.makeText(context, R.string.dlg_get_pic_err, Toast.LENGTH_SHORT).show();

			} else {
				Log.i(TAG, "imagePath==============" + imagePath);
				File f = new File(imagePath);
				// A zero-length file means no photo was written, so the placeholder MediaStore row
				// is deleted; otherwise the preview opens.
				if (f.length() == 0)
					context.getContentResolver().delete(photoFromCamaraUri,
							null, null);
				else
					showImage();

			}
			break;
		case SEND_PHOTO_RESULT:
			// ShowImageActivity returns the sent item as a serializable bean. It is appended and
			// becomes firstid, like the other sends.
			if (imagePath != null && !imagePath.equals("") && data != null) {
				ConsultDetailItemBean item = (ConsultDetailItemBean) data
						.getSerializableExtra("bean");
				if (item != null) {
					firstid = item.id;
					mDataList.add(item);
					mAdapter.setList(mDataList);
					mListView.setAdapter(mAdapter);
					mListView.setSelection(mDataList.size());
					mAdapter.notifyDataSetChanged();
				}
			}
			break;
		case PAY_RESULT: {// 在线咨询支付流程
			// This result and the two below are applied only when data is present and resultCode
			// is not RESULT_OK.
			if (null != data && resultCode != RESULT_OK) {
				state = data.getIntExtra("state", 0);
				// 按钮添加及显示问题
				refreshView();
			}
			break;
		}
		case ARBITRATE_RESULT: {// 仲裁
			if (null != data && resultCode != RESULT_OK) {
				if (commonDlg != null && commonDlg.isShowing())
					commonDlg.dismiss();
				reason = data.getStringExtra("reason");
				state = data.getIntExtra("state", 0);
				arbitratetime = data.getStringExtra("arbitratetime");
				// Only state 5 updates the cached case and the footer, and then hides the action
				// bar and the input toolbar.
				if (state == 5) {
					ConsultCaseBean bean = mAdapter.getMcase();
					bean.status = state;
					bean.arbitrationtime = arbitratetime;
					bean.arbitrationreason = reason;
					addFoot(bean);
					mAdapter.setMcase(bean);
					mListView.setAdapter(mAdapter);
					mListView.setSelection(mDataList.size());
					mAdapter.setList(mDataList);
					mAdapter.notifyDataSetChanged();
					mStateContainer.setVisibility(View.GONE);
					mToolContainer.setVisibility(View.GONE);
				}
			}
			break;
		}
		case COMMENT_RESULT: {// 评论
			if (null != data && resultCode != RESULT_OK) {
				if (commonDlg != null && commonDlg.isShowing())
					commonDlg.dismiss();
				comcontent = data.getStringExtra("comcontent");
				comscore = data.getIntExtra("comscore", 0);
				state = data.getIntExtra("state", 0);
				commenttime = data.getStringExtra("commenttime");
				// The cached case is marked as commented, so addFoot shows the stored rating
				// instead of the rate button.
				ConsultCaseBean bean = mAdapter.getMcase();
				bean.comcontent = comcontent;
				bean.comtime = commenttime;
				bean.comscore = comscore;
				bean.comment = true;
				addFoot(bean);
				mAdapter.setMcase(bean);
				mListView.setAdapter(mAdapter);
				mListView.setSelection(mDataList.size());
				mAdapter.setList(mDataList);
				mAdapter.notifyDataSetChanged();
				mStateContainer.setVisibility(View.GONE);
				mToolContainer.setVisibility(View.GONE);
			}
			break;
		}
		}
	}

	private void showImage() {

		// Opens the preview with the path, source local and this case; the item it sends comes
		// back under SEND_PHOTO_RESULT.
		Intent showIntent = new Intent(context, ShowImageActivity.class);
		showIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		showIntent.putExtra("imagePath", imagePath);
		showIntent.putExtra("from", "local");
		showIntent.putExtra("caseid", caseid);
		context.startActivityForResult(showIntent, SEND_PHOTO_RESULT);
	}

	public String getRealPathFromURI(Uri uri, ContentResolver contentresolver) {
		// Returns the path in the DATA column, or an empty string if the query or the lookup
		// fails.
		String s = "";
		try {
			String[] proj = { MediaStore.Images.Media.DATA };
			Cursor cursor = contentresolver.query(uri, proj, null, null, null);
			int column_index = cursor
					.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
			cursor.moveToFirst();
			s = cursor.getString(column_index);
			cursor.close();

		} catch (Exception e) {

		}
		return s;
	}

	/**
	 * 发送文字、声音、图片
	 * 
	 * @param type
	 * @param content
	 * @param path
	 */
	private void sendFile(int type, String content, String path) {
		// type and path are kept in fields because the send_file_code reply uses them to build the
		// local item. Passing this as the listener routes upload progress to transferred.
		itemType = type;
		this.path = path;
		isSending = true;
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("caseid", caseid + ""));
		params.add(new BasicNameValuePair("itemtype", type + ""));
		// Type 1 sends its text as content and type 3 adds voicelength; any other type sends only
		// the file at path.
		if (type == 1)
			params.add(new BasicNameValuePair("content", content));
		if (type == 3)
			params.add(new BasicNameValuePair("voicelength", voiceLength + ""));
		mController.execute(new UIAsnTask(mHandler, params, path,
				BaseHandlerUI.send_file_code,this));
	}

	/**
	 * Asks the server for signed order parameters; the reply arrives as message getalipay_params_code and is passed
	 * to payOrder.
	 */
	private void getPayParam() {
		showProgressDialog(getString(R.string.consult_get_order_loading));
		Map<String, String> map = new HashMap<String, String>();
		map.put("service", "alipay");
		map.put("operation", "getalipayparams");
		map.put("casetype", "1");
		map.put("caseid", caseid + "");
		map.put("token", GKApp.getInstance().getToken());
		mController.execute(new UIAsnTask(mHandler, map, BaseHandlerUI.getalipay_params_code));

	}

	private void payOrder(final String orderInfo) {
		// alipay.pay runs on a new thread so the main thread is not blocked. Its result reaches
		// mHandler as what 2, or as what 3 if it throws.
		Thread payThread = new Thread() {
			public void run() {
				// 构造AliPay对象
				// 调用pay方法进行支付
				AliPay alipay = new AliPay(context, mHandler);
				Message m = mHandler.obtainMessage();
				try {
					String result = alipay.pay(orderInfo);
					m.what = 2;
					m.obj = result;
					mHandler.sendMessage(m);
				} catch (Exception e) {
					m.what = 3;
					mHandler.sendMessage(m);
				}

			}
		};
		payThread.start();
	}

	private void arbitrateConsult() {
		// Opens the arbitration screen for this case; the outcome comes back under
		// ARBITRATE_RESULT.
		Intent i = new Intent();
		i.setClass(context, ConsultArbitrateActivity.class);
		i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		i.putExtra("caseid", caseid);
		startActivityForResult(i, ARBITRATE_RESULT);
	}

	/**
	 * 评价咨询
	 */
	private void commentConsult() {
		// The rating, text and time come back under COMMENT_RESULT.
		Intent i = new Intent();
		i.setClass(context, CommentActivity.class);
		i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		i.putExtra("caseid", caseid);
		i.putExtra("from", "consult");
		startActivityForResult(i, COMMENT_RESULT);
	}

	@Override
	public void onFinish(CommonDialog.OPERATE operate, boolean result, String msg) {
		// Called by CommonDialog after its request; msg is used as the finish time for cancel and
		// cancel-arbitration.
		switch (operate) {
		case CANCEL:
			ConsultCaseBean bean = mAdapter.getMcase();
			// A cancel sets status 2 on the cached case, redraws the footer, and hides the action
			// bar and the input toolbar.
			bean.status = 2;
			bean.comment = false;
			bean.finishtime = msg;
			addFoot(bean);
			mAdapter.setMcase(bean);
			mListView.setAdapter(mAdapter);
			mListView.setSelection(mDataList.size());
			mAdapter.setList(mDataList);
			mAdapter.notifyDataSetChanged();
			mStateContainer.setVisibility(View.GONE);
			mToolContainer.setVisibility(View.GONE);
			break;
		case FINISH:
			if (result) {
				GKToast.showToast(context, R.string.consult_operation_success,
						Toast.LENGTH_SHORT);
				// The activity closes 300 ms later through mFinishTask.
				mHandler.postDelayed(mFinishTask, 300);
			} else {
				GKToast.showToast(context, R.string.consult_operation_fail,
						Toast.LENGTH_SHORT);
			}
			break;
		case CANCEL_ARBITRATE:
			bean = mAdapter.getMcase();
			// Status 7 redraws the footer as a cancelled arbitration.
			bean.status = 7;
			bean.comment = false;
			bean.finishtime = msg;
			addFoot(bean);
			mAdapter.setMcase(bean);
			mListView.setAdapter(mAdapter);
			mListView.setSelection(mDataList.size());
			mAdapter.setList(mDataList);
			mAdapter.notifyDataSetChanged();
			mStateContainer.setVisibility(View.GONE);
			mToolContainer.setVisibility(View.GONE);
			break;
		default:
			break;
		}
	}

	@Override
	public void onRefresh() {
		// A pull-down waits 500 ms and then loads the page older than lastid; while lastid is
		// still 0, no request is made.
		mHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				if (lastid == 0) {

				} else {
					loadData(false);
				}
			}
		}, 500);
	}

	private void onLoad() {
		// Stops both pull indicators and records the refresh time.
		mListView.stopRefresh();
		mListView.stopLoadMore();
		mListView.setRefreshTime(ConfigUtil.getNowTime());
	}

	@Override
	public void onLoadMore() {
		// A pull-up waits 500 ms and then polls for newer items while firstid is not negative.
		mHandler.postDelayed(new Runnable() {
			@Override
			public void run() {

				if (firstid < 0) {

				} else {
					loadMoreData();
				}
			}
		}, 500);
	}

	@Override
	public void transferred(long transfered, long total) {
		// Posts each progress update to mHandler so the bar is updated on the main thread. The
		// percent is 100*num/total, so 512 of 2048 gives 25. Once num reaches total the bar shows
		// 99, and a total of 0 also ends there without dividing.
		final long num = transfered;
		final long totalsize = total;
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				if (num >= totalsize) {
					mProgressBar.setProgressNotInUiThread(99);
				} else {
					mProgressBar.setProgressNotInUiThread((int) (100 * num / totalsize));
				}
			}
		});
	};
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		
		// Back first closes the image popup, also resetting the voice state, or cancels an active
		// recording. In both cases the key is consumed and the activity stays open.
		if(keyCode == KeyEvent.KEYCODE_BACK 
				&& event.getAction() == KeyEvent.ACTION_DOWN)
		{
			if(imagePop!=null&&imagePop.isShowing()){
				imagePop.dismiss();
				mViewMask.setVisibility(View.GONE);
				resetVoicePop();
				return true;
			}else if(isRecording){
				resetVoicePop();
				return true;
			}
		}
		return super.onKeyDown(keyCode, event);
	}

}
