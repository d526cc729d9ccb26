/*
 * An IntentService that loads, expands and saves a playlist on its worker thread. The latest
 * result is kept in a static field shared with callers, and a status name is persisted in private
 * shared preferences so other components can poll it. LOAD reads a file and rejects it as stale
 * past a maximum age. EXPAND adds tracks from four string-array resources to the current playlist
 * and may then save it, and SAVE writes the current playlist. Results go out as broadcasts with
 * the default category, while CANCEL is handled on the main thread by flagging the volatile fields
 * that the worker checks between steps.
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

public class Audio302083_PlaylistManager extends IntentService {
	/**
	 * Static, so it outlives service instances; it is replaced only after a successful load or
	 * expand, and EXPAND and SAVE read it.
	 */
	private static Playlist currentPlaylist = null;
	/**
	 * In-memory copy of the status last written to preferences; volatile because onDestroy reads
	 * it on the main thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;	
	/**
	 * Written on the worker thread and read by onStartCommand and onDestroy on the main thread,
	 * hence volatile, like the expander field below.
	 */
	private volatile Playlist.PlaylistLoader loadTask = null;
	private volatile Playlist.PlaylistExpander expandTask = null;
	/**
	 * Only ever set to true here, so once a CANCEL arrives it stays set for the rest of this
	 * instance's life.
	 */
	private volatile boolean cancelled = false;
	
	static Playlist getCurrentPlaylist() { return currentPlaylist; }
	static void setCurrentPlaylist(Playlist playlist) { currentPlaylist = playlist; }
	
	/**
	 * Falls back to UNKNOWN when no status has been stored yet.
	 */
	static PlaylistStatus getStatus(ContextWrapper c) {
		PlaylistStatus currentStatus = PlaylistStatus.UNKNOWN;
		
		SharedPreferences prefs = c.getSharedPreferences
			("com.valmelia.wsfdffghhfff.Audio302083.PlaylistManager", Context.MODE_PRIVATE);

		if (prefs != null && prefs.contains("STATUS")) {
			String currentStatusStr = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
			currentStatus = PlaylistStatus.valueOf(currentStatusStr);
		}
		return currentStatus;
	}
	
	static boolean isExpanding(ContextWrapper c) { return (getStatus(c) == PlaylistStatus.EXPANDING); }
	
	/**
	 * EXPANDING counts as both loading and saving, so isLoading and isSaving are both true during
	 * an expand.
	 */
	static boolean isLoading(ContextWrapper c) {
		PlaylistStatus playlistStatus = getStatus(c);
		return (playlistStatus == PlaylistStatus.LOADING || playlistStatus == PlaylistStatus.EXPANDING); 
	}
	
	static boolean isSaving(ContextWrapper c) {
		PlaylistStatus playlistStatus = getStatus(c);
		return (playlistStatus == PlaylistStatus.SAVING || playlistStatus == PlaylistStatus.EXPANDING); 
	}
	
	public Audio302083_PlaylistManager( ) {
		super("Audio302083_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		String action = null;
		if (intent != null) action = intent.getAction();
		if (action != null) {
			if ("com.valmelia.wsfdffghhfff.Audio302083.PlaylistManager.action.CANCEL".equals(action)) {
				cancelled = true;
				if (loadTask != null) loadTask.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				if (expandTask != null) expandTask.cancel();
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
	
	/**
	 * The IntentService calls this method from the default worker thread with
	 * the intent that started the service. When this method returns, IntentService
	 * stops the service, as appropriate.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		Playlist playlist = null;
		String action = null;		
		
		// A null intent does nothing.
		if (intent != null) action = intent.getAction(); else return;
		
		int filesId = 0;
		int titlesId = 0;
		int descriptionsId = 0;
		int trackTypesId = 0;
		String filename = null;
		boolean save = false;
		
		if ("com.valmelia.wsfdffghhfff.Audio302083.PlaylistManager.action.LOAD".equals(action)) {
			PlaylistStatus newStatus = PlaylistStatus.LOADING;
			setStatus(newStatus);
			
			filename = intent.getStringExtra("com.valmelia.wsfdffghhfff.PlaylistManager.extra.FILENAME");
			// defaults to one day
			long max_age_millisecs = intent.getLongExtra("com.valmelia.wsfdffghhfff.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
			
			if (filename == null || "".equals(filename)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				
				return;
			}
	
			// loadPlaylist leaves the status at FRESH, STALE, NOT_FOUND or ERROR_LOADING, or at
			// LOADING if the loader was cancelled or failed.
			playlist = loadPlaylist(filename, max_age_millisecs);
	
			// Any cancellation flag overrides the load result, and the loaded playlist is
			// discarded.
			if ( cancelled || (loadTask != null && loadTask.isCancelled()) || 
				 (expandTask != null && expandTask.isCancelled()) ) {
				
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
				
				return;
			}
	
			if (playlist != null) {
				// Send a playlist loaded broadcast
				if (playlist != null) {
					Intent msgIntent = new Intent();
					msgIntent.setAction("com.valmelia.wsfdffghhfff.Audio302083.PlaylistManager.broadcast.PLAYLIST_LOADED");
					msgIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// The shared playlist is updated before the broadcast, so receivers calling
					// getCurrentPlaylist see the new one.
					currentPlaylist = playlist;
					msgIntent.putExtra("com.valmelia.wsfdffghhfff.PlaylistManager.extra.FILENAME", filename);
					sendBroadcast(msgIntent);
				}
			} else {
				// Send a playlist not loaded broadcast
				Intent msgIntent = new Intent();
				msgIntent.setAction("com.valmelia.wsfdffghhfff.Audio302083.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
				msgIntent.addCategory(Intent.CATEGORY_DEFAULT);
				// Carries the status left by loadPlaylist, for example STALE or NOT_FOUND, so
				// receivers can tell why nothing was loaded.
				msgIntent.putExtra("com.valmelia.wsfdffghhfff.PlaylistManager.extra.STATUS", status.name());
				msgIntent.putExtra("com.valmelia.wsfdffghhfff.PlaylistManager.extra.FILENAME", filename);
				sendBroadcast(msgIntent);
			}
			return;
		} else if ("com.valmelia.wsfdffghhfff.Audio302083.PlaylistManager.action.EXPAND".equals(action)) {
			PlaylistStatus newStatus = PlaylistStatus.EXPANDING;
			setStatus(newStatus);
			
			playlist = currentPlaylist;
			
			if (playlist == null) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}
			
			// Captured before expansion so that cancel and error broadcasts can still name the
			// playlist after the local reference is nulled.
			String playlistId = playlist.id;
			
			// Each resource id defaults to 0 when the extra is absent.
			filesId = intent.getIntExtra("com.valmelia.wsfdffghhfff.PlaylistManager.extra.FILES_RES_ID", 0);
			titlesId = intent.getIntExtra("com.valmelia.wsfdffghhfff.PlaylistManager.extra.TITLES_RES_ID", 0);
			descriptionsId = intent.getIntExtra("com.valmelia.wsfdffghhfff.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
			trackTypesId = intent.getIntExtra("com.valmelia.wsfdffghhfff.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
	
			filename = intent.getStringExtra("com.valmelia.wsfdffghhfff.PlaylistManager.extra.FILENAME");
			
			// Saving is requested only when the filename is not empty; a null filename passes this
			// test, but savePlaylist then reports ERROR_SAVING.
			if (!"".equals(filename)) save = intent.getBooleanExtra("com.valmelia.wsfdffghhfff.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
			
			if (cancelled) {
				playlist = null;
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlistId);
				return;
			} else if (playlist != null) {
				Resources resources = getResources();
				
				if (resources != null) {
					expandTask = new Playlist.PlaylistExpander(playlist.id, playlist.name);
					// onStartCommand can only cancel an expander that already exists, so this
					// second check catches a CANCEL that arrived before the field was assigned.
					if (cancelled) {
						expandTask.cancel();
					}
						
					if (expandTask != null) {
						String[] files = resources.getStringArray(filesId);
						String[] titles = resources.getStringArray(titlesId);
						String[] descriptions = resources.getStringArray(descriptionsId);
						String[] trackTypes = resources.getStringArray(trackTypesId);
			
						// The expander starts from only id and name, so the remaining metadata is
						// copied across by hand.
						expandTask.description = playlist.description;
						expandTask.author = playlist.author;
						expandTask.category = playlist.category;
	
						// build() yields a new playlist that replaces the local reference; the
						// shared field changes only after the checks below.
						playlist = expandTask.expand(files, titles, descriptions, trackTypes).build();
					} else playlist = null;
				} else playlist = null;
			}
	
			// A cancel during expand() discards the result, and the shared playlist is left as it
			// was.
			if (expandTask != null && expandTask.isCancelled()) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlistId);
				
				return;
			}
	
			if (playlist != null) {
				setStatus(PlaylistStatus.EXPANDED);
				// Send a playlist expanded broadcast
				if (playlist != null) {
					Intent msgIntent = new Intent();
					msgIntent.setAction("com.valmelia.wsfdffghhfff.Audio302083.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
					msgIntent.addCategory(Intent.CATEGORY_DEFAULT);
					currentPlaylist = playlist;
					msgIntent.putExtra("com.valmelia.wsfdffghhfff.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
					sendBroadcast(msgIntent);
				}
			} else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, playlistId);
				return;
			}
			
			// Runs after the expanded broadcast, moving the status on to SAVING and then SAVED or
			// ERROR_SAVING.
			if (save) {	savePlaylist(playlist, filename); }
			return;
		} else if ("com.valmelia.wsfdffghhfff.Audio302083.PlaylistManager.action.SAVE".equals(action)) {
			PlaylistStatus newStatus = PlaylistStatus.SAVING;
			setStatus(newStatus);
			
			filename = intent.getStringExtra("com.valmelia.wsfdffghhfff.PlaylistManager.extra.FILENAME");
			
			// Saves whatever is current; a null playlist gives ERROR_SAVING.
			savePlaylist(currentPlaylist, filename);
			return;
		} else if ("com.valmelia.wsfdffghhfff.Audio302083.PlaylistManager.action.CANCEL".equals(action)) {
			// handled in onStartCommand
		}
	}
	
	/**
	 * Opens the file, checks its stored timestamp against the age limit, then reads the playlist.
	 * It returns null on cancel, failure, staleness or exception, with the status recording which
	 * one.
	 */
	private Playlist loadPlaylist(String filename, long max_age_millisecs) {
		Playlist playlist = null;
		loadTask = new Playlist.PlaylistLoader();
		if (loadTask == null) return null;
		
		try {
			// Taken before open(), so the age is measured from the start of this load.
			long now = System.currentTimeMillis();
			loadTask.open(this, filename);
			// Returns null without touching the status, which then stays LOADING.
			if (loadTask.isCancelled() || loadTask.hasFailed()) return playlist;
			
			long age = now - loadTask.timestamp; // age in milliseconds
			// A limit of 0 or less disables the check, and a timestamp in the future (negative
			// age) counts as stale. Example: timestamp 1000, now 90000000, age 89999000 >
			// 86400000, so STALE.
			if (max_age_millisecs > 0 && (age < 0 || age > max_age_millisecs)) {
				setStatus(PlaylistStatus.STALE);
				
				return null;
			}
			playlist = loadTask.readPlaylist(this);
			
			setStatus(PlaylistStatus.FRESH);
		} catch (FileNotFoundException e) {
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		
		return playlist;
	}
	
	/**
	 * Rejects a null playlist or a null or empty filename before writing.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		
		setStatus(PlaylistStatus.SAVING);
		
		// The loader field is reused for saving, so onDestroy sees this task too; with the status
		// at SAVING it leaves the task running.
		loadTask = new Playlist.PlaylistLoader(playlist);
		if (loadTask == null) return;
		
		try {
			loadTask.save(this, filename);
			
			setStatus(PlaylistStatus.SAVED);
			
			Intent msgIntent = new Intent();
			msgIntent.setAction("com.valmelia.wsfdffghhfff.Audio302083.PlaylistManager.broadcast.PLAYLIST_SAVED");
			msgIntent.addCategory(Intent.CATEGORY_DEFAULT);
			msgIntent.putExtra("com.valmelia.wsfdffghhfff.PlaylistManager.extra.FILENAME", filename);
			sendBroadcast(msgIntent);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
		
		return;
	}
	
	/**
	 * commit() writes synchronously, so a getStatus call made after this returns already sees the
	 * new value.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		
		SharedPreferences prefs = getSharedPreferences
			("com.valmelia.wsfdffghhfff.Audio302083.PlaylistManager", Context.MODE_PRIVATE);

		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}
	
	/**
	 * Always includes the current status name; filename and playlist id are added only when
	 * non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent msgIntent = new Intent();
		msgIntent.setAction("com.valmelia.wsfdffghhfff.Audio302083.PlaylistManager.broadcast.ERROR");
		msgIntent.addCategory(Intent.CATEGORY_DEFAULT);
		msgIntent.putExtra("com.valmelia.wsfdffghhfff.PlaylistManager.extra.STATUS", status.name());
		if (filename != null) msgIntent.putExtra("com.valmelia.wsfdffghhfff.PlaylistManager.extra.FILENAME", filename);
		if (playlistId != null) msgIntent.putExtra("com.valmelia.wsfdffghhfff.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		sendBroadcast(msgIntent);
	}
	
	@Override
	public void onDestroy() {
		// A task is left running when the status is SAVING, so stopping the service does not abort
		// a save in progress. Any running or pending expander is cancelled regardless of status.
		if (status != PlaylistStatus.SAVING) {
			if (loadTask != null && (loadTask.isRunning() || loadTask.isPending()))
				loadTask.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (expandTask != null && (expandTask.isRunning() || expandTask.isPending()))
			expandTask.cancel();
		
		super.onDestroy();
	}
}
