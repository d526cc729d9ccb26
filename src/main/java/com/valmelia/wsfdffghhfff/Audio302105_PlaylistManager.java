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
 * Loads, saves or expands a playlist in the background in an IntentService.
 * The current status is stored in the application's private SharedPreferences file.
 * Once an operation is complete, the outcome is broadcast. A reference to the
 * current instance of the playlist is stored in a static variable.
 *
 * @see SharedPreferences
 * @see IntentService
 */
public class Audio302105_PlaylistManager extends IntentService {
	// SharedPreferences file, Intent actions, extras and keys
	private static final String PLAYLIST_MANAGER_SHARED_PREFERENCES = 
			"com.valmelia.wsfdffghhfff.Audio302105.PlaylistManager";
	/**
	 * Actions and broadcasts use the preferences file name as their prefix, so renaming that
	 * constant renames every action and broadcast as well.
	 */
	private static final String INTENT_ACTION_PREFIX = Audio302105_PlaylistManager.PLAYLIST_MANAGER_SHARED_PREFERENCES + ".action.";
	private static final String INTENT_ACTION_LOAD = 
			Audio302105_PlaylistManager.INTENT_ACTION_PREFIX + "LOAD";
	private static final String INTENT_ACTION_SAVE = 
			Audio302105_PlaylistManager.INTENT_ACTION_PREFIX + "SAVE";
	private static final String INTENT_ACTION_EXPAND = 
			Audio302105_PlaylistManager.INTENT_ACTION_PREFIX + "EXPAND";
	private static final String INTENT_ACTION_CANCEL = 
			Audio302105_PlaylistManager.INTENT_ACTION_PREFIX + "CANCEL";
	/** The default number of milliseconds before cached playlists expire. */
	private static final long DEFAULT_MAX_AGE_IN_MILLISECS = 24L * 60L * 60L * 1000L; // One day
	/**
	 * Extras use a different prefix from actions; senders must build keys from these exact
	 * constants.
	 */
	private static final String INTENT_EXTRA_PREFIX = 
			"com.valmelia.wsfdffghhfff.PlaylistManager.extra.";
	private static final String INTENT_EXTRA_STATUS = 
			Audio302105_PlaylistManager.INTENT_EXTRA_PREFIX + "STATUS";
	private static final String INTENT_EXTRA_FILENAME = 
			Audio302105_PlaylistManager.INTENT_EXTRA_PREFIX + "FILENAME";
	private static final String INTENT_EXTRA_PLAYLIST_ID = 
			Audio302105_PlaylistManager.INTENT_EXTRA_PREFIX + "PLAYLIST_ID";
	private static final String INTENT_EXTRA_MAX_AGE_IN_MILLISECS = 
			Audio302105_PlaylistManager.INTENT_EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	private static final String INTENT_EXTRA_SAVE_AFTER_EXPANDING = 
			Audio302105_PlaylistManager.INTENT_EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
	private static final String INTENT_BROADCAST_PREFIX = 
			Audio302105_PlaylistManager.PLAYLIST_MANAGER_SHARED_PREFERENCES + ".broadcast.";
	private static final String INTENT_BROADCAST_PLAYLIST_LOADED = 
			Audio302105_PlaylistManager.INTENT_BROADCAST_PREFIX + "PLAYLIST_LOADED";
	private static final String INTENT_EXTRA_FILES_RES_ID = 
			Audio302105_PlaylistManager.INTENT_EXTRA_PREFIX + "FILES_RES_ID";
	private static final String INTENT_EXTRA_TITLES_RES_ID = 
			Audio302105_PlaylistManager.INTENT_EXTRA_PREFIX + "TITLES_RES_ID";
	private static final String INTENT_EXTRA_DESCRIPTIONS_RES_ID = 
			Audio302105_PlaylistManager.INTENT_EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	private static final String INTENT_EXTRA_TRACK_TYPES_RES_ID = 
			Audio302105_PlaylistManager.INTENT_EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	private static final String INTENT_BROADCAST_PLAYLIST_SAVED = 
			Audio302105_PlaylistManager.INTENT_BROADCAST_PREFIX + "PLAYLIST_SAVED";
	private static final String INTENT_BROADCAST_PLAYLIST_EXPANDED = 
			Audio302105_PlaylistManager.INTENT_BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
	private static final String INTENT_BROADCAST_PLAYLIST_NOT_LOADED = 
			Audio302105_PlaylistManager.INTENT_BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
	private static final String INTENT_BROADCAST_ERROR = 
			Audio302105_PlaylistManager.INTENT_BROADCAST_PREFIX + "ERROR";
	/**
	 * The currently active Playlist instance.
	 */
	private static Playlist currentPlaylist;
	/**
	 * These fields are volatile because onStartCommand and onDestroy run on the main thread while
	 * onHandleIntent runs on the worker thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * This is only ever set to true, so every later intent handled by the same instance sees it as
	 * cancelled.
	 */
	private volatile boolean cancelled;
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	
/**
 * Constructor.
 */
public Audio302105_PlaylistManager() {
	// The name passed to IntentService names its worker thread.
	super("Audio302105_PlaylistManager");
}

