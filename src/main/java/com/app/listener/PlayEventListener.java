/*
 * Joins four MediaPlayer callback interfaces, so one object can serve as each of a player's
 * listeners, and adds rebackDefaultStatus.
 */
package com.app.listener;

import android.media.MediaPlayer;

/**
 * Hears the voice player: its completion, errors, info and buffering, and rebackDefaultStatus when
 * a clip is cut off so the views go back to their resting state.
 */
public interface PlayEventListener extends MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener,
		MediaPlayer.OnInfoListener, MediaPlayer.OnBufferingUpdateListener {

	void rebackDefaultStatus();
}
