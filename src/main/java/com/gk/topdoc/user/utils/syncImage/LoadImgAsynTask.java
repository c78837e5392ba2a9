package com.gk.topdoc.user.utils.syncImage;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.widget.ProgressBar;

import com.gk.topdoc.user.adapter.ImageAdapter;
import com.gk.topdoc.user.ui.widget.ZoomImageView;

/**
 * Decodes one local image file in the background and hands it to the listener with its view and
 * spinner.
 */
public class LoadImgAsynTask extends AsyncTask<Void, Void, Bitmap> {

	/** Target width in px: the image is halved while it stays at least this wide. 0 = full size. */
	public int w;

	private final ImageAdapter.LoadImgListener mListener;
	private final ZoomImageView mImageView;
	private final ProgressBar mLoading;
	private final String mPath;

	public LoadImgAsynTask(ImageAdapter.LoadImgListener listener, ZoomImageView imageView,
			ProgressBar loading, String localPath) {
		mListener = listener;
		mImageView = imageView;
		mLoading = loading;
		mPath = localPath;
	}

	@Override
	protected Bitmap doInBackground(Void... params) {
		try {
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inSampleSize = 1;
			// A w of 0 or below skips the bounds pass and decodes at full size.
			if (w > 0) {
				options.inJustDecodeBounds = true;
				BitmapFactory.decodeFile(mPath, options);
				// Example: 2000 px wide with w = 480. 1000 ≥ 480 gives 2, 500 ≥ 480 gives 4, 250 <
				// 480 stops, so the image decodes 500 wide. An unreadable file gives a width of -1
				// and no halving.
				while (options.outWidth / (options.inSampleSize * 2) >= w) {
					options.inSampleSize *= 2;
				}
				options.inJustDecodeBounds = false;
			}
			return BitmapFactory.decodeFile(mPath, options);
		} catch (OutOfMemoryError e) {
			return null;
		}
	}

	@Override
	protected void onPostExecute(Bitmap bitmap) {
		// On failure the listener is still called, with a null bitmap, so it can hide the spinner.
		if (mListener != null) {
			mListener.callback(mImageView, bitmap, mLoading);
		}
	}
}
