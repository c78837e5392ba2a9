package com.gk.topdoc.user.utils;

import android.graphics.Bitmap;
import android.os.Environment;

import com.gk.topdoc.user.ui.ShowImageActivity;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;

/**
 * Shrinking picked photos for upload and managing the temporary copies under gk/temp.
 */
public class BitmapUtil {

	/** Compressed photos are brought under this size when the JPEG quality allows. */
	private static final int MAX_BYTES = 200 * 1024;

	/**
	 * The photo at srcPath scaled to within 1280x720, turned upright and compressed to JPEG.
	 */
	public static byte[] getimage(String srcPath) throws Exception {
		Bitmap bitmap = ShowImageActivity.scaleBitmap(srcPath, 1);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		int quality = 90;
		bitmap.compress(Bitmap.CompressFormat.JPEG, quality, out);
		// Quality steps down by 10 from 90 and stops at 30. If the JPEG is still over MAX_BYTES at
		// 30, that larger result is returned.
		while (out.size() > MAX_BYTES && quality > 30) {
			// reset drops the previous attempt, so only the last compression is returned.
			out.reset();
			quality -= 10;
			bitmap.compress(Bitmap.CompressFormat.JPEG, quality, out);
		}
		// The bitmap is not used after compressing, so its pixels are freed at once.
		bitmap.recycle();
		return out.toByteArray();
	}

	/**
	 * Writes data to &lt;external storage&gt;/gk/temp/name and returns its path, or "" when it
	 * could not be written.
	 */
	public static String getFileFromBytes(byte[] data, String name) throws Exception {
		File dir = new File(Environment.getExternalStorageDirectory().getPath() + "/gk/temp/");
		FileOutputStream out = null;
		try {
			// The result of mkdirs is not checked. A missing folder shows up as the open below
			// failing, which returns "".
			dir.mkdirs();
			File file = new File(dir, name);
			out = new FileOutputStream(file);
			out.write(data);
			return file.getAbsolutePath();
		} catch (Exception e) {
			e.printStackTrace();
			return "";
		} finally {
			if (out != null) {
				// A failure to close is thrown to the caller rather than turned into "".
				out.close();
			}
		}
	}

	/** Deletes file, or a folder with everything in it; a missing file is left alone. */
	public static void RecursionDeleteFile(File file) {
		if (file == null || !file.exists()) {
			return;
		}
		File[] children = file.listFiles();
		if (children != null) {
			for (File child : children) {
				RecursionDeleteFile(child);
			}
		}
		// Children are deleted first, so the folder is empty by the time it is deleted.
		file.delete();
	}
}
