/*
 * Reads the player type from a private SharedPreferences file, where it is kept by enum name under
 * one key, and falls back to STREAM when nothing is saved.
 */
package com.ixlerel.dev5820.app759719;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The player's saved settings.
 */
public final class PodcastPreferences {

    private static final String PREFS_NAME = "com.ixlerel.dev5820.app759719.PodcastPreferences";
    private static final String KEY_PLAYER_TYPE = "PLAYER_TYPE";

    private PodcastPreferences() {
    }

    /**
     * The saved player type, stored by enum name; STREAM when none is saved.
     */
    public static PlayerType getPlayerType(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        // A stored name that is not a PlayerType constant makes valueOf throw
        // IllegalArgumentException.
        return PlayerType.valueOf(prefs.getString(KEY_PLAYER_TYPE, PlayerType.STREAM.name()));
    }
}
