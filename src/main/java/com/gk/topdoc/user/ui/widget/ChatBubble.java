/*
 * Builds one chat message bubble by inflating a layout into this LinearLayout and exposing its
 * time, text, image and voice child views. switchView picks which content view shows, and the
 * other setters pass owner side, file location and a shared player through to the voice view. Call
 * setLocalAndPath before setMediaPlayer, because attaching the player compares the stored file
 * name with what is playing.
 */
package com.gk.topdoc.user.ui.widget;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.gk.topdoc.user.R;

public class ChatBubble extends LinearLayout {

    public Handler mHandler;
    private static final String TAG = "ChatBubble";
    private Context mContext;
    private ViewGroup main;
    private LinearLayout layoutMain;
    public TextView bubbleText;
    public ImageView bubbleImage;
    public VoiceUrlImageView bubbleVoice;
    public TextView bubbleTime;

    public ChatBubble(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
        initViews();
    }

    public ChatBubble(Context context) {
        super(context);
        mContext = context;
        initViews();
    }

    /**
     * 1 shows only the text, 2 only the image and 3 only the voice view. Any other value leaves
     * visibility as it was, and the time view is never touched here.
     */
    public void switchView(int type) {
        switch (type) {
            case 1:// 文字
                bubbleText.setVisibility(View.VISIBLE);
                bubbleImage.setVisibility(View.GONE);
                bubbleVoice.setVisibility(View.GONE);
                break;
            case 2:// 图像
                bubbleText.setVisibility(View.GONE);
                bubbleImage.setVisibility(View.VISIBLE);
                bubbleVoice.setVisibility(View.GONE);
                break;
            case 3:// 声音
                bubbleText.setVisibility(View.GONE);
                bubbleImage.setVisibility(View.GONE);
                bubbleVoice.setVisibility(View.VISIBLE);
                break;
        }

    }

    public void setOwnerType(int type) {
        bubbleVoice.setOwnerType(type);
    }

    public void setLocalAndPath(boolean isLocal, String path) {
        bubbleVoice.setIsLocal(isLocal);
        bubbleVoice.setVoiceFileName(path);
    }

    public void setMediaPlayer(MediaPlayerEx mp) {
        bubbleVoice.setMediaPlayerEx(mp);
    }

    /**
     * The Context must be an Activity, because it is cast to one to reach the layout inflater; any
     * other Context throws ClassCastException.
     */
    private void initViews() {
        // Inflating with a null parent skips the root's layout attributes; the result is attached
        // by the addView call at the end.
        main = (ViewGroup) ((Activity) mContext).getLayoutInflater().inflate(
                R.layout.chat_bubble, null);
        layoutMain = (LinearLayout) main.findViewById(R.id.layout_bubble_main);
        layoutMain.setEnabled(true);
        bubbleTime = (TextView) main.findViewById(R.id.consult_time);
        bubbleImage = (ImageView) main.findViewById(R.id.bubble_image);
        bubbleText = (TextView) main.findViewById(R.id.bubble_txt);
        bubbleVoice = (VoiceUrlImageView) main.findViewById(R.id.bubble_voice);
        addView(main);
    }
}
