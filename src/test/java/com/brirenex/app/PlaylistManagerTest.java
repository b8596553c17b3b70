/*
 * Runs PlaylistManager one intent at a time and checks its broadcasts, the files it saves, the
 * shared playlist and the status it stores. Each test starts with no playlist set, so a saved or
 * loaded playlist comes only from that test. Most tests send an explicit intent and let the
 * manager handle it synchronously, while the cancel test calls onStartCommand and onHandleIntent
 * itself. The last test writes the stored status directly to check the status queries.
 */
package com.brirenex.app;

import static com.brirenex.app.PlaylistManager.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.IntentServiceController;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest extends ServiceTest {
    private static final Class<PlaylistManager> MANAGER =
            PlaylistManager.class;

    @Before
    public void listenToTheManager() {
        listen(broadcast("PLAYLIST_LOADED"), broadcast("PLAYLIST_NOT_LOADED"),
                broadcast("PLAYLIST_EXPANDED"), broadcast("PLAYLIST_SAVED"), broadcast("ERROR"));
        // Clears the shared playlist left by an earlier test.
        setPlaylist(null);
    }

    private static String broadcast(String name) {
        return getActionPrefix() + "broadcast." + name;
    }

    private Intent intent(String action, String filename) {
        return new Intent(action, null, app, MANAGER).putExtra(EXTRA_FILENAME, filename);
    }

    private void run(Intent intent) {
        // Creates the service, handles the one intent on this thread and destroys it, so results
        // are ready when run returns.
        Robolectric.buildIntentService(MANAGER, intent).create().handleIntent().destroy();
    }

    private static Playlist sample() {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("walks", "Walks");
        expander.title = "Evening walks";
        expander.description = "Sounds along the way";
        expander.category = "nature";
        expander.language = "en";
        // Parallel arrays give the files, titles, descriptions and types, one index per track, so
        // this playlist has two tracks.
        return expander.expand(new String[] {"park.mp3", "pier.mp3"}, new String[] {"Park", "Pier"},
                new String[] {"Leaves", "Waves"}, new String[] {"audio", "audio"}).toPlaylist();
    }

    private void save(Playlist playlist, String filename) {
        setPlaylist(playlist);
        run(intent(ACTION_SAVE, filename));
    }

    @Test
    public void savesThePlaylist() {
        save(sample(), "walks.json");
        assertEquals("walks.json", received(broadcast("PLAYLIST_SAVED")).getStringExtra(EXTRA_FILENAME));
        assertEquals(PlaylistStatus.SAVED, readStatus(app));
        assertTrue(app.getFileStreamPath("walks.json").exists());

        // Saving with no playlist set fails: ERROR reports ERROR_SAVING under EXTRA_STATUS, and
        // the stored status matches.
        save(null, "nothing.json");
        assertEquals("ERROR_SAVING", received(broadcast("ERROR")).getStringExtra(EXTRA_STATUS));
        assertEquals(PlaylistStatus.ERROR_SAVING, readStatus(app));
    }

    @Test
    public void loadsASavedPlaylist() {
        Playlist saved = sample();
        save(saved, "walks.json");
        // The playlist is cleared before loading, so the loaded one must come from the saved file.
        setPlaylist(null);

        run(createLoadIntent(app, "walks.json"));
        assertEquals("walks", received(broadcast("PLAYLIST_LOADED")).getStringExtra(EXTRA_PLAYLIST_ID));
        Playlist loaded = getPlaylist();
        assertEquals(saved.name, loaded.name);
        assertEquals(saved.title, loaded.title);
        assertEquals(saved.description, loaded.description);
        assertEquals(saved.category, loaded.category);
        assertEquals(saved.language, loaded.language);
        assertEquals(2, loaded.tracks.size());
        assertEquals("pier.mp3", loaded.tracks.get(1).file);
        assertEquals("Pier", loaded.tracks.get(1).title);
        assertEquals("Waves", loaded.tracks.get(1).description);
        assertEquals("audio", loaded.tracks.get(1).trackType);
        assertEquals(PlaylistStatus.FRESH, readStatus(app));
        // Loading also installs the very same object as AudioService's playlist.
        assertSame(loaded, AudioService.playlist);
    }

    @Test
    public void aPlaylistThatCannotBeLoadedIsReported() throws InterruptedException {
        run(createLoadIntent(app, "missing.json"));
        assertEquals("NOT_FOUND", received(broadcast("PLAYLIST_NOT_LOADED")).getStringExtra(EXTRA_STATUS));

        save(sample(), "walks.json");
        // Sleeping 20 ms puts the saved playlist past the 10 ms maximum age given below, so that
        // load reports STALE.
        Thread.sleep(20);
        run(intent(ACTION_LOAD, "walks.json").putExtra(EXTRA_MAX_AGE_MILLISECS, 10L));
        assertEquals("STALE", received(broadcast("PLAYLIST_NOT_LOADED")).getStringExtra(EXTRA_STATUS));

        // An empty file name is reported as an error rather than NOT_FOUND.
        run(intent(ACTION_LOAD, ""));
        assertEquals("ERROR_LOADING", received(broadcast("ERROR")).getStringExtra(EXTRA_STATUS));
    }

    @Test
    public void expandsFromResourcesAndSaves() {
        setPlaylist(sample());
        // Each extra names a string-array resource; the track 2 checks below need playlist_files
        // to hold at least three items.
        run(intent(ACTION_EXPAND, "expanded.json")
                .putExtra(EXTRA_FILES_RES_ID, R.array.playlist_files)
                .putExtra(EXTRA_TITLES_RES_ID, R.array.playlist_titles)
                .putExtra(EXTRA_DESCRIPTIONS_RES_ID, R.array.playlist_descriptions)
                .putExtra(EXTRA_TRACK_TYPES_RES_ID, R.array.playlist_track_types)
                .putExtra(EXTRA_SAVE_AFTER_EXPANDING, true));

        // Expanding keeps the id of the playlist set before it, and SAVE_AFTER_EXPANDING leads to
        // a SAVED broadcast, with the status ending at SAVED.
        assertEquals("walks", received(broadcast("PLAYLIST_EXPANDED")).getStringExtra(EXTRA_PLAYLIST_ID));
        Playlist expanded = getPlaylist();
        String[] files = app.getResources().getStringArray(R.array.playlist_files);
        String[] titles = app.getResources().getStringArray(R.array.playlist_titles);
        assertEquals(files.length, expanded.tracks.size());
        assertEquals(files[2], expanded.tracks.get(2).file);
        assertEquals(titles[2], expanded.tracks.get(2).title);
        assertSame(expanded, AudioService.playlist);
        assertNotNull(received(broadcast("PLAYLIST_SAVED")));
        assertEquals(PlaylistStatus.SAVED, readStatus(app));
    }

    @Test
    public void cancelStopsLaterWork() {
        setPlaylist(sample());
        IntentServiceController<PlaylistManager> controller =
                Robolectric.buildIntentService(MANAGER).create();
        PlaylistManager manager = controller.get();
        // The cancel goes through onStartCommand, and the intents after it are passed straight to
        // onHandleIntent, so the test sees each one end in a CANCELLED status instead of loading
        // or expanding.
        manager.onStartCommand(intent(ACTION_CANCEL, null), 0, 1);

        manager.onHandleIntent(createLoadIntent(app, "walks.json"));
        assertEquals(PlaylistStatus.CANCELLED_LOADING, readStatus(app));
        manager.onHandleIntent(intent(ACTION_EXPAND, null).putExtra(EXTRA_FILES_RES_ID, R.array.playlist_files));
        assertEquals(PlaylistStatus.CANCELLED_EXPANDING, readStatus(app));
        controller.destroy();
    }

    @Test
    public void statusQueriesFollowTheStoredStatus() {
        PlaylistStatus[] statuses = {PlaylistStatus.LOADING, PlaylistStatus.EXPANDING, PlaylistStatus.SAVING, PlaylistStatus.SAVED};
        // Each row gives isLoadingOrExpanding, isSavingOrExpanding and isExpanding for one status:
        // EXPANDING is true in all three, SAVED in none.
        boolean[][] expected = {{true, false, false}, {true, true, true}, {false, true, false}, {false, false, false}};
        for (int i = 0; i < statuses.length; i++) {
            // Writes the status straight into the preferences readStatus reads, under STATUS;
            // commit is synchronous, so the next read sees it.
            app.getSharedPreferences("com.sampleapps.lgufirsabsrilkp.Audioplayer_1578214264_82e712b426.PlaylistManager", 0)
                    .edit().putString("STATUS", statuses[i].name()).commit();
            assertEquals(statuses[i], readStatus(app));
            assertEquals(expected[i][0], isLoadingOrExpanding(app));
            assertEquals(expected[i][1], isSavingOrExpanding(app));
            assertEquals(expected[i][2], isExpanding(app));
        }
    }
}
