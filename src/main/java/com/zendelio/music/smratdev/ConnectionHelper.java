package com.zendelio.music.smratdev;

/**
 * Implemented by the service that keeps the download cache; its listener hears every change of an
 * item's cache state.
 */
public interface ConnectionHelper {
    /**
     * Told the uri and the new state each time an item's state is set.
     */
    interface StatusListener {
        void onStatusChanged(String uri, CacheItem.CacheState status);
    }
}
