/*
 * Checks that the ringtone service copies an audio item into the media store and makes it the
 * default sound of the requested type. Each case builds the intent the screen sends, runs
 * onHandleIntent on the test thread and idles the main looper. A local receiver records the suffix
 * of every RINGTONE_SET or ERROR broadcast, in order. One test sets an asset clip as ringtone,
 * notification and alarm, then reads the stored bytes and media store row back. The other serves a
 * remote item from a local HTTP server and expects a failed fetch to broadcast ERROR.
 */
package com.zendelio.music.smratdev;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {
    /**
     * Prefix of the service's broadcast actions and extra keys. The receiver strips it, so a P +
     * "RINGTONE_SET" action is recorded as "RINGTONE_SET".
     */
    private static final String P = "com.zendelio.music.smratdev.SetRingtoneService.";
    private final List<String> broadcasts = new ArrayList<>();
    private Application app;
    private SetRingtoneService service;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // registered as the screen's SetRingtoneReceiver is
        IntentFilter filter = new IntentFilter(P + "RINGTONE_SET");
        filter.addAction(P + "ERROR");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent.getAction().substring(P.length()));
            }
        }, filter);
        service = Robolectric.buildService(SetRingtoneService.class).create().get();
    }

    /** Hands the service the intent the screen's setAsSound starts it with. */
    private void setAsSound(AudioItem item, String folder, int type) {
        // An explicit intent with no action; the item, folder and RINGTONE_TYPE extras carry the
        // request.
        Intent intent = new Intent(app, SetRingtoneService.class);
        intent.putExtra(P + "AUDIO_ITEM", item);
        intent.putExtra(P + "AUDIO_FOLDER", folder);
        intent.putExtra(P + "RINGTONE_TYPE", type);
        service.onHandleIntent(intent);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        // Copies in 4096-byte chunks until read returns no positive count, then closes the stream,
        // so callers cannot reuse it.
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        in.close();
        return out.toByteArray();
    }

    @Test
    public void assetClipBecomesDefaultOfEachType() throws Exception {
        byte[] clip = readAll(app.getAssets().open("tone_a.wav"));
        // The three arrays are parallel: entry i pairs a ringtone type with the standard directory
        // and the media store flag expected for it.
        int[] types = {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM};
        String[] dirs = {Environment.DIRECTORY_RINGTONES, Environment.DIRECTORY_NOTIFICATIONS, Environment.DIRECTORY_ALARMS};
        String[] flags = {MediaStore.Audio.Media.IS_RINGTONE, MediaStore.Audio.Media.IS_NOTIFICATION,
                MediaStore.Audio.Media.IS_ALARM};

        for (int i = 0; i < types.length; i++) {
            setAsSound(new AudioItem("tone_a.wav", "Tone A", "", AudioItem.TYPE_ASSET), "", types[i]);

            // The new default for the type must point at a stored copy whose bytes equal the
            // asset's.
            Uri sound = RingtoneManager.getActualDefaultRingtoneUri(app, types[i]);
            assertArrayEquals(clip, readAll(app.getContentResolver().openInputStream(sound)));
            Cursor row = app.getContentResolver().query(sound,
                    new String[]{MediaStore.MediaColumns.RELATIVE_PATH, flags[i]}, null, null, null);
            assertTrue(row.moveToFirst());
            assertTrue(row.getString(0).startsWith(dirs[i]));
            assertEquals(1, row.getInt(1));
            row.close();
            // Each pass adds one broadcast, so the i-th recorded broadcast belongs to pass i.
            assertEquals("RINGTONE_SET", broadcasts.get(i));
        }
    }

    @Test
    public void remoteItemIsFetchedAndFailureBroadcastsError() throws Exception {
        final byte[] body = {1, 2, 3, 4, 5};
        // Port 0 lets the system pick a free loopback port; base is built from the port actually
        // bound.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Only /evening.mp3 has a handler, so a request for /missing.mp3 gets the JDK server's 404
        // reply.
        server.createContext("/evening.mp3", exchange -> {
            exchange.sendResponseHeaders(200, body.length);
            OutputStream out = exchange.getResponseBody();
            out.write(body);
            out.close();
        });
        server.start();
        String base = "http://127.0.0.1:" + server.getAddress().getPort();
        try {
            setAsSound(new AudioItem(base + "/evening.mp3", "Evening", "", AudioItem.TYPE_REMOTE), "",
                    RingtoneManager.TYPE_RINGTONE);
            setAsSound(new AudioItem(base + "/missing.mp3", "Missing", "", AudioItem.TYPE_REMOTE), "",
                    RingtoneManager.TYPE_ALARM);
        } finally {
            // Stopped in finally so a failing call does not leave the server running.
            server.stop(0);
        }

        Uri ringtone = RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE);
        assertArrayEquals(body, readAll(app.getContentResolver().openInputStream(ringtone)));
        // The failed fetch leaves the alarm default unset.
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM));
        // The success and the failure are reported in call order.
        assertEquals("[RINGTONE_SET, ERROR]", broadcasts.toString());
    }
}
