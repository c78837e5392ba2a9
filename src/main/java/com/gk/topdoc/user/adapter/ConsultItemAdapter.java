/*
 * Renders the messages of one consultation as chat rows, putting the user's own messages
 * (ownerType 1) on the right and all others on the left. getView switches each row's ChatBubble
 * between text, image and voice modes by itemType, and loads head pictures and image thumbnails
 * through the inherited ImageLoader. The owning screen supplies the case with setMcase for the
 * doctor's picture and a MediaPlayerEx with setMediaPlayerEx; getView reads both fields on every
 * call.
 */
package com.gk.topdoc.user.adapter;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.gk.topdoc.user.R;
import com.gk.topdoc.user.app.GKApp;
import com.gk.topdoc.user.http.beans.detail.ConsultCaseBean;
import com.gk.topdoc.user.http.beans.detail.ConsultDetailItemBean;
import com.gk.topdoc.user.ui.ShowImageActivity;
import com.gk.topdoc.user.ui.widget.ChatBubble;
import com.gk.topdoc.user.ui.widget.MediaPlayerEx;
import com.gk.topdoc.user.utils.syncImage.ImageLoader;

public class ConsultItemAdapter extends ArrayListAdapter<ConsultDetailItemBean> {
	private static final String TAG = "ConsultItemAdapter";

	public GKApp mApp = GKApp.getInstance();
	/**
	 * Case whose doctor picture is shown in left-side rows; while null, those rows keep the
	 * default head picture.
	 */
	public ConsultCaseBean mcase = null;
	public Activity ac;
	
	private MediaPlayerEx mediaPlayerEx;
	public Handler handle;
	
	
	public ConsultItemAdapter(Activity context) {
		super(context);
		mImageLoader = ImageLoader.getInstance(context);

	}
	
	public ConsultItemAdapter(Activity context,GridView gridView){
		super(context);
		gridView.setOnScrollListener(onScrollListener);
		mImageLoader = ImageLoader.getInstance(context);
	}

	/**
	 * Besides registering the inherited scroll listener on the list, this is the only constructor
	 * that stores the activity in ac.
	 */
	public ConsultItemAdapter(Activity context,ListView listView) {
		super(context);
		ac=context;
		listView.setOnScrollListener(onScrollListener);
		mImageLoader = ImageLoader.getInstance(context);

	}
	
	public void setMediaPlayerEx(MediaPlayerEx mediaPlayerEx){
		this.mediaPlayerEx = mediaPlayerEx;
	}
	
	public void setHandle(Handler handle){
		this.handle = handle;
	}
	
	

	public ConsultCaseBean getMcase() {
		return mcase;
	}

