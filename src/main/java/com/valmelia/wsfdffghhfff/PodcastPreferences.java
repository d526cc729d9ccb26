package com.valmelia.wsfdffghhfff;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * Playback settings shared by the screens.
 */
public final class PodcastPreferences {
    private static final String PLAYER_TYPE = "playerType";

    private PodcastPreferences() {
    }

    /**
     * The stored player type, STREAM when none is stored.
     */
    public static PlayerType getPlayerType(Context context) {
        return PlayerType.valueOf(PreferenceManager.getDefaultSharedPreferences(context)
                .getString(PLAYER_TYPE, PlayerType.STREAM.name()));
    }
}
