package com.zendelio.music.smratdev;

final class Audio585468$17 implements TrackInfoCallback {

    @Override
    public final void onTrackInfo(TrackInfo trackinfo) {
        outer.removeDialog(3);
        Audio585468.access$5300(outer);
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
        Audio585468.access$5100(outer);
        outer.showingTrackInfo = true;
        // Runs after the fields are filled and showingTrackInfo is set, and before showDialog(2).
        Audio585468.access$5500(outer);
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
