package com.zendelio.music.smratdev;

import android.net.Uri;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The download cache's entries, keyed by track uri. Local copies live in one directory, set once by
 * AudioCacheService.onCreate; an item keeps only its file name there. Written to and read from a
 * cache file by AudioCacheSaver, AudioCacheLoader and AudioCacheUpdater.
 */
public class AudioCacheMap {
    /**
     * Told when a local copy that the map dropped has been deleted, or could not be.
     */
    public interface DeleteListener {
        void onFileDeleted(String uri, String path, boolean success);
    }

    public static final AudioCacheMap EMPTY = new AudioCacheMap(null);

    /** Directory of the downloaded files. */
    static String directory;

    public DeleteListener deleteListener;
    public ConnectionHelper.StatusListener statusListener;
    private final Map<String, CacheItem> items = new ConcurrentHashMap<>();

    public AudioCacheMap(DeleteListener deleteListener) {
        this.deleteListener = deleteListener;
    }

    public boolean contains(String uri) {
        return items.containsKey(uri);
    }

    public boolean isDownloaded(String uri) {
        CacheItem item = items.get(uri);
        return (item != null) && item.pinned;
    }

    public CacheItem.CacheState getState(String uri) {
        CacheItem item = items.get(uri);
        return item != null ? item.state : CacheItem.CacheState.NONE;
    }

    public CacheItem getItem(String uri) {
        CacheItem item = items.get(uri);
        return item != null ? item : CacheItem.empty();
    }

    /**
     * The full path of the local copy of a uri. A key that is no uri of the map is taken as a file
     * name in the directory, so an item's filePath resolves to the same file. Empty without a name.
     */
    public String getPath(String key) {
        CacheItem item = items.get(key);
        String name = item != null ? item.filePath : key;
        return name.length() > 0 ? new File(directory, name).getPath() : "";
    }

    public String getDirectory() {
        return directory;
    }

    /**
     * The uri's last path segment, made safe for a file name, with a number added while the name
     * is taken by a file or by another entry. Example: ".../a b.mp3" gives "a_b.mp3", then "a_b-1.mp3".
     */
    public String generateFileName(String uri) {
        String name = Uri.parse(uri).getLastPathSegment();
        name = (name == null ? "" : name).replaceAll("[^A-Za-z0-9._-]", "_");
        if ((name.length() == 0) || name.startsWith(".")) {
            name = "audio" + name;
        }
        int dot = name.lastIndexOf('.');
        String stem = dot > 0 ? name.substring(0, dot) : name;
        String extension = dot > 0 ? name.substring(dot) : "";
        String candidate = name;
        for (int i = 1; isTaken(uri, candidate); i++) {
            candidate = stem + "-" + i + extension;
        }
        return candidate;
    }

    private boolean isTaken(String uri, String name) {
        if (new File(directory, name).exists()) {
            return true;
        }
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            if (!entry.getKey().equals(uri) && name.equals(entry.getValue().filePath)) {
                return true;
            }
        }
        return false;
    }

    public void setFileName(String uri, String fileName) {
        obtain(uri).filePath = fileName;
    }

    public void setStatus(String uri, CacheItem.CacheState status) {
        obtain(uri).state = status;
        if (statusListener != null) {
            statusListener.onStatusChanged(uri, status);
        }
    }

    public void setProgress(String uri, int progress) {
        obtain(uri).progress = progress;
    }

    public void setDownloaded(String uri, boolean hasLocal) {
        obtain(uri).pinned = hasLocal;
    }

    /**
     * Takes in the other map's entries that this one lacks, or whose local copy this one lacks.
     * Where both keep a copy of a uri under different names, the other's copy is a duplicate: it is
     * deleted and deleteListener told.
     */
    public void mergeFrom(AudioCacheMap other) {
        for (Map.Entry<String, CacheItem> entry : other.items.entrySet()) {
            final String uri = entry.getKey();
            CacheItem theirs = entry.getValue();
            CacheItem mine = items.get(uri);
            if ((mine == null) || (theirs.pinned && !mine.pinned)) {
                items.put(uri, theirs);
            } else if (theirs.pinned && !theirs.filePath.equals(mine.filePath)) {
                final String path = other.getPath(uri);
                new FileDeleteTask(new FileDeleteTask.Callback() {
                    @Override
                    public void onComplete(boolean success) {
                        if (deleteListener != null) {
                            deleteListener.onFileDeleted(uri, path, success);
                        }
                    }
                }).execute(path);
            }
        }
    }

    private CacheItem obtain(String uri) {
        CacheItem item = items.get(uri);
        if (item == null) {
            item = new CacheItem();
            items.put(uri, item);
        }
        return item;
    }

    /**
     * Writes every entry to the cache file.
     */
    void write(File file) throws IOException {
        Map<String, CacheItem> snapshot = new HashMap<>(items);
        try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(file)))) {
            out.writeInt(snapshot.size());
            for (Map.Entry<String, CacheItem> entry : snapshot.entrySet()) {
                CacheItem item = entry.getValue();
                out.writeUTF(entry.getKey());
                out.writeUTF(item.state.name());
                out.writeBoolean(item.pinned);
                out.writeUTF(item.filePath);
                out.writeInt(item.progress);
            }
        }
    }

    /**
     * Adds the entries of a cache file as write left them.
     */
    void read(File file) throws IOException {
        try (DataInputStream in = new DataInputStream(new BufferedInputStream(new FileInputStream(file)))) {
            for (int count = in.readInt(); count > 0; count--) {
                String uri = in.readUTF();
                CacheItem item = new CacheItem();
                item.state = CacheItem.CacheState.valueOf(in.readUTF());
                item.pinned = in.readBoolean();
                item.filePath = in.readUTF();
                item.progress = in.readInt();
                items.put(uri, item);
            }
        }
    }
}
