/*
 * Runs one download per intent on the worker thread. An existing target counts as done unless
 * OVERWRITE is set. Otherwise the URL is fetched and must answer 200 with an allowed MIME type
 * before the body is streamed into the target. onDestroy sets the volatile destroyed flag, which
 * ends the copy loop, deletes the partial file and reports CANCELLED.
 */
package com.brirenex.app;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;

/**
 * Downloads FROM_URI into TO_PATH and broadcasts DOWNLOADING, PROGRESS, then DOWNLOADED, CANCELLED or ERROR,
 * each carrying the extras it was started with.
 */
public class FileDownloader extends IntentService {
    private static final String EXTRA = "com.samplecorp.lgufirsabsrilkp.extra.";
    private static final String BROADCAST = "com.samplecorp.lgufirsabsrilkp.FileDownloader.broadcast.";
    /**
     * Minimum gap between PROGRESS broadcasts; the first chunk always sends one, because
     * lastProgress starts at 0.
     */
    private static final long PROGRESS_INTERVAL_MILLIS = 250;

    /**
     * Written by onDestroy and read by the worker loop; volatile makes the change visible to the
     * worker thread.
     */
    private volatile boolean destroyed;

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public void onDestroy() {
        destroyed = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        File file = new File(intent.getStringExtra(EXTRA + "TO_PATH"));
        // No request is made in this case.
        if (file.exists() && !intent.getBooleanExtra(EXTRA + "OVERWRITE", false)) {
            broadcast(intent, "DOWNLOADED");
            return;
        }
        broadcast(intent, "DOWNLOADING");
        HttpURLConnection connection = null;
        // Becomes true only just before the target is opened, so a failure earlier (bad status or
        // type) leaves an existing file in place.
        boolean writing = false;
        try {
            connection = (HttpURLConnection) new URL(intent.getStringExtra(EXTRA + "FROM_URI")).openConnection();
            String accept = intent.getStringExtra(EXTRA + "ACCEPT_HEADER");
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }
            int code = connection.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + code + " " + connection.getResponseMessage());
            }
            String contentType = connection.getContentType();
            // Drops parameters and lowercases, for example "Audio/MPEG; charset=x" becomes
            // "audio/mpeg"; a missing header gives "", which matches only an empty entry in the
            // list.
            String mimeType = contentType == null ? "" : contentType.split(";")[0].trim().toLowerCase(Locale.ROOT);
            ArrayList<String> unacceptable = intent.getStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES");
            if (unacceptable != null && unacceptable.contains(mimeType)) {
                throw new IOException("Unacceptable content type " + contentType);
            }
            // getContentLength returns -1 when the length is unknown, and TOTAL_BYTES then carries
            // -1.
            long total = connection.getContentLength();
            long received = 0;
            long lastProgress = 0;
            writing = true;
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
                byte[] buffer = new byte[8192];
                for (int count = in.read(buffer); count >= 0; count = in.read(buffer)) {
                    // Checked only after a read returns, so a cancel waits for the current read to
                    // finish.
                    if (destroyed) {
                        break;
                    }
                    out.write(buffer, 0, count);
                    received += count;
                    long now = System.currentTimeMillis();
                    if (now - lastProgress >= PROGRESS_INTERVAL_MILLIS) {
                        lastProgress = now;
                        broadcast(new Intent(intent).putExtra(EXTRA + "PROGRESS_BYTES", received)
                                .putExtra(EXTRA + "TOTAL_BYTES", total), "PROGRESS");
                    }
                }
            }
            if (destroyed) {
                file.delete();
                broadcast(intent, "CANCELLED");
            } else {
                broadcast(intent, "DOWNLOADED");
            }
        } catch (IOException | RuntimeException ex) {
            if (writing) {
                file.delete();
            }
            // String.valueOf turns a null message into the text "null".
            broadcast(new Intent(intent).putExtra(EXTRA + "ERROR_MESSAGE", String.valueOf(ex.getMessage())), "ERROR");
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private void broadcast(Intent request, String status) {
        // putExtras copies every extra of the request, so each status carries the caller's own
        // keys.
        Intent intent = new Intent(BROADCAST + status).putExtras(request);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
