package com.zendelio.music.smratdev;

/**
 * One entry of an AudioCacheMap: the state of a track in the cache, whether a local copy is kept
 * (pinned), the name of that copy in the cache directory and the stored play offset.
 */
public class CacheItem {
    public enum CacheState {
        NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, PLAYING, STREAMING, PAUSED, STOPPED, CANCELLED, ERROR
    }

    public CacheState state = CacheState.NONE;
    public boolean pinned;
    /** File name inside AudioCacheMap's directory; empty until a download is set up. */
    public String filePath = "";
    public int progress;

    /**
     * A fresh item for uris the cache does not know.
     */
    public static CacheItem empty() {
        return new CacheItem();
    }
}
