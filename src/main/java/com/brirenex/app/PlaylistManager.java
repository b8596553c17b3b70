/*
 * Runs playlist loading, expansion and saving as queued background work, one request at a time on
 * the IntentService worker thread. Each step records a PlaylistStatus both in a volatile field and
 * in private shared preferences, so other components can poll progress through the static
 * readStatus helpers without an instance. Results go out as local broadcasts, and a successfully
 * loaded or expanded playlist is stored in a static field and also passed to AudioService. Cancel
 * requests are caught in onStartCommand on the main thread, where they set a flag and mark the
 * running file operation or expander as cancelled; the worker checks those markers after loading
 * or expanding.
 */
package com.brirenex.app;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class PlaylistManager extends IntentService
{
    /**
     * Action names share the prefix from getActionPrefix, and onHandleIntent dispatches by
     * comparing against these exact constants.
     */
    public static final String ACTION_LOAD = getActionPrefix() + "action.LOAD";
    public static final String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";
    public static final String ACTION_SAVE = getActionPrefix() + "action.SAVE";
    public static final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";

    public static final String EXTRA_FILENAME = "com.sampleapps.lgufirsabsrilkp.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.sampleapps.lgufirsabsrilkp.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_STATUS = "com.sampleapps.lgufirsabsrilkp.PlaylistManager.extra.STATUS";
    public static final String EXTRA_PLAYLIST_ID = "com.sampleapps.lgufirsabsrilkp.PlaylistManager.extra.PLAYLIST_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.sampleapps.lgufirsabsrilkp.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    public static final String EXTRA_FILES_RES_ID = "com.sampleapps.lgufirsabsrilkp.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = "com.sampleapps.lgufirsabsrilkp.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.sampleapps.lgufirsabsrilkp.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.sampleapps.lgufirsabsrilkp.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    /**
     * The broadcast actions below are this prefix plus a suffix, so receivers must filter on the
     * full names.
     */
    private static final String BROADCAST_ACTION = getActionPrefix() + "broadcast.";
    public static final String BROADCAST_ACTION_PLAYLIST_LOADED = BROADCAST_ACTION + "PLAYLIST_LOADED";
    public static final String BROADCAST_ACTION_PLAYLIST_NOT_LOADED = BROADCAST_ACTION + "PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_ACTION_PLAYLIST_EXPANDED = BROADCAST_ACTION + "PLAYLIST_EXPANDED";
    public static final String BROADCAST_ACTION_PLAYLIST_SAVED = BROADCAST_ACTION + "PLAYLIST_SAVED";
    public static final String BROADCAST_ACTION_ERROR = BROADCAST_ACTION + "ERROR";

    private static final String SHARED_PREFS_NAME = "com.sampleapps.lgufirsabsrilkp.Audioplayer_1578214264_82e712b426.PlaylistManager";
    private static final String SHARED_PREFS_KEY_STATUS = "STATUS";

    /**
     * Volatile because the worker thread creates these objects while onStartCommand and onDestroy,
     * on the main thread, read them to cancel the work in progress.
     */
    private volatile Playlist.PlaylistFile playlistFile;
    private volatile Playlist.PlaylistExpander playlistExpander;
    /**
     * Set only by a cancel request and never cleared, so once true it affects every later request
     * handled by this service instance.
     */
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcastManager;

    /**
     * Mirrors the last status written to shared preferences; broadcastError and the not-loaded
     * broadcast read it to report why a request ended.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Static so the playlist outlives this service instance; getPlaylist and setPlaylist give
     * other classes access, and a successful load or expansion replaces it.
     */
    private static Playlist playlist;

    public PlaylistManager() {
        super(PlaylistManager.class.getSimpleName());
    }

    /**
     * A max age of zero turns off the staleness check in loadPlaylist, so the file is accepted
     * however old it is; without this extra, onHandleIntent would use one day.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns the parsed playlist, or null when the load is cancelled, fails, finds no file, hits
     * an I/O error or finds the file too old. Only the success, stale, missing and I/O paths set a
     * status here; after a cancel or a FAILED state the caller's status is left as it was.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {

        Playlist playlist = null;

        playlistFile = new Playlist.PlaylistFile();

        try {
            long loadingStartTimeMillisecs = System.currentTimeMillis();
            playlistFile.load(this, filename);
            if (playlistFile.isCancelled() || playlistFile.state == Playlist.PlaylistFile.PlaylistFileState.FAILED) {
                // cancelled or failed: nothing to return
            } else {
                // Age is measured from when loading began. Example: with a one day limit of
                // 86,400,000 ms and a file stamped 90,000,000 ms before the start, the age exceeds
                // the limit and the playlist is reported STALE and discarded; a timestamp later
                // than the start gives a negative age and is also treated as stale.
                long ageMillisecs = loadingStartTimeMillisecs - playlistFile.timestampMillis;
                if (maxAgeMillisecs > 0 && (ageMillisecs < 0 || ageMillisecs > maxAgeMillisecs)) {
                    // file too old
                    setStatus(PlaylistStatus.STALE);
                } else {
                    playlist = new Playlist(playlistFile, this);
                    setStatus(PlaylistStatus.FRESH);
                    // tell AudioService
                    AudioService.onPlaylistLoaded(playlist);
                }
            }
        } catch (FileNotFoundException ex) {
            // FileNotFoundException is caught before its superclass IOException, so a missing file
            // gets its own NOT_FOUND status instead of ERROR_LOADING.
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException ex) {
            ex.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return playlist;
    }

    /**
     * Reads the persisted status so callers on other threads, or after this service has stopped,
     * can see the last state; with no stored value it returns UNKNOWN. The stored string must be a
     * PlaylistStatus constant name, because Enum.valueOf throws otherwise.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPrefs = context.getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE);
        if (sharedPrefs != null) {
            if (sharedPrefs.contains(SHARED_PREFS_KEY_STATUS)) {
                status = PlaylistStatus.valueOf(sharedPrefs.getString(SHARED_PREFS_KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
            }
        }
        return status;
    }

    public static String getActionPrefix() {
        return "com.sampleapps.lgufirsabsrilkp.Audioplayer_1578214264_82e712b426.PlaylistManager.";
    }

    /**
     * Lets other classes replace the shared playlist, which a later SAVE or EXPAND request then
     * works on.
     */
    static void setPlaylist(Playlist thePlaylist) {
        playlist = thePlaylist;
    }

    /**
     * Needs a non-null playlist and a non-empty filename; otherwise, or if writing throws, it sets
     * ERROR_SAVING and broadcasts an error with the filename. On success it returns early after
     * the SAVED status and the saved broadcast, so the error steps at the end run only on failure.
     */
    private void savePlaylist(Playlist playlist, String filename) {

        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // Keeping the new file object in playlistFile lets a cancel request reach it, though
            // onDestroy leaves it alone while the status is SAVING.
            playlistFile = new Playlist.PlaylistFile(playlist);
            try {
                playlistFile.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
                return;
            } catch (IOException ex) {
                ex.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Every status change is written through to shared preferences, so the volatile field and the
     * stored value stay in step.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        saveStatus(SHARED_PREFS_KEY_STATUS, status);
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(PlaylistManager.BROADCAST_ACTION_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(PlaylistManager.EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    private void saveStatus(String key, PlaylistStatus status) {
        SharedPreferences sharedPrefs = this.getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE);
        if (sharedPrefs != null) {
            SharedPreferences.Editor editor = sharedPrefs.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                // commit writes synchronously, so a readStatus call made right after setStatus
                // returns sees the new value.
                editor.commit();
            }
        }
    }

    /**
     * The status extra comes from the current field, so callers set the failing status before
     * calling this.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(PlaylistManager.BROADCAST_ACTION_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(PlaylistManager.EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(PlaylistManager.EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(PlaylistManager.EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    static Playlist getPlaylist() {
        return playlist;
    }

    /**
     * These three checks read shared preferences rather than the field, so they work from any
     * context without an instance of this service.
     */
    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Every broadcast helper depends on this manager, so it must be set here before any intent
        // is handled.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // cancel any playlist file operation that is still in progress
        if (status != PlaylistStatus.SAVING) {
            // The outer check skips this while SAVING, so a save under way is not marked
            // cancelled; only a PENDING or RUNNING file is switched to CANCELLED, leaving finished
            // states intact.
            if (playlistFile != null && (playlistFile.state == Playlist.PlaylistFile.PlaylistFileState.PENDING ||
                    playlistFile.state == Playlist.PlaylistFile.PlaylistFileState.RUNNING)) {
                playlistFile.state = Playlist.PlaylistFile.PlaylistFileState.CANCELLED;
            }
        }
        // cancel the expansion as well, if still running
        if (playlistExpander != null && (playlistExpander.state == Playlist.PlaylistExpander.PlaylistExpanderState.PENDING ||
                playlistExpander.state == Playlist.PlaylistExpander.PlaylistExpanderState.RUNNING)) {
            playlistExpander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            // LOAD sets LOADING first, so pollers see the request even before the filename is
            // checked; a null or empty filename ends with ERROR_LOADING.
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Defaults to one day when the sender gives no age limit; createLoadIntent always
                // passes zero, which disables the check.
                final long maxPlaylistAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
                if (filename != null && !"".equals(filename)) {
                    Playlist playlist = loadPlaylist(filename, maxPlaylistAgeMillisecs);
                    // Cancellation is checked after loading returns: the global flag, a cancelled
                    // file or a cancelled expander each turn the result into CANCELLED_LOADING,
                    // even if a playlist was parsed.
                    if (cancelled || (playlistFile != null && playlistFile.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else {
                        if (playlist != null) {
                            // playlist loaded successfully
                            Intent broadCastIntent = new Intent();
                            broadCastIntent.setAction(PlaylistManager.BROADCAST_ACTION_PLAYLIST_LOADED);
                            broadCastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The static playlist is replaced before the broadcast goes out, so
                            // receivers calling getPlaylist already see the new one.
                            PlaylistManager.playlist = playlist;
                            broadCastIntent.putExtra(PlaylistManager.EXTRA_FILENAME, filename);
                            broadCastIntent.putExtra(PlaylistManager.EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(broadCastIntent);
                        } else {
                            // could not load playlist
                            Intent broadCastIntent = new Intent();
                            broadCastIntent.setAction(PlaylistManager.BROADCAST_ACTION_PLAYLIST_NOT_LOADED);
                            broadCastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The status extra tells receivers whether the file was missing, stale
                            // or unreadable.
                            broadCastIntent.putExtra(PlaylistManager.EXTRA_STATUS, status.name());
                            broadCastIntent.putExtra(PlaylistManager.EXTRA_FILENAME, filename);
                            broadcastManager.sendBroadcast(broadCastIntent);
                        }
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                // EXPAND works on a local copy of the static playlist, so a playlist swapped in by
                // setPlaylist midway does not change this run.
                setStatus(PlaylistStatus.EXPANDING);
                Playlist tempPlaylist = playlist;
                if (tempPlaylist != null) {
                    String playlistId = tempPlaylist.id;
                    // Each array resource id defaults to 0 when absent; all four arrays are passed
                    // to the expander together.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String savedPlaylistFilename = intent.getStringExtra(EXTRA_FILENAME);
                    // The save happens only when the flag is set and the filename is not empty; a
                    // missing filename passes this test and is then rejected by savePlaylist with
                    // ERROR_SAVING.
                    boolean saveExpandedPlaylist = (("".equals(savedPlaylistFilename) == false) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
                    Playlist expandedPlaylist = null;
                    // If a cancel arrived before this point, no expansion is tried, and the checks
                    // below report nothing more because expandedPlaylist stays null and cancelled
                    // is true.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, tempPlaylist.id);
                    } else {
                        Resources res = this.getResources();
                        if (res != null) {
                            // Stored in the field before expanding so a cancel request from
                            // onStartCommand can reach it.
                            playlistExpander = new Playlist.PlaylistExpander(tempPlaylist.id, tempPlaylist.name);
                            String[] trackFiles = res.getStringArray(filesResId);
                            String[] trackTitles = res.getStringArray(titlesResId);
                            String[] trackDescriptions = res.getStringArray(descriptionsResId);
                            String[] trackTypes = res.getStringArray(trackTypesResId);
                            playlistExpander.title = tempPlaylist.title;
                            playlistExpander.description = tempPlaylist.description;
                            playlistExpander.category = tempPlaylist.category;
                            playlistExpander.language = tempPlaylist.language;
                            expandedPlaylist = playlistExpander.expand(trackFiles, trackTitles, trackDescriptions, trackTypes).toPlaylist();
                        }
                    }

                    // Order matters here: a cancel seen only by the expander is reported first,
                    // then a result is published, and an error is reported only while the global
                    // flag is unset. Example: an expander cancelled alone gives
                    // CANCELLED_EXPANDING, a finished expander with a result gives EXPANDED, and
                    // no result without any cancel gives ERROR_EXPANDING.
                    if (!cancelled && playlistExpander != null && playlistExpander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // tell AudioService
                        AudioService.onPlaylistExpanded(expandedPlaylist);
                        Intent broadCastIntent = new Intent();
                        broadCastIntent.setAction(PlaylistManager.BROADCAST_ACTION_PLAYLIST_EXPANDED);
                        broadCastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Replaced before the broadcast, as in LOAD, so receivers read the
                        // expanded playlist from getPlaylist.
                        PlaylistManager.playlist = expandedPlaylist;
                        broadCastIntent.putExtra(PlaylistManager.EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                        broadcastManager.sendBroadcast(broadCastIntent);

                        // Saving runs after the expanded broadcast, so receivers get EXPANDED
                        // first and then either the saved broadcast or an error.
                        if (saveExpandedPlaylist) {
                            savePlaylist(expandedPlaylist, savedPlaylistFilename);
                        }
                    } else if (!cancelled) {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    // No playlist has been loaded or set, so there is nothing to expand and the
                    // error carries no id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // SAVING is set here before savePlaylist sets it again, so onDestroy already
                // spares the file operation; the save works on whatever static playlist is
                // current.
                setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // This runs on the main thread as soon as the request arrives, unlike onHandleIntent,
        // which waits for earlier requests, so a cancel can reach work already in progress. The
        // cancel intent is still handed to super and later reaches onHandleIntent, where it does
        // nothing.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            // save a flag so we know we were cancelled
            cancelled = true;
            if (playlistFile != null) {
                playlistFile.state = Playlist.PlaylistFile.PlaylistFileState.CANCELLED;
            }
            if (playlistExpander != null) {
                playlistExpander.cancel();
            }
            // stopSelf asks the service to stop; its onDestroy then cancels any file operation or
            // expansion still pending or running.
            stopSelf();
        }

        return super.onStartCommand(intent, flags, startId);
    }
}
