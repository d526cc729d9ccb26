/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread,
 * and reports each outcome twice: as a status name stored in private SharedPreferences and as a
 * broadcast intent. onHandleIntent dispatches on the intent's action. LOAD reads a file through a
 * PlaylistLoader and rejects it if it is too old. EXPAND builds a new playlist from four
 * string-array resources plus the current playlist's metadata, and SAVE writes the current
 * playlist to a file. The loaded or expanded playlist is kept in a static field that callers read
 * through getCurrentPlaylist. CANCEL is handled in onStartCommand on the main thread, so it can
 * flag the loader or expander of a request that is already running.
 */
package com.valmelia.wsfdffghhfff;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio302145_PlaylistManager extends
		IntentService {
	/**
	 * Static, so it is shared by every instance of the service and outlives onDestroy; LOAD and
	 * EXPAND replace it and SAVE reads it.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Volatile because the worker thread assigns these fields while onStartCommand and onDestroy
	 * read them on the main thread.
	 */
	private volatile Playlist.PlaylistLoader		loader;
	private volatile Playlist.PlaylistExpander	expander;
	private volatile boolean						cancelled;
	/**
	 * In-memory copy of the last status; setStatus keeps it in step with the stored preference.
	 */
	private volatile PlaylistStatus				status = PlaylistStatus.UNKNOWN;
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	/**
	 * Returns null when the load is cancelled or fails (status left as LOADING), when the file is
	 * too old (STALE), or on an exception (NOT_FOUND or ERROR_LOADING). A maxAge of zero or less
	 * turns off the age check. For example, with maxAge 86400000 and a timestamp 25 hours old, age
	 * is 90000000 and the result is STALE; a timestamp in the future gives a negative age and is
	 * also STALE.
	 */
	private Playlist loadPlaylist(final String filename, final long maxAge) {
		this.loader = new Playlist.PlaylistLoader(); 
		Playlist playlist = null;
		if (this.loader != null) {
			try {
				final long now = System.currentTimeMillis();
				this.loader.open(this, filename);
				if (this.loader.isCancelled() || this.loader.hasFailed())
					return playlist;
				
				final long age = now - this.loader.timestamp;
				if (maxAge > 0 && (age < 0 || age > maxAge)) {
					this.setStatus(PlaylistStatus.STALE);
					return null;
				}
				
				playlist = this.loader.readPlaylist(this);
				this.setStatus(PlaylistStatus.FRESH);
				return playlist;
			} catch (FileNotFoundException ex) {
				this.setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException ex) {
				ex.printStackTrace();
				this.setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	/**
	 * Static so callers can query the state without a service instance; it reads the same
	 * preferences file and key that setStatus writes. Enum valueOf throws IllegalArgumentException
	 * if the stored string is not a constant name.
	 */
	static PlaylistStatus readStatus(final ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		
		final SharedPreferences settings = context.getSharedPreferences("com.valmelia.wsfdffghhfff.Audio302145.PlaylistManager", MODE_PRIVATE);
		if (settings != null && settings.contains("STATUS"))
			status = PlaylistStatus.valueOf(settings.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		
		return status;
	}

	static void setCurrentPlaylist(final Playlist playlist) {
		currentPlaylist = playlist;
	}

	
	/**
	 * A null playlist or a null or empty filename goes straight to ERROR_SAVING. A successful save
	 * ends in SAVED plus a PLAYLIST_SAVED broadcast carrying the filename. An IOException falls
	 * through to the same error path as bad input.
	 */
	private void savePlaylist(final Playlist playlist, final String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
			this.setStatus(PlaylistStatus.SAVING);

			this.loader = new Playlist.PlaylistLoader(playlist);
			if (this.loader == null)
				return;
			
			try {
				this.loader.save(this, filename);
				this.setStatus(PlaylistStatus.SAVED);
	
				// Broadcast a notification that saving is complete
				final Intent intent = new Intent();
				intent.setAction("com.valmelia.wsfdffghhfff.Audio302145.PlaylistManager.broadcast.PLAYLIST_SAVED");
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				intent.putExtra("com.valmelia.wsfdffghhfff.PlaylistManager.extra.FILENAME", filename);			
				this.sendBroadcast(intent);
				
				// Without this return, a successful save would fall through into the error steps
				// below.
				return;
			} catch (IOException ex) {
				ex.printStackTrace();
			}
		}
		
		this.setStatus(PlaylistStatus.ERROR_SAVING);
		this.broadcastError(filename, null);
	}
	
	/**
	 * commit writes synchronously, so the new status is stored before any broadcast that follows,
	 * and receivers calling readStatus see it.
	 */
	private void setStatus(final PlaylistStatus status) {
		this.status = status;
		final SharedPreferences settings = this.getSharedPreferences("com.valmelia.wsfdffghhfff.Audio302145.PlaylistManager", MODE_PRIVATE);
		if (settings != null) {
			final SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}

	/**
	 * The extra carries the current status name, which tells receivers which operation failed or
	 * was cancelled.
	 */
	private void broadcastError(final String filename, final String playlistId) {
		// Broadcast a notification that an operation failed or was cancelled
		final Intent intent = new Intent();
		intent.setAction("com.valmelia.wsfdffghhfff.Audio302145.PlaylistManager.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.valmelia.wsfdffghhfff.PlaylistManager.extra.STATUS", this.status.name());
		if (filename != null)
			intent.putExtra("com.valmelia.wsfdffghhfff.PlaylistManager.extra.FILENAME", filename);
		if (playlistId != null)
			intent.putExtra("com.valmelia.wsfdffghhfff.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		this.sendBroadcast(intent);
	}

	static boolean isExpanding(final ContextWrapper context) {
		final PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Reads the stored value, so it stays true after a process dies mid-load until setStatus next
	 * runs.
	 */
	static boolean isLoadingOrExpanding(final ContextWrapper context) {
		final PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(final ContextWrapper context) {
		final PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	public Audio302145_PlaylistManager() {
		super("Audio302145_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	/**
	 * A running save is left to finish, but the expander is cancelled in every case. The loader is
	 * stopped by writing its state field directly.
	 */
	@Override
	public void onDestroy() {
		// Don't interrupt a save that is in progress
		if (this.status != PlaylistStatus.SAVING) {
			if (this.loader != null && (this.loader.isRunning() || this.loader.isPending()))
				this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (this.expander != null && (this.expander.isRunning() || this.expander.isPending()))
			this.expander.cancel();
		
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(final Intent intent) {
		// IntentService delivers queued intents here one at a time, so a LOAD, an EXPAND and a
		// SAVE never overlap.
		if (intent != null) {
			final String action = intent.getAction();

			if ("com.valmelia.wsfdffghhfff.Audio302145.PlaylistManager.action.LOAD".equals(action)) {
				this.setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra("com.valmelia.wsfdffghhfff.PlaylistManager.extra.FILENAME");
				// Defaults to 86400000 ms, which is 24 hours.
				final long maxAgeMillisecs = intent.getLongExtra("com.valmelia.wsfdffghhfff.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
				
				if (filename == null || "".equals(filename)) {
					this.setStatus(PlaylistStatus.ERROR_LOADING);
					this.broadcastError(filename, null);
					return;
				}
				
				final Playlist playlist = this.loadPlaylist(filename, maxAgeMillisecs);
				
				// loadPlaylist also returns null on cancel, so this check must come before the
				// null check, or a cancel would be reported as PLAYLIST_NOT_LOADED.
				if (this.cancelled || (this.loader != null && this.loader.isCancelled()) || (this.expander != null && this.expander.isCancelled())) {
					this.setStatus(PlaylistStatus.CANCELLED_LOADING);
					this.broadcastError(filename, null);
					return;
				}
				
				// The extra lets receivers tell STALE, NOT_FOUND and ERROR_LOADING apart; it stays
				// LOADING if the loader failed without throwing.
				if (playlist == null) {
					final Intent notLoadedIntent = new Intent();
					notLoadedIntent.setAction("com.valmelia.wsfdffghhfff.Audio302145.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
					notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
					notLoadedIntent.putExtra("com.valmelia.wsfdffghhfff.PlaylistManager.extra.STATUS", this.status.name());
					notLoadedIntent.putExtra("com.valmelia.wsfdffghhfff.PlaylistManager.extra.FILENAME", filename);
					this.sendBroadcast(notLoadedIntent);
					return;
				}
				
				if (playlist != null) {
					final Intent successIntent = new Intent();
					successIntent.setAction("com.valmelia.wsfdffghhfff.Audio302145.PlaylistManager.broadcast.PLAYLIST_LOADED");
					successIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// The static field is set before the broadcast, so receivers that call
					// getCurrentPlaylist get the new playlist.
					currentPlaylist = playlist;
					successIntent.putExtra("com.valmelia.wsfdffghhfff.PlaylistManager.extra.FILENAME", filename);
					this.sendBroadcast(successIntent);
				}
			} else if ("com.valmelia.wsfdffghhfff.Audio302145.PlaylistManager.action.EXPAND".equals(action)) {
				this.setStatus(PlaylistStatus.EXPANDING);
				final Playlist playlist = currentPlaylist;
				Playlist newPlaylist = null;

				if (playlist == null) {
					this.setStatus(PlaylistStatus.ERROR_EXPANDING);
					this.broadcastError(null, null);
					return;
				}

				// The id is captured here so that the cancel and error broadcasts after expansion
				// can still name the source playlist.
				final String playlistId = playlist.id;
				
				// Get the parameters
				final int filesResId = intent.getIntExtra("com.valmelia.wsfdffghhfff.PlaylistManager.extra.FILES_RES_ID", 0);
				final int titlesResId = intent.getIntExtra("com.valmelia.wsfdffghhfff.PlaylistManager.extra.TITLES_RES_ID", 0);
				final int descriptionsResId = intent.getIntExtra("com.valmelia.wsfdffghhfff.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
				final int trackTypesResId = intent.getIntExtra("com.valmelia.wsfdffghhfff.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
				final String filename = intent.getStringExtra("com.valmelia.wsfdffghhfff.PlaylistManager.extra.FILENAME");
				// A null filename passes this test; savePlaylist then rejects it and reports
				// ERROR_SAVING.
				final boolean saveAfter = !"".equals(filename) &&
							intent.getBooleanExtra("com.valmelia.wsfdffghhfff.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
				
				if (this.cancelled) {
					this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					this.broadcastError(null, playlist.id);
					return;
				} else if (playlist != null) {
					final Resources resources = this.getResources();
					if (resources != null) {
						this.expander = new Playlist.PlaylistExpander(playlist.id,
								playlist.name);
						// Catches a CANCEL that arrived while the expander was being created.
						if (this.cancelled) {
							this.expander.cancel();
						}
						if (this.expander != null) {
							final String[] files = resources.getStringArray(filesResId);
							final String[] titles = resources.getStringArray(titlesResId);
							final String[] descriptions = resources.getStringArray(descriptionsResId);
							final String[] trackTypes = resources.getStringArray(trackTypesResId);
							
							// The new playlist keeps the source's description, version and
							// category; only the tracks come from the resources.
							this.expander.description = playlist.description;
							this.expander.version = playlist.version;
							this.expander.category = playlist.category;
							
							newPlaylist = this.expander.expand(files, titles, descriptions, trackTypes).build();
						}
					}
				}
				
				// A cancel takes priority even if expansion still produced a playlist.
				if (this.expander != null && this.expander.isCancelled()) {
					this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					this.broadcastError(null, playlistId);
				} else if (newPlaylist != null) {
					this.setStatus(PlaylistStatus.EXPANDED);
					if (newPlaylist != null) {
						// Broadcast a notification that the expansion is complete
						final Intent expandedIntent = new Intent();
						expandedIntent.setAction("com.valmelia.wsfdffghhfff.Audio302145.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
						expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
						currentPlaylist = newPlaylist;
						expandedIntent.putExtra("com.valmelia.wsfdffghhfff.PlaylistManager.extra.PLAYLIST_ID", newPlaylist.id);
						this.sendBroadcast(expandedIntent);
						// The save runs inside the same worker call, so the status moves from
						// EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
						if (saveAfter) {
							this.savePlaylist(newPlaylist, filename);
						}
					}
				} else {
					this.setStatus(PlaylistStatus.ERROR_EXPANDING);
					this.broadcastError(null, playlistId);
				}
			} else if ("com.valmelia.wsfdffghhfff.Audio302145.PlaylistManager.action.SAVE".equals(action)) {
				// If no playlist has been loaded or expanded yet, currentPlaylist is null and
				// savePlaylist reports ERROR_SAVING.
				this.setStatus(PlaylistStatus.SAVING);
				final Playlist playlist = currentPlaylist;
				
				// Get the parameters
				final String filename = intent.getStringExtra("com.valmelia.wsfdffghhfff.PlaylistManager.extra.FILENAME");
				
				this.savePlaylist(playlist, filename);
			} else if ("com.valmelia.wsfdffghhfff.Audio302145.PlaylistManager.action.CANCEL".equals(action)) {
				// Cancelling is handled in onStartCommand
			}
		}
	}

	/**
	 * This runs on the main thread while onHandleIntent may be busy on the worker, so setting the
	 * flags here reaches the current request. stopSelf leads to onDestroy. The super call still
	 * queues the CANCEL intent, and onHandleIntent ignores it.
	 */
	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId) {
		if (intent != null && "com.valmelia.wsfdffghhfff.Audio302145.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
			this.cancelled = true;
			if (this.loader != null)
				this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			if (this.expander != null)
				this.expander.cancel();
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}

}
