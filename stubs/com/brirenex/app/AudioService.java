// Stand-in for the app's playback service, which is not part of this code: it has only the two calls that the
// playlist service makes, and records the playlist handed to it as the one to play.
package com.brirenex.app;

public class AudioService {
    static volatile Playlist playlist;

    static void onPlaylistLoaded(Playlist loaded) {
        playlist = loaded;
    }

    static void onPlaylistExpanded(Playlist expanded) {
        playlist = expanded;
    }
}
