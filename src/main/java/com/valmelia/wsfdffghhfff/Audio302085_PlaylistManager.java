/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * choosing the job from the intent's action string. Each step records a PlaylistStatus both in a
 * volatile field and in private SharedPreferences, so the static helpers such as getStatus can
 * read it from any component without a reference to the service. Finished playlists go into the
 * static currentPlaylist. EXPAND uses it as its base and SAVE writes it out, so a LOAD or
 * setCurrentPlaylist must come first. Results go out as broadcasts with the default category, and
 * failures go out through broadcastError carrying the status name. A CANCEL intent is handled in
 * onStartCommand on the main thread, because a queued onHandleIntent call would only run after the
 * current job.
 */
package com.valmelia.wsfdffghhfff;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Threaded playlist manager -- loads, saves, and expands playlists asynchronously.
 * 
 * Results and errors are broadcast, so they can be received by any other component within
 * the app.
 */
public class Audio302085_PlaylistManager extends IntentService {
	/**
	 * Static, so it is shared with activities and outlives each service instance; it is null until
	 * a load, an expansion or setCurrentPlaylist sets it.
	 */
	static private Playlist currentPlaylist = null;

	// internal variables
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * The loader, expander and cancelled fields are volatile because onStartCommand and onDestroy
	 * read them on the main thread while the worker thread writes them; loader is reused by
	 * savePlaylist as well as by loads.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Set only in onStartCommand, and only to true.
	 */
	private volatile boolean cancelled;
	
	/**
	 * Creates an IntentService whose worker thread is named after this class.
	 */
	public Audio302085_PlaylistManager() {
		super("Audio302085_PlaylistManager");
	}
	
	/**
	 * Returns the current, finished playlist
	 * 
	 * @return current playlist
	 */
	static Playlist getPlaylist() {
		return currentPlaylist;
	}
	
