package com.valmelia.wsfdffghhfff;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/** An intent service which loads, expands and saves playlists, reporting its progress
 * through broadcasts and a status kept in the shared preferences.
 */
public class Audio302108_PlaylistManager extends IntentService {
	/** Intent action Loads the playlist stored in the file named by the FILENAME extra. */
	public static final String ACTION_LOAD = "com.valmelia.wsfdffghhfff.Audio302108.PlaylistManager.action.LOAD";
	
	/** Intent action Expands the current playlist with the string-array resources named by the *_RES_ID extras. */
	public static final String ACTION_EXPAND = "com.valmelia.wsfdffghhfff.Audio302108.PlaylistManager.action.EXPAND";
	
	/** Intent action Saves the current playlist to the file named by the FILENAME extra. */
	public static final String ACTION_SAVE = "com.valmelia.wsfdffghhfff.Audio302108.PlaylistManager.action.SAVE";
	
	/** Intent action Cancels any load/save/expand operation in progress. */
	public static final String ACTION_CANCEL = "com.valmelia.wsfdffghhfff.Audio302108.PlaylistManager.action.CANCEL";
	
	/** Intent broadcast action broadcast when a playlist has been loaded. */
	public static final String BROADCAST_PLAYLIST_LOADED = "com.valmelia.wsfdffghhfff.Audio302108.PlaylistManager.broadcast.PLAYLIST_LOADED";
	
	/** Intent broadcast action broadcast when a playlist has been expanded. */
	public static final String BROADCAST_PLAYLIST_EXPANDED = "com.valmelia.wsfdffghhfff.Audio302108.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	
	/** Intent broadcast action broadcast when a playlist has been saved. */
	public static final String BROADCAST_PLAYLIST_SAVED = "com.valmelia.wsfdffghhfff.Audio302108.PlaylistManager.broadcast.PLAYLIST_SAVED";
	
	/** Broadcast when a playlist is not loaded. */
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.valmelia.wsfdffghhfff.Audio302108.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	
	/** Intent broadcast action broadcast when there has been a playlist handling error. */
	public static final String BROADCAST_ERROR = "com.valmelia.wsfdffghhfff.Audio302108.PlaylistManager.broadcast.ERROR";
	
	/** Intent extra containing the name of a playlist file. */
	public static final String EXTRA_FILENAME = "com.valmelia.wsfdffghhfff.PlaylistManager.extra.FILENAME";
	
	/** Intent extra containing the number of milliseconds a local playlist is allowed to be cached before being
	 * considered stale when loading.
	 */
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.valmelia.wsfdffghhfff.PlaylistManager.extra.MAX_AGE_MILLISECS";
	
	/** Intent extra containing the status of the playlist. */
	public static final String EXTRA_STATUS = "com.valmelia.wsfdffghhfff.PlaylistManager.extra.STATUS";
	
	/** Intent extra containing a resource ID referring to a string-array resource containing the track files. */
	public static final String EXTRA_FILES_RES_ID = "com.valmelia.wsfdffghhfff.PlaylistManager.extra.FILES_RES_ID";
	
	/** Intent extra containing a resource ID referring to a string-array resource containing the track titles. */
	public static final String EXTRA_TITLES_RES_ID = "com.valmelia.wsfdffghhfff.PlaylistManager.extra.TITLES_RES_ID";
	
	/** Intent extra containing a resource ID referring to a string-array resource containing the track descriptions. */
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.valmelia.wsfdffghhfff.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	
	/** Intent extra containing a resource ID referring to a string-array resource containing the track types. */
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.valmelia.wsfdffghhfff.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	
	/** Intent extra containing the playlist ID. */
	public static final String EXTRA_PLAYLIST_ID = "com.valmelia.wsfdffghhfff.PlaylistManager.extra.PLAYLIST_ID";
	
	/** Intent extra which if set to true will cause the expanded playlist to be saved using the FILENAME
	 * extra without explicitly needing to send another Intent to save it
	 */
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.valmelia.wsfdffghhfff.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	
	private static final String PREFS_NAME = "com.valmelia.wsfdffghhfff.Audio302108.PlaylistManager";
	
	private static final String STATUS = "STATUS";
	
	
	/**
	 * Static, so the playlist outlives one service instance: the service stops once its queue
	 * drains, and a later LOAD, EXPAND or SAVE still sees it through the static accessors.
	 */
	private static Playlist currentPlaylist;
	
