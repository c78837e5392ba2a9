/*
 * Shows an update offer made of a resource text plus the version name and message from
 * AboutActivity.mVersioninfoBean. Accepting opens a progress dialog and downloads the package on a
 * new thread into the gk/download folder on external storage. The worker posts percent updates to
 * a main-thread Handler. At the end it posts one runnable that closes the dialog and either starts
 * the installer or shows a failure toast. The Cancel button and the worker share only
 * mCancelUpdate.
 */
package com.gk.topdoc.user.http;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.gk.topdoc.user.R;
import com.gk.topdoc.user.http.beans.detail.VersioninfoBean;
import com.gk.topdoc.user.ui.AboutActivity;
import com.gk.topdoc.user.utils.GKToast;
import com.gk.topdoc.user.utils.HttpUtils;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.util.EntityUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.HashMap;

/**
 * Offers a newer version: "update" downloads the package from the given url with a progress bar
 * and hands it to the package installer; "later" closes the offer.
 * The map holds "name" (the app name, used for the file name) and "url" (the package).
 */
public class UpdateManager {

	private final Context mContext;
	private final HashMap<String, String> mInfo;
	/**
	 * Bound to the main looper, so progress and result updates from the worker thread run on the
	 * UI thread, where the dialog and progress bar may be touched.
	 */
	private final Handler mHandler = new Handler(Looper.getMainLooper());

	private Dialog mDownloadDialog;
	private ProgressBar mProgress;
	/**
	 * Written by the Cancel button on the UI thread and read by the download loop on the worker
	 * thread; volatile makes that write visible across the two threads.
	 */
	private volatile boolean mCancelUpdate;

	public UpdateManager(Context context, HashMap<String, String> info) {
		mContext = context;
		mInfo = info;
	}

	/**
	 * Shows the update offer. The callers compare the version codes before calling, so there is
	 * always a newer version here; the flag changes nothing.
	 */
	public void checkUpdate(boolean flag) {
		// Each extra part is added only when it is non-empty. With versionname "2.1" and msg "bug
		// fixes" the text becomes the resource text, then "\nv2.1", then "\nbug fixes". A null
		// bean leaves the resource text alone.
		StringBuilder text = new StringBuilder(mContext.getString(R.string.soft_update_info));
		VersioninfoBean version = AboutActivity.mVersioninfoBean;
		if (version != null) {
			if (!TextUtils.isEmpty(version.versionname)) {
				text.append("\nv").append(version.versionname);
			}
			if (!TextUtils.isEmpty(version.msg)) {
				text.append("\n").append(version.msg);
			}
		}
		new AlertDialog.Builder(mContext)
				.setTitle(R.string.soft_update_title)
				.setMessage(text.toString())
				.setPositiveButton(R.string.soft_update_updatebtn,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
								// The offer is closed first, so only one dialog is on screen at a
								// time.
								showDownloadDialog();
							}
						})
				.setNegativeButton(R.string.soft_update_later,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
							}
						}).show();
	}

	private void showDownloadDialog() {
		View view = LayoutInflater.from(mContext).inflate(R.layout.item_softupdate_progress, null);
		mProgress = (ProgressBar) view.findViewById(R.id.update_progress);
		// Not cancelable, so the Cancel button is the only way to close it, and closing it always
		// raises the cancel flag.
		mDownloadDialog = new AlertDialog.Builder(mContext)
				.setTitle(R.string.soft_updating)
				.setView(view)
				.setCancelable(false)
				.setNegativeButton(R.string.soft_update_cancel,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
								// Only raises the flag. The worker sees it before its next read,
								// stops writing, deletes the partial file and shows no toast.
								mCancelUpdate = true;
							}
						}).create();
		mDownloadDialog.show();
		// Cleared before the worker starts, so a cancel from an earlier download does not stop
		// this one at once.
		mCancelUpdate = false;
		new Thread(new Runnable() {
			@Override
			public void run() {
				download();
			}
		}).start();
	}

	/** Runs on a worker thread. */
	private void download() {
		File apk = new File(Environment.getExternalStorageDirectory().getPath() + "/gk/download/",
				mInfo.get("name") + ".apk");
		// Turns true only when the whole body was written without a cancel. An exception, a
		// non-200 status or a missing entity leaves it false, and the file is then deleted.
		boolean done = false;
		try {
			// If the folder cannot be made, opening the output stream throws and the download ends
			// as a failure.
			apk.getParentFile().mkdirs();
			HttpResponse response = HttpUtils.getHttp().execute(new HttpGet(mInfo.get("url")));
			HttpEntity entity = response.getEntity();
			try {
				if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK && entity != null) {
					// This is -1 when the server sends no length; no progress is posted then, and
					// the bar stays where it is.
					long length = entity.getContentLength();
					InputStream in = entity.getContent();
					FileOutputStream out = new FileOutputStream(apk);
					try {
						byte[] buf = new byte[4096];
						long count = 0;
						int n;
						// The cancel flag is checked before each read, so a cancel takes effect
						// within one 4096-byte chunk.
						while (!mCancelUpdate && (n = in.read(buf)) != -1) {
							out.write(buf, 0, n);
							count += n;
							if (length > 0) {
								// Computed in long before the cast, so count * 100 cannot overflow
								// int on large files. For example, 1,536,000 of 6,144,000 bytes
								// gives 25.
								postProgress((int) (count * 100 / length));
							}
						}
						done = !mCancelUpdate;
					} finally {
						out.close();
					}
				}
			} finally {
				// Reads what is left of the entity and closes its stream quietly, so the
				// connection is released after a cancel or a non-200 reply too.
				EntityUtils.consumeQuietly(entity);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		final boolean success = done;
		if (!success) {
			apk.delete();
		}
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				// Cancel may already have dismissed the dialog.
				if (mDownloadDialog.isShowing()) {
					mDownloadDialog.dismiss();
				}
				if (success) {
					installApk(apk);
				} else if (!mCancelUpdate) {
					GKToast.showToast(mContext, R.string.download_fail, Toast.LENGTH_SHORT);
				}
			}
		});
	}

	private void postProgress(final int percent) {
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				mProgress.setProgress(percent);
			}
		});
	}

	private void installApk(File apk) {
		Intent i = new Intent(Intent.ACTION_VIEW);
		// A file Uri with the package-archive MIME type, so the system package installer opens it.
		i.setDataAndType(Uri.fromFile(apk), "application/vnd.android.package-archive");
		// Needed because mContext may not be an Activity.
		i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		mContext.startActivity(i);
	}
}
