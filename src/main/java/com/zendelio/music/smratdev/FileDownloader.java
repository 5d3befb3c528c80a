/*
 * Handles download requests one at a time on the IntentService worker thread, while cancels are
 * recorded on the main thread as they arrive. onStartCommand writes each cancel's time into the
 * shared static cancelTimes map, keyed by uri. onHandleIntent and copy read that map before
 * connecting and after every chunk read, through isCancelled. broadcast, send and sendError build
 * every local broadcast from the request, so each one carries the request's own extras.
 */
package com.zendelio.music.smratdev;

import android.app.IntentService;
import android.content.Intent;
import android.os.SystemClock;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads FROM_URI over HTTP into TO_PATH, one request after another. Broadcasts DOWNLOADING,
 * PROGRESS (PROGRESS_BYTES, TOTAL_BYTES) about twice a second, then DOWNLOADED, CANCELLED or ERROR
 * (ERROR_MESSAGE), each with the request's extras. An HTTP error status, a content type listed in
 * UNACCEPTABLE_MIME_TYPES or an existing file without OVERWRITE is an error. The CANCEL action
 * stops the downloads of its FROM_URI requested (TIMESTAMP) before it, running or queued; a
 * stopped or failed download leaves no file.
 */
public class FileDownloader extends IntentService {
    private static final String ACTION_CANCEL = "com.zendelio.music.smratdev.FileDownloader.action.CANCEL";
    private static final String BROADCAST = "com.zendelio.music.smratdev.FileDownloader.broadcast.";

    /** Time of the last cancel of each uri. */
    private static final Map<String, Long> cancelTimes = new ConcurrentHashMap<>();

    public FileDownloader() {
        super("FileDownloader");
    }

    /**
     * A cancel is noted here, on arrival, rather than queued behind the download it stops.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if ((intent != null) && ACTION_CANCEL.equals(intent.getAction())) {
            // A cancel without TIMESTAMP takes the current time, so it stops every request of that
            // uri stamped up to now.
            cancelTimes.put(intent.getStringExtra("com.zendelio.music.smratdev.extra.FROM_URI"),
                    intent.getLongExtra("com.zendelio.music.smratdev.extra.TIMESTAMP", System.currentTimeMillis()));
        }
        // The cancel intent is still queued, so it also reaches onHandleIntent, which simply
        // returns for it.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (ACTION_CANCEL.equals(intent.getAction())) {
            return;
        }
        String uri = intent.getStringExtra("com.zendelio.music.smratdev.extra.FROM_URI");
        File file = new File(intent.getStringExtra("com.zendelio.music.smratdev.extra.TO_PATH"));
        // A request without TIMESTAMP counts as 0, so any cancel ever recorded for its uri stops
        // it.
        long timestamp = intent.getLongExtra("com.zendelio.music.smratdev.extra.TIMESTAMP", 0L);
        send(intent, "DOWNLOADING");
        // This check comes before the cancel check, so an existing file without OVERWRITE gives
        // ERROR even for a cancelled request.
        if (file.exists() && !intent.getBooleanExtra("com.zendelio.music.smratdev.extra.OVERWRITE", false)) {
            sendError(intent, "File exists: " + file);
            return;
        }
        // The cancel is checked before connecting, so a request cancelled while it waited in the
        // queue never opens a connection and goes straight to CANCELLED.
        boolean cancelled = isCancelled(uri, timestamp);
        HttpURLConnection connection = null;
        try {
            if (!cancelled) {
                connection = (HttpURLConnection) new URL(uri).openConnection();
                connection.setConnectTimeout(15000);
                connection.setReadTimeout(30000);
                String accept = intent.getStringExtra("com.zendelio.music.smratdev.extra.ACCEPT_HEADER");
                if (accept != null) {
                    connection.setRequestProperty("Accept", accept);
                }
                int code = connection.getResponseCode();
                // Only 2xx passes. For example, 304 or 404 throws, and the catch below deletes the
                // file and reports the error.
                if ((code < 200) || (code >= 300)) {
                    throw new IOException("HTTP " + code + " " + connection.getResponseMessage());
                }
                String type = connection.getContentType();
                List<String> unacceptable = intent.getStringArrayListExtra("com.zendelio.music.smratdev.extra.UNACCEPTABLE_MIME_TYPES");
                // Only the media type before any ';' is compared, trimmed and lowercased. For
                // example, "Audio/MPEG; charset=x" becomes "audio/mpeg", so list entries only
                // match when written in lowercase.
                if ((type != null) && (unacceptable != null)
                        && unacceptable.contains(type.split(";")[0].trim().toLowerCase(Locale.US))) {
                    throw new IOException("Unacceptable content type: " + type);
                }
                cancelled = copy(intent, connection, file, uri, timestamp);
            }
        } catch (IOException e) {
            // This removes a partly written file. The finally block disconnects before the return
            // takes effect.
            file.delete();
            sendError(intent, e.toString());
            return;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
        if (cancelled) {
            file.delete();
            send(intent, "CANCELLED");
        } else {
            send(intent, "DOWNLOADED");
        }
    }

    /**
     * Copies the body into the file, reporting progress; returns true when cancelled midway.
     */
    private boolean copy(Intent intent, HttpURLConnection connection, File file, String uri, long timestamp)
            throws IOException {
        // getContentLength gives -1 when the length is unknown, so a TOTAL_BYTES of 0 means
        // unknown.
        long total = Math.max(connection.getContentLength(), 0);
        long done = 0;
        // Starting 500 ms back makes the first chunk report progress at once.
        long lastReport = SystemClock.elapsedRealtime() - 500;
        byte[] buffer = new byte[16384];
        try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
            for (int count = in.read(buffer); count != -1; count = in.read(buffer)) {
                // The check runs after each read and before writing it, so that chunk is dropped.
                // Returning from inside try-with-resources closes both streams before the caller
                // deletes the file.
                if (isCancelled(uri, timestamp)) {
                    return true;
                }
                out.write(buffer, 0, count);
                done += count;
                long now = SystemClock.elapsedRealtime();
                // This sends at most one PROGRESS per 500 ms. The last bytes may go unreported
                // before DOWNLOADED.
                if (now - lastReport >= 500) {
                    lastReport = now;
                    Intent progress = broadcast(intent, "PROGRESS");
                    progress.putExtra("com.zendelio.music.smratdev.extra.PROGRESS_BYTES", done);
                    progress.putExtra("com.zendelio.music.smratdev.extra.TOTAL_BYTES", total);
                    LocalBroadcastManager.getInstance(this).sendBroadcast(progress);
                }
            }
        }
        return false;
    }

    private static boolean isCancelled(String uri, long timestamp) {
        Long cancelTime = cancelTimes.get(uri);
        // With >=, a cancel stamped in the same millisecond as the request still stops it.
        return (cancelTime != null) && (cancelTime >= timestamp);
    }

    private Intent broadcast(Intent request, String result) {
        // The action is the prefix plus the result, for example BROADCAST + "PROGRESS".
        Intent intent = new Intent(BROADCAST + result);
        intent.addCategory("android.intent.category.DEFAULT");
        // All request extras are copied, so receivers can tell downloads apart by FROM_URI or
        // TO_PATH.
        intent.putExtras(request);
        return intent;
    }

    private void send(Intent request, String result) {
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast(request, result));
    }

    private void sendError(Intent request, String message) {
        Intent intent = broadcast(request, "ERROR");
        intent.putExtra("com.zendelio.music.smratdev.extra.ERROR_MESSAGE", message);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
