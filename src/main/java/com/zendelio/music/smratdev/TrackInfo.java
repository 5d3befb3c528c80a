package com.zendelio.music.smratdev;

/**
 * Artist, album and year of a track, as handed to a {@link TrackInfoCallback}.
 */
public class TrackInfo {
    public String artist;
    public String album;
    public String year;
}
