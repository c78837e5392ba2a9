package com.gk.topdoc.user.ui;

import android.annotation.SuppressLint;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.gk.topdoc.user.R;
import com.gk.topdoc.user.http.BaseHandlerUI;
import com.gk.topdoc.user.http.UIAsnTaskChild;
import com.gk.topdoc.user.http.beans.BaseBean;
import com.gk.topdoc.user.http.beans.GetpersonalinfoResultBean;
import com.gk.topdoc.user.ui.widget.dlg.CustomDlg;
import com.gk.topdoc.user.utils.BitmapUtil;
import com.gk.topdoc.user.utils.ConfigUtil;
import com.gk.topdoc.user.utils.GKToast;
import com.gk.topdoc.user.utils.syncImage.ImageLoader;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 个人信息
 */
public class PersonalinfoSettingsActivity extends BaseActivity {
	private Button btn_left,btn_right;
	private TextView title_txt;
	private Button change_head_btn;
	private ImageView head_pic;
	private RelativeLayout birth_view;
	private TextView name_txt,birth_txt;
	private RadioGroup radio_group;
	private String name = "";
	/**
	 * 1 matches radio_mail and 2 matches radio_fe_mail, the same codes the server returns.
	 */
	private int gender = 1;
	private String headpic = ""; 
	private String birthday = "";
	private DatePickerDialog dateDlg;
	private final int DATE_DIALOG = 1;
	/**
	 * Milliseconds since the epoch, from the server or the date picker; this is the value sent as
	 * birthday. Values below 1 mean unset.
	 */
	private long birth_day;
	
