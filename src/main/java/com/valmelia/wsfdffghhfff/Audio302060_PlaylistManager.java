/*
 * Runs playlist jobs (load from file, expand into full track details, save to file, cancel) and
 * reports each outcome by broadcast. Load, expand and save intents are queued and handled one at a
 * time on the IntentService worker thread in onHandleIntent, while onStartCommand runs on the main
 * thread and acts on a cancel at once by setting the volatile flag and cancelling whatever loader
 * or expander is in flight. The working playlist lives in the static currentPlaylist: a load or
 * setCurrentPlaylist must fill it before an expand, and save writes whatever it holds. Every
 * status change goes through updateStatus, which also persists it so other components can query it
 * through readStatus and the is… helpers.
 */
package com.valmelia.wsfdffghhfff;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import com.valmelia.wsfdffghhfff.Playlist.PlaylistExpander;
import com.valmelia.wsfdffghhfff.Playlist.PlaylistLoader;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio302060_PlaylistManager extends IntentService {

    // Action to start an operation to load a playlist from a file.
    private static final String ACTION_LOAD = "com.valmelia.wsfdffghhfff.Audio302060.PlaylistManager.action.LOAD";

    // Action to start an operation to expand a playlist into full track details
    private static final String ACTION_EXPAND = "com.valmelia.wsfdffghhfff.Audio302060.PlaylistManager.action.EXPAND";

    // Action to save the current state to a playlist file
    private static final String ACTION_SAVE = "com.valmelia.wsfdffghhfff.Audio302060.PlaylistManager.action.SAVE";

    // Action to cancel any operation in progress.
    private static final String ACTION_CANCEL = "com.valmelia.wsfdffghhfff.Audio302060.PlaylistManager.action.CANCEL";

    // Extra for filename to load or save playlist
    private static final String EXTRA_FILENAME = "com.valmelia.wsfdffghhfff.PlaylistManager.extra.FILENAME";

    // Extra for resource ID of an array of track file names
    private static final String EXTRA_FILES_RES_ID = "com.valmelia.wsfdffghhfff.PlaylistManager.extra.FILES_RES_ID";

    // Extra for resource ID of an array of track titles
    private static final String EXTRA_TITLES_RES_ID = "com.valmelia.wsfdffghhfff.PlaylistManager.extra.TITLES_RES_ID";

    // Extra for resource ID of an array of track descriptions
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.valmelia.wsfdffghhfff.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

    // Extra for resource ID of an array of track type indicators
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.valmelia.wsfdffghhfff.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    // Extra for max age in milliseconds of a saved playlist before it is treated as stale
    private static final String EXTRA_MAX_AGE_M_SECS = "com.valmelia.wsfdffghhfff.PlaylistManager.extra.MAX_AGE_MILLISECS";

    // Extra telling whether to save the playlist once it has been expanded
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.valmelia.wsfdffghhfff.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    // One day
    private static final long MAX_AGE_M_SECS = 86400000L;

    /**
     * Carries the PlaylistStatus name in error and not-loaded broadcasts.
     */
    private static final String EXTRA_STATUS = "com.valmelia.wsfdffghhfff.PlaylistManager.extra.STATUS";

    /**
     * Carries the playlist id in expanded broadcasts and in error broadcasts where the id is
     * known.
     */
    private static final String EXTRA_PLAYLIST_ID = "com.valmelia.wsfdffghhfff.PlaylistManager.extra.PLAYLIST_ID";

    /**
     * Sent with the filename after a successful load; currentPlaylist is already set when it goes
     * out.
     */
    private static final String BROADCAST_PLAYLIST_LOADED = "com.valmelia.wsfdffghhfff.Audio302060.PlaylistManager.broadcast.PLAYLIST_LOADED";

    /**
     * Sent when the file was missing, stale or unreadable, with the status that explains why.
     */
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.valmelia.wsfdffghhfff.Audio302060.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";

    private static final String BROADCAST_PLAYLIST_EXPANDED = "com.valmelia.wsfdffghhfff.Audio302060.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

    private static final String BROADCAST_PLAYLIST_SAVED = "com.valmelia.wsfdffghhfff.Audio302060.PlaylistManager.broadcast.PLAYLIST_SAVED";

    /**
     * Used for both failures and cancellations; receivers tell them apart by EXTRA_STATUS.
     */
    private static final String BROADCAST_ERROR = "com.valmelia.wsfdffghhfff.Audio302060.PlaylistManager.broadcast.ERROR";

    /**
     * Private preferences file that holds the persisted status under PREFS_STATUS.
     */
    private static final String PREFS_FILE = "com.valmelia.wsfdffghhfff.Audio302060.PlaylistManager";

    private static final String PREFS_STATUS = "STATUS";

    /**
     * Written on the main thread by onStartCommand and read on the worker thread, hence volatile;
     * once set it stays set for the life of this service instance.
     */
    private volatile boolean cancelled;

    /**
     * Replaced by each load or save; onStartCommand and onDestroy reach into it to mark it
     * cancelled.
     */
    private volatile PlaylistLoader loader;

    private volatile PlaylistExpander expander;

    /**
     * Last status passed to updateStatus; broadcasts copy its name, and onDestroy checks it so a
     * save is never interrupted.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Static so the playlist outlives a service instance and can be read by other classes through
     * getCurrentPlaylist; written on the worker thread after a load or expand.
     */
    private static Playlist currentPlaylist;

    public Audio302060_PlaylistManager() {
        // IntentService uses this name for its worker thread.
        super(Audio302060_PlaylistManager.class.getSimpleName());
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Returns null on cancel, loader failure, stale, missing or unreadable file. For example, with
     * the default maxAge of 86400000 and a file stamped 90000000 ms before the start, the age
     * exceeds the limit and the result is STALE. A maxAge of zero or less turns the age check off.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMilliSecs) {
        Playlist playlist = null;
        loader = new PlaylistLoader();
        if (loader == null) return null;
        try {
            // Taken before open so the age is measured from when this load started.
            long serviceTimeMilliSecs = System.currentTimeMillis();
            loader.open(this, filename);
            // Returns without a status change, so status stays LOADING; onHandleIntent then
            // detects a cancel through loader.isCancelled.
            if (loader.isCancelled() || loader.hasFailed()) return null;
            long ageOfPlaylistMilliSecs = serviceTimeMilliSecs - loader.timestamp;
            // A negative age means the file's timestamp is in the future, which is also treated as
            // stale.
            if (maxAgeMilliSecs > 0 && (ageOfPlaylistMilliSecs < 0 || ageOfPlaylistMilliSecs > maxAgeMilliSecs)) {
                updateStatus(PlaylistStatus.STALE);
                return null;
            }
            playlist = loader.readPlaylist(this);
            updateStatus(PlaylistStatus.FRESH);
        } catch (FileNotFoundException e) {
            // Caught ahead of its superclass IOException so a missing file reports NOT_FOUND
            // rather than ERROR_LOADING.
            updateStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException e) {
            e.printStackTrace();
            updateStatus(PlaylistStatus.ERROR_LOADING);
        }
        return playlist;
    }

    /**
     * Lets callers supply the playlist that a later expand or save acts on.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        Audio302060_PlaylistManager.currentPlaylist = playlist;
    }

    /**
     * Gives UNKNOWN when nothing has been stored yet; stored values are always names written by
     * updateStatus, so valueOf can parse them.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = contextWrapper.getSharedPreferences(PREFS_FILE, MODE_PRIVATE);
        if (prefs != null && prefs.contains(PREFS_STATUS)) {
            status = PlaylistStatus.valueOf(prefs.getString(PREFS_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    /**
     * This and the two checks below read the persisted status, so they see the last update from
     * any component, and a status left by an interrupted run stays until the next update.
     */
    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Rejects a null playlist or a null or empty filename with ERROR_SAVING. Otherwise it writes
     * through a new PlaylistLoader that wraps the playlist, then broadcasts SAVED with the
     * filename.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            updateStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        // Set before the loader is replaced so onDestroy sees SAVING and leaves the write alone.
        updateStatus(PlaylistStatus.SAVING);
        loader = new PlaylistLoader(playlist);
        if (loader == null) return;
        try {
            loader.save(this, filename);
            updateStatus(PlaylistStatus.SAVED);
            Intent intent = new Intent();
            intent.setAction(BROADCAST_PLAYLIST_SAVED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra(EXTRA_FILENAME, filename);
            sendBroadcast(intent);
        } catch (IOException e) {
            e.printStackTrace();
            updateStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * commit writes synchronously, so a readStatus right after this returns sees the new value; it
     * blocks the caller, which here is the worker thread.
     */
    private void updateStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences prefs = getSharedPreferences(PREFS_FILE, MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREFS_STATUS, status.name());
                editor.commit();
            }
        }
    }

    /**
     * Copies the status field, so every caller sets the failing status with updateStatus first.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) intent.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null) intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        sendBroadcast(intent);
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {

        // Only allow it to be interrupted if loading or expanding.
        if (status != PlaylistStatus.SAVING ) {
            if (loader != null && (loader.isPending() || loader.isRunning())) {
                loader.state = PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                updateStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Falls back to one day when the intent gives no max age.
                final long maxAgeMilliSecs = intent.getLongExtra(EXTRA_MAX_AGE_M_SECS, MAX_AGE_M_SECS);
                Playlist playlist = null;
                if (filename != null && !"".equals(filename)) {
                    playlist = loadPlaylist(filename, maxAgeMilliSecs);
                }
                else {
                    updateStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                // A cancel takes precedence over the result, so a playlist that was fully read is
                // discarded if a cancel arrived meanwhile.
                if (cancelled || loader != null && loader.isCancelled() || expander != null && expander.isCancelled()) {
                    updateStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                }
                else if (playlist == null) {
                    // Playlist was missing, stale or could not be read
                    Intent newIntent = new Intent();
                    // Status here is NOT_FOUND, STALE, ERROR_LOADING, or still LOADING when the
                    // loader itself failed.
                    newIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    newIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    newIntent.putExtra(EXTRA_STATUS, status.name());
                    newIntent.putExtra(EXTRA_FILENAME, filename);
                    sendBroadcast(newIntent);
                }
                else {
                    if (playlist != null) {
                        Intent newIntent = new Intent();
                        newIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                        newIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Set before the broadcast so receivers can fetch it right away through
                        // getCurrentPlaylist.
                        currentPlaylist = playlist;
                        newIntent.putExtra(EXTRA_FILENAME, filename);
                        sendBroadcast(newIntent);
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                updateStatus(PlaylistStatus.EXPANDING);
                // Expanding works on the loaded playlist, so a load or setCurrentPlaylist must
                // come first.
                Playlist incompletePlaylist = currentPlaylist;
                if (incompletePlaylist == null) {
                    updateStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                // Kept so error broadcasts after expanding can still name the playlist.
                String id = incompletePlaylist.id;
                // All four array ids are required: a missing extra gives 0, which is not a valid
                // resource id, so getStringArray would throw.
                final int filesResId = intent.getIntExtra(
                        EXTRA_FILES_RES_ID, 0);
                final int titlesResId = intent.getIntExtra(
                        EXTRA_TITLES_RES_ID, 0);
                final int descriptionsResId = intent.getIntExtra(
                        EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int trackTypesResId = intent.getIntExtra(
                        EXTRA_TRACK_TYPES_RES_ID, 0);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // False when the flag extra is absent or the filename is empty; a null filename
                // passes this check, and savePlaylist then reports ERROR_SAVING.
                final boolean saveAfterExpanding = (!("".equals(filename)) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
                Playlist playlist = null;
                if (cancelled) {
                    updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, incompletePlaylist.id);
                    return;
                }
                else if (incompletePlaylist != null) {
                    final Resources resources = getResources();
                    if (resources != null) {
                        expander = new PlaylistExpander(incompletePlaylist.id, incompletePlaylist.name);
                        // Checked again once the expander exists, because a cancel that arrived
                        // before this point found no expander to cancel.
                        if (cancelled) {
                            expander.cancel();
                        }
                        if (expander != null) {
                            final String[] files = resources.getStringArray(filesResId);
                            final String[] titles = resources.getStringArray(titlesResId);
                            final String[] descriptions = resources.getStringArray(descriptionsResId);
                            final String[] trackTypes = resources.getStringArray(trackTypesResId);
                            playlist = expander.expand(files, titles, descriptions, trackTypes).build();
                        }
                    }
                }
                // As with loading, a cancel outranks a finished result.
                if (expander != null && expander.isCancelled()) {
                    updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, id);
                }
                else {
                    if (playlist != null) {
                        updateStatus(PlaylistStatus.EXPANDED);
                        if (playlist != null) {
                            Intent newIntent = new Intent();
                            newIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            newIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Replacing currentPlaylist here means the save below, and any later
                            // ACTION_SAVE, writes the expanded playlist.
                            currentPlaylist = playlist;
                            newIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            sendBroadcast(newIntent);
                        }
                        // Runs after the EXPANDED broadcast, so receivers see EXPANDED before
                        // SAVED or an error.
                        if (saveAfterExpanding) {
                            savePlaylist(playlist, filename);
                        }
                    } else {
                        updateStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, id);
                    }
                }
            } else if (ACTION_SAVE.equals(action)) {
                // Saves whatever currentPlaylist holds; when it is null, savePlaylist reports
                // ERROR_SAVING.
                updateStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(currentPlaylist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand.
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null)
                    loader.state = PlaylistLoader.LoaderState.CANCELLED;
                if (expander != null)
                    expander.cancel();
                // Stopping leads to onDestroy, which cancels any pending or running loader or
                // expander again.
                this.stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

}
