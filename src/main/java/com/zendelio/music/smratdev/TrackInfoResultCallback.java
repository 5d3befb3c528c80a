/*
 * Takes a track info lookup's result for one item. It clears the activity's pending item and task
 * and stores the item's title and description along with the result's artist, album and year. It
 * then resets the scroll position, removes dialog 3 and shows dialog 2.
 */
package com.zendelio.music.smratdev;

final class TrackInfoResultCallback implements TrackInfoCallback {

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        activity.removeDialog(3);
        activity.pendingItem = null;
        activity.pendingTask = null;
        activity.trackInfoTitle = item.title;
        // A null result leaves artist, album and year as empty strings rather than null.
        if (trackInfo != null) {
            activity.trackInfoArtist = trackInfo.artist;
            activity.trackInfoAlbum = trackInfo.album;
            activity.trackInfoYear = trackInfo.year;
        } else {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.trackInfoScrollY = 0;
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }

    final Audio585468 activity;

    TrackInfoResultCallback(Audio585468 activity, final AudioItem item) {
        super();
        this.activity = activity;
        this.item = item;
    }

    final AudioItem item;
}