	public void setMcase(ConsultCaseBean mcase) {
		this.mcase = mcase;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {

		final ConsultDetailItemBean bean = mList.get(position);

		final LayoutInflater inflater = mContext.getLayoutInflater();

		// convertView is not reused; each call inflates a fresh row from the right layout for
		// ownerType 1 or the left layout otherwise, so a row is never shared between the two
		// layouts.
		View row;
		if (bean.ownerType == 1) {
			row = inflater.inflate(R.layout.item_consult_detail_right, null);
		} else {
			row = inflater.inflate(R.layout.item_consult_detail_left, null);
		}

		final ViewHolder holder = new ViewHolder();

		holder.headpic = (ImageView) row
				.findViewById(R.id.consult_detail_headpic);
		holder.content = (ChatBubble) row
				.findViewById(R.id.consult_detail_content);
		holder.voicelength = (TextView) row
				.findViewById(R.id.consult_voice_length);

		holder.content.bubbleTime.setText(bean.creationtime);

		// 设置头像
		holder.headpic.setImageResource(R.drawable.doc_headpic_item_default);

		// 判断是左边 还是右边
		if (bean.ownerType == 1) {// 右侧
			// The user's picture name comes from mApp.getHeadpic() unless that is the empty
			// string, in which case portraiturl from mApp.getUserBean() is used.
			String url = "";
			if("".equals(mApp.getHeadpic())){
				url = mApp.getUserBean().portraiturl; 
			}else{
				url = mApp.getHeadpic();
			}
			mImageLoader.addTask(
					"https://files.clinicapp.example/file?service=userfile&operation=getheadpicture&thumbnail=1&name=" + url, holder.headpic, 3);
		} else {// 左侧
			// The doctor's picture loads only when a case is set and its docheadpic is non-empty;
			// otherwise the default drawable set above stays.
			if (mcase != null && mcase.docheadpic.length() > 0) {
				mImageLoader.addTask(
						"https://files.clinicapp.example/file?service=userfile&operation=getheadpicture&thumbnail=1&name=" + mcase.docheadpic,
						holder.headpic, 3);
			}

		}

		// 设置发出来的样式
		holder.content.setOwnerType(bean.ownerType);
		
		
		//按消息类型显示：1 文字，2 图片，3 语音
		if (bean.itemType==1) {
			// Text bubbles reset the local-path state and hide the voice length, which only voice
			// rows show.
			holder.content.setLocalAndPath(false,"");
			holder.content.bubbleText.setText(bean.content);
			holder.content.switchView(1);
			holder.voicelength.setVisibility(View.GONE);
			
		} else if (bean.itemType == 2) {
			
			holder.content.setLocalAndPath(false, "");
			holder.content.switchView(2);
			// Content starting with /mnt/ is taken as a local file and decoded directly; anything
			// else is treated as a server file name and fetched as a thumbnail with thumbnail=1.
			if (bean.content.startsWith("/mnt/")) {// 是以/mnt/开始的 说明是本地的
				Bitmap bm = BitmapFactory.decodeFile(bean.content);
				holder.content.bubbleImage.setImageBitmap(bm);
			} else {
				Log.i(TAG, "imageUrl=====" + "https://files.clinicapp.example/file?service=userfile&operation=getcasefile&thumbnail=1&name=" + bean.content);
				mImageLoader.addTask("https://files.clinicapp.example/file?service=userfile&operation=getcasefile&thumbnail=1&name="
						+ bean.content, holder.content.bubbleImage, 2);
			}

			// Opens ShowImageActivity with the full-size image. A local path has /thumbnail/
			// swapped for /original/, so /mnt/sdcard/a/thumbnail/p.jpg becomes
			// /mnt/sdcard/a/original/p.jpg, while a remote name is requested with thumbnail=0; the
			// from extra is set to local or remote to match.
			View.OnClickListener imgListener = new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					Intent showIntent = new Intent(mContext,
							ShowImageActivity.class);
					showIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					showIntent.putExtra("caseid", 0);
					showIntent.putExtra("show", true);
					if (bean.content.startsWith("/mnt/")) {// 是以/mnt/开始的 说明是本地的
						showIntent.putExtra("imagePath",
								bean.content.replace("/thumbnail/",
										"/original/"));
						showIntent.putExtra("from", "local");
					} else {
						showIntent.putExtra("imagePath",
								"https://files.clinicapp.example/file?service=userfile&operation=getcasefile&thumbnail=0&name=" + bean.content);
						showIntent.putExtra("from", "remote");
					}
					mContext.startActivity(showIntent);
				}
			};

			// The same listener is set on the image and on the whole bubble, so a tap on either
			// opens the viewer.
			holder.content.bubbleImage.setOnClickListener(imgListener);
			holder.content.setOnClickListener(imgListener);
			holder.voicelength.setVisibility(View.GONE);

		} else if (bean.itemType == 3) {
			
			//是本地的 还是远程的语音
			holder.content.switchView(3);
			// Voice content holding any slash is treated as a local file path and a plain name as
			// remote; this test differs from the /mnt/ prefix used for images.
			if (bean.content.contains("/")) {//本地的
				holder.content.setLocalAndPath(true, bean.content);
			} else {//远程的
				holder.content.setLocalAndPath(false, bean.content);
			}
			
			//判断左边 右边
			if (bean.ownerType == 1) {//右边
				holder.content.bubbleVoice.setBackgroundResource(R.drawable.chat_voice_icon_right);
			} else {
				holder.content.bubbleVoice.setBackgroundResource(R.drawable.chat_voice_icon_left);
			}
			
			//设置长度
			holder.voicelength.setVisibility(View.VISIBLE);
			// voiceLength is shown followed by a double-quote mark, so 12 displays as 12".
			holder.voicelength.setText(bean.voiceLength + "\"");
			
			//动画播放类
			holder.content.setMediaPlayer(mediaPlayerEx);
			
			// Tapping the bubble or the voice icon calls loadAudioFromUrl on the voice view. The
			// player it works with is whatever mediaPlayerEx held when setMediaPlayer was called
			// above, which is null if setMediaPlayerEx was never called.
			View.OnClickListener listener = new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					
					holder.content.bubbleVoice.loadAudioFromUrl();
				}
			};
			holder.content.setOnClickListener(listener);
			holder.content.bubbleVoice.setOnClickListener(listener);

		}

		// Rows with an itemType other than 1, 2 or 3 get only the time, the head picture and the
		// owner styling.
		return row;
	}

	class ViewHolder {
		ImageView headpic;
		TextView voicelength;
		ChatBubble content;
	}
}
