package com.miritix.shaniatwain;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Plays the tracks of a playlist.
 */
public class AudioService extends Service {
	/**
	 * The player's state; its names travel in the STATE extra of STATE_CHANGED broadcasts.
	 */
	public enum PlaybackState {
		Preparing,
		Stopped,
		Playing,
		Paused
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