	@Override
public void onCreate() {
		super.onCreate();
}
	
	@Override
public void onDestroy() {
	if (this.status != PlaylistStatus.SAVING) {
		// A running save is left to finish; only the loader is cancelled here.
	if (this.loader != null && (this.loader.isPending() || this.loader.isRunning())) {
		this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
	}
	}
	// Unlike the loader, the expander is cancelled whatever the status is.
	if (this.expander != null && (this.expander.isPending() || this.expander.isRunning())) {
		this.expander.cancel();
	}
	super.onDestroy();
}
	
	@Override
protected void onHandleIntent(Intent intent) {
	// IntentService can deliver a null intent; such an intent is ignored.
	if (intent != null) {
		final String action = intent.getAction();
		
		if (INTENT_ACTION_LOAD.equals(action)) {
			// LOADING is written before the name is checked, so a missing or empty name moves the
			// status straight on to ERROR_LOADING.
			this.writeStatus(PlaylistStatus.LOADING);
			String filename = intent.getStringExtra(INTENT_EXTRA_FILENAME);
			// The default is one day. A value of zero or less turns off the age check in
			// loadPlaylist.
			long maxAgeInMilliSecs = intent.getLongExtra(INTENT_EXTRA_MAX_AGE_IN_MILLISECS, 
					DEFAULT_MAX_AGE_IN_MILLISECS);
			if (filename == null || "".equals(filename)) {
				this.writeStatus(PlaylistStatus.ERROR_LOADING);
				this.broadcastError(filename, null);
			} else {
				Playlist playlist = this.loadPlaylist(filename, maxAgeInMilliSecs);
				// Cancellation overrides whatever status loadPlaylist wrote, and it returns
				// without touching currentPlaylist.
				if (this.cancelled || (this.loader != null && this.loader.isCancelled()) 
						 || (this.expander != null && this.expander.isCancelled())) {
					this.writeStatus(PlaylistStatus.CANCELLED_LOADING);
					this.broadcastError(filename, null);
					return;
				}
				// The STATUS extra carries the status loadPlaylist left, such as STALE or
				// NOT_FOUND.
				if (playlist == null) {
					Intent broadcast = new Intent();
					broadcast.setAction(INTENT_BROADCAST_PLAYLIST_NOT_LOADED);
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					broadcast.putExtra(INTENT_EXTRA_STATUS, this.status.name());
					broadcast.putExtra(INTENT_EXTRA_FILENAME, filename);
					this.sendBroadcast(broadcast);
				} else {
					// The static playlist is replaced only on success; after any failure the
					// previous one stays.
					Audio302105_PlaylistManager.currentPlaylist = playlist;
					if (playlist != null) {
						Intent broadcast = new Intent();
						broadcast.setAction(INTENT_BROADCAST_PLAYLIST_LOADED);
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						broadcast.putExtra(INTENT_EXTRA_FILENAME, filename);
						this.sendBroadcast(broadcast);
					}
				}
			}
		} else if (INTENT_ACTION_EXPAND.equals(action)) {
			this.writeStatus(PlaylistStatus.EXPANDING);
			// Expansion works on the static playlist, so a successful LOAD or a setCurrentPlaylist
			// call must come first.
			Playlist existingPlaylist = Audio302105_PlaylistManager.currentPlaylist;
			if (existingPlaylist == null) {
				this.writeStatus(PlaylistStatus.ERROR_EXPANDING);
				this.broadcastError(null, null);
				return;
			}
			// The ID is captured here so that error broadcasts can still name the playlist.
			String playlistId = existingPlaylist.id;
			// All four resource IDs must be supplied; a missing one defaults to 0, which
			// getStringArray cannot resolve.
			int stringsResIdFiles = 
			intent.getIntExtra(INTENT_EXTRA_FILES_RES_ID, 0);
			int stringsResIdTitles = 
			intent.getIntExtra(INTENT_EXTRA_TITLES_RES_ID, 0);
			int stringsResIdDescriptions = 
			intent.getIntExtra(INTENT_EXTRA_DESCRIPTIONS_RES_ID, 0);
			int stringsResIdTrackTypes = 
			intent.getIntExtra(INTENT_EXTRA_TRACK_TYPES_RES_ID, 0);
			String filename = intent.getStringExtra(INTENT_EXTRA_FILENAME);
			// A null name passes this test; savePlaylist then reports ERROR_SAVING.
			boolean writeAfterExpand = ! "".equals(filename) && 
					 intent.getBooleanExtra(INTENT_EXTRA_SAVE_AFTER_EXPANDING, false);
			Playlist playlist = null;
			if (this.cancelled) {
				this.writeStatus(PlaylistStatus.CANCELLED_EXPANDING);
				this.broadcastError(null, existingPlaylist.id);
				return;
			} else if (existingPlaylist != null) {
				// get string arrays for files, titles and desc from the resources
				Resources res = this.getResources();
				if (res != null) {
					this.expander = new Playlist.PlaylistExpander(existingPlaylist.id, 
						existingPlaylist.name);
					if (this.cancelled) {
						this.expander.cancel();
					}
					if (this.expander != null) {
						String[] files = res.getStringArray(stringsResIdFiles);
						String[] titles = res.getStringArray(stringsResIdTitles);
						String[] descs = res.getStringArray(stringsResIdDescriptions);
						String[] trackTypes = res.getStringArray(stringsResIdTrackTypes);
						this.expander.title = existingPlaylist.title;
						playlist = this.expander.expand(files, titles, descs, trackTypes).build();
					}
				}
			}
			// Cancellation is checked before the null result, so a cancelled expand reports
			// CANCELLED_EXPANDING rather than ERROR_EXPANDING.
			if (this.expander != null && this.expander.isCancelled()) {
				this.writeStatus(PlaylistStatus.CANCELLED_EXPANDING);
				this.broadcastError(null, playlistId);
			} else if (playlist == null) {
				this.writeStatus(PlaylistStatus.ERROR_EXPANDING);
				this.broadcastError(null, playlistId);
			} else {
				// EXPANDED is written before the broadcast. When saving follows, the status moves
				// on to SAVING and then to SAVED or ERROR_SAVING.
				this.writeStatus(PlaylistStatus.EXPANDED);
				Audio302105_PlaylistManager.currentPlaylist = playlist;
				if (playlist != null) {
					Intent broadcast = new Intent();
					broadcast.setAction(INTENT_BROADCAST_PLAYLIST_EXPANDED);
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					broadcast.putExtra(INTENT_EXTRA_PLAYLIST_ID, playlist.id);
					this.sendBroadcast(broadcast);
				}
				if (writeAfterExpand) {
					this.savePlaylist(playlist, filename);
				}
			}
		} else if (INTENT_ACTION_SAVE.equals(action)) {
			this.writeStatus(PlaylistStatus.SAVING);
			// This saves whatever static playlist is current; a null playlist or file name gives
			// ERROR_SAVING.
			this.savePlaylist(Audio302105_PlaylistManager.currentPlaylist, intent.getStringExtra(INTENT_EXTRA_FILENAME));
		} else if (INTENT_ACTION_CANCEL.equals(action)) {
			// Cancelling is handled in onStartCommand.
		}
	}
}

