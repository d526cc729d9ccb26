/*
 * Runs playlist load, save and expand requests one at a time on the IntentService worker thread,
 * and reports each outcome with a broadcast intent. Each step writes a status name into private
 * shared preferences, and other components read it back through getStatus and the is* helpers. A
 * load opens a named file through a PlaylistLoader, checks its timestamp against a maximum age and
 * stores the result as the static current playlist. An expand builds a new playlist from four
 * string-array resources plus the current playlist's metadata, and can save it afterwards. Cancel
 * requests arrive on the main thread and set volatile state that the worker checks between steps.
 */
package com.valmelia.wsfdffghhfff;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import com.valmelia.wsfdffghhfff.Playlist.PlaylistExpander;
import com.valmelia.wsfdffghhfff.Playlist.PlaylistLoader;
import com.valmelia.wsfdffghhfff.Playlist.PlaylistLoader.LoaderState;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio302061_PlaylistManager extends IntentService {
    
    /**
     * Shared preferences file that holds the last status under the key "STATUS".
     */
    public static final String PREFERENCES_NAME = "com.valmelia.wsfdffghhfff.Audio302061.PlaylistManager";
    
    public static final String ACTION_LOAD = "com.valmelia.wsfdffghhfff.Audio302061.PlaylistManager.action.LOAD";
    public static final String ACTION_CANCEL = "com.valmelia.wsfdffghhfff.Audio302061.PlaylistManager.action.CANCEL";
    public static final String ACTION_SAVE = "com.valmelia.wsfdffghhfff.Audio302061.PlaylistManager.action.SAVE";
    public static final String ACTION_EXPAND = "com.valmelia.wsfdffghhfff.Audio302061.PlaylistManager.action.EXPAND";
    
    public static final String EXTRA_FILENAME = "com.valmelia.wsfdffghhfff.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_STATUS = "com.valmelia.wsfdffghhfff.PlaylistManager.extra.STATUS";
    public static final String EXTRA_PLAYLIST_ID = "com.valmelia.wsfdffghhfff.PlaylistManager.extra.PLAYLIST_ID";
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.valmelia.wsfdffghhfff.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_FILES_RES_ID = "com.valmelia.wsfdffghhfff.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = "com.valmelia.wsfdffghhfff.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.valmelia.wsfdffghhfff.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.valmelia.wsfdffghhfff.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.valmelia.wsfdffghhfff.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    
    public static final String ACTION_PLAYLIST_LOADED = "com.valmelia.wsfdffghhfff.Audio302061.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String ACTION_PLAYLIST_NOT_LOADED = "com.valmelia.wsfdffghhfff.Audio302061.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String ACTION_PLAYLIST_SAVED = "com.valmelia.wsfdffghhfff.Audio302061.PlaylistManager.broadcast.PLAYLIST_SAVED";
    public static final String ACTION_PLAYLIST_EXPANDED = "com.valmelia.wsfdffghhfff.Audio302061.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String ACTION_ERROR = "com.valmelia.wsfdffghhfff.Audio302061.PlaylistManager.broadcast.ERROR";
    
    /**
     * Last status passed to setStatus; broadcastError and the not-loaded broadcast copy its name
     * into EXTRA_STATUS.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Static, so it outlives any one service instance; callers read and replace it through the two
     * accessors below.
     */
    private static Playlist currentPlaylist;
    /**
     * Volatile because the worker thread assigns loader and expander while onStartCommand and
     * onDestroy read them on the main thread.
     */
    private volatile PlaylistLoader loader;
    private volatile PlaylistExpander expander;
    /**
     * Never reset once set, so any later load or expand handled by this same instance ends as
     * cancelled; saves ignore it.
     */
    private volatile boolean cancelled;

    public Audio302061_PlaylistManager() {
        super("Audio302061_PlaylistManager");
    }
    
    /**
     * Falls back to UNKNOWN when the key is absent; a stored name that matches no PlaylistStatus
     * constant makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus getStatus(ContextWrapper wrapper) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences preferences = wrapper.getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);
        if (preferences != null) {
            if (preferences.contains("STATUS")) {
                result = PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
            }
        }
        return result;
    }
    
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }
    
    static void setCurrentPlaylist(Playlist list) {
        currentPlaylist = list;
    }
    
    
    /**
     * EXPANDING counts as both loading and saving, so a caller polling either helper sees an
     * expansion in progress.
     */
    static boolean isLoading(ContextWrapper wrapper) {
        PlaylistStatus status = getStatus(wrapper);
        return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
    }
    
    static boolean isSaving(ContextWrapper wrapper) {
        PlaylistStatus status = getStatus(wrapper);
        return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
    }
    
    static boolean isExpanding(ContextWrapper wrapper) {
        PlaylistStatus status = getStatus(wrapper);
        return (status == PlaylistStatus.EXPANDING);
    }
    
    @Override
    public void onCreate() {
        super.onCreate();
    }
    
    /**
     * Runs on the main thread before the intent is queued, so a cancel takes effect while an
     * earlier request is still being handled instead of waiting behind it in the queue.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.state = LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }
        
        // The cancel intent is still passed on and queued, but onHandleIntent does nothing with
        // it.
        return super.onStartCommand(intent, flags, startId);
    }
    
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // Set first so isLoading reports true for the whole file operation.
                setStatus(PlaylistStatus.LOADING);
                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                // Without the extra, the maximum age is 86,400,000 ms, which is 24 hours.
                long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
                // A missing or empty name ends as ERROR_LOADING; with a null name the error
                // broadcast carries no file name extra.
                boolean fileNameValid = (fileName != null) && !"".equals(fileName);
                if (!fileNameValid) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(fileName, null);
                    return;
                }
                Playlist list = loadPlaylist(fileName, maxAgeMillisecs);
                // Checked after loading, so a cancel that arrives mid-load discards even a
                // successful result.
                if (cancelled || ((loader != null) && loader.isCancelled()) || ((expander != null) && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(fileName, null);
                    return;
                }
                if (list != null) {
                    if (list != null) {
                        Intent listLoadedIntent = new Intent();
                        listLoadedIntent.setAction(ACTION_PLAYLIST_LOADED);
                        listLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Stored before the broadcast goes out, so a receiver calling
                        // getCurrentPlaylist gets the new list.
                        setCurrentPlaylist(list);
                        listLoadedIntent.putExtra(EXTRA_FILENAME, fileName);
                        sendBroadcast(listLoadedIntent);
                    } // if current playlist successfully loaded.
                } else {
                    // Carries whatever status loadPlaylist left: STALE, NOT_FOUND or
                    // ERROR_LOADING, LOADING if the loader reported failure, or FRESH if reading
                    // returned null.
                    Intent listNotLoadedIntent = new Intent();
                    listNotLoadedIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
                    listNotLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    listNotLoadedIntent.putExtra(EXTRA_STATUS, status.name());
                    listNotLoadedIntent.putExtra(EXTRA_FILENAME, fileName);
                    sendBroadcast(listNotLoadedIntent);
                }  // If list != null
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                // savePlaylist sends the saved or error broadcast itself, covering a null current
                // playlist too.
                savePlaylist(getCurrentPlaylist(), fileName);
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                final Playlist pl = getCurrentPlaylist();
                // Captured once so every error broadcast below can name the playlist.
                final String playlistID = (pl != null) ? pl.id : null;
                if (pl != null) {
                    // A missing extra leaves 0, which names no resource, so getStringArray below
                    // throws Resources.NotFoundException.
                    final int fileNamesResID = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResID = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResID = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResID = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String fileName = intent.getStringExtra(EXTRA_FILENAME);
                    // A null file name passes this test, but savePlaylist then rejects it and
                    // reports ERROR_SAVING.
                    boolean savePlaylistAfterExpanding = (!"".equals(fileName)) &&
                                    intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    Playlist expandedPlaylist = null;
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, pl.id);
                        return;
                    } else {
                        if (pl != null) {
                            Resources resources = getResources();
                            if (resources != null) {
                                // Stored in the field before expanding so onStartCommand and
                                // onDestroy can cancel it; the second cancelled check covers a
                                // cancel that lands between the earlier check and this assignment.
                                expander = new PlaylistExpander(pl.id, pl.name);
                                if (cancelled) {
                                    expander.cancel();
                                }
                                if (expander != null) {
                                    final String[] fileNames = resources.getStringArray(fileNamesResID);
                                    final String[] titles = resources.getStringArray(titlesResID);
                                    final String[] descriptions = resources.getStringArray(descriptionsResID);
                                    final String[] trackTypes = resources.getStringArray(trackTypesResID);
                                    // Title, category and description are copied from the current
                                    // playlist rather than from resources.
                                    expander.title = pl.title;
                                    expander.category = pl.category;
                                    expander.description = pl.description;
                                    expandedPlaylist = expander.expand(fileNames, titles, descriptions, trackTypes).build();
                                }
                            }
                        }
                    }
                    // Cancellation wins over a built result, so a playlist expanded just before
                    // the cancel is dropped.
                    if ((expander != null) && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistID);
                    } else if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        if (expandedPlaylist != null) {
                            Intent listExpandedIntent = new Intent();
                            listExpandedIntent.setAction(ACTION_PLAYLIST_EXPANDED);
                            listExpandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Replaced before the broadcast, as in the load path, so receivers see
                            // the expanded list.
                            setCurrentPlaylist(expandedPlaylist);
                            listExpandedIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                            sendBroadcast(listExpandedIntent);
                        } // if current playlist successfully expanded.
                        // The save runs after the EXPANDED broadcast, so the status then moves on
                        // to SAVING and ends as SAVED or ERROR_SAVING.
                        if (savePlaylistAfterExpanding) {
                            savePlaylist(expandedPlaylist, fileName);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistID);
                    } // if (expandedPlaylist != null)
                } else {
                    // With no current playlist, the error broadcast carries neither a file name
                    // nor a playlist ID.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_CANCEL.equals(action)) {
                // This is handled in onStartCommand()
            }
        }
    }

    /**
     * Returns null on every failure and leaves the reason in status; a FRESH status is set only on
     * the read path.
     */
    private Playlist loadPlaylist(String fileName, long maxAgeMillisecs) {
        Playlist result = null;
        // Replacing the field lets a cancel or onDestroy reach the loader for this file.
        loader = new PlaylistLoader();
        if (loader != null) {
            try {
                // The time is read before opening, so time spent opening the file does not add to
                // the age.
                long now = System.currentTimeMillis();
                loader.open(this, fileName);
                if (loader.isCancelled() || loader.hasFailed()) {
                    result = null;
                } else {
                    // Example: if timestamp is 90,000,000 ms before now, age is 90,000,000.
                    // That exceeds the 86,400,000 default, so the result is STALE. A negative age,
                    // meaning a saved time later than now, is also stale. A maxAgeMillisecs of 0
                    // or less turns the check off.
                    long age = now - loader.timestamp;
                    if ((maxAgeMillisecs > 0) && ((age < 0) || (age > maxAgeMillisecs))) {
                        setStatus(PlaylistStatus.STALE);
                        result = null;
                    } else {
                        // FRESH is set after reading whether or not readPlaylist returns a
                        // playlist.
                        result = loader.readPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    }
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return result;
    }

    /**
     * Needs a non-null playlist and a non-empty name; every rejected or failed case falls through
     * to ERROR_SAVING, and only success returns early.
     */
    private void savePlaylist(Playlist playlist, String fileName) {
        if ((playlist != null) && (fileName != null) && !"".equals(fileName)) {
            setStatus(PlaylistStatus.SAVING);
            // The field now holds a loader wrapping this playlist, and onDestroy skips cancelling
            // it while status is SAVING.
            loader = new PlaylistLoader(playlist);
            if (loader == null) {
                return;
            }
            try {
                loader.save(this, fileName);
                setStatus(PlaylistStatus.SAVED);
                Intent listSavedIntent = new Intent();
                listSavedIntent.setAction(ACTION_PLAYLIST_SAVED);
                listSavedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                listSavedIntent.putExtra(EXTRA_FILENAME, fileName);
                sendBroadcast(listSavedIntent);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(fileName, null);
    }
    
    /**
     * commit writes synchronously, so a getStatus call made by another component right after this
     * returns sees the new value.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences prefs = getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }

    /**
     * Sends the current status name, so callers set status before calling; the file name and
     * playlist ID extras are added only when non-null.
     */
    private void broadcastError(String fileName, String playlistID) {
        Intent errorIntent = new Intent();
        errorIntent.setAction(ACTION_ERROR);
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        errorIntent.putExtra(EXTRA_STATUS, status.name());
        if (fileName != null) {
            errorIntent.putExtra(EXTRA_FILENAME, fileName);
        }
        if (playlistID != null) {
            errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistID);
        }
        sendBroadcast(errorIntent);
    }

    @Override
    public void onDestroy() {
      // A loader is left alone during a save so destroying the service does not cut it short;
      // otherwise a pending or running loader, and then the expander, are cancelled.
      if ((status != PlaylistStatus.SAVING) && (loader != null) && (loader.isRunning() || loader.isPending())) {
          loader.state = LoaderState.CANCELLED;
      }
      if ((expander != null) && (expander.isPending() || expander.isRunning())) {
          expander.cancel();
      }
      super.onDestroy();
    }
    
}