	/**
	 * Returns the status of the playlist manager, or UNKNOWN if the 
	 * SharedPreferences for this Context aren't available or hold no status
	 * (meaning the current status is simply unknown)
	 * 
	 * @param c
	 * @return status
	 */
	static PlaylistStatus getStatus(ContextWrapper c) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
        // The file name must match the one setStatus writes; mode 0 is the same value as
        // Context.MODE_PRIVATE.
        SharedPreferences prefs = c.getSharedPreferences
        	("com.valmelia.wsfdffghhfff.Audio302085.PlaylistManager", 0);
        if (prefs != null) {
        	// A missing key gives null here, so result stays UNKNOWN instead of being parsed.
        	String statusName = prefs.contains("STATUS") ?
        		prefs.getString("STATUS",
        			PlaylistStatus.UNKNOWN.name()) : null;
        	// use the enum's valueOf() method to return the specified enum constant by name
        	result = statusName == null ?
        		result : Enum.valueOf(PlaylistStatus.class, statusName);
        }
        return result;
	}

	/**
	 * Sets the current playlist (activities can use this to set playlist)
	 * 
	 * @param playlist
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	/**
	 * Set the status for the playlist manager and store it in the SharedPreferences
	 * 
	 * @param newStatus
	 */
	private void setStatus(PlaylistStatus newStatus) {
		// The field is updated first, so a following broadcastError sends the newest status.
		status = newStatus;
		SharedPreferences prefs = getSharedPreferences
			("com.valmelia.wsfdffghhfff.Audio302085.PlaylistManager",
				Context.MODE_PRIVATE);
		if (prefs != null) {
			Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("STATUS", newStatus.name());
				// commit() writes synchronously, so getStatus in another component sees the value
				// as soon as this returns.
				editor.commit();
			}
		}
	}

	/**
	 * Broadcast error details
	 * 
	 * @param filename (or null)
	 * @param playlistID (or null)
	 */
	private void broadcastError(String filename, String playlistID) {
		Intent intent = new Intent();
		intent.setAction("com.valmelia.wsfdffghhfff.Audio302085.PlaylistManager.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// convert enum to String
		intent.putExtra("com.valmelia.wsfdffghhfff.PlaylistManager.extra.STATUS", status.name());
		
		// Extras are added only when present, so receivers can test for them with hasExtra.
		if (filename != null)
			intent.putExtra("com.valmelia.wsfdffghhfff.PlaylistManager.extra.FILENAME", filename);
		if (playlistID != null)
			intent.putExtra("com.valmelia.wsfdffghhfff.PlaylistManager.extra.PLAYLIST_ID", playlistID);
		sendBroadcast(intent);
	}
	
	/**
	 * Determines if expander is currently running
	 * @param c
	 * @return success
	 */
	static boolean isExpanding(ContextWrapper c) {
		// Reads the persisted status, so this reports the last status written even after the
		// service has stopped.
		return getStatus(c) == PlaylistStatus.EXPANDING;
	}

	/**
	 * Determines if expander or loader is currently running
	 * @param c
	 * @return success
	 */
	static boolean isLoadingOrExpanding(ContextWrapper c) {
		PlaylistStatus current = getStatus(c);
		return current == PlaylistStatus.LOADING ||
			current == PlaylistStatus.EXPANDING;
	}

	/**
	 * Determines if saver or expander is currently running
	 * @param c
	 * @return success
	 */
	static boolean isSavingOrExpanding(ContextWrapper c) {
		PlaylistStatus current = getStatus(c);
		return current == PlaylistStatus.SAVING ||
			current == PlaylistStatus.EXPANDING;
	}

	/* (non-Javadoc)
	 * @see android.app.Service#onCreate()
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
		// While saving, the loader holds the playlist being written, so it is left alone to let
		// the save finish; loads are cancelled by setting the loader's state directly.
		if (status != PlaylistStatus.SAVING && loader != null &&
				(loader.isRunning() || loader.isPending()))
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		if (expander != null && (expander.isPending() || expander.isRunning()))
			expander.cancel();
		super.onDestroy();
	}
	
	/* (non-Javadoc)
	 * @see android.app.IntentService#onHandleIntent(android.content.Intent)
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		// A null intent carries no action, so there is nothing to do.
		if (intent == null)
			return;
		final String action = intent.getAction();
		if ("com.valmelia.wsfdffghhfff.Audio302085.PlaylistManager.action.LOAD".equals(action)) {
			Playlist playlist = null;
			// LOADING is written before the filename check, so an empty name still passes through
			// LOADING before ERROR_LOADING.
			setStatus(PlaylistStatus.LOADING);
			String filename = 
				intent.getStringExtra("com.valmelia.wsfdffghhfff.PlaylistManager.extra.FILENAME");
			// The default is 1000 * 60 * 60 * 24 = 86,400,000 ms, one day.
			long maxAge =
				intent.getLongExtra(
					"com.valmelia.wsfdffghhfff.PlaylistManager.extra.MAX_AGE_MILLISECS", 1000 * 60 * 60 * 24);
			if (filename == null || "".equals(filename)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
			} else {
				playlist = loadPlaylistFile(filename, maxAge);
				// Cancellation from any source is checked after the load returns, including an
				// expander left over from an earlier EXPAND request.
				if (cancelled || (loader != null && loader.isCancelled()) ||
						(expander != null && expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
				} else if (playlist != null) {
					Intent outgoing = new Intent();
					outgoing.setAction("com.valmelia.wsfdffghhfff.Audio302085.PlaylistManager.broadcast.PLAYLIST_LOADED");
					outgoing.addCategory(Intent.CATEGORY_DEFAULT);
					currentPlaylist = playlist;
					outgoing.putExtra("com.valmelia.wsfdffghhfff.PlaylistManager.extra.FILENAME", filename);
					sendBroadcast(outgoing);
				} else {
					Intent outgoing = new Intent();
					outgoing.setAction("com.valmelia.wsfdffghhfff.Audio302085.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
					outgoing.addCategory(Intent.CATEGORY_DEFAULT);
					outgoing.putExtra("com.valmelia.wsfdffghhfff.PlaylistManager.extra.STATUS", status.name());
					outgoing.putExtra("com.valmelia.wsfdffghhfff.PlaylistManager.extra.FILENAME", filename);
					sendBroadcast(outgoing);
				}
			}
		} else if ("com.valmelia.wsfdffghhfff.Audio302085.PlaylistManager.action.EXPAND".equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);
			Playlist expanded = null;
			// Takes a local copy of the static playlist, so a concurrent setCurrentPlaylist cannot
			// change the base during expansion.
			Playlist basePlaylist = currentPlaylist;
			String basePlaylistID = null;
			if (basePlaylist != null) {
				basePlaylistID = basePlaylist.id;
				// Each resource id defaults to 0 when its extra is missing.
				int descriptionsId = 
					intent.getIntExtra("com.valmelia.wsfdffghhfff.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
				int filesId = 
					intent.getIntExtra("com.valmelia.wsfdffghhfff.PlaylistManager.extra.FILES_RES_ID", 0);
				int titlesId =
					intent.getIntExtra("com.valmelia.wsfdffghhfff.PlaylistManager.extra.TITLES_RES_ID", 0);
				int trackTypesId =
					intent.getIntExtra("com.valmelia.wsfdffghhfff.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
				String filename =
					intent.getStringExtra("com.valmelia.wsfdffghhfff.PlaylistManager.extra.FILENAME");
				// An empty filename turns off saving; a null one reaches savePlaylist, which
				// reports ERROR_SAVING.
				boolean saveAfter = 
					"".equals(filename) ? false :
						intent.getBooleanExtra("com.valmelia.wsfdffghhfff.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, basePlaylist.id);
					return;
				} else if (basePlaylist != null) {
					final Resources res = getResources();
					if (res != null &&
							(expander = new Playlist.PlaylistExpander(
								basePlaylist.id, basePlaylist.name)) != null) {
						// Checked again after the expander is assigned, because onStartCommand can
						// cancel only an expander that already exists.
						if (cancelled)
							expander.cancel();
						// The four arrays are passed by position to expand, so each id must name a
						// string-array resource.
						final String[] descriptions = res.getStringArray(descriptionsId);
						final String[] files = res.getStringArray(filesId);
						final String[] titles = res.getStringArray(titlesId);
						final String[] trackTypes = res.getStringArray(trackTypesId);
						// The expander builds a new playlist with the base's id and name, so the
						// remaining metadata is copied across here.
						expander.description = 
							basePlaylist.description;
						expander
							.category = basePlaylist.category;
						expander
							.version = basePlaylist.version;
						expanded = expander.expand(
							files, titles, descriptions,
								trackTypes).build();
					}
				} 
				// Cancellation is tested first, so a partly expanded result is never published.
				if (expander != null && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, basePlaylistID);
				} else if (expanded != null) {
					setStatus(PlaylistStatus.EXPANDED);
					Intent outgoing = new Intent();
					outgoing.setAction("com.valmelia.wsfdffghhfff.Audio302085.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
					outgoing.addCategory(Intent.CATEGORY_DEFAULT);
					currentPlaylist = expanded;
					outgoing.putExtra("com.valmelia.wsfdffghhfff.PlaylistManager.extra.PLAYLIST_ID", expanded.id);
					sendBroadcast(outgoing);
					// Saving happens after the broadcast, and savePlaylist then replaces EXPANDED
					// with SAVING and then SAVED or ERROR_SAVING.
					if (saveAfter)
						savePlaylist(expanded, filename);
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, basePlaylistID);
				}
			} else {
				// With no base playlist, the error is broadcast with a null playlist id.
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, basePlaylistID);
			}
		} else if ("com.valmelia.wsfdffghhfff.Audio302085.PlaylistManager.action.SAVE".equals(action)) {
			// Saves whatever currentPlaylist holds at this moment; if it is null, savePlaylist
			// broadcasts ERROR_SAVING.
			setStatus(PlaylistStatus.SAVING);
			savePlaylist(currentPlaylist,
				intent.getStringExtra("com.valmelia.wsfdffghhfff.PlaylistManager.extra.FILENAME"));
		} else if ("com.valmelia.wsfdffghhfff.Audio302085.PlaylistManager.action.CANCEL".equals(action)) {
			// cancellation is handled in onStartCommand()
		}
	}

	/* (non-Javadoc)
	 * @see android.app.IntentService#onStartCommand(android.content.Intent, int, int)
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			if ("com.valmelia.wsfdffghhfff.Audio302085.PlaylistManager.action.CANCEL".equals(action)) {
				// This runs on the main thread while onHandleIntent may be busy: the flag covers
				// work not yet started, and the loader and expander are cancelled directly.
				cancelled = true;
				if (loader != null)
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				if (expander != null)
					expander.cancel();
				// The CANCEL intent is still passed to super, so it is queued, but onHandleIntent
				// does nothing for it.
				stopSelf();
				return super.onStartCommand(intent, flags, startId);
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Loads specified playlist file
	 * 
	 * @param filename
	 */
	private Playlist loadPlaylistFile(String filename, long maxAgeMillisecs) {
		Playlist result = null;
		if ((loader = new Playlist.PlaylistLoader()) != null) {
			try {
				// The time is taken before open, so the time spent opening the file does not count
				// toward the playlist's age.
				long now = System.currentTimeMillis();
				loader.open(this, filename);
				if (loader.isCancelled() || loader.hasFailed())
					return result;
				long age = now - loader.timestamp;
				// For example, a timestamp two hours old gives age 7,200,000, which is within the
				// one-day default, so the playlist is read. A timestamp in the future (negative
				// age) counts as stale, and a maxAge of 0 or less turns the check off.
				if (maxAgeMillisecs > 0 && (age < 0 || age > maxAgeMillisecs)) {
					setStatus(PlaylistStatus.STALE);
					return null;
				} 
				result = loader.readPlaylist(this);
				setStatus(PlaylistStatus.FRESH);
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
	 * Saves specified playlist with specified filename
	 * 
	 * @param playlist
	 * @param filename
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		// A null playlist or a null or empty filename skips straight to the ERROR_SAVING broadcast
		// at the end.
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// Replaces the loader field, and status is SAVING, so onDestroy does not cancel this
			// save.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null)
				return;
			try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				Intent intent = new Intent();
				intent.setAction("com.valmelia.wsfdffghhfff.Audio302085.PlaylistManager.broadcast.PLAYLIST_SAVED");
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				intent.putExtra("com.valmelia.wsfdffghhfff.PlaylistManager.extra.FILENAME", filename);
				sendBroadcast(intent);
				// Returning here skips the error path below, which is reached only on bad input or
				// an IOException.
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		} 
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

}
