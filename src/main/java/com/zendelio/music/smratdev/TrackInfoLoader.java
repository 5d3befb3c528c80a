package com.zendelio.music.smratdev;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of a bundled asset clip, executed with the clip's AssetFileDescriptor (which it
 * closes), and hands them to its listener; {@link TrackMetadata#empty()} when the clip can't be
 * read.
 */
public class TrackInfoLoader extends TrackInfoTask<AssetFileDescriptor> {

    public interface Listener {
        void onTrackInfoReady(TrackMetadata m);
    }

    private final Listener listener;

    public TrackInfoLoader(Listener listener) {
        this.listener = listener;
    }

    @Override
    protected TrackMetadata doInBackground(AssetFileDescriptor... files) {
        AssetFileDescriptor file = files[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(file.getFileDescriptor(), file.getStartOffset(), file.getLength());
            return readTags(retriever);
        } catch (RuntimeException e) {
            return TrackMetadata.empty();
        } finally {
            release(retriever);
            try {
                file.close();
            } catch (IOException e) {
                // nothing was written
            }
        }
    }

    @Override
    protected void onPostExecute(TrackMetadata metadata) {
        listener.onTrackInfoReady(metadata);
    }
}
