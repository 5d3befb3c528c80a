/*
 * Stand-in for the ad service, which is not rebuilt here: it shows no ad. The screen's calls
 * run through it and leave the ad layout empty.
 */
package com.zendelio.music.smratdev;

import android.app.Activity;
import android.widget.LinearLayout;

public final class AdManager {
    private AdManager() {
    }

    /** Would place an ad in the layout; shows none. */
    public static void attach(Activity activity, LinearLayout adLayout) {
    }

    /** Would load a new ad; there is none. */
    public static void refresh() {
    }
}
