/*
 * Holds a playlist's fields and ordered tracks, with two ways to build one. PlaylistFile loads and
 * saves a playlist as one JSON object in a private file; PlaylistExpander assembles one from
 * parallel string arrays. Both keep a volatile state that another thread can read or set to
 * CANCELLED. Every instance goes through the private constructor, which copies the given tracks
 * into its own list.
 */
package com.brirenex.app;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;

/** A playlist: what it is, and its tracks in order. */
public class Playlist {
    public String id;
    public String name;
    public String title;
    public String description;
    public String category;
    public String language;
    /**
     * The reference is final, but the list stays mutable.
     */
    public final List<Track> tracks = new ArrayList<>();

    public static class Track {
        public final String file;
        public final String title;
        public final String description;
        public final String trackType;

        Track(String file, String title, String description, String trackType) {
            this.file = file;
            this.title = title;
            this.description = description;
            this.trackType = trackType;
        }
    }

    private Playlist(String id, String name, String title, String description, String category, String language,
                     List<Track> tracks) {
        this.id = id;
        this.name = name;
        this.title = title;
        this.description = description;
        this.category = category;
        this.language = language;
        // Copying means later changes to the source list do not reach this playlist; the Track
        // objects themselves are shared.
        this.tracks.addAll(tracks);
    }

    /** Builds a playlist from a loaded file. */
    public Playlist(PlaylistFile file, Context context) {
        // Needs file.playlist to be set, by a finished load or the saving constructor; otherwise
        // it is null and this throws.
        this(file.playlist.id, file.playlist.name, file.playlist.title, file.playlist.description,
                file.playlist.category, file.playlist.language, file.playlist.tracks);
    }

    /** A playlist as kept in one of the app's private files, as JSON. */
    public static class PlaylistFile {
        public enum PlaylistFileState {
            PENDING, RUNNING, DONE, CANCELLED, FAILED
        }

        /**
         * Volatile so a state written by one thread, such as CANCELLED, is seen by the thread
         * running load or save.
         */
        volatile PlaylistFileState state = PlaylistFileState.PENDING;
        /**
         * Set by save to the time of writing, and by load from the stored value.
         */
        long timestampMillis;
        private Playlist playlist;

        /** To load into. */
        public PlaylistFile() {
        }

        /** To save. */
        public PlaylistFile(Playlist playlist) {
            this.playlist = playlist;
        }

        boolean isCancelled() {
            return state == PlaylistFileState.CANCELLED;
        }

        void load(Context context, String filename) throws IOException {
            state = PlaylistFileState.RUNNING;
            try (InputStream in = context.openFileInput(filename)) {
                // The \A delimiter matches only at the start of input, so next() returns the whole
                // file; an empty file gives "", which JSONObject rejects and load reports as
                // FAILED.
                Scanner scanner = new Scanner(in, "UTF-8").useDelimiter("\\A");
                String text = scanner.hasNext() ? scanner.next() : "";
                // A cancel during reading returns here, leaving CANCELLED and the previous
                // playlist unchanged.
                if (isCancelled()) {
                    return;
                }
                JSONObject json = new JSONObject(text);
                JSONArray array = json.getJSONArray("tracks");
                List<Track> tracks = new ArrayList<>();
                for (int i = 0; i < array.length(); i++) {
                    JSONObject track = array.getJSONObject(i);
                    tracks.add(new Track(track.optString("file", null), track.optString("title", null),
                            track.optString("description", null), track.optString("trackType", null)));
                }
                playlist = new Playlist(json.optString("id", null), json.optString("name", null),
                        json.optString("title", null), json.optString("description", null),
                        json.optString("category", null), json.optString("language", null), tracks);
                // timestampMillis is required: if it is missing, getLong throws and load fails,
                // although playlist was already replaced.
                timestampMillis = json.getLong("timestampMillis");
            } catch (JSONException | IOException ex) {
                throw failed(ex);
            }
            // A cancel during parsing keeps CANCELLED instead of DONE, even though the new
            // playlist is in place.
            if (!isCancelled()) {
                state = PlaylistFileState.DONE;
            }
        }

        private IOException failed(Exception ex) {
            state = PlaylistFileState.FAILED;
            // An IOException passes through unchanged; a JSONException is wrapped as its cause.
            return ex instanceof IOException ? (IOException) ex : new IOException(ex);
        }

        void save(Context context, String filename) throws IOException {
            state = PlaylistFileState.RUNNING;
            // Recorded before writing, so the stored value is the start time of this save.
            timestampMillis = System.currentTimeMillis();
            try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
                JSONArray tracks = new JSONArray();
                // Requires a playlist; the no-argument constructor leaves it null and this throws.
                for (Track track : playlist.tracks) {
                    tracks.put(new JSONObject().put("file", track.file).put("title", track.title)
                            .put("description", track.description).put("trackType", track.trackType));
                }
                // In org.json, putting a null value removes the key, so null fields are simply
                // absent from the file and load's optString(..., null) restores them as null.
                JSONObject json = new JSONObject().put("timestampMillis", timestampMillis).put("id", playlist.id)
                        .put("name", playlist.name).put("title", playlist.title)
                        .put("description", playlist.description).put("category", playlist.category)
                        .put("language", playlist.language).put("tracks", tracks);
                // UTF-8, matching the charset load reads with.
                out.write(json.toString().getBytes("UTF-8"));
            } catch (JSONException | IOException ex) {
                throw failed(ex);
            }
            // Reached only after the stream closed without error; it sets DONE even if state was
            // CANCELLED.
            state = PlaylistFileState.DONE;
        }
    }

    /** Makes a playlist of tracks from parallel arrays, as from string-array resources. */
    public static class PlaylistExpander {
        public enum PlaylistExpanderState {
            PENDING, RUNNING, DONE, CANCELLED
        }

        private final String id;
        private final String name;
        String title;
        String description;
        String category;
        String language;
        /**
         * Volatile so cancel from another thread stops the loop in expand.
         */
        volatile PlaylistExpanderState state = PlaylistExpanderState.PENDING;
        private final List<Track> tracks = new ArrayList<>();

        public PlaylistExpander(String id, String name) {
            this.id = id;
            this.name = name;
        }

        void cancel() {
            state = PlaylistExpanderState.CANCELLED;
        }

        boolean isCancelled() {
            return state == PlaylistExpanderState.CANCELLED;
        }

        /** One track a file, from the same index of each array; stops when cancelled. */
        PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
            // A cancel before expand keeps CANCELLED and adds no tracks.
            if (!isCancelled()) {
                state = PlaylistExpanderState.RUNNING;
            }
            // files sets the track count; for example, 3 files with 2 titles make 3 tracks, and
            // the third gets title "".
            for (int i = 0; i < files.length && !isCancelled(); i++) {
                tracks.add(new Track(files[i], itemAt(titles, i), itemAt(descriptions, i), itemAt(trackTypes, i)));
            }
            if (!isCancelled()) {
                state = PlaylistExpanderState.DONE;
            }
            return this;
        }

        private static String itemAt(String[] items, int index) {
            // Missing entries become "" rather than null.
            return index < items.length ? items[index] : "";
        }

        /**
         * title, description, category and language are null unless package code set them before
         * this call.
         */
        Playlist toPlaylist() {
            return new Playlist(id, name, title, description, category, language, tracks);
        }
    }
}
