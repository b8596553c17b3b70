/*
 * Loads a saved cache file on the IntentService worker thread and reports the outcome as a local
 * broadcast. The broadcast action is BROADCAST followed by LOADED, FILE_NOT_FOUND or ERROR. The
 * file name and merge flag are echoed so a receiver can tell which load finished and what to do
 * next.
 */
package com.brirenex.app;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/** Reads the app's private file FILENAME into a new cache map and hands it to AudioCacheService.putCache. */
public class AudioCacheLoader extends IntentService {
    private static final String EXTRA_FILENAME = "com.samplecorp.lgufirsabsrilkp.extra.FILENAME";
    private static final String EXTRA_MERGE_AND_DELETE = "com.samplecorp.lgufirsabsrilkp.extra.MERGE_AND_DELETE";
    private static final String BROADCAST = "com.samplecorp.lgufirsabsrilkp.AudioCacheLoader.broadcast.";

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        String result;
        // Try-with-resources closes the stream whether reading succeeds or throws.
        try (FileInputStream in = openFileInput(filename)) {
            AudioCacheMap cache = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
            cache.readFrom(in);
            // Reached only after readFrom returned normally, so a map that failed partway through
            // is never registered.
            AudioCacheService.putCache(filename, cache);
            result = "LOADED";
        } catch (FileNotFoundException ex) {
            result = "FILE_NOT_FOUND";
        } catch (IOException ex) {
            ex.printStackTrace();
            result = "ERROR";
        }
        Intent broadcast = new Intent(BROADCAST + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FILENAME, filename);
        // The merge flag is not used here; it is passed back, defaulting to false, for the
        // receiver.
        broadcast.putExtra(EXTRA_MERGE_AND_DELETE, intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
