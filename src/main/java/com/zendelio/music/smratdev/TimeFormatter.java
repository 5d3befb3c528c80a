package com.zendelio.music.smratdev;

/**
 * Formats playback times for the player bar.
 */
final class TimeFormatter {
    private TimeFormatter() {
    }

    /**
     * Milliseconds as minutes and two-digit seconds, "m:ss"; 61500 gives "1:01".
     */
    static String format(int ms) {
        int seconds = ms / 1000;
        return (seconds / 60) + ":" + (seconds % 60 < 10 ? "0" : "") + (seconds % 60);
    }
}
