package com.brirenex.app;

/**
 * Stands in for the app's playback service, which is not part of this code: it only records the playlist
 * that the playlist service hands it as the one to play.
 */
public class AudioService {
    static volatile Playlist playlist;

    static void onPlaylistLoaded(Playlist loaded) {
        playlist = loaded;
    }

    static void onPlaylistExpanded(Playlist expanded) {
        playlist = expanded;
    }
}
