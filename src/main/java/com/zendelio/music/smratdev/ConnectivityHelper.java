package com.zendelio.music.smratdev;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Network state for the download cache and the screen. The application context is handed over
 * once, by AudioCacheService.onCreate, so the checks need no Context argument.
 */
public final class ConnectivityHelper {
    private static Context context;

    private ConnectivityHelper() {
    }

    static void init(Context appContext) {
        context = appContext.getApplicationContext();
    }

    public static boolean isAvailable() {
        NetworkInfo info = getActiveNetwork();
        return (info != null) && info.isConnected();
    }

    public static boolean isOnWifi() {
        NetworkInfo info = getActiveNetwork();
        return (info != null) && info.isConnected() && (info.getType() == ConnectivityManager.TYPE_WIFI);
    }

    private static NetworkInfo getActiveNetwork() {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        return manager.getActiveNetworkInfo();
    }
}
