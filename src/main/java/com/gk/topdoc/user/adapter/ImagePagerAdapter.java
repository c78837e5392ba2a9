/*
 * Shows one zoomable image per entry in paths as pages of a ViewPager. instantiateItem inflates a
 * page: when isLocal is true the path goes to a LoadImgAsynTask, whose callback sets the bitmap
 * and hides that page's spinner; otherwise the path becomes the name parameter of a service file
 * URL with the app token and is queued with ImageLoader. destroyItem removes the page view,
 * isViewFromObject matches it by equality, and no state is saved or restored.
 */
package com.gk.topdoc.user.adapter;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import com.gk.topdoc.user.R;
import com.gk.topdoc.user.app.GKApp;
import com.gk.topdoc.user.ui.widget.ZoomImageView;
import com.gk.topdoc.user.utils.ConfigUtil;
import com.gk.topdoc.user.utils.syncImage.ImageLoader;
import com.gk.topdoc.user.utils.syncImage.LoadImgAsynTask;

import java.util.ArrayList;
import java.util.List;

public class ImagePagerAdapter extends PagerAdapter {
	Activity context;
	/**
	 * The constructor replaces this list with the caller's list, which getCount and
	 * instantiateItem then read directly.
	 */
	public List<String> paths = new ArrayList<String>();
	/**
	 * Read on each instantiateItem call, so changing it affects only pages built afterwards.
	 */
	public boolean isLocal = true;// 是否为本地预览
	ImageLoader imageLoader;
	LinearLayout.LayoutParams LP_TT = new LinearLayout.LayoutParams(
			ViewGroup.LayoutParams.WRAP_CONTENT, 100);
	private LayoutInflater inflater;
	private View.OnClickListener mClick;

	public ImagePagerAdapter(Activity context, List<String> paths,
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
		return paths.size();
	}

	@Override
	public Object instantiateItem(View view, int position) {

		FrameLayout imageLayout = (FrameLayout) inflater.inflate(
				R.layout.item_pager_image, null);
		 ZoomImageView imageView = (ZoomImageView) imageLayout.findViewById(R.id.image);
		final ProgressBar spinner = (ProgressBar) imageLayout
				.findViewById(R.id.loading);
		if (isLocal) {
			LoadImgAsynTask mLoadImgAsynTask = new LoadImgAsynTask(
					mLoadImgListener, imageView, spinner, paths.get(position));
			// The display width from ConfigUtil is set on the task before execute starts it.
			mLoadImgAsynTask.w = ConfigUtil.getDisplayW(context);
			mLoadImgAsynTask.execute();
		} else {

			// In remote mode ImageLoader receives only the image view, so the spinner is not
			// passed on to it.
			String url = "https://service.medapp.example/file?service=userfile&operation=getcasefile&thumbnail=0&name="
					+ paths.get(position) + "&token=" + GKApp.getInstance().getToken();
			ImageLoader.getInstance(context).addTask(url,imageView,1);
		}

		((ViewPager) view).addView(imageLayout, 0);
		// The click listener is set on the whole page layout, not just the image inside it.
		imageLayout.setOnClickListener(mClick);
		// The returned layout is the key that isViewFromObject compares and destroyItem later
		// removes from the pager.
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
		// Returning null saves nothing, in line with the empty restoreState.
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
		public void callback(ZoomImageView item, Bitmap mBitmap, ProgressBar loading) {
			item.setImageBitmap(mBitmap);
			loading.setVisibility(View.GONE);
		}
	};
}