	/**
	 * Loads the playlist from the given file.
	 * 
	 * @param playlistFileName the name of the file to read the playlist from
	 * @param maxAgeInMilliSecs the maximum age of a valid file, in milliseconds
	 * @return the playlist, or <code>null</code> if an error occurred, loading was cancelled or the file is too old
	 */
private Playlist loadPlaylist(String playlistFileName, long maxAgeInMilliSecs) {
	Playlist playlist = null;
	this.loader = new Playlist.PlaylistLoader();
	PlaylistStatus statusError = PlaylistStatus.NOT_FOUND;
	if (this.loader != null) {
		try {
			// Compare the modified time of the file with the current time, so we know how stale it is
			long now, modifiedTime;
			// Both timestamps start at the current time, and now stays as the reference point.
			now = modifiedTime = System.currentTimeMillis();
			this.loader.open(this, playlistFileName);
			// If an error or cancellation occurred, don't try to proceed
			if (this.loader.isCancelled() || this.loader.hasFailed()) {
				// This returns without writing a status, so the caller's LOADING remains unless
				// cancellation is detected.
				return playlist;
			}
			modifiedTime = this.loader.timestamp;
			// For example, now = 100,000,000 and lastModified = 13,600,000 give an age of
			// 86,400,000, exactly one day, which is not stale because the test is >. A negative
			// age, meaning the file is dated in the future, also counts as stale.
			long age = now - modifiedTime;
			if (maxAgeInMilliSecs > 0 && (age < 0 || age > maxAgeInMilliSecs)) {
				writeStatus(PlaylistStatus.STALE);
				return null;
			}
			playlist = this.loader.readPlaylist(this);
			this.writeStatus(PlaylistStatus.FRESH);
			return playlist;
		} catch (FileNotFoundException e) {
			// FileNotFoundException is a subclass of IOException, so this catch must stay before
			// the broader one.
			statusError = PlaylistStatus.NOT_FOUND;
			// and proceed to write the error status
		} catch (IOException e) {
			e.printStackTrace();
			statusError = PlaylistStatus.ERROR_LOADING;
			// and proceed to write the error status
		}
		// This is reached only after an exception; the success path and the early-return paths
		// skip it.
		this.writeStatus(statusError);
	}
	return playlist;
}

/**
 * Saves the playlist to the given file.
 * 
 * @param playlist the playlist to be saved
 * @param playlistFileName the name of the playlist file to write to
 */
private void savePlaylist(Playlist playlist, String playlistFileName) {
	if (playlist == null || playlistFileName == null || "".equals(playlistFileName)) {
		this.writeStatus(PlaylistStatus.ERROR_SAVING);
		this.broadcastError(playlistFileName, null);
		return;
	}
	this.writeStatus(PlaylistStatus.SAVING);
	// The loader field now holds a writer for this playlist, so CANCEL can reach it; onDestroy
	// leaves it alone while the status is SAVING.
	this.loader = new Playlist.PlaylistLoader(playlist);
	if (this.loader == null) {
		return;
	}
	try {
		this.loader.save(this, playlistFileName);
		this.writeStatus(PlaylistStatus.SAVED);
		Intent broadcast = new Intent();
		broadcast.setAction(INTENT_BROADCAST_PLAYLIST_SAVED);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(INTENT_EXTRA_FILENAME, playlistFileName);
		this.sendBroadcast(broadcast);
		// The return skips the error status below; only IOException falls through to it.
		return;
	} catch (IOException e) {
		e.printStackTrace();
	}
	this.writeStatus(PlaylistStatus.ERROR_SAVING);
	this.broadcastError(playlistFileName, null);
}

