/*
 * Confirmation dialog with a title and cancel/confirm buttons; on confirm it runs the action
 * picked by its OPERATE value. Cancel, finish and cancel-arbitrate send a request through the
 * given Controller, and the result comes back to mHandler. Arbitrate and comment open another
 * activity for a result, and logout calls into PersonalActivity. The case id is read from the
 * hosting ConsultDetailActivity at click time, and the listener is told when a cancel result
 * arrives.
 */
package com.gk.topdoc.user.ui.widget.dlg;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.gk.topdoc.user.R;
import com.gk.topdoc.user.app.GKApp;
import com.gk.topdoc.user.http.BaseHandlerUI;
import com.gk.topdoc.user.http.Controller;
import com.gk.topdoc.user.http.UIAsnTask;
import com.gk.topdoc.user.ui.CommentActivity;
import com.gk.topdoc.user.ui.ConsultArbitrateActivity;
import com.gk.topdoc.user.ui.ConsultDetailActivity;
import com.gk.topdoc.user.ui.ConsultPayActivity;
import com.gk.topdoc.user.ui.PersonalActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

/**
 * 通用对话框
 *
 */
public class CommonDialog extends Dialog implements OnClickListener {

	private String title;// 标题
	private String content;// 内容
	private Button dlg_cancel, dlg_confirm;
	private TextView dlg_title;
	private Activity ac;
	public enum OPERATE {CANCEL,PAY,FINISH,ARBITRATE,COMMENT,CANCEL_ARBITRATE,LOGOUT}
	private OPERATE operate;
	private OnFinishListener mListener;
	/**
	 * Copied from the host activity on each confirm. It stays 0 unless the host is a
	 * ConsultDetailActivity with a positive id, and in that case the click sends and opens
	 * nothing.
	 */
	private int caseid;
	private Controller mController;
	
	public CommonDialog(Context context, OPERATE operate, String title,OnFinishListener listener, Controller controller) {
		super(context);
		// The context must be an Activity, or this cast throws ClassCastException. It is kept so
		// the dialog can read the case id and start activities for results.
		this.ac = (Activity) context;
		this.title = title;
		this.operate=operate;
		this.mListener=listener;
		this.mController=controller;
	}

	@Override
	protected void onCreate(Bundle saveBundle) {
		super.onCreate(saveBundle);
		// Must come before setContentView, because Android rejects window feature requests once
		// content is set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);		
		setContentView(R.layout.common_dialog);
		dlg_title = (TextView) findViewById(R.id.dlg_title);
		dlg_cancel = (Button) findViewById(R.id.dlg_cancel);
		dlg_confirm = (Button) findViewById(R.id.dlg_confirm);
		dlg_title.setText(title);
		dlg_cancel.setOnClickListener(this);
		dlg_confirm.setOnClickListener(this);
		getWindow().setWindowAnimations(R.style.AnimBottom);
	}

	@Override
	public void onClick(View v) {
		int id=v.getId();
		switch(id){
		 //取消
		case R.id.dlg_cancel:
			this.dismiss();
			break;
		 //确定
		case R.id.dlg_confirm:
			switch(operate){
			case CANCEL:
				if(ac instanceof ConsultDetailActivity){
					caseid=((ConsultDetailActivity)ac).caseid;
				}
				// For example, a ConsultDetailActivity host with caseid 12 makes CANCEL send the
				// cancel request for case 12. With caseid 0 the click does nothing and the dialog
				// stays open.
				if(caseid>0){
					cancelConsult(caseid);
				}
				break;
			case FINISH:
				if(ac instanceof ConsultDetailActivity){
					caseid=((ConsultDetailActivity)ac).caseid;
				}
				if(caseid>0){
					finishConsult(caseid);
				}
				break;
			case ARBITRATE:
				if(ac instanceof ConsultDetailActivity){
					caseid=((ConsultDetailActivity)ac).caseid;
				}
				if(caseid>0){
					arbitrateConsult(caseid);
				}
				break;
			case COMMENT:
				if(ac instanceof ConsultDetailActivity){
					caseid=((ConsultDetailActivity)ac).caseid;					
				}
				if(caseid>0){
					commentConsult(caseid);
				}
				break;
			case CANCEL_ARBITRATE:
				if(ac instanceof ConsultDetailActivity){
					caseid=((ConsultDetailActivity)ac).caseid;
				}
				if(caseid>0){
					cancelArbitrate(caseid);
				}
				break;
			case LOGOUT:
				if(ac instanceof PersonalActivity){
					// The dialog is dismissed before logout runs. With any other host the click
					// does nothing.
					this.dismiss();
					((PersonalActivity)ac).logout();
				}
				break;
			default:
				break;
			}
			break;
		}	
	}
	
