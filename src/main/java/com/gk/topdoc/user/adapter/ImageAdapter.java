package com.gk.topdoc.user.adapter;

import android.graphics.Bitmap;
import android.widget.ProgressBar;

import com.gk.topdoc.user.ui.widget.ZoomImageView;

/**
 * Holds the callback used when a local image has been decoded for a pager page.
 */
public class ImageAdapter {

	/**
	 * Called on the UI thread with the decoded bitmap (null when decoding failed).
	 */
	public interface LoadImgListener {
		/**
		 * The page view and its progress bar come back with the bitmap, so one listener can serve
		 * every page.
		 */
		void callback(ZoomImageView item, Bitmap bitmap, ProgressBar loading);
	}
}
