/*
 * Background playlist service: a load intent reads a stored playlist file and rejects it if older
 * than a maximum age, an expand intent rebuilds the current playlist from four string-array
 * resources, and a save intent writes the current playlist to a file. Intents are handled one at a
 * time on the worker thread, while a cancel intent is caught in onStartCommand on the main thread
 * and stops the live loader or expander through the shared volatile fields. The working playlist
 * is a static field, so it outlives each service instance. Every status change is also written to
 * private SharedPreferences for the static status queries, and each load, expand or save ends with
 * a broadcast in the default category.
 */
package com.valmelia.wsfdffghhfff;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Service that loads, expands and saves playlists.
 */
public class Audio302126_PlaylistManager extends IntentService {
    /**
     * Static so the playlist survives between service instances, since an IntentService stops
     * itself once its queue is empty; read and replaced by the static accessors and by successful
     * load and expand.
     */
    private static Playlist currentPlaylist = null;
    /**
     * In-memory copy of the last status passed to setStatus; volatile because the worker thread
     * writes it and onDestroy reads it on the main thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile Playlist.PlaylistLoader loader = null;
    private volatile Playlist.PlaylistExpander expander = null;
    /**
     * Only ever set to true, by a cancel intent; after that, load and expand intents handled by
     * this instance report cancellation.
     */
    private volatile boolean cancelled = false;

    public static final String BROADCAST_PLAYLIST_LOADED =
        "com.valmelia.wsfdffghhfff.Audio302126.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED =
        "com.valmelia.wsfdffghhfff.Audio302126.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED =
        "com.valmelia.wsfdffghhfff.Audio302126.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED =
        "com.valmelia.wsfdffghhfff.Audio302126.PlaylistManager.broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_ERROR =
        "com.valmelia.wsfdffghhfff.Audio302126.PlaylistManager.broadcast.ERROR";

    /**
     * Extras carried by the broadcasts and the incoming intents; EXTRA_STATUS holds a
     * PlaylistStatus name.
     */
    public static final String EXTRA_STATUS =
        "com.valmelia.wsfdffghhfff.PlaylistManager.extra.STATUS";
    public static final String EXTRA_PLAYLIST_ID =
        "com.valmelia.wsfdffghhfff.PlaylistManager.extra.PLAYLIST_ID";
    public static final String EXTRA_FILENAME =
        "com.valmelia.wsfdffghhfff.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_MAX_AGE_MILLISECS =
        "com.valmelia.wsfdffghhfff.PlaylistManager.extra.MAX_AGE_MILLISECS";
    /**
     * Resource IDs of the string arrays that expand reads; all four default to 0 when absent.
     */
    public static final String EXTRA_FILES_RES_ID =
        "com.valmelia.wsfdffghhfff.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID =
        "com.valmelia.wsfdffghhfff.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID =
        "com.valmelia.wsfdffghhfff.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID =
        "com.valmelia.wsfdffghhfff.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING =
        "com.valmelia.wsfdffghhfff.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    private static final String ACTION_LOAD =
        "com.valmelia.wsfdffghhfff.Audio302126.PlaylistManager.action.LOAD";
    private static final String ACTION_SAVE =
        "com.valmelia.wsfdffghhfff.Audio302126.PlaylistManager.action.SAVE";
    private static final String ACTION_EXPAND =
        "com.valmelia.wsfdffghhfff.Audio302126.PlaylistManager.action.EXPAND";
    private static final String ACTION_CANCEL =
        "com.valmelia.wsfdffghhfff.Audio302126.PlaylistManager.action.CANCEL";

    private static final String PREFS_NAME =
        "com.valmelia.wsfdffghhfff.Audio302126.PlaylistManager";
    private static final String PREFS_STATUS = "STATUS";

    public Audio302126_PlaylistManager() {
        super("Audio302126_PlaylistManager");
    }

