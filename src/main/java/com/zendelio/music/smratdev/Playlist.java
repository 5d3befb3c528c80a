package com.zendelio.music.smratdev;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

/**
 * An ordered list of audio items with a current index, shuffle and repeat modes and the playback
 * state shown for it. Built fixed from the track arrays ({@link PlaylistBuilder}), expanded from
 * them by the playlist manager ({@link PlaylistExpander}) and kept in a JSON file
 * ({@link PlaylistFile}).
 */
public class Playlist {

    public enum ShuffleMode {SEQUENTIAL, SHUFFLE}

    public enum RepeatMode {OFF, ONE_TRACK, ALL_TRACKS}

    /** MANUAL: the user asked for the next track; TRACK_ENDED: the current track played out. */
    public enum AdvanceReason {MANUAL, TRACK_ENDED}

    public enum PlaylistSource {AUTOMATIC}

    /** The random source every playlist's {@link #shuffle()} draws from. */
    private static Random random = new Random();

    public String playlistId;
    public String title;
    public String ownerName;
    /** Asset sub-folder of the asset items; empty for the assets root. */
    public String folder = "";
    public PlaylistSource source = PlaylistSource.AUTOMATIC;
    public List<AudioItem> items = new ArrayList<>();
    public int currentIndex;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    /** Play order of the item indices in SHUFFLE mode. */
    public List<Integer> shuffleOrder = new ArrayList<>();
    public RepeatMode repeatMode = RepeatMode.OFF;
    public AudioService.PlaybackState playbackState = AudioService.PlaybackState.Stopped;
    /** Position in the current track, in milliseconds. */
    public int position;

    private Playlist() {
    }

    /**
     * The playlist a {@link PlaylistFile} has loaded.
     */
    public Playlist(PlaylistFile file, Context context) {
        Playlist loaded = file.playlist;
        playlistId = loaded.playlistId;
        title = loaded.title;
        ownerName = loaded.ownerName;
        folder = loaded.folder;
        source = loaded.source;
        items = loaded.items;
        currentIndex = loaded.currentIndex;
        shuffleMode = loaded.shuffleMode;
        shuffleOrder = loaded.shuffleOrder;
        repeatMode = loaded.repeatMode;
        position = loaded.position;
    }

    /**
     * Starts the shared random source afresh.
     */
    public static void reset() {
        random = new Random();
    }

    /**
     * Whether this app's playlist goes through the playlist manager (loaded, expanded and saved)
     * rather than being built fixed from the track arrays. It does.
     */
    public static boolean isExpandable(Context context) {
        return true;
    }

    public int size() {
        return items == null ? 0 : items.size();
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < size();
    }

