package com.zendelio.music.smratdev;

import android.content.Context;

/**
 * The app's stored playback preferences.
 */
final class PodcastPreferences {
    private PodcastPreferences() {
    }

    /**
     * The player type stored under PLAYER_TYPE in the app's default preferences, STREAM when none
     * is stored.
     */
    static PlayerType getPlayerType(Context context) {
        String name = context.getSharedPreferences(context.getPackageName() + "_preferences", Context.MODE_PRIVATE)
                .getString("PLAYER_TYPE", PlayerType.STREAM.name());
        return PlayerType.valueOf(name);
    }
}
