package com.gk.topdoc.user.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.widget.ImageView;

import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Shows thumbnails of local image files: the placeholder at once, then the file decoded at about
 * the requested size on a worker thread. A view shows the path it was last given.
 */
public class ImageManager {
	private static ImageManager sInstance;

	/**
	 * A single thread, so files decode one after another in the order requested.
	 */
	private final ExecutorService mExecutor = Executors.newSingleThreadExecutor();
	private final Handler mHandler = new Handler(Looper.getMainLooper());
	/**
	 * Weak keys let a view that is gone be collected while its load is still queued.
	 */
	private final Map<ImageView, String> mViews = Collections
			.synchronizedMap(new WeakHashMap<ImageView, String>());

	public static synchronized ImageManager from(Context context) {
		if (sInstance == null) {
			sInstance = new ImageManager();
		}
		return sInstance;
	}

	public void displayImage(final ImageView view, final String path, int placeholder,
			final int w, final int h) {
		view.setImageResource(placeholder);
		// The newest path wins: an older load that finishes later finds a different path and is
		// dropped.
		mViews.put(view, path);
		mExecutor.execute(new Runnable() {
			@Override
			public void run() {
				final Bitmap bitmap = decode(path, w, h);
				if (bitmap == null) {
					// On a decode failure the placeholder stays.
					return;
				}
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						// Sets the bitmap only if the view still wants this path. Removing the
						// entry means a later request for the same path loads again.
						if (path.equals(mViews.get(view))) {
							mViews.remove(view);
							view.setImageBitmap(bitmap);
						}
					}
				});
			}
		});
	}

	/** Halves the image while it stays at least w x h. */
	private static Bitmap decode(String path, int w, int h) {
		try {
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inJustDecodeBounds = true;
			BitmapFactory.decodeFile(path, options);
			options.inSampleSize = 1;
			// For example, a 4000x3000 file asked for at 200x200 gets sample size 8 (500x375).
			// Sample size 16 would give a height of 187, below 200.
			while (options.outWidth / (options.inSampleSize * 2) >= w
					&& options.outHeight / (options.inSampleSize * 2) >= h) {
				options.inSampleSize *= 2;
			}
			options.inJustDecodeBounds = false;
			return BitmapFactory.decodeFile(path, options);
		} catch (OutOfMemoryError e) {
			return null;
		}
	}
}
