/*
 * Keeps the audio cache's per-track index in an access-ordered LinkedHashMap: get and put move a
 * key to the recent end, and an entry pushed past capacity is removed, with its file deleted if it
 * was marked cached. The setters create a blank READY entry on demand, so any write may evict
 * another entry and fire the delete callback. Methods that read or write items hold the instance
 * lock, and mergeFrom takes the two maps' locks one after the other. writeTo and readFrom carry
 * the entries as a JSON array in least-recently-used order.
 */
package com.brirenex.app;

import android.net.Uri;
import android.os.Environment;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Scanner;

/**
 * The audio cache's index: an entry a track, keyed by the track's URI, least recently used first.
 * Past its capacity the least recently used entry is dropped and its cached file deleted.
 */
public class AudioCacheMap {
    public interface DeleteListener {
        void onDeleteResult(String key, String path, boolean deleted);
    }

    /**
     * With capacity 0 each entry is dropped as soon as it is put, so this map stays empty.
     */
    static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    AudioCacheControl.StatusListener statusListener;
    DeleteListener deleteListener;
    private final LinkedHashMap<String, CacheItem> items;

    public AudioCacheMap(final int capacity, DeleteListener deleteListener) {
        this.deleteListener = deleteListener;
        // The true argument selects access order, so the head is the least recently used key.
        this.items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true) {
            @Override
            protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
                if (size() <= capacity) {
                    return false;
                }
                CacheItem item = eldest.getValue();
                if (item.cached) {
                    String path = pathOf(item);
                    boolean deleted = new File(path).delete();
                    // Reads the field, not the constructor argument, so a listener assigned later
                    // is the one told.
                    if (AudioCacheMap.this.deleteListener != null) {
                        AudioCacheMap.this.deleteListener.onDeleteResult(eldest.getKey(), path, deleted);
                    }
                }
                return true;
            }
        };
    }

    /**
     * Stores a fresh READY item for an unknown key; with capacity 0 that item is dropped at once,
     * so the returned one is detached from the map.
     */
    private CacheItem entry(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = CacheItem.empty();
            items.put(key, item);
        }
        return item;
    }

    private String pathOf(CacheItem item) {
        if (item == null || item.fileName.length() == 0) {
            return "";
        }
        return new File(getDirectory(), item.fileName).getPath();
    }

    public synchronized boolean contains(String key) {
        return items.containsKey(key);
    }

    /**
     * get counts as an access, so this marks the key recently used, while contains does not.
     */
    public synchronized boolean isCached(String key) {
        CacheItem item = items.get(key);
        return item != null && item.cached;
    }

    /**
     * Returns the stored item itself, so changes to it show in the map; an unknown key gets an
     * empty item that is not stored.
     */
    public synchronized CacheItem getItem(String key) {
        CacheItem item = items.get(key);
        return item != null ? item : CacheItem.empty();
    }

    public synchronized String getName(String key) {
        CacheItem item = items.get(key);
        return item != null ? item.fileName : "";
    }

    public synchronized String getPath(String key) {
        return pathOf(items.get(key));
    }

    /** Where downloads go: the shared Music folder. */
    public String getDirectory() {
        return Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC).getPath();
    }

    /** A file name from the URI's last path segment, past its last separator, unique among the other entries. */
    public synchronized String createFileName(String key) {
        // getLastPathSegment decodes escapes, so "albums%2Fone.mp3" gives "albums/one.mp3", and
        // getName cuts it to "one.mp3".
        String name = Uri.parse(key).getLastPathSegment();
        if (name != null) {
            name = new File(name).getName();
        }
        if (name == null || name.length() == 0 || name.equals(".") || name.equals("..")) {
            name = "track";
        }
        // The dot > 0 test keeps a leading dot in the base, so ".mp3" has no extension and would
        // become ".mp3-1".
        int dot = name.lastIndexOf('.');
        String base = dot > 0 ? name.substring(0, dot) : name;
        String extension = dot > 0 ? name.substring(dot) : "";
        // The key's own entry is skipped; with "song.mp3" held by another key the next tries are
        // "song-1.mp3", then "song-2.mp3", and nothing is reserved until setFileName stores it.
        for (int i = 1; isNameTaken(name, key); i++) {
            name = base + "-" + i + extension;
        }
        return name;
    }

    private boolean isNameTaken(String name, String key) {
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            if (!entry.getKey().equals(key) && entry.getValue().fileName.equals(name)) {
                return true;
            }
        }
        return false;
    }

    public synchronized void setFileName(String key, String fileName) {
        entry(key).fileName = fileName;
    }

    public synchronized void setCached(String key, boolean cached) {
        entry(key).cached = cached;
    }

    public synchronized void setProgress(String key, int progress) {
        entry(key).progress = progress;
    }

    public synchronized void setState(String key, CacheItem.CacheState state) {
        CacheItem item = entry(key);
        // Reports only real changes, so setting QUEUED twice tells the listener once, while this
        // map's lock is held.
        if (item.state != state) {
            item.state = state;
            if (statusListener != null) {
                statusListener.onStatusChanged(key, state);
            }
        }
    }

    public synchronized void setProgressAndState(String key, int progress, CacheItem.CacheState state) {
        setProgress(key, progress);
        setState(key, state);
    }

    /** Adds the other map's entries that this one lacks. */
    public void mergeFrom(AudioCacheMap other) {
        // Copying under other's lock and then inserting under this one never holds both locks at
        // once, so two maps merging into each other cannot deadlock on them; the copies also keep
        // the maps from sharing items.
        Map<String, CacheItem> copies = new LinkedHashMap<>();
        synchronized (other) {
            for (Map.Entry<String, CacheItem> entry : other.items.entrySet()) {
                CacheItem item = entry.getValue();
                copies.put(entry.getKey(), new CacheItem(item.fileName, item.cached, item.state, item.progress));
            }
        }
        synchronized (this) {
            for (Map.Entry<String, CacheItem> entry : copies.entrySet()) {
                // Existing keys keep their item and place; new ones go to the recent end and may
                // evict this map's oldest entries, deleting their cached files.
                if (!items.containsKey(entry.getKey())) {
                    items.put(entry.getKey(), entry.getValue());
                }
            }
        }
    }

    /** Writes the entries, least recently used first, as a JSON array. */
    public synchronized void writeTo(OutputStream out) throws IOException {
        JSONArray array = new JSONArray();
        try {
            for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
                CacheItem item = entry.getValue();
                array.put(new JSONObject().put("key", entry.getKey()).put("name", item.fileName)
                        .put("cached", item.cached).put("state", item.state.name()).put("progress", item.progress));
            }
        } catch (JSONException ex) {
            throw new IOException(ex);
        }
        out.write(array.toString().getBytes("UTF-8"));
    }

    /** Reads the entries that writeTo wrote. */
    public synchronized void readFrom(InputStream in) throws IOException {
        // The \A delimiter returns the whole stream as one token; an empty stream gives "", which
        // JSONArray rejects.
        Scanner scanner = new Scanner(in, "UTF-8").useDelimiter("\\A");
        try {
            JSONArray array = new JSONArray(scanner.hasNext() ? scanner.next() : "");
            // Nothing is cleared first: a key already present takes the read values and moves to
            // the recent end, and entries read before a bad one stay in the map.
            for (int i = 0; i < array.length(); i++) {
                JSONObject json = array.getJSONObject(i);
                items.put(json.getString("key"), new CacheItem(json.getString("name"), json.getBoolean("cached"),
                        CacheItem.CacheState.valueOf(json.getString("state")), json.getInt("progress")));
            }
        } catch (JSONException | IllegalArgumentException ex) {
            throw new IOException(ex);
        }
    }
}
