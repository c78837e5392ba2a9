package com.gk.topdoc.user.utils;

import android.media.MediaRecorder;
import android.os.SystemClock;

import java.io.File;

/**
 * Records one voice clip at a time as AMR into /mnt/sdcard/gk/voice/local/, the folder the
 * consultation screen uploads from. stop and cancel do nothing when no clip is being recorded.
 */
public class SoundMeter {
	private static final String VOICE_DIR = "/mnt/sdcard/gk/voice/local/";
	/** getMaxAmplitude (0..32767) is divided by this, giving about 0..12 for the level icons. */
	private static final double AMPLITUDE_STEP = 2700.0;

	private MediaRecorder mRecorder;
	private File mFile;
	private long mStartTime;
	private long mRecordMillis;

	public void start(String name) {
		// Only one clip at a time; a second start is ignored until stop or cancel.
		if (mRecorder != null) {
			return;
		}
		// Cleared first, so a start that fails leaves getRecordSize at 0.
		mRecordMillis = 0;
		new File(VOICE_DIR).mkdirs();
		mFile = new File(VOICE_DIR + name);
		mRecorder = new MediaRecorder();
		try {
			mRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
			mRecorder.setOutputFormat(MediaRecorder.OutputFormat.RAW_AMR);
			mRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
			mRecorder.setOutputFile(mFile.getPath());
			mRecorder.prepare();
			mRecorder.start();
			mStartTime = SystemClock.elapsedRealtime();
		} catch (Exception e) {
			e.printStackTrace();
			// A recorder that failed to start is released and dropped, so a later stop or cancel
			// does nothing.
			mRecorder.release();
			mRecorder = null;
		}
	}

	/** Ends the recording and keeps the file. */
	public void stop() {
		if (mRecorder == null) {
			return;
		}
		// Measured on the elapsed-realtime clock, which keeps counting through deep sleep and
		// ignores wall-clock changes.
		mRecordMillis = SystemClock.elapsedRealtime() - mStartTime;
		try {
			mRecorder.stop();
		} catch (RuntimeException e) {
			// Stopped right after starting: no valid audio was written.
			e.printStackTrace();
		}
		mRecorder.release();
		mRecorder = null;
	}

	/**
	 * Ends a running recording and deletes its file. A clip already ended by stop is kept: the
	 * screen calls cancel after sending it and then plays it from that file.
	 */
	public void cancel() {
		if (mRecorder == null) {
			return;
		}
		// stop sets mRecordMillis; zeroing it afterwards makes a cancelled clip report 0 seconds.
		stop();
		mRecordMillis = 0;
		mFile.delete();
	}

	public double getAmplitude() {
		if (mRecorder == null) {
			return 0;
		}
		try {
			// For example, an amplitude of 27000 gives 27000 / 2700 = 10.
			return mRecorder.getMaxAmplitude() / AMPLITUDE_STEP;
		} catch (RuntimeException e) {
			return 0;
		}
	}

	/** Length of the last recorded clip in whole seconds (rounded). */
	public long getRecordSize() {
		// 1499 ms gives 1 and 1500 ms gives 2.
		return Math.round(mRecordMillis / 1000.0);
	}
}
