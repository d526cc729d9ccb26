/*
 * A background service loads a playlist from a file, rebuilds the current playlist from four
 * string-array resources, and saves it. IntentService runs onHandleIntent on one worker thread,
 * one queued intent at a time. Each outcome is announced by a broadcast in the default category.
 * Every status change goes through setStatus, which writes it both to a volatile field and to
 * shared preferences, so the static readers can query it from another component. A cancel intent
 * is caught in onStartCommand on the main thread, before it is queued, and marks the loader and
 * expander cancelled. The worker checks those flags after each step. The static currentPlaylist
 * carries the result of a load into a later expand or save.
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

/**
 * An {@link IntentService} subclass for loading, expanding and saving the
 * current playlist in a background thread. Every result is reported with a
 * broadcast.
 * <p>
 * The status of the service is kept in memory, but is also stored in the
 * shared preferences so that it can be read after the service's process is
 * gone.
 */
public class Audio302094_PlaylistManager extends IntentService {
	// Actions
	private static final String ACTION_LOAD = "com.valmelia.wsfdffghhfff.Audio302094.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND = "com.valmelia.wsfdffghhfff.Audio302094.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE = "com.valmelia.wsfdffghhfff.Audio302094.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL = "com.valmelia.wsfdffghhfff.Audio302094.PlaylistManager.action.CANCEL";

	// Broadcasts
	private static final String BROADCAST_PLAYLIST_LOADED = "com.valmelia.wsfdffghhfff.Audio302094.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.valmelia.wsfdffghhfff.Audio302094.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = "com.valmelia.wsfdffghhfff.Audio302094.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = "com.valmelia.wsfdffghhfff.Audio302094.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_PLAYLIST_ERROR = "com.valmelia.wsfdffghhfff.Audio302094.PlaylistManager.broadcast.ERROR";

	// Extras
	private static final String EXTRA_FILENAME = "com.valmelia.wsfdffghhfff.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_STATUS = "com.valmelia.wsfdffghhfff.PlaylistManager.extra.STATUS";
	private static final String EXTRA_PLAYLIST_ID = "com.valmelia.wsfdffghhfff.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.valmelia.wsfdffghhfff.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_FILES_RES = "com.valmelia.wsfdffghhfff.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES = "com.valmelia.wsfdffghhfff.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES = "com.valmelia.wsfdffghhfff.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES = "com.valmelia.wsfdffghhfff.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.valmelia.wsfdffghhfff.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	/** One day. */
	private static final long DEFAULT_MAX_AGE_MILLISECS = 86400000L;

	/**
	 * Last status of the service. Also stored in the shared preferences.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set only by a cancel intent in onStartCommand, and never cleared for the life of this
	 * instance. Once it is true, later load and expand intents handled by this instance end as
	 * cancelled.
	 */
	private volatile boolean cancelled;
	
	/**
	 * The current active playlist, shared by all instances of
	 * {@link Audio302094_PlaylistManager}.
	 */
	private static Playlist currentPlaylist;

	/**
	 * Volatile because the worker thread writes these fields while onStartCommand and onDestroy
	 * read them on the main thread. A cancel can only reach the object currently held here.
	 */
	private volatile PlaylistLoader loader;
	private volatile PlaylistExpander expander;

	public Audio302094_PlaylistManager() {
		// The name passed to super becomes the name of the IntentService worker thread.
		super("Audio302094_PlaylistManager");
	}

	/**
	 * Holds only memory within one process; nothing here persists the playlist itself.
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/*
	 * @see android.app.IntentService#onCreate()
	 */
	@Override
	public void onCreate() {
		super.onCreate();
	}
	
	/*
	 * @see android.app.IntentService#onDestroy()
	 */
	@Override
	public void onDestroy() {

	    // If being killed while loading, cancel out
	    if (status != PlaylistStatus.SAVING) {
    		// While SAVING, the loader field holds the saving loader, so it is left alone and a
    		// save in progress is not marked cancelled.
    		if (loader != null && (loader.isPending() || loader.isRunning())) {
    		    loader.state = LoaderState.CANCELLED;
    		}
	    }
		
		// If being killed while expanding, cancel out
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			// The expander is cancelled whatever the status, so an expand interrupted by
			// destruction reports CANCELLED_EXPANDING.
			expander.cancel();
		}
		
