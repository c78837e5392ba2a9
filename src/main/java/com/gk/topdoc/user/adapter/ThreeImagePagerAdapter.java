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

/**
 * Pager that puts up to three images on each page, on three ZoomImageViews.
 */
public class ThreeImagePagerAdapter extends PagerAdapter {
	Context context;
	public List<String> paths = new ArrayList<String>();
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
		// Integer division plus one: 6 paths give 3 pages and 7 give 3 as well, and an empty list
		// still gives 1 page.
		return paths.size() / 3 + 1;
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
		// All three tasks here are given paths.get(position), the page index, not position * 3 +
		// 0, 1 or 2; the second runs only when paths.size() > (position + 1) * 3, and all three
		// share one spinner.
		if (isLocal) {
			LoadImgAsynTask mLoadImgAsynTask = new LoadImgAsynTask(
					mLoadImgListener, imageView01, spinner, paths.get(position));

			mLoadImgAsynTask.execute();
			if (paths.size() > (position + 1) * 3) {
				mLoadImgAsynTask = new LoadImgAsynTask(mLoadImgListener,
						imageView02, spinner, paths.get(position));
				mLoadImgAsynTask.execute();
			}
			mLoadImgAsynTask = new LoadImgAsynTask(mLoadImgListener,
					imageView03, spinner, paths.get(position));
			mLoadImgAsynTask.execute();

		} else {

			// In remote mode only the first image view of the page is filled.
			String url = "https://service.medapp.example/file"
					+ "?service=userfile&operation=getcasefile&thumbnail=0&name="
					+ paths.get(position) + "&token="
					+ GKApp.getInstance().getToken();
			ImageLoader.getInstance(context).addTask(url, imageView01, 1);
		}

		((ViewPager) view).addView(imageLayout, 0);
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
			ZoomImageView itemView = (ZoomImageView) item;
			itemView.setImageBitmap(mBitmap);
			loading.setVisibility(View.GONE);
		}
	};
}
