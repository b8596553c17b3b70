/*
 * Writes a registered cache map to the private file of the same name on a worker thread, while the
 * service runs in the foreground. It then sends a local broadcast whose action ends in SAVED or
 * ERROR and carries the file name. savingNotification is shared with AudioCacheUpdater, so both
 * show the same ongoing notification while writing.
 */
package com.brirenex.app;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileOutputStream;
import java.io.IOException;

/** Writes the cache map held under FILENAME (AudioCacheService.getCache) to the app's private file of that name. */
public class AudioCacheSaver extends IntentService {
    private static final String EXTRA_FILENAME = "com.samplecorp.lgufirsabsrilkp.extra.FILENAME";
    private static final String BROADCAST = "com.samplecorp.lgufirsabsrilkp.AudioCacheSaver.broadcast.";

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Going foreground in onCreate, before any intent is handled, covers every write this
        // instance performs; the notification id matches the one AudioCacheUpdater uses.
        startForeground(R.id.audio_cache_notification, savingNotification(this));
    }

    /** Keeps a service that writes a cache file in the foreground, on AudioCacheService's channel. */
    static Notification savingNotification(Context context) {
        return new NotificationCompat.Builder(context, "audio_cache")
                .setSmallIcon(android.R.drawable.ic_menu_save).setOngoing(true).build();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        AudioCacheMap cache = AudioCacheService.getCache(filename);
        // ERROR is the starting value, so both an unregistered name (null map) and a failed write
        // report ERROR.
        String result = "ERROR";
        if (cache != null) {
            // MODE_PRIVATE replaces the file's previous contents instead of appending to them.
            try (FileOutputStream out = openFileOutput(filename, MODE_PRIVATE)) {
                cache.writeTo(out);
                result = "SAVED";
            } catch (IOException ex) {
                ex.printStackTrace();
            }
        }
        Intent broadcast = new Intent(BROADCAST + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FILENAME, filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
