package com.brirenex.app;

/** One entry of the audio cache: the track's file name, whether it is cached, its state and progress. */
public class CacheItem {
    public enum CacheState {
        READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR
    }

    public String fileName;
    public boolean cached;
    public CacheState state;
    public int progress;

    CacheItem(String fileName, boolean cached, CacheState state, int progress) {
        this.fileName = fileName;
        this.cached = cached;
        this.state = state;
        this.progress = progress;
    }

    static CacheItem empty() {
        return new CacheItem("", false, CacheState.READY, 0);
    }
}