	/**
	 * Reads the current status from the SharedPreferences file.
	 *
	 * @param context the activity or service calling us
	 * @return the current status
	 */
static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus currentStatus = PlaylistStatus.UNKNOWN;
		
		// This is the same file writeStatus uses, so any component in the app can read the
		// service's progress.
		SharedPreferences prefs = context.getSharedPreferences(PLAYLIST_MANAGER_SHARED_PREFERENCES
				, Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS")) {
			// valueOf throws IllegalArgumentException if the stored name no longer matches an enum
			// constant.
			currentStatus = PlaylistStatus.valueOf(prefs.getString("STATUS"
				, PlaylistStatus.UNKNOWN.name()));
		}
		
		return currentStatus;
	}

/**
 * Writes out the new status to the SharedPreferences file.
 * 
 * @param newStatus the value to be written
 */
private void writeStatus(PlaylistStatus newStatus) {
		this.status = newStatus;
	
		SharedPreferences prefs = getSharedPreferences(PLAYLIST_MANAGER_SHARED_PREFERENCES
				, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("STATUS", newStatus.name());
				// commit() writes before it returns, on the worker thread, so readers see the new
				// status once this call completes.
				editor.commit();
			}
		}
	}

/**
 * Broadcasts the error status.
 * 
 * @param filename	the name of the playlist file we were trying to operate on, if known
 * @param playlistId	the ID of the playlist we were trying to operate on, if known
 */