	final static private int PHOTO_PICKED_WITH_DATA = 3022;
	final static private int CAMERA_WITH_DATA = 3023;
	private CustomDlg photoSourceDlg;
	private ContentValues values;
	/**
	 * Holds the compressed head image path; it is cleared before each add, so it has at most one
	 * entry. It is uploaded on save and deleted in onDestroy.
	 */
	private List<String> path_list = new ArrayList<String>();
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.a_personalinfo_settings);
		title_txt = (TextView) findViewById(R.id.title_txt);
		title_txt.setText(R.string.title_profile_reset);
		btn_left = (Button) findViewById(R.id.btn_left);
		btn_left.setOnClickListener(this);
		btn_right = (Button) findViewById(R.id.btn_right);
		btn_right.setVisibility(View.VISIBLE);
		btn_right.setOnClickListener(this);
		btn_right.setText("保存");
		name_txt = (TextView) findViewById(R.id.name_txt);
		birth_txt = (TextView) findViewById(R.id.birth_txt);
		head_pic = (ImageView) findViewById(R.id.head_pic);
		radio_group = (RadioGroup) findViewById(R.id.radio_group);
		radio_group.setOnCheckedChangeListener(mOnCheckedChangeListener);
		birth_view = (RelativeLayout) findViewById(R.id.birth_view);
		birth_view.setOnClickListener(this);
		change_head_btn = (Button) findViewById(R.id.change_head_btn);
		change_head_btn.setOnClickListener(this);
		
		showProgressDialog(getString(R.string.dlg_loading));
		Map<String, String> map = new HashMap<String, String>();
		map.put("service", "userpersonal");
		map.put("operation", "getpersonalinfo");
		mController.execute(new UIAsnTaskChild(getpersonalinfo_mHandler, map, BaseHandlerUI.getpersonalinfo_code));
	}
	
	@Override
	public void onClick(View v) {
		int id = v.getId();
		switch (id) {
		case R.id.change_head_btn:
			photoSourceDlg = new CustomDlg(context, R.style.MyDialog, CustomDlg.DEFINE, this);
			photoSourceDlg.show();
			break;
		case R.id.birth_view:
			showDialog(DATE_DIALOG);
			break;
		case R.id.btn_left:
			finish();
			break;
		case R.id.btn_right:
			modifypersonalinfo();
			break;
		case R.id.btn_01:
			photoSourceDlg.dismiss();
			Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			SimpleDateFormat timeStampFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm");
			String filename = timeStampFormat.format(new Date());
			values = new ContentValues();
			values.put(MediaStore.Images.Media.TITLE, filename);
			try {  
				// Reserves the MediaStore row the camera writes the full image into. The Uri is
				// saved through ConfigUtil because onActivityResult reads it back from there, not
				// from the field.
				photoFromCamaraUri = context.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
				ConfigUtil.saveCamaraUri(context, photoFromCamaraUri.toString());
				
			    intent.putExtra(MediaStore.EXTRA_OUTPUT, photoFromCamaraUri);
					
			    context.startActivityForResult(intent, CAMERA_WITH_DATA);
			} catch (Exception e) {
				Toast.makeText(context, R.string.dlg_no_sdcard, Toast.LENGTH_SHORT).show();
			}
			break;
		case R.id.btn_02:
			photoSourceDlg.dismiss();
			Intent innerIntent = new Intent(Intent.ACTION_GET_CONTENT); 
			innerIntent.setType("image/*");
			innerIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);	
			Intent wrapperIntent = Intent.createChooser(innerIntent, null);
			context.startActivityForResult(wrapperIntent, PHOTO_PICKED_WITH_DATA);
			break;
		case R.id.btn_03:
			photoSourceDlg.dismiss();
			break;
		}
	}
	
	private Handler getpersonalinfo_mHandler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case BaseHandlerUI.TASK_NOTIFY_RETURN_DATA:
				dismissProgressDialog();
				if(msg.obj !=null){
					try {
						GetpersonalinfoResultBean bean = (GetpersonalinfoResultBean)msg.obj;
						if (bean.errorcode==0){
							// Any gender other than 2 is shown as male.
							if(bean.mUserinfoBean.gender==2){
								radio_group.check(R.id.radio_fe_mail);
							}else{
								radio_group.check(R.id.radio_mail);
							}
							birth_day = bean.mUserinfoBean.birthday;
							if(bean.mUserinfoBean.birthday < 1){
								birth_txt.setVisibility(View.INVISIBLE);
							}else{
								birth_txt.setVisibility(View.VISIBLE);
								birth_txt.setText(ConfigUtil.formatDate(bean.mUserinfoBean.birthday));
							}
							// The account is shown in the name field, and this text is what
							// modifypersonalinfo sends as name.
							name_txt.setText(bean.mUserinfoBean.account+"");
							ImageLoader image = ImageLoader.getInstance(context);
							image.addTask("https://service.clinic.example/file?service=userfile&operation=getheadpicture&thumbnail=1&name="+bean.mUserinfoBean.portraiturl, head_pic, 3);
						}else{
							GKToast.showToast(context, bean.errormsg, Toast.LENGTH_SHORT);
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}else{
					GKToast.showToast(context, R.string.dlg_get_msg_failed, Toast.LENGTH_SHORT);
				}
				break;
			}
		}
	};
	
	RadioGroup.OnCheckedChangeListener mOnCheckedChangeListener = new RadioGroup.OnCheckedChangeListener() {
		
		@Override
		public void onCheckedChanged(RadioGroup radiogroup, int checkedId) {
			if(checkedId == R.id.radio_fe_mail){
				gender = 2;
			}else{
				gender = 1;
			}
		}
	};
	
	private void modifypersonalinfo(){
		// Both texts must be non-empty. The birthday text only gates the save; the value sent is
		// birth_day.
		name = name_txt.getText().toString().trim();
		birthday = birth_txt.getText().toString().trim();
		if(name.equals("")||birthday.equals("")){
			GKToast.showToast(context, R.string.dlg_info_not_complete, Toast.LENGTH_SHORT);
		}else{
			showProgressDialog(getString(R.string.dlg_submit_now));
			Map<String, String> map = new HashMap<String, String>();
			map.put("name",name);
			map.put("gender",gender+"");
			map.put("birthday",birth_day+"");
			// path_list goes with the request as the file list; it is empty when no new picture
			// was chosen.
			mController.execute(new UIAsnTaskChild(mHandler, map, BaseHandlerUI.modifypersonalinfo_code, path_list));
		}
	}
	
	private Handler mHandler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case BaseHandlerUI.TASK_NOTIFY_RETURN_DATA:
				dismissProgressDialog();
				if(msg.obj !=null){
					try {
						BaseBean bean = (BaseBean)msg.obj;
						if (bean.errorcode==0){
							GKToast.showToast(context, "保存成功！", Toast.LENGTH_SHORT);
						}else{
							GKToast.showToast(context, bean.errormsg, Toast.LENGTH_SHORT);
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				break;
			}
		}
	};
	
	//拍照获取图片URI地址
	private Uri photoFromCamaraUri = null;
	private String path="";
	@SuppressLint("NewApi")
	@Override
	protected void onActivityResult(int request_code, int resultCode, Intent data) {
		super.onActivityResult(request_code, resultCode, data);
		Bitmap bm;
		switch (request_code) {
		case PHOTO_PICKED_WITH_DATA:
			if(data != null){
			    Uri originalUri = data.getData(); 
				try{
					String[] proj = { MediaStore.Images.Media.DATA };  
					// managedQuery ties the cursor to this activity's lifecycle, so it is not
					// closed here.
					Cursor cursor = context.managedQuery(originalUri, proj, null, null, null);  
					int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);  
					cursor.moveToFirst();  
					path=cursor.getString(column_index);  
				    if(path ==null || path.equals("")){
	    	    		Toast.makeText(context, R.string.dlg_get_pic_err,Toast.LENGTH_SHORT).show();
	    	    		return;
	    	    	}
				}catch(Exception e){
					Toast.makeText(context, R.string.dlg_get_pic_err,Toast.LENGTH_SHORT).show();
					return;
				}
			}else{
				return;
			}
			break;
		case CAMERA_WITH_DATA:
			photoFromCamaraUri = Uri.parse(ConfigUtil.getCamaraUri(context));
			path = getRealPathFromURI(photoFromCamaraUri, context.getContentResolver());
    	    if (path ==null || path.trim().equals("")) {
    	    	Toast.makeText(context, R.string.dlg_get_pic_err,Toast.LENGTH_SHORT).show();
    	    	return;
			}
    	    
    	    //判断拍照返回的URI文件是否是空文件
			File file = new File(path);
			// A zero-length file means nothing was captured. The reserved MediaStore row is
			// deleted so the empty entry does not remain.
			if (file.length()==0) {
				context.getContentResolver().delete(photoFromCamaraUri, null, null);
				return;
			}
    	    break;
		}
		// Both sources end here. The chosen file is compressed into a new "head" file, which
		// replaces any earlier path in path_list.
		try {
			path_list.clear();
			String d_path = BitmapUtil.getFileFromBytes(BitmapUtil.getimage(path),"head");
			BitmapFactory.Options options = new BitmapFactory.Options();
	        // Decodes at 1/6 width and height for the preview only, e.g. 1200x1200 becomes
	        // 200x200; the uploaded file is d_path at full size.
	        options.inSampleSize = 6;
			bm = BitmapFactory.decodeFile(d_path, options);
			head_pic.setImageBitmap(bm);
			path_list.add(d_path);
		} catch (Exception e) {
			Toast.makeText(context, R.string.dlg_get_pic_err,Toast.LENGTH_SHORT).show();
		}
	}
	
	/**
     * 将URI转换成短路径
     * 
     * @param contentUri
     * @return: String
     */
    public String getRealPathFromURI(Uri contentUri,ContentResolver contentResolver) {
    	// Returns "" on any failure, and callers treat "" as no image.
    	String filePath = "";
    	try {
    		String[] proj = { MediaStore.Images.Media.DATA };
    		Cursor cursor = contentResolver.query(contentUri, proj, null, null, null);
    		int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
    		cursor.moveToFirst();
    		filePath = cursor.getString(column_index);
    	    cursor.close();
        } catch (Exception e) {}
    	return filePath;
    }
	
	@Override
	protected Dialog onCreateDialog(int id) {
		final Calendar calendar = Calendar.getInstance();
		DatePickerDialog.OnDateSetListener dateListener = null;
		Dialog dlg = null;
		switch(id) {
		case DATE_DIALOG:
			dateListener =
				new DatePickerDialog.OnDateSetListener() {
					@Override
					public void onDateSet(DatePicker datePicker, 
							int year, int month, int dayOfMonth) {
						// The year is offset by 1900 and month is 0-based for this constructor,
						// giving local midnight. For example, 1990, 4, 15 is stored as midnight of
						// 15 May and shown as 1990年5月15日.
						birth_day = new Date(year-1900, month, dayOfMonth).getTime();
						birth_txt.setText(year+"年"+(month+1)+"月"+dayOfMonth+"日");
						birth_txt.setVisibility(View.VISIBLE);
					}
				};
			// The picker opens at today's date, not at the stored birthday.
			dlg = new DatePickerDialog(this,
					dateListener,
					calendar.get(Calendar.YEAR),
					calendar.get(Calendar.MONTH),
					calendar.get(Calendar.DAY_OF_MONTH));
			break;
		}
		return dlg;
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Removes only the compressed files this screen created; the camera original in MediaStore
		// is kept.
		for(String path : path_list){
			File f = new File(path);
			if(f.exists() && f.isFile()){
				f.delete();
			}
		}
	}
	
}