    /** The item at index, or null when the index is out of range. */
    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    /**
     * The file of the item at index: its asset path under the playlist folder for an asset, else
     * its uri; null when the index is out of range.
     */
    public String getItemFile(int index) {
        AudioItem item = getItem(index);
        if (item == null) {
            return null;
        }
        if (item.isAsset() && folder != null && folder.length() > 0) {
            return folder + "/" + item.uri;
        }
        return item.uri;
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(int index) {
        currentIndex = index;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    /** Only the current track can be paused, stopped or restarted. */
    public boolean isItemPlayable(int index) {
        return isValidIndex(index) && index == currentIndex;
    }

    /** Same playlist: same id. */
    public boolean matches(Playlist other) {
        return other != null && (playlistId == null ? other.playlistId == null : playlistId.equals(other.playlistId));
    }

    /** Draws a new play order for SHUFFLE mode. */
    public void shuffle() {
        List<Integer> order = new ArrayList<>();
        for (int i = 0; i < size(); ++i) {
            order.add(i);
        }
        Collections.shuffle(order, random);
        shuffleOrder = order;
    }

    /** Moves to the previous track of the play order, from the first to the last. */
    public void previous() {
        move(-1, true);
    }

    /**
     * Moves to the next track of the play order. A track that ended is repeated in ONE_TRACK mode;
     * after the last track the order starts again, except for a track that ended with repeat OFF.
     *
     * @return false when there is no next track to play
     */
    public boolean advance(AdvanceReason reason) {
        if (reason == AdvanceReason.TRACK_ENDED && repeatMode == RepeatMode.ONE_TRACK
                && isValidIndex(currentIndex)) {
            return true;
        }
        return move(1, reason == AdvanceReason.MANUAL || repeatMode == RepeatMode.ALL_TRACKS);
    }

    private boolean move(int step, boolean wrap) {
        int n = size();
        if (n == 0) {
            return false;
        }
        boolean shuffled = shuffleMode == ShuffleMode.SHUFFLE;
        if (shuffled && (shuffleOrder == null || shuffleOrder.size() != n)) {
            shuffle();
        }
        int pos = shuffled ? shuffleOrder.indexOf(currentIndex) : currentIndex;
        if (pos < 0 || pos >= n) {
            // no current track: start from one end of the order
            pos = step > 0 ? -1 : n;
        }
        pos += step;
        if (pos < 0 || pos >= n) {
            if (!wrap) {
                return false;
            }
            pos = (pos + n) % n;
        }
        currentIndex = shuffled ? shuffleOrder.get(pos) : pos;
        return true;
    }

    private static String at(String[] values, int index) {
        return values != null && index < values.length ? values[index] : "";
    }

    /**
     * Builds a playlist from the four parallel track arrays (file, title, description, type).
     */
    public static class PlaylistBuilder {
        public enum State {FIXED, EXPANDED}

        public String playlistId;
        public State state = State.FIXED;
        public PlaylistSource source = PlaylistSource.AUTOMATIC;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public String ownerName;
        String title;
        String folder = "";
        int currentIndex;
        int position;
        private final List<AudioItem> tracks = new ArrayList<>();

        public PlaylistBuilder(Context context) {
        }

        public void setTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            tracks.clear();
            for (int i = 0; files != null && i < files.length; ++i) {
                tracks.add(new AudioItem(files[i], at(titles, i), at(descriptions, i), at(types, i)));
            }
        }

        public Playlist build() {
            Playlist playlist = new Playlist();
            playlist.playlistId = playlistId;
            playlist.title = title;
            playlist.ownerName = ownerName;
            playlist.folder = folder;
            playlist.source = source;
            playlist.items = new ArrayList<>(tracks);
            playlist.currentIndex = currentIndex;
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            playlist.position = position;
            if (shuffleMode == ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
            return playlist;
        }
    }

    /**
     * Rebuilds a playlist from the track arrays, carrying over the index, modes and position the
     * manager gives it. Cancelled from another thread through {@link #cancel()}.
     */
    public static class PlaylistExpander {
        public enum State {PENDING, RUNNING, DONE, CANCELLED}

        public volatile State state = State.PENDING;
        public int currentIndex;
        public RepeatMode repeat = RepeatMode.OFF;
        public ShuffleMode shuffle = ShuffleMode.SEQUENTIAL;
        public int position;
        private final String id;
        private final String title;

        public PlaylistExpander(String id, String title) {
            this.id = id;
            this.title = title;
        }

        public void cancel() {
            state = State.CANCELLED;
        }

        public boolean isCancelled() {
            return state == State.CANCELLED;
        }

        /** A builder of the expanded playlist; an index out of the new range becomes 0. */
        public PlaylistBuilder expand(String[] files, String[] titles, String[] descriptions, String[] types) {
            if (!isCancelled()) {
                state = State.RUNNING;
            }
            PlaylistBuilder builder = new PlaylistBuilder(null);
            builder.playlistId = id;
            builder.title = title;
            builder.state = PlaylistBuilder.State.EXPANDED;
            builder.repeatMode = repeat;
            builder.shuffleMode = shuffle;
            builder.position = position;
            builder.setTracks(files, titles, descriptions, types);
            builder.currentIndex = currentIndex >= 0 && currentIndex < builder.tracks.size() ? currentIndex : 0;
            if (!isCancelled()) {
                state = State.DONE;
            }
            return builder;
        }
    }

    /**
     * The playlist's JSON file in the app's files: loads one, or writes the playlist it was made
     * with. The manager marks it CANCELLED from another thread.
     */
    public static class PlaylistFile {
        public enum State {LOADING, SAVING, DONE, FAILED, CANCELLED}

        public volatile State state;
        /** When the file was written, in System.currentTimeMillis terms. */
        public long savedAtMillis;
        Playlist playlist;

        public PlaylistFile() {
        }

        public PlaylistFile(Playlist playlist) {
            this.playlist = playlist;
        }

        public boolean isCancelled() {
            return state == State.CANCELLED;
        }

        /**
         * Reads the named file of the app's files.
         *
         * @throws java.io.FileNotFoundException when there is no such file
         * @throws IOException when it cannot be read or is not a playlist
         */
        public void load(Context context, String filename) throws IOException {
            state = State.LOADING;
            try {
                InputStream in = context.openFileInput(filename);
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                try {
                    byte[] buffer = new byte[4096];
                    int count;
                    while ((count = in.read(buffer)) != -1) {
                        if (isCancelled()) {
                            return;
                        }
                        bytes.write(buffer, 0, count);
                    }
                } finally {
                    in.close();
                }
                JSONObject json = new JSONObject(bytes.toString("UTF-8"));
                savedAtMillis = json.getLong("savedAt");
                playlist = fromJson(json);
                if (!isCancelled()) {
                    state = State.DONE;
                }
            } catch (JSONException | IllegalArgumentException e) {
                state = State.FAILED;
                throw new IOException(e);
            } catch (IOException e) {
                state = State.FAILED;
                throw e;
            }
        }

        /** Writes the playlist as JSON, stamped with the time of writing. */
        public void write(DataOutputStream os) throws IOException {
            try {
                savedAtMillis = System.currentTimeMillis();
                JSONObject json = toJson(playlist);
                json.put("savedAt", savedAtMillis);
                os.write(json.toString().getBytes("UTF-8"));
            } catch (JSONException e) {
                throw new IOException(e);
            }
        }

        private static JSONObject toJson(Playlist p) throws JSONException {
            JSONObject json = new JSONObject();
            json.put("playlistId", p.playlistId);
            json.put("title", p.title);
            json.put("ownerName", p.ownerName);
            json.put("folder", p.folder);
            json.put("source", p.source == null ? null : p.source.name());
            json.put("currentIndex", p.currentIndex);
            json.put("shuffleMode", p.shuffleMode.name());
            json.put("repeatMode", p.repeatMode.name());
            json.put("position", p.position);
            JSONArray order = new JSONArray();
            if (p.shuffleOrder != null) {
                for (Integer index : p.shuffleOrder) {
                    order.put(index);
                }
            }
            json.put("shuffleOrder", order);
            JSONArray items = new JSONArray();
            for (int i = 0; i < p.size(); ++i) {
                AudioItem item = p.items.get(i);
                JSONObject entry = new JSONObject();
                entry.put("uri", item.uri);
                entry.put("title", item.title);
                entry.put("description", item.description);
                entry.put("type", item.type);
                entry.put("artist", item.artist);
                entry.put("album", item.album);
                entry.put("year", item.year);
                items.put(entry);
            }
            json.put("items", items);
            return json;
        }

        private static Playlist fromJson(JSONObject json) throws JSONException {
            Playlist p = new Playlist();
            p.playlistId = json.optString("playlistId", null);
            p.title = json.optString("title", null);
            p.ownerName = json.optString("ownerName", null);
            p.folder = json.optString("folder", "");
            p.source = json.has("source") ? PlaylistSource.valueOf(json.getString("source")) : null;
            p.currentIndex = json.getInt("currentIndex");
            p.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
            p.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
            p.position = json.getInt("position");
            JSONArray order = json.getJSONArray("shuffleOrder");
            for (int i = 0; i < order.length(); ++i) {
                p.shuffleOrder.add(order.getInt(i));
            }
            JSONArray items = json.getJSONArray("items");
            for (int i = 0; i < items.length(); ++i) {
                JSONObject entry = items.getJSONObject(i);
                AudioItem item = new AudioItem(entry.getString("uri"), entry.optString("title"),
                        entry.optString("description"), entry.getString("type"));
                item.artist = entry.optString("artist");
                item.album = entry.optString("album");
                item.year = entry.optString("year");
                p.items.add(item);
            }
            return p;
        }
    }
}
