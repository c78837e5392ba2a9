/*
 * Dialog whose layout onCreate picks from a type code: a one-button notice, a two-button prompt,
 * or a three-button sheet at the bottom of the screen. Every button in a layout gets the same
 * View.OnClickListener, so the caller tells them apart by view id. The message comes from
 * strContent, which must be set before the dialog is first shown because onCreate reads it once.
 */
package com.gk.topdoc.user.ui.widget.dlg;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.gk.topdoc.user.R;

public class CustomDlg extends Dialog {
	private ListView list;
	private ViewPager scene_page;
	private ListView tel_service_list;
	public String content;
	public static final int SINGLE_BTN= 100;
	public static final int DOUBLE_BTN= 101;
	public static final int DEFINE= 2;
	private int dlgType;
	private AdapterView.OnItemClickListener mOnItemClickListener;
	private View.OnClickListener vOnClickListener;
	Activity context ;
	public String strContent;
	/**
	 * Leaves dlgType at 0, which matches no case in onCreate, so no content view is set.
	 */
	public CustomDlg(Activity context){
		super(context);
		this.context=context;
	}
	public CustomDlg(Activity context,int theme,int dlgType,AdapterView.OnItemClickListener mOnItemClickListener) {
		super(context,theme);
		this.context=context;
		this.dlgType=dlgType;
		this.mOnItemClickListener=mOnItemClickListener;
	}
	public CustomDlg(Activity context,int theme,int dlgType,View.OnClickListener vOnClickListener) {
		super(context,theme);
		this.context=context;
		this.dlgType=dlgType;
		this.vOnClickListener=vOnClickListener;
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Window win = getWindow();
		new WindowManager.LayoutParams();
		
		switch (dlgType) {
		case SINGLE_BTN:
			initSingleWindow();
			break;
		case DOUBLE_BTN:
			initDoubleWindow();
			break;
		case DEFINE:
			// Gravity is set on the window so this layout sits at the bottom edge of the screen.
			win.setGravity(Gravity.BOTTOM);
			initChoosePhoto();
			break;
		default:
			break;
		}
	}

	/**
	 * 提示框 带一个按钮的弹窗
	 */
	private void initSingleWindow(){
		setContentView(R.layout.item_single_dlg);
		TextView btn = (TextView) findViewById(R.id.btn);
		// The dialog does not dismiss itself on this click; the listener has to do it.
		btn.setOnClickListener(vOnClickListener);
		TextView content = (TextView) findViewById(R.id.content);
		content.setText(strContent);
	}
	private void initDoubleWindow(){
		setContentView(R.layout.item_double_dlg);
		TextView sure_btn = (TextView) findViewById(R.id.sure_btn);
		sure_btn.setOnClickListener(vOnClickListener);
		TextView cancel_btn = (TextView) findViewById(R.id.cancel_btn);
		cancel_btn.setOnClickListener(vOnClickListener);
		TextView content = (TextView) findViewById(R.id.content);
		content.setText(strContent);
	}
	private void initChoosePhoto(){
		setContentView(R.layout.item_define);
		TextView take_photo_btn = (TextView) findViewById(R.id.btn_01);
		take_photo_btn.setOnClickListener(vOnClickListener);
		TextView album_btn = (TextView) findViewById(R.id.btn_02);
		album_btn.setOnClickListener(vOnClickListener);
		TextView cancel_btn = (TextView) findViewById(R.id.btn_03);
		cancel_btn.setOnClickListener(vOnClickListener);
		
	}
	
}
