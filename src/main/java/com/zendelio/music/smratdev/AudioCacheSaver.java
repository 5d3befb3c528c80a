package com.zendelio.music.smratdev;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the map AudioCacheService has registered under FILENAME to that file in the app's files
 * and broadcasts SAVED, CANCELLED (no map is registered under the name any more) or ERROR,
 * echoing FILENAME. Started as a foreground service, so it shows a quiet notification while it runs.
 */
public class AudioCacheSaver extends IntentService {
    private static final int NOTIFICATION_ID = 1;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        startForeground(NOTIFICATION_ID, new NotificationCompat.Builder(this, "audio_cache")
                .setSmallIcon(android.R.drawable.stat_notify_sync).build());
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra("com.zendelio.music.smratdev.extra.FILENAME");
        AudioCacheMap map = AudioCacheService.getMap(fileName);
        String result = "SAVED";
        if (map == null) {
            result = "CANCELLED";
        } else {
            try {
                map.write(getFileStreamPath(fileName));
            } catch (IOException e) {
                result = "ERROR";
            }
        }
        Intent broadcast = new Intent("com.zendelio.music.smratdev.AudioCacheSaver.broadcast." + result);
        broadcast.addCategory("android.intent.category.DEFAULT");
        broadcast.putExtra("com.zendelio.music.smratdev.extra.FILENAME", fileName);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