private void broadcastError(String filename, String playlistId) {
	Intent broadcast = new Intent();
	broadcast.setAction(INTENT_BROADCAST_ERROR);
	broadcast.addCategory(Intent.CATEGORY_DEFAULT);
	// This uses the status field, so callers must call writeStatus before broadcasting an error.
	broadcast.putExtra(INTENT_EXTRA_STATUS, this.status.name());
	if (filename != null) {
		broadcast.putExtra(INTENT_EXTRA_FILENAME, filename);
	}
	if (playlistId != null) {
		broadcast.putExtra(INTENT_EXTRA_PLAYLIST_ID, playlistId);
	}
	this.sendBroadcast(broadcast);
}

/**
 * Returns whether the current static playlist is being expanded.
 * 
 * @param context the activity or service calling us
 * @return <code>true</code> if the current playlist is being expanded
 */
static boolean isExpanding(ContextWrapper context) {
		// The status comes from the preferences file, so it outlives the service and shows the
		// last status written.
		return Audio302105_PlaylistManager.readStatus(context) == PlaylistStatus.EXPANDING;
}

static boolean isLoadingOrExpanding(ContextWrapper context) {
	PlaylistStatus current = Audio302105_PlaylistManager.readStatus(context);
	return (current == PlaylistStatus.LOADING || current == PlaylistStatus.EXPANDING);
}

static boolean isSavingOrExpanding(ContextWrapper context) {
	PlaylistStatus current = Audio302105_PlaylistManager.readStatus(context);
	// An expand that also saves passes through both states in turn.
	return (current == PlaylistStatus.SAVING || current == PlaylistStatus.EXPANDING);
}

@Override
public int onStartCommand(Intent intent, int flags, int startId) {
	// Because this runs on the main thread, CANCEL takes effect at once instead of waiting behind
	// the running intent. It is still passed to super, which queues it, and onHandleIntent ignores
	// it.
	if (intent != null && INTENT_ACTION_CANCEL.equals(intent.getAction())) {
		this.cancelled = true;
		if (this.loader != null) {
			this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (this.expander != null) {
			this.expander.cancel();
		}
		// stopSelf() without a start ID ends the service even while other intents are still
		// queued.
		this.stopSelf();
	}

	return super.onStartCommand(intent, flags, startId);
}

static Playlist getCurrentPlaylist() {
	return Audio302105_PlaylistManager.currentPlaylist;
}

static void setCurrentPlaylist(Playlist playlist) {
	Audio302105_PlaylistManager.currentPlaylist = playlist;
}

}
