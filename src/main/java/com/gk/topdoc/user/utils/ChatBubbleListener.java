package com.gk.topdoc.user.utils;

import com.gk.topdoc.user.ui.widget.ChatBubble;

/**
 * 语音播放Listener
 *
 */
public interface ChatBubbleListener {  
       
    /**
     * 播放开始
     */
    public void playStart(ChatBubble bubble);  
       
    /**
     * 播放结束
     */
    public void playCompletion(ChatBubble bubble);  
       
    /**
     * 停止播放
     */
    public void playStoped(ChatBubble bubble);  
       
    /**
     * 播放中出现问题
     */
    public void playFail(ChatBubble bubble);  
}
