package com.zendelio.music.smratdev;

/**
 * Names the listener a metadata lookup reports to besides its result listener: onEvent gets the
 * looked-up uri and an event code when the lookup fails ({@link #EVENT_NOT_STATUS_PAGE},
 * {@link #EVENT_READ_FAILED}). StreamMetadataTask reports to it.
 */
public interface StreamMetadataEvents {
    /** The page read is not a status list. */
    int EVENT_NOT_STATUS_PAGE = -1;
    /** The status page could not be read. */
    int EVENT_READ_FAILED = -3;

    interface EventListener {
        void onResult(TrackMetadata m);

        void onEvent(String uri, int code);
    }
}
