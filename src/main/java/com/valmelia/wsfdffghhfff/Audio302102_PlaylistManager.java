/*
 * Runs playlist jobs one at a time on the IntentService worker thread, choosing the job by intent
 * action: load from a file, expand a loaded playlist from string-array resources, or save to a
 * file. Each job records its progress in a PlaylistStatus held both in a field and in private
 * SharedPreferences, so static helpers such as isLoadingOrExpanding can read it from any context.
 * Results go out as broadcasts in the default category, with the filename, playlist id or status
 * as extras. A playlist that loads or expands successfully is kept in a static field; other code
 * reads it through getLoadedPlaylist, and the save action writes it. ACTION_CANCEL_TASKS is acted
 * on as soon as it arrives rather than waiting in the queue, and it marks the running loader or
 * expander cancelled.
 */
package com.valmelia.wsfdffghhfff;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio302102_PlaylistManager extends IntentService {

    public static final String BROADCAST_PLAYLIST_LOADED = "com.valmelia.wsfdffghhfff.Audio302102.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.valmelia.wsfdffghhfff.Audio302102.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = "com.valmelia.wsfdffghhfff.Audio302102.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED = "com.valmelia.wsfdffghhfff.Audio302102.PlaylistManager.broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_ERROR = "com.valmelia.wsfdffghhfff.Audio302102.PlaylistManager.broadcast.ERROR";
    public static final String ACTION_LOAD_PLAYLIST = "com.valmelia.wsfdffghhfff.Audio302102.PlaylistManager.action.LOAD";
    public static final String ACTION_EXPAND_PLAYLIST = "com.valmelia.wsfdffghhfff.Audio302102.PlaylistManager.action.EXPAND";
    public static final String ACTION_SAVE_PLAYLIST = "com.valmelia.wsfdffghhfff.Audio302102.PlaylistManager.action.SAVE";
    public static final String ACTION_CANCEL_TASKS = "com.valmelia.wsfdffghhfff.Audio302102.PlaylistManager.action.CANCEL";
    public static final String EXTRA_FILENAME = "com.valmelia.wsfdffghhfff.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_PLAYLIST_ID = "com.valmelia.wsfdffghhfff.PlaylistManager.extra.PLAYLIST_ID";
    public static final String EXTRA_STATUS = "com.valmelia.wsfdffghhfff.PlaylistManager.extra.STATUS";
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.valmelia.wsfdffghhfff.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_FILES_RES_ID = "com.valmelia.wsfdffghhfff.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = "com.valmelia.wsfdffghhfff.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.valmelia.wsfdffghhfff.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.valmelia.wsfdffghhfff.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.valmelia.wsfdffghhfff.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    /**
     * One day: 24 × 60 × 60 × 1000 = 86,400,000 ms, which fits in int arithmetic before it is
     * widened to long.
     */
    public final static long DEFAULT_MAX_AGE_MILLISECS = 24 * 60 * 60 * 1000;
    private static final String SP_NAME = "com.valmelia.wsfdffghhfff.Audio302102.PlaylistManager";
    private static final String KEY_PLAYLIST_STATUS = "STATUS";
    /**
     * Static, so the playlist outlives this service instance; it is set only after a successful
     * load or expansion and is read by getLoadedPlaylist and by the save action.
     */
    private static Playlist loadedPlaylist;
    /**
     * Written on the worker thread and read by onStartCommand and onDestroy on the main thread,
     * hence volatile.
     */
    private volatile Playlist.PlaylistExpander expander;
    private volatile Playlist.PlaylistLoader loader;
    /**
     * Set by ACTION_CANCEL_TASKS and never cleared, so it stays true for the rest of this
     * instance's life.
     */
    private volatile boolean cancelled;
    /**
     * In-memory copy of the last status passed to setStatus; it starts as UNKNOWN for each new
     * instance, while the stored preference keeps whatever an earlier instance wrote.
     */
    private volatile PlaylistStatus status;

    public Audio302102_PlaylistManager() {
        // The name is used for the IntentService worker thread.
        super("Audio302102_PlaylistManager");
        status = PlaylistStatus.UNKNOWN;
    }

    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }


    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * These checks read the stored status rather than the field, so they work without a reference
     * to a running instance.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus statusValue = readStatus(context);
        return statusValue == PlaylistStatus.LOADING
                || statusValue == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus statusValue = readStatus(context);
        return statusValue == PlaylistStatus.SAVING
                || statusValue == PlaylistStatus.EXPANDING;
    }

    /**
     * Returns the playlist or null. On null the status shows why: STALE, NOT_FOUND or
     * ERROR_LOADING, or still LOADING if the loader reports failure or cancellation without
     * throwing.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        Playlist result = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            PlaylistStatus badStatus;
            try {
                long now = System.currentTimeMillis();
                loader.open(this, filename);
                if (!loader.hasFailed() && !loader.isCancelled()) {
                    long elapsed = now - loader.timestamp;
                    // A max age of zero or less turns the check off, and a negative elapsed time
                    // (a timestamp in the future) also counts as stale. Example: with max
                    // 86,400,000, a timestamp 90,000,000 ms old gives STALE and null, while one
                    // 1,000 ms old goes on to readPlaylist.
                    if (maxAgeMillisecs > 0 && (elapsed < 0 || elapsed > maxAgeMillisecs)) {
                        setStatus(PlaylistStatus.STALE);
                        return null;
                    }
                    result = loader.readPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                }
                return result;
            } catch (FileNotFoundException e) {
                badStatus = PlaylistStatus.NOT_FOUND;
            } catch (IOException e) {
                e.printStackTrace();
                badStatus = PlaylistStatus.ERROR_LOADING;
            }
            setStatus(badStatus);
        }
        return result;
    }

    /**
     * Returns UNKNOWN when nothing has been stored yet; otherwise it maps the stored enum name
     * back with valueOf.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences sp = context.getSharedPreferences(SP_NAME, MODE_PRIVATE);
        if (sp != null && sp.contains(KEY_PLAYLIST_STATUS)) {
            result = PlaylistStatus.valueOf(sp.getString(
                    KEY_PLAYLIST_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return result;
    }

    static void setLoadedPlaylist(Playlist value) {
        loadedPlaylist = value;
    }

    /**
     * A null playlist, or a null or empty filename, ends in ERROR_SAVING and an error broadcast
     * with the filename, the same outcome as an IOException during save.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) {
                return;
            }
            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                Intent intent = new Intent();
                intent.setAction(BROADCAST_PLAYLIST_SAVED);
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra(EXTRA_FILENAME, filename);
                sendBroadcast(intent);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Updates the field and commits the name to preferences synchronously, so the stored status is
     * already written when any broadcast that follows a call is sent.
     */
    private void setStatus(PlaylistStatus value) {
        status = value;
        SharedPreferences sp = getSharedPreferences(SP_NAME, MODE_PRIVATE);
        if (sp != null) {
            SharedPreferences.Editor editor = sp.edit();
            if (editor != null) {
                editor.putString(KEY_PLAYLIST_STATUS, value.name());
                editor.commit();
            }
        }
    }

    /**
     * Carries the current status name, so callers set the error status first; the filename and
     * playlist id are added only when non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        sendBroadcast(intent);
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // Stop unfinished work, but let a running save complete
        if (status != PlaylistStatus.SAVING && loader != null
                && (loader.isPending() || loader.isRunning())) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Cancellation is handled here on the main thread as soon as it arrives, because queued
        // intents wait until the current onHandleIntent returns. The cancel intent is still passed
        // to super and later reaches onHandleIntent, which matches no branch for it.
        if (intent != null && ACTION_CANCEL_TASKS.equals(intent.getAction())) {
            cancelled = true;
            if (loader != null) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * The IntentService calls this method from the default worker thread with
     * the intent that started the service. When this method returns, IntentService
     * stops the service, as appropriate.
     *
     * @param intent Intent
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            Playlist playlist = null;
            String filename = null;
            final String action = intent.getAction();
            if (ACTION_LOAD_PLAYLIST.equals(action)) {
                // LOADING is stored before the filename is checked, so isLoadingOrExpanding is briefly true
                // even for a request that fails.
                setStatus(PlaylistStatus.LOADING);
                filename = intent.getStringExtra(EXTRA_FILENAME);
                // A missing max-age extra falls back to one day.
                long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
                if (filename != null && !"".equals(filename)) {
                    playlist = loadPlaylist(filename, maxAgeMillisecs);
                    // The double negatives read as: the loader is non-null and cancelled, or the
                    // expander is non-null and cancelled.
                    if (cancelled
                            || !(loader == null || !loader.isCancelled())
                            || !(expander == null || !expander.isCancelled())) {
                        // Cancellation is checked before the result, so a load that completed
                        // still reports CANCELLED_LOADING and the playlist is not published.
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist != null) {
                        if (playlist != null) {
                            Intent broadcast = new Intent();
                            broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            setLoadedPlaylist(playlist);
                            broadcast.putExtra(EXTRA_FILENAME, filename);
                            sendBroadcast(broadcast);
                        }
                    } else {
                        // NOT_LOADED carries the status left by loadPlaylist, so receivers can
                        // tell stale, missing and failed files apart.
                        Intent broadcast = new Intent();
                        broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcast.putExtra(EXTRA_STATUS, status.name());
                        broadcast.putExtra(EXTRA_FILENAME, filename);
                        sendBroadcast(broadcast);
                    }
                } else {
                    // A null or empty filename reports ERROR_LOADING.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND_PLAYLIST.equals(action)) {
                // Expansion works on the playlist published by an earlier load; without one it
                // ends in ERROR_EXPANDING with no id.
                setStatus(PlaylistStatus.EXPANDING);
                final Playlist loaded = getLoadedPlaylist();
                if (loaded != null) {
                    final String playlistId = loaded.id;
                    // Each resource id defaults to 0 when its extra is absent.
                    int filesRid = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesRid = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descRid = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesRid = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename makes the first test true, so the flag alone decides, and
                    // savePlaylist then rejects the null name with ERROR_SAVING. An empty filename
                    // turns saving off.
                    boolean saveAfter = !"".equals(filename)
                            && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    // A cancel that arrived before this point ends the job with
                    // CANCELLED_EXPANDING before any resources are read.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, loaded.id);
                        return;
                    } else if (loaded != null) {
                        final Resources res = getResources();
                        if (res != null) {
                            expander = new Playlist.PlaylistExpander(loaded.id, loaded.name);
                            // Covers a cancel that lands after the check above but before expander
                            // is assigned; onStartCommand only sets the flag in that case, since
                            // expander is still unset.
                            if (cancelled) {
                                expander.cancel();
                            }
                            if (expander != null) {
                                String[] files = res.getStringArray(filesRid);
                                String[] titles = res.getStringArray(titlesRid);
                                String[] descs = res.getStringArray(descRid);
                                String[] trackTypes = res.getStringArray(trackTypesRid);
                                expander.description = loaded.description;

                                Playlist pl = expander.expand(files, titles, descs, trackTypes).build();
                                playlist = pl;
                            }
                        }
                    }
                    // Checked on the expander itself, so a cancel during expand discards the
                    // result even if build returned a playlist.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else {
                        if (playlist != null) {
                            setStatus(PlaylistStatus.EXPANDED);
                            if (playlist != null) {
                                Intent broadcast = new Intent();
                                broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
                                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                                // The expanded playlist replaces the loaded one, so a later save
                                // action writes the expanded version.
                                setLoadedPlaylist(playlist);
                                broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                                sendBroadcast(broadcast);
                            }
                            // Saving runs on this same worker thread after the EXPANDED broadcast,
                            // moving the status on to SAVING and then to SAVED or ERROR_SAVING.
                            if (saveAfter) {
                                savePlaylist(playlist, filename);
                            }
                        } else {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, playlistId);
                        }
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE_PLAYLIST.equals(action)) {
                // savePlaylist sets SAVING again and checks the playlist and filename itself for
                // null and empty values.
                setStatus(PlaylistStatus.SAVING);
                playlist = Audio302102_PlaylistManager.getLoadedPlaylist();
                filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlist, filename);
            }
        }
    }
}
