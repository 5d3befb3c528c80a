package com.zendelio.music.smratdev;

import android.text.Html;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads the status page of a live stream's server, executed with the stream's uri: the SHOUTcast
 * page /7.html on the stream's host and port, whose body is the list
 * current,status,peak,max,unique,bitrate,title. A page that is not that list, or one that can't be
 * read, gives {@link TrackMetadata#empty()} and is reported with the stream's uri to
 * {@link #eventListener}, when one is set.
 */
public class StreamMetadataTask extends TrackInfoTask<String> {

    public interface Listener {
        void onMetadataReady(TrackMetadata m);
    }

    /** Told of lookups that found no status list. */
    StreamMetadataEvents.EventListener eventListener;

    private final Listener listener;
    private String uri;
    private int event;

    public StreamMetadataTask(Listener listener) {
        this.listener = listener;
    }

    @Override
    protected TrackMetadata doInBackground(String... uris) {
        uri = uris[0];
        String page;
        try {
            URL stream = new URL(uri);
            HttpURLConnection connection = (HttpURLConnection)
                    new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html").openConnection();
            // the server sends its stream instead of the page to clients that are not browsers
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            try {
                InputStream in = connection.getInputStream();
                ByteArrayOutputStream body = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                for (int n; (n = in.read(buffer)) > 0; ) {
                    body.write(buffer, 0, n);
                }
                page = body.toString("UTF-8");
            } finally {
                connection.disconnect();
            }
        } catch (IOException e) {
            event = StreamMetadataEvents.EVENT_READ_FAILED;
            return TrackMetadata.empty();
        }

        String[] fields = Html.fromHtml(page).toString().trim().split(",", 7);
        try {
            if (fields.length == 7) {
                return new TrackMetadata(Integer.parseInt(fields[1].trim()), Integer.parseInt(fields[0].trim()),
                        Integer.parseInt(fields[4].trim()), Integer.parseInt(fields[2].trim()),
                        Integer.parseInt(fields[3].trim()), Integer.parseInt(fields[5].trim()), fields[6].trim());
            }
        } catch (NumberFormatException e) {
            // not a status list
        }
        event = StreamMetadataEvents.EVENT_NOT_STATUS_PAGE;
        return TrackMetadata.empty();
    }

    @Override
    protected void onPostExecute(TrackMetadata metadata) {
        if (event != 0 && eventListener != null) {
            eventListener.onEvent(uri, event);
        }
        listener.onMetadataReady(metadata);
    }
}
