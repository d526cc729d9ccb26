/*
 * Runs playlist work on an IntentService worker thread: it loads a playlist file, expands the
 * current playlist from string-array resources, or saves the current playlist, and a cancel
 * request stops the work in progress. onHandleIntent dispatches each queued intent by action. It
 * records progress in the status field, which updateStatus also writes to private
 * SharedPreferences so the static readStatus helpers can answer from any context. Each outcome
 * goes out as a broadcast with the default category. The static currentPlaylist is shared state:
 * expansion reads it as its source, a successful load or expansion replaces it, and save writes it
 * out.
 */
package com.valmelia.wsfdffghhfff;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Background task for handling Playlists.
 */
public class Audio302112_PlaylistManager extends IntentService {
    // Actions:
    private static final String ACTION_LOAD = "com.valmelia.wsfdffghhfff.Audio302112.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.valmelia.wsfdffghhfff.Audio302112.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.valmelia.wsfdffghhfff.Audio302112.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.valmelia.wsfdffghhfff.Audio302112.PlaylistManager.action.CANCEL";

    // Extras (also used for broadcasting)
    private static final String EXTRA_FILENAME = "com.valmelia.wsfdffghhfff.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_FILES_RES_ID = "com.valmelia.wsfdffghhfff.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.valmelia.wsfdffghhfff.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.valmelia.wsfdffghhfff.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.valmelia.wsfdffghhfff.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.valmelia.wsfdffghhfff.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.valmelia.wsfdffghhfff.PlaylistManager.extra.MAX_AGE_MILLISECS";
    /**
     * Carries the status enum's name in not-loaded and error broadcasts.
     */
    public static final String EXTRA_STATUS = "com.valmelia.wsfdffghhfff.PlaylistManager.extra.STATUS";
    /**
     * Carries the source playlist id on expand errors and the new playlist's id on a successful
     * expansion.
     */
    public static final String EXTRA_PLAYLIST_ID = "com.valmelia.wsfdffghhfff.PlaylistManager.extra.PLAYLIST_ID";

    // Broadcasts:
    public static final String BROADCAST_PLAYLIST_SAVED = "com.valmelia.wsfdffghhfff.Audio302112.PlaylistManager.broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_PLAYLIST_LOADED = "com.valmelia.wsfdffghhfff.Audio302112.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.valmelia.wsfdffghhfff.Audio302112.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = "com.valmelia.wsfdffghhfff.Audio302112.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_ERROR = "com.valmelia.wsfdffghhfff.Audio302112.PlaylistManager.broadcast.ERROR";

    /**
     * Static, so it outlives any one service instance and is what getCurrentPlaylist returns; the
     * worker replaces it only after a successful, uncancelled load or expansion.
     */
    private static Playlist currentPlaylist;
    /**
     * Last status set by updateStatus, used in broadcast extras and checked in onDestroy;
     * readStatus returns the persisted copy, not this field.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set only by onStartCommand on a cancel request and never reset, so once true every later
     * load or expand handled by this instance is treated as cancelled.
     */
    private volatile boolean cancelled;
    /**
     * The loader most recently created by loadPlaylist or savePlaylist, kept so onStartCommand and
     * onDestroy can mark it CANCELLED from the main thread.
     */
    private volatile Playlist.PlaylistLoader playlistStore;
    /**
     * The expander from the last expand, kept so a cancel request from the main thread can reach
     * it.
     */
    private volatile Playlist.PlaylistExpander playlistExpander;

    public Audio302112_PlaylistManager() {
        // The name is given to the worker thread that runs onHandleIntent.
        super("Audio302112_PlaylistManager");
    }

