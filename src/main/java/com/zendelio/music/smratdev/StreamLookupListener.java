package com.zendelio.music.smratdev;

final class StreamLookupListener implements StreamMetadataEvents.EventListener {
    final Audio585468 activity;

    StreamLookupListener(Audio585468 activity, final AudioItem item) {
        super();
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onResult(TrackMetadata metadata) {
        // Forwards the item this listener was created for together with the fetched metadata.
        activity.showTrackInfo(item, metadata);
    }

    @Override
    public final void onEvent(String uri, int code) {
        // Only a failed read or a page that is no status list keeps the uri in lastBadHtml; every
        // other code is ignored.
        switch (code) {
            case StreamMetadataEvents.EVENT_READ_FAILED:
            case StreamMetadataEvents.EVENT_NOT_STATUS_PAGE:
                activity.lastBadHtml = uri;
                break;
        }
    }

    final AudioItem item;
}
