package com.zendelio.music.smratdev;

final class Audio585468$16 implements StreamMetadataEvents.EventListener {
    final Audio585468 outer;

    Audio585468$16(Audio585468 mainactivitytab, final AudioItem audioitem) {
        super();
        outer = mainactivitytab;
        item = audioitem;
    }

    @Override
    public final void onResult(TrackMetadata trackmetadata) {
        // Forwards the item this listener was created for together with the fetched metadata.
        outer.showTrackInfo(item, trackmetadata);
    }

    @Override
    public final void onEvent(String s, int i) {
        // Only codes -3 and -1 keep the text in lastBadHtml; every other code is ignored.
        switch (i) {
            case -3:
            case -1:
                outer.lastBadHtml = s;
                break;
        }
    }

    final AudioItem item;
}
