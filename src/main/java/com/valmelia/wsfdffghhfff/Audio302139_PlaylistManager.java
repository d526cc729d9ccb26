/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * chosen by the intent action, and reports each outcome through broadcasts. LOAD reads a playlist
 * file into the static currentPlaylist, EXPAND rebuilds currentPlaylist from four string-array
 * resources and can then save it, and SAVE writes currentPlaylist to a file. Each step records a
 * PlaylistStatus both in a field and in private SharedPreferences, so other components can poll it
 * through the static readStatus helpers. A CANCEL intent is acted on at once in onStartCommand on
 * the main thread, flagging the running loader or expander instead of waiting its turn in the
 * queue.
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

public class Audio302139_PlaylistManager extends IntentService {
	
	/**
	 * Last status this instance recorded through saveStatus; broadcastError and the not-loaded
	 * broadcast copy it, so a status must be saved before broadcasting, and onDestroy checks it.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * The loader and expander are created on the worker thread but read by onStartCommand and
	 * onDestroy on the main thread, hence volatile.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	
	/**
	 * Set by a CANCEL intent in onStartCommand and checked by the LOAD and EXPAND branches on the
	 * worker thread.
	 */
	private volatile boolean cancelled;
	
	/**
	 * Static, so it outlives each service instance: LOAD and EXPAND replace it, and EXPAND and
	 * SAVE read it.
	 */
	private static Playlist currentPlaylist;
	
	public Audio302139_PlaylistManager() {
		super("Audio302139_PlaylistManager");
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// The time is taken before open, so age is measured from the start of the request
				// rather than from the end of opening.
				final long now = System.currentTimeMillis();
				loader.open(this, filename);
				// If the loader was cancelled or failed after open, the method falls through and
				// returns null without changing the status, leaving what the caller saved
				// (LOADING).
				if (!loader.isCancelled() && !loader.hasFailed()) {
					final long age = now - loader.timestamp;
					// With the default limit of 86400000 ms, a file stamped 25 hours ago gives an
					// age of 90000000, which exceeds it and gives STALE; a future timestamp gives
					// a negative age and is also stale; a limit of 0 or below turns the check off.
					if (maxAgeMillisecs > 0 && (age < 0 || age > maxAgeMillisecs)) {
						// playlist file is older than max age; don't try to load it
						saveStatus(PlaylistStatus.STALE);
						return null;
					}
					playlist = loader.readPlaylist(this);
					saveStatus(PlaylistStatus.FRESH);
					return playlist;
				}
			} catch (FileNotFoundException e) {
				// A missing file gives NOT_FOUND and any other I/O error gives ERROR_LOADING; both
				// return null.
				saveStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				saveStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}
	
