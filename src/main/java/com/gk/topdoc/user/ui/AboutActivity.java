/*
 * Runs the About screen, wiring five rows and the back button to one onClick that also handles the
 * cancel and confirm buttons of the clear-cache dialog. The version row shows a progress dialog
 * and posts a getversion request through mController. The result reaches getversion_mHandler,
 * which stores the version info in the static field and then either calls upVersion or reports
 * that the app is current. Clearing the cache counts the entries in the gk folder of external
 * storage and then deletes them.
 */
package com.gk.topdoc.user.ui;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.gk.topdoc.user.R;
import com.gk.topdoc.user.http.BaseHandlerUI;
import com.gk.topdoc.user.http.UIAsnTaskChild;
import com.gk.topdoc.user.http.UpdateManager;
import com.gk.topdoc.user.http.beans.GetversionResultBean;
import com.gk.topdoc.user.http.beans.detail.VersioninfoBean;
import com.gk.topdoc.user.ui.widget.dlg.CustomDlg;
import com.gk.topdoc.user.utils.ConfigUtil;
import com.gk.topdoc.user.utils.GKToast;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

public class AboutActivity extends BaseActivity {

	private TextView title_txt;
	private Button btn_left;
	private Button btn_right;

	// 应用评分
	private RelativeLayout pf_view;
	// 意见反馈
	private RelativeLayout feedback_view;
	// 版本信息
	private RelativeLayout ver_view;
	// 开发者选项
	private RelativeLayout develop_view;
	// 清除缓存
	private RelativeLayout clear_cache_view;

	private CustomDlg mCustomDlg;

	// 版本号
	private TextView ver_txt;

