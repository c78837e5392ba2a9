/*
 * Collects a patient's details for a phone consultation with the doctor passed in the launching
 * intent, and submits them with any attached photos. onCreate fills the doctor header, then
 * requests the user's profile; getpersonalinfo_mHandler uses the reply to prefill gender and
 * phone. Photos come from the camera or a picker through onActivityResult, are compressed into new
 * files, and are tracked in two places: path_list, whose order gives each thumbnail's position
 * tag, and hashMap, which maps a path to its thumbnail. createUserPhone validates the form and
 * sends it with path_list; mHandler routes that reply to the case detail screen and also fills the
 * lazily built delivery-info dialog.
 */
package com.gk.topdoc.user.ui;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.gk.topdoc.user.R;
import com.gk.topdoc.user.app.GKApp;
import com.gk.topdoc.user.http.BaseHandlerUI;
import com.gk.topdoc.user.http.UIAsnTask;
import com.gk.topdoc.user.http.UIAsnTaskChild;
import com.gk.topdoc.user.http.beans.CreateUserPhoneBean;
import com.gk.topdoc.user.http.beans.GetpersonalinfoResultBean;
import com.gk.topdoc.user.http.beans.detail.DoctorInfoBean;
import com.gk.topdoc.user.http.beans.detail.ExpressBean;
import com.gk.topdoc.user.ui.widget.dlg.CustomDlg;
import com.gk.topdoc.user.utils.BitmapUtil;
import com.gk.topdoc.user.utils.ConfigUtil;
import com.gk.topdoc.user.utils.GKToast;
import com.gk.topdoc.user.utils.ImageManager;
import com.gk.topdoc.user.utils.syncImage.ImageLoader;

import java.io.File;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * 填写电话预约信息
 *
 */
public class CompleteTelProfileActivity extends BaseActivity {

	/**
	 * Request codes that onActivityResult switches on: the picker uses this one and the camera
	 * uses CAMERA_WITH_DATA, so the two values must stay distinct.
	 */
	private final static int PHOTO_PICKED_WITH_DATA = 3022;
	private Button btn_left, btn_right;
	private TextView title_txt;

	/* 医生基本信息 */
	private DoctorInfoBean doctor;
	private ImageView doc_pic;
	private TextView doc_name, address, fee_01, fee_02;
	private Spinner sex_spinner;

	/* 输入信息 */
	private EditText name_edit, age_edit, phone_edit, dis_info_edit, remark_edit;
	private Button add_pic, submit_btn;
	private CheckBox check;
	/**
	 * Snapshots of the form fields, read again from the views on every submit attempt.
	 */
	private String name, age, phonenum, illness, request;
	/**
	 * 1 when the courier box is checked at submit time, else 0; it is sent as text.
	 */
	private int hascourier;
	/**
	 * Doctor id as text, set from the intent extra in onCreate and sent with both the
	 * delivery-info and submit requests.
	 */
	private String docid = "";
	private CustomDlg photoSourceDlg;
	private LinearLayout selectedImageLayout;
	private HorizontalScrollView scrollview;

	/**
	 * Gender code sent on submit: spinner position plus one, so 男 is 1 and 女 is 2; it starts at 1
	 * to match the first spinner entry.
	 */
	private int gender = 1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent intent = getIntent();
		if (intent != null) {
			doctor = (DoctorInfoBean) intent.getSerializableExtra("doctor");
			// The doctor extra is the sole source of the header fields below and of docid.
			docid = doctor.id + "";
		}

		// Empties the temporary image directory under external storage before any photo is added;
		// onDestroy clears the same directory again.
		BitmapUtil.RecursionDeleteFile(new File(Environment
				.getExternalStorageDirectory().getPath() + "/gk/temp/"));

		// A third of the display width by 100 pixels, e.g. 360 wide on a 1080-pixel screen.
		LP_TT = new LinearLayout.LayoutParams(ConfigUtil.getDisplayW(context)/3, 100);

