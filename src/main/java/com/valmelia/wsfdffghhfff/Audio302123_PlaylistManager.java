/*
 * Runs playlist load, expand and save requests, which arrive as intents and are handled one at a
 * time on the IntentService worker thread, and reports each outcome as a broadcast. Each step
 * records a PlaylistStatus in a field and in SharedPreferences, so the static helpers can query
 * progress from any component. The static current playlist links the actions: a successful load or
 * expand sets it, and expand and save read it, so one of those must come first. Cancel intents are
 * caught in onStartCommand on the main thread and set flags that the worker checks between steps.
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

public class Audio302123_PlaylistManager extends IntentService {
	
	private static final String PREFS_NAME = "com.valmelia.wsfdffghhfff.Audio302123.PlaylistManager";
	private static final String PREF_STATUS = "STATUS";
	private static final String EXTRA_PREFIX = "com.valmelia.wsfdffghhfff.PlaylistManager.extra.";
	public static final String BROADCAST_PREFIX = PREFS_NAME + ".broadcast.";
	public static final String ACTION_PREFIX = PREFS_NAME + ".action.";
	
	/**
	 * Static, so the playlist outlives the service instance and is shared with callers of
	 * setCurrentPlaylist and getCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;
	private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
	
	public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
	public static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
	public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	
	public static final String ACTION_LOAD = ACTION_PREFIX + "LOAD";
	public static final String ACTION_EXPAND = ACTION_PREFIX + "EXPAND";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
	public static final String ACTION_SAVE = ACTION_PREFIX + "SAVE";
	public static final String ACTION_CANCEL = ACTION_PREFIX + "CANCEL";
	public static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
	public static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";
	public static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
	
	/**
	 * These four fields are volatile because the worker thread writes them while onStartCommand
	 * and onDestroy read or change them on the main thread.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	private volatile boolean cancelled;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	public Audio302123_PlaylistManager() {
		super("Audio302123_PlaylistManager");
	}
	
	/**
	 * Reads the persisted status rather than the field, so it works from any component whether or
	 * not the service is running.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	static Playlist getCurrentPlaylist() {
		Playlist playlist = currentPlaylist;
		return playlist;
	}
	
	/**
	 * A new loader is stored in the field on each call so that a cancel can reach it. On cancel or
	 * failure without an exception, null is returned and the status is left unchanged, usually
	 * LOADING.
	 */
	private Playlist loadPlaylist(final String filename, final long maxAge) {
		loader = new Playlist.PlaylistLoader();
        Playlist playlist = null;
        if (loader != null) {
        	try {
        		long currentTime = System.currentTimeMillis();
        		loader.open(this, filename);
        		// Nothing to return if the loader was cancelled or failed.
        		if (loader.isCancelled() || loader.hasFailed()) return playlist;
        		// The age is measured from the time taken before open. With maxAge 86400000 and a
        		// file saved 2 hours earlier, the age is 7200000, so the playlist is FRESH. A
        		// negative age counts as stale unless maxAge is zero or less, which turns the age
        		// check off.
        		long playlistAge = currentTime - loader.timestamp;
        		if (maxAge <= 0 || (playlistAge >= 0 && playlistAge <= maxAge)) {
        			playlist = loader.readPlaylist(this);
        			setStatus(PlaylistStatus.FRESH);
        		} else {
        			setStatus(PlaylistStatus.STALE);
        		}
        	} catch (FileNotFoundException e) {
        		setStatus(PlaylistStatus.NOT_FOUND);
        	} catch (IOException e) {
        		e.printStackTrace();
        		setStatus(PlaylistStatus.ERROR_LOADING);
        	}
        }
        return playlist;
	}
	
	/**
	 * saved becomes true only after the save and its broadcast succeed. A null playlist, a null or
	 * empty filename, or an IOException each ends in ERROR_SAVING plus an error broadcast.
	 */
	private void savePlaylist(final Playlist playlist, final String filename) {
		boolean saved = false;
		if (playlist != null && filename != null && ! "".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
	        loader = new Playlist.PlaylistLoader(playlist);
	        if (loader != null) {
	        	try {
	        		loader.save(this, filename);
	        		setStatus(PlaylistStatus.SAVED);
		    		Intent playlistBroadcastIntent = new Intent();
	    			playlistBroadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
	    			playlistBroadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
	    			playlistBroadcastIntent.putExtra(EXTRA_FILENAME, filename);
	    			sendBroadcast(playlistBroadcastIntent);
	    			saved = true;
				} catch (IOException e) {
					e.printStackTrace();
				}
	        }
		}
		if (! saved) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}
	
	/**
	 * The STATUS extra is taken from the current field, so callers set the status first. The
	 * filename and id extras are added only when they are non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent playlistErrorIntent = new Intent();
		playlistErrorIntent.setAction(BROADCAST_ERROR);
		playlistErrorIntent.addCategory(Intent.CATEGORY_DEFAULT);
		playlistErrorIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			playlistErrorIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			playlistErrorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		sendBroadcast(playlistErrorIntent);
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public void onDestroy() {
		// A loader that is saving is left alone, so a save in progress is not cut off when the
		// service is destroyed.
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isRunning() || loader.isPending())) {
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (expander != null && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null) return;
		final String action = intent.getAction();
		if (ACTION_LOAD.equals(action)) {
			setStatus(PlaylistStatus.LOADING);
			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			// If the extra is absent, the maximum age defaults to 86400000 ms, which is 24 hours.
			long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000);
			if (filename == null || "".equals(filename)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}
			Playlist playlist = loadPlaylist(filename, maxAge);
			// Cancellation is checked before the result, so a cancel wins even if a playlist was
			// read. The expander flag can still be set from an earlier expand on this instance.
			if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
			} else if (playlist != null) {
				if (playlist != null) {
					Intent playlistBroadcastIntent = new Intent();
	    			playlistBroadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
	    			playlistBroadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
	    			// The playlist is stored before the broadcast, so receivers calling
	    			// getCurrentPlaylist see it.
	    			setCurrentPlaylist(playlist);
	    			playlistBroadcastIntent.putExtra(EXTRA_FILENAME, filename);
	    			sendBroadcast(playlistBroadcastIntent);
				}
			} else {
    			Intent playlistBroadcastIntent = new Intent();
    			playlistBroadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
    			playlistBroadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
    			// The status here is whatever loadPlaylist left: STALE, NOT_FOUND, ERROR_LOADING,
    			// or LOADING after a cancelled or failed loader.
    			playlistBroadcastIntent.putExtra(EXTRA_STATUS, status.name());
    			playlistBroadcastIntent.putExtra(EXTRA_FILENAME, filename);
    			sendBroadcast(playlistBroadcastIntent);
			}
		} else if (ACTION_EXPAND.equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);
			// Takes a snapshot of the shared playlist so that a concurrent setCurrentPlaylist does
			// not change it partway through.
			final Playlist playlist = currentPlaylist;
			if (playlist == null) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}
			String playlistId = null;
			Playlist expandedPlaylist = null;
			int filesResId = 0;
			int titlesResId = 0;
			int descriptionsResId = 0;
			int trackTypesResId = 0;
			String filename = null;
			// Saving is skipped for an empty filename or when the extra is not set.
			boolean saveAfterExpanding = false;
			if (playlist != null) {
				playlistId = playlist.id;
				filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				filename = intent.getStringExtra(EXTRA_FILENAME);
				// A null filename still passes the empty check, so with the flag set, savePlaylist
				// later reports ERROR_SAVING.
				saveAfterExpanding = ! "".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
			}
			// Checks for cancellation before any resources are read.
			if (cancelled) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlist.id);
				return;
			} else {
				if (playlist != null) {
					Resources resources = getResources();
					if (resources != null) {
						expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
						// The flag is checked again after the expander is created, so a cancel
						// that arrived before the assignment still stops this expander.
						if (cancelled) {
							expander.cancel();
						}
						if (expander != null) {
							// The four arrays are read with the ids from the intent and passed to
							// expand in the order files, titles, descriptions, track types.
							final String[] files = resources.getStringArray(filesResId);
							final String[] titles = resources.getStringArray(titlesResId);
							final String[] descriptions = resources.getStringArray(descriptionsResId);
							final String[] trackTypes = resources.getStringArray(trackTypesResId);
							// Metadata is copied from the source playlist. The id and name already
							// came through the constructor.
							expander.description = playlist.description;
							expander.version = playlist.version;
							expander.author = playlist.author;
							expander.category = playlist.category;
							expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
						}
					}
				}
			}
			// A cancel during expansion takes precedence over any result that was built.
			if (expander != null && expander.isCancelled()) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlistId);
			} else if (expandedPlaylist != null) {
				setStatus(PlaylistStatus.EXPANDED);
				if (expandedPlaylist != null) {
					Intent playlistBroadcastIntent = new Intent();
					playlistBroadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
					playlistBroadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// The current playlist is replaced before the broadcast and before the
					// optional save, so the save writes the expanded version.
					setCurrentPlaylist(expandedPlaylist);
					playlistBroadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
	    			sendBroadcast(playlistBroadcastIntent);
				}
				if (saveAfterExpanding) {
					savePlaylist(expandedPlaylist, filename);
				}
			} else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, playlistId);
			}
		} else if (ACTION_SAVE.equals(action)) {
			// savePlaylist sets SAVING again only when its inputs are valid. This earlier call
			// makes the status SAVING even when they are not.
			setStatus(PlaylistStatus.SAVING);
			final Playlist playlist = currentPlaylist;
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			savePlaylist(playlist, filename);
		} else if (ACTION_CANCEL.equals(action)) {
			// Cancelling is handled in onStartCommand.
		}
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			// Cancel is handled here because onStartCommand runs at once on the main thread, while
			// onHandleIntent would queue the request behind the running work. The intent is still
			// passed to super and later reaches onHandleIntent, which ignores it.
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (loader != null) loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				if (expander != null) expander.cancel();
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
	
	/**
	 * commit writes synchronously, so readStatus sees the new value as soon as this returns.
	 */
	private void setStatus(final PlaylistStatus status) {
		this.status = status;
		final SharedPreferences.Editor prefsEditor;
		final SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			prefsEditor = prefs.edit();
			if (prefsEditor != null) {
				prefsEditor.putString(PREF_STATUS, status.name());
				prefsEditor.commit();
			}
		}
	}
	
	/**
	 * Returns UNKNOWN when no status has been stored yet.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
		final SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains(PREF_STATUS)) {
			playlistStatus = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return playlistStatus;
	}
	
}
