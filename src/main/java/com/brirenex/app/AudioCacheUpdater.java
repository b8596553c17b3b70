/*
 * Records a finished download in a named cache file on a worker thread, in the foreground. It
 * updates the registered map for that name if there is one, otherwise a fresh map read from the
 * file. It then sets the entry's file name, cached flag and DOWNLOADED state, writes the whole map
 * back, and broadcasts SAVED or ERROR. The broadcast echoes the key, path and autoplay extras so a
 * receiver can go on to play the track.
 */
package com.brirenex.app;

import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

/** Marks a finished download in a cache file that is not AudioCacheService's current one, and saves that file. */
public class AudioCacheUpdater extends IntentService {
    private static final String ACTION_SET_DOWNLOADED = "com.samplecorp.lgufirsabsrilkp.AudioCacheUpdater.action.SET_DOWNLOADED";
    private static final String BROADCAST = "com.samplecorp.lgufirsabsrilkp.AudioCacheUpdater.broadcast.";
    private static final String EXTRA = "com.samplecorp.lgufirsabsrilkp.extra.";

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        startForeground(R.id.audio_cache_notification, AudioCacheSaver.savingNotification(this));
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Intents with any other action are ignored and send no broadcast at all.
        if (!ACTION_SET_DOWNLOADED.equals(intent.getAction())) {
            return;
        }
        String filename = intent.getStringExtra(EXTRA + "AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra(EXTRA + "KEY");
        String path = intent.getStringExtra(EXTRA + "PATH");
        String result = "ERROR";
        try {
            AudioCacheMap cache = AudioCacheService.getCache(filename);
            if (cache == null) {
                cache = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
                // A missing file throws FileNotFoundException, an IOException, so the entry is not
                // written and the result stays ERROR.
                try (FileInputStream in = openFileInput(filename)) {
                    cache.readFrom(in);
                }
            }
            // Only the last path segment is stored; for example, a path ending in /music/a.mp3
            // stores a.mp3.
            cache.setFileName(key, new File(path).getName());
            cache.setCached(key, true);
            cache.setState(key, CacheItem.CacheState.DOWNLOADED);
            try (FileOutputStream out = openFileOutput(filename, MODE_PRIVATE)) {
                cache.writeTo(out);
            }
            // Reached only if both the read (when one was needed) and the write succeeded.
            result = "SAVED";
        } catch (IOException ex) {
            ex.printStackTrace();
        }
        Intent broadcast = new Intent(BROADCAST + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA + "KEY", key);
        broadcast.putExtra(EXTRA + "PATH", path);
        broadcast.putExtra(EXTRA + "AUTOPLAY", intent.getBooleanExtra(EXTRA + "AUTOPLAY", false));
        broadcast.putExtra(EXTRA + "AUTOPLAY_INTENT", (PendingIntent) intent.getParcelableExtra(EXTRA + "AUTOPLAY_INTENT"));
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