		setContentView(R.layout.a_complete_phone_file);
		title_txt = (TextView) findViewById(R.id.title_txt);
		title_txt.setText("填写电话预约信息");

		btn_left = (Button) findViewById(R.id.btn_left);
		btn_left.setOnClickListener(onClickEvent);
		btn_right = (Button) findViewById(R.id.btn_right);
		btn_right.setVisibility(View.GONE);

		doc_pic = (ImageView) findViewById(R.id.doc_pic);
		
		// Thumbnail address for the doctor's head picture, keyed by doctor.headpic; ImageLoader
		// loads it into doc_pic asynchronously.
		String path = "https://host.example/file?service=userfile&operation=getheadpicture&thumbnail=1&name=" + doctor.headpic;
		ImageLoader.getInstance(context).addTask(path, doc_pic, 3);

		doc_name = (TextView) findViewById(R.id.doc_name);
		doc_name.setText(doctor.name + "（" + doctor.title + "/"
				+ doctor.department + "）");

		address = (TextView) findViewById(R.id.address);
		address.setText(doctor.hospitalname);

		fee_01 = (TextView) findViewById(R.id.fee_01);
		// DecimalFormat("0") drops the fraction before parsing, so a phoneprice of 30.0 shows as
		// ￥30.
		fee_01.setText("￥"+Integer.parseInt(new DecimalFormat("0").format(doctor.phoneprice)));
		fee_02 = (TextView) findViewById(R.id.fee_02);
		fee_02.setText("/" + doctor.talklength + "分钟");

		name_edit = (EditText) findViewById(R.id.name);
		age_edit = (EditText) findViewById(R.id.age);
		phone_edit = (EditText) findViewById(R.id.phone);
		dis_info_edit = (EditText) findViewById(R.id.dis_info);
		remark_edit = (EditText) findViewById(R.id.remark);

		sex_spinner = (Spinner) findViewById(R.id.sex_spinner);

		add_pic = (Button) findViewById(R.id.add_pic);
		add_pic.setOnClickListener(onClickEvent);
		submit_btn = (Button) findViewById(R.id.submit_btn);
		submit_btn.setOnClickListener(onClickEvent);
		check = (CheckBox) findViewById(R.id.check);

		// The spinner's two entries come from sex_type, so positions 0 and 1 map to gender 1 and 2
		// in SpinnerSelectedListener.
		sex_adapter = new ArrayAdapter<String>(this,
				R.layout.item_simple_spinner_dropdown, sex_type);
		sex_adapter
				.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		sex_spinner.setAdapter(sex_adapter);
		sex_spinner.setOnItemSelectedListener(new SpinnerSelectedListener());

		selectedImageLayout = (LinearLayout) findViewById(R.id.selected_image_layout);

		scrollview = (HorizontalScrollView) findViewById(R.id.scrollview);

		// The dialog is dismissed in getpersonalinfo_mHandler's TASK_NOTIFY_RETURN_DATA case, whether
		// the call succeeds or fails.
		showProgressDialog(getString(R.string.dlg_loading));
		getProfile();
		
