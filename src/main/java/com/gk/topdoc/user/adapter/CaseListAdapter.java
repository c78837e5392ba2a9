/*
 * Binds a list of CaseBean records to rows of item_case_list_view for a ListView, recycling rows
 * through a ViewHolder kept in each row's tag. Each row shows the doctor, the start time and a
 * status label looked up from phone_status. The label gets extra wording for auto-close and
 * uncommented cases, and a red or gray colour is chosen by status.
 */
package com.gk.topdoc.user.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.gk.topdoc.user.R;
import com.gk.topdoc.user.http.beans.detail.CaseBean;
import com.gk.topdoc.user.utils.ConfigUtil;

import java.util.ArrayList;
import java.util.List;

@SuppressLint("ResourceAsColor")
public class CaseListAdapter extends BaseAdapter{

	Context context;
	private LayoutInflater mInflater;
	
	/**
	 * Indexed by status - 1, so status must lie between 1 and 13; a status of 0 or above 13 throws
	 * an ArrayIndexOutOfBoundsException in getView.
	 */
	private static final String phone_status[]={"待支付","已取消","等待快递发出","专家确认时间中","通话时间已确定","通话中","通话已结束","已完成","仲裁中","已退款","已完成","已完成","已完成"};
	private List<CaseBean> case_list=new ArrayList<CaseBean>();
	
	public CaseListAdapter(Context context,List<CaseBean> case_list){
		super();
		this.context=context;
		mInflater = LayoutInflater.from(context);
		// The caller's list is kept by reference, so changes made to it show once
		// notifyDataSetChanged is called.
		this.case_list=case_list;
	}
	
	
	
	@Override
	public int getCount() {
		return case_list.size();
	}

	@Override
	public Object getItem(int position) {
		// Returns the index itself rather than a CaseBean; getView reads the bean straight from
		// case_list.
		return position;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		
		ViewHolder holder;
		//判断是否为空
		if(convertView==null){
			holder=new ViewHolder();
			convertView = mInflater.inflate(R.layout.item_case_list_view, null);
			holder.doc_name=(TextView) convertView.findViewById(R.id.doc_name);
			holder.doc_title=(TextView) convertView.findViewById(R.id.doc_title);
			holder.create_time=(TextView) convertView.findViewById(R.id.create_time);
			holder.tip=(TextView) convertView.findViewById(R.id.tip);
			holder.state=(TextView) convertView.findViewById(R.id.state);
			
			convertView.setTag(holder);
		}else{
			holder= (ViewHolder) convertView.getTag();
		}
		//设置listView里单个内容
		CaseBean bean=case_list.get(position);
		holder.doc_name.setText(bean.docname);
		holder.doc_title.setText("（"+bean.doctitle+"）");
		holder.tip.setText(bean.tip);
		holder.create_time.setText("发起时间："+ConfigUtil.formatTime(bean.creationtime));
		// Status 7 maps to index 6, so with autocloseday 2 the label becomes the index-6 text
		// followed by " 2天后自动关闭", and with autocloseday 0 it uses the 今天 wording instead.
		if(bean.status==7&&bean.autocloseday<=3&&bean.autocloseday>=0){
			if(bean.autocloseday!=0){
				holder.state.setText(phone_status[bean.status-1]+" "+bean.autocloseday+"天后自动关闭");
			}else{
				holder.state.setText(phone_status[bean.status-1]+" 今天后自动关闭");
			}
		}else{
			holder.state.setText(phone_status[bean.status-1]);
		}
		// Runs after the block above and overwrites its text for status 8 and up. An uncommented
		// item (comment 0) gets " 未评论" appended, except statuses 9 and 10, which keep the plain
		// label; for example status 8 with comment 0 shows the index-7 text plus " 未评论".
		if(bean.status>=8){
			if(bean.comment==0){
				if(bean.status==10||bean.status==9){
					holder.state.setText(phone_status[bean.status-1]);
				}else{
					holder.state.setText(phone_status[bean.status-1]+" "+"未评论");
				}
			}else{
				holder.state.setText(phone_status[bean.status-1]);
			}
		}
		// Statuses 1, 3, 6 and 9 are shown in red and all others in gray; both branches set a
		// colour, so a recycled row never keeps the previous item's colour.
		if(bean.status==1||bean.status==3||bean.status==6||bean.status==9){
			holder.state.setTextColor(context.getResources().getColor(R.color.red));
		}else{
			holder.state.setTextColor(context.getResources().getColor(R.color.s_gray));
		}
		
		return convertView;
	}

	private String setStatus(int status){
		String str="";
		switch(status){
		
		}
		return str;
	}
	
	private class ViewHolder{
		TextView doc_name;
		TextView doc_title;
		TextView tip;
		TextView create_time;
		TextView state;
	}
}
