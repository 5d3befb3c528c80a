/*
 * Does what TrackInfoResultCallback does for a null result, but as a Runnable that takes no
 * result. It fills the title and description from the item, leaves the other fields empty and
 * shows dialog 2.
 */
package com.zendelio.music.smratdev;

final class TrackInfoWithoutLookup implements Runnable {
    final Audio585468 activity;

    TrackInfoWithoutLookup(Audio585468 activity, final AudioItem item) {
        super();
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        activity.pendingItem = null;
        activity.pendingTask = null;
        activity.trackInfoTitle = item.title;
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        // Starts at zero, so no earlier scroll offset is carried over.
        activity.trackInfoScrollY = 0;
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }

    final AudioItem item;
}