		findViewById(R.id.what_express).setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The dialog and its views are built on the first tap only and then reused; later
				// taps only reload data and show it, so the panels keep whatever visibility the
				// last reply set.
				if (expressPop == null) {
					expressPop = new Dialog(context);
					View view = LayoutInflater.from(context).inflate(R.layout.item_what_express, null);
					expressPop.requestWindowFeature(Window.FEATURE_NO_TITLE);
					expressPop.setContentView(view);
					expLoad = (LinearLayout) view.findViewById(R.id.express_loading);
					// Starts on the loading panel; mHandler swaps to the finished panel when the
					// delivery info arrives.
					expLoad.setVisibility(View.VISIBLE);
					expFinish = (LinearLayout) view.findViewById(R.id.express_finish);
					expFinish.setVisibility(View.GONE);
					expAddr = (TextView) view.findViewById(R.id.express_send_addr);
					expName = (TextView) view.findViewById(R.id.express_send_name);
					expPhone = (TextView) view.findViewById(R.id.express_send_phone);
					expZip = (TextView) view.findViewById(R.id.express_send_zip);
					view.findViewById(R.id.express_btn_close).setOnClickListener(new OnClickListener() {
						
						@Override
						public void onClick(View v) {
							if (expressPop != null) expressPop.dismiss();
						}
					});
					expressPop.setCanceledOnTouchOutside(true);
				}
				// The request is sent before show(), and its reply fills the text views found
				// above.
				loadData();
				expressPop.show();
			}
		});
	}
	
	private void loadData()
	{
		Map<String, String> map = new HashMap<String, String>();
		map.put("service", "userphone");
		map.put("operation", "getdeliveryinfo");
		map.put("docid", docid + "");
		map.put("token", GKApp.getInstance().getToken());
		// The reply arrives as msg.what getdoc_express_info_code in mHandler.
		mController.execute(new UIAsnTask(mHandler, map, BaseHandlerUI.getdoc_express_info_code));
	}

	private static final String[] sex_type = { "男", "女" };
	private ArrayAdapter<String> sex_adapter;

	/**
	 * Paths of the compressed images in the order added; an image's index here is its thumbnail's
	 * position tag, and the whole list is sent as attachments on submit.
	 */
	private ArrayList<String> path_list = new ArrayList<String>();
	/**
	 * Maps each image path to its thumbnail view, used to reject duplicates and to find the view
	 * to remove.
	 */
	private HashMap<String, ImageView> hashMap = new HashMap<String, ImageView>();

	class SpinnerSelectedListener implements OnItemSelectedListener {
		public void onItemSelected(AdapterView<?> parent, View view,
				int position, long id) {
			try {
				// Any failure here, such as a null view, is swallowed and leaves gender unchanged.
				TextView tv = (TextView) view;
				tv.setTextColor(getResources().getColor(R.color.black));
				// e.g. choosing 女 at position 1 gives gender 2.
				gender = position + 1;
			} catch (Exception e) {
			}
		}

		public void onNothingSelected(AdapterView<?> parent) {
		}
	}

	/**
	 * Opens the preview screen at the tapped position over the full path_list, marked as local
	 * files.
	 */
	AdapterView.OnItemClickListener mOnItemClickListener = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			Intent intent = new Intent(context, PreviewActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			intent.putStringArrayListExtra("paths", path_list);
			intent.putExtra("isLocal", true);
			intent.putExtra("position", position);
			startActivity(intent);
		}
	};

	/**
	 * Inflates a 130-pixel thumbnail for each path already in path_list and records it in hashMap;
	 * unlike onActivityResult it sets no position tag and no long-click handler.
	 */
	private void initSelectImage() {
		if (path_list != null && path_list.size() > 0) {

			for (String path : path_list) {
				ImageView imageView = (ImageView) LayoutInflater.from(context)
						.inflate(R.layout.item_choose_imageview,
								selectedImageLayout, false);
				selectedImageLayout.addView(imageView);
				hashMap.put(path, imageView);

				ImageManager.from(context).displayImage(imageView, path,
						R.drawable.camera_default, 130, 130);

				imageView.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {

					}
				});
			}
		}

	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	private Handler getpersonalinfo_mHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			/* 网络请求返回处理 */
			case BaseHandlerUI.TASK_NOTIFY_RETURN_DATA:
				// TASK_NOTIFY_RETURN_DATA carries the getpersonalinfo reply, whose bean prefills
				// gender and phone.
				dismissProgressDialog();
				if (msg.obj != null) {
					try {
						// The cast and field reads sit inside the try, so an unexpected reply type
						// or a missing userinfo is only logged.
						GetpersonalinfoResultBean bean = (GetpersonalinfoResultBean) msg.obj;
						if (bean.errorcode == 0) {
							// Profile gender 2 selects position 1 (女) and any other value selects
							// position 0; the spinner listener then sets gender from that
							// position.
							if (bean.mUserinfoBean.gender == 2) {
								sex_spinner.setSelection(1);
							} else {
								sex_spinner.setSelection(0);
							}

							// A null phonenum leaves the field empty.
							phone_edit.setText(bean.mUserinfoBean.phonenum);
						} else {
							GKToast.showToast(context, bean.errormsg, Toast.LENGTH_SHORT);
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				} else {
					// A null reply object means the request produced no data.
					GKToast.showToast(context, R.string.dlg_get_msg_failed, Toast.LENGTH_SHORT);
				}
				break;
			default:
				break;
			}
		}
	};

	/**
	 * Sends only service and operation, with no user id; the reply comes to
	 * getpersonalinfo_mHandler.
	 */
	private void getProfile() {
		Map<String, String> map = new HashMap<String, String>();
		map.put("service", "userpersonal");
		map.put("operation", "getpersonalinfo");
		mController.execute(new UIAsnTaskChild(getpersonalinfo_mHandler, map,
				BaseHandlerUI.getpersonalinfo_code));
	}

	private void createUserPhone() {
		name = name_edit.getText().toString().trim();
		age = age_edit.getText().toString().trim();
		phonenum = phone_edit.getText().toString().trim();
		illness = dis_info_edit.getText().toString().trim();
		if (check.isChecked()) {
			hascourier = 1;
		} else {
			hascourier = 0;
		}
		request = remark_edit.getText().toString().trim();

		// Name, age, phone and illness are all required; the remark may be empty.
		if (name.equals("") || age.equals("") || phonenum.equals("")
				|| illness.equals("")) {
			GKToast.showToast(context, R.string.dlg_info_not_complete, Toast.LENGTH_SHORT);
			return;
		}
		// Phone format is judged by ConfigUtil.isMobileNO, and a failure stops before the age
		// check.
		if (!ConfigUtil.isMobileNO(phonenum)) {
			GKToast.showToast(context, R.string.dlg_phone_num_err, Toast.LENGTH_SHORT);
			return;
		}
		// A leading zero rejects "0" and padded values like "05"; more than three digits is over
		// 120 and is rejected before Integer.valueOf, which throws on values beyond int range.
		if (age.startsWith("0") || age.length() > 3 || Integer.valueOf(age) > 120) {
			GKToast.showToast(context, R.string.dlg_age_err, Toast.LENGTH_SHORT);
			return;
		}

		// The progress dialog is dismissed in mHandler's TASK_NOTIFY_RETURN_DATA case.
		showProgressDialog(getString(R.string.dlg_submit_now));
		Map<String, String> map = new HashMap<String, String>();
		map.put("name", name);
		// Numeric fields are sent as text, e.g. gender 2 becomes "2".
		map.put("gender", gender + "");
		map.put("age", age);
		map.put("phonenum", phonenum);
		map.put("docid", docid);
		map.put("illness", illness);
		map.put("request", request);
		map.put("hascourier", hascourier + "");
		// path_list is passed with the form fields so the images are uploaded with the request;
		// create_userphone_code replies under this handler's TASK_NOTIFY_RETURN_DATA case.
		mController.execute(new UIAsnTaskChild(mHandler, map, BaseHandlerUI.create_userphone_code, path_list));
	}

	/**
	 * Shared by the submit request, which reports as TASK_NOTIFY_RETURN_DATA, and the delivery-info
	 * request, which reports as getdoc_express_info_code; only the former dismisses the progress
	 * dialog.
	 */
	private Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case BaseHandlerUI.TASK_NOTIFY_RETURN_DATA:
				dismissProgressDialog();
				if (msg.obj != null) {
					try {
						CreateUserPhoneBean caseBean = (CreateUserPhoneBean) msg.obj;
						// On errorcode 0 the new case id opens its detail screen; otherwise the
						// server's message is shown.
						if (caseBean.errorcode == 0) {
							// 跳转新的界面

							gotoCaseDetail(caseBean.id);
						} else {
							GKToast.showToast(context, caseBean.errormsg, Toast.LENGTH_SHORT);
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				break;
			case BaseHandlerUI.getdoc_express_info_code:
				if (msg.obj != null) {
					try {
						ExpressBean mExpressBean = (ExpressBean) msg.obj;
						if (mExpressBean.errorcode == 0) {
							// Hides the loading panel and shows the finished panel; each line is
							// filled through a format string resource with the matching field.
							expLoad.setVisibility(View.GONE);
							expFinish.setVisibility(View.VISIBLE);
							expAddr.setText(getString(R.string.label_send_addr, mExpressBean.sendAddr));
							expName.setText(getString(R.string.label_send_name, mExpressBean.sendName));
							expPhone.setText(getString(R.string.label_send_phone, mExpressBean.sendPhone));
							expZip.setText(getString(R.string.label_send_zip, mExpressBean.sendZip));
						} else {
							GKToast.showToast(context, mExpressBean.errormsg, Toast.LENGTH_SHORT);
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				break;
			}
		}
	};
	/**
	 * Content URI of the row inserted for the latest camera shot; it is also saved through
	 * ConfigUtil, and onActivityResult reads it back from there.
	 */
	private Uri photoFromCamaraUri = null;

	/**
	 * Opens the phone case detail for caseid with from_compl set to true; CLEAR_TOP closes
	 * activities above an existing instance of that screen.
	 */
	private void gotoCaseDetail(int caseid) {
		Intent i = new Intent();
		i.setClass(context, PhoneCaseDetailActivity.class);
		i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		i.putExtra("caseid", caseid);
		i.putExtra("from_compl", true);
		startActivity(i);
	}

	OnClickListener onClickEvent = new OnClickListener() {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.btn_left:
				finish();
				break;

			case R.id.add_pic:
				// Below 10 images the photo-source dialog opens, so a 10th image can still be
				// added; at 10 a toast refuses.
				if (path_list.size() < 10) {
					// The dialog reports its buttons btn_01, btn_02 and btn_03 back to this same
					// listener, which handles them below.
					photoSourceDlg = new CustomDlg(context,
							R.style.MyDialog, CustomDlg.DEFINE,
							onClickEvent);
					photoSourceDlg.show();
				} else {
					Toast.makeText(context, "最多添加10张图片", Toast.LENGTH_SHORT).show();
				}
				break;
			/* 调起系统相机拍照 */
			case R.id.btn_01:
				photoSourceDlg.dismiss();
				Intent intentFromCapture = new Intent(
						MediaStore.ACTION_IMAGE_CAPTURE);
				intentFromCapture.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

				// The minute-level timestamp only titles the MediaStore row.
				SimpleDateFormat timeStampFormat = new SimpleDateFormat(
						"yyyy-MM-dd HH:mm");
				String filename = timeStampFormat.format(new Date());
				values = new ContentValues();
				values.put(MediaStore.Images.Media.TITLE, filename);
				try {
					// Inserting a row into external images gives a URI for the camera to write
					// into; any exception from the insert or the following calls shows the
					// no-SD-card toast.
					photoFromCamaraUri = context
							.getContentResolver()
							.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
									values);
					// Persisted so that onActivityResult reads the URI from ConfigUtil rather than
					// from the field.
					ConfigUtil.saveCamaraUri(context, photoFromCamaraUri.toString());
					intentFromCapture.putExtra(MediaStore.EXTRA_OUTPUT,
							photoFromCamaraUri);
					context.startActivityForResult(intentFromCapture,
							CAMERA_WITH_DATA);
				} catch (Exception e) {
					Toast.makeText(context, R.string.dlg_no_sdcard,
							Toast.LENGTH_SHORT).show();
				}
				break;
			/* 调起系统相机的相册 */
			case R.id.btn_02:
				photoSourceDlg.dismiss();
				Intent innerIntent = new Intent(Intent.ACTION_GET_CONTENT);
				innerIntent.setType("image/*");
				innerIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				// Wraps the image picker in a chooser with no title.
				Intent wrapperIntent = Intent.createChooser(innerIntent, null);
				context.startActivityForResult(wrapperIntent,
						PHOTO_PICKED_WITH_DATA);
				break;
			case R.id.btn_03:
				photoSourceDlg.dismiss();
				break;
			case R.id.submit_btn:
				createUserPhone();
				break;
			}
		}
	};

	/**
	 * Holds the title of the latest camera row; path holds the source file chosen in
	 * onActivityResult before compression.
	 */
	private ContentValues values;
	private String path = "";
	private final static int CAMERA_WITH_DATA = 3023;

	@SuppressLint("NewApi")
	@Override
	protected void onActivityResult(int request_code, int resultCode,
			Intent data) {
		super.onActivityResult(request_code, resultCode, data);
		pic_count++;
		switch (request_code) {
		case CAMERA_WITH_DATA:
			// The camera URI is read back from ConfigUtil, where the btn_01 case stored it.
			photoFromCamaraUri = Uri.parse(ConfigUtil.getCamaraUri(context));
			path = getRealPathFromURI(photoFromCamaraUri,
					context.getContentResolver());
			if (path == null || path.trim().equals("")) {
				Toast.makeText(context, R.string.dlg_get_pic_err,
						Toast.LENGTH_SHORT).show();
				return;
			}
			File file = new File(path);
			// A zero-length file means no picture was written, so the empty MediaStore row is
			// deleted and nothing is added.
			if (file.length() == 0) {
				context.getContentResolver().delete(photoFromCamaraUri, null,
						null);
				return;
			}
			break;
		case PHOTO_PICKED_WITH_DATA:
			// A null result, as when the picker is backed out of, adds nothing.
			if (data == null)
				return;
			Uri originalUri = data.getData();
			try {
				String[] proj = { MediaStore.Images.Media.DATA };
				@SuppressWarnings("deprecation")
				Cursor cursor = context.managedQuery(originalUri, proj, null,
						null, null);
				int column_index = cursor
						.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
				cursor.moveToFirst();
				path = cursor.getString(column_index);
				if (path == null || path.equals("")) {
					Toast.makeText(context, R.string.dlg_get_pic_err,
							Toast.LENGTH_SHORT).show();
					return;
				}
			} catch (Exception e) {
				Toast.makeText(context, R.string.dlg_get_pic_err,
						Toast.LENGTH_SHORT).show();
				return;
			}
			break;
		}

		try {
			// Both sources meet here: the image at path is compressed by BitmapUtil.getimage and
			// written to a new file named by the current millisecond time, and that file's path
			// d_path is what gets tracked.
			String d_path = BitmapUtil.getFileFromBytes(BitmapUtil.getimage(path),
					System.currentTimeMillis() + "");
			// An empty d_path means the write produced no file; a path already in hashMap is
			// skipped so one file is not listed twice.
			if (!"".equals(d_path) && !hashMap.containsKey(d_path)) {
				ImageView imageView = (ImageView) LayoutInflater.from(context)
						.inflate(R.layout.item_choose_imageview,
								selectedImageLayout, false);
				selectedImageLayout.addView(imageView);
				hashMap.put(d_path, imageView);
				path_list.add(d_path);
				ImageManager.from(context).displayImage(imageView, d_path,
						R.drawable.camera_default, 100, 100);
				imageView
						.setTag(R.id.tag_pic_position, path_list.indexOf(d_path));
				imageView.setOnLongClickListener(mLongClick);

				imageView.setOnClickListener(img_click);

			} else {
				GKToast.showToast(context, R.string.file_not_exist, Toast.LENGTH_SHORT);
			}
		} catch (Exception e) {
			Toast.makeText(context, R.string.dlg_get_pic_err,
					Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Removes the thumbnail view, the map entry and the list entry, then deletes the file; it
	 * returns true only for a tracked path, and an untracked one changes nothing.
	 */
	private boolean removePath(String path) {
		boolean isSuccess = false;
		if (hashMap.containsKey(path)) {
			selectedImageLayout.removeView(hashMap.get(path));
			hashMap.remove(path);
			removeOneData(path_list, path);
			File file = new File(path);
			isSuccess = true;
			if (file.exists()) {
				file.delete();
			}
		}
		return isSuccess;
	}

	/**
	 * 删除图片后，更新图片的Tag
	 */
	private void refreshImageTag() {
		// Re-tags every thumbnail with its path's current index, e.g. after deleting index 1 of
		// [a, b, c], c's tag goes from 2 to 1, so later long presses and taps point at the right
		// entry.
		Iterator<Map.Entry<String, ImageView>> iter = hashMap.entrySet().iterator();
		while (iter.hasNext()) {
			Map.Entry<String, ImageView> entry = iter.next();
			String key = entry.getKey();
			ImageView val = entry.getValue();
			val.setTag(R.id.tag_pic_position, path_list.indexOf(key));
		}
	}

	private void removeOneData(ArrayList<String> list, String value) {
		// Removes only the first match and stops at once, so no element is skipped after the list
		// shifts.
		for (int i = 0; i < list.size(); i++) {
			if (list.get(i).equals(value)) {
				list.remove(i);
				break;
			}
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	private int pic_count = 1;

	/**
	 * 通过 _data 列把内容 Uri 转换为文件路径
	 */
	public String getRealPathFromURI(Uri uri, ContentResolver resolver) {
		// Returns an empty string if the query or read throws, including when the cursor is null;
		// callers treat empty as failure.
		String path = "";
		try {
			String[] proj = { MediaStore.Images.Media.DATA };
			Cursor cursor = resolver.query(uri, proj, null, null, null);
			int column_index = cursor
					.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
			cursor.moveToFirst();
			path = cursor.getString(column_index);
			cursor.close();
		} catch (Exception e) {
		}

		return path;
	}

	LinearLayout.LayoutParams LP_TT = null;

	private int del_position = -1;
	OnLongClickListener mLongClick = new OnLongClickListener() {

		@Override
		public boolean onLongClick(View v) {
			// Returning true keeps the ordinary click from also firing after a long press.
			del_position = (Integer) v.getTag(R.id.tag_pic_position);
			// The position is kept in del_position for del_click, because the dialog's buttons
			// carry no tag.
			showDoubleCustomDlg(context, "确定删除该图片吗？", del_click);
			return true;
		}
	};
	OnClickListener del_click = new OnClickListener() {

		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.cancel_btn:
				dismissCustomDlg();
				break;
			case R.id.sure_btn:
				dismissCustomDlg();
				// Removes by the stored position first, then refreshImageTag renumbers the
				// remaining tags against the shortened path_list.
				removePath(path_list.get(del_position));
				refreshImageTag();
				break;
			}
		}
	};

	OnClickListener img_click = new OnClickListener() {

		@Override
		public void onClick(View v) {
			// The tag set in onActivityResult or refreshImageTag gives the position where the
			// preview opens.
			int position = (Integer) v.getTag(R.id.tag_pic_position);
			Intent i = new Intent(context, PreviewActivity.class);
			i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			i.putStringArrayListExtra("paths", path_list);
			i.putExtra("isLocal", true);
			i.putExtra("position", position);
			startActivity(i);
		}
	};
	private LinearLayout expFinish;
	private LinearLayout expLoad;
	private TextView expAddr;
	private TextView expName;
	private TextView expPhone;
	private TextView expZip;
	private Dialog expressPop;

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Clears the same temporary directory that onCreate emptied.
		BitmapUtil.RecursionDeleteFile(new File(Environment
				.getExternalStorageDirectory().getPath() + "/gk/temp/"));
	}

}
