/*
 * Declares, per string key, what a client can do with cache entries: set progress, state and
 * retention, start or skip downloads, delete files, look up items, paths and names. It also
 * declares a callback type that receives a key with its new state.
 */
package com.brirenex.app;

import android.app.PendingIntent;

/** What a bound client can ask of the audio cache (AudioCacheService through LocalBinder). */
public interface AudioCacheControl {
    interface StatusListener {
        void onStatusChanged(String key, CacheItem.CacheState state);
    }

    void setEntryProgress(String key, int progress);

    /**
     * Sets progress and state together in one call, rather than through the two separate setters.
     */
    void setEntryProgressState(String key, int progress, CacheItem.CacheState state);

    void setEntryState(String key, CacheItem.CacheState state);

    boolean downloadFile(String key, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent);

    String getCacheDirectory();

    void setEntryRetained(String key, boolean retained);

    boolean downloadIfMissing(String key);

    boolean deleteFile(String key);

    CacheItem getCacheItem(String key);

    boolean containsEntry(String key);

    boolean isCached(String key);

    String getEntryPath(String key);

    String getEntryName(String key);
}
