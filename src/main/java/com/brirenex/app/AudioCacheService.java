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

public class AudioCacheService extends Service implements AudioCacheControl {
    private static Map<String, AudioCacheMap> cachesByKey;
    // Number of downloads currently holding the service in the foreground
    private int foregroundCount;
    private AudioCacheControl.StatusListener externalListener;
    private long lastSaveTime;
    private long lastUpdateTime;
    private NotificationCompat.Builder notificationBuilder;
    private NotificationManager notificationManager;
    private Set<String> pendingDownloads;
    private String savingFilename;
    private String loadingFilename;
    LocalBroadcastManager broadcaster;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;

    String currentFilename = "";

    private String pendingLoadFilename = "";
    private AudioCacheMap.DeleteListener deleteListener = new AudioCacheMap.DeleteListener() {
        @Override // com.brirenex.app.AudioCacheMap.DeleteListener
        public final void onDeleteResult(String str, String str2, boolean z) {
            if (z) {
                AudioCacheService.this.broadcastDeleted(str, str2);
            } else {
                AudioCacheService.this.broadcastErrorMessage(str, AudioCacheService.this.getString(R.string.unable_to_delete_file, str2));
            }
        }
    };
    AudioCacheMap cache = new AudioCacheMap(1024, this.deleteListener);
    private StatusListener statusListener = new StatusListener() {
        @Override // com.brirenex.app.AudioCacheControl.StatusListener
        public final void onStatusChanged(String str, CacheItem.CacheState cacheState) {
            AudioCacheService.this.lastUpdateTime = System.currentTimeMillis();
            AudioCacheService audioCacheService = AudioCacheService.this;
            Intent intent = new Intent();
            intent.setAction("com.samplecorp.lgufirsabsrilkp.AudioCache.broadcast.STATUS_CHANGE");
            intent.addCategory("android.intent.category.DEFAULT");
            intent.putExtra("com.samplecorp.lgufirsabsrilkp.extra.STATUS", cacheState.name());
            intent.putExtra("com.samplecorp.lgufirsabsrilkp.extra.FILE", str);
            audioCacheService.broadcaster.sendBroadcast(intent);
            if (AudioCacheService.this.externalListener != null) {
                AudioCacheService.this.externalListener.onStatusChanged(str, cacheState);
            }
        }
    };

    static int defaultCacheSize() {
        return 1024;
    }

    private void showForegroundNotification(Notification notification) {
        foregroundCount++;
        startForeground(R.id.audio_download_notification, notification);
    }

    private void hideForegroundNotification() {
        foregroundCount--;
        if (foregroundCount <= 0) {
            foregroundCount = 0;
            saveCurrentIfChanged();
            stopForeground(true);
        }
    }

    public static void putCache(String str, AudioCacheMap audioCacheMap) {
        if (str != null && str.length() > 0) {
            if (cachesByKey == null) {
                cachesByKey = new ConcurrentHashMap<>();
            }
            if (cachesByKey != null) {
                if (audioCacheMap != null) {
                    cachesByKey.put(str, audioCacheMap);
                    return;
                }
                cachesByKey.remove(str);
            }
        }
    }

