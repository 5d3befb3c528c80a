package com.zendelio.music.smratdev;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;

/**
 * Records a finished download (KEY, PATH) in a cache file that is not the current one
 * (AUDIO_CACHE_FILENAME): in the map registered under that name, else in the file's own entries,
 * and writes the file. Broadcasts SAVED, CANCELLED (neither map nor file exists) or ERROR with
 * the request's extras, AUTOPLAY and AUTOPLAY_INTENT among them. Started as a foreground service.
 */
public class AudioCacheUpdater extends IntentService {
    private static final int NOTIFICATION_ID = 2;

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        startForeground(NOTIFICATION_ID, new NotificationCompat.Builder(this, "audio_cache")
                .setSmallIcon(android.R.drawable.stat_notify_sync).build());
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra("com.zendelio.music.smratdev.extra.AUDIO_CACHE_FILENAME");
        String uri = intent.getStringExtra("com.zendelio.music.smratdev.extra.KEY");
        String path = intent.getStringExtra("com.zendelio.music.smratdev.extra.PATH");
        File file = getFileStreamPath(fileName);
        AudioCacheMap map = AudioCacheService.getMap(fileName);
        String result = "CANCELLED";
        try {
            if ((map == null) && file.exists()) {
                map = new AudioCacheMap(null);
                map.read(file);
            }
            if (map != null) {
                map.setFileName(uri, new File(path).getName());
                map.setDownloaded(uri, true);
                map.setStatus(uri, CacheItem.CacheState.DOWNLOADED);
                map.write(file);
                result = "SAVED";
            }
        } catch (Exception e) {
            result = "ERROR";
        }
        Intent broadcast = new Intent("com.zendelio.music.smratdev.AudioCacheUpdater.broadcast." + result);
        broadcast.addCategory("android.intent.category.DEFAULT");
        broadcast.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
