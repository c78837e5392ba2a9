package com.gk.topdoc.user.ui;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.View;

import com.gk.topdoc.user.R;
import com.gk.topdoc.user.adapter.ImagePagerAdapter;
import com.gk.topdoc.user.ui.widget.PageControlView;

import java.util.ArrayList;

/**大图预览
 */
public class PreviewActivity extends BaseActivity {
	
	private ArrayList<String> paths = new ArrayList<String>();//图片url
	private int position;//当前位置
	private boolean isLocal = false;
	
	private ViewPager viewpager;
	private PageControlView page_control;
	private ImagePagerAdapter adapter;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		Intent i = getIntent();
		if(i!=null){
			// Callers must pass "paths": without it paths becomes null and size() below fails.
			paths = i.getStringArrayListExtra("paths");
			// position should lie in 0..paths.size()-1, since it selects both the page and the
			// highlighted dot.
			position = i.getIntExtra("position", 0);
			isLocal = i.getBooleanExtra("isLocal",false);
		}
		setContentView(R.layout.a_preview);
		viewpager = (ViewPager)findViewById(R.id.viewpager);
		page_control = (PageControlView)findViewById(R.id.pageControlView);
		page_control.count = paths.size();
		page_control.generatePageControl(position);
		adapter = new ImagePagerAdapter(this,paths,mClick);
		// isLocal is set before setAdapter so the first pages are built with it.
		adapter.isLocal = isLocal;
		viewpager.setAdapter(adapter);
		viewpager.setCurrentItem(position);
		viewpager.setOnPageChangeListener(mOnPageChangeListener);
	}
	
	View.OnClickListener mClick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
		}
	};
	
	ViewPager.OnPageChangeListener mOnPageChangeListener = new ViewPager.OnPageChangeListener() {
		
		@Override
		public void onPageSelected(int position) {
			// Keeps the page dots in step with swipes.
			page_control.generatePageControl(position);
		}
		
		@Override
		public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {}

		@Override
		public void onPageScrollStateChanged(int state) {
		}
	};
}
