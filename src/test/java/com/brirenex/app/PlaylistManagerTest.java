package com.brirenex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.IntentServiceController;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest extends ServiceTest {
    private static final Class<Audioplayer_1578214264_82e712b426_PlaylistManager> MANAGER =
            Audioplayer_1578214264_82e712b426_PlaylistManager.class;

    @Before
    public void listenToTheManager() {
        listen(MANAGER_ACTION("PLAYLIST_LOADED"), MANAGER_ACTION("PLAYLIST_NOT_LOADED"),
                MANAGER_ACTION("PLAYLIST_EXPANDED"), MANAGER_ACTION("PLAYLIST_SAVED"), MANAGER_ACTION("ERROR"));
        Audioplayer_1578214264_82e712b426_PlaylistManager.setPlaylist(null);
    }

    private static String MANAGER_ACTION(String name) {
        return Audioplayer_1578214264_82e712b426_PlaylistManager.getActionPrefix() + "broadcast." + name;
    }

    private Intent intent(String action, String filename) {
        return new Intent(action, null, app, MANAGER).putExtra(Audioplayer_1578214264_82e712b426_PlaylistManager.EXTRA_FILENAME, filename);
    }

    private void run(Intent intent) {
        Robolectric.buildIntentService(MANAGER, intent).create().handleIntent().destroy();
    }

    private PlaylistStatus status() {
        return Audioplayer_1578214264_82e712b426_PlaylistManager.readStatus(RuntimeEnvironment.getApplication());
    }

    private static Playlist sample() {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("walks", "Walks");
        expander.title = "Evening walks";
        expander.description = "Sounds along the way";
        expander.category = "nature";
        expander.language = "en";
        return expander.expand(new String[] {"park.mp3", "pier.mp3"}, new String[] {"Park", "Pier"},
                new String[] {"Leaves", "Waves"}, new String[] {"audio", "audio"}).toPlaylist();
    }

    private void save(Playlist playlist, String filename) {
        Audioplayer_1578214264_82e712b426_PlaylistManager.setPlaylist(playlist);
        run(intent(Audioplayer_1578214264_82e712b426_PlaylistManager.ACTION_SAVE, filename));
    }

    @Test
    public void savesThePlaylist() {
        save(sample(), "walks.json");
        assertEquals("walks.json", received(MANAGER_ACTION("PLAYLIST_SAVED"))
                .getStringExtra(Audioplayer_1578214264_82e712b426_PlaylistManager.EXTRA_FILENAME));
        assertEquals(PlaylistStatus.SAVED, status());
        assertTrue(app.getFileStreamPath("walks.json").exists());

        save(null, "nothing.json");
        assertEquals("ERROR_SAVING", received(MANAGER_ACTION("ERROR"))
                .getStringExtra(Audioplayer_1578214264_82e712b426_PlaylistManager.EXTRA_STATUS));
        assertEquals(PlaylistStatus.ERROR_SAVING, status());
    }

    @Test
    public void loadsASavedPlaylist() {
        Playlist saved = sample();
        save(saved, "walks.json");
        Audioplayer_1578214264_82e712b426_PlaylistManager.setPlaylist(null);

        run(Audioplayer_1578214264_82e712b426_PlaylistManager.createLoadIntent(app, "walks.json"));
        assertEquals("walks", received(MANAGER_ACTION("PLAYLIST_LOADED"))
                .getStringExtra(Audioplayer_1578214264_82e712b426_PlaylistManager.EXTRA_PLAYLIST_ID));
        Playlist loaded = Audioplayer_1578214264_82e712b426_PlaylistManager.getPlaylist();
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
        assertEquals(PlaylistStatus.FRESH, status());
        assertSame(loaded, AudioService.playlist);
    }

    @Test
    public void aPlaylistThatCannotBeLoadedIsReported() throws InterruptedException {
        run(Audioplayer_1578214264_82e712b426_PlaylistManager.createLoadIntent(app, "missing.json"));
        assertEquals("NOT_FOUND", received(MANAGER_ACTION("PLAYLIST_NOT_LOADED"))
                .getStringExtra(Audioplayer_1578214264_82e712b426_PlaylistManager.EXTRA_STATUS));

        save(sample(), "walks.json");
        Thread.sleep(20);
        run(intent(Audioplayer_1578214264_82e712b426_PlaylistManager.ACTION_LOAD, "walks.json")
                .putExtra(Audioplayer_1578214264_82e712b426_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 10L));
        assertEquals("STALE", received(MANAGER_ACTION("PLAYLIST_NOT_LOADED"))
                .getStringExtra(Audioplayer_1578214264_82e712b426_PlaylistManager.EXTRA_STATUS));

        run(intent(Audioplayer_1578214264_82e712b426_PlaylistManager.ACTION_LOAD, ""));
        assertEquals("ERROR_LOADING", received(MANAGER_ACTION("ERROR"))
                .getStringExtra(Audioplayer_1578214264_82e712b426_PlaylistManager.EXTRA_STATUS));
    }

    @Test
    public void expandsFromResourcesAndSaves() {
        Audioplayer_1578214264_82e712b426_PlaylistManager.setPlaylist(sample());
        run(intent(Audioplayer_1578214264_82e712b426_PlaylistManager.ACTION_EXPAND, "expanded.json")
                .putExtra(Audioplayer_1578214264_82e712b426_PlaylistManager.EXTRA_FILES_RES_ID, R.array.playlist_files)
                .putExtra(Audioplayer_1578214264_82e712b426_PlaylistManager.EXTRA_TITLES_RES_ID, R.array.playlist_titles)
                .putExtra(Audioplayer_1578214264_82e712b426_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, R.array.playlist_descriptions)
                .putExtra(Audioplayer_1578214264_82e712b426_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, R.array.playlist_track_types)
                .putExtra(Audioplayer_1578214264_82e712b426_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, true));

        assertEquals("walks", received(MANAGER_ACTION("PLAYLIST_EXPANDED"))
                .getStringExtra(Audioplayer_1578214264_82e712b426_PlaylistManager.EXTRA_PLAYLIST_ID));
        Playlist expanded = Audioplayer_1578214264_82e712b426_PlaylistManager.getPlaylist();
        String[] files = app.getResources().getStringArray(R.array.playlist_files);
        String[] titles = app.getResources().getStringArray(R.array.playlist_titles);
        assertEquals(files.length, expanded.tracks.size());
        assertEquals(files[2], expanded.tracks.get(2).file);
        assertEquals(titles[2], expanded.tracks.get(2).title);
        assertSame(expanded, AudioService.playlist);
        assertNotNull(received(MANAGER_ACTION("PLAYLIST_SAVED")));
        assertEquals(PlaylistStatus.SAVED, status());
    }

    @Test
    public void cancelStopsLaterWork() {
        Audioplayer_1578214264_82e712b426_PlaylistManager.setPlaylist(sample());
        IntentServiceController<Audioplayer_1578214264_82e712b426_PlaylistManager> controller =
                Robolectric.buildIntentService(MANAGER).create();
        Audioplayer_1578214264_82e712b426_PlaylistManager manager = controller.get();
        manager.onStartCommand(intent(Audioplayer_1578214264_82e712b426_PlaylistManager.ACTION_CANCEL, null), 0, 1);

        manager.onHandleIntent(Audioplayer_1578214264_82e712b426_PlaylistManager.createLoadIntent(app, "walks.json"));
        assertEquals(PlaylistStatus.CANCELLED_LOADING, status());
        manager.onHandleIntent(intent(Audioplayer_1578214264_82e712b426_PlaylistManager.ACTION_EXPAND, null)
                .putExtra(Audioplayer_1578214264_82e712b426_PlaylistManager.EXTRA_FILES_RES_ID, R.array.playlist_files));
        assertEquals(PlaylistStatus.CANCELLED_EXPANDING, status());
        controller.destroy();
    }

    @Test
    public void statusQueriesFollowTheStoredStatus() {
        PlaylistStatus[] statuses = {PlaylistStatus.LOADING, PlaylistStatus.EXPANDING, PlaylistStatus.SAVING, PlaylistStatus.SAVED};
        boolean[][] expected = {{true, false, false}, {true, true, true}, {false, true, false}, {false, false, false}};
        for (int i = 0; i < statuses.length; i++) {
            app.getSharedPreferences("com.sampleapps.lgufirsabsrilkp.Audioplayer_1578214264_82e712b426.PlaylistManager", 0)
                    .edit().putString("STATUS", statuses[i].name()).commit();
            assertEquals(statuses[i], status());
            assertEquals(expected[i][0], Audioplayer_1578214264_82e712b426_PlaylistManager.isLoadingOrExpanding(RuntimeEnvironment.getApplication()));
            assertEquals(expected[i][1], Audioplayer_1578214264_82e712b426_PlaylistManager.isSavingOrExpanding(RuntimeEnvironment.getApplication()));
            assertEquals(expected[i][2], Audioplayer_1578214264_82e712b426_PlaylistManager.isExpanding(RuntimeEnvironment.getApplication()));
        }
        assertFalse(Audioplayer_1578214264_82e712b426_PlaylistManager.isExpanding(RuntimeEnvironment.getApplication()));
    }
}