    private static void markNotFound(Context context, String str) {
        if (str == null || str.length() <= 0) {
            return;
        }
        SharedPreferences sharedPreferences = context.getSharedPreferences("AudioCacheService", 0);
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putBoolean("notfound_" + str, true);
                editor.apply();
            }
        }
    }

    private void startSaver(String str, AudioCacheMap audioCacheMap) {
        if (str == null || str.length() <= 0 || audioCacheMap == null || str.equals(this.savingFilename)) {
            return;
        }
        Intent intent = new Intent(this, AudioCacheSaver.class);
        putCache(str, audioCacheMap);
        intent.putExtra("com.samplecorp.lgufirsabsrilkp.extra.FILENAME", str);
        this.savingFilename = str;
        ContextCompat.startForegroundService(this, intent);
    }

    public static AudioCacheMap getCache(String str) {
        if (str == null || str.length() <= 0 || cachesByKey == null) {
            return null;
        }
        return cachesByKey.get(str);
    }

    private void saveCurrentIfChanged() {
        if (isChangedSinceSave()) {
            System.currentTimeMillis();
            startSaver(this.currentFilename, this.cache);
        }
    }

    private void broadcastAlreadyInCache(String str, String str2) {
        Intent intent = new Intent();
        intent.setAction("com.samplecorp.lgufirsabsrilkp.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.samplecorp.lgufirsabsrilkp.extra.FROM_URI", str);
        intent.putExtra("com.samplecorp.lgufirsabsrilkp.extra.TO_PATH", str2);
        this.broadcaster.sendBroadcast(intent);
    }

    private boolean isChangedSinceSave() {
        return this.lastUpdateTime > this.lastSaveTime;
    }

    private NotificationCompat.Builder getNotificationBuilder() {
        if (this.notificationBuilder == null) {
            this.notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache").setContentTitle(getString(R.string.status_downloading)).setCategory("service").setSmallIcon(android.R.drawable.stat_sys_download).setTicker("").setOnlyAlertOnce(true).setOngoing(true).setShowWhen(false);
        }
        return this.notificationBuilder;
    }

    private void addPendingDownload(String str) {
        if (this.pendingDownloads == null) {
            this.pendingDownloads = new ArraySet<>();
        }
        this.pendingDownloads.add(str);
    }

    final void saveFile(String str) {
        startSaver(str, this.cache);
    }

    @Override // com.brirenex.app.AudioCacheControl
    public final void setEntryProgress(String str, int i) {
        if (this.cache != null) {
            this.cache.setProgress(str, i);
        }
    }

    @Override // com.brirenex.app.AudioCacheControl
    public final void setEntryProgressState(String str, int i, CacheItem.CacheState cacheState) {
        if (this.cache != null) {
            this.cache.setProgressAndState(str, i, cacheState);
        }
    }

    @Override // com.brirenex.app.AudioCacheControl
    public final void setEntryState(String str, CacheItem.CacheState cacheState) {
        if (this.cache != null) {
            this.cache.setState(str, cacheState);
        }
    }

    final void broadcastDownloaded(String str, String str2) {
        Intent intent = new Intent();
        intent.setAction("com.samplecorp.lgufirsabsrilkp.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.samplecorp.lgufirsabsrilkp.extra.FROM_URI", str);
        intent.putExtra("com.samplecorp.lgufirsabsrilkp.extra.TO_PATH", str2);
        this.broadcaster.sendBroadcast(intent);
    }

    final void switchToFile(String str, boolean z) {
        AudioCacheMap cache = getCache(str);
        if (cache == null) {
            this.cache = new AudioCacheMap(1024, this.deleteListener);
            this.cache.statusListener = this.statusListener;
            putCache(str, this.cache);
            loadFile(str);
        } else {
            cache.deleteListener = this.deleteListener;
            cache.statusListener = this.statusListener;
            if (z && this.cache != null && cache != this.cache) {
                cache.mergeFrom(this.cache);
            }
            this.cache = cache;
        }
        this.currentFilename = str;
    }

    @Override // com.brirenex.app.AudioCacheControl
    public final boolean downloadFile(String str, boolean z, boolean z2, PendingIntent pendingIntent) {
        if (isPending(str)) {
            return true;
        }
        showForegroundNotification(getNotificationBuilder().setContentText("").build());
        if (this.cache != null && str != null && str.length() > 0) {
            if (!z && this.cache.isCached(str)) {
                String strE = this.cache.getPath(str);
                if (new File(strE).exists()) {
                    this.cache.setState(str, CacheItem.CacheState.READY);
                    broadcastAlreadyInCache(str, strE);
                    hideForegroundNotification();
                    return true;
                }
            }
            if (NetworkChecker.isAvailable()) {
                this.cache.setState(str, CacheItem.CacheState.QUEUED);
                new File(this.cache.getDirectory()).mkdirs();
                String strG = this.cache.createFileName(str);
                this.cache.setFileName(str, strG);
                Intent intent = new Intent(this, FileDownloader.class);
                intent.putExtra("com.samplecorp.lgufirsabsrilkp.extra.FROM_URI", str);
                intent.putExtra("com.samplecorp.lgufirsabsrilkp.extra.TO_PATH", this.cache.getPath(str));
                intent.putExtra("com.samplecorp.lgufirsabsrilkp.extra.ACCEPT_HEADER", "audio/*");
                intent.putExtra("com.samplecorp.lgufirsabsrilkp.extra.AUTOPLAY", z2);
                intent.putExtra("com.samplecorp.lgufirsabsrilkp.extra.AUDIO_CACHE_FILENAME", this.currentFilename);
                intent.putExtra("com.samplecorp.lgufirsabsrilkp.extra.TIMESTAMP", System.currentTimeMillis());
                if (pendingIntent != null) {
                    intent.putExtra("com.samplecorp.lgufirsabsrilkp.extra.AUTOPLAY_INTENT", pendingIntent);
                }
                intent.putExtra("com.samplecorp.lgufirsabsrilkp.extra.OVERWRITE", false);
                ArrayList<String> arrayList = new ArrayList<>();
                arrayList.add("text/html");
                intent.putStringArrayListExtra("com.samplecorp.lgufirsabsrilkp.extra.UNACCEPTABLE_MIME_TYPES", arrayList);
                startService(intent);
                addPendingDownload(str);
                return true;
            }
        }
        hideForegroundNotification();
        return false;
    }

    @Override // com.brirenex.app.AudioCacheControl
    public final String getCacheDirectory() {
        return this.cache != null ? this.cache.getDirectory() : "";
    }

    final void loadFile(String str) {
        if (str == null || str.length() <= 0 || str.equals(this.loadingFilename)) {
            return;
        }
        Intent intent = new Intent(this, AudioCacheLoader.class);
        intent.putExtra("com.samplecorp.lgufirsabsrilkp.extra.FILENAME", str);
        this.loadingFilename = str;
        startService(intent);
        if (str.equals(this.pendingLoadFilename)) {
            this.pendingLoadFilename = "";
        }
    }

    final void broadcastDeleted(String str, String str2) {
        Intent intent = new Intent();
        intent.setAction("com.samplecorp.lgufirsabsrilkp.AudioCache.broadcast.DELETED");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.samplecorp.lgufirsabsrilkp.extra.FROM_URI", str);
        intent.putExtra("com.samplecorp.lgufirsabsrilkp.extra.TO_PATH", str2);
        this.broadcaster.sendBroadcast(intent);
    }

    @Override // com.brirenex.app.AudioCacheControl
    public final void setEntryRetained(String str, boolean z) {
        if (this.cache != null) {
            this.cache.setCached(str, z);
        }
    }

    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("com.samplecorp.lgufirsabsrilkp.AudioCache.broadcast.ERROR");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.samplecorp.lgufirsabsrilkp.extra.FILE", "");
        this.broadcaster.sendBroadcast(intent);
    }

    final void broadcastErrorMessage(String str, String str2) {
        Intent intent = new Intent();
        intent.setAction("com.samplecorp.lgufirsabsrilkp.AudioCache.broadcast.ERROR");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.samplecorp.lgufirsabsrilkp.extra.ERROR_MESSAGE", str2);
        intent.putExtra("com.samplecorp.lgufirsabsrilkp.extra.FILE", str);
        this.broadcaster.sendBroadcast(intent);
    }

    final boolean isPending(String str) {
        return this.pendingDownloads != null && str != null && this.pendingDownloads.contains(str);
    }

    @Override // com.brirenex.app.AudioCacheControl
    public final boolean downloadIfMissing(String str) {
        return downloadFile(str, false, false, null);
    }

    @Override // com.brirenex.app.AudioCacheControl
    public final boolean deleteFile(final String str) {
        if (this.cache == null || str == null || str.length() <= 0 || !NetworkChecker.isAvailable() || !this.cache.isCached(str)) {
            return false;
        }
        final String strE = this.cache.getPath(str);
        if (strE != null && strE.length() > 0) {
            if (new File(strE).exists()) {
                new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                    @Override // com.brirenex.app.FileDeleteTask.DeleteCallback
                    public final void onComplete(boolean z) {
                        if (z) {
                            AudioCacheService.this.cache.setCached(str, false);
                            AudioCacheService.this.cache.setState(str, CacheItem.CacheState.READY);
                            AudioCacheService.this.broadcastDeleted(str, strE);
                        } else {
                            AudioCacheService.this.broadcastErrorMessage(str, AudioCacheService.this.getString(R.string.unable_to_delete_file, strE));
                        }
                    }
                }).execute(strE);
            } else {
                this.cache.setCached(str, false);
                this.cache.setState(str, CacheItem.CacheState.READY);
            }
        }
        return true;
    }

    @Override // com.brirenex.app.AudioCacheControl
    public final CacheItem getCacheItem(String str) {
        return this.cache != null ? this.cache.getItem(str) : CacheItem.empty();
    }

    @Override // com.brirenex.app.AudioCacheControl
    public final boolean containsEntry(String str) {
        if (this.cache != null) {
            return this.cache.contains(str);
        }
        return false;
    }

    @Override // com.brirenex.app.AudioCacheControl
    public final boolean isCached(String str) {
        if (this.cache != null) {
            return this.cache.isCached(str);
        }
        return false;
    }

    @Override // com.brirenex.app.AudioCacheControl
    public final String getEntryPath(String str) {
        if (this.cache != null) {
            return this.cache.getPath(str);
        }
        return "";
    }

    @Override // com.brirenex.app.AudioCacheControl
    public final String getEntryName(String str) {
        if (this.cache != null) {
            return this.cache.getName(str);
        }
        return "";
    }

    final void broadcastLoaded(String str) {
        Intent intent = new Intent();
        intent.setAction("com.samplecorp.lgufirsabsrilkp.AudioCache.broadcast.LOADED");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.samplecorp.lgufirsabsrilkp.extra.FILENAME", str);
        this.broadcaster.sendBroadcast(intent);
    }

    final void broadcastCancelled(String str) {
        Intent intent = new Intent();
        intent.setAction("com.samplecorp.lgufirsabsrilkp.AudioCache.broadcast.CANCELLED");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.samplecorp.lgufirsabsrilkp.extra.FILENAME", str);
        this.broadcaster.sendBroadcast(intent);
    }

    @Override // android.app.Service
    public IBinder onBind(Intent intent) {
        return new LocalBinder<>(this);
    }

    @Override // android.app.Service
    public void onCreate() {
        super.onCreate();
        this.broadcaster = LocalBroadcastManager.getInstance(this);
        this.notificationManager = (NotificationManager) getSystemService("notification");
        if (Build.VERSION.SDK_INT >= 26) {
            NotificationChannel notificationChannel = new NotificationChannel("audio_cache", getString(R.string.audio_manager_notification_channel), 2);
            notificationChannel.setLockscreenVisibility(-1);
            notificationChannel.setShowBadge(false);
            notificationChannel.enableLights(false);
            notificationChannel.enableVibration(false);
            this.notificationManager.createNotificationChannel(notificationChannel);
        }
        if (this.cache == null || this.cache == AudioCacheMap.EMPTY) {
            this.cache = new AudioCacheMap(1024, this.deleteListener);
        }
        this.cache.statusListener = this.statusListener;
        if (this.downloaderReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.samplecorp.lgufirsabsrilkp.FileDownloader.broadcast.DOWNLOADED");
            intentFilter.addAction("com.samplecorp.lgufirsabsrilkp.FileDownloader.broadcast.DOWNLOADING");
            intentFilter.addAction("com.samplecorp.lgufirsabsrilkp.FileDownloader.broadcast.PROGRESS");
            intentFilter.addAction("com.samplecorp.lgufirsabsrilkp.FileDownloader.broadcast.CANCELLED");
            intentFilter.addAction("com.samplecorp.lgufirsabsrilkp.FileDownloader.broadcast.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            this.downloaderReceiver = new FileDownloaderReceiver();
            if (this.downloaderReceiver != null) {
                this.broadcaster.registerReceiver(this.downloaderReceiver, intentFilter);
            }
        }
        if (this.saverReceiver == null) {
            IntentFilter intentFilter2 = new IntentFilter("com.samplecorp.lgufirsabsrilkp.AudioCacheSaver.broadcast.SAVED");
            intentFilter2.addAction("com.samplecorp.lgufirsabsrilkp.AudioCacheSaver.broadcast.CANCELLED");
            intentFilter2.addAction("com.samplecorp.lgufirsabsrilkp.AudioCacheSaver.broadcast.ERROR");
            intentFilter2.addCategory("android.intent.category.DEFAULT");
            this.saverReceiver = new AudioCacheSaverReceiver();
            if (this.saverReceiver != null) {
                this.broadcaster.registerReceiver(this.saverReceiver, intentFilter2);
                this.savingFilename = "";
            }
        }
        if (this.loaderReceiver == null) {
            IntentFilter intentFilter3 = new IntentFilter("com.samplecorp.lgufirsabsrilkp.AudioCacheLoader.broadcast.LOADED");
            intentFilter3.addAction("com.samplecorp.lgufirsabsrilkp.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            intentFilter3.addAction("com.samplecorp.lgufirsabsrilkp.AudioCacheLoader.broadcast.CANCELLED");
            intentFilter3.addAction("com.samplecorp.lgufirsabsrilkp.AudioCacheLoader.broadcast.ERROR");
            intentFilter3.addCategory("android.intent.category.DEFAULT");
            this.loaderReceiver = new AudioCacheLoaderReceiver();
            if (this.loaderReceiver != null) {
                this.broadcaster.registerReceiver(this.loaderReceiver, intentFilter3);
                this.loadingFilename = "";
            }
        }
        if (this.updaterReceiver == null) {
            IntentFilter intentFilter4 = new IntentFilter("com.samplecorp.lgufirsabsrilkp.AudioCacheUpdater.broadcast.SAVED");
            intentFilter4.addAction("com.samplecorp.lgufirsabsrilkp.AudioCacheUpdater.broadcast.CANCELLED");
            intentFilter4.addAction("com.samplecorp.lgufirsabsrilkp.AudioCacheUpdater.broadcast.ERROR");
            intentFilter4.addCategory("android.intent.category.DEFAULT");
            this.updaterReceiver = new AudioCacheUpdaterReceiver();
            if (this.updaterReceiver != null) {
                this.broadcaster.registerReceiver(this.updaterReceiver, intentFilter4);
            }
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
        saveCurrentIfChanged();
        if (this.cache != null) {
            this.cache.statusListener = null;
            this.cache.deleteListener = null;
        }
        this.cache = null;
        super.onDestroy();
    }

    @Override // android.app.Service, android.content.ComponentCallbacks
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override // android.app.Service
    public int onStartCommand(Intent intent, int i, int i2) {
        String action = intent.getAction();
        if (!action.equals("com.samplecorp.lgufirsabsrilkp.AudioCache.action.START")) {
            if (action.equals("com.samplecorp.lgufirsabsrilkp.AudioCache.action.SAVE_CACHE")) {
                String stringExtra = intent.getStringExtra("com.samplecorp.lgufirsabsrilkp.extra.FILENAME");
                if ((stringExtra == null || stringExtra.length() == 0) && this.currentFilename != null && this.currentFilename.length() > 0) {
                    stringExtra = this.currentFilename;
                }
                if (!intent.getBooleanExtra("com.samplecorp.lgufirsabsrilkp.extra.ONLY_IF_CHANGED", false) || isChangedSinceSave()) {
                    saveFile(stringExtra);
                }
            } else if (action.equals("com.samplecorp.lgufirsabsrilkp.AudioCache.action.LOAD_CACHE")) {
                String stringExtra2 = intent.getStringExtra("com.samplecorp.lgufirsabsrilkp.extra.FILENAME");
                if ((stringExtra2 == null || stringExtra2.length() == 0) && this.currentFilename != null && this.currentFilename.length() > 0) {
                    stringExtra2 = this.currentFilename;
                }
                loadFile(stringExtra2);
            } else if (!action.equals("com.samplecorp.lgufirsabsrilkp.AudioCache.action.SET_ITEM")) {
                if (action.equals("com.samplecorp.lgufirsabsrilkp.AudioCache.action.DOWNLOAD")) {
                    downloadFile(intent.getStringExtra("com.samplecorp.lgufirsabsrilkp.extra.FROM_URI"), intent.getBooleanExtra("com.samplecorp.lgufirsabsrilkp.extra.OVERWRITE", false), intent.getBooleanExtra("com.samplecorp.lgufirsabsrilkp.extra.AUTOPLAY", false), (PendingIntent) intent.getParcelableExtra("com.samplecorp.lgufirsabsrilkp.extra.AUTOPLAY_INTENT"));
                } else if (action.equals("com.samplecorp.lgufirsabsrilkp.AudioCache.action.DELETE")) {
                    deleteFile(intent.getStringExtra("com.samplecorp.lgufirsabsrilkp.extra.FROM_URI"));
                }
            }
        }
        return 2;
    }

    @Override // android.app.Service
    public void onTaskRemoved(Intent intent) {
        super.onTaskRemoved(intent);
    }

    @Override // android.app.Service
    public boolean onUnbind(Intent intent) {
        return true;
    }

    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override // android.content.BroadcastReceiver
        public void onReceive(Context context, Intent intent) {
            boolean z;
            boolean z2;
            String action = intent.getAction();
            String stringExtra = intent.getStringExtra("com.samplecorp.lgufirsabsrilkp.extra.AUDIO_CACHE_FILENAME");
            boolean z3 = false;
            if (stringExtra != null && stringExtra.equals(AudioCacheService.this.currentFilename)) {
                z = true;
            } else {
                z = false;
            }
            if ("com.samplecorp.lgufirsabsrilkp.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String stringExtra2 = intent.getStringExtra("com.samplecorp.lgufirsabsrilkp.extra.FROM_URI");
                if (stringExtra2 != null && stringExtra2.length() > 0 && (z || AudioCacheService.this.cache.contains(stringExtra2))) {
                    String stringExtra3 = intent.getStringExtra("com.samplecorp.lgufirsabsrilkp.extra.TO_PATH");
                    AudioCacheService.this.cache.setState(stringExtra2, CacheItem.CacheState.DOWNLOADING);
                    AudioCacheService.this.addPendingDownload(stringExtra2);
                    AudioCacheService audioCacheService = AudioCacheService.this;
                    Intent intent2 = new Intent();
                    intent2.setAction("com.samplecorp.lgufirsabsrilkp.AudioCache.broadcast.DOWNLOADING");
                    intent2.addCategory("android.intent.category.DEFAULT");
                    intent2.putExtra("com.samplecorp.lgufirsabsrilkp.extra.FROM_URI", stringExtra2);
                    intent2.putExtra("com.samplecorp.lgufirsabsrilkp.extra.TO_PATH", stringExtra3);
                    audioCacheService.broadcaster.sendBroadcast(intent2);
                }
            }
            if ("com.samplecorp.lgufirsabsrilkp.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String stringExtra4 = intent.getStringExtra("com.samplecorp.lgufirsabsrilkp.extra.FROM_URI");
                if (stringExtra4 == null || stringExtra4.length() <= 0) {
                    return;
                }
                if (z || AudioCacheService.this.cache.contains(stringExtra4)) {
                    String stringExtra5 = intent.getStringExtra("com.samplecorp.lgufirsabsrilkp.extra.TO_PATH");
                    AudioCacheService.this.cache.setCached(stringExtra4, true);
                    AudioCacheService.this.cache.setState(stringExtra4, CacheItem.CacheState.DOWNLOADED);
                    if (intent.getBooleanExtra("com.samplecorp.lgufirsabsrilkp.extra.AUTOPLAY", false)) {
                        PendingIntent pendingIntent = (PendingIntent) intent.getParcelableExtra("com.samplecorp.lgufirsabsrilkp.extra.AUTOPLAY_INTENT");
                        if (pendingIntent != null) {
                            try {
                                pendingIntent.send();
                            } catch (PendingIntent.CanceledException unused) {
                            }
                        }
                    }
                    if (!z && !AudioCacheService.this.isPending(stringExtra4)) {
                        z2 = false;
                    } else {
                        z2 = true;
                    }
                    if (AudioCacheService.this.pendingDownloads != null) {
                        AudioCacheService.this.pendingDownloads.remove(stringExtra4);
                        if (AudioCacheService.this.pendingDownloads.isEmpty()) {
                            AudioCacheService.this.pendingDownloads = null;
                        }
                    }
                    AudioCacheService.this.broadcastDownloaded(stringExtra4, stringExtra5);
                    if (z2) {
                        AudioCacheService.this.foregroundCount--;
                        if (AudioCacheService.this.foregroundCount <= 0) {
                            AudioCacheService.this.foregroundCount = 0;
                            AudioCacheService.this.saveCurrentIfChanged();
                            AudioCacheService.this.stopForeground(true);
                        }
                    }
                }
                if (!z) {
                    String stringExtra6 = intent.getStringExtra("com.samplecorp.lgufirsabsrilkp.extra.TO_PATH");
                    if (stringExtra4 == null || stringExtra4.isEmpty() || stringExtra == null || stringExtra.isEmpty() || stringExtra6 == null || stringExtra6.isEmpty()) {
                        return;
                    }
                    Intent intent3 = new Intent("com.samplecorp.lgufirsabsrilkp.AudioCacheUpdater.action.SET_DOWNLOADED", null, AudioCacheService.this.getApplicationContext(), AudioCacheUpdater.class);
                    if (intent != null) {
                        intent3.putExtras(intent.getExtras());
                    }
                    intent3.putExtra("com.samplecorp.lgufirsabsrilkp.extra.AUDIO_CACHE_FILENAME", stringExtra);
                    intent3.putExtra("com.samplecorp.lgufirsabsrilkp.extra.KEY", stringExtra4);
                    intent3.putExtra("com.samplecorp.lgufirsabsrilkp.extra.PATH", stringExtra6);
                    ContextCompat.startForegroundService(AudioCacheService.this, intent3);
                    return;
                }
                return;
            }
            if ("com.samplecorp.lgufirsabsrilkp.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String stringExtra7 = intent.getStringExtra("com.samplecorp.lgufirsabsrilkp.extra.FROM_URI");
                if (stringExtra7 == null || stringExtra7.length() <= 0 || !(z || AudioCacheService.this.cache.contains(stringExtra7))) {
                    return;
                }
                long longExtra = intent.getLongExtra("com.samplecorp.lgufirsabsrilkp.extra.PROGRESS_BYTES", 0L);
                long longExtra2 = intent.getLongExtra("com.samplecorp.lgufirsabsrilkp.extra.TOTAL_BYTES", 0L);
                String strSubstring = intent.getStringExtra("com.samplecorp.lgufirsabsrilkp.extra.TO_PATH");
                String str = "";
                if (strSubstring != null) {
                    // Keep only the file name after the last '/' or '\'
                    int iLastIndexOf = strSubstring.lastIndexOf(47);
                    if (iLastIndexOf < 0) {
                        iLastIndexOf = strSubstring.lastIndexOf(92);
                    }
                    if (iLastIndexOf >= 0) {
                        strSubstring = strSubstring.substring(iLastIndexOf + 1);
                    }
                    str = strSubstring;
                }
                Notification notificationBuild = AudioCacheService.this.getNotificationBuilder().setContentText(str).setProgress((int) longExtra2, (int) longExtra, false).build();
                AudioCacheService.this.notificationManager.notify(R.id.audio_download_notification, notificationBuild);
                return;
            }
            if ("com.samplecorp.lgufirsabsrilkp.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String stringExtra8 = intent.getStringExtra("com.samplecorp.lgufirsabsrilkp.extra.FROM_URI");
                if (stringExtra8 == null || stringExtra8.length() <= 0 || !(z || AudioCacheService.this.cache.contains(stringExtra8))) {
                    return;
                }
                AudioCacheService.this.cache.setState(stringExtra8, CacheItem.CacheState.CANCELLED);
                if (z || AudioCacheService.this.isPending(stringExtra8)) {
                    if (AudioCacheService.this.pendingDownloads != null) {
                        AudioCacheService.this.pendingDownloads.remove(stringExtra8);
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
            if ("com.samplecorp.lgufirsabsrilkp.FileDownloader.broadcast.ERROR".equals(action)) {
                String stringExtra9 = intent.getStringExtra("com.samplecorp.lgufirsabsrilkp.extra.FROM_URI");
                if (stringExtra9 == null || stringExtra9.length() <= 0 || !(z || AudioCacheService.this.cache.contains(stringExtra9))) {
                    return;
                }
                AudioCacheService.this.cache.setState(stringExtra9, CacheItem.CacheState.ERROR);
                String stringExtra10 = intent.getStringExtra("com.samplecorp.lgufirsabsrilkp.extra.ERROR_MESSAGE");
                if (stringExtra10 == null || stringExtra10.length() <= 0) {
                    AudioCacheService.this.broadcastError();
                } else {
                    AudioCacheService audioCacheService2 = AudioCacheService.this;
                    Intent intent4 = new Intent();
                    intent4.setAction("com.samplecorp.lgufirsabsrilkp.AudioCache.broadcast.ERROR");
                    intent4.addCategory("android.intent.category.DEFAULT");
                    intent4.putExtra("com.samplecorp.lgufirsabsrilkp.extra.FILE", stringExtra10);
                    audioCacheService2.broadcaster.sendBroadcast(intent4);
                }
                if (z || AudioCacheService.this.isPending(stringExtra9)) {
                    z3 = true;
                }
                if (z3) {
                    if (AudioCacheService.this.pendingDownloads != null) {
                        AudioCacheService.this.pendingDownloads.remove(stringExtra9);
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

    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override // android.content.BroadcastReceiver
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.samplecorp.lgufirsabsrilkp.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String stringExtra = intent.getStringExtra("com.samplecorp.lgufirsabsrilkp.extra.FILENAME");
                if (stringExtra == null || !stringExtra.equals(AudioCacheService.this.savingFilename)) {
                    return;
                }
                AudioCacheService.this.lastSaveTime = System.currentTimeMillis();
                AudioCacheService audioCacheService = AudioCacheService.this;
                Intent intent2 = new Intent();
                intent2.setAction("com.samplecorp.lgufirsabsrilkp.AudioCache.broadcast.SAVED");
                intent2.addCategory("android.intent.category.DEFAULT");
                intent2.putExtra("com.samplecorp.lgufirsabsrilkp.extra.FILENAME", stringExtra);
                audioCacheService.broadcaster.sendBroadcast(intent2);
                AudioCacheService.this.savingFilename = "";
                if (AudioCacheService.this.pendingLoadFilename != null && AudioCacheService.this.pendingLoadFilename.length() > 0) {
                    AudioCacheService.this.loadFile(AudioCacheService.this.pendingLoadFilename);
                    AudioCacheService.this.pendingLoadFilename = "";
                    return;
                }
                return;
            }
            if ("com.samplecorp.lgufirsabsrilkp.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String stringExtra2 = intent.getStringExtra("com.samplecorp.lgufirsabsrilkp.extra.FILENAME");
                if (stringExtra2 == null || !stringExtra2.equals(AudioCacheService.this.savingFilename)) {
                    return;
                }
                AudioCacheService.this.broadcastCancelled(stringExtra2);
                AudioCacheService.this.savingFilename = "";
                if (AudioCacheService.this.pendingLoadFilename != null && AudioCacheService.this.pendingLoadFilename.length() > 0) {
                    AudioCacheService.this.loadFile(AudioCacheService.this.pendingLoadFilename);
                    AudioCacheService.this.pendingLoadFilename = "";
                    return;
                }
                return;
            }
            if ("com.samplecorp.lgufirsabsrilkp.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String stringExtra3 = intent.getStringExtra("com.samplecorp.lgufirsabsrilkp.extra.FILENAME");
                if (stringExtra3 == null || !stringExtra3.equals(AudioCacheService.this.savingFilename)) {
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

    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override // android.content.BroadcastReceiver
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.samplecorp.lgufirsabsrilkp.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String stringExtra = intent.getStringExtra("com.samplecorp.lgufirsabsrilkp.extra.FILENAME");
                if (stringExtra != null && stringExtra.length() > 0) {
                    if (intent.getBooleanExtra("com.samplecorp.lgufirsabsrilkp.extra.MERGE_AND_DELETE", false)) {
                        AudioCacheMap cache = null;
                        if (stringExtra == null || stringExtra.length() <= 0 || stringExtra.equals(AudioCacheService.this.currentFilename)) {
                            cache = null;
                        } else {
                            cache = AudioCacheService.getCache(stringExtra);
                            if (cache != null) {
                                cache.deleteListener = AudioCacheService.this.deleteListener;
                                cache.statusListener = AudioCacheService.this.statusListener;
                                if (cache != AudioCacheService.this.cache && AudioCacheService.this.cache != null) {
                                    cache.mergeFrom(AudioCacheService.this.cache);
                                }
                                AudioCacheService.this.cache = cache;
                                AudioCacheService.putCache(AudioCacheService.this.currentFilename, AudioCacheService.this.cache);
                                File fileStreamPath = AudioCacheService.this.getFileStreamPath(stringExtra);
                                final String absolutePath = fileStreamPath.getAbsolutePath();
                                if (fileStreamPath.exists()) {
                                    new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                                        @Override // com.brirenex.app.FileDeleteTask.DeleteCallback
                                        public final void onComplete(boolean z) {
                                            AudioCacheService.this.broadcastDeleted(stringExtra, absolutePath);
                                        }
                                    }).execute(absolutePath);
                                }
                                AudioCacheService.markNotFound(AudioCacheService.this, stringExtra);
                                if (stringExtra != null && stringExtra.length() > 0 && AudioCacheService.cachesByKey != null) {
                                    AudioCacheService.cachesByKey.remove(stringExtra);
                                }
                            }
                        }
                        if (cache != null) {
                            AudioCacheService.this.lastUpdateTime = System.currentTimeMillis();
                            AudioCacheService.this.broadcastLoaded(stringExtra);
                        }
                        return;
                    }
                    if (stringExtra.equals(AudioCacheService.this.currentFilename)) {
                        AudioCacheService.this.switchToFile(stringExtra, true);
                        if (stringExtra.equals(AudioCacheService.this.pendingLoadFilename)) {
                            AudioCacheService.this.pendingLoadFilename = "";
                        }
                        AudioCacheService.this.lastUpdateTime = System.currentTimeMillis();
                        AudioCacheService.this.broadcastLoaded(stringExtra);
                        AudioCacheService.this.loadingFilename = "";
                        return;
                    }
                    return;
                }
                return;
            }
            if ("com.samplecorp.lgufirsabsrilkp.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String stringExtra2 = intent.getStringExtra("com.samplecorp.lgufirsabsrilkp.extra.FILENAME");
                if (stringExtra2 != null && stringExtra2.equals(AudioCacheService.this.loadingFilename)) {
                    AudioCacheService.this.broadcastCancelled(stringExtra2);
                    AudioCacheService.this.loadingFilename = "";
                    return;
                }
                return;
            }
            if ("com.samplecorp.lgufirsabsrilkp.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String stringExtra3 = intent.getStringExtra("com.samplecorp.lgufirsabsrilkp.extra.FILENAME");
                if (intent.getBooleanExtra("com.samplecorp.lgufirsabsrilkp.extra.MERGE_AND_DELETE", false)) {
                    AudioCacheService.markNotFound(AudioCacheService.this, stringExtra3);
                    return;
                } else {
                    if (stringExtra3 == null || !stringExtra3.equals(AudioCacheService.this.loadingFilename)) {
                        return;
                    }
                    AudioCacheService.this.broadcastError();
                    AudioCacheService.this.loadingFilename = "";
                    return;
                }
            }
            if (!"com.samplecorp.lgufirsabsrilkp.AudioCacheLoader.broadcast.ERROR".equals(action) || intent.getBooleanExtra("com.samplecorp.lgufirsabsrilkp.extra.MERGE_AND_DELETE", false)) {
                return;
            }
            String stringExtra4 = intent.getStringExtra("com.samplecorp.lgufirsabsrilkp.extra.FILENAME");
            if (stringExtra4 == null || !stringExtra4.equals(AudioCacheService.this.loadingFilename)) {
                return;
            }
            AudioCacheService.this.broadcastError();
            AudioCacheService.this.loadingFilename = "";
        }
    }

    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override // android.content.BroadcastReceiver
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.samplecorp.lgufirsabsrilkp.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String stringExtra = intent.getStringExtra("com.samplecorp.lgufirsabsrilkp.extra.KEY");
                if (stringExtra == null || stringExtra.length() <= 0) {
                    return;
                }
                String stringExtra2 = intent.getStringExtra("com.samplecorp.lgufirsabsrilkp.extra.PATH");
                if (intent.getBooleanExtra("com.samplecorp.lgufirsabsrilkp.extra.AUTOPLAY", false)) {
                    PendingIntent pendingIntent = (PendingIntent) intent.getParcelableExtra("com.samplecorp.lgufirsabsrilkp.extra.AUTOPLAY_INTENT");
                    if (pendingIntent != null) {
                        try {
                            pendingIntent.send();
                        } catch (PendingIntent.CanceledException unused) {
                        }
                    }
                }
                if (AudioCacheService.this.isPending(stringExtra)) {
                    if (AudioCacheService.this.pendingDownloads != null) {
                        AudioCacheService.this.pendingDownloads.remove(stringExtra);
                        if (AudioCacheService.this.pendingDownloads.isEmpty()) {
                            AudioCacheService.this.pendingDownloads = null;
                        }
                    }
                    AudioCacheService.this.broadcastDownloaded(stringExtra, stringExtra2);
                    AudioCacheService.this.foregroundCount--;
                    if (AudioCacheService.this.foregroundCount <= 0) {
                        AudioCacheService.this.foregroundCount = 0;
                        AudioCacheService.this.saveCurrentIfChanged();
                        AudioCacheService.this.stopForeground(true);
                        return;
                    }
                    return;
                }
                AudioCacheService.this.broadcastDownloaded(stringExtra, stringExtra2);
                return;
            }
            if ("com.samplecorp.lgufirsabsrilkp.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String stringExtra3 = intent.getStringExtra("com.samplecorp.lgufirsabsrilkp.extra.KEY");
                if (stringExtra3 == null || stringExtra3.length() <= 0 || !AudioCacheService.this.isPending(stringExtra3)) {
                    return;
                }
                if (AudioCacheService.this.pendingDownloads != null) {
                    AudioCacheService.this.pendingDownloads.remove(stringExtra3);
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
                String stringExtra4 = intent.getStringExtra("com.samplecorp.lgufirsabsrilkp.extra.KEY");
                if (stringExtra4 == null || stringExtra4.length() <= 0 || !AudioCacheService.this.isPending(stringExtra4)) {
                    return;
                }
                if (AudioCacheService.this.pendingDownloads != null) {
                    AudioCacheService.this.pendingDownloads.remove(stringExtra4);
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
