package com.zendelio.music.smratdev;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;

/**
 * Names a sound screen for "listening to" texts that have no track to name.
 */
final class SoundNameHelper {
    private SoundNameHelper() {
    }

    /**
     * The label of the activity at index in activity_000_classes (its index there is the screen's
     * parentClassIndex); the app's label when the index or the activity is not found.
     */
    static String getName(Context context, int index) {
        PackageManager pm = context.getPackageManager();
        String[] classNames = context.getResources().getStringArray(R.array.activity_000_classes);
        if (index >= 0 && index < classNames.length) {
            try {
                return pm.getActivityInfo(new ComponentName(context,
                        context.getPackageName() + "." + classNames[index]), 0).loadLabel(pm).toString();
            } catch (PackageManager.NameNotFoundException e) {
                // fall back to the app's label
            }
        }
        return context.getApplicationInfo().loadLabel(pm).toString();
    }
}
