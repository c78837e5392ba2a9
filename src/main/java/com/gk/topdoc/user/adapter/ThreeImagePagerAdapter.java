/*
 * Groups paths into ViewPager pages of up to three zoomable images. getCount rounds the path count
 * up to whole pages, and instantiateItem fills slot k of page p from paths index p*3+k, leaving
 * slots past the end of the list empty. Local paths are decoded by LoadImgAsynTask, whose shared
 * callback sets each bitmap and hides the page's single spinner. Remote names are built into
 * service file URLs with the app token and queued with ImageLoader. destroyItem removes page
 * views, and no state is saved.
 */
package com.gk.topdoc.user.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import com.gk.topdoc.user.R;
import com.gk.topdoc.user.app.GKApp;
import com.gk.topdoc.user.ui.widget.ZoomImageView;
import com.gk.topdoc.user.utils.syncImage.ImageLoader;
import com.gk.topdoc.user.utils.syncImage.LoadImgAsynTask;

import java.util.ArrayList;
import java.util.List;

public class ThreeImagePagerAdapter extends PagerAdapter {
	Context context;
	/**
	 * The constructor replaces this with the caller's list; page count and slot lookups read it
	 * directly.
	 */
	public List<String> paths = new ArrayList<String>();
	/**
	 * Read on every instantiateItem call, so it must be set before the pages it should affect are
	 * built.
	 */
	public boolean isLocal = true;// 是否为本地预览
	ImageLoader imageLoader;
	private LayoutInflater inflater;
	private View.OnClickListener mClick;

	public ThreeImagePagerAdapter(Context context, List<String> paths,
			View.OnClickListener mClick) {
		this.context = context;
		this.inflater = LayoutInflater.from(context);
		this.paths = paths;
		this.mClick = mClick;
	}

	@Override
	public void destroyItem(View container, int position, Object object) {
		((ViewPager) container).removeView((View) object);
	}

	@Override
	public void finishUpdate(View container) {
	}

	@Override
	public int getCount() {
		// Rounded up: 6 paths give 2 pages, 7 give 3, and an empty list gives none.
		return (paths.size() + 2) / 3;
	}

	@Override
	public Object instantiateItem(View view, int position) {

		FrameLayout imageLayout = (FrameLayout) inflater.inflate(
				R.layout.item_three_pic_view, null);
		ZoomImageView imageView01 = (ZoomImageView) imageLayout
				.findViewById(R.id.image_01);
		ZoomImageView imageView02 = (ZoomImageView) imageLayout
				.findViewById(R.id.image_02);
		ZoomImageView imageView03 = (ZoomImageView) imageLayout
				.findViewById(R.id.image_03);
		final ProgressBar spinner = (ProgressBar) imageLayout
				.findViewById(R.id.loading);
		// Page position holds paths position * 3 to position * 3 + 2, as many as there are; all
		// three share one spinner.
		if (isLocal) {
			// The first slot needs no bounds check: a page exists only while position*3 is below
			// the list size, as getCount rounds up.
			LoadImgAsynTask mLoadImgAsynTask = new LoadImgAsynTask(
					mLoadImgListener, imageView01, spinner, paths.get(position * 3));

			mLoadImgAsynTask.execute();
			// Later slots load only when the list reaches them; with 7 paths, page 2 loads index 6
			// and leaves image_02 and image_03 empty.
			if (paths.size() > position * 3 + 1) {
				mLoadImgAsynTask = new LoadImgAsynTask(mLoadImgListener,
						imageView02, spinner, paths.get(position * 3 + 1));
				// Every task gets the same spinner, so the first task to finish hides it even
				// while the others are still loading.
				mLoadImgAsynTask.execute();
			}
			if (paths.size() > position * 3 + 2) {
				mLoadImgAsynTask = new LoadImgAsynTask(mLoadImgListener,
						imageView03, spinner, paths.get(position * 3 + 2));
				mLoadImgAsynTask.execute();
			}

		} else {

			// The array lets the loop turn list index i into slot i - position*3.
			ZoomImageView[] imageViews = { imageView01, imageView02, imageView03 };
			// The loop stops at the end of the list or after three slots, whichever comes first;
			// with 5 paths, page 1 covers i = 3 and 4 only.
			for (int i = position * 3; i < paths.size() && i < position * 3 + 3; i++) {
				String url = "https://service.medapp.example/file"
						+ "?service=userfile&operation=getcasefile&thumbnail=0&name="
						+ paths.get(i) + "&token="
						+ GKApp.getInstance().getToken();
				ImageLoader.getInstance(context).addTask(url, imageViews[i - position * 3], 1);
			}
		}

		((ViewPager) view).addView(imageLayout, 0);
		// The listener is set on the whole three-image page, so a click anywhere on it reaches the
		// caller.
		imageLayout.setOnClickListener(mClick);
		return imageLayout;
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		return view.equals(object);
	}

	@Override
	public void restoreState(Parcelable state, ClassLoader loader) {
	}

	@Override
	public Parcelable saveState() {
		return null;
	}

	@Override
	public void startUpdate(View container) {
	}

	/**
	 * 本地异步加载图片
	 */
	ImageAdapter.LoadImgListener mLoadImgListener = new ImageAdapter.LoadImgListener() {

		@Override
		public void callback(ZoomImageView item, Bitmap mBitmap,
				ProgressBar loading) {
			// Sets the bitmap on the slot its task was given and hides the spinner that all three
			// slots share.
			item.setImageBitmap(mBitmap);
			loading.setVisibility(View.GONE);
		}
	};
}
