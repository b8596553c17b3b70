/*
 * Drives AudioCacheService through start intents, its binder and its AudioCacheControl methods,
 * and checks the broadcasts, index files and track files that result. Each test builds a fresh
 * service, runs AsyncTask background work on the calling thread, and calls runStartedServices
 * after commands so that work handed to other services is done before the assertions. Index files
 * live in the app's private files, track files under the shared Music folder.
 */
package com.brirenex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.Environment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest extends ServiceTest {
    private static final String TRACK = "http://tracks.invalid/albums/one.mp3";

    private ServiceController<AudioCacheService> controller;
    private AudioCacheService service;

    @Before
    public void startService() {
        // Makes doInBackground run inline, so work such as a file deletion has happened by the
        // time the triggering call returns.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // Names the broadcasts the tests later read back with received.
        listen(AUDIO_CACHE + "broadcast.SAVED", AUDIO_CACHE + "broadcast.LOADED", AUDIO_CACHE + "broadcast.ERROR",
                AUDIO_CACHE + "broadcast.DELETED", AUDIO_CACHE + "broadcast.STATUS_CHANGE");
        controller = Robolectric.buildService(AudioCacheService.class).create();
        service = controller.get();
    }

    @After
    public void stopService() {
        controller.destroy();
    }

    private void send(Intent intent) throws ClassNotFoundException {
        controller.withIntent(intent).startCommand(0, 1);
        runStartedServices();
    }

    private static Intent saveCache(String filename) {
        return new Intent(AUDIO_CACHE + "action.SAVE_CACHE").putExtra(EXTRA + "FILENAME", filename);
    }

    /**
     * Gives TRACK a name, marks it retained and creates an empty file at its path; mkdirs is there
     * because the Music folder may not exist yet, and a leftover file makes createNewFile return
     * false and fails the test.
     */
    private File cachedTrackFile() throws IOException {
        service.cache.setFileName(TRACK, "one.mp3");
        service.setEntryRetained(TRACK, true);
        File file = new File(service.getEntryPath(TRACK));
        file.getParentFile().mkdirs();
        assertTrue(file.createNewFile());
        return file;
    }

    @Test
    public void savesTheIndex() throws Exception {
        // With ONLY_IF_CHANGED a fresh service is expected to write no file and send no SAVED;
        // without the flag the file appears and SAVED carries its name.
        send(saveCache("index-save").putExtra(EXTRA + "ONLY_IF_CHANGED", true));
        assertFalse(service.getFileStreamPath("index-save").exists());
        assertNull(received(AUDIO_CACHE + "broadcast.SAVED"));

        send(saveCache("index-save"));
        assertTrue(service.getFileStreamPath("index-save").exists());
        assertEquals("index-save", received(AUDIO_CACHE + "broadcast.SAVED").getStringExtra(EXTRA + "FILENAME"));
    }

    @Test
    @SuppressWarnings("unchecked")
    public void switchesToASavedIndex() throws Exception {
        service.cache.setFileName(TRACK, "one.mp3");
        service.setEntryRetained(TRACK, true);
        send(saveCache("index-load"));
        AudioCacheService.putCache("index-load", null);

        // onBind is expected to return a LocalBinder, so bound is reached the way a bound client
        // would reach it.
        AudioCacheService bound = ((LocalBinder<AudioCacheService>) service.onBind(new Intent())).getService();
        bound.switchToFile("index-load", false);
        runStartedServices();
        assertEquals("index-load", received(AUDIO_CACHE + "broadcast.LOADED").getStringExtra(EXTRA + "FILENAME"));
        // The lookups go through the AudioCacheControl interface, and the path is expected under
        // the shared Music folder.
        AudioCacheControl control = bound;
        assertTrue(control.isCached(TRACK));
        assertEquals("one.mp3", control.getEntryName(TRACK));
        assertEquals(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC), "one.mp3").getPath(),
                control.getEntryPath(TRACK));
        assertTrue(control.getCacheItem(TRACK).cached);

        // A file that was never written must end in ERROR.
        bound.switchToFile("index-missing", false);
        runStartedServices();
        assertNotNull(received(AUDIO_CACHE + "broadcast.ERROR"));
    }

    @Test
    public void anUnreadableIndexEndsInError() throws Exception {
        // This text is not a JSON array like the ones AudioCacheMap.writeTo produces; loading it
        // must send ERROR and never LOADED.
        try (OutputStream out = service.openFileOutput("index-corrupt", 0)) {
            out.write("not an index".getBytes("UTF-8"));
        }
        service.switchToFile("index-corrupt", false);
        runStartedServices();
        assertNotNull(received(AUDIO_CACHE + "broadcast.ERROR"));
        assertNull(received(AUDIO_CACHE + "broadcast.LOADED"));
    }

    @Test
    public void mergesAnOlderIndexAndDeletesIt() throws Exception {
        String olderTrack = "http://tracks.invalid/albums/older.mp3";
        // The older index is written in AudioCacheMap.writeTo's JSON format.
        AudioCacheMap older = new AudioCacheMap(16, null);
        older.setFileName(olderTrack, "older.mp3");
        older.setCached(olderTrack, true);
        try (OutputStream out = service.openFileOutput("index-older", 0)) {
            older.writeTo(out);
        }
        // TRACK is cached in the live index beforehand, so the test can show that merging keeps it
        // alongside the older track.
        service.setEntryRetained(TRACK, true);

        Intent load = new Intent(service, AudioCacheLoader.class).putExtra(EXTRA + "FILENAME", "index-older")
                .putExtra(EXTRA + "MERGE_AND_DELETE", true);
        // The loader runs synchronously: create, handle the one intent, destroy.
        Robolectric.buildIntentService(AudioCacheLoader.class, load).create().handleIntent().destroy();

        assertEquals("index-older", received(AUDIO_CACHE + "broadcast.DELETED").getStringExtra(EXTRA + "FROM_URI"));
        assertFalse(service.getFileStreamPath("index-older").exists());
        assertTrue(service.isCached(olderTrack));
        assertTrue(service.isCached(TRACK));
    }

    @Test
    public void deletesACachedTrack() throws Exception {
        File file = cachedTrackFile();
        // Deleting removes the file and clears the cached flag, and DELETED carries the track's
        // URI, not its path.
        send(new Intent(AUDIO_CACHE + "action.DELETE").putExtra(EXTRA + "FROM_URI", TRACK));
        assertFalse(file.exists());
        assertFalse(service.isCached(TRACK));
        assertEquals(TRACK, received(AUDIO_CACHE + "broadcast.DELETED").getStringExtra(EXTRA + "FROM_URI"));
    }

    @Test
    public void entriesAnswerThroughTheControl() throws Exception {
        AudioCacheControl control = service;
        control.setEntryState(TRACK, CacheItem.CacheState.QUEUED);
        Intent status = received(AUDIO_CACHE + "broadcast.STATUS_CHANGE");
        assertEquals("QUEUED", status.getStringExtra(EXTRA + "STATUS"));
        assertEquals(TRACK, status.getStringExtra(EXTRA + "FILE"));
        // A progress change leaves the QUEUED state alone.
        control.setEntryProgress(TRACK, 40);
        assertEquals(40, control.getCacheItem(TRACK).progress);
        assertEquals(CacheItem.CacheState.QUEUED, control.getCacheItem(TRACK).state);
        assertFalse(control.isCached(TRACK));

        File file = cachedTrackFile();
        assertTrue(control.isCached(TRACK));
        // After cachedTrackFile, TRACK is the least recently used entry, so defaultCacheSize()
        // fresh keys push it out; because it is cached, its file is deleted and DELETED reports
        // the path under TO_PATH.
        for (int i = 0; i < AudioCacheService.defaultCacheSize(); i++) {
            control.setEntryState(TRACK + i, CacheItem.CacheState.QUEUED);
        }
        assertFalse(control.containsEntry(TRACK));
        assertFalse(file.exists());
        assertEquals(file.getPath(), received(AUDIO_CACHE + "broadcast.DELETED").getStringExtra(EXTRA + "TO_PATH"));
    }
}
