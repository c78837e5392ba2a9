/*
 * Wraps one MediaPlayer that many listeners share, playing a file for whichever listener asked
 * last and telling the previous one to stop. playingFileName holds the bare name of the file in
 * progress and is cleared on every stop, completion or failure, so a view can check whether its
 * file is the one playing and re-attach with setPlaying. A second play call from the listener that
 * is already playing acts as a stop toggle.
 */
package com.gk.topdoc.user.ui.widget;

import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;

import java.io.File;

public class MediaPlayerEx {

    public MediaPlayer mediaPlayer;
    private MediaPlayerExListener listener;
    private String playingFileName;

    public MediaPlayerEx() {
        mediaPlayer = new MediaPlayer();
        mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        // On a natural end the listener is told to stop its animation, but it stays set as the
        // listener.
        mediaPlayer.setOnCompletionListener(new OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                if (listener != null)
                    listener.stopPlay();
                playingFileName = null;
            }
        });
    }

    public void play(File soundFile, MediaPlayerExListener listener) {
        boolean wasPlaying = false;
        if (mediaPlayer.isPlaying()) {
            wasPlaying = true;
            mediaPlayer.pause();
            mediaPlayer.seekTo(0);
            if (this.listener != null)
                this.listener.stopPlay();
            playingFileName = null;
        }

        // Example: if listener A is playing and A calls again, wasPlaying is true and the
        // listeners match, so playback only stops. If B calls, A has already been told to stop
        // above, and B's file starts. When nothing was playing, the file always starts.
        if (!wasPlaying || this.listener != listener) {
            this.listener = listener;
            // reset returns the player to the idle state that setDataSource requires, whatever
            // state it was in.
            mediaPlayer.reset();
            try {
                mediaPlayer.setDataSource(soundFile.getAbsolutePath());
                // prepare is synchronous, so the calling thread waits until the file is ready.
                mediaPlayer.prepare();
                listener.startPlay();
                playingFileName = soundFile.getName();
                mediaPlayer.start();
            } catch (Exception e1) {
                if (listener != null)
                    listener.stopPlay();
                playingFileName = null;
            }
        }
    }

    /**
     * Attaches a listener to playback already in progress, without touching the player, and shows
     * its playing state.
     */
    public void setPlaying(MediaPlayerExListener listener) {
        listener.startPlay();
        this.listener = listener;
    }

    public void stop() {
        if (mediaPlayer.isPlaying()) {
            mediaPlayer.pause();
            mediaPlayer.seekTo(0);
            if (listener != null)
                listener.stopPlay();
            playingFileName = null;
        }
    }

    public void release() {
        if (mediaPlayer.isPlaying()) {
            mediaPlayer.pause();
            mediaPlayer.seekTo(0);
            if (listener != null)
                listener.stopPlay();
            playingFileName = null;
        }
        // After release the MediaPlayer cannot be used again.
        mediaPlayer.release();
    }

    public String getPlayingFileName() {
        return this.playingFileName;
    }

    public interface MediaPlayerExListener {
        public void startPlay();

        public void stopPlay();
    }

}