		super.onDestroy();
	}

    @Override
    protected void onHandleIntent(Intent intent) {
        // Runs on the worker thread. A cancel intent arriving now waits in the queue, which is why
        // cancellation is applied in onStartCommand.
        if (intent != null) {
            final String action = intent.getAction();

            // Executed when playlist loading is started
            if (ACTION_LOAD.equals(action)) {
                // LOADING is committed before the extras are read, so readers of the stored status
                // see the load as started at once.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent
                        .getStringExtra(EXTRA_FILENAME);
                final long maxAge = intent.getLongExtra(
                        EXTRA_MAX_AGE_MILLISECS,
                        DEFAULT_MAX_AGE_MILLISECS 
                        );
                // A missing or empty filename ends as ERROR_LOADING without touching the loader. A
                // null name is left out of the error broadcast.
                if (filename != null && !"".equals(filename)) {
                    final Playlist playlist = loadPlaylist(filename, maxAge);
                    // Any of the three cancel sources wins over the result, so a playlist already
                    // read is discarded as CANCELLED_LOADING.
                    if (!cancelled
                            && (loader == null || !loader.isCancelled())
                            && (expander == null || !expander.isCancelled())) {
                        // The NOT_LOADED broadcast carries whatever status loadPlaylist left, for
                        // example NOT_FOUND, STALE or ERROR_LOADING.
                        if (playlist == null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent
                                    .setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            broadcastIntent
                                    .addCategory(Intent.CATEGORY_DEFAULT);
                            broadcastIntent.putExtra(
                                    EXTRA_STATUS, status.name());
                            broadcastIntent.putExtra(
                                    EXTRA_FILENAME, filename);
                            sendBroadcast(broadcastIntent);
                        } else if (playlist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent
                                    .setAction(BROADCAST_PLAYLIST_LOADED);
                            broadcastIntent
                                    .addCategory(Intent.CATEGORY_DEFAULT);
                            // currentPlaylist changes only on a load that succeeded and was not
                            // cancelled. The LOADED broadcast has no status extra, and the stored
                            // status stays as loadPlaylist set it.
                            currentPlaylist = playlist;
                            broadcastIntent.putExtra(
                                    EXTRA_FILENAME, filename);
                            sendBroadcast(broadcastIntent);
                        }
                    } else {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            }

            // Executed when playlist expanding is started
            else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Reads the shared field once, so every later step of this expand works on the
                // same playlist.
                final Playlist playlist = currentPlaylist;
                if (playlist != null) {
                    // Kept apart so the error broadcasts below can still name the source playlist.
                    final String playlistId = playlist.id;
                    // Each resource ID falls back to 0 when its extra is absent. The four arrays
                    // are handed to expand in this order: files, titles, descriptions, track
                    // types.
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES, 0);
                    final int typesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename passes this test, because "".equals(null) is false. If the
                    // flag is set, saveToStorage then gets a null name and ends in ERROR_SAVING.
                    final boolean shouldSaveToStorage = !"".equals(filename)
                            && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    Playlist expandedPlaylist = null;
                    // A cancel that arrived before any work returns at once, without building an
                    // expander.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    } else {
                        final Resources resources = getResources();
                        if (resources != null) {
                            expander = new PlaylistExpander(playlist.id, playlist.name);
                            // The check runs again after assignment. A cancel on the main thread
                            // between the first check and the assignment found no expander to
                            // cancel.
                            if (cancelled) {
                                expander.cancel();
                            }
                            if (expander != null) {
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descs = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(typesResId);
                                // Reads the volatile field once into a local for the expand call.
                                final PlaylistExpander currentExpander = expander;
                                // Carry the current playlist's version into the rebuilt one.
                                currentExpander.version = playlist.version;
                                expandedPlaylist = currentExpander.expand(files, titles, descs, trackTypes).build();
                            }
                        }
                    }

                    // A cancellation seen here discards expandedPlaylist even if it was built, and
                    // currentPlaylist keeps the old playlist.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else {
                        if (expandedPlaylist != null) {

                            setStatus(PlaylistStatus.EXPANDED);
                            if (expandedPlaylist != null) {
                                Intent broadcastIntent = new Intent();
                                broadcastIntent
                                        .setAction(BROADCAST_PLAYLIST_EXPANDED);
                                broadcastIntent
                                        .addCategory(Intent.CATEGORY_DEFAULT);
                                // The rebuilt playlist replaces the shared one before the
                                // broadcast goes out, so receivers calling getCurrentPlaylist see
                                // the new one.
                                currentPlaylist = expandedPlaylist;
                                broadcastIntent.putExtra(
                                        EXTRA_PLAYLIST_ID,
                                        expandedPlaylist.id);
                                sendBroadcast(broadcastIntent);
                            }
                            // The save runs after the EXPANDED broadcast, so listeners get
                            // EXPANDED first and then SAVED or ERROR.
                            if (shouldSaveToStorage) {
                                saveToStorage(expandedPlaylist, filename);
                            }
                        } else {
                            // A null result without cancellation counts as a failure and reports
                            // the old playlist's id.
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, playlistId);
                        }
                    }
                } else {
                    // Nothing has been loaded yet, so the error broadcast carries neither a
                    // filename nor an id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // Executed when playlist saving is started
                setStatus(PlaylistStatus.SAVING);
                // A null currentPlaylist or a missing filename reaches saveToStorage and ends as
                // ERROR_SAVING.
                saveToStorage(
                        currentPlaylist,
                        intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
            	// Cancelling is handled in onStartCommand
            }
        }
    }

    private Playlist loadPlaylist(final String filename, final long maxAge) {
        Playlist playlist = null;
        // The new loader goes into the field so a cancel or onDestroy on the main thread can mark
        // it cancelled while it opens.
        loader = new PlaylistLoader();
        if (loader == null) {
            return null;
        }
        try {
            // The time is taken before open, so time spent opening the file does not count toward
            // the playlist's age.
            final long now = System.currentTimeMillis();
            loader.open(this, filename);
            // A loader cancelled or failed during open returns null with status still LOADING. The
            // caller then reports the cancel, or a NOT_LOADED with LOADING.
            if (loader.isCancelled() || loader.hasFailed()) {
                return null;
            }
            // loader.timestamp is read only after open succeeds.
            final long diff = now - loader.timestamp;
            // A maxAge of zero or less turns the age check off. With maxAge 86,400,000 and
            // a save two hours ago, diff is 7,200,000 and the playlist is fresh. A
            // save time later than now gives a negative diff and counts as stale.
            if (maxAge <= 0 || (diff >= 0 && diff <= maxAge)) {
                // FRESH is set after readPlaylist returns. An IOException thrown while reading
                // goes to ERROR_LOADING instead.
                playlist = loader.readPlaylist(this);
                setStatus(PlaylistStatus.FRESH);
            } else {
                setStatus(PlaylistStatus.STALE);
                return null;
            }
        } catch (final FileNotFoundException e) {
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (final IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return playlist;
    }

    /**
     * Ends with exactly one broadcast, SAVED or ERROR. The loader field is replaced by one
     * wrapping playlist, which onDestroy leaves running while SAVING.
     */
    private void saveToStorage(Playlist playlist, final String filename) {
        boolean saved = false;
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            loader = new PlaylistLoader(playlist);
            if (loader == null) {
                return;
            }
            try {
                loader.save(this, filename);
                saved = true;
                // SAVED is committed before the broadcast, so a receiver that calls readStatus
                // during it sees SAVED. The broadcast itself carries only the filename.
                setStatus(PlaylistStatus.SAVED);
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                sendBroadcast(broadcastIntent);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // saved stays false for a null playlist, a null or empty filename, or an IOException, and
        // each leads to the single ERROR broadcast.
        if (!saved) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

	/**
	 * Order matters for callers: broadcastError reads the in-memory status, so setStatus must run
	 * first. commit writes to storage synchronously, so the stored value is current when this
	 * returns.
	 */
	private void setStatus(final PlaylistStatus status) {
		this.status = status;
		SharedPreferences prefs = getSharedPreferences(PLAYLIST_MANAGER, MODE_PRIVATE); 
    	if (prefs != null) {
    		final SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(PLAYLIST_MANAGER_STATUS, status.name());
	    		editor.commit(); 
			}
    	}		
    }

	/**
	 * Name of the private preference file that holds the status. It is shared by setStatus and
	 * readStatus and must stay identical in both.
	 */
	private static final String PLAYLIST_MANAGER = "com.valmelia.wsfdffghhfff.Audio302094.PlaylistManager"; 
    private static final String PLAYLIST_MANAGER_STATUS = "STATUS";
    
    /**
     * Reads the last status stored in the shared preferences.
     * 
     * @return the stored status, or {@link PlaylistStatus#UNKNOWN} if none
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
    	PlaylistStatus status = PlaylistStatus.UNKNOWN;
    	SharedPreferences prefs = context.getSharedPreferences(PLAYLIST_MANAGER, MODE_PRIVATE); 
    	if (prefs != null && prefs.contains(PLAYLIST_MANAGER_STATUS)) {
    		final String statusName = prefs.getString(PLAYLIST_MANAGER_STATUS, PlaylistStatus.UNKNOWN.name());
			// valueOf throws IllegalArgumentException if the stored text is not a PlaylistStatus
			// constant name.
			status = PlaylistStatus.valueOf(statusName);
    	}
    	return status;
    }
    
	/**
	 * These checks read the stored status, not the volatile field, so any component with a context
	 * can call them without a service instance.
	 */
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.EXPANDING;
	}

	private void broadcastError(String filename, String playlistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent
				.setAction(BROADCAST_PLAYLIST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// Every error broadcast carries the status, and null arguments are left out of the extras.
		// A null filename and id give a broadcast with only the status.
		broadcastIntent.putExtra(
				EXTRA_STATUS,
				status.name());
		if (filename != null) {
			broadcastIntent.putExtra(
					EXTRA_FILENAME,
					filename);
		}
		if (playlistId != null) {
			broadcastIntent.putExtra(
					EXTRA_PLAYLIST_ID,
					playlistId);
		}
		sendBroadcast(broadcastIntent);
	}
	
	/*
	 * @see android.app.IntentService#onStartCommand(android.content.Intent, int,
	 * int)
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread before the intent is queued, so only here can a cancel reach
		// work already running on the worker thread.
		if (intent != null) {
            final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (loader != null) {
				    // The loader's state is set directly, so its isCancelled checks in
				    // loadPlaylist and onHandleIntent see the cancel.
				    loader.state = LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				// stopSelf leads to onDestroy, which cancels any pending or running loader and
				// expander again.
				stopSelf();
			}
		}
		// The cancel intent is still passed on and queued, and onHandleIntent does nothing with
		// it.
		return super.onStartCommand(intent, flags, startId);
	}
}