	/**
	 * These fields are volatile because onStartCommand writes them on the main thread while
	 * onHandleIntent reads them on the worker thread.
	 */
	private volatile Playlist.PlaylistLoader fileTask;
	private volatile Playlist.PlaylistExpander expandTask;
	private volatile boolean cancelled;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	public Audio302108_PlaylistManager() {
		super("Audio302108_PlaylistManager");
	}
	
	

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public void onDestroy() {
		// During a save fileTask holds the writer and is left untouched. Otherwise a pending or
		// running load is marked cancelled.
		if (status != PlaylistStatus.SAVING && fileTask != null) {
			if (fileTask.isPending() || fileTask.isRunning()) {
				fileTask.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if (expandTask != null) {
			if (expandTask.isPending() || expandTask.isRunning()) {
				expandTask.cancel();
			}
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null) {
			return;
		}
		final String action = intent.getAction();
		if (ACTION_LOAD.equals(action)) {
			updateStatus(PlaylistStatus.LOADING);
			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			// The int product is 86,400,000, well within int range.
			final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 1000*60*60*24); // 1 day by default
			if (filename == null || "".equals(filename)) {
				updateStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}
			
			Playlist playlist = loadPlaylist(filename, maxAge);
			// Cancellation is tested before the null check because a cancelled load also returns
			// null. In the other order it would be reported as NOT_LOADED.
			if (cancelled || (fileTask != null && fileTask.isCancelled()) || (expandTask != null && expandTask.isCancelled())) {
				updateStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
			}		
			else if (playlist != null) {
				if (playlist != null) {
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// The current playlist is set before sending, so a receiver calling
					// getCurrentPlaylist sees the new one.
					setCurrentPlaylist(playlist);
					broadcastIntent.putExtra(EXTRA_FILENAME, filename);
					sendBroadcast(broadcastIntent);
				}
			}
			else {
				// Here status holds whatever loadPlaylist left: STALE, NOT_FOUND, ERROR_LOADING,
				// or still LOADING when the read failed without throwing.
				Intent broadcastIntent = new Intent();
				broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				broadcastIntent.putExtra(EXTRA_STATUS, status.name());
				broadcastIntent.putExtra(EXTRA_FILENAME, filename);
				sendBroadcast(broadcastIntent);
			}
		}
	
		else if (ACTION_EXPAND.equals(action)) {
			updateStatus(PlaylistStatus.EXPANDING);
			String playlistId = null;
			Playlist playlist = null;
			boolean saveAfterExpanding = false;
			
			playlist = getCurrentPlaylist();
			if (playlist != null) {
				playlistId = playlist.id;
			}
			else {
				updateStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}
			
			// All four extras are needed: 0 is never a valid resource ID, and getStringArray
			// throws Resources.NotFoundException for it.
			int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
			int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
			int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
			int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			// A null FILENAME passes this test. A save then requested goes to savePlaylist, which
			// reports ERROR_SAVING.
			if (!"".equals(filename)) {
				saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
			}
			
			if (cancelled) {
				updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlist.id);
				playlist = null;
				return;
			}
			else if (playlist != null) {
				Resources res = getResources();
				if (res != null) {
					// The expander is given the current playlist's id, title, description, author,
					// category and image URL.
					expandTask = new Playlist.PlaylistExpander(playlist.id, playlist.name);
					if (cancelled) {
						expandTask.cancel();
					}
					if (expandTask != null) {
						String[] files = res.getStringArray(filesResId);
						String[] titles =res.getStringArray(titlesResId);
						String[] descriptions = res.getStringArray(descriptionsResId);
						String[] trackTypes = res.getStringArray(trackTypesResId);
						expandTask.description = playlist.description;
						expandTask.author = playlist.author;
						expandTask.category = playlist.category;
						playlist = expandTask.expand(files, titles, descriptions, trackTypes).build();
					}
					else {
						playlist = null;
					}
				}
				else {
					playlist = null;
				}
			}
			
			// A cancel that lands during expand() is reported as CANCELLED_EXPANDING, not as an
			// expansion error.
			if (expandTask != null && expandTask.isCancelled()) {
				updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
				// The id captured before expansion is used, since playlist may be null by now.
				broadcastError(null, playlistId);
				return;
			}
			
			if (playlist != null) {
				updateStatus(PlaylistStatus.EXPANDED);
							
				if (playlist != null) {
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// The current playlist is set before the broadcast, as for LOAD.
					setCurrentPlaylist(playlist);
					broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
					sendBroadcast(broadcastIntent);
				}
				// The save runs on the same worker thread after EXPANDED is broadcast, moving
				// status through SAVING to SAVED or ERROR_SAVING.
				if (saveAfterExpanding) {
					savePlaylist(playlist, filename);
				}
			}
			else {
				updateStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, playlistId);
			}
			
		}
		
