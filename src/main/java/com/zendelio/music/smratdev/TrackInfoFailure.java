/*
 * A Runnable that removes managed dialog 3 from the given screen and shows a long toast saying the
 * track info could not be got.
 */
package com.zendelio.music.smratdev;

import android.widget.Toast;

final class TrackInfoFailure implements Runnable {
    final Audio585468 activity;

    TrackInfoFailure(Audio585468 activity) {
        super();
        this.activity = activity;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
