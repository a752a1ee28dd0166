package com.miritix.shaniatwain;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * The user's podcast settings, in the app's default preferences.
 */
public final class PodcastPreferences {
	private static final String PLAYER_TYPE = "player_type";

	private PodcastPreferences() {
	}

	/** The chosen player type (a PlayerType name), STREAM when none is chosen. */
	public static PlayerType getPlayerType(Context context) {
		// A stored name that matches no PlayerType constant makes valueOf throw
		// IllegalArgumentException.
		return PlayerType.valueOf(PreferenceManager.getDefaultSharedPreferences(context)
				.getString(PLAYER_TYPE, PlayerType.STREAM.name()));
	}
}
