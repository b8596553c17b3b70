/*
 * Runs real HTTP downloads against a local server in two ways. Through AudioCacheService it checks
 * the cached bytes, entry states and broadcasts. Through FileDownloader directly it checks
 * overwrite and cancel handling of a target file. The server serves two small audio bodies and one
 * HTML page under .mp3 names, and each test starts a new service and stops the server afterwards.
 */
package com.brirenex.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class FileDownloaderTest extends ServiceTest {
    private static final byte[] ONE = "first track's bytes".getBytes();
    private static final byte[] TWO = "second track's bytes".getBytes();

    private HttpServer server;
    private ServiceController<AudioCacheService> controller;
    private AudioCacheService service;

    @Before
    public void start() throws IOException {
        // Binding to loopback on port 0 lets the system pick a free port, which url reads back.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        serve("/one.mp3", "audio/mpeg", ONE);
        serve("/two.mp3", "audio/mpeg", TWO);
        // An HTML content type under an .mp3 name; the test expects this download to fail rather
        // than be stored.
        serve("/page.mp3", "text/html; charset=utf-8", "<html></html>".getBytes());
        server.start();
        // The last action is the downloader's cancel broadcast, written out in full rather than
        // built from AUDIO_CACHE.
        listen(AUDIO_CACHE + "broadcast.DOWNLOADED", AUDIO_CACHE + "broadcast.ALREADY_IN_CACHE",
                AUDIO_CACHE + "broadcast.ERROR", "com.samplecorp.lgufirsabsrilkp.FileDownloader.broadcast.CANCELLED");
        controller = Robolectric.buildService(AudioCacheService.class).create();
        service = controller.get();
    }

    @After
    public void stop() {
        controller.destroy();
        server.stop(0);
    }

    private void serve(String path, final String contentType, final byte[] body) {
        // Each path answers status 200 with the given Content-Type and body.
        server.createContext(path, exchange -> {
            exchange.getResponseHeaders().set("Content-Type", contentType);
            // Passing the body length sends a fixed Content-Length instead of a chunked body.
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
    }

    private String url(String path) {
        return "http://" + server.getAddress().getHostString() + ":" + server.getAddress().getPort() + path;
    }

    private static Intent download(String uri) {
        return new Intent(AUDIO_CACHE + "action.DOWNLOAD").putExtra(EXTRA + "FROM_URI", uri);
    }

    private void send(Intent intent) throws ClassNotFoundException {
        controller.withIntent(intent).startCommand(0, 1);
        runStartedServices();
    }

    @Test
    public void downloadsTracksIntoTheCache() throws Exception {
        send(download(url("/one.mp3")));
        send(download(url("/two.mp3")));
        String[] uris = {url("/one.mp3"), url("/two.mp3")};
        byte[][] bodies = {ONE, TWO};
        for (int i = 0; i < uris.length; i++) {
            assertArrayEquals(bodies[i], Files.readAllBytes(new File(service.getEntryPath(uris[i])).toPath()));
            assertTrue(service.isCached(uris[i]));
            assertEquals(CacheItem.CacheState.DOWNLOADED, service.getCacheItem(uris[i]).state);
        }
        assertEquals(uris[1], received(AUDIO_CACHE + "broadcast.DOWNLOADED").getStringExtra(EXTRA + "FROM_URI"));

        // A repeat request for a cached URI answers ALREADY_IN_CACHE and must leave the service
        // out of the foreground, and so must an empty URI.
        send(download(url("/one.mp3")));
        assertEquals(uris[0], received(AUDIO_CACHE + "broadcast.ALREADY_IN_CACHE").getStringExtra(EXTRA + "FROM_URI"));
        assertTrue(shadowOf(service).isForegroundStopped());
        send(download(""));
        assertTrue(shadowOf(service).isForegroundStopped());

        // A text/html response ends in ERROR, leaves the entry in the ERROR state and leaves no
        // file at its path.
        send(download(url("/page.mp3")));
        assertNotNull(received(AUDIO_CACHE + "broadcast.ERROR"));
        assertEquals(CacheItem.CacheState.ERROR, service.getCacheItem(url("/page.mp3")).state);
        assertFalse(new File(service.getEntryPath(url("/page.mp3"))).exists());
    }

    @Test
    public void aDownloadForAnotherIndexIsWrittenIntoIt() throws Exception {
        // The download is queued while index-a is current but runs only after the switch to
        // index-b, so the test shows that the result goes into index-a's saved file and not the
        // current map.
        service.switchToFile("index-a", false);
        runStartedServices();
        controller.withIntent(download(url("/one.mp3"))).startCommand(0, 1);
        service.switchToFile("index-b", false);
        runStartedServices();

        assertEquals(url("/one.mp3"), received(AUDIO_CACHE + "broadcast.DOWNLOADED").getStringExtra(EXTRA + "FROM_URI"));
        assertFalse(service.containsEntry(url("/one.mp3")));
        // A fresh map reads index-a back with readFrom to inspect what was written.
        AudioCacheMap saved = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
        try (FileInputStream in = service.openFileInput("index-a")) {
            saved.readFrom(in);
        }
        assertTrue(saved.isCached(url("/one.mp3")));
        assertEquals(CacheItem.CacheState.DOWNLOADED, saved.getItem(url("/one.mp3")).state);
        assertArrayEquals(ONE, Files.readAllBytes(new File(saved.getPath(url("/one.mp3"))).toPath()));
    }

    @Test
    public void anExistingFileStaysUnlessOverwriteAndADestroyedDownloadLeavesNone() throws Exception {
        File file = new File(app.getFilesDir(), "kept.mp3");
        try (OutputStream out = new FileOutputStream(file)) {
            out.write(TWO);
        }
        Intent intent = new Intent(app, FileDownloader.class).putExtra(EXTRA + "FROM_URI", url("/one.mp3"))
                .putExtra(EXTRA + "TO_PATH", file.getPath());
        // Without OVERWRITE an existing target keeps its bytes, TWO, even though the URL serves
        // ONE.
        Robolectric.buildIntentService(FileDownloader.class, intent).create().handleIntent();
        assertArrayEquals(TWO, Files.readAllBytes(file.toPath()));

        intent.putExtra(EXTRA + "OVERWRITE", true);
        // With OVERWRITE the target gets the downloaded bytes, ONE.
        Robolectric.buildIntentService(FileDownloader.class, intent).create().handleIntent();
        assertArrayEquals(ONE, Files.readAllBytes(file.toPath()));

        // Destroying the service before it handles the intent counts as a cancel: the test expects
        // the target file gone and CANCELLED carrying its path under TO_PATH.
        Robolectric.buildIntentService(FileDownloader.class, intent).create().destroy().handleIntent();
        assertFalse(file.exists());
        assertEquals(file.getPath(), received("com.samplecorp.lgufirsabsrilkp.FileDownloader.broadcast.CANCELLED")
                .getStringExtra(EXTRA + "TO_PATH"));
    }
}