	/**
	 * 撤销咨询
	 */
	private void cancelConsult(int caseid){
		// Builds a form of name/value pairs with the useronline service, the operation, the case
		// and the session token from GKApp. The result reaches mHandler tagged with the matching
		// BaseHandlerUI code.
		List<NameValuePair> params = new ArrayList<NameValuePair>();		
		params.add(new BasicNameValuePair("service", "useronline"));
		params.add(new BasicNameValuePair("operation", "cancel"));
		params.add(new BasicNameValuePair("caseid", caseid+""));	
		params.add(new BasicNameValuePair("token", GKApp.getInstance()
				.getToken()));
		mController
		.execute(new UIAsnTask(mHandler, params, BaseHandlerUI.cancel_consult_code));
	}
	
	/**
	 * 结束咨询
	 */
	private void finishConsult(int caseid){
		List<NameValuePair> params = new ArrayList<NameValuePair>();		
		params.add(new BasicNameValuePair("service", "useronline"));
		params.add(new BasicNameValuePair("operation", "finish"));
		params.add(new BasicNameValuePair("caseid", caseid+""));	
		params.add(new BasicNameValuePair("token", GKApp.getInstance()
				.getToken()));
		mController
		.execute(new UIAsnTask(mHandler, params, BaseHandlerUI.finish_consult_code));
	}
	
	/**
	 * 撤销仲裁
	 */
	private void cancelArbitrate(int caseid){
		List<NameValuePair> params = new ArrayList<NameValuePair>();		
		params.add(new BasicNameValuePair("service", "useronline"));
		params.add(new BasicNameValuePair("operation", "cancelarbitrate"));
		params.add(new BasicNameValuePair("caseid", caseid+""));	
		params.add(new BasicNameValuePair("token", GKApp.getInstance()
				.getToken()));
		mController
		.execute(new UIAsnTask(mHandler, params, BaseHandlerUI.cancel_arbitrate_consult_code));
	}
	
	private void payConsult(int caseid, String content){
		Intent i = new Intent();
		i.setClass(ac, ConsultPayActivity.class);
		i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		i.putExtra("content", content);
		i.putExtra("caseid", caseid);
		ac.startActivityForResult(i, 4001);
	}
	
	private void commentConsult(int caseid){
		Intent i = new Intent();
		i.setClass(ac, CommentActivity.class);
		i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		i.putExtra("caseid", caseid);
		i.putExtra("from", "consult");
		// Request code 4002 lets the host's onActivityResult tell this result apart from 4000
		// (arbitrate) and 4001 (pay). CLEAR_TOP reuses an existing instance of the target instead
		// of stacking a new one.
		ac.startActivityForResult(i, 4002);
	}
	
	private void arbitrateConsult(int caseid){
		Intent i = new Intent();
		i.setClass(ac, ConsultArbitrateActivity.class);
		i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		i.putExtra("caseid", caseid);
		ac.startActivityForResult(i, 4000);
	}
	
	@SuppressWarnings("unchecked")
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			//撤销咨询的结果回传
			case BaseHandlerUI.cancel_consult_code:
				if (msg.obj != null) {
					try {
						// The map must hold a Boolean "success". A missing key fails on unboxing,
						// the exception is caught, and the dialog stays open without the listener
						// being told. A missing "finishtime" reaches the listener as null.
						HashMap<String, Object> bean = (HashMap<String, Object>) msg
								.obj;
						boolean isSuccess=(Boolean)bean.get("success");
						String finishTime=(String)bean.get("finishtime");	
						mListener.onFinish(operate, isSuccess, finishTime);
						CommonDialog.this.dismiss();	
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				// Drops any further queued messages with this code, so a duplicate result is not
				// handled twice.
				removeMessages(BaseHandlerUI.cancel_consult_code);
				break;
			}
		}
	};
	
	/**
	 * 自定义操作完成后的监听事件（重新加载列表数据）
	 */
	public interface OnFinishListener {
		/**
		 * Receives the dialog's operation, whether the server reported success, and the finish
		 * time string from the result.
		 */
		void onFinish(OPERATE operate, boolean isSuccess, String finishTime);
	}
	
}
