/*
 * Exercises three background loaders of track metadata under Robolectric: a stream task that reads
 * a status page from a local HTTP server, and two loaders that read tags through the shadowed
 * media retriever. Each test starts a task, then polls and idles the main looper through finish
 * until the task reaches FINISHED, so its result callback has run. The results then sit in the
 * shared lists. The stream tests serve the status page at /7.html whatever stream URL they pass,
 * so the task is expected to derive that path from the stream's host.
 */
package com.zendelio.music.smratdev;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTasksTest {
    /**
     * Started fresh for each test on port 0, so the system picks a free port and tests never clash
     * on a fixed one.
     */
    private HttpServer server;
    private String base;
    /**
     * Filled by every result callback in the order tasks deliver, so tests read their outcomes by
     * index.
     */
    private final List<TrackMetadata> results = new ArrayList<>();
    private final List<String> events = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    /**
     * A path with no context gets a 404 from the server. This lets a test show the missing-page
     * case simply by not calling serve first.
     */
    private void serve(String path, final int status, final String body, final CountDownLatch hold) {
        server.createContext(path, exchange -> {
            try {
                if (hold != null) {
                    // Waits at most five seconds, so a latch that is never released cannot hang
                    // the server thread.
                    hold.await(5, TimeUnit.SECONDS);
                }
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            byte[] bytes = body.getBytes("UTF-8");
            // Sends the exact byte length, not the character count, because multi-byte UTF-8 text
            // would differ.
            exchange.sendResponseHeaders(status, bytes.length);
            OutputStream out = exchange.getResponseBody();
            out.write(bytes);
            out.close();
        });
    }

    private StreamMetadataTask streamTask() {
        StreamMetadataTask task = new StreamMetadataTask(results::add);
        // Installs a listener that records results and every event code in the shared lists.
        task.eventListener = new StreamMetadataEvents.EventListener() {
            @Override
            public void onResult(TrackMetadata m) {
                results.add(m);
            }

            @Override
            public void onEvent(String uri, int code) {
                events.add(uri + " " + code);
            }
        };
        return task;
    }

    /** Idles the main looper until the task has finished on it. */
    private static void finish(AsyncTask<?, ?, ?> task) throws InterruptedException {
        // Polls up to 200 times at 25 ms, about five seconds. Each pass idles the main looper so
        // callbacks posted there actually run.
        for (int i = 0; i < 200 && task.getStatus() != AsyncTask.Status.FINISHED; i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(AsyncTask.Status.FINISHED, task.getStatus());
    }

    @Test
    public void streamStatusPageIsDelivered() throws Exception {
        // The body holds six numbers, then the title. The expectations below show the title keeps
        // its own commas and that &amp; is decoded to &.
        serve("/7.html", 200, "<html><meta http-equiv=\"Pragma\" content=\"no-cache\"></head>"
                + "<body>12,1,40,500,9,128,Band &amp; Co - Song, Part 2</body></html>", null);
        StreamMetadataTask task = streamTask();
        task.execute(base + "/;stream.mp3");
        finish(task);

        TrackMetadata m = results.get(0);
        assertEquals(1, results.size());
        assertEquals(12, m.currentListeners);
        assertEquals(1, m.online);
        assertEquals(40, m.peakListeners);
        assertEquals(500, m.maxListeners);
        assertEquals(9, m.uniqueListeners);
        assertEquals(128, m.bitrate);
        assertEquals("Band & Co - Song, Part 2", m.getStreamTitle());
        assertTrue(events.isEmpty());
    }

    @Test
    public void missingOrForeignStatusPageGivesEmptyAndEvent() throws Exception {
        String stream = base + "/live";
        StreamMetadataTask task = streamTask();
        // This first run happens before /7.html exists, so the request gets a 404 and is reported
        // as code -3.
        task.execute(stream);
        finish(task);
        // Now the page exists but carries no comma-separated numbers. The second run is reported
        // as -1.
        serve("/7.html", 200, "<html><body>Welcome, listener</body></html>", null);
        task = streamTask();
        task.execute(stream);
        finish(task);

        assertEquals(2, results.size());
        // assertSame checks that the shared empty instance is returned, not merely an equal copy.
        assertSame(TrackMetadata.empty(), results.get(0));
        assertSame(TrackMetadata.empty(), results.get(1));
        assertEquals(stream + " -3", events.get(0));
        assertEquals(stream + " -1", events.get(1));
    }

    @Test
    public void cancelledTaskDeliversNothing() throws Exception {
        CountDownLatch hold = new CountDownLatch(1);
        serve("/7.html", 200, "1,1,1,1,1,64,Title", hold);
        StreamMetadataTask task = streamTask();
        task.execute(base + "/");
        // Cancels while the handler is still blocked on the latch. The response only arrives after
        // cancellation, so no result or event should reach the lists.
        task.cancel(true);
        hold.countDown();
        finish(task);

        assertTrue(results.isEmpty());
        assertTrue(events.isEmpty());
    }

    @Test
    public void fileTagsAreDelivered() throws Exception {
        AssetFileDescriptor clip = RuntimeEnvironment.getApplication().getAssets().openFd("tone_a.wav");
        // The shadow matches metadata by data source, so the key is built from the same
        // descriptor, offset and length the loader will use.
        DataSource asset = DataSource.toDataSource(clip.getFileDescriptor(), clip.getStartOffset(), clip.getLength());
        ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_TITLE, "Tone A");
        // Stored in bits per second. The later expectation of 64 shows the loader divides by 1000.
        ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_BITRATE, "64000");
        // Remote sources are keyed by URL plus an empty header map. The server does not need to
        // serve this file, because the shadow answers.
        DataSource remote = DataSource.toDataSource(base + "/evening.mp3", new HashMap<String, String>());
        ShadowMediaMetadataRetriever.addMetadata(remote, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Band");
        ShadowMediaMetadataRetriever.addMetadata(remote, MediaMetadataRetriever.METADATA_KEY_TITLE, "Evening");

        TrackInfoLoader loader = new TrackInfoLoader(results::add);
        loader.execute(clip);
        finish(loader);
        RemoteTrackInfoLoader tagged = new RemoteTrackInfoLoader(results::add);
        tagged.execute(base + "/evening.mp3");
        finish(tagged);
        RemoteTrackInfoLoader untagged = new RemoteTrackInfoLoader(results::add);
        untagged.execute(base + "/untagged.mp3");
        finish(untagged);

        assertEquals("Tone A", results.get(0).getStreamTitle());
        assertEquals(64, results.get(0).bitrate);
        assertEquals("Band - Evening", results.get(1).getStreamTitle());
        // No bitrate tag was set for this URL, so the expected bitrate is 0.
        assertEquals(0, results.get(1).bitrate);
        // No metadata was registered for this URL, so the loader delivers the shared empty
        // instance.
        assertSame(TrackMetadata.empty(), results.get(2));
    }
}