	/**
	 * Lets any component with a context query the persisted status, returning UNKNOWN when none
	 * was saved; the stored string must be a PlaylistStatus constant name, since valueOf throws on
	 * anything else.
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		final SharedPreferences prefs = contextWrapper.getSharedPreferences(
				"com.valmelia.wsfdffghhfff.Audio302139.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS")) {
			result = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return result;
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * Marks SAVING, writes through a loader wrapping the playlist, then marks SAVED and broadcasts
	 * PLAYLIST_SAVED with the filename. A null playlist, a null or empty filename, or an
	 * IOException ends in ERROR_SAVING and an error broadcast carrying the filename but no
	 * playlist id.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		boolean error = false;
		if (null == playlist || null == filename || "".equals(filename)) {
			error = true;
		} else {
			saveStatus(PlaylistStatus.SAVING);
			// Save to a file
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null) {
				try {
					loader.save(this, filename);
					error = false;
					saveStatus(PlaylistStatus.SAVED);
					Intent savedIntent = new Intent();
					savedIntent.setAction("com.valmelia.wsfdffghhfff.Audio302139.PlaylistManager.broadcast.PLAYLIST_SAVED");
					savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
					savedIntent.putExtra("com.valmelia.wsfdffghhfff.PlaylistManager.extra.FILENAME", filename);
					this.sendBroadcast(savedIntent);
				} catch (IOException e) {
					e.printStackTrace();
					error = true;
				}
			}
		}
		if (error) {
			saveStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/**
	 * commit writes synchronously, so a readStatus call elsewhere sees the new value as soon as
	 * this returns.
	 */
	private void saveStatus(PlaylistStatus newStatus) {
		status = newStatus;
		final SharedPreferences prefs = this.getSharedPreferences(
				"com.valmelia.wsfdffghhfff.Audio302139.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null) {
			final SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("STATUS", newStatus.name());
				editor.commit();
			}
		}
	}

	/**
	 * The STATUS extra comes from the status field, so callers save the status first; the filename
	 * and playlist id extras are added only when non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		final Intent errorIntent = new Intent();
		errorIntent.setAction("com.valmelia.wsfdffghhfff.Audio302139.PlaylistManager.broadcast.ERROR");
		errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
		errorIntent.putExtra("com.valmelia.wsfdffghhfff.PlaylistManager.extra.STATUS", status.name());
		if (null != filename) {
			errorIntent.putExtra("com.valmelia.wsfdffghhfff.PlaylistManager.extra.FILENAME", filename);
		}
		if (null != playlistId) {
			errorIntent.putExtra("com.valmelia.wsfdffghhfff.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		this.sendBroadcast(errorIntent);
		
	}

	static boolean isExpanding(ContextWrapper contextWrapper) {
		return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}

	/**
	 * LOADING and EXPANDING both count here, and isSaving counts SAVING and EXPANDING, so during
	 * an expansion all three helpers return true.
	 */
	static boolean isLoading(ContextWrapper contextWrapper) {
		final PlaylistStatus currentStatus = readStatus(contextWrapper);
		return currentStatus == PlaylistStatus.LOADING
				|| currentStatus == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSaving(ContextWrapper contextWrapper) {
		final PlaylistStatus currentStatus = readStatus(contextWrapper);
		return currentStatus == PlaylistStatus.SAVING
				|| currentStatus == PlaylistStatus.EXPANDING;
	}

	/**
	 * @see android.app.Service#onCreate()
	 */
	@Override
	public void onCreate() {
		super.onCreate();
	}

	/**
	 * @see android.app.Service#onDestroy()
	 */
	@Override
	public void onDestroy() {
		// tidy up
		if (status != PlaylistStatus.SAVING) {
			// A pending or running loader is cancelled by setting its state directly; this is
			// skipped while status is SAVING, so a loader used for saving is not cancelled here.
			if (loader != null) {
				if (loader.isPending() || loader.isRunning()) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
			}
		}
		// A pending or running expander is cancelled whatever the status.
		if (expander != null) {
			if (expander.isPending() || expander.isRunning()) {
				expander.cancel();
			}
		}
		super.onDestroy();
	}

	/**
	 * @see android.app.IntentService#onHandleIntent(android.content.Intent)
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		// Called on the worker thread, one intent at a time in arrival order; a null intent is
		// ignored.
		if (null != intent) {
			final String action = intent.getAction();
			if ("com.valmelia.wsfdffghhfff.Audio302139.PlaylistManager.action.LOAD".equals(action)) {
				// Load a playlist

				saveStatus(PlaylistStatus.LOADING);

				final String filename = intent.getStringExtra("com.valmelia.wsfdffghhfff.PlaylistManager.extra.FILENAME");
				// defaults to one day
				final long maxAge = intent.getLongExtra("com.valmelia.wsfdffghhfff.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);

				Playlist result = null;
				// An empty or missing filename fails before any loader is created.
				if (null == filename || "".equals(filename)) {
					saveStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				} else {
					result = loadPlaylist(filename, maxAge);
				}
				
				// Cancellation is checked after the load returns; any of the three signals gives
				// CANCELLED_LOADING and an error broadcast, even if a playlist was read.
				if (cancelled || 
						(loader != null && loader.isCancelled()) ||
						(expander != null && expander.isCancelled())) {
					saveStatus(PlaylistStatus.CANCELLED_LOADING);
					// Notify that the load has been cancelled.
					broadcastError(filename, null);
					return;
				}

				if (result != null) {
					if (result != null) {
						// Notify that the load is complete.
						final Intent loadedIntent = new Intent();
						loadedIntent.setAction("com.valmelia.wsfdffghhfff.Audio302139.PlaylistManager.broadcast.PLAYLIST_LOADED");
						loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Cache a reference to the result
						currentPlaylist = result;
						// Save a reference to the
						// filename
						loadedIntent.putExtra("com.valmelia.wsfdffghhfff.PlaylistManager.extra.FILENAME", filename);
						this.sendBroadcast(loadedIntent);
					}
				} else {
					// Notify that the list failed to load.
					final Intent notLoadedIntent = new Intent();
					notLoadedIntent.setAction("com.valmelia.wsfdffghhfff.Audio302139.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
					notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// STATUS carries the reason left by loadPlaylist: STALE, NOT_FOUND,
					// ERROR_LOADING, or LOADING when the loader reported failure without throwing.
					notLoadedIntent.putExtra("com.valmelia.wsfdffghhfff.PlaylistManager.extra.STATUS", status.name());
					// Save a reference to the filename
					notLoadedIntent.putExtra("com.valmelia.wsfdffghhfff.PlaylistManager.extra.FILENAME", filename);
					this.sendBroadcast(notLoadedIntent);
				}
			} else if ("com.valmelia.wsfdffghhfff.Audio302139.PlaylistManager.action.EXPAND".equals(action)) {
				// Expansion works on the playlist cached by an earlier LOAD or EXPAND; with none
				// cached it ends in ERROR_EXPANDING and an error broadcast with no playlist id.
				saveStatus(PlaylistStatus.EXPANDING);

				final Playlist orig = currentPlaylist;
				String playlistId = null;
				Playlist expanded = null;
				
				if (orig != null) {
					playlistId = orig.id;
					// Each resource id defaults to 0 when absent, and getStringArray throws
					// Resources.NotFoundException for an id it cannot find, so callers must pass
					// all four.
					final int filesResourceId = intent.getIntExtra("com.valmelia.wsfdffghhfff.PlaylistManager.extra.FILES_RES_ID",0);
					final int titlesResourceId = intent.getIntExtra("com.valmelia.wsfdffghhfff.PlaylistManager.extra.TITLES_RES_ID",0);
					final int descriptionsResourceId = intent.getIntExtra("com.valmelia.wsfdffghhfff.PlaylistManager.extra.DESCRIPTIONS_RES_ID",0);
					final int trackTypesResourceId = intent.getIntExtra("com.valmelia.wsfdffghhfff.PlaylistManager.extra.TRACK_TYPES_RES_ID",0);
					final String filename = intent.getStringExtra("com.valmelia.wsfdffghhfff.PlaylistManager.extra.FILENAME");
					// An empty filename turns saving off; a missing filename still reads the flag,
					// and savePlaylist then reports ERROR_SAVING.
					final boolean saveAfterExpanding = ("".equals(filename)
							? false
							: intent.getBooleanExtra("com.valmelia.wsfdffghhfff.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));

					if (cancelled) {
						saveStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, orig.id);
						return;
					} else if (null != orig) {
						final Resources resources = this.getResources();
						if (resources != null) {
							expander = new Playlist.PlaylistExpander(orig.id, orig.name);
							// A cancel that arrived while the expander was being created is
							// applied to it at once, so the check after expansion reports
							// CANCELLED_EXPANDING.
							if (cancelled) {
								expander.cancel();
							}
							if (expander != null) {
								final String[] filenames = resources.getStringArray(filesResourceId);
								final String[] titles = resources.getStringArray(titlesResourceId);
								final String[] descriptions = resources.getStringArray(descriptionsResourceId);
								final String[] trackTypes = resources.getStringArray(trackTypesResourceId);
								// Title, category and description are copied from the original; id
								// and name went to the constructor.
								expander.title = orig.title;
								expander.category = orig.category;
								expander.description = orig.description;
								expanded = expander.expand(filenames,
										titles,
										descriptions,
										trackTypes).build();
							}
						}
					}
					
					// Cancellation wins over a built result: the expanded playlist is dropped and
					// currentPlaylist keeps the original.
					if (expander != null && expander.isCancelled()) {
						saveStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, orig.id);
						return;
					} else if (expanded != null) {
						// EXPANDED is saved and broadcast before any save, which then moves the
						// status on to SAVING and then SAVED or ERROR_SAVING.
						saveStatus(PlaylistStatus.EXPANDED);
						if (expanded != null) {
							// Notify that the expansion is
							// complete.
							final Intent expandedIntent = new Intent();
							expandedIntent.setAction("com.valmelia.wsfdffghhfff.Audio302139.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Cache a reference to the
							// result
							currentPlaylist = expanded;
							// Save a reference to the
							// playlist id
							expandedIntent.putExtra("com.valmelia.wsfdffghhfff.PlaylistManager.extra.PLAYLIST_ID", expanded.id);
							this.sendBroadcast(expandedIntent);
						}
						// Save to a file ?
						if (saveAfterExpanding) {
							savePlaylist(expanded, filename);
						}
					} else {
						saveStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					saveStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
			} else if ("com.valmelia.wsfdffghhfff.Audio302139.PlaylistManager.action.SAVE".equals(action)) {
					// SAVE writes whatever currentPlaylist holds; with none cached, savePlaylist
					// reports ERROR_SAVING.
					saveStatus(PlaylistStatus.SAVING);
				// Save = serialize instance to file
				savePlaylist(currentPlaylist,
						intent.getStringExtra("com.valmelia.wsfdffghhfff.PlaylistManager.extra.FILENAME"));
			} else if ("com.valmelia.wsfdffghhfff.Audio302139.PlaylistManager.action.CANCEL".equals(action)) {
				// handled in onStartCommand
			}
		}

	}

	/**
	 * @see android.app.IntentService#onStartCommand(android.content.Intent, int, int)
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Called on the main thread as each intent arrives, before it is queued, so CANCEL reaches
		// a loader or expander while a LOAD or EXPAND is still running on the worker.
		if (null != intent) {
			final String action = intent.getAction();
			if ("com.valmelia.wsfdffghhfff.Audio302139.PlaylistManager.action.CANCEL".equals(action)) {
				cancelled = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				// Stopping the service leads to onDestroy, which cancels the loader and expander
				// again.
				stopSelf();
			}
		}
		// The CANCEL intent is still handed to the superclass and so reaches onHandleIntent, where
		// its branch does nothing.
		return super.onStartCommand(intent, flags, startId);
	}

}
