package com.zendelio.music.smratdev;

import android.widget.Toast;

final class Audio585468$19 implements Runnable {
    final Audio585468 outer;

    Audio585468$19(Audio585468 mainactivitytab) {
        super();
        outer = mainactivitytab;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);
        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
