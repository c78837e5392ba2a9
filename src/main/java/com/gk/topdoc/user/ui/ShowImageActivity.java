/*
 * Shows one image and, for local images, lets the user send it into a consultation case. A local
 * path is decoded into tarBitmap, downscaled to fit 1280x720 and turned upright unless the screen
 * is view-only; a remote name is handed to ImageLoader instead and leaves tarBitmap null. On send,
 * dealImage writes tarBitmap and a 282x282-bounded thumbnail under the sdcard image folders, then
 * sendImage uploads the original file through mController. Loader events, upload progress and the
 * upload result all reach mHandler, which hands the server's item bean and thumbnail path back
 * through setSuccess.
 */
package com.gk.topdoc.user.ui;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.gk.topdoc.user.R;
import com.gk.topdoc.user.app.GKApp;
import com.gk.topdoc.user.http.BaseHandlerUI;
import com.gk.topdoc.user.http.UIAsnTask;
import com.gk.topdoc.user.http.beans.detail.ConsultDetailItemBean;
import com.gk.topdoc.user.ui.widget.ZoomImageView;
import com.gk.topdoc.user.utils.ConfigUtil;
import com.gk.topdoc.user.utils.CustomMultipartEntity;
import com.gk.topdoc.user.utils.GKToast;
import com.gk.topdoc.user.utils.syncImage.ImageLoader;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

/**
 * 显示图片
 *
 */
public class ShowImageActivity extends BaseActivity implements ImageLoader.ILoadFinishListener, CustomMultipartEntity.ProgressListener {

	private static final String TAG = "ShowImageActivity";

	private String path;	//图片路径

	private int caseid;
	/**
	 * Compared with "local" and "remote"; onCreate replaces it with the "from" extra, and any
	 * other value, including a missing extra, loads nothing.
	 */
	private String source = "local";	//来源

	private boolean isShow = false;	//为true时不显示发送按钮

	private String fileName;	//文件名(含前导"/")
	private String originalFileName;	//原始图片文件名
	private String thumbnailFileName;	//缩略图文件名

	/**
	 * Set only on the local path; while it is null the send button does nothing, and it is
	 * recycled in onDestroy.
	 */
	private Bitmap tarBitmap;	//目标位图

	private String title;

	private TextView title_txt;
	private Button btn_right;
	private Button btn_left;
	private ZoomImageView mImageContainer;	//显示图片控件

	private ImageLoader mImageLoader;

