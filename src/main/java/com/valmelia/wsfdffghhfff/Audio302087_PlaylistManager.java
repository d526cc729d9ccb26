/*
 * An IntentService that loads, expands and saves a Playlist on its worker thread, one queued
 * intent at a time, and reports each outcome by broadcast. Every status change goes through
 * setStatus, which also persists it to shared preferences so the static isLoading, isExpanding and
 * isBusy helpers can read it from any ContextWrapper. The loaded or expanded result goes into the
 * static currentPlaylist, which callers read and replace through getCurrentPlaylist and
 * setCurrentPlaylist. ACTION_CANCEL is handled on the main thread in onStartCommand by marking the
 * live loader and expander cancelled, and the worker checks those marks once its work returns.
 * ACTION_EXPAND can chain into a save.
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

public class Audio302087_PlaylistManager extends IntentService {
	static final String SHAREDPREFS_IDENTIFIER = "com.valmelia.wsfdffghhfff.Audio302087.PlaylistManager";
	static final String SHAREDPREF_STATUS = "STATUS";
	public static final String ACTION_LOAD = "com.valmelia.wsfdffghhfff.Audio302087.PlaylistManager.action.LOAD";
	public static final String ACTION_EXPAND = "com.valmelia.wsfdffghhfff.Audio302087.PlaylistManager.action.EXPAND";
	public static final String ACTION_SAVE = "com.valmelia.wsfdffghhfff.Audio302087.PlaylistManager.action.SAVE";
	public static final String ACTION_CANCEL = "com.valmelia.wsfdffghhfff.Audio302087.PlaylistManager.action.CANCEL";
	public static final String EXTRA_FILENAME = "com.valmelia.wsfdffghhfff.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_PLAYLIST_ID = "com.valmelia.wsfdffghhfff.PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_FILES_RES_ID = "com.valmelia.wsfdffghhfff.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "com.valmelia.wsfdffghhfff.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.valmelia.wsfdffghhfff.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.valmelia.wsfdffghhfff.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_MAX_AGE_MILLIS = "com.valmelia.wsfdffghhfff.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_STATUS = "com.valmelia.wsfdffghhfff.PlaylistManager.extra.STATUS";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.valmelia.wsfdffghhfff.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	public static final String BROADCAST_PLAYLIST_LOADED = "com.valmelia.wsfdffghhfff.Audio302087.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = "com.valmelia.wsfdffghhfff.Audio302087.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED = "com.valmelia.wsfdffghhfff.Audio302087.PlaylistManager.broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.valmelia.wsfdffghhfff.Audio302087.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_ERROR = "com.valmelia.wsfdffghhfff.Audio302087.PlaylistManager.broadcast.ERROR";
	/**
	 * Static so it outlives each service instance; the service replaces it only after a load or an
	 * expansion that was not cancelled.
	 */
	private static Playlist currentPlaylist = null;
	/**
	 * Volatile because onStartCommand and onDestroy read these fields on the main thread while
	 * onHandleIntent writes them on the worker thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistLoader loader = null;
	private volatile Playlist.PlaylistExpander expander = null;
	/**
	 * Set only by ACTION_CANCEL; the load and expand branches check it after their work returns.
	 */
	private volatile boolean cancelled = false;
	
	public Audio302087_PlaylistManager() {
		super("Audio302087_PlaylistManager");
	}
	
	static final Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	/**
	 * EXPANDING counts as loading here, while isBusy counts SAVING and EXPANDING but not LOADING.
	 */
	static final boolean isLoading(ContextWrapper wrapper) {
		PlaylistStatus status = loadStatus(wrapper);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}
	
	static final boolean isExpanding(ContextWrapper wrapper) {
		return (loadStatus(wrapper) == PlaylistStatus.EXPANDING);
	}
	
	static final boolean isBusy(ContextWrapper wrapper) {
		PlaylistStatus status = loadStatus(wrapper);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}
	
	/**
	 * Returns UNKNOWN when nothing is stored; the stored text is always an enum name written by
	 * setStatus, so valueOf can parse it.
	 */
	static final PlaylistStatus loadStatus(ContextWrapper wrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = wrapper.getSharedPreferences(SHAREDPREFS_IDENTIFIER, Context.MODE_PRIVATE);
		if (prefs != null) {
			if (prefs.contains(SHAREDPREF_STATUS)) {
				status = PlaylistStatus.valueOf(prefs.getString(SHAREDPREF_STATUS, status.name()));
			}
		}
		return status;
	}
	
	static final void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
	}
	
	@Override
	public void onDestroy() {
		// A loader that is saving is left alone, so a save in progress is not marked cancelled;
		// the expander is cancelled in every case.
		if (status != PlaylistStatus.SAVING) {
			Playlist.PlaylistLoader plLoader = loader;
			if (plLoader != null && (plLoader.isPending() || plLoader.isRunning())) {
				plLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		Playlist.PlaylistExpander ex = expander;
		if (ex != null && (ex.isPending() || ex.isRunning())) {
			ex.cancel();
		}
		super.onDestroy();
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread before the intent is queued, so a cancel reaches running work at
		// once instead of waiting behind it; the queued cancel intent then matches no branch in
		// onHandleIntent.
		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				Playlist.PlaylistLoader plLoader = loader;
				if (plLoader != null) {
					plLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				Playlist.PlaylistExpander ex = expander;
				if (ex != null) {
					ex.cancel();
				}
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				// Persisted first so isLoading reports true while the file is read.
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// defaults to one day
				long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLIS, 86400000L);
				if (filename != null && !"".equals(filename)) {
					// A maxAgeMillis of zero or less turns off the age check in loadPlaylist.
					Playlist newPlaylist = loadPlaylist(filename, maxAgeMillis);
					// Any cancel mark wins over a loaded result, and currentPlaylist is left
					// unchanged.
					if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else {
						if (newPlaylist != null) {
							if (newPlaylist != null) {
								Intent broadcastIntent = new Intent();
								broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
								broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

								currentPlaylist = newPlaylist;
								broadcastIntent.putExtra(EXTRA_FILENAME, filename);
								sendBroadcast(broadcastIntent);
							}
						}
						else {
							// EXTRA_STATUS carries why nothing loaded: STALE, NOT_FOUND or
							// ERROR_LOADING from loadPlaylist, or still LOADING if the open failed
							// or was cancelled.
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							broadcastIntent.putExtra(EXTRA_STATUS, status.name());
							broadcastIntent.putExtra(EXTRA_FILENAME, filename);
							sendBroadcast(broadcastIntent);
						}
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			}
			else if (ACTION_EXPAND.equals(action)) {
				// Rebuilds the current playlist's id, name, author and description, then adds
				// tracks from four parallel string-array resources.
				setStatus(PlaylistStatus.EXPANDING);
				// Taken once so that a setCurrentPlaylist call during expansion does not change
				// the source.
				Playlist oldPlaylist = currentPlaylist;
				
				// All four ids must name string-array resources, because an absent extra becomes
				// 0.
				int pathsResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// A null filename passes this test, but savePlaylist then rejects it and reports
				// ERROR_SAVING.
				boolean saveAfterExpanding = (!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
				
				Playlist newPlaylist = null;
				String playlistId = null;
				
				// With nothing to expand, the error broadcast carries neither filename nor
				// playlist id.
				if (oldPlaylist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				else if (cancelled) {
					playlistId = oldPlaylist.id;
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
					return;
				}
				else {
					playlistId = oldPlaylist.id;
					Resources res = getResources();
					if (res != null) {
						expander = new Playlist.PlaylistExpander(oldPlaylist.id, oldPlaylist.name);
						// A cancel can arrive after the earlier check but before expander is
						// published, and onStartCommand only reaches a non-null expander, so it is
						// checked again here.
						if (cancelled) {
							expander.cancel();
						}
						if (expander != null) {
							String[] paths = res.getStringArray(pathsResId);
							String[] titles = res.getStringArray(titlesResId);
							String[] descriptions = res.getStringArray(descriptionsResId);
							String[] trackTypes = res.getStringArray(trackTypesResId);
							Playlist.PlaylistExpander builder = expander;
							// The id and name go to the constructor; author and description are
							// carried over here.
							builder.author = oldPlaylist.author;
							builder.description = oldPlaylist.description;
							newPlaylist = builder.expand(paths, titles, descriptions, trackTypes).build();
						}
					}
				}
				
				// A cancelled expansion is discarded even if build returned a playlist.
				if (expander != null && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
				}
				else {
					if (newPlaylist != null) {
						// EXPANDED is stored and broadcast before the optional save, so listeners
						// learn of the expansion even if the save fails.
						setStatus(PlaylistStatus.EXPANDED);
						if (newPlaylist != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

							currentPlaylist = newPlaylist;
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
							sendBroadcast(broadcastIntent);
						}
						if (saveAfterExpanding) {
							savePlaylist(newPlaylist, filename);
						}
					}
					else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				}
			}
			else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// Saves whatever currentPlaylist holds; a null playlist or a missing filename ends
				// in ERROR_SAVING.
				savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			}
		}
	}
	
	/**
	 * Returns null for a cancelled or failed open, a stale file, a missing file or an I/O error;
	 * only a fresh file is read and marked FRESH.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// Taken before open, so time spent opening does not add to the age.
				long now = System.currentTimeMillis();
				loader.open(this, filename);
				
				if (loader.isCancelled() || loader.hasFailed()) {
					return null;
				}
				
				long ageMs = (now - loader.timestamp);
				
				// With the default of 86400000 and a timestamp 90000000 ms old, ageMs exceeds the
				// limit, so the status becomes STALE and the playlist is not read; a timestamp in
				// the future also counts as stale.
				if (maxAgeMillis > 0 && (ageMs < 0 || ageMs > maxAgeMillis)) {
					setStatus(PlaylistStatus.STALE);
				}
				else {
					playlist = loader.readPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
				}
			}
			catch (FileNotFoundException e) {
				// Caught before IOException, its superclass, so a missing file is told apart from
				// other read errors.
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}
	
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// Replaces the shared loader, so onDestroy, which skips the loader while SAVING,
			// leaves this save running.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null) {
				return;
			}
			try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				Intent broadcastIntent = new Intent();
				broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				broadcastIntent.putExtra(EXTRA_FILENAME, filename);
				sendBroadcast(broadcastIntent);
				// Returning skips the error path below, which handles both invalid arguments and
				// an IOException.
				return;
			}
			catch (IOException e) {
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		// commit writes synchronously, so the static status helpers see the new value once this
		// returns.
		SharedPreferences prefs = getSharedPreferences(SHAREDPREFS_IDENTIFIER, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor prefsEditor = prefs.edit();
			if (prefsEditor != null) {
				prefsEditor.putString(SHAREDPREF_STATUS, newStatus.name());
				prefsEditor.commit();
			}
		}
	}
	
	private void broadcastError(String filename, String playlistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// The current status tells receivers which step failed; filename and id are added only
		// when known.
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		sendBroadcast(broadcastIntent);
	}
}
