package com.zendelio.music.smratdev;

/**
 * What a track info lookup found: a stream server's status (online flag, listener counts,
 * bitrate in kbit/s and the title now playing) or, for a file, the title and bitrate its own tags
 * hold. Lookups that find nothing return the one shared {@link #empty()} instance.
 */
public class TrackMetadata {
    private static final TrackMetadata EMPTY = new TrackMetadata(0, 0, 0, 0, 0, 0, "");

    public final int online;
    public final int currentListeners;
    public final int uniqueListeners;
    public final int peakListeners;
    public final int maxListeners;
    public final int bitrate;
    private final String streamTitle;

    public TrackMetadata(int online, int currentListeners, int uniqueListeners, int peakListeners,
                         int maxListeners, int bitrate, String streamTitle) {
        this.online = online;
        this.currentListeners = currentListeners;
        this.uniqueListeners = uniqueListeners;
        this.peakListeners = peakListeners;
        this.maxListeners = maxListeners;
        this.bitrate = bitrate;
        this.streamTitle = streamTitle == null ? "" : streamTitle;
    }

    public static TrackMetadata empty() {
        return EMPTY;
    }

    public String getStreamTitle() {
        return streamTitle;
    }
}