		else if (ACTION_SAVE.equals(action)) {
			updateStatus(PlaylistStatus.SAVING);
			
			// With nothing loaded or expanded this is null, and savePlaylist reports ERROR_SAVING.
			Playlist playlist = getCurrentPlaylist();
			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			savePlaylist(playlist, filename);
		}
	}
	
	/**
	 * Returns null on cancel, read failure, staleness, a missing file or an IO error. Only the
	 * last three change status.
	 */
	private Playlist loadPlaylist(final String filename, final long maxAge) {
		Playlist playlist = null;
		
		fileTask = new Playlist.PlaylistLoader();
		if (fileTask != null) {
			try {
				// The time is taken before the read, so the read's own duration does not add to
				// the age.
				final long now = System.currentTimeMillis();
				fileTask.open(this, filename);
				if (fileTask.isCancelled() || fileTask.hasFailed()) {
					return playlist;
				}
				final long age = (now - fileTask.timestamp);
				// A maxAge of zero or less turns the check off. A timestamp in the future, giving
				// a negative age, counts as stale. With the default 86,400,000 ms, a file written
				// 90,000,000 ms ago is stale.
				if (maxAge > 0 && (age < 0L || age > maxAge)) {
					updateStatus(PlaylistStatus.STALE);
					return null;
				}
				playlist = fileTask.readPlaylist(this);
				updateStatus(PlaylistStatus.FRESH);
			}
			catch (FileNotFoundException fnfe) {
				updateStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException ioe) {
				ioe.printStackTrace();
				updateStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}
	
	private void savePlaylist(final Playlist playlist, final String filename) {
		// Things we can fail on are if the playlist is null or if the filename is null, 
		// of if we can't save the file:
		if (playlist == null || filename == null || "".equals(filename)) {
			updateStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		updateStatus(PlaylistStatus.SAVING);
		// The writer goes into fileTask. onDestroy checks for SAVING so that it leaves this task
		// alone.
		fileTask = new Playlist.PlaylistLoader(playlist);
		if (fileTask != null) {
			try {
				// Never taken; declares the IOException handled below.
				if (false) throw new IOException("");
				fileTask.save(this, filename);
				updateStatus(PlaylistStatus.SAVED);
				Intent broadcastIntent = new Intent();
				broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				broadcastIntent.putExtra(EXTRA_FILENAME, filename);
				sendBroadcast(broadcastIntent);
			}
			catch(IOException ioe) {
				ioe.printStackTrace();
				updateStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(filename, null);
			}
		}
	}
	
	/**
	 * The field is updated first, then the status is persisted with a blocking commit. This runs
	 * on the worker thread, and loadStatus can read the new value as soon as it returns.
	 */
	private void updateStatus(final PlaylistStatus newStatus) {
		status = newStatus;
		SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (settings == null) {
			return;
		}
		SharedPreferences.Editor editor = settings.edit();
		if (editor == null) {
			return;
		}
		editor.putString(STATUS, newStatus.name());
		editor.commit();
	}
	
	/**
	 * EXTRA_STATUS takes status at send time, so callers set the error status first. Filename and
	 * id are added only when non-null.
	 */
	private void broadcastError(final String filename, final String playlistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		sendBroadcast(broadcastIntent);
	}
	
	/**
	 * The stored name must match a PlaylistStatus constant, or valueOf throws
	 * IllegalArgumentException.
	 */
	static PlaylistStatus loadStatus(final ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences settings = contextWrapper.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (settings != null && settings.contains(STATUS)) {
			String statusName = settings.getString(STATUS, PlaylistStatus.UNKNOWN.name());
			status = PlaylistStatus.valueOf(statusName);
		}
		return status;
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	static void setCurrentPlaylist(final Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	/**
	 * This reads the persisted status, so it reflects the last operation even after the service
	 * has stopped.
	 */
	static boolean isLoadingOrExpanding(final ContextWrapper contextWrapper) {
		final PlaylistStatus status = loadStatus(contextWrapper);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isExpanding(final ContextWrapper contextWrapper) {
		final PlaylistStatus status = loadStatus(contextWrapper);
		return (status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isSavingOrExpanding(final ContextWrapper contextWrapper) {
		final PlaylistStatus status = loadStatus(contextWrapper);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}
	
	/**
	 * This runs on the main thread before the intent is queued, so CANCEL reaches a task while
	 * onHandleIntent is still busy with it. Handling it in onHandleIntent would make it wait
	 * behind the very operation it targets.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// The caller wants to cancel the current operation, so stop the service:
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
			if (fileTask != null) {
				fileTask.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if (expandTask != null) {
				expandTask.cancel();
			}
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}

}
