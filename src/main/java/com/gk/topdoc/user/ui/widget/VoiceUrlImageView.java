/*
 * Shows a voice message as an icon that fetches its audio on demand and animates while the audio
 * plays. loadAudioFromUrl resolves the file either as a local path or as a name under a fixed
 * download directory. It downloads a missing file on a background thread and hands the file to the
 * shared MediaPlayerEx. As the player's listener, startPlay and stopPlay swap the background
 * between an animation and a static icon, using the right-hand drawables when ownerType is 1 and
 * the left-hand ones otherwise. The download thread reaches the view only through mHandler, whose
 * messages and posted tasks run on the thread that built the view.
 */
package com.gk.topdoc.user.ui.widget;

import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.ImageView;

import com.gk.topdoc.user.R;
import com.gk.topdoc.user.utils.HttpUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;

public class VoiceUrlImageView extends ImageView implements
        MediaPlayerEx.MediaPlayerExListener {

    private static String TAG = "VoiceUrlImageView";
    /**
     * For a local file this is a full path. Otherwise it is a bare name, used both under the
     * download directory and as the server's name parameter.
     */
    private String voiceFileName;
    private int ownerType;
    private MediaPlayerEx mediaPlayerEx;
    /**
     * True while this view's download thread runs; every exit path of that thread resets it.
     */
    private boolean isGettingFile = false;
    /**
     * Holds the animation last started, so it can still be stopped after the background has been
     * replaced.
     */
    private AnimationDrawable mAnimationDrawable;
    public Handler mHandler;
    /**
     * These what codes are sent from the download thread to ChatBubbleHandler.
     */
    private static final int PREPARE_VIEW = 110;
    private static final int START_VIEW = 111;
    private static final int STOP_VIEW = 112;
    private static final int ERROR_VIEW = 113;
    private boolean isLocal = false;

    public VoiceUrlImageView(Context context) {
        this(context, null);
        mHandler = new ChatBubbleHandler();
    }

    public VoiceUrlImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mHandler = new ChatBubbleHandler();
        // ownerType is still 0 here, so the left static icon shows until setOwnerType is called.
        stopPlay();
    }

    /**
     * super.dispatchMessage runs any Runnable posted with post. Those messages have what 0 and
     * fall to default, so only the sendEmptyMessage codes change the view.
     */
    private class ChatBubbleHandler extends Handler {
        @Override
        public void dispatchMessage(Message msg) {
            super.dispatchMessage(msg);
            switch (msg.what) {
            case PREPARE_VIEW:
                setLoadingView();
                break;
            case START_VIEW:
                setPlayingView();
                break;
            case STOP_VIEW:
                setStopView();
                break;
            case ERROR_VIEW:
                setErrorView();
                break;
            default:
                break;
            }
        }
    }

    public void setVoiceFileName(String voiceFileName) {
        this.voiceFileName = voiceFileName;
    }

    public void setIsLocal(boolean isLocal) {
        this.isLocal = isLocal;
    }

    /**
     * Call this after setVoiceFileName and setIsLocal, because the match check below reads both.
     */
    public void setMediaPlayerEx(MediaPlayerEx mp) {
        this.mediaPlayerEx = mp;

        if (voiceFileName != null) {
            String filename = null;
            if (isLocal) {
                // Local paths are compared by the part after the last slash, the name that
                // getPlayingFileName returns.
                filename = voiceFileName.substring(voiceFileName
                        .lastIndexOf("/") + 1);
            } else {
                filename = voiceFileName;
            }

            // If the shared player is partway through this view's file, this view takes over as
            // listener and shows the animation, so a later stop reaches it. Example: the local
            // path /a/b/x.amr becomes x.amr and matches a player playing x.amr.
            if (mediaPlayerEx.getPlayingFileName() != null
                    && mediaPlayerEx.getPlayingFileName().equals(filename)) {
                // 设置MediaPlayerExListener
                mediaPlayerEx.setPlaying(this);
            }

        }

    }

    public int getOwnerType() {
        return ownerType;
    }

    public void setOwnerType(int type) {
        this.ownerType = type;
        // 1 selects the right-hand icon; any other value selects the left.
        if (type == 1) {
            setBackgroundResource(R.drawable.chat_voice_icon_right);
        } else {
            setBackgroundResource(R.drawable.chat_voice_icon_left);
        }
    }

    private void setPlayingView() {
        Log.v(TAG, "playing view");
        if (ownerType == 1) {
            setBackgroundResource(R.drawable.chat_voice_right_anim);
        } else {
            setBackgroundResource(R.drawable.chat_voice_left_anim);
        }
        // The anim drawables must be animation lists, or this cast throws.
        mAnimationDrawable = (AnimationDrawable) getBackground();
        mAnimationDrawable.start();
    }

    private void setStopView() {
        if (mAnimationDrawable != null) {
            mAnimationDrawable.stop();
        }
        if (ownerType == 1) {
            setBackgroundResource(R.drawable.chat_voice_icon_right);
        } else {
            setBackgroundResource(R.drawable.chat_voice_icon_left);
        }
    }

    private void setErrorView() {
        Log.v(TAG, "error view");

    }

    private void setLoadingView() {
        Log.v(TAG, "loading view");
    }

    /**
     * Example: the remote name x.amr resolves to /mnt/sdcard/gk/voice/download/x.amr, while a
     * local path is used as given.
     */
    public void loadAudioFromUrl() {
        final File soundFile = new File(isLocal ? voiceFileName
                : "/mnt/sdcard/gk/voice/download/" + voiceFileName);
        // After canonicalizing, a remote name must stay inside the download directory. A name such
        // as ../x shows the error view, and nothing is fetched.
        if (!isLocal
                && !isInsideDir(new File("/mnt/sdcard/gk/voice/download/"),
                        soundFile)) {
            mHandler.sendEmptyMessage(ERROR_VIEW);
            return;
        }
        // An existing file plays at once, with no network request.
        if (!soundFile.exists()) {
            // Blocks a second download of the same view while one is running.
            if (!isGettingFile) {
                Log.v(TAG, "start download");
                isGettingFile = true;
                mHandler.sendEmptyMessage(PREPARE_VIEW);
                new Thread(new Runnable() {

                    @Override
                    public void run() {
                        try {
                            // Creates the download directory on first use.
                            if (!new File("/mnt/sdcard/gk/voice/download/")
                                    .exists()) {
                                new File("/mnt/sdcard/gk/voice/download/")
                                        .mkdirs();
                            }
                            HttpClient client = HttpUtils.getHttp();
                            HttpGet get = new HttpGet("https://files.example/file"
                                    + "?service=userfile&operation=getcasefile"
                                    + "&thumbnail=0&name=" + voiceFileName);
                            // This blocking request runs on the background thread, so the view's
                            // thread is not held while the file arrives.
                            HttpResponse res = client.execute(get);
                            // Any status other than 200 shows the error view and lets a later tap
                            // download again.
                            if (res.getStatusLine().getStatusCode() == 200) {
                                HttpEntity entity = res.getEntity();
                                InputStream is = entity.getContent();
                                FileOutputStream fos = null;
                                if (is != null) {
                                    fos = new FileOutputStream(soundFile);
                                    byte[] buf = new byte[1024];
                                    int len = -1;
                                    // Copies the body in 1024-byte chunks until read returns -1 at
                                    // the end of the stream.
                                    while ((len = is.read(buf)) != -1) {
                                        fos.write(buf, 0, len);
                                    }
                                } else {
                                    mHandler.sendEmptyMessage(ERROR_VIEW);
                                    Log.e(TAG, "没有下载流");
                                    if (soundFile.exists())
                                        soundFile.delete();
                                }
                                fos.flush();
                                if (fos != null) {
                                    fos.close();
                                }
                                // 开始播放语音, on the thread that created the view
                                mHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        doPrepare(soundFile);
                                    }
                                });
                                isGettingFile = false;
                            } else {
                                isGettingFile = false;
                                mHandler.sendEmptyMessage(ERROR_VIEW);
                            }
                        } catch (Exception e1) {
                            // The partial file is deleted so that the next call finds it missing
                            // and downloads again, rather than playing a truncated file.
                            e1.printStackTrace();
                            mHandler.sendEmptyMessage(ERROR_VIEW);
                            isGettingFile = false;
                            if (soundFile.exists())
                                soundFile.delete();
                        }
                    }
                }).start();
                Log.v(TAG, "download finish");
            }
        } else {
            doPrepare(soundFile);
        }
    }

    /**
     * Appending the separator keeps a sibling such as /mnt/sdcard/gk/voice/download2/x from
     * matching. Canonical paths resolve .. and symbolic links, and an IOException counts as
     * outside.
     */
    private static boolean isInsideDir(File dir, File file) {
        try {
            String base = dir.getCanonicalPath() + File.separator;
            return file.getCanonicalPath().startsWith(base);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Without a MediaPlayerEx nothing plays. Because play toggles, calling this while this view's
     * file is playing stops it.
     */
    private void doPrepare(File soundFile) {
        if (mediaPlayerEx != null) {
            mediaPlayerEx.play(soundFile, this);
        }
    }

    /**
     * MediaPlayerEx calls this after prepare and just before start, and also from setPlaying when
     * this view re-attaches to running playback.
     */
    @Override
    public void startPlay() {
        if (ownerType == 1) {
            setBackgroundResource(R.drawable.chat_voice_right_anim);
        } else {
            setBackgroundResource(R.drawable.chat_voice_left_anim);
        }
        mAnimationDrawable = (AnimationDrawable) getBackground();
        mAnimationDrawable.start();
    }

    @Override
    public void stopPlay() {
        // The background may be a plain icon, not an AnimationDrawable; then the last animation
        // is the one stopped.
        if (getBackground() instanceof AnimationDrawable)
            mAnimationDrawable = (AnimationDrawable) getBackground();
        if (mAnimationDrawable != null)
            mAnimationDrawable.stop();
        // Restores the static icon for the owner side.
        if (ownerType == 1) {
            setBackgroundResource(R.drawable.chat_voice_icon_right);
        } else {
            setBackgroundResource(R.drawable.chat_voice_icon_left);
        }
    }

}