    /**
     * Get the current playlist
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Returns the read playlist only when the file opened without cancel or failure and is young
     * enough. Otherwise it returns null after recording NOT_FOUND, STALE or ERROR_LOADING, or it
     * leaves status at LOADING if the loader reports cancelled or failed.
     */
    private Playlist loadPlaylist(String sourceFilename, long maxAgeMillisecs) {
        Playlist pl = null;
        playlistStore = new Playlist.PlaylistLoader();
        if (playlistStore != null) {
            try {
                // The time is taken before open, so age is measured from when loading started.
                long now = System.currentTimeMillis();
                playlistStore.open(this, sourceFilename);
                if (!playlistStore.isCancelled() && !playlistStore.hasFailed()) {
                    long playlistAge = now - playlistStore.timestamp;
                    // A maxAgeMillisecs of 0 or less disables the age check. With the default of
                    // 86,400,000 ms, a file stamped one hour earlier has age 3,600,000 and is
                    // fresh. One stamped two days earlier, or later than now (negative age), is
                    // stale and yields null.
                    if (maxAgeMillisecs <= 0 || ((playlistAge >= 0) && (playlistAge <= maxAgeMillisecs))) {
                        // either we're not concerned about the playlist's age, or the playlist is not
                        // too old
                        pl = playlistStore.readPlaylist(this);
                        updateStatus(PlaylistStatus.FRESH);
                    } else {
                        // the playlist is too old.
                        updateStatus(PlaylistStatus.STALE);
                    }
                }
            } catch (FileNotFoundException fnfe) {
                // A missing file is kept apart from other I/O errors, so the not-loaded broadcast
                // can report NOT_FOUND.
                updateStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                updateStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return pl;
    }

    /**
     * Read the current status of the manager. This is OK to use by callers. Do not put an
     * expensive function in here.
     */
    static PlaylistStatus readStatus(final ContextWrapper contextWrapper) {
        // Falls back to UNKNOWN when nothing has been written yet.
        PlaylistStatus returnValue = PlaylistStatus.UNKNOWN;
        // Same preferences file and key that updateStatus writes.
        SharedPreferences prefs = contextWrapper.getSharedPreferences("com.valmelia.wsfdffghhfff.Audio302112.PlaylistManager", MODE_PRIVATE);
        if ((prefs != null) && prefs.contains("STATUS")) {
            // The stored string goes back through valueOf, so it must be a PlaylistStatus constant
            // name, as updateStatus writes it.
            returnValue = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return returnValue;
    }

    /**
     * Lets callers install a playlist for a later EXPAND or SAVE intent to work on.
     */
    static void setCurrentPlaylist(Playlist currentPlaylist) {
        Audio302112_PlaylistManager.currentPlaylist = currentPlaylist;
    }

    /**
     * Writes the playlist through a new loader wrapping it. Success records SAVED and broadcasts
     * PLAYLIST_SAVED with the filename. A null playlist, a null or empty filename, or an
     * IOException falls through to ERROR_SAVING and an error broadcast.
     */
    private void savePlaylist(final Playlist playlist, final String targetFilename) {
        // only save if we have a playlist to save and we have a filename
        if ((playlist != null) && ((targetFilename != null) && (!"".equals(targetFilename)))) {
            updateStatus(PlaylistStatus.SAVING);
            playlistStore = new Playlist.PlaylistLoader(playlist);
            if (playlistStore != null) {
                try {
                    playlistStore.save(this, targetFilename);
                    updateStatus(PlaylistStatus.SAVED);
                    // tell the UI
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra(EXTRA_FILENAME, targetFilename);
                    // Fire it off.
                    sendBroadcast(broadcastIntent);
                    // Returning here skips the shared failure path below.
                    return;
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        updateStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(targetFilename, null);
    }

    /**
     * Sets the in-memory field first, then persists the name with commit. commit writes
     * synchronously on the worker thread, so readStatus sees the new value once this returns.
     */
    private void updateStatus(PlaylistStatus newStatus) {
        status = newStatus;
        SharedPreferences prefs = getSharedPreferences("com.valmelia.wsfdffghhfff.Audio302112.PlaylistManager", MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("STATUS", newStatus.name());
                editor.commit();
            }
        }
    }

    /**
     * Sends BROADCAST_ERROR with the current status name, so callers set the failure status before
     * calling; the filename and playlist id extras are added only when non-null.
     */
    private void broadcastError(final String targetFilename, final String expandedPlaylistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (targetFilename != null) broadcastIntent.putExtra(EXTRA_FILENAME, targetFilename);
        if (expandedPlaylistId != null) broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylistId);
        sendBroadcast(broadcastIntent);
    }

    /**
     * These checks read the persisted status, so they reflect the last status written, even after
     * the service has stopped.
     */
    static boolean isExpanding(final ContextWrapper contextWrapper) {
        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(final ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING) ? true : false;
    }

    static boolean isSavingOrExpanding(final ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING) ? true : false;
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // A loader is left alone while status is SAVING, so a save under way is not marked
        // cancelled; a pending or running load is.
        if ((status != PlaylistStatus.SAVING) && ((playlistStore != null) && (playlistStore.isPending() || playlistStore.isRunning()))) {
            playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if ((playlistExpander != null) && (playlistExpander.isPending() || playlistExpander.isRunning())) {
            playlistExpander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A null intent carries no action and is ignored.
        if (intent == null) return;
        
        final String action = intent.getAction();
        if (ACTION_LOAD.equals(action)) {
            // LOADING is recorded before the filename is checked, so status readers see the
            // service as busy from the start.
            updateStatus(PlaylistStatus.LOADING);
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            // A missing extra defaults to 24 * 3600 * 1000 = 86,400,000 ms, one day; the product
            // fits in an int before it widens to long.
            final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 3600 * 1000);
            if ((filename != null) && (!"".equals(filename))) {
                // Load the playlist
                Playlist pl = loadPlaylist(filename, maxAgeMillisecs);
                // The load counts as cancelled if the service flag, the loader, or an expander
                // left from an earlier expand in this instance reports cancellation. Cancellation
                // wins over a successful read, so pl is then discarded.
                if (!cancelled && !(playlistStore != null ? playlistStore.isCancelled() : false)
                        && !(playlistExpander != null ? playlistExpander.isCancelled() : false)) {
                    if (pl != null) {
                        if (pl != null) {
                            // tell the UI
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = pl;
                            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                            // Fire it off.
                            sendBroadcast(broadcastIntent);
                        }
                    } else {
                        // tell the UI
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // status here is whatever loadPlaylist left: NOT_FOUND, STALE,
                        // ERROR_LOADING, or still LOADING.
                        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        // Fire it off.
                        sendBroadcast(broadcastIntent);
                    }
                } else {
                    updateStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                }
            } else {
                // Reached for a null or empty filename.
                updateStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
            }
        } else if (ACTION_EXPAND.equals(action)) {
            // Expand the playlist
            updateStatus(PlaylistStatus.EXPANDING);

            // Expansion works from a snapshot of the shared playlist; with none set, it fails at
            // once.
            final Playlist sourcePlaylist = currentPlaylist;
            if (sourcePlaylist == null) {
                updateStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }
            String sourcePlaylistId = sourcePlaylist.id;
            Playlist pl = null;
            // Missing resource-id extras default to 0.
            final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
            final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
            final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
            final int typesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            // save if we have a filename to use, and if the caller wants to save.
            boolean save = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

            // A cancel that arrived before this point aborts without creating an expander.
            if (cancelled) {
                pl = null;
                updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, sourcePlaylist.id);
                return;
            } else {
                Resources resources = getResources();
                if (resources != null) {
                    playlistExpander = new Playlist.PlaylistExpander(sourcePlaylist.id, sourcePlaylist.name);
                    // Rechecked after the expander is created. A cancel could arrive between the
                    // first check and this assignment, and onStartCommand would then have found no
                    // expander to cancel.
                    if (cancelled) {
                        playlistExpander.cancel();
                    }
                    if (playlistExpander != null) {
                        // The four arrays go to expand together; how their entries pair up is left
                        // to the expander.
                        String[] files = resources.getStringArray(filesResId);
                        String[] titles = resources.getStringArray(titlesResId);
                        String[] descriptions = resources.getStringArray(descriptionsResId);
                        String[] types = resources.getStringArray(typesResId);
                        Playlist.PlaylistExpander expander = playlistExpander;
                        expander.description = sourcePlaylist.description;
                        expander.author = sourcePlaylist.author;
                        pl = expander.expand(files, titles, descriptions, types).build();
                    }
                }
            }
            // A cancel during expand discards the built playlist and leaves currentPlaylist
            // unchanged.
            if (playlistExpander != null ? playlistExpander.isCancelled() : false) {
                // Cancelled. Ignore the playlist.
                updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, sourcePlaylistId);
                return;
            }
            if (pl != null) {
                updateStatus(PlaylistStatus.EXPANDED);
                // tell the UI
                if (pl != null) {
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // The result replaces the shared playlist before the broadcast, so a receiver
                    // calling getCurrentPlaylist sees it.
                    currentPlaylist = pl;
                    broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, pl.id);
                    // Fire it off.
                    sendBroadcast(broadcastIntent);
                }
                // Saving comes after EXPANDED is broadcast, so it reports separately through
                // PLAYLIST_SAVED or an error.
                if (save) {
                    savePlaylist(pl, filename);
                }
            } else {
                updateStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, sourcePlaylistId);
            }
        } else if (ACTION_SAVE.equals(action)) {
            // SAVING is recorded here and again inside savePlaylist, which also handles a null
            // currentPlaylist or filename.
            updateStatus(PlaylistStatus.SAVING);
            savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
        } else if (ACTION_CANCEL.equals(action)) {
            // cancelling is handled in onStartCommand
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread when the intent is delivered, before it is queued for the
        // worker. A cancel therefore reaches the load or expand already running instead of waiting
        // behind it.
        if ((intent != null) && ACTION_CANCEL.equals(intent.getAction())) {
            // Volatile, so the worker thread sees it at its next check.
            cancelled = true;
            if (playlistStore != null) {
                playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (playlistExpander != null) {
                playlistExpander.cancel();
            }
            // stopSelf ends the service; onDestroy then cancels whatever loader or expander is
            // still pending or running.
            stopSelf();
        }
        // The cancel intent is still passed on and queued; onHandleIntent does nothing for it.
        return super.onStartCommand(intent, flags, startId);
    }
}
