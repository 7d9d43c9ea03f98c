/*
 * Keeps one MediaPlayer per screen: it is created on the first play, reused after that, and
 * released in onDestroy. Because play stops any current clip first and onPause stops too, at most
 * one clip plays, and none plays while the screen is hidden.
 */
package com.app.ui;

import android.media.AudioManager;
import android.media.MediaPlayer;

import com.app.listener.PlayEventListener;
import com.app.util.LogUtils;

/**
 * A screen that plays voice clips: one player, from a URL or a local file. The player's
 * completion, errors, info and buffering go to the listener, and rebackDefaultStatus when a clip
 * is cut off (by another clip, stop, or the screen going away).
 */
public class MediaPlayerActivity extends BaseActivity {

	private MediaPlayer mediaPlayer;

	private PlayEventListener playListener;

	public void setPlaySoundListener(PlayEventListener listener) {
		playListener = listener;
	}

	/**
	 * Stops what plays, then plays the clip at urlOrPath once it is prepared.
	 */
	public void play(String urlOrPath) {
		// Resets a busy player to the idle state, which setDataSource requires before it accepts a
		// new source.
		stop();
		if (mediaPlayer == null) {
			mediaPlayer = new MediaPlayer();
		}
		mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
		mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
			@Override
			public void onPrepared(MediaPlayer mp) {
				mp.start();
			}
		});
		// Listeners are set again on each play, so a listener changed by setPlaySoundListener
		// takes effect from the next clip. A null listener clears them.
		mediaPlayer.setOnCompletionListener(playListener);
		mediaPlayer.setOnErrorListener(playListener);
		mediaPlayer.setOnInfoListener(playListener);
		mediaPlayer.setOnBufferingUpdateListener(playListener);
		try {
			mediaPlayer.setDataSource(urlOrPath);
			mediaPlayer.prepareAsync();
		} catch (Exception e) {
			LogUtils.e(e);
			// Returns the player to idle after a failed source, so the next play can set a new
			// one.
			mediaPlayer.reset();
			if (playListener != null) {
				playListener.rebackDefaultStatus();
			}
		}
	}

	/**
	 * Stops the clip that plays, if any.
	 */
	public void stop() {
		if (mediaPlayer != null) {
			// Read before reset, because reset ends playback and isPlaying would then be false.
			boolean playing = mediaPlayer.isPlaying();
			mediaPlayer.reset();
			if (playing && playListener != null) {
				playListener.rebackDefaultStatus();
			}
		}
	}

	public void release() {
		if (mediaPlayer != null) {
			stop();
			mediaPlayer.release();
			mediaPlayer = null;
		}
	}

	@Override
	protected void onPause() {
		stop();
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		release();
		super.onDestroy();
	}
}