	private static final int SHOW_DIALOG = 100;
	private static final int HIDDEN_DIALOG = 101;
	/**
	 * Created as a field on the main thread, so dialog work and finish calls run there even when
	 * posted from loader or upload callbacks.
	 */
	private Handler mHandler = new Handler(){

		@Override
		public void handleMessage(Message paramMessage) {
			switch(paramMessage.what){
			case SHOW_DIALOG:
				showProgressDialog(getString(R.string.consult_loading_from_remote));
				break;
			case HIDDEN_DIALOG:
				dismissProgressDialog();

				mImageLoader.setListener(null);
				break;
			case BaseHandlerUI.send_file_code:

				hideSendDialog();

				//上传完成之后，取得响应结果，并设置相应的状态
				if(paramMessage.obj != null){
					try {

						// A missing "errorcode" makes the unboxing throw, which the catch only
						// logs, leaving the screen open with no message.
						HashMap<String, Object> resultMap = (HashMap<String, Object>) paramMessage.obj;

						int code = (Integer) resultMap.get("errorcode");
						if(code == 0){
							ConsultDetailItemBean itemBean = (ConsultDetailItemBean) resultMap.get("bean");
							// The bean gets itemType 2, matching the itemtype field sent with the
							// upload, and its content points at the local thumbnail file.
							itemBean.itemType = 2;
							itemBean.ownerType = 1;
							itemBean.content = thumbnailFileName;

							setSuccess(itemBean);
						}else{
							GKToast.showToast(context, R.string.consult_send_fail, Toast.LENGTH_SHORT);
						}

					} catch (Exception e) {
						e.printStackTrace();
					}
				}

				// Drops any further queued result messages so a second reply cannot run setSuccess
				// again.
				removeMessages(BaseHandlerUI.send_file_code);
				break;
			default:
				break;
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Intent intent = getIntent();
		if(intent != null){
			path = intent.getStringExtra("imagePath");
			// Defaults to 0 when absent and is sent unchanged as the caseid field.
			caseid = intent.getIntExtra("caseid", 0);
			source = intent.getStringExtra("from");
			isShow = intent.getBooleanExtra("show", false);

			// The name keeps its leading "/", and dealImage appends it directly to the cache
			// directories. The screen's start time goes before the file name, so an image whose
			// name was sent before gets its own cached files.
			fileName = "/" + System.currentTimeMillis() + "_" + path.substring(path.lastIndexOf("/") + 1);	//截取文件名
		}

		// Must be set before getInstance and before the handler shows any toast.
		context = this;
		mImageLoader = ImageLoader.getInstance(context);

		setContentView(R.layout.show_image);

		initView();
		// With no path nothing is decoded, so the screen stays blank and the send button has no
		// effect.
		if(!TextUtils.isEmpty(path)){
			loadData(path);
		}
	}


	private void initView(){
		title_txt = (TextView) findViewById(R.id.title_txt);
		title_txt.setText(title);

		btn_left = (Button)findViewById(R.id.btn_left);
		btn_left.setOnClickListener(this);

		btn_right = (Button) findViewById(R.id.btn_right);
		btn_right.setText(R.string.consult_send_label);
		btn_right.setOnClickListener(this);
		if(isShow){
			btn_right.setVisibility(View.GONE);
		}

		mImageContainer = (ZoomImageView) findViewById(R.id.image_container);
	}

	@Override
	public void onClick(View v) {

		switch(v.getId()){
		case R.id.btn_left:

			if("local".equals(source)){	//仅加载本地图片时才执行setFail操作
				setFail();
			}

			finish();
			break;
		case R.id.btn_right:
			// Remote images and failed decodes leave tarBitmap null, so this press is ignored.
			if(tarBitmap != null){
				showProgressDialog(getString(R.string.consult_compress_label));
				// dealImage writes both files synchronously on the UI thread before the upload
				// starts. On failure the compress dialog is closed and the send reported failed.
				if(dealImage()){
					Log.i(TAG, "保存成功");
					dismissProgressDialog();
					sendImage();
				}else{
					dismissProgressDialog();
					GKToast.showToast(context, R.string.consult_send_fail, Toast.LENGTH_SHORT);
				}
			}
			break;
		}
	}


	/**
	 * 上传图片
	 */
	private void sendImage(){
		showSendDialog();

		// The form fields carry the case, item type and session token; the file sent is the
		// original, not the thumbnail.
		List<NameValuePair> paramList = new ArrayList<NameValuePair>();
		paramList.add(new BasicNameValuePair("caseid", caseid + ""));
		paramList.add(new BasicNameValuePair("itemtype", "2"));
		paramList.add(new BasicNameValuePair("token", GKApp.getInstance().getToken()));

		// The response comes back to mHandler as what send_file_code, and this activity receives upload
		// progress through transferred.
		UIAsnTask task = new UIAsnTask(mHandler, paramList, originalFileName, BaseHandlerUI.send_file_code, this);

		// The send dialog shown above stays until mHandler receives send_file_code.
		mController.execute(task);
	}

	/**
	 * 处理图片
	 * @return 是否保存成功
	 */
	@SuppressWarnings("resource")
	private boolean dealImage(){
		boolean result = false;


		// fileName begins with "/", so the path holds a double slash, which the file system reads
		// as one, e.g. "/mnt/sdcard/gk/image/original//123_a.jpg".
		originalFileName = "/mnt/sdcard/gk/image/original/" + this.fileName;	//原始图片文件名
		thumbnailFileName = "/mnt/sdcard/gk/image/thumbnail/" + this.fileName;		//缩略图文件名

		/**
		 * 创建原始图片
		 */
		File originalFile = new File(originalFileName);

		// Existing files with the same name are reused, not overwritten; the name carries the
		// screen's start time, so only a second send from this screen reuses them.
		if(!originalFile.exists()){

			try {
				FileOutputStream fos = null;

				if(!new File("/mnt/sdcard/gk/image/original/").exists()){
					new File("/mnt/sdcard/gk/image/original/").mkdirs();
				}

				ConfigUtil.makeNomediaFile(new File("/mnt/sdcard/gk/image/original/"));	//创建一个.nomedia文件

				fos = new FileOutputStream(originalFile);

				// PNG is lossless, so the quality value 70 has no effect on the output.
				if(tarBitmap.compress(Bitmap.CompressFormat.PNG, 70, fos)){
					fos.flush();
					fos.close();
				}

			} catch (FileNotFoundException e) {
				e.printStackTrace();
				// A false result makes onClick close the compress dialog and show the send-failed
				// toast.
				return result;
			} catch (IOException e) {
				return result;
			}
		}

		/**
		 * 创建缩略图
		 */
		File thumbnail = new File(thumbnailFileName);

		if(!thumbnail.exists()){
			try {
				FileOutputStream fos = null;

				if(!new File("/mnt/sdcard/gk/image/thumbnail/").exists()){
					new File("/mnt/sdcard/gk/image/thumbnail/").mkdirs();
				}

				ConfigUtil.makeNomediaFile(new File("/mnt/sdcard/gk/image/thumbnail/"));

				// Decoded back from the original file just written rather than from tarBitmap, so
				// its rotation follows that file's own Exif data.
				Bitmap bm = scaleBitmap(originalFileName, 2);	//创建282X282以内的缩略图
				fos = new FileOutputStream(thumbnail);

				if(bm.compress(Bitmap.CompressFormat.PNG, 70, fos)){
					fos.flush();
					fos.close();
				}

				if(bm != null){
					bm.recycle();
					System.gc();
				}
			} catch (FileNotFoundException e) {
				e.printStackTrace();
				return result;
			} catch (IOException e) {
				return result;
			}
		}

		// Reaching here means both files exist, written now or left from an earlier send from this
		// screen.
		result = true;

		return result;
	}


	/**
	 * 加载图片
	 * @param url 本地路径或远程文件名
	 */
	private void loadData(String url){
		if("local".equals(source)){	//加载本地图片，url为路径

			try {

				if(!isShow){	//如果不是直接显示图片,则对原始图片作压缩处理
					// View-only mode decodes the file at full size with no Exif rotation;
					// otherwise it is bounded and turned upright by scaleBitmap.
					tarBitmap = scaleBitmap(url, 1);	//创建大小为1280X720以内的图片
				}else{

					InputStream is = new FileInputStream(url);
					tarBitmap = BitmapFactory.decodeStream(is);	//创建原始图片
					is.close();
				}

				mImageContainer.setImageBitmap(tarBitmap);

			} catch (Exception e) {
				// Any failure is only logged, leaving tarBitmap null and the send button inert.
				e.printStackTrace();
			}

		}else if("remote".equals(source)){	//加载远程图片，url为远程文件名
			// The loader is given the view itself, and its onPreLoad and onLoadFinish calls post
			// the dialog messages to mHandler.
			mImageLoader.setListener(this);

			mImageLoader.addTask(url, mImageContainer, 1);
		}

		if(tarBitmap != null && !tarBitmap.isRecycled()){
			System.gc();
		}
	}


	@Override
	protected void onDestroy() {
		super.onDestroy();

		// The bitmap is freed only when the screen goes away; it is shown and sent until then.
		if(tarBitmap != null && !tarBitmap.isRecycled()){
			tarBitmap.recycle();
			tarBitmap = null;

			System.gc();
		}
	}

    /** * 按比例缩放图片 * * @param path 图片路径
    * @param type 类型
    * @return 新的bitmap
    * type=1(1280X720)
    */
    public static Bitmap scaleBitmap(String path, int type) throws IOException {
    	
    	//不全部加载图片到内存,只加载图片的宽高
    	BitmapFactory.Options options = new BitmapFactory.Options();
    	// This first pass fills only outWidth and outHeight; the options object is replaced
    	// afterwards, so ARGB_4444 never reaches the real decode.
    	options.inJustDecodeBounds = true;
    	options.inPreferredConfig = Bitmap.Config.ARGB_4444;
    	BitmapFactory.decodeFile(path, options);
  
    	float scaleFactor = scaleFactor(options.outWidth, options.outHeight, 
    			(type == 1 ? 1280 : 282), (type == 1 ? 720 : 282));
    	options = new BitmapFactory.Options();
		// inSampleSize is the inverse of the factor rounded up, so it is 1 when no scaling is
		// needed. For example, a 4000x3000 photo against the 1280x720 bound gives factor 0.32,
		// 1/0.32 = 3.125, and a sample size of 4.
		options.inSampleSize = (int) Math.ceil(1/ scaleFactor);
		options.inJustDecodeBounds = false;
        
        InputStream is = new FileInputStream(path);
        // BitmapFactory rounds inSampleSize down to a power of two, so a size of 5 decodes like 4
        // and the result can exceed the bound; a failed decode leaves bmImg null and getWidth
        // below throws.
        Bitmap bmImg = BitmapFactory.decodeStream(is,null,options);
        
        int angle = 0;
        try {
			
        	// A failed Exif read is logged and leaves the angle at 0; mirrored and transposed
        	// orientations also fall to 0.
        	ExifInterface ei = new ExifInterface(path);
			int orientation = ei.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
			switch (orientation) {
				case ExifInterface.ORIENTATION_ROTATE_90:
					angle = 90;
					break;
				case ExifInterface.ORIENTATION_ROTATE_180:
					angle = 180;
					break;
				case ExifInterface.ORIENTATION_ROTATE_270:
					angle = 270;
					break;
				default:
					angle = 0;
					break;
			}
			
		} catch (IOException e) {
			e.printStackTrace();
		}

        is.close();
        Matrix matrix = new Matrix();
        matrix.postRotate(angle);  //按Exif方向旋转图片
        // For 90 or 270 degrees the returned bitmap has width and height swapped.
        bmImg = Bitmap.createBitmap(bmImg, 0, 0, bmImg.getWidth(), bmImg.getHeight(), matrix, true);
        return bmImg;
    }

    /**
     * Swaps the sides so the long side is checked against the long limit, then picks whichever
     * side is further past its limit by ratio. Example for 4000x3000 against 1280x720: 4000*720 =
     * 2,880,000 is not above 3000*1280 = 3,840,000, so 3000 is compared with 720, the factor is
     * 0.24 and ceil(1/0.24) gives a sample size of 5. With 282x282 the long side is always used.
     */
    private static float scaleFactor(int originWidth, int originHeight, int maxWidth, int maxHeight) {
    	
		int w = originWidth, h = originHeight;
		if (w < h) {
			w = originHeight;
			h = originWidth;
		}
		int actualSide = (w * maxHeight > h * maxWidth) ? w : h;
		int maxSide = (w * maxHeight > h * maxWidth) ? maxWidth : maxHeight;
		
		float scaleFactor = 1.0f;
		
		if(actualSide > maxSide){
			scaleFactor = (float)maxSide / (float)actualSide;
			
		}else{
			scaleFactor = 1.0f;
		}
		
		return scaleFactor;
	}

	/**
	 * Reports RESULT_OK (-1) with no extras, distinct from the result code 1 of setSuccess; both
	 * finish the activity.
	 */
	private void setFail(){
		Intent intent = new Intent(context, ConsultDetailActivity.class);
		setResult(RESULT_OK, intent);
		finish();
	}
	
	private void setSuccess(ConsultDetailItemBean itemBean){
		Intent intent = new Intent(context, ConsultDetailActivity.class);
		intent.putExtra("bean", itemBean);
		intent.putExtra("thumbnail", thumbnailFileName);
		// Result code 1 carries the server's item bean and the local thumbnail path back to the
		// caller.
		setResult(1, intent);
		finish();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean status = false;

		// Back is consumed and reported through setFail for every source, whereas the left button
		// calls setFail only for local images.
		if(keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN){
			setFail();

			status = true;
		} else {
			status = super.onKeyDown(keyCode, event);
		}

		return status;
	}

	@Override
	public void onLoadFinish() {
		// Only posts to mHandler, so the dialog is closed on the handler's thread.
		mHandler.sendEmptyMessage(HIDDEN_DIALOG);
	}

	@Override
	public void onPreLoad() {
		mHandler.sendEmptyMessage(SHOW_DIALOG);
	}

	@Override
	public void transferred(final long num, final long totalsize) {
		// Progress is capped at 99 once num reaches totalsize, so only the result message ends the
		// dialog; a totalsize of 0 also takes that branch, avoiding division by zero. Example: 512
		// of 2048 bytes shows 25.
		mHandler.post(new Runnable() {

			@Override
			public void run() {
				if(num >= totalsize){
					progressBar.setProgressNotInUiThread(99);
				}else{
					progressBar.setProgressNotInUiThread((int) ((num * 100) / totalsize));
				}

			}
		});
	}
}
