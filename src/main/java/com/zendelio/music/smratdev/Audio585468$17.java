package com.zendelio.music.smratdev;

final class Audio585468$17 implements TrackInfoCallback {

    @Override
    public final void onTrackInfo(TrackInfo trackinfo) {
        outer.removeDialog(3);
        outer.pendingItem = null;
        outer.pendingTask = null;
        outer.trackInfoTitle = item.title;
        // Title and description always come from the item; a null result only blanks artist, album
        // and year.
        if (trackinfo != null) {
            outer.trackInfoArtist = trackinfo.artist;
            outer.trackInfoAlbum = trackinfo.album;
            outer.trackInfoYear = trackinfo.year;
        } else {
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoYear = "";
        }
        // Always cleared here, whatever the result holds.
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        outer.trackInfoScrollY = 0;
        outer.showingTrackInfo = true;
        outer.showDialog(2);
    }

    final Audio585468 outer;

    Audio585468$17(Audio585468 mainactivitytab, final AudioItem audioitem) {
        super();
        outer = mainactivitytab;
        item = audioitem;
    }

    final AudioItem item;
}
