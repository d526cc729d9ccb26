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
 * This background worker service is designed to manage playlist operations on background than UI thread.
 */
public class Audio302056_PlaylistManager extends IntentService {
	/**
	 * The action strings are private, so only code inside this class can build request intents.
	 */
	private static final String ACTION_LOAD =
		"com.valmelia.wsfdffghhfff.Audio302056.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND =
		"com.valmelia.wsfdffghhfff.Audio302056.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE =
		"com.valmelia.wsfdffghhfff.Audio302056.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL =
		"com.valmelia.wsfdffghhfff.Audio302056.PlaylistManager.action.CANCEL";

	public static final String BROADCAST_PLAYLIST_LOADED =
		"com.valmelia.wsfdffghhfff.Audio302056.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED =
		"com.valmelia.wsfdffghhfff.Audio302056.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED =
		"com.valmelia.wsfdffghhfff.Audio302056.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED =
		"com.valmelia.wsfdffghhfff.Audio302056.PlaylistManager.broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_ERROR =
		"com.valmelia.wsfdffghhfff.Audio302056.PlaylistManager.broadcast.ERROR";

	public static final String EXTRA_FILENAME =
		"com.valmelia.wsfdffghhfff.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_PLAYLIST_ID =
		"com.valmelia.wsfdffghhfff.PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_FILES_RES_ID =
		"com.valmelia.wsfdffghhfff.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID =
		"com.valmelia.wsfdffghhfff.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID =
		"com.valmelia.wsfdffghhfff.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID =
		"com.valmelia.wsfdffghhfff.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING =
		"com.valmelia.wsfdffghhfff.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	public static final String EXTRA_MAX_AGE_MILLISECS =
		"com.valmelia.wsfdffghhfff.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_STATUS =
		"com.valmelia.wsfdffghhfff.PlaylistManager.extra.STATUS";
	
	// Preferences used to store the last known status of the manager.
	public static final String PREFS_NAME =
		"com.valmelia.wsfdffghhfff.Audio302056.PlaylistManager";
	/**
	 * Holds the enum constant's name; readStatus parses it with valueOf, so renaming a
	 * PlaylistStatus constant makes older stored values unreadable.
	 */
	public static final String PREF_STATUS = "STATUS";

	// This field represents a <strong>loaded</strong> playlist instance.
	private static Playlist currentPlaylist;

	// The status of the current process.
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	// Provides access to read/write operations on the playlist file.
	private volatile Playlist.PlaylistLoader loader;
	// Provides access to playlist expansion operations.
	private volatile Playlist.PlaylistExpander expander;
	// cancellation request flag.
	private volatile boolean cancelled;

	public Audio302056_PlaylistManager() {
		// IntentService runs queued intents one at a time on a worker thread with this name.
		super("Audio302056_PlaylistManager");
	}
	