	/**
	 * Static, so the latest version info outlives this activity instance; upVersion reads its url,
	 * so it must be set before that runs.
	 */
	public static VersioninfoBean mVersioninfoBean;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.a_about);

		title_txt = (TextView) findViewById(R.id.title_txt);
		title_txt.setText(R.string.title_about);
		btn_left = (Button) findViewById(R.id.btn_left);
		btn_left.setOnClickListener(this);
		btn_right = (Button) findViewById(R.id.btn_right);
		btn_right.setVisibility(View.GONE);
		pf_view = (RelativeLayout) findViewById(R.id.pf_view);
		feedback_view = (RelativeLayout) findViewById(R.id.feedback_view);
		ver_view = (RelativeLayout) findViewById(R.id.ver_view);
		develop_view = (RelativeLayout) findViewById(R.id.develop_view);
		clear_cache_view = (RelativeLayout) findViewById(R.id.clear_cache_view);

		pf_view.setOnClickListener(this);
		feedback_view.setOnClickListener(this);
		ver_view.setOnClickListener(this);
		develop_view.setOnClickListener(this);
		clear_cache_view.setOnClickListener(this);

		ver_txt = (TextView) findViewById(R.id.ver_txt);
		// Prefixes v to the installed version name, so a name of 1.2 shows as v1.2.
		ver_txt.setText("v" + ConfigUtil.getVersionName(context));
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	public void onClick(View v) {
		// Only the feedback and developer cases use this shared intent; the rating case builds its
		// own.
		Intent i = new Intent();
		switch (v.getId()) {
		case R.id.pf_view:
			MobclickAgent.onEvent(context, "onclick_mark");
			// The market: scheme needs an app-store handler; without one the user is told so.
			Uri uri = Uri.parse("market://details?id=" + getPackageName());
			Intent intent = new Intent(Intent.ACTION_VIEW, uri);
			try {
				startActivity(intent);
			} catch (ActivityNotFoundException e) {
				GKToast.showToast(context, "没有找到应用市场", Toast.LENGTH_SHORT);
			}

			break;
		case R.id.feedback_view:
			MobclickAgent.onEvent(context, "onclick_feedback");
			i.setClass(context, FeedbackActivity.class);
			// FLAG_ACTIVITY_CLEAR_TOP reuses a FeedbackActivity already in the task and closes the
			// activities above it, instead of stacking a new copy.
			i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(i);
			break;
		case R.id.ver_view:

			// The dialog is dismissed only when the handler receives TASK_NOTIFY_RETURN_DATA.
			showProgressDialog(getString(R.string.dlg_loading));

			// The map names the service and operation; the task also gets getversion_mHandler,
			// which handles TASK_NOTIFY_RETURN_DATA, and the getversion_code request code.
			Map<String, String> map = new HashMap<String, String>();
			map.put("service", "userpersonal");
			map.put("operation", "getversion");
			mController.execute(new UIAsnTaskChild(getversion_mHandler, map,
					BaseHandlerUI.getversion_code));

			break;
		case R.id.develop_view:
			MobclickAgent.onEvent(context, "onclick_developer");
			i.setClass(context, DeveloperActivity.class);
			i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(i);
			break;
		case R.id.clear_cache_view:

			// this is passed as the click listener; the cancel_btn and sure_btn cases below handle
			// the dialog's buttons.
			showDoubleCustomDlg(context, "确定清除缓存？", this);
			break;
		case R.id.cancel_btn:
			dismissCustomDlg();
			break;
		case R.id.sure_btn:

			// The dialog is closed first, before any of the file work.
			dismissCustomDlg();
			// 遍历gk文件夹下的所有文件并删除

			final boolean sdCardExist = Environment.getExternalStorageState()
					.equals(Environment.MEDIA_MOUNTED); // 判断sd卡是否存在

			// sdDir stays null when external storage is not mounted, and then nothing is counted,
			// deleted or reported.
			File sdDir = null;
			if (sdCardExist) {
				sdDir = Environment.getExternalStorageDirectory();// 获取跟目录
			}

			if (sdDir != null) {
				try {
					// getCanonicalPath can throw IOException, which the catch below absorbs with a
					// stack trace and no toast.
					File file = new File(sdDir.getCanonicalPath() + "/gk");

					// Counted before the delete call, so the number reflects what was there; a gk
					// folder with 3 files and 1 subfolder reports 4.
					int size = getFileCount(file);

					showToast("共清理了" + size + "个文件");

					// 删除gk文件夹下的所有文件
					ConfigUtil.delFolder(sdDir.toString() + "/gk");

				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			break;

		case R.id.btn_left:

			finish();
			break;

		default:
			break;
		}
	}

	/**
	 * Counts only the direct entries of f, files and subfolders alike, not what they contain;
	 * listFiles returns null when f is not a directory or an I/O error occurs, and that gives 0.
	 */
	public int getFileCount(File f) throws Exception {
		File flist[] = f.listFiles();
		if (flist == null)
			return 0;
		return flist.length;
	}

	/**
	 * Passes the app name and download url to UpdateManager and calls checkUpdate(false). It reads
	 * the static mVersioninfoBean, which the handler sets just before calling here.
	 */
	private void upVersion() {
		HashMap<String, String> hashMap = new HashMap<String, String>();
		hashMap.put("name", getString(R.string.app_name));
		hashMap.put("url", AboutActivity.mVersioninfoBean.url);

		UpdateManager updateManager = new UpdateManager(this, hashMap);
		updateManager.checkUpdate(false);
	}

	/**
	 * Created without a looper argument while the activity is built on the main thread, so
	 * handleMessage runs on the UI thread and can touch dialogs and toasts.
	 */
	private Handler getversion_mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case BaseHandlerUI.TASK_NOTIFY_RETURN_DATA:
				// The progress dialog is closed on every returned result, success or not, before
				// the payload is checked.
				dismissProgressDialog();
				if (null != msg && null != msg.obj) {
					try {
						// A failed cast or any later exception is only printed, and the user then
						// sees no toast.
						GetversionResultBean bean = (GetversionResultBean) msg.obj;
						if (bean.errorcode == 0) {

							// Stored before the comparison so that upVersion can read the url.
							mVersioninfoBean = bean.mVersioninfoBean;

							// versioncode arrives as a string: server 12 against installed 11
							// starts the update, while 11 against 11 shows the up-to-date toast. A
							// non-numeric value throws NumberFormatException, which the catch
							// below absorbs.
							if (Integer
									.parseInt(bean.mVersioninfoBean.versioncode) > ConfigUtil
										.getVersionCode(context)) {
								// 更新
								upVersion();

							} else {
								GKToast.showToast(context, "当前为最新版本", Toast.LENGTH_SHORT);

							}
						} else {
							// A non-zero errorcode shows the server's errormsg unchanged.
							GKToast.showToast(context, bean.errormsg, Toast.LENGTH_SHORT);
						}

					} catch (Exception e) {
						e.printStackTrace();
					}
				} else {
					// Reached when the task returned no object.
					GKToast.showToast(context, R.string.dlg_get_msg_failed, Toast.LENGTH_SHORT);
				}
				break;

			default:
				break;
			}
		}
	};

}
