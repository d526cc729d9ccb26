/*
 * Runs playlist jobs in the background as an IntentService: load a playlist file, expand the
 * current playlist from four string-array resources, or save it, handling one queued intent at a
 * time on a worker thread. Each step records a PlaylistStatus in a volatile field and commits it
 * to SharedPreferences, so the static helpers can query progress from any component. Outcomes go
 * out as broadcasts in CATEGORY_DEFAULT. The playlist lives in a static field shared across
 * service instances, so expand and save need an earlier load or setCurrentPlaylist call.
 * ACTION_CANCEL is handled in onStartCommand on the main thread, so it can reach a job already
 * running.
 */
package com.valmelia.wsfdffghhfff;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio302098_PlaylistManager extends IntentService {
	static final String ACTION_LOAD_PLAYLIST = "com.valmelia.wsfdffghhfff.Audio302098.PlaylistManager.action.LOAD";
	static final String ACTION_EXPAND_PLAYLIST = "com.valmelia.wsfdffghhfff.Audio302098.PlaylistManager.action.EXPAND";
	static final String ACTION_SAVE_PLAYLIST = "com.valmelia.wsfdffghhfff.Audio302098.PlaylistManager.action.SAVE";
	static final String ACTION_CANCEL = "com.valmelia.wsfdffghhfff.Audio302098.PlaylistManager.action.CANCEL";
	static final String PREF_FILE = "com.valmelia.wsfdffghhfff.Audio302098.PlaylistManager";
	static final String PREF_STATUS = "STATUS";
	static final String EXTRA_FILE_NAME = "com.valmelia.wsfdffghhfff.PlaylistManager.extra.FILENAME";
	static final String EXTRA_PLAYLIST_ID = "com.valmelia.wsfdffghhfff.PlaylistManager.extra.PLAYLIST_ID";
	static final String EXTRA_FILES_RES_ID = "com.valmelia.wsfdffghhfff.PlaylistManager.extra.FILES_RES_ID";
	static final String EXTRA_TITLES_RES_ID = "com.valmelia.wsfdffghhfff.PlaylistManager.extra.TITLES_RES_ID";
	static final String EXTRA_DESCRIPTIONS_RES_ID = "com.valmelia.wsfdffghhfff.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	static final String EXTRA_TRACK_TYPES_RES_ID = "com.valmelia.wsfdffghhfff.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	static final String EXTRA_SAVE_AFTER_EXPANDING = "com.valmelia.wsfdffghhfff.PlaylistManager.extra.SAVE_AFTER_EXPANDING";	
	/**
	 * 60*60*24*1000 = 86,400,000 ms; used when the load intent carries no max-age extra (the int
	 * widens to the long default).
	 */
	static final int DEFAULT_MAX_AGE_MILLISECS = 60 * 60 * 24 * 1000; // Default is one day.
	static final String EXTRA_MAX_AGE_MILLISECS = "com.valmelia.wsfdffghhfff.PlaylistManager.extra.MAX_AGE_MILLISECS";
	
	static final String PLAYLIST_SAVED_ACTION = "com.valmelia.wsfdffghhfff.Audio302098.PlaylistManager.broadcast.PLAYLIST_SAVED";
	static final String PLAYLIST_EXPANDED_ACTION = "com.valmelia.wsfdffghhfff.Audio302098.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	static final String PLAYLIST_LOADED_ACTION = "com.valmelia.wsfdffghhfff.Audio302098.PlaylistManager.broadcast.PLAYLIST_LOADED";
	static final String PLAYLIST_NOT_LOADED_ACTION = "com.valmelia.wsfdffghhfff.Audio302098.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	static final String ERROR_ACTION = "com.valmelia.wsfdffghhfff.Audio302098.PlaylistManager.broadcast.ERROR";
	
	static final String EXTRA_STATUS = "com.valmelia.wsfdffghhfff.PlaylistManager.extra.STATUS";

	/**
	 * Written on the worker thread and read in onStartCommand and onDestroy on the main thread,
	 * hence volatile; also reused by savePlaylist for saving.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Static so it outlives the service instance, which stops after its queue empties.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Set only in onStartCommand; once true, every later load or expand on this instance reports
	 * cancellation.
	 */
	private volatile boolean cancelRequested; 
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN; 
	
	public Audio302098_PlaylistManager() {
		super(Audio302098_PlaylistManager.class.getSimpleName());
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	/**
	 * Returns null unless open succeeds without cancellation or failure and the file is fresh
	 * enough. If open reports cancellation or failure without an exception, no status is set here,
	 * so the caller's LOADING remains.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// Taken before open, so time spent opening does not count toward the file's age.
				long now = System.currentTimeMillis();
				loader.open(this, filename);
				if (!loader.isCancelled() && !loader.hasFailed()) {
					long ageOfFile = now - loader.timestamp;
					// Zero or negative max age turns the check off. Example: max age 3,600,000 and
					// a file written 5,000,000 ms ago gives STALE. A timestamp in the future gives
					// a negative age, which is also STALE.
					if ((maxAgeMillisecs <= 0) || (ageOfFile >= 0 && ageOfFile <= maxAgeMillisecs)) {
						playlist = loader.readPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					}
					else { // File is too old. Signal this to caller.
						setStatus(PlaylistStatus.STALE);						
					}
				}
			}
			catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	/**
	 * Returns UNKNOWN when nothing has been stored. A stored string that names no constant would
	 * make valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
		SharedPreferences preferences = context.getSharedPreferences(PREF_FILE, MODE_PRIVATE);
		if (preferences != null) {
			if (preferences.contains(PREF_STATUS)) {
				playlistStatus = PlaylistStatus.valueOf(preferences.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
			}
		}
		return playlistStatus;		
	}

	/**
	 * Lets callers seed the playlist that expand and save work on, without a load.
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	/**
	 * Success sets SAVED and broadcasts PLAYLIST_SAVED with the filename. A null playlist, a null
	 * or empty filename, or an IOException falls through to ERROR_SAVING plus an error broadcast.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null) {
				try {
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					Intent broadcast = new Intent();
					broadcast.setAction(PLAYLIST_SAVED_ACTION);
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					broadcast.putExtra(EXTRA_FILE_NAME, filename);
					sendBroadcast(broadcast);
					// Skips the shared failure path below.
					return;
				}
				catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		// The status must be set before broadcastError, which copies the current status name into
		// the intent.
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * commit() writes synchronously, so another component calling readStatus right after sees the
	 * new value.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences preferences = getSharedPreferences(PREF_FILE, MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString(PREF_STATUS, status.name());
				editor.commit();
			}
		}
	}
	
	/**
	 * Receivers tell failures apart by the status extra, for example ERROR_SAVING versus
	 * CANCELLED_EXPANDING. File name and id are added only when non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent broadcast = new Intent();
		broadcast.setAction(ERROR_ACTION);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			broadcast.putExtra(EXTRA_FILE_NAME, filename);
		}
		if (playlistId != null) {
			broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		sendBroadcast(broadcast);		
	}
	
	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus playlistStatus = readStatus(context);
		return (playlistStatus == PlaylistStatus.EXPANDING);
	}

	/**
	 * EXPANDING counts as busy for both loading and saving checks.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus playlistStatus = readStatus(context);
		return ((playlistStatus == PlaylistStatus.LOADING) || (playlistStatus == PlaylistStatus.EXPANDING));
	}
	
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus playlistStatus = readStatus(context);
		return ((playlistStatus == PlaylistStatus.SAVING) || (playlistStatus == PlaylistStatus.EXPANDING));
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public void onDestroy() {
		// The loader field may hold a saving loader. While the status is SAVING, it is left alone,
		// and only a load is marked cancelled.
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
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD_PLAYLIST.equals(action)) {
				// Set before validating the filename, so isLoadingOrExpanding reports busy at
				// once.
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILE_NAME);
				final long maxAgeMillisecs =  intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
				else {
					Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
					// Cancellation is checked first, so even a successfully read playlist is
					// dropped. An expander cancelled during an earlier expand on this instance
					// also counts.
					if (cancelRequested || 
							(loader != null && loader.isCancelled()) || 
							(expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else if (playlist == null) {
						Intent broadcast = new Intent();
						broadcast.setAction(PLAYLIST_NOT_LOADED_ACTION);
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						broadcast.putExtra(EXTRA_STATUS, status.name());
						broadcast.putExtra(EXTRA_FILE_NAME, filename);
						sendBroadcast(broadcast);
					}
					else if (playlist != null) {	
						Intent broadcast = new Intent();
						broadcast.setAction(PLAYLIST_LOADED_ACTION);
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						// Stored before broadcasting, so receivers calling getCurrentPlaylist get
						// the new playlist.
						currentPlaylist = playlist;
						broadcast.putExtra(EXTRA_FILE_NAME, filename);
						sendBroadcast(broadcast);
					}					
				}
			}
			else if (ACTION_EXPAND_PLAYLIST.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// This local shadows the static field of the same name.
				Playlist currentPlaylist = getCurrentPlaylist();
				if (currentPlaylist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				Playlist expandedPlaylist = null;
				String playlistId = currentPlaylist.id;
				// A missing id defaults to 0, so callers must supply all four array ids for
				// getStringArray to succeed.
				int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				String filename = intent.getStringExtra(EXTRA_FILE_NAME);
				boolean saveAfterExpanding = false;
				// A null filename passes this test. If saving was requested, savePlaylist then
				// reports ERROR_SAVING.
				if (!"".equals(filename)) {
					saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
				}
				if (cancelRequested) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, currentPlaylist.id);
					return;
				}
				else if (currentPlaylist != null) {
					Resources resources = getResources();
					if (resources != null) {
						expander = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.name);
						// Catches a cancel that arrived after the check above but before the
						// expander existed.
						if (cancelRequested) {
							expander.cancel();
						}
						if (expander != null) {
							String[] files = resources.getStringArray(filesResId);
							String[] titles = resources.getStringArray(titlesResId);
							String[] descriptions = resources.getStringArray(descriptionsResId);
							String[] trackTypes = resources.getStringArray(trackTypesResId);
							expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
						}
					}
				}
				// Cancellation takes precedence over a built playlist.
				if (expander != null && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
				}
				else if (expandedPlaylist != null) {
					setStatus(PlaylistStatus.EXPANDED);
					if (expandedPlaylist != null) {
						Intent broadcast = new Intent();
						broadcast.setAction(PLAYLIST_EXPANDED_ACTION);
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						// Replaces the shared playlist before broadcasting. Any save below follows
						// EXPANDED with its own SAVED or error broadcast.
						Audio302098_PlaylistManager.currentPlaylist = expandedPlaylist;
						broadcast.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
						sendBroadcast(broadcast);
					}
					if (saveAfterExpanding) {
						savePlaylist(expandedPlaylist, filename);
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
			}
			else if (ACTION_SAVE_PLAYLIST.equals(action)) {
				// With no current playlist, savePlaylist turns this into ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				Playlist currentPlaylist = getCurrentPlaylist();
				final String filename = intent.getStringExtra(EXTRA_FILE_NAME);
				savePlaylist(currentPlaylist, filename);
			}
			else if (ACTION_CANCEL.equals(action)) {
				// Nothing to be done here. onStartCommand picks up this one.
			}
		}
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			cancelRequested = true;
			if (loader != null) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if (expander != null) {
				expander.cancel();
			}
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
