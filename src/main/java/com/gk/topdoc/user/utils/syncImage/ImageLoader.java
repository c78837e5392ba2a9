package com.gk.topdoc.user.utils.syncImage;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.util.LruCache;
import android.widget.ImageView;

import com.gk.topdoc.user.app.Config;
import com.gk.topdoc.user.utils.HttpUtils;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.util.EntityUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Shared loader of images by URL: downloads on worker threads through HttpUtils' client, keeps
 * decoded bitmaps in a memory cache, and sets each bitmap on the UI thread. A view shows the URL
 * it was last given, so recycled list rows never get an older row's picture.
 */
public class ImageLoader {

	/** type 1: full-size picture. Other types are thumbnails and head pictures. */
	private static final int TYPE_FULL = 1;
	private static final int MAX_SIDE_FULL = 1280;
	private static final int MAX_SIDE_THUMB = 480;

	private static ImageLoader sInstance;

	private final LruCache<String, Bitmap> mCache;
	/** The URL each view should show now. */
	private final Map<ImageView, String> mViews = Collections
			.synchronizedMap(new WeakHashMap<ImageView, String>());
	/** URLs being downloaded, so a URL shown in many rows is fetched once. Used on the UI thread. */
	private final Set<String> mLoading = new HashSet<String>();
	/**
	 * At most three downloads run at once. Further ones wait in the pool's queue.
	 */
	private final ExecutorService mPool = Executors.newFixedThreadPool(3);
	private final Handler mHandler = new Handler(Looper.getMainLooper());
	private volatile ILoadFinishListener mListener;

	private ImageLoader() {
		// sizeOf counts bytes, so Config.cacheSize is a byte budget. The biggest bitmaps are
		// evicted by least recent use once the total passes it.
		mCache = new LruCache<String, Bitmap>(Config.cacheSize) {
			@Override
			protected int sizeOf(String key, Bitmap value) {
				return value.getRowBytes() * value.getHeight();
			}
		};
	}

	/**
	 * Synchronized so threads calling at once still share one loader. The context is not kept, so
	 * the loader holds no activity.
	 */
	public static synchronized ImageLoader getInstance(Context context) {
		if (sInstance == null) {
			sInstance = new ImageLoader();
		}
		return sInstance;
	}

	public void setListener(ILoadFinishListener listener) {
		mListener = listener;
	}

	/**
	 * Shows the image at url in view, from the cache or after downloading it. Call on the UI
	 * thread.
	 */
	public void addTask(final String url, ImageView view, final int type) {
		// Recorded before the cache check, replacing any older URL for this view. A download still
		// running for the old URL then finds no match in showOnViews and leaves the view alone.
		mViews.put(view, url);
		Bitmap cached = mCache.get(url);
		if (cached != null) {
			view.setImageBitmap(cached);
			// Nothing is pending for this view once it shows the cached bitmap. A download of an
			// earlier URL finishing later cannot overwrite it.
			mViews.remove(view);
			ILoadFinishListener l = mListener;
			if (l != null) {
				l.onLoadFinish();
			}
			return;
		}
		// A URL already in flight is not fetched again. This view is already mapped to the URL, so
		// showOnViews sets it when the single download ends. onPreLoad fires only once per
		// download.
		if (!mLoading.add(url)) {
			return;
		}
		ILoadFinishListener l = mListener;
		if (l != null) {
			l.onPreLoad();
		}
		mPool.execute(new Runnable() {
			@Override
			public void run() {
				Bitmap result = null;
				try {
					result = download(url, type == TYPE_FULL ? MAX_SIDE_FULL : MAX_SIDE_THUMB);
				} finally {
					final Bitmap bitmap = result;
					mHandler.post(new Runnable() {
						@Override
						public void run() {
							// Removed on failure too, so the next addTask for this URL retries the
							// download. Nothing is cached on failure.
							mLoading.remove(url);
							if (bitmap != null) {
								mCache.put(url, bitmap);
								showOnViews(url, bitmap);
							}
							ILoadFinishListener l = mListener;
							if (l != null) {
								l.onLoadFinish();
							}
						}
					});
				}
			}
		});
	}

	/**
	 * Sets the bitmap on every view whose latest URL is url, and drops their entries.
	 */
	private void showOnViews(String url, Bitmap bitmap) {
		List<ImageView> targets = new ArrayList<ImageView>();
		// Iterating a synchronized map's entry set needs the map's own lock. The views are
		// collected under it and set outside it.
		synchronized (mViews) {
			for (Map.Entry<ImageView, String> e : mViews.entrySet()) {
				if (url.equals(e.getValue())) {
					targets.add(e.getKey());
				}
			}
		}
		for (ImageView view : targets) {
			mViews.remove(view);
			view.setImageBitmap(bitmap);
		}
	}

	/** Downloads and decodes the image, halved while its longer side stays at least maxSide. */
	private static Bitmap download(String url, int maxSide) {
		try {
			HttpResponse response = HttpUtils.getHttp().execute(new HttpGet(url));
			try {
				if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK
						|| response.getEntity() == null) {
					return null;
				}
				byte[] data = EntityUtils.toByteArray(response.getEntity());
				BitmapFactory.Options options = new BitmapFactory.Options();
				// The first pass reads only width and height and allocates no pixels.
				options.inJustDecodeBounds = true;
				BitmapFactory.decodeByteArray(data, 0, data.length, options);
				options.inSampleSize = 1;
				int side = Math.max(options.outWidth, options.outHeight);
				// Example: 3000 px longest side with maxSide 1280. 3000/2 = 1500 ≥ 1280 gives a
				// sample size of 2. 3000/4 = 750 < 1280 stops, so it decodes at 1500. If the data
				// is not an image, the side is -1, no halving happens, and the decode returns
				// null.
				while (side / (options.inSampleSize * 2) >= maxSide) {
					options.inSampleSize *= 2;
				}
				options.inJustDecodeBounds = false;
				return BitmapFactory.decodeByteArray(data, 0, data.length, options);
			} finally {
				// Runs on every return, the non-200 one included, so the connection is released
				// for the shared client.
				EntityUtils.consumeQuietly(response.getEntity());
			}
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		} catch (OutOfMemoryError e) {
			return null;
		}
	}

	/**
	 * onPreLoad before a download starts; onLoadFinish when an image is shown or a download ends.
	 * Called on the UI thread.
	 */
	public interface ILoadFinishListener {
		void onLoadFinish();

		void onPreLoad();
	}
}
