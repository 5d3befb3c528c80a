package com.zendelio.music.smratdev;

/**
 * Receives the artist, album and year found for a track, or null when nothing was found.
 */
public interface TrackInfoCallback {
    void onTrackInfo(TrackInfo t);
}
