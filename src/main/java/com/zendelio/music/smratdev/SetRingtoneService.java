/*
 * Each request runs on the IntentService worker thread, one at a time, in a fixed order: pick the
 * folder and MediaStore flag from the type, open the source, insert the MediaStore row, copy the
 * bytes, then set the default. The result goes out through LocalBroadcastManager, so only
 * receivers in this app's process get it.
 */
package com.zendelio.music.smratdev;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * Makes a track the default ringtone, notification or alarm sound: copies it (an asset clip from
 * the playlist's asset folder, or a remote file fetched over the network) into the public
 * Ringtones, Notifications or Alarms folder, adds it to MediaStore as that kind of sound, sets it
 * as the default of its RingtoneManager type and broadcasts RINGTONE_SET, or ERROR when any step
 * fails. Both broadcasts carry the request's extras.
 */
public class SetRingtoneService extends IntentService {
    /**
     * Every extra key and both result actions are this prefix plus a suffix, such as AUDIO_ITEM or
     * RINGTONE_SET.
     */
    private static final String PREFIX = "com.zendelio.music.smratdev.SetRingtoneService.";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(PREFIX + "AUDIO_ITEM");
        String folder = intent.getStringExtra(PREFIX + "AUDIO_FOLDER");
        // A request without a type is treated as a ringtone.
        int type = intent.getIntExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);

        // Starts as the failure action and changes only after the default has been set, so any
        // exception on the way leaves ERROR.
        String action = PREFIX + "ERROR";
        try {
            // Any type other than notification or alarm falls through to the ringtone folder and
            // flag.
            String directory = Environment.DIRECTORY_RINGTONES;
            String flag = MediaStore.Audio.Media.IS_RINGTONE;
            if (type == RingtoneManager.TYPE_NOTIFICATION) {
                directory = Environment.DIRECTORY_NOTIFICATIONS;
                flag = MediaStore.Audio.Media.IS_NOTIFICATION;
            } else if (type == RingtoneManager.TYPE_ALARM) {
                directory = Environment.DIRECTORY_ALARMS;
                flag = MediaStore.Audio.Media.IS_ALARM;
            }
            // The last path segment names the saved file and is what the MIME type is guessed
            // from.
            String name = Uri.parse(item.uri).getLastPathSegment();
            InputStream in;
            // An asset path is folder/uri, or the uri alone when the folder extra is null or
            // empty.
            if (item.isAsset()) {
                in = getAssets().open(folder == null || folder.length() == 0 ? item.uri : folder + "/" + item.uri);
            } else {
                in = new URL(item.uri).openStream();
            }
            try {
                ContentValues values = new ContentValues();
                values.put(MediaStore.MediaColumns.TITLE, item.title);
                values.put(MediaStore.MediaColumns.MIME_TYPE, URLConnection.guessContentTypeFromName(name));
                values.put(flag, true);
                File file = null;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    // the public folders are reached through MediaStore alone
                    values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
                    values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
                } else {
                    file = new File(Environment.getExternalStoragePublicDirectory(directory), name);
                    file.getParentFile().mkdirs();
                    values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
                }
                // A null row uri is turned into an IOException, so it ends in the ERROR broadcast
                // like any other failure.
                Uri uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
                if (uri == null) {
                    throw new IOException("Unable to add " + name + " to MediaStore");
                }
                // Before Q the bytes go straight to the file path recorded in DATA; from Q on they
                // go through the new row's uri.
                OutputStream out = file == null ? getContentResolver().openOutputStream(uri) : new FileOutputStream(file);
                try {
                    byte[] buffer = new byte[8192];
                    // Copies until read returns -1 or 0.
                    for (int n; (n = in.read(buffer)) > 0; ) {
                        out.write(buffer, 0, n);
                    }
                } finally {
                    out.close();
                }
                // Runs only after the output stream has been closed.
                RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
                action = PREFIX + "RINGTONE_SET";
            } finally {
                in.close();
            }
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
        }

        Intent result = new Intent(action);
        result.addCategory(Intent.CATEGORY_DEFAULT);
        // Copies all request extras onto the result, so a receiver can tell which item and type it
        // answers.
        result.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }
}