	/**
	 * @return the currentPlaylist
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/*
	 * Loads the playlist stored in the given file. Returns null when it is older than the
	 * given age (if that age is positive), when loading was cancelled or on failure.
	 */
	private Playlist loadPlaylist(String filename, long loadOnlyIfNoOlderThanMilliseconds) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader == null) {
			return playlist;
		}
		try {
			// Taken before loading, so time spent reading the file does not add to its age.
			long now = System.currentTimeMillis();
			loader.open(this, filename);
			// Returns null without changing the status, which stays whatever the caller set
			// (LOADING from onHandleIntent).
			if (loader.isCancelled() || loader.hasFailed()) {
				return playlist;
			}
			// Compute the age of the loaded file
			long ageInMilliseconds = (now - loader.timestamp);
			// A limit of zero or less turns the age check off. With 86400000 ms (one day) and a
			// file updated 25 h ago, the age is 90000000 ms, so the result is STALE. A negative
			// age, from a timestamp after now, is also STALE.
			if (loadOnlyIfNoOlderThanMilliseconds > 0) {
				if (ageInMilliseconds < 0 || ageInMilliseconds > loadOnlyIfNoOlderThanMilliseconds) {
					updateStatus(PlaylistStatus.STALE);
					return null;
				}
			}
			playlist = loader.readPlaylist(this);
			updateStatus(PlaylistStatus.FRESH);
		} catch (FileNotFoundException e) {
			updateStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException e) {
			e.printStackTrace();
			updateStatus(PlaylistStatus.ERROR_LOADING);
		}
		return playlist;
	}

	/*
	 * Simple method that helps externals to easily read the latest value of the PlaylistStatus stored in Preferences.
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		PlaylistStatus readStatus = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = contextWrapper.getSharedPreferences(
			PREFS_NAME, Context.MODE_PRIVATE);
		// valueOf throws IllegalArgumentException if the stored string names no current constant.
		if (prefs != null && prefs.contains(PREF_STATUS)) {
			readStatus = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, 
				PlaylistStatus.UNKNOWN.name()));
		}
		return readStatus;
	}
	
	/**
	 * @param currentPlaylist the currentPlaylist to set
	 */
	static void setCurrentPlaylist(Playlist currentPlaylist) {
		Audio302056_PlaylistManager.currentPlaylist = currentPlaylist;
	}

	private void savePlaylist(Playlist playlist, String filename) {
		// A null or empty filename fails here, before any file is touched.
		if (playlist == null || filename == null || "".equals(filename)) {
			updateStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		updateStatus(PlaylistStatus.SAVING);
		// Replaces the shared loader so that cancel and onDestroy act on this save.
		loader = new Playlist.PlaylistLoader(playlist);
		if (loader == null) {
			return;
		}
		try {
			loader.save(this, filename);
			updateStatus(PlaylistStatus.SAVED);
			// Playlist instance saved in the filename provided.
			Intent broadcast = new Intent();
			broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
			broadcast.addCategory(Intent.CATEGORY_DEFAULT);
			broadcast.putExtra(EXTRA_FILENAME, filename);
			sendBroadcast(broadcast);
		} catch (IOException e) {
			e.printStackTrace();
			updateStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	// Stores the status in memory and in the preferences.
	private void updateStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences prefs = getSharedPreferences(
			PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(PREF_STATUS, status.name());
				// commit() writes synchronously, so readStatus in other components sees the new
				// value as soon as this returns; blocking is acceptable on the worker thread.
				editor.commit();
			}
		}
	}

	private void broadcastError(String filename, String playlistId) {
		Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_ERROR);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		// Sends the status as it stands now, so callers must call updateStatus before
		// broadcastError.
		broadcast.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			broadcast.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		sendBroadcast(broadcast);
	}

	/**
	 * Helps check whether Expansion is running right now.
	 * @param contextWrapper
	 * @return true if currently expanding; false otherwise
	 */
	static boolean isExpanding(ContextWrapper contextWrapper) {
		// Reads the persisted value, so it reports the last status written, even after the service
		// has stopped.
		PlaylistStatus prevStatus = Audio302056_PlaylistManager.readStatus(contextWrapper);
		return prevStatus == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus readStatus = readStatus(contextWrapper);
		return (readStatus == PlaylistStatus.LOADING ||
				readStatus == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus readStatus = readStatus(contextWrapper);
		return (readStatus == PlaylistStatus.SAVING ||
				readStatus == PlaylistStatus.EXPANDING);
	}

	/* (non-Javadoc)
	 * @see android.app.IntentService#onCreate()
	 */
	@Override
	public void onCreate() {
		super.onCreate();
	}

	/* (non-Javadoc)
	 * @see android.app.IntentService#onDestroy()
	 */
	@Override
	public void onDestroy() {
		// A save in progress is not terminated on destroy. Only a running load or write is told to
		// stop.
		if (status != PlaylistStatus.SAVING && loader != null &&
			(loader.isRunning() || loader.isPending())) {
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (expander != null &&
			(expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	/* (non-Javadoc)
	 * @see android.app.IntentService#onHandleIntent(android.content.Intent)
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		// Handle Intent safely (if provided)
		if (intent != null) {
			// Obtain the action provided 
			String action = intent.getAction();
			// Process the Intent according to the provided action
			if (ACTION_LOAD.equals(action)) {
				// Persisted before any work, so isLoadingOrExpanding reports true for the whole
				// load.
				updateStatus(PlaylistStatus.LOADING);
				// Obtain the name of the file to be loaded for this operation.
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Obtain the maximum age allowed for this load.
				long maxAgeAllowed = intent.getLongExtra(
					EXTRA_MAX_AGE_MILLISECS, 
					86400000L);
				// Validate the filename we received.
				Playlist playlist = null;
				if (filename == null || "".equals(filename)) {
					updateStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				// Load the file, parse and obtain the contained playlist definition.
				playlist = loadPlaylist(filename, maxAgeAllowed);
				// Check for cancellation request immediately after
				// initial loading operation completed.
				if (cancelled || 
					(loader != null && loader.isCancelled()) || 
					(expander != null && expander.isCancelled())) {
					updateStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
				} else {
					if (playlist != null) {
						// Publish
						if (playlist != null) {
							Intent broadcast = new Intent();
							broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							// Set before the broadcast, so receivers that call getCurrentPlaylist
							// get the new playlist.
							currentPlaylist = playlist;
							broadcast.putExtra(EXTRA_FILENAME, filename);
							sendBroadcast(broadcast);
						}
					} else {
						Intent broadcast = new Intent();
						broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						// The status lets receivers tell STALE, NOT_FOUND and ERROR_LOADING apart.
						broadcast.putExtra(EXTRA_STATUS, status.name());
						broadcast.putExtra(EXTRA_FILENAME, filename);
						sendBroadcast(broadcast);
					}
				}
			} else if (ACTION_EXPAND.equals(action)) {
				updateStatus(PlaylistStatus.EXPANDING);
				// Local copy, so a later setCurrentPlaylist cannot change the source partway
				// through expansion.
				Playlist sourcePlaylist = currentPlaylist;
				if (sourcePlaylist == null) {
					updateStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				String playlistId = sourcePlaylist.id, customFilename = null;
				Playlist expandedPlaylist = null;
				// Obtain values of Intent extras (i.e. arguments) of this operation.
				int fileUrlsResId = intent.getIntExtra(
					EXTRA_FILES_RES_ID, 0);
				int titlesResId = intent.getIntExtra(
					EXTRA_TITLES_RES_ID, 0);
				int descriptionsResId = intent.getIntExtra(
					EXTRA_DESCRIPTIONS_RES_ID, 0);
				int trackTypesResId = intent.getIntExtra(
					EXTRA_TRACK_TYPES_RES_ID, 0);
				boolean shouldSaveAfterExpanding = false;
				// Obtain the custom filename provided as optional argument.
				customFilename = intent.getStringExtra(EXTRA_FILENAME);
				// Only an empty filename turns saving off. A null filename still lets the flag
				// through, and savePlaylist then reports ERROR_SAVING.
				if (!"".equals(customFilename)) {
					shouldSaveAfterExpanding = intent.getBooleanExtra(
						EXTRA_SAVE_AFTER_EXPANDING, false);
				}
				// Check for cancellation here!
				if (cancelled) {
					updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, sourcePlaylist.id);
					return;
				} else if (sourcePlaylist != null) {
					// Access application resources where the item definitions are stored.
					Resources resources = getResources();
					// Initialize the expander 
					if (resources != null) {
						expander = new Playlist.PlaylistExpander(
							sourcePlaylist.id, sourcePlaylist.name);
						if (cancelled) {
							expander.cancel();
						}
						if (expander != null) {
							// Load the definitions `as is`...
							String[] fileUrls = resources.getStringArray(fileUrlsResId);
							String[] titles = resources.getStringArray(titlesResId);
							String[] descriptions = resources.getStringArray(descriptionsResId);
							String[] trackTypesAsText = resources.getStringArray(trackTypesResId);
							// Assign the loaded definitions to the internal expander field just before
							// the operation start.
							// Expand now and build the result.
							expandedPlaylist = expander
								.expand(fileUrls, titles, descriptions, trackTypesAsText)
								.build();
						}
					}
				}
				// Status verification right after operation completion.
				if (expander != null && expander.isCancelled()) {
					updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
				} else if (expandedPlaylist != null) {
					updateStatus(PlaylistStatus.EXPANDED);
					// Publish
					if (expandedPlaylist != null) {
						Intent broadcast = new Intent();
						broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						// Replaced before the broadcast and before saving, so EXPANDED always goes
						// out before SAVED.
						currentPlaylist = expandedPlaylist;
						broadcast.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
						sendBroadcast(broadcast);
					}
					if (shouldSaveAfterExpanding) {
						savePlaylist(expandedPlaylist, customFilename);
					}
				} else {
					updateStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
			} else if (ACTION_SAVE.equals(action)) {
				// savePlaylist sets SAVING again; a null currentPlaylist ends there with
				// ERROR_SAVING.
				updateStatus(PlaylistStatus.SAVING);
				savePlaylist(currentPlaylist, 
					intent.getStringExtra(EXTRA_FILENAME));
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancellation is handled in onStartCommand.
				
			}
		}
	}

	/* (non-Javadoc)
	 * @see android.app.Service#onStartCommand(android.content.Intent, int, int)
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread as soon as the intent arrives. A cancel queued for
		// onHandleIntent would wait until the running work ended.
		if (intent != null && 
			ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
			if (loader != null) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if (expander != null) {
				expander.cancel();
			}
			stopSelf();
		}
		// The cancel intent is still queued, and onHandleIntent ignores it.
		return super.onStartCommand(intent, flags, startId);
	}
}