    static Playlist getCurrentPlaylist() { return currentPlaylist; }
    static void setCurrentPlaylist(Playlist playlist) { currentPlaylist = playlist; }
    /**
     * Reads the status persisted by setStatus, falling back to UNKNOWN if none was stored yet;
     * valueOf would throw if the stored text were not a constant name, but setStatus only stores
     * name().
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains(PREFS_STATUS)) {
            result = PlaylistStatus.valueOf(
                    prefs.getString(PREFS_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return result;
    }
    /**
     * EXPANDING makes both isLoadingOrExpanding and isSavingOrExpanding true.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }
    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }
    static boolean isExpanding(ContextWrapper context) {
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }


    @Override
    public void onCreate() {
        super.onCreate();
    }

    /**
     * Runs on the main thread as soon as the intent arrives, so a cancel can reach a loader or
     * expander that the worker thread is still running; the cancel intent is still queued via
     * super and ignored in onHandleIntent.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)){
                cancelled = true;
                // Setting the loader state directly is what makes loader.isCancelled() true for
                // the load checks below.
                if (loader != null) loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                if (expander != null) expander.cancel();
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        //Leave the loader alone while a save is running.
        if (status != PlaylistStatus.SAVING) {
            if (loader != null && (loader.isRunning() || loader.isPending()))
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        // Unlike the loader, a pending or running expander is cancelled whatever the status.
        if (expander != null && (expander.isPending() || expander.isRunning()))
            expander.cancel();
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Maximum age defaults to 86,400,000 ms, which is one day.
                long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000);

                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                Playlist playlist = loadPlaylist(filename, maxAge);
                // Checked after loading, so a cancel that arrived during the load discards any
                // result.
                if (cancelled || (loader != null && loader.isCancelled()) ||
                                 (expander != null && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                if (playlist != null) {
                    if (playlist != null) {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The static playlist is replaced before the broadcast, so receivers can
                        // fetch it with getCurrentPlaylist.
                        currentPlaylist = playlist;
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        sendBroadcast(broadcastIntent);
                    }
                } else {
                    // Status here tells why nothing loaded: STALE, NOT_FOUND or ERROR_LOADING from
                    // loadPlaylist, or still LOADING if the loader reported failure without
                    // throwing.
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                    sendBroadcast(broadcastIntent);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Expansion needs a playlist from an earlier load or expand.
                Playlist playlistSource = currentPlaylist;
                if (playlistSource == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                String id = playlistSource.id;

                String expandedFilename;
                int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                expandedFilename = intent.getStringExtra(EXTRA_FILENAME);
                boolean saveAfter = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                // An empty filename turns off save-after-expanding; a null filename does not, so
                // savePlaylist then reports ERROR_SAVING.
                boolean saveAfterExpanding = ("".equals(expandedFilename)) ? false : saveAfter;

                Playlist playlist = null;

                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistSource.id);
                    return;
                } else {
                    if (playlistSource != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            // Stored in the field so a cancel intent can reach it; the second
                            // cancelled check covers a cancel that came in between the first check
                            // and this assignment.
                            expander = new Playlist.PlaylistExpander(playlistSource.id, playlistSource.name);
                            if (cancelled) {
                                expander.cancel();
                            }
                            if (expander != null) {
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);
                                playlist = expander.expand(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                }
                // Cancellation takes precedence, so a playlist built before the cancel is dropped.
                if (expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, id);
                } else if (playlist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    if (playlist != null) {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist = playlist;
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        sendBroadcast(broadcastIntent);
                    }
                    // Saving runs after the EXPANDED broadcast, moving status on to SAVING, then
                    // SAVED or ERROR_SAVING.
                    if (saveAfterExpanding) savePlaylist(playlist, expandedFilename);
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, id);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A null current playlist or a null or empty filename makes savePlaylist report
                // ERROR_SAVING.
                savePlaylist(currentPlaylist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                //Handled in onStartCommand().
            }
        }
    }

    /**
     * Returns the playlist only if the file opens, is not cancelled or failed, and is fresh; every
     * other path returns null with the reason left in status.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist result = null;

        // Kept in the field so onStartCommand and onDestroy can cancel the read.
        loader = new Playlist.PlaylistLoader();

        if (loader != null) {
            try {
                long current = System.currentTimeMillis();
                loader.open(this, filename);

                if (!loader.isCancelled() && !loader.hasFailed()) {
                    // With maxAge 86,400,000 and a file stamped 2 hours ago, age is 7,200,000 and
                    // the file is read; a stamp in the future gives a negative age and counts as
                    // stale, and maxAge of 0 or less turns the check off.
                    long age = current - loader.timestamp;
                    if (maxAge > 0 && (age < 0 || age > maxAge)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        result = loader.readPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    }
                }
            } catch (FileNotFoundException e) {
                // This catch must come before the IOException one, because FileNotFoundException
                // is a subclass and Java rejects an unreachable catch.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return result;

    }

    /**
     * Saves through a loader built from the playlist; wentOk stays false on bad arguments or an
     * IOException, and then one error broadcast is sent.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        boolean wentOk = false;
        if (playlist != null &&
            filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // Replaces the loader field; onDestroy leaves it running while status is SAVING.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null) {
            	try {
                    loader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                    sendBroadcast(broadcastIntent);
                    wentOk = true;
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        if (!wentOk) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * commit() writes synchronously, so once this returns, getStatus in other components already
     * sees the new value.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;

        //Save our state.
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor prefEditor = prefs.edit();
            if (prefEditor != null) {
                prefEditor.putString(PREFS_STATUS, newStatus.name());
                prefEditor.commit();
            }
        }
    }

    /**
     * Reports the current status field, so callers set the status first; filename and playlist ID
     * are attached only when they are non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null)
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null)
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        sendBroadcast(broadcastIntent);
    }
}
