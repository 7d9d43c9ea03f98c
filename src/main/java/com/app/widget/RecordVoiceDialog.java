/*
 * Runs one recording per show(key) call. show sets up a MediaRecorder for narrowband AMR from the
 * microphone, starts the chronometer and schedules a tick every 200 ms on the main thread. Each
 * tick ends the recording at the length limit, posts a countdown status in the last seconds and
 * sets the level image from the peak amplitude. finish stops and releases the recorder, then
 * either deletes a too-short file or posts the completion. A null recorder means nothing is
 * running, so finish does its work only once per recording.
 */
package com.app.widget;

import android.app.Activity;
import android.app.Dialog;
import android.media.MediaRecorder;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.widget.Chronometer;
import android.widget.ImageView;

import com.app.R;
import com.app.listener.EventRecordComplete;
import com.app.listener.EventRecordStatus;
import com.app.util.EventBusHelper;
import com.app.util.LogUtils;
import com.app.util.voice.RecordFileOperator;

import java.io.File;

/**
 * Records the microphone while it is shown, into the file named after the key it is shown with,
 * and shows the level and the time. Status goes out as EventRecordStatus (too short, seconds
 * left); each recording ends with one EventRecordComplete: when it is dismissed, or by itself
 * (auto) at the longest length.
 */
public class RecordVoiceDialog extends Dialog {

	/**
	 * Limits in seconds: recording stops at MAX_SECONDS, and countdown messages start when
	 * WARN_SECONDS are left.
	 */
	static final int MAX_SECONDS = 60;

	static final int WARN_SECONDS = 10;

	static final long MIN_MS = 1000;

	private static final long TICK_MS = 200;

	private static final int[] LEVELS = { R.drawable.microphone_0, R.drawable.microphone_1, R.drawable.microphone_2,
			R.drawable.microphone_3, R.drawable.microphone_4 };

	private final ImageView microphone;

	private final Chronometer chronometer;

	private final Handler handler = new Handler(Looper.getMainLooper());

	private MediaRecorder recorder;

	private File file;

	private long startTime;

	/**
	 * The last countdown value posted, so each second is announced once even though ticks come
	 * five times a second.
	 */
	private int lastWarned;

	private final Runnable tick = new Runnable() {
		@Override
		public void run() {
			if (recorder == null) {
				return;
			}
			long elapsed = SystemClock.uptimeMillis() - startTime;
			// Whole seconds left, truncated down, so 59.8 s elapsed still gives 1.
			int left = (int) (MAX_SECONDS - elapsed / 1000);
			if (left <= 0) {
				finish(true);
				return;
			}
			if (left <= WARN_SECONDS && left != lastWarned) {
				lastWarned = left;
				EventBusHelper.getDefault().post(new EventRecordStatus("还可以说" + left + "秒"));
			}
			int amplitude = 0;
			try {
				amplitude = recorder.getMaxAmplitude();
			} catch (RuntimeException e) {
				LogUtils.e(e);
			}
			// getMaxAmplitude peaks at 32767, so the index runs from 0 to 4: 16384 gives 16384 * 5
			// / 32768 = 2, and min caps the index at the last image.
			microphone.setImageResource(LEVELS[Math.min(LEVELS.length - 1, amplitude * LEVELS.length / 32768)]);
			handler.postDelayed(this, TICK_MS);
		}
	};

	public RecordVoiceDialog(Activity activity) {
		super(activity, R.style.YouYuanTheme_Dialog);
		setContentView(R.layout.record_voice_dialog_layout);
		microphone = (ImageView) findViewById(R.id.microphone);
		chronometer = (Chronometer) findViewById(R.id.chronometer);
		// Not cancelable, so back cannot end a recording; it ends only through dismiss or the
		// length limit.
		setCancelable(false);
	}

	/**
	 * Shows the dialog and starts recording into the file named after key.
	 */
	public void show(String key) {
		file = RecordFileOperator.getInstance().getRecordFile(key);
		recorder = new MediaRecorder();
		try {
			recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
			recorder.setOutputFormat(MediaRecorder.OutputFormat.AMR_NB);
			recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
			recorder.setOutputFile(file.getPath());
			recorder.prepare();
			recorder.start();
		} catch (Exception e) {
			LogUtils.e(e);
			// On any setup failure the recorder is released and cleared, and the dialog is never
			// shown.
			recorder.release();
			recorder = null;
			EventBusHelper.getDefault().post(new EventRecordStatus("无法录音"));
			return;
		}
		startTime = SystemClock.uptimeMillis();
		lastWarned = 0;
		chronometer.setBase(SystemClock.elapsedRealtime());
		chronometer.start();
		super.show();
		// The first tick comes 200 ms after the dialog appears.
		handler.postDelayed(tick, TICK_MS);
	}

	/**
	 * Hides the dialog; a recording still running ends here.
	 */
	@Override
	public void dismiss() {
		// finish runs first so the recorder stops as the dialog goes away; after an automatic stop
		// it has already run and returns at once.
		finish(false);
		super.dismiss();
	}

	private void finish(boolean auto) {
		if (recorder == null) {
			return;
		}
		handler.removeCallbacks(tick);
		chronometer.stop();
		long elapsed = SystemClock.uptimeMillis() - startTime;
		try {
			recorder.stop();
		} catch (RuntimeException e) {
			LogUtils.e(e);
		}
		recorder.release();
		recorder = null;
		// Under one second the file is deleted and only a status is posted: 800 ms is dropped,
		// while 2500 ms is reported as 2 seconds, truncated and capped at MAX_SECONDS.
		if (elapsed < MIN_MS) {
			file.delete();
			EventBusHelper.getDefault().post(new EventRecordStatus("录音时间太短"));
		} else {
			EventBusHelper.getDefault().post(new EventRecordComplete(file.getPath(), Math.min(MAX_SECONDS, elapsed / 1000), auto));
		}
	}
}
