/*
 * Runs playlist loading, expansion and saving on the IntentService worker thread and reports each
 * outcome to listeners through broadcast intents. Load reads a file, rejects it when its timestamp
 * is outside the allowed age, and stores the result in the static currentPlaylist. Expand rebuilds
 * that stored playlist from four string-array resources and can then save it. Each step goes
 * through setStatus, which also persists the status to preferences so the static query methods can
 * read it from any context. Cancellation arrives through onStartCommand on the main thread and is
 * seen by the worker through volatile fields.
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
 * Manages playlist operations in background using loaders and expanders.
 */
public class Audio302058_PlaylistManager extends IntentService {
	// --------------------------------------------------------------------------------------------
	// - Class constants
	// --------------------------------------------------------------------------------------------

	private static final String ACTION_LOAD = "com.valmelia.wsfdffghhfff.Audio302058.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND = "com.valmelia.wsfdffghhfff.Audio302058.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE = "com.valmelia.wsfdffghhfff.Audio302058.PlaylistManager.action.SAVE";

	/**
	 * Acted on in onStartCommand, not in onHandleIntent, so it can interrupt work that is already
	 * running on the worker thread.
	 */
	private static final String ACTION_CANCEL = "com.valmelia.wsfdffghhfff.Audio302058.PlaylistManager.action.CANCEL";

	private static final String EXTRA_FILENAME = "com.valmelia.wsfdffghhfff.PlaylistManager.extra.FILENAME";

	/**
	 * A zero or negative value turns the staleness check in loadPlaylist off.
	 */
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.valmelia.wsfdffghhfff.PlaylistManager.extra.MAX_AGE_MILLISECS";

	private static final String EXTRA_FILES_RES_ID = "com.valmelia.wsfdffghhfff.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.valmelia.wsfdffghhfff.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.valmelia.wsfdffghhfff.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.valmelia.wsfdffghhfff.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	/**
	 * Only applies to ACTION_EXPAND, which then saves under EXTRA_FILENAME.
	 */
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.valmelia.wsfdffghhfff.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	protected static final String BROADCAST_PLAYLIST_LOADED = "com.valmelia.wsfdffghhfff.Audio302058.PlaylistManager.broadcast.PLAYLIST_LOADED";

	/**
	 * Carries the status name, such as STALE or NOT_FOUND, so receivers can tell why nothing was
	 * loaded.
	 */
	protected static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.valmelia.wsfdffghhfff.Audio302058.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";

	protected static final String EXTRA_PLAYLIST_ID = "com.valmelia.wsfdffghhfff.PlaylistManager.extra.PLAYLIST_ID";

	protected static final String EXTRA_STATUS = "com.valmelia.wsfdffghhfff.PlaylistManager.extra.STATUS";
	protected static final String BROADCAST_PLAYLIST_EXPANDED = "com.valmelia.wsfdffghhfff.Audio302058.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

	protected static final String BROADCAST_PLAYLIST_SAVED = "com.valmelia.wsfdffghhfff.Audio302058.PlaylistManager.broadcast.PLAYLIST_SAVED";
	
	protected static final String BROADCAST_ERROR = "com.valmelia.wsfdffghhfff.Audio302058.PlaylistManager.broadcast.ERROR";

	/** Name of the preferences file holding the manager status. */
	private static final String PREFS_NAME = "com.valmelia.wsfdffghhfff.Audio302058.PlaylistManager";

	// --------------------------------------------------------------------------------------------
	// - Instance variables
	// --------------------------------------------------------------------------------------------

	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;

	/**
	 * Static, so the playlist outlives this service instance and is shared with callers of
	 * getCurrentPlaylist and setCurrentPlaylist in the same process.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Written on the main thread by onStartCommand and read on the worker thread, hence volatile.
	 */
	private volatile boolean cancelled;
	private volatile PlaylistStatus status =
			PlaylistStatus.UNKNOWN;
	// --------------------------------------------------------------------------------------------
	// - IntentService implementation
	// --------------------------------------------------------------------------------------------

