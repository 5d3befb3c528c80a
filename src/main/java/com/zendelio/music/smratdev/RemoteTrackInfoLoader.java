package com.zendelio.music.smratdev;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/**
 * Reads the tags of a remote file, executed with its uri, and hands them to its listener;
 * {@link TrackMetadata#empty()} when the file can't be read.
 */
public class RemoteTrackInfoLoader extends TrackInfoTask<String> {
    private final TrackInfoLoader.Listener listener;

    public RemoteTrackInfoLoader(TrackInfoLoader.Listener listener) {
        this.listener = listener;
    }

    @Override
    protected TrackMetadata doInBackground(String... uris) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(uris[0], new HashMap<String, String>());
            return readTags(retriever);
        } catch (RuntimeException e) {
            return TrackMetadata.empty();
        } finally {
            release(retriever);
        }
    }

    @Override
    protected void onPostExecute(TrackMetadata metadata) {
        listener.onTrackInfoReady(metadata);
    }
}
