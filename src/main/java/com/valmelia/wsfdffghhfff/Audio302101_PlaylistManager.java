/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome through broadcasts that carry the filename, playlist id or status name.
 * onHandleIntent dispatches on the intent action. Loading goes through loadPlaylist, expanding
 * rebuilds the static current playlist from four string-array resources, and saving goes through
 * savePlaylist. Each step records its PlaylistStatus in the volatile field and in private shared
 * preferences through writeStatus, so the static readStatus helpers can report progress to other
 * components. A cancel request is caught in onStartCommand on the main thread before it is queued,
 * and it flags the loader and expander that the worker thread checks after each phase.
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
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audio302101_PlaylistManager extends IntentService {
    /**
     * Shared preferences file that holds the last status written by writeStatus under STATUS_KEY;
     * readStatus reads the same file.
     */
    private static final String STATE_PREFS_NAME = "com.valmelia.wsfdffghhfff.Audio302101.PlaylistManager";
    private static final String STATUS_KEY = "STATUS";
    private static final String ACTION_LOAD_PLAYLIST = "com.valmelia.wsfdffghhfff.Audio302101.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND_PLAYLIST = "com.valmelia.wsfdffghhfff.Audio302101.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE_PLAYLIST = "com.valmelia.wsfdffghhfff.Audio302101.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL_LOAD = "com.valmelia.wsfdffghhfff.Audio302101.PlaylistManager.action.CANCEL";
    private static final String EXTRA_FILENAME = "com.valmelia.wsfdffghhfff.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_STATUS = "com.valmelia.wsfdffghhfff.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = "com.valmelia.wsfdffghhfff.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.valmelia.wsfdffghhfff.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID = "com.valmelia.wsfdffghhfff.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.valmelia.wsfdffghhfff.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.valmelia.wsfdffghhfff.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.valmelia.wsfdffghhfff.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.valmelia.wsfdffghhfff.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    /**
     * Default freshness limit for a loaded playlist: 24 × 60 × 60 × 1000 = 86400000 ms, one day.
     */
    private static final long DEFAULT_MAX_AGE_MILLISECS = 86400000L;
    private static final String PLAYLIST_LOADED_ACTION = "com.valmelia.wsfdffghhfff.Audio302101.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String PLAYLIST_NOT_LOADED_ACTION = "com.valmelia.wsfdffghhfff.Audio302101.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String PLAYLIST_EXPANDED_ACTION = "com.valmelia.wsfdffghhfff.Audio302101.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String PLAYLIST_SAVED_ACTION = "com.valmelia.wsfdffghhfff.Audio302101.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String ERROR_ACTION = "com.valmelia.wsfdffghhfff.Audio302101.PlaylistManager.broadcast.ERROR";

    /**
     * Written by the worker thread in writeStatus and read in onDestroy on the main thread, hence
     * volatile.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set on the main thread by a cancel request and checked by the worker between phases; nothing
     * resets it, so it stays true for the rest of this service instance.
     */
    private volatile boolean cancelled;
    /**
     * Replaced by each load and each save, so onDestroy and the cancel path act on whichever
     * loader was created last.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Static, so the playlist outlives this service instance; it is set after a successful load or
     * expand, and read by expand and save.
     */
    private static Playlist currentPlaylist;

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Returns UNKNOWN when no status has been written yet; otherwise converts the stored name back
     * with valueOf, which throws IllegalArgumentException if the name matches no PlaylistStatus
     * constant.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(STATE_PREFS_NAME, Context.MODE_PRIVATE);

        if (prefs != null) {

            if (prefs.contains(STATUS_KEY)) {
                String statusName = prefs.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name());
                status = PlaylistStatus.valueOf(statusName);
            }
        }

        return status;
    }

    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    public Audio302101_PlaylistManager() {
        super("Audio302101_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // While the status is SAVING, the loader is the one created by savePlaylist, so it is not
        // marked cancelled; otherwise a running or pending load is stopped by setting its state
        // directly.
        if (status != PlaylistStatus.SAVING) {

            if (loader != null && (loader.isRunning() || loader.isPending())) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED; // cancel the loader
            }
        }

        // The expander is cancelled whatever the status is.
        if (expander != null && (expander.isRunning() || expander.isPending())) {
            expander.cancel(); // cancel the expander
        }

        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        if (intent != null) {
            String action = intent.getAction();

            // onStartCommand runs on the main thread before the intent is queued, so a cancel
            // takes effect while a worker request is still running; the cancel intent is still
            // passed to super and later reaches onHandleIntent, where it does nothing.
            if (ACTION_CANCEL_LOAD.equals(action)) {
                cancelled = true;
                if (loader != null) loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED; // cancel the loader
                if (expander != null) expander.cancel(); // cancel the expander
                // stopSelf leads to onDestroy, which cancels the loader and expander again if they
                // are still running or pending.
                stopSelf();
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Playlist playlist;

        if (intent != null) {
            final String action = intent.getAction();

            if (ACTION_LOAD_PLAYLIST.equals(action)) {
                // The status is written before the filename is checked, so a missing filename
                // moves LOADING straight to ERROR_LOADING.
                writeStatus(PlaylistStatus.LOADING);
                // Get parameters
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // An absent extra means a one-day limit; a value of zero or less turns off the age
                // check in loadPlaylist.
                long maxAgeMilliSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                        DEFAULT_MAX_AGE_MILLISECS);

                if (filename == null || "".equals(filename)) {
                    writeStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                // Try to load the playlist
                playlist = loadPlaylist(filename, maxAgeMilliSecs);

                // Checked after loading because the cancel flag can be set on the main thread
                // while loadPlaylist runs; a cancelled load never replaces currentPlaylist.
                if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                    writeStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return; // cancelled
                }

                if (playlist != null) {

                    if (playlist != null) { // loaded so broadcast a playlist loaded message
                        final Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(PLAYLIST_LOADED_ACTION);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The current playlist is replaced only here and after a successful
                        // expand, so a stale or failed load keeps the previous one.
                        currentPlaylist = playlist;  // Save current playlist
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        sendBroadcast(broadcastIntent); // broadcast the message
                    }

                } else {  // unable to load the playlist, send back status and filename
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(PLAYLIST_NOT_LOADED_ACTION);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // The status sent is whatever loadPlaylist last wrote, such as STALE,
                    // NOT_FOUND or ERROR_LOADING, so receivers can tell a stale file from a
                    // missing one.
                    broadcastIntent.putExtra(
                            EXTRA_STATUS, status.name());
                    broadcastIntent.putExtra(EXTRA_FILENAME,
                            filename);

                    sendBroadcast(broadcastIntent);

                }

            } else if (ACTION_EXPAND_PLAYLIST.equals(action)) {

                writeStatus(PlaylistStatus.EXPANDING);
                // Expanding works on the playlist from the last load or expand; with none, the
                // outer else branch reports ERROR_EXPANDING without a playlist id.
                playlist = currentPlaylist;
                String playlistId = null;

                if (playlist != null) {
                    // Expand the current playlist
                    playlistId = playlist.id;

                    // Get the id's of the arrays used to build a new playList (we will use the current playlist for a
                    // lot of it)
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    // Each resource id defaults to 0 when the extra is absent; getStringArray
                    // below needs a valid array id for all four.
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // Saving after expanding needs both the flag and a filename that is not empty;
                    // a null filename passes this check and is then rejected in savePlaylist with
                    // ERROR_SAVING.
                    boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);


                    if (cancelled) {
                        playlist = null;
                        writeStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                        return; // cancelled
                    } else if (playlist != null) {
                        // Source playlist to expand; the result replaces it only if expanding succeeds
                        Playlist source = playlist;
                        // Cleared so that any path that does not finish the build leaves playlist
                        // null and falls into the ERROR_EXPANDING branch.
                        playlist = null;
                        Resources res = this.getResources();

                        if (res != null) {
                            // Create the playlist expander
                            expander = new Playlist.PlaylistExpander(source.id, source.name);
                            if (cancelled) {
                                expander.cancel();
                            }

                            if (expander != null) {
                                String[] files = res.getStringArray(filesResId);
                                String[] titles = res.getStringArray(titlesResId);
                                String[] descriptions = res.getStringArray(descriptionsResId);
                                String[] trackTypes = res.getStringArray(trackTypesResId);

                                // Build the expanded playlist
                                playlist = expander.expand(files, titles, descriptions, trackTypes).build();
                            }

                        }
                    } else {
                        playlist = null;
                    }

                    // Even when expand returned a playlist, a cancelled expander causes the result
                    // to be dropped, and currentPlaylist keeps its old value.
                    if (expander != null && expander.isCancelled()) {
                        writeStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                        return; // cancelled
                    }

                    if (playlist != null) {
                        writeStatus(PlaylistStatus.EXPANDED);

                        if (playlist != null) { // expanded so broadcast a playlist expanded message
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(PLAYLIST_EXPANDED_ACTION);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Updated before the optional save so that a later save request writes
                            // the expanded version.
                            currentPlaylist = playlist;
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            sendBroadcast(broadcastIntent); // broadcast the message
                        }

                        // Saving runs on this same worker thread, so the status moves through
                        // EXPANDED, SAVING, then SAVED or ERROR_SAVING, and a second broadcast
                        // follows the expanded one.
                        if (saveAfterExpanding) {
                            savePlaylist(playlist, filename);
                        }


                    } else {
                        writeStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }


                } else {
                    writeStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }


            } else if (ACTION_SAVE_PLAYLIST.equals(action)) {
                writeStatus(PlaylistStatus.SAVING);
                // Saves whatever currentPlaylist holds; if nothing has been loaded or expanded it
                // is null, and savePlaylist reports ERROR_SAVING.
                playlist = currentPlaylist;
                String filename = intent.getStringExtra(EXTRA_FILENAME);

                savePlaylist(playlist, filename);


            } else if (ACTION_CANCEL_LOAD.equals((action))) {
                ; // NOP, cancelling is handled in onStartCommand
            }
        }

    }

    /**
     * Returns null for a stale, missing, unreadable, failed or cancelled file, and leaves the
     * reason in status; after a cancel or failure reported by open, no status is written and it
     * stays LOADING.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMilliSecs) {

        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();

        if (loader != null) {

            try {
                // now is taken before open, so the time spent opening is not counted in the file's
                // age.
                long now = System.currentTimeMillis();
                loader.open(this, filename);
                if (loader.isCancelled() || loader.hasFailed()) return playlist;
                long age = now - loader.timestamp;

                // A negative age means the loader's timestamp is in the future, which is also
                // treated as stale. Example: with a limit of 86400000 and a timestamp 90000000 ms
                // before now, age is 90000000, so the status becomes STALE.
                if (maxAgeMilliSecs > 0 && (age < 0 || age > maxAgeMilliSecs)) {
                    writeStatus(PlaylistStatus.STALE);
                    return null;
                }

                playlist = loader.readPlaylist(this);
                writeStatus(PlaylistStatus.FRESH);

            } catch (FileNotFoundException ex) {
                // FileNotFoundException must be caught before IOException because it is a
                // subclass; in the other order the second catch would be unreachable and would not
                // compile.
                writeStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ex) {
                ex.printStackTrace();
                writeStatus(PlaylistStatus.ERROR_LOADING);
            }

        }

        return playlist;

    }

    /**
     * Returns true only after the file is written and PLAYLIST_SAVED is broadcast; a null
     * playlist, a null or empty filename, or an IOException writes ERROR_SAVING and sends an error
     * broadcast.
     */
    private boolean savePlaylist(Playlist playlist, String filename) {

        if (playlist == null || filename == null || "".equals(filename)) {
            writeStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return false;
        }

        writeStatus(PlaylistStatus.SAVING);
        // Replaces the field with a loader holding the playlist, which is the loader onDestroy
        // spares while the status is SAVING.
        loader = new Playlist.PlaylistLoader(playlist);

        if (loader == null) {
            return false;
        }

        try {
            loader.save(this, filename);
            writeStatus(PlaylistStatus.SAVED);
            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction(PLAYLIST_SAVED_ACTION);
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            // Send back filename
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
            sendBroadcast(broadcastIntent); // broadcast the message
            return true;

        } catch (IOException ex) {
            ex.printStackTrace();
        }

        writeStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
        return false;
    }

    /**
     * Sets the field first, so broadcastError, which reads the field, sends the status that was
     * just written.
     */
    private void writeStatus(PlaylistStatus status) {
        this.status = status;

        SharedPreferences prefs = getSharedPreferences(STATE_PREFS_NAME, Context.MODE_PRIVATE);

        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();

            if (prefsEditor != null) {
                prefsEditor.putString(STATUS_KEY, status.name());
                // commit blocks until the value is written to storage, unlike apply; this is
                // acceptable because it runs on the worker thread.
                prefsEditor.commit();
            }
        }
    }

    /**
     * Error broadcasts always carry the current status name; the filename and playlist id are
     * added only when non-null, so receivers must treat both as optional.
     */
    private void broadcastError(String filename, String playlistId) {

        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(ERROR_ACTION);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());

        if (filename != null) {
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        }

        if (playlistId != null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }

        sendBroadcast(broadcastIntent); // broadcast the error
    }

}