	public Audio302058_PlaylistManager() {
		super("Audio302058_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public void onDestroy() {
		// A loader created for saving is left alone while the status is SAVING, so destroying the
		// service does not cut a save short. A running expander is always cancelled.
		if (status != PlaylistStatus.SAVING && loader != null
				&& (loader.isRunning() || loader.isPending())) {
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (expander != null
				&& (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}
		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();

			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// The default of 86400000 ms allows a playlist file up to 24 hours old.
				final long maxAgeMillis = intent.getLongExtra(
						EXTRA_MAX_AGE_MILLISECS, 86400000L);
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				Playlist playlist = loadPlaylist(filename, maxAgeMillis);
				// Cancellation is checked before the result, so a playlist read just as cancel
				// arrived is still reported as CANCELLED_LOADING.
				if (cancelled || (loader != null && loader.isCancelled())
						|| (expander != null && expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
				} else if (playlist == null) {
					Intent broadcast = new Intent();
					broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					broadcast.putExtra(EXTRA_STATUS, status.name());
					broadcast.putExtra(EXTRA_FILENAME, filename);
					sendBroadcast(broadcast);
				} else if (playlist != null) {
					Intent broadcast = new Intent();
					broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					// The playlist is stored before the broadcast is sent, so a receiver can fetch
					// it with getCurrentPlaylist.
					currentPlaylist = playlist;
					broadcast.putExtra(EXTRA_FILENAME, filename);
					sendBroadcast(broadcast);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = currentPlaylist;
				if (playlist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				// The id is taken before expansion so every error broadcast below names the
				// playlist that was requested.
				String id = playlist.id;
				final int filesResId = intent.getIntExtra(
						EXTRA_FILES_RES_ID, 0);
				final int titlesResId = intent.getIntExtra(
						EXTRA_TITLES_RES_ID, 0);
				final int descriptionsResId = intent. 
						getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				final int trackTypesResId = intent.getIntExtra(
						EXTRA_TRACK_TYPES_RES_ID, 0);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// A null filename passes the empty-string test, so with the flag set doSave is
				// true and savePlaylist then ends in ERROR_SAVING.
				final boolean doSave = (!"".equals(filename) && intent.  
						getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false)); 
 				if (cancelled) {
					playlist = null; // to handle broadcast
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, id);
					return;
				} else if (playlist != null) {
					Resources res = getResources();
					if (res != null) {
						expander = new Playlist.PlaylistExpander(playlist.id, 
								playlist.name);
						// Covers a cancel that arrived between the first check and the creation of
						// the expander, which onStartCommand could not reach yet.
						if (cancelled) {
							expander.cancel();
						}
						if (expander != null) {
							// The four arrays come from the resource ids in the intent. Each id
							// defaults to 0.
							String[] files = res.getStringArray(filesResId);
							String[] titles = res.getStringArray(titlesResId);
							String[] descriptions = res.getStringArray(
									descriptionsResId);
							String[] trackTypes = res.getStringArray(
									trackTypesResId);
							// copy remaining playlist details
							expander.description = playlist.description;
							expander.author = playlist.author;
							expander.version = playlist.version;
							playlist =
									expander.expand(files, titles, descriptions,
									trackTypes).build();
						} else {
							playlist = null;
						}
					} else {
						playlist = null;
					}
				}
				// Checked after expand() returns, because a cancel can land while it runs.
				if (expander != null && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, id);
					return;
				}
				if (playlist != null) {
					setStatus(PlaylistStatus.EXPANDED);
					if (playlist != null) {
						Intent broadcast = new Intent();
						broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						currentPlaylist = playlist;
						broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						sendBroadcast(broadcast);
					}
					if (doSave) {
						savePlaylist(playlist, filename);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, id);
				}
			} else if (ACTION_SAVE.equals(action)) {
				// The status is set here and also set again inside savePlaylist. A null
				// currentPlaylist or filename ends in ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(currentPlaylist, 
						intent.getStringExtra(EXTRA_FILENAME));                            
			} else if (ACTION_CANCEL.equals(action)) {
				// Handled in onStartCommand()
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {    
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				// A later ACTION_LOAD or ACTION_EXPAND on this instance sees the flag and ends as
				// cancelled.
				cancelled = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				stopSelf();
			}
		}
		// The cancel intent is still passed to super, so it is also queued for onHandleIntent,
		// where it does nothing.
		return super.onStartCommand(intent, flags, startId);
	}	
	
	// --------------------------------------------------------------------------------------------
	// - Helper methods
	// --------------------------------------------------------------------------------------------

	private Playlist loadPlaylist(String filename, long maxAgeMillis) { 
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// The time is read before open() so that slow file access does not add to the
				// computed age.
				long now = System.currentTimeMillis();
				loader.open(this, filename);
				// A cancelled or failed loader returns without changing the status, so the status
				// set by the caller stays in place.
				if (loader.isCancelled() || loader.hasFailed()) {
					return null;
				}
				// Check if playlist is stale
				long age = now - loader.timestamp;
				// A negative age means the stored timestamp is in the future. For example, with
				// max 86400000 and a file written 90000000 ms ago, the age is over the limit and
				// the file is stale.
				boolean isStale = 
					age < 0L || age > maxAgeMillis;
				// A stale file returns null before the playlist body is read.
				if (maxAgeMillis > 0 && isStale) {
					status = PlaylistStatus.STALE;
					setStatus(status);
					return null;
				}
				Playlist playlist = loader.readPlaylist(this);
				status = PlaylistStatus.FRESH;
				setStatus(status);
				// Return the loader's playlist
				return playlist;
			} catch (FileNotFoundException e) {
				status = PlaylistStatus.NOT_FOUND;
			} catch (IOException e) {
				e.printStackTrace();
				status = PlaylistStatus.ERROR_LOADING;
			}
			// Reached only from the catch blocks. It persists NOT_FOUND or ERROR_LOADING.
			setStatus(status);
		}
		return null;
	}
 
	private void savePlaylist(Playlist playlist, String filename) {
		// A null playlist, a null or empty filename, or an IOException all fall through to the
		// ERROR_SAVING path at the end.
		if (playlist != null && filename != null && !"".equals(filename)) {
			// The loader class also handles saving
			status = PlaylistStatus.SAVING;
			setStatus(status);
			// Replacing the loader field also makes onDestroy skip it, because the status is now
			// SAVING.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null) {
				return;
			}
			try {
				loader.save(this, filename);
				status = PlaylistStatus.SAVED;
				setStatus(status);
				Intent broadcast = new Intent();
				broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
				broadcast.addCategory(Intent.CATEGORY_DEFAULT);
				broadcast.putExtra(EXTRA_FILENAME, filename);
				sendBroadcast(broadcast);
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		status = PlaylistStatus.ERROR_SAVING;
		setStatus(status);
		broadcastError(filename, null);
	}

	/** Set the playlist manager's status. */
	private void setStatus(PlaylistStatus status) {
		// commit() writes synchronously on this worker thread, so getStatus called from another
		// component right after sees the new value.
		this.status = status;
		// Store the new status in Preferences
		SharedPreferences prefs = getSharedPreferences(
				PREFS_NAME,
				Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(PREF_MANAGER_STATUS, status.name());
				editor.commit();
			}
		}
	}
	
	/** Broadcast an error status. */
	private void broadcastError(String filename, String playlistId) {
		Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_ERROR);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		// Callers set the status before calling, so the broadcast reports the failure kind.
		broadcast.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			broadcast.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		sendBroadcast(broadcast);
	}

	// --------------------------------------------------------------------------------------------
	// - Static helper methods
	// --------------------------------------------------------------------------------------------

	/** Preference key for the playlist manager/expander status. */ 
	protected static final String PREF_MANAGER_STATUS = "STATUS";
	
	/** 
	 * Return the current playlist. 
	 * 
	 * @return The current playlist, which may be null.
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	/**
	 * Reads the value persisted by setStatus, so it works without a running service and returns
	 * UNKNOWN when nothing was ever stored.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		// Load status from Preferences
		SharedPreferences prefs = context.getSharedPreferences(
				PREFS_NAME,
				Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains(PREF_MANAGER_STATUS)) {
			// valueOf throws IllegalArgumentException if the stored name matches no PlaylistStatus
			// constant.
			status = PlaylistStatus.valueOf(prefs.getString(
					PREF_MANAGER_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	/**
	 * Set the current playlist. This overrides any
	 * playlist that was loaded from a file.
	 * 
	 * @param playlist The playlist to set as current.
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * Returns true if expanding a playlist. 
	 * 
	 * @param context The current Context or Activity that we are running in.
	 */
	static boolean isExpanding(ContextWrapper context) {
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}	
	
	/**
	 * Returns true if loading or expanding a playlist. 
	 * 
	 * @param context The current Context or Activity that we are running in.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		// Reads the persisted status, not the field of a live instance.
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}	
	
	/**
	 * Returns true if saving or expanding a playlist. 
	 * 
	 * @param context The current Context or Activity that we are running in.
	 */
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}	
}
