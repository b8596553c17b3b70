/*
 * Keeps an in-memory map of audio cache entries keyed by source URI. It starts helper services to
 * download files and to save, load or update cache files, and reports each change through local
 * broadcasts. Clients reach it either by binding and calling the AudioCacheControl methods, or by
 * sending start intents whose action picks save, load, download or delete. Each download raises a
 * counter that holds the service in the foreground. The four receivers registered in onCreate
 * lower that counter when the downloader or updater reports success, cancellation or error. When
 * the counter reaches zero, the map is saved if it changed since the last save and the
 * notification is removed.
 */
package com.brirenex.app;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Bound clients get this instance through LocalBinder and call the interface methods directly;
 * started clients go through onStartCommand, and both paths end up in the same methods.
 */
public class AudioCacheService extends Service implements AudioCacheControl {
    /**
     * Static registry of cache maps by cache filename, created on the first putCache call and null
     * before that. Because it is static it outlives any single service instance, which is why
     * onDestroy detaches listeners from the map instead of dropping it from here.
     */
    private static Map<String, AudioCacheMap> cachesByKey;
    // Number of downloads currently holding the service in the foreground
    private int foregroundCount;
    /**
     * Optional second listener that statusListener calls after its local broadcast; while it is
     * null, only the broadcast is sent.
     */
    private AudioCacheControl.StatusListener externalListener;
    /**
     * Set only when the saver reports SAVED for the filename in savingFilename; compared with
     * lastUpdateTime by isChangedSinceSave.
     */
    private long lastSaveTime;
    /**
     * Stamped on every entry status change and after each accepted load, so any change after the
     * last save makes isChangedSinceSave true.
     */
    private long lastUpdateTime;
    private NotificationCompat.Builder notificationBuilder;
    private NotificationManager notificationManager;
    /**
     * Keys of downloads still in flight. It is created lazily and set back to null whenever the
     * last key is removed, so every reader checks for null first.
     */
    private Set<String> pendingDownloads;
    /**
     * Cache filename whose save is running, or "" when none is running. startSaver refuses a
     * second save of the same name, and the saver receiver ignores results for any other name. It
     * stays null until onCreate sets it.
     */
    private String savingFilename;
    /**
     * Cache filename whose load is running, or "" when none is running. loadFile refuses a second
     * load of the same name, and the loader receiver uses it to ignore stale CANCELLED,
     * FILE_NOT_FOUND and ERROR results.
     */
    private String loadingFilename;
    LocalBroadcastManager broadcaster;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;

    /**
     * Name of the cache file the active map belongs to. It travels with each download so the
     * results can be matched back, and it is the fallback name for the SAVE_CACHE and LOAD_CACHE
     * actions when no FILENAME extra is given.
     */
    String currentFilename = "";

    /**
     * Load to start once the running save ends. Every saver outcome (SAVED, CANCELLED or ERROR)
     * starts it and resets it to "", and loadFile clears it when it loads that name itself.
     */
    private String pendingLoadFilename = "";
    /**
     * Attached to every map the service adopts. It turns the map's delete results into a DELETED
     * broadcast on success, or into an ERROR broadcast that carries the unable_to_delete_file text
     * for the path on failure.
     */
    private AudioCacheMap.DeleteListener deleteListener = new AudioCacheMap.DeleteListener() {
        @Override // com.brirenex.app.AudioCacheMap.DeleteListener
        public final void onDeleteResult(String key, String path, boolean deleted) {
            if (deleted) {
                AudioCacheService.this.broadcastDeleted(key, path);
            } else {
                AudioCacheService.this.broadcastErrorMessage(key, AudioCacheService.this.getString(R.string.unable_to_delete_file, path));
            }
        }
    };
    /**
     * Created when the instance is constructed, with the delete listener but no status listener;
     * onCreate attaches statusListener before any command can reach the map.
     */
    AudioCacheMap cache = new AudioCacheMap(defaultCacheSize(), this.deleteListener);
    /**
     * Stamping lastUpdateTime here is what marks the map as dirty, so every state change made
     * through the AudioCacheMap setters leads to a save the next time the foreground counter
     * reaches zero.
     */
    private StatusListener statusListener = new StatusListener() {
        @Override // com.brirenex.app.AudioCacheControl.StatusListener
        public final void onStatusChanged(String key, CacheItem.CacheState cacheState) {
            AudioCacheService.this.lastUpdateTime = System.currentTimeMillis();
            Intent intent = new Intent();
            intent.setAction("com.samplecorp.lgufirsabsrilkp.AudioCache.broadcast.STATUS_CHANGE");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            // The state travels as its enum constant name, so receivers can turn it back with
            // CacheItem.CacheState.valueOf.
            intent.putExtra("com.samplecorp.lgufirsabsrilkp.extra.STATUS", cacheState.name());
            intent.putExtra("com.samplecorp.lgufirsabsrilkp.extra.FILE", key);
            AudioCacheService.this.broadcaster.sendBroadcast(intent);
            if (AudioCacheService.this.externalListener != null) {
                AudioCacheService.this.externalListener.onStatusChanged(key, cacheState);
            }
        }
    };

    /**
     * Size argument given to every AudioCacheMap this service creates, both here and in
     * switchToFile and onCreate.
     */
    static int defaultCacheSize() {
        return 1024;
    }

