package com.brameto.lagukoesplusoffline;

import android.content.Context;
import android.preference.PreferenceManager;

public class PodcastPreferences {
	/** The player type chosen in the app's settings, STREAM when none is chosen. */
	public static PlayerType getPlayerType(Context context) {
		return PlayerType.valueOf(PreferenceManager.getDefaultSharedPreferences(context)
			.getString("player_type", PlayerType.STREAM.name()));
	}
}
