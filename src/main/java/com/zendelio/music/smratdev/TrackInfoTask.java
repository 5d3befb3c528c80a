package com.zendelio.music.smratdev;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;

/**
 * Base of the track info lookups (StreamMetadataTask, TrackInfoLoader, RemoteTrackInfoLoader):
 * each runs in the background, delivers its TrackMetadata to its listener on the main thread, and
 * delivers nothing once cancelled, so the screen holds and cancels any of them alike.
 */
public abstract class TrackInfoTask<Params> extends AsyncTask<Params, Void, TrackMetadata> {

    /**
     * What a file's own tags hold: the title (after the artist, as a stream title reads) and the
     * bitrate in kbit/s; {@link TrackMetadata#empty()} when the tags hold neither.
     */
    static TrackMetadata readTags(MediaMetadataRetriever retriever) {
        String artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
        String title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
        String bitrate = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_BITRATE);
        StringBuilder streamTitle = new StringBuilder();
        if (artist != null && artist.length() > 0) {
            streamTitle.append(artist);
        }
        if (title != null && title.length() > 0) {
            streamTitle.append(streamTitle.length() > 0 ? " - " : "").append(title);
        }
        if (streamTitle.length() == 0 && bitrate == null) {
            return TrackMetadata.empty();
        }
        int kbps = bitrate == null ? 0 : Integer.parseInt(bitrate) / 1000;
        return new TrackMetadata(0, 0, 0, 0, 0, kbps, streamTitle.toString());
    }

    static void release(MediaMetadataRetriever retriever) {
        try {
            retriever.release();
        } catch (IOException e) {
            // nothing left to free
        }
    }
}
