package com.zendelio.music.smratdev;

final class Audio585468$18 implements Runnable {
    final Audio585468 outer;

    Audio585468$18(Audio585468 mainactivitytab, final AudioItem audioitem) {
        super();
        outer = mainactivitytab;
        item = audioitem;
    }

    @Override
    public final void run() {
        // Shows track info without a lookup result: only title and description are filled, and
        // every other field is blanked.
        outer.removeDialog(3);
        outer.pendingItem = null;
        outer.pendingTask = null;
        outer.trackInfoTitle = item.title;
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        outer.trackInfoScrollY = 0;
        outer.showingTrackInfo = true;
        outer.showDialog(2);
    }

    final AudioItem item;
}