    /**
     * Every call adds one to the counter, but startForeground always uses the same notification
     * id. Two downloads therefore show one notification with a counter of 2.
     */
    private void showForegroundNotification(Notification notification) {
        foregroundCount++;
        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * Mirrors showForegroundNotification. Extra calls are clamped at zero, so a stray decrement
     * cannot make a later download think others are still running. For example, with two downloads
     * the first release leaves 1 and keeps the notification; the second leaves 0, saves if changed
     * and removes the notification.
     */
    private void hideForegroundNotification() {
        foregroundCount--;
        if (foregroundCount <= 0) {
            foregroundCount = 0;
            saveCurrentIfChanged();
            stopForeground(true);
        }
    }

    /**
     * Null or empty filenames are ignored. A null map removes the filename's entry instead of
     * storing null, which ConcurrentHashMap would reject.
     */
    public static void putCache(String filename, AudioCacheMap audioCacheMap) {
        if (filename != null && filename.length() > 0) {
            if (cachesByKey == null) {
                cachesByKey = new ConcurrentHashMap<>();
            }
            if (cachesByKey != null) {
                if (audioCacheMap != null) {
                    cachesByKey.put(filename, audioCacheMap);
                    return;
                }
                cachesByKey.remove(filename);
            }
        }
    }

    /**
     * Writes the flag "notfound_" + filename = true into the private preferences file
     * "AudioCacheService"; apply() commits to memory at once and writes to disk in the background.
     * Null or empty names are ignored.
     */
    private static void markNotFound(Context context, String filename) {
        if (filename == null || filename.length() <= 0) {
            return;
        }
        SharedPreferences sharedPreferences = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putBoolean("notfound_" + filename, true);
                editor.apply();
            }
        }
    }

    /**
     * Nothing happens for an empty name, a null map, or a name whose save is already running.
     * Otherwise the map is first registered under the filename, so it can be fetched with getCache
     * by that name, and then the save is started.
     */
    private void startSaver(String filename, AudioCacheMap audioCacheMap) {
        if (filename == null || filename.length() <= 0 || audioCacheMap == null || filename.equals(this.savingFilename)) {
            return;
        }
        Intent intent = new Intent(this, AudioCacheSaver.class);
        putCache(filename, audioCacheMap);
        intent.putExtra("com.samplecorp.lgufirsabsrilkp.extra.FILENAME", filename);
        this.savingFilename = filename;
        // ContextCompat uses startForegroundService on Android O and later and plain startService
        // below, so the save can start while the app is in the background.
        ContextCompat.startForegroundService(this, intent);
    }

    /**
     * Returns null for a null or empty name, or while the registry has never been created.
     */
    public static AudioCacheMap getCache(String filename) {
        if (filename == null || filename.length() <= 0 || cachesByKey == null) {
            return null;
        }
        return cachesByKey.get(filename);
    }

    private void saveCurrentIfChanged() {
        if (isChangedSinceSave()) {
            startSaver(this.currentFilename, this.cache);
        }
    }

    private void broadcastAlreadyInCache(String key, String path) {
        Intent intent = new Intent();
        intent.setAction("com.samplecorp.lgufirsabsrilkp.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.samplecorp.lgufirsabsrilkp.extra.FROM_URI", key);
        intent.putExtra("com.samplecorp.lgufirsabsrilkp.extra.TO_PATH", path);
        this.broadcaster.sendBroadcast(intent);
    }

    /**
     * Strictly greater: a save stamped in the same millisecond as the last update counts as up to
     * date, and with both fields still at 0 nothing is considered changed.
     */
    private boolean isChangedSinceSave() {
        return this.lastUpdateTime > this.lastSaveTime;
    }

    /**
     * Built once and reused, so the setContentText and setProgress calls made elsewhere change
     * this shared builder. Its channel id "audio_cache" must match the channel onCreate creates on
     * Android O and later.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (this.notificationBuilder == null) {
            this.notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache").setContentTitle(getString(R.string.status_downloading)).setCategory(Notification.CATEGORY_SERVICE).setSmallIcon(android.R.drawable.stat_sys_download).setTicker("").setOnlyAlertOnce(true).setOngoing(true).setShowWhen(false);
        }
        return this.notificationBuilder;
    }

    /**
     * ArraySet ignores duplicates, so adding a key twice still needs only one removal.
     */
    private void addPendingDownload(String key) {
        if (this.pendingDownloads == null) {
            this.pendingDownloads = new ArraySet<>();
        }
        this.pendingDownloads.add(key);
    }

    /**
     * Saves the active map under the given name, which may differ from currentFilename; startSaver
     * drops the call if that name is already being saved.
     */
    final void saveFile(String filename) {
        startSaver(filename, this.cache);
    }

    @Override // com.brirenex.app.AudioCacheControl
    public final void setEntryProgress(String key, int progress) {
        if (this.cache != null) {
            this.cache.setProgress(key, progress);
        }
    }

    @Override // com.brirenex.app.AudioCacheControl
    public final void setEntryProgressState(String key, int progress, CacheItem.CacheState cacheState) {
        if (this.cache != null) {
            this.cache.setProgressAndState(key, progress, cacheState);
        }
    }

    @Override // com.brirenex.app.AudioCacheControl
    public final void setEntryState(String key, CacheItem.CacheState cacheState) {
        if (this.cache != null) {
            this.cache.setState(key, cacheState);
        }
    }

    final void broadcastDownloaded(String key, String path) {
        Intent intent = new Intent();
        intent.setAction("com.samplecorp.lgufirsabsrilkp.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.samplecorp.lgufirsabsrilkp.extra.FROM_URI", key);
        intent.putExtra("com.samplecorp.lgufirsabsrilkp.extra.TO_PATH", path);
        this.broadcaster.sendBroadcast(intent);
    }

    /**
     * If no map is registered under the name, a fresh empty map is created, registered and filled
     * by starting the loader. Otherwise the registered map is adopted, its listeners are
     * re-attached, and with merge set the previous active map is folded into it. For example,
     * switching to "b" with merge on while "b" is registered calls b.mergeFrom(current) and then
     * makes b active. currentFilename changes in both cases.
     */
    final void switchToFile(String filename, boolean merge) {
        AudioCacheMap cache = getCache(filename);
        if (cache == null) {
            this.cache = new AudioCacheMap(defaultCacheSize(), this.deleteListener);
            this.cache.statusListener = this.statusListener;
            putCache(filename, this.cache);
            loadFile(filename);
        } else {
            cache.deleteListener = this.deleteListener;
            cache.statusListener = this.statusListener;
            if (merge && this.cache != null && cache != this.cache) {
                cache.mergeFrom(this.cache);
            }
            this.cache = cache;
        }
        this.currentFilename = filename;
    }

    @Override // com.brirenex.app.AudioCacheControl
    public final boolean downloadFile(String key, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
        // A pending key returns at once, before the foreground counter is raised, so a repeated
        // request does not need a second release.
        if (isPending(key)) {
            return true;
        }
        // The counter is raised before any checks, so each path below that does not start a
        // download must call hideForegroundNotification to undo it.
        showForegroundNotification(getNotificationBuilder().setContentText("").build());
        if (this.cache != null && key != null && key.length() > 0) {
            // A key flagged as cached only short-cuts when its file still exists on disk; if the
            // file is gone, control falls through and the file is downloaded again.
            if (!overwrite && this.cache.isCached(key)) {
                String path = this.cache.getPath(key);
                if (new File(path).exists()) {
                    this.cache.setState(key, CacheItem.CacheState.READY);
                    broadcastAlreadyInCache(key, path);
                    hideForegroundNotification();
                    return true;
                }
            }
            // Offline requests fall through to the failure path below, which undoes the foreground
            // raise and returns false.
            if (NetworkChecker.isAvailable()) {
                this.cache.setState(key, CacheItem.CacheState.QUEUED);
                // Creates the cache directory if it is missing; the mkdirs result is not checked.
                new File(this.cache.getDirectory()).mkdirs();
                // The new file name is stored on the entry before the intent is built, so
                // getPath(key) below returns the new target path.
                String fileName = this.cache.createFileName(key);
                this.cache.setFileName(key, fileName);
                Intent intent = new Intent(this, FileDownloader.class);
                intent.putExtra("com.samplecorp.lgufirsabsrilkp.extra.FROM_URI", key);
                intent.putExtra("com.samplecorp.lgufirsabsrilkp.extra.TO_PATH", this.cache.getPath(key));
                intent.putExtra("com.samplecorp.lgufirsabsrilkp.extra.ACCEPT_HEADER", "audio/*");
                intent.putExtra("com.samplecorp.lgufirsabsrilkp.extra.AUTOPLAY", autoplay);
                // Tells the receivers which cache file this download belongs to; results for
                // another file are passed on to AudioCacheUpdater instead.
                intent.putExtra("com.samplecorp.lgufirsabsrilkp.extra.AUDIO_CACHE_FILENAME", this.currentFilename);
                intent.putExtra("com.samplecorp.lgufirsabsrilkp.extra.TIMESTAMP", System.currentTimeMillis());
                if (autoplayIntent != null) {
                    intent.putExtra("com.samplecorp.lgufirsabsrilkp.extra.AUTOPLAY_INTENT", autoplayIntent);
                }
                intent.putExtra("com.samplecorp.lgufirsabsrilkp.extra.OVERWRITE", false);
                ArrayList<String> arrayList = new ArrayList<>();
                arrayList.add("text/html");
                intent.putStringArrayListExtra("com.samplecorp.lgufirsabsrilkp.extra.UNACCEPTABLE_MIME_TYPES", arrayList);
                startService(intent);
                // Marked pending only after the service start is requested. From here on, the
                // raised counter is released by a DOWNLOADED, CANCELLED or ERROR broadcast from
                // the downloader, or by a reply from the updater.
                addPendingDownload(key);
                return true;
            }
        }
        // Reached for a null map, an empty key, or no network; undoes the raise from the start of
        // the method.
        hideForegroundNotification();
        return false;
    }

    @Override // com.brirenex.app.AudioCacheControl
    public final String getCacheDirectory() {
        return this.cache != null ? this.cache.getDirectory() : "";
    }

    /**
     * Does nothing for an empty name or for a name that is already loading. The name is recorded
     * in loadingFilename before the service starts, so the loader receiver accepts only results
     * for this name.
     */
    final void loadFile(String filename) {
        if (filename == null || filename.length() <= 0 || filename.equals(this.loadingFilename)) {
            return;
        }
        Intent intent = new Intent(this, AudioCacheLoader.class);
        intent.putExtra("com.samplecorp.lgufirsabsrilkp.extra.FILENAME", filename);
        this.loadingFilename = filename;
        startService(intent);
        // A direct load of the deferred name makes the deferred load unneeded, so the saver
        // receiver will not load it a second time.
        if (filename.equals(this.pendingLoadFilename)) {
            this.pendingLoadFilename = "";
        }
    }

    final void broadcastDeleted(String key, String path) {
        Intent intent = new Intent();
        intent.setAction("com.samplecorp.lgufirsabsrilkp.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.samplecorp.lgufirsabsrilkp.extra.FROM_URI", key);
        intent.putExtra("com.samplecorp.lgufirsabsrilkp.extra.TO_PATH", path);
        this.broadcaster.sendBroadcast(intent);
    }

    @Override // com.brirenex.app.AudioCacheControl
    public final void setEntryRetained(String key, boolean retained) {
        if (this.cache != null) {
            this.cache.setCached(key, retained);
        }
    }

    /**
     * Error broadcast with an empty FILE extra and no ERROR_MESSAGE, used when no particular entry
     * or text applies.
     */
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("com.samplecorp.lgufirsabsrilkp.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.samplecorp.lgufirsabsrilkp.extra.FILE", "");
        this.broadcaster.sendBroadcast(intent);
    }

    final void broadcastErrorMessage(String key, String message) {
        Intent intent = new Intent();
        intent.setAction("com.samplecorp.lgufirsabsrilkp.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.samplecorp.lgufirsabsrilkp.extra.ERROR_MESSAGE", message);
        intent.putExtra("com.samplecorp.lgufirsabsrilkp.extra.FILE", key);
        this.broadcaster.sendBroadcast(intent);
    }

    /**
     * False for a null key or while no download is pending.
     */
    final boolean isPending(String key) {
        return this.pendingDownloads != null && key != null && this.pendingDownloads.contains(key);
    }

    @Override // com.brirenex.app.AudioCacheControl
    public final boolean downloadIfMissing(String key) {
        return downloadFile(key, false, false, null);
    }

    @Override // com.brirenex.app.AudioCacheControl
    public final boolean deleteFile(final String key) {
        if (this.cache == null || key == null || key.length() <= 0 || !NetworkChecker.isAvailable() || !this.cache.isCached(key)) {
            return false;
        }
        final String path = this.cache.getPath(key);
        // An empty path leaves the entry untouched and still returns true.
        if (path != null && path.length() > 0) {
            if (new File(path).exists()) {
                // The file is deleted by FileDeleteTask, and only a successful delete clears the
                // cached flag and resets the state to READY.
                new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                    @Override // com.brirenex.app.FileDeleteTask.DeleteCallback
                    public final void onComplete(boolean deleted) {
                        if (deleted) {
                            AudioCacheService.this.cache.setCached(key, false);
                            AudioCacheService.this.cache.setState(key, CacheItem.CacheState.READY);
                            AudioCacheService.this.broadcastDeleted(key, path);
                        } else {
                            AudioCacheService.this.broadcastErrorMessage(key, AudioCacheService.this.getString(R.string.unable_to_delete_file, path));
                        }
                    }
                }).execute(path);
            } else {
                // If the file is already gone, only the flag and state are reset, and no DELETED
                // broadcast is sent.
                this.cache.setCached(key, false);
                this.cache.setState(key, CacheItem.CacheState.READY);
            }
        }
        return true;
    }

    @Override // com.brirenex.app.AudioCacheControl
    public final CacheItem getCacheItem(String key) {
        return this.cache != null ? this.cache.getItem(key) : CacheItem.empty();
    }

    @Override // com.brirenex.app.AudioCacheControl
    public final boolean containsEntry(String key) {
        if (this.cache != null) {
            return this.cache.contains(key);
        }
        return false;
    }

    @Override // com.brirenex.app.AudioCacheControl
    public final boolean isCached(String key) {
        if (this.cache != null) {
            return this.cache.isCached(key);
        }
        return false;
    }

    @Override // com.brirenex.app.AudioCacheControl
    public final String getEntryPath(String key) {
        if (this.cache != null) {
            return this.cache.getPath(key);
        }
        return "";
    }

    @Override // com.brirenex.app.AudioCacheControl
    public final String getEntryName(String key) {
        if (this.cache != null) {
            return this.cache.getName(key);
        }
        return "";
    }

    final void broadcastLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.samplecorp.lgufirsabsrilkp.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.samplecorp.lgufirsabsrilkp.extra.FILENAME", filename);
        this.broadcaster.sendBroadcast(intent);
    }

    final void broadcastCancelled(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.samplecorp.lgufirsabsrilkp.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.samplecorp.lgufirsabsrilkp.extra.FILENAME", filename);
        this.broadcaster.sendBroadcast(intent);
    }

    @Override // android.app.Service
    public IBinder onBind(Intent intent) {
        return new LocalBinder<>(this);
    }

    @Override // android.app.Service
    public void onCreate() {
        super.onCreate();
        // Must be set before any broadcast or receiver registration below, since every broadcast
        // method and receiver uses it.
        this.broadcaster = LocalBroadcastManager.getInstance(this);
        this.notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Notification channels exist only from Android O. The channel is low importance, hidden
        // on the lock screen, and has no badge, lights or vibration.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel notificationChannel = new NotificationChannel("audio_cache", getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            notificationChannel.setShowBadge(false);
            notificationChannel.enableLights(false);
            notificationChannel.enableVibration(false);
            this.notificationManager.createNotificationChannel(notificationChannel);
        }
        // Replaces a missing map or the shared EMPTY placeholder, so the entry setters never write
        // into EMPTY.
        if (this.cache == null || this.cache == AudioCacheMap.EMPTY) {
            this.cache = new AudioCacheMap(defaultCacheSize(), this.deleteListener);
        }
        this.cache.statusListener = this.statusListener;
        // Each receiver is registered only when its field is null, which is what onDestroy resets,
        // so one instance never registers a receiver twice.
        if (this.downloaderReceiver == null) {
            IntentFilter downloaderFilter = new IntentFilter("com.samplecorp.lgufirsabsrilkp.FileDownloader.broadcast.DOWNLOADED");
            downloaderFilter.addAction("com.samplecorp.lgufirsabsrilkp.FileDownloader.broadcast.DOWNLOADING");
            downloaderFilter.addAction("com.samplecorp.lgufirsabsrilkp.FileDownloader.broadcast.PROGRESS");
            downloaderFilter.addAction("com.samplecorp.lgufirsabsrilkp.FileDownloader.broadcast.CANCELLED");
            downloaderFilter.addAction("com.samplecorp.lgufirsabsrilkp.FileDownloader.broadcast.ERROR");
            downloaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.downloaderReceiver = new FileDownloaderReceiver();
            this.broadcaster.registerReceiver(this.downloaderReceiver, downloaderFilter);
        }
        if (this.saverReceiver == null) {
            IntentFilter saverFilter = new IntentFilter("com.samplecorp.lgufirsabsrilkp.AudioCacheSaver.broadcast.SAVED");
            saverFilter.addAction("com.samplecorp.lgufirsabsrilkp.AudioCacheSaver.broadcast.CANCELLED");
            saverFilter.addAction("com.samplecorp.lgufirsabsrilkp.AudioCacheSaver.broadcast.ERROR");
            saverFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.saverReceiver = new AudioCacheSaverReceiver();
            this.broadcaster.registerReceiver(this.saverReceiver, saverFilter);
            // Reset to "" so that equals checks against incoming filenames work and no stale name
            // blocks a save.
            this.savingFilename = "";
        }
        if (this.loaderReceiver == null) {
            IntentFilter loaderFilter = new IntentFilter("com.samplecorp.lgufirsabsrilkp.AudioCacheLoader.broadcast.LOADED");
            loaderFilter.addAction("com.samplecorp.lgufirsabsrilkp.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            loaderFilter.addAction("com.samplecorp.lgufirsabsrilkp.AudioCacheLoader.broadcast.CANCELLED");
            loaderFilter.addAction("com.samplecorp.lgufirsabsrilkp.AudioCacheLoader.broadcast.ERROR");
            loaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.loaderReceiver = new AudioCacheLoaderReceiver();
            this.broadcaster.registerReceiver(this.loaderReceiver, loaderFilter);
            this.loadingFilename = "";
        }
        if (this.updaterReceiver == null) {
            IntentFilter updaterFilter = new IntentFilter("com.samplecorp.lgufirsabsrilkp.AudioCacheUpdater.broadcast.SAVED");
            updaterFilter.addAction("com.samplecorp.lgufirsabsrilkp.AudioCacheUpdater.broadcast.CANCELLED");
            updaterFilter.addAction("com.samplecorp.lgufirsabsrilkp.AudioCacheUpdater.broadcast.ERROR");
            updaterFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.updaterReceiver = new AudioCacheUpdaterReceiver();
            this.broadcaster.registerReceiver(this.updaterReceiver, updaterFilter);
        }
    }

    @Override // android.app.Service
    public void onDestroy() {
        if (this.downloaderReceiver != null) {
            this.broadcaster.unregisterReceiver(this.downloaderReceiver);
            this.downloaderReceiver = null;
        }
        if (this.saverReceiver != null) {
            this.broadcaster.unregisterReceiver(this.saverReceiver);
            this.saverReceiver = null;
            this.savingFilename = "";
        }
        if (this.loaderReceiver != null) {
            this.broadcaster.unregisterReceiver(this.loaderReceiver);
            this.loaderReceiver = null;
            this.loadingFilename = "";
        }
        if (this.updaterReceiver != null) {
            this.broadcaster.unregisterReceiver(this.updaterReceiver);
            this.updaterReceiver = null;
        }
        // Starts a save of the current map if it changed since the last save.
        saveCurrentIfChanged();
        if (this.cache != null) {
            // The map stays in the static registry after this instance is gone, so its listeners
            // are detached to stop it calling into a destroyed service.
            this.cache.statusListener = null;
            this.cache.deleteListener = null;
        }
        // With cache null, the guarded delegate methods become no-ops until a new instance runs
        // onCreate.
        this.cache = null;
        super.onDestroy();
    }

    @Override // android.app.Service, android.content.ComponentCallbacks
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override // android.app.Service
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        if (!action.equals("com.samplecorp.lgufirsabsrilkp.AudioCache.action.START")) {
            if (action.equals("com.samplecorp.lgufirsabsrilkp.AudioCache.action.SAVE_CACHE")) {
                String filename = intent.getStringExtra("com.samplecorp.lgufirsabsrilkp.extra.FILENAME");
                if ((filename == null || filename.length() == 0) && this.currentFilename != null && this.currentFilename.length() > 0) {
                    filename = this.currentFilename;
                }
                if (!intent.getBooleanExtra("com.samplecorp.lgufirsabsrilkp.extra.ONLY_IF_CHANGED", false) || isChangedSinceSave()) {
                    saveFile(filename);
                }
            } else if (action.equals("com.samplecorp.lgufirsabsrilkp.AudioCache.action.LOAD_CACHE")) {
                String filename = intent.getStringExtra("com.samplecorp.lgufirsabsrilkp.extra.FILENAME");
                if ((filename == null || filename.length() == 0) && this.currentFilename != null && this.currentFilename.length() > 0) {
                    filename = this.currentFilename;
                }
                loadFile(filename);
            } else if (!action.equals("com.samplecorp.lgufirsabsrilkp.AudioCache.action.SET_ITEM")) {
                if (action.equals("com.samplecorp.lgufirsabsrilkp.AudioCache.action.DOWNLOAD")) {
                    downloadFile(intent.getStringExtra("com.samplecorp.lgufirsabsrilkp.extra.FROM_URI"), intent.getBooleanExtra("com.samplecorp.lgufirsabsrilkp.extra.OVERWRITE", false), intent.getBooleanExtra("com.samplecorp.lgufirsabsrilkp.extra.AUTOPLAY", false), intent.getParcelableExtra("com.samplecorp.lgufirsabsrilkp.extra.AUTOPLAY_INTENT"));
                } else if (action.equals("com.samplecorp.lgufirsabsrilkp.AudioCache.action.DELETE")) {
                    deleteFile(intent.getStringExtra("com.samplecorp.lgufirsabsrilkp.extra.FROM_URI"));
                }
            }
        }
        // START_NOT_STICKY: if the process is killed, the system does not restart the service
        // unless start intents are still waiting to be delivered.
        return START_NOT_STICKY;
    }

    @Override // android.app.Service
    public void onTaskRemoved(Intent intent) {
        super.onTaskRemoved(intent);
    }

    @Override // android.app.Service
    public boolean onUnbind(Intent intent) {
        // Returning true makes the system call onRebind, rather than onBind, when clients bind
        // again later.
        return true;
    }

    /**
     * Handles the downloader's broadcasts. A result belongs to the active map when its
     * AUDIO_CACHE_FILENAME equals currentFilename; otherwise it is handled here only if the active
     * map already contains the key.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override // android.content.BroadcastReceiver
        public void onReceive(Context context, Intent intent) {
            boolean forCurrentCache;
            boolean downloadWasPending;
            String action = intent.getAction();
            String cacheFilename = intent.getStringExtra("com.samplecorp.lgufirsabsrilkp.extra.AUDIO_CACHE_FILENAME");
            boolean errorWasPending = false;
            if (cacheFilename != null && cacheFilename.equals(AudioCacheService.this.currentFilename)) {
                forCurrentCache = true;
            } else {
                forCurrentCache = false;
            }
            // Marks the entry DOWNLOADING, adds it to the pending set, and repeats the event under
            // the service's own DOWNLOADING action with the same URI and path.
            if ("com.samplecorp.lgufirsabsrilkp.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String key = intent.getStringExtra("com.samplecorp.lgufirsabsrilkp.extra.FROM_URI");
                if (key != null && key.length() > 0 && (forCurrentCache || AudioCacheService.this.cache.contains(key))) {
                    String path = intent.getStringExtra("com.samplecorp.lgufirsabsrilkp.extra.TO_PATH");
                    AudioCacheService.this.cache.setState(key, CacheItem.CacheState.DOWNLOADING);
                    AudioCacheService.this.addPendingDownload(key);
                    Intent broadcast = new Intent();
                    broadcast.setAction("com.samplecorp.lgufirsabsrilkp.AudioCache.broadcast.DOWNLOADING");
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra("com.samplecorp.lgufirsabsrilkp.extra.FROM_URI", key);
                    broadcast.putExtra("com.samplecorp.lgufirsabsrilkp.extra.TO_PATH", path);
                    AudioCacheService.this.broadcaster.sendBroadcast(broadcast);
                }
            }
            if ("com.samplecorp.lgufirsabsrilkp.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String key = intent.getStringExtra("com.samplecorp.lgufirsabsrilkp.extra.FROM_URI");
                if (key == null || key.length() <= 0) {
                    return;
                }
                // Setting the cached flag and then the DOWNLOADED state triggers statusListener,
                // which stamps lastUpdateTime so the next release of the counter saves the map.
                if (forCurrentCache || AudioCacheService.this.cache.contains(key)) {
                    String path = intent.getStringExtra("com.samplecorp.lgufirsabsrilkp.extra.TO_PATH");
                    AudioCacheService.this.cache.setCached(key, true);
                    AudioCacheService.this.cache.setState(key, CacheItem.CacheState.DOWNLOADED);
                    // The autoplay intent travels with the download's own extras, so it fires even
                    // though this instance did not create it; a cancelled PendingIntent is
                    // ignored.
                    if (intent.getBooleanExtra("com.samplecorp.lgufirsabsrilkp.extra.AUTOPLAY", false)) {
                        PendingIntent pendingIntent = intent.getParcelableExtra("com.samplecorp.lgufirsabsrilkp.extra.AUTOPLAY_INTENT");
                        if (pendingIntent != null) {
                            try {
                                pendingIntent.send();
                            } catch (PendingIntent.CanceledException unused) {
                            }
                        }
                    }
                    // A download from the active cache file always counts as started by this
                    // service. A download from another file counts only if its key is pending
                    // here; only downloads that count release the foreground counter below.
                    if (!forCurrentCache && !AudioCacheService.this.isPending(key)) {
                        downloadWasPending = false;
                    } else {
                        downloadWasPending = true;
                    }
                    if (AudioCacheService.this.pendingDownloads != null) {
                        AudioCacheService.this.pendingDownloads.remove(key);
                        if (AudioCacheService.this.pendingDownloads.isEmpty()) {
                            AudioCacheService.this.pendingDownloads = null;
                        }
                    }
                    AudioCacheService.this.broadcastDownloaded(key, path);
                    if (downloadWasPending) {
                        AudioCacheService.this.foregroundCount--;
                        if (AudioCacheService.this.foregroundCount <= 0) {
                            AudioCacheService.this.foregroundCount = 0;
                            AudioCacheService.this.saveCurrentIfChanged();
                            AudioCacheService.this.stopForeground(true);
                        }
                    }
                }
                // Results for another cache file still have to be written into that file, so
                // AudioCacheUpdater is started with SET_DOWNLOADED. All the downloader extras are
                // copied, and the cache filename, key and path are added. Its reply arrives in
                // AudioCacheUpdaterReceiver, which handles the pending key.
                if (!forCurrentCache) {
                    String path = intent.getStringExtra("com.samplecorp.lgufirsabsrilkp.extra.TO_PATH");
                    if (key == null || key.isEmpty() || cacheFilename == null || cacheFilename.isEmpty() || path == null || path.isEmpty()) {
                        return;
                    }
                    Intent updaterIntent = new Intent("com.samplecorp.lgufirsabsrilkp.AudioCacheUpdater.action.SET_DOWNLOADED", null, AudioCacheService.this.getApplicationContext(), AudioCacheUpdater.class);
                    if (intent != null) {
                        updaterIntent.putExtras(intent.getExtras());
                    }
                    updaterIntent.putExtra("com.samplecorp.lgufirsabsrilkp.extra.AUDIO_CACHE_FILENAME", cacheFilename);
                    updaterIntent.putExtra("com.samplecorp.lgufirsabsrilkp.extra.KEY", key);
                    updaterIntent.putExtra("com.samplecorp.lgufirsabsrilkp.extra.PATH", path);
                    ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
                    return;
                }
                return;
            }
            // Updates the one shared notification with the target file name and a progress bar.
            if ("com.samplecorp.lgufirsabsrilkp.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String key = intent.getStringExtra("com.samplecorp.lgufirsabsrilkp.extra.FROM_URI");
                if (key == null || key.length() <= 0 || !(forCurrentCache || AudioCacheService.this.cache.contains(key))) {
                    return;
                }
                long progressBytes = intent.getLongExtra("com.samplecorp.lgufirsabsrilkp.extra.PROGRESS_BYTES", 0L);
                long totalBytes = intent.getLongExtra("com.samplecorp.lgufirsabsrilkp.extra.TOTAL_BYTES", 0L);
                String path = intent.getStringExtra("com.samplecorp.lgufirsabsrilkp.extra.TO_PATH");
                String fileName = "";
                if (path != null) {
                    // Keep only the file name after the last '/' or '\'
                    int lastSeparator = path.lastIndexOf('/');
                    if (lastSeparator < 0) {
                        lastSeparator = path.lastIndexOf('\\');
                    }
                    if (lastSeparator >= 0) {
                        path = path.substring(lastSeparator + 1);
                    }
                    fileName = path;
                }
                // With TOTAL_BYTES missing, both values default to 0, and setProgress(0, 0, false)
                // shows no progress bar, only the file name.
                Notification notification = AudioCacheService.this.getNotificationBuilder().setContentText(fileName).setProgress((int) totalBytes, (int) progressBytes, false).build();
                AudioCacheService.this.notificationManager.notify(R.id.audio_download_notification, notification);
                return;
            }
            // The state is always set to CANCELLED. The pending key and foreground counter are
            // released only for the active cache file or a pending key, as in DOWNLOADED.
            if ("com.samplecorp.lgufirsabsrilkp.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("com.samplecorp.lgufirsabsrilkp.extra.FROM_URI");
                if (key == null || key.length() <= 0 || !(forCurrentCache || AudioCacheService.this.cache.contains(key))) {
                    return;
                }
                AudioCacheService.this.cache.setState(key, CacheItem.CacheState.CANCELLED);
                if (forCurrentCache || AudioCacheService.this.isPending(key)) {
                    if (AudioCacheService.this.pendingDownloads != null) {
                        AudioCacheService.this.pendingDownloads.remove(key);
                        if (AudioCacheService.this.pendingDownloads.isEmpty()) {
                            AudioCacheService.this.pendingDownloads = null;
                        }
                    }
                    AudioCacheService.this.foregroundCount--;
                    if (AudioCacheService.this.foregroundCount <= 0) {
                        AudioCacheService.this.foregroundCount = 0;
                        AudioCacheService.this.saveCurrentIfChanged();
                        AudioCacheService.this.stopForeground(true);
                        return;
                    }
                    return;
                }
                return;
            }
            // The state is always set to ERROR and an error broadcast is sent. With no message the
            // plain broadcastError form is used; otherwise a service ERROR broadcast carrying the
            // message is sent.
            if ("com.samplecorp.lgufirsabsrilkp.FileDownloader.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.samplecorp.lgufirsabsrilkp.extra.FROM_URI");
                if (key == null || key.length() <= 0 || !(forCurrentCache || AudioCacheService.this.cache.contains(key))) {
                    return;
                }
                AudioCacheService.this.cache.setState(key, CacheItem.CacheState.ERROR);
                String errorMessage = intent.getStringExtra("com.samplecorp.lgufirsabsrilkp.extra.ERROR_MESSAGE");
                if (errorMessage == null || errorMessage.length() <= 0) {
                    AudioCacheService.this.broadcastError();
                } else {
                    Intent broadcast = new Intent();
                    broadcast.setAction("com.samplecorp.lgufirsabsrilkp.AudioCache.broadcast.ERROR");
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra("com.samplecorp.lgufirsabsrilkp.extra.FILE", errorMessage);
                    AudioCacheService.this.broadcaster.sendBroadcast(broadcast);
                }
                // Same release rule as for DOWNLOADED and CANCELLED: release only for the active
                // cache file or a key pending here.
                if (forCurrentCache || AudioCacheService.this.isPending(key)) {
                    errorWasPending = true;
                }
                if (errorWasPending) {
                    if (AudioCacheService.this.pendingDownloads != null) {
                        AudioCacheService.this.pendingDownloads.remove(key);
                        if (AudioCacheService.this.pendingDownloads.isEmpty()) {
                            AudioCacheService.this.pendingDownloads = null;
                        }
                    }
                    AudioCacheService.this.foregroundCount--;
                    if (AudioCacheService.this.foregroundCount <= 0) {
                        AudioCacheService.this.foregroundCount = 0;
                        AudioCacheService.this.saveCurrentIfChanged();
                        AudioCacheService.this.stopForeground(true);
                    }
                }
            }
        }
    }

    /**
     * Results are accepted only for the name in savingFilename. Every accepted outcome clears
     * savingFilename and then starts a deferred load, if one is set.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override // android.content.BroadcastReceiver
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.samplecorp.lgufirsabsrilkp.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra("com.samplecorp.lgufirsabsrilkp.extra.FILENAME");
                if (filename == null || !filename.equals(AudioCacheService.this.savingFilename)) {
                    return;
                }
                // Stamping the save time makes isChangedSinceSave false until the next status
                // change.
                AudioCacheService.this.lastSaveTime = System.currentTimeMillis();
                Intent broadcast = new Intent();
                broadcast.setAction("com.samplecorp.lgufirsabsrilkp.AudioCache.broadcast.SAVED");
                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                broadcast.putExtra("com.samplecorp.lgufirsabsrilkp.extra.FILENAME", filename);
                AudioCacheService.this.broadcaster.sendBroadcast(broadcast);
                AudioCacheService.this.savingFilename = "";
                if (AudioCacheService.this.pendingLoadFilename != null && AudioCacheService.this.pendingLoadFilename.length() > 0) {
                    AudioCacheService.this.loadFile(AudioCacheService.this.pendingLoadFilename);
                    AudioCacheService.this.pendingLoadFilename = "";
                    return;
                }
                return;
            }
            // A cancelled save leaves lastSaveTime alone, so the map still counts as changed and
            // the next release of the counter tries again.
            if ("com.samplecorp.lgufirsabsrilkp.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.samplecorp.lgufirsabsrilkp.extra.FILENAME");
                if (filename == null || !filename.equals(AudioCacheService.this.savingFilename)) {
                    return;
                }
                AudioCacheService.this.broadcastCancelled(filename);
                AudioCacheService.this.savingFilename = "";
                if (AudioCacheService.this.pendingLoadFilename != null && AudioCacheService.this.pendingLoadFilename.length() > 0) {
                    AudioCacheService.this.loadFile(AudioCacheService.this.pendingLoadFilename);
                    AudioCacheService.this.pendingLoadFilename = "";
                    return;
                }
                return;
            }
            // As with a cancelled save, lastSaveTime is unchanged, so the map stays dirty.
            if ("com.samplecorp.lgufirsabsrilkp.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.samplecorp.lgufirsabsrilkp.extra.FILENAME");
                if (filename == null || !filename.equals(AudioCacheService.this.savingFilename)) {
                    return;
                }
                AudioCacheService.this.broadcastError();
                AudioCacheService.this.savingFilename = "";
                if (AudioCacheService.this.pendingLoadFilename != null && AudioCacheService.this.pendingLoadFilename.length() > 0) {
                    AudioCacheService.this.loadFile(AudioCacheService.this.pendingLoadFilename);
                    AudioCacheService.this.pendingLoadFilename = "";
                }
            }
        }
    }

    /**
     * Handles the loader's broadcasts. A plain LOADED result is applied only to the current cache
     * file, while MERGE_AND_DELETE results fold another cache file into the active one.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override // android.content.BroadcastReceiver
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.samplecorp.lgufirsabsrilkp.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.samplecorp.lgufirsabsrilkp.extra.FILENAME");
                if (filename != null && filename.length() > 0) {
                    // Merge-and-delete of a file other than the current one: the registered map
                    // for that file absorbs the active map and becomes active under
                    // currentFilename. Then the source file is deleted from app storage, flagged
                    // as not found in preferences, and dropped from the registry. For example,
                    // with current "main" and loaded "old", the map for "old" receives main's
                    // entries, is registered as "main", and the file "old" is removed.
                    if (intent.getBooleanExtra("com.samplecorp.lgufirsabsrilkp.extra.MERGE_AND_DELETE", false)) {
                        AudioCacheMap cache = null;
                        if (filename == null || filename.length() <= 0 || filename.equals(AudioCacheService.this.currentFilename)) {
                            cache = null;
                        } else {
                            cache = AudioCacheService.getCache(filename);
                            if (cache != null) {
                                cache.deleteListener = AudioCacheService.this.deleteListener;
                                cache.statusListener = AudioCacheService.this.statusListener;
                                if (cache != AudioCacheService.this.cache && AudioCacheService.this.cache != null) {
                                    cache.mergeFrom(AudioCacheService.this.cache);
                                }
                                AudioCacheService.this.cache = cache;
                                AudioCacheService.putCache(AudioCacheService.this.currentFilename, AudioCacheService.this.cache);
                                // getFileStreamPath resolves the name inside the app's private
                                // files directory.
                                File fileStreamPath = AudioCacheService.this.getFileStreamPath(filename);
                                final String absolutePath = fileStreamPath.getAbsolutePath();
                                if (fileStreamPath.exists()) {
                                    new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                                        @Override // com.brirenex.app.FileDeleteTask.DeleteCallback
                                        public final void onComplete(boolean z) {
                                            // Broadcasts DELETED with the cache filename in the
                                            // FROM_URI slot once the task completes, without
                                            // checking the callback's result.
                                            AudioCacheService.this.broadcastDeleted(filename, absolutePath);
                                        }
                                    }).execute(absolutePath);
                                }
                                AudioCacheService.markNotFound(AudioCacheService.this, filename);
                                if (filename != null && filename.length() > 0 && AudioCacheService.cachesByKey != null) {
                                    AudioCacheService.cachesByKey.remove(filename);
                                }
                            }
                        }
                        // lastUpdateTime is stamped only when a merge took place, so that the
                        // merged map is saved later.
                        if (cache != null) {
                            AudioCacheService.this.lastUpdateTime = System.currentTimeMillis();
                            AudioCacheService.this.broadcastLoaded(filename);
                        }
                        return;
                    }
                    // A load is applied only while its file is still current. switchToFile with
                    // merge adopts the map registered under that name and folds the active map
                    // into it, then lastUpdateTime is stamped and loadingFilename is cleared.
                    if (filename.equals(AudioCacheService.this.currentFilename)) {
                        AudioCacheService.this.switchToFile(filename, true);
                        if (filename.equals(AudioCacheService.this.pendingLoadFilename)) {
                            AudioCacheService.this.pendingLoadFilename = "";
                        }
                        AudioCacheService.this.lastUpdateTime = System.currentTimeMillis();
                        AudioCacheService.this.broadcastLoaded(filename);
                        AudioCacheService.this.loadingFilename = "";
                        return;
                    }
                    return;
                }
                return;
            }
            // A cancel is reported only for the active load, and clearing loadingFilename lets the
            // same name be loaded again.
            if ("com.samplecorp.lgufirsabsrilkp.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.samplecorp.lgufirsabsrilkp.extra.FILENAME");
                if (filename != null && filename.equals(AudioCacheService.this.loadingFilename)) {
                    AudioCacheService.this.broadcastCancelled(filename);
                    AudioCacheService.this.loadingFilename = "";
                    return;
                }
                return;
            }
            if ("com.samplecorp.lgufirsabsrilkp.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filename = intent.getStringExtra("com.samplecorp.lgufirsabsrilkp.extra.FILENAME");
                // For a merge-and-delete load, a missing file is only recorded in preferences,
                // whatever load is running. For a plain load, an error is reported only if it is
                // the active load.
                if (intent.getBooleanExtra("com.samplecorp.lgufirsabsrilkp.extra.MERGE_AND_DELETE", false)) {
                    AudioCacheService.markNotFound(AudioCacheService.this, filename);
                    return;
                } else {
                    if (filename == null || !filename.equals(AudioCacheService.this.loadingFilename)) {
                        return;
                    }
                    AudioCacheService.this.broadcastError();
                    AudioCacheService.this.loadingFilename = "";
                    return;
                }
            }
            // Loader errors from merge-and-delete runs are ignored; for plain loads, only the
            // active load reports an error and is cleared.
            if (!"com.samplecorp.lgufirsabsrilkp.AudioCacheLoader.broadcast.ERROR".equals(action) || intent.getBooleanExtra("com.samplecorp.lgufirsabsrilkp.extra.MERGE_AND_DELETE", false)) {
                return;
            }
            String filename = intent.getStringExtra("com.samplecorp.lgufirsabsrilkp.extra.FILENAME");
            if (filename == null || !filename.equals(AudioCacheService.this.loadingFilename)) {
                return;
            }
            AudioCacheService.this.broadcastError();
            AudioCacheService.this.loadingFilename = "";
        }
    }

    /**
     * Handles replies from AudioCacheUpdater for downloads that belonged to another cache file.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override // android.content.BroadcastReceiver
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.samplecorp.lgufirsabsrilkp.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String key = intent.getStringExtra("com.samplecorp.lgufirsabsrilkp.extra.KEY");
                if (key == null || key.length() <= 0) {
                    return;
                }
                String path = intent.getStringExtra("com.samplecorp.lgufirsabsrilkp.extra.PATH");
                // The autoplay intent arrives among the copied downloader extras and fires here; a
                // cancelled PendingIntent is ignored.
                if (intent.getBooleanExtra("com.samplecorp.lgufirsabsrilkp.extra.AUTOPLAY", false)) {
                    PendingIntent pendingIntent = intent.getParcelableExtra("com.samplecorp.lgufirsabsrilkp.extra.AUTOPLAY_INTENT");
                    if (pendingIntent != null) {
                        try {
                            pendingIntent.send();
                        } catch (PendingIntent.CanceledException unused) {
                        }
                    }
                }
                // A key pending here leaves the set, is broadcast as DOWNLOADED, and releases the
                // foreground counter. A key that is not pending is only broadcast.
                if (AudioCacheService.this.isPending(key)) {
                    if (AudioCacheService.this.pendingDownloads != null) {
                        AudioCacheService.this.pendingDownloads.remove(key);
                        if (AudioCacheService.this.pendingDownloads.isEmpty()) {
                            AudioCacheService.this.pendingDownloads = null;
                        }
                    }
                    AudioCacheService.this.broadcastDownloaded(key, path);
                    AudioCacheService.this.foregroundCount--;
                    if (AudioCacheService.this.foregroundCount <= 0) {
                        AudioCacheService.this.foregroundCount = 0;
                        AudioCacheService.this.saveCurrentIfChanged();
                        AudioCacheService.this.stopForeground(true);
                        return;
                    }
                    return;
                }
                AudioCacheService.this.broadcastDownloaded(key, path);
                return;
            }
            if ("com.samplecorp.lgufirsabsrilkp.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("com.samplecorp.lgufirsabsrilkp.extra.KEY");
                // Cancelled and failed updates matter only for keys pending here; both release the
                // key and the foreground counter without any broadcast.
                if (key == null || key.length() <= 0 || !AudioCacheService.this.isPending(key)) {
                    return;
                }
                if (AudioCacheService.this.pendingDownloads != null) {
                    AudioCacheService.this.pendingDownloads.remove(key);
                    if (AudioCacheService.this.pendingDownloads.isEmpty()) {
                        AudioCacheService.this.pendingDownloads = null;
                    }
                }
                AudioCacheService.this.foregroundCount--;
                if (AudioCacheService.this.foregroundCount <= 0) {
                    AudioCacheService.this.foregroundCount = 0;
                    AudioCacheService.this.saveCurrentIfChanged();
                    AudioCacheService.this.stopForeground(true);
                    return;
                }
                return;
            }
            if ("com.samplecorp.lgufirsabsrilkp.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.samplecorp.lgufirsabsrilkp.extra.KEY");
                if (key == null || key.length() <= 0 || !AudioCacheService.this.isPending(key)) {
                    return;
                }
                if (AudioCacheService.this.pendingDownloads != null) {
                    AudioCacheService.this.pendingDownloads.remove(key);
                    if (AudioCacheService.this.pendingDownloads.isEmpty()) {
                        AudioCacheService.this.pendingDownloads = null;
                    }
                }
                AudioCacheService.this.foregroundCount--;
                if (AudioCacheService.this.foregroundCount <= 0) {
                    AudioCacheService.this.foregroundCount = 0;
                    AudioCacheService.this.saveCurrentIfChanged();
                    AudioCacheService.this.stopForeground(true);
                }
            }
        }
    }
}
