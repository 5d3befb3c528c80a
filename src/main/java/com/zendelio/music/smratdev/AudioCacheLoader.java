package com.zendelio.music.smratdev;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;

/**
 * Reads a cache file (extra FILENAME, in the app's files) into an AudioCacheMap, registers it with
 * AudioCacheService under that name and broadcasts LOADED, FILE_NOT_FOUND or ERROR, echoing
 * FILENAME and MERGE_AND_DELETE.
 */
public class AudioCacheLoader extends IntentService {
    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra("com.zendelio.music.smratdev.extra.FILENAME");
        String result = "LOADED";
        File file = getFileStreamPath(fileName);
        if (!file.exists()) {
            result = "FILE_NOT_FOUND";
        } else {
            AudioCacheMap map = new AudioCacheMap(null);
            try {
                map.read(file);
                AudioCacheService.registerMap(fileName, map);
            } catch (Exception e) {
                result = "ERROR";
            }
        }
        Intent broadcast = new Intent("com.zendelio.music.smratdev.AudioCacheLoader.broadcast." + result);
        broadcast.addCategory("android.intent.category.DEFAULT");
        broadcast.putExtra("com.zendelio.music.smratdev.extra.FILENAME", fileName);
        broadcast.putExtra("com.zendelio.music.smratdev.extra.MERGE_AND_DELETE",
                intent.getBooleanExtra("com.zendelio.music.smratdev.extra.MERGE_AND_DELETE", false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
