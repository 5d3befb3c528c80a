/*
 * Holds one playlist track, with a fixed uri, title, description and type plus writable artist,
 * album and year tags, and passes it between components as a Parcelable. The constructor turns
 * null strings into empty ones and a null type into remote, so those four fields are never null.
 * StreamInfo is derived from the type once; it is not written to the parcel but rebuilt by the
 * constructor when the item is read back.
 */
package com.zendelio.music.smratdev;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist: a bundled asset clip, a remote file or a live stream.
 */
public class AudioItem implements Parcelable {
    /** Values of the Audio585468_track_types array. */
    public static final String TYPE_ASSET = "asset";
    public static final String TYPE_REMOTE = "remote";
    public static final String TYPE_LIVE = "live";

    /**
     * Returned by each empty() call, so all callers share this one instance.
     */
    private static final AudioItem EMPTY = new AudioItem("", "", "", TYPE_REMOTE);

    public final String uri;
    public final String title;
    public final String description;
    public final String type;
    public String artist = "";
    public String album = "";
    public String year = "";
    public final StreamInfo streamInfo;

    public AudioItem(String uri, String title, String description, String type) {
        this.uri = uri == null ? "" : uri;
        this.title = title == null ? "" : title;
        this.description = description == null ? "" : description;
        this.type = type == null ? TYPE_REMOTE : type;
        this.streamInfo = new StreamInfo(TYPE_LIVE.equals(this.type));
    }

    public static AudioItem empty() {
        return EMPTY;
    }

    public boolean isAsset() {
        return TYPE_ASSET.equals(type);
    }

    /** Only remote items can be downloaded into the cache. */
    public boolean isCacheable() {
        // True for every type except asset, so live streams count as cacheable too.
        return !isAsset();
    }

    /** Only remote items have a uri that means something to someone else. */
    public boolean isShareable() {
        return !isAsset();
    }

    /**
     * Null-safe: two nulls match, but a null and an item do not.
     */
    public static boolean isSameItem(AudioItem a, AudioItem b) {
        return a == null ? b == null : a.equals(b);
    }

    public static String normalizeUri(String uri) {
        if (uri == null) {
            return "";
        }
        String normalized = uri.trim();
        while (normalized.endsWith("/")) {
            normalized = normalized.substring(0, normalized.length() - 1);
        }
        return normalized;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof AudioItem)) {
            return false;
        }
        AudioItem other = (AudioItem) o;
        return uri.equals(other.uri) && title.equals(other.title) && description.equals(other.description)
                && type.equals(other.type) && artist.equals(other.artist) && album.equals(other.album)
                && year.equals(other.year);
    }

    @Override
    public int hashCode() {
        // Uses only uri and title, which equals also compares, so equal items always get equal
        // hashes.
        return uri.hashCode() * 31 + title.hashCode();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // The write order must match the reads in createFromParcel, or values land in the wrong
        // fields.
        out.writeString(uri);
        out.writeString(title);
        out.writeString(description);
        out.writeString(type);
        out.writeString(artist);
        out.writeString(album);
        out.writeString(year);
    }

    public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            // Java evaluates the arguments left to right, so uri, title, description and type are
            // read in the order they were written; the constructor then rebuilds streamInfo from
            // the type.
            AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), in.readString());
            item.artist = in.readString();
            item.album = in.readString();
            item.year = in.readString();
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };

    /** What is known of the item as a stream. */
    public static class StreamInfo {
        private final boolean live;

        /**
         * Fixed when the item is built, from whether its type is live.
         */
        StreamInfo(boolean live) {
            this.live = live;
        }

        public boolean isLive() {
            return live;
        }
    }
}
