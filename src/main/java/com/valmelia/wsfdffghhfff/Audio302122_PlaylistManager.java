/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and keeps the resulting playlist in a static field that other classes read. Each LOAD, EXPAND or
 * SAVE intent goes through onHandleIntent, which records progress with setStatus in shared
 * preferences, where the static status helpers can read it. It reports each outcome by broadcast.
 * EXPAND builds from the playlist already held, normally set by an earlier LOAD or by
 * setCurrentPlaylist, and can chain into a save. CANCEL is caught in onStartCommand on the main
 * thread, so it can stop the loader or expander of an intent still being handled.
 */
package com.valmelia.wsfdffghhfff;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio302122_PlaylistManager extends IntentService {

	private static Playlist currentPlaylist;  // the current playlist we're expanding or saving
	/**
	 * These three fields are volatile because onStartCommand and onDestroy write them on the main
	 * thread while onHandleIntent reads them on the worker thread.
	 */
	private volatile Playlist.PlaylistLoader loader;   // loads from serialized playlist
	private volatile Playlist.PlaylistExpander expander;
	private volatile boolean cancelled;
	/**
	 * Holds the last value given to setStatus; broadcastError and the PLAYLIST_NOT_LOADED
	 * broadcast copy its name into their STATUS extra.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	public Audio302122_PlaylistManager() {
		super("Audio302122_PlaylistManager");
	}

	// Access to the current playlist for other classes.
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	/**
	 * Returns null on cancel, failure, stale file, missing file or IOException, each with its own
	 * status. The loader goes into the field so a CANCEL can reach it. If the loader reports
	 * failure without an exception, the caller's LOADING status stays as it is.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		loader = new Playlist.PlaylistLoader();
		Playlist plist = null;
		if (loader != null) {
			try {
				long currentTimeMillisecs = System.currentTimeMillis();
				loader.open(this, filename);
				if (loader.isCancelled() || loader.hasFailed()) {
					// cancelled or failed
					return plist;
				}
				// A maxAgeMillisecs of zero or less turns the age check off. With the one-day
				// default of 86,400,000 and a file saved 90,000,000 ms ago, the status is STALE
				// and null is returned. A negative age, meaning a timestamp in the future, is also
				// STALE.
				long playlistSavedAgeMillisecs = currentTimeMillisecs - loader.timestamp;
				if (maxAgeMillisecs > 0 && (playlistSavedAgeMillisecs < 0 || playlistSavedAgeMillisecs > maxAgeMillisecs)) {
					setStatus(PlaylistStatus.STALE);
				} else {
					plist = loader.readPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return plist;
	}

	/**
	 * Falls back to UNKNOWN when no status is stored. valueOf throws IllegalArgumentException if
	 * the stored string is not a constant name.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences("com.valmelia.wsfdffghhfff.Audio302122.PlaylistManager", MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS")) {
			status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	static void setCurrentPlaylist(Playlist plist) {
		currentPlaylist = plist;
	}

	/**
	 * A null or empty filename is rejected with ERROR_SAVING before any loader is made. On success
	 * the status ends as SAVED and PLAYLIST_SAVED carries the filename.
	 */
	private void savePlaylist(Playlist plist, String filename) {
		if (plist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		} else {

			setStatus(PlaylistStatus.SAVING);
			// The saving loader replaces the field, so onDestroy and CANCEL see this one and not
			// the load loader.
			loader = new Playlist.PlaylistLoader(plist);
			if (loader != null) {
				try {
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					
					Intent playListSaved = new Intent();
					playListSaved.setAction("com.valmelia.wsfdffghhfff.Audio302122.PlaylistManager.broadcast.PLAYLIST_SAVED");
					playListSaved.addCategory(Intent.CATEGORY_DEFAULT);
					playListSaved.putExtra("com.valmelia.wsfdffghhfff.PlaylistManager.extra.FILENAME", filename);
					this.sendBroadcast(playListSaved);
				} catch (IOException e) {
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}
			}
		}
	}
	
	// Used for storing current status to shared preferences. When this class
	// is destroyed, the status will still be available for inspection via
	// shared preferences. The status set with this method can only be viewed. It
	// cannot be changed externally.
	private void setStatus(PlaylistStatus s) {
		status = s;
		SharedPreferences prefs = this.getSharedPreferences("com.valmelia.wsfdffghhfff.Audio302122.PlaylistManager", MODE_PRIVATE);
		if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
            	editor.putString("STATUS", s.name());
            	// commit writes synchronously, so getStatus called from another component sees the
            	// new value as soon as this returns.
            	editor.commit();
            }
		}
	}

	/**
	 * The STATUS extra is read from the field, so callers set the error status first. Null
	 * filename or id extras are left out.
	 */
	private void broadcastError(String filename, String plistId) {
		Intent error = new Intent();
		error.setAction("com.valmelia.wsfdffghhfff.Audio302122.PlaylistManager.broadcast.ERROR");
		error.addCategory(Intent.CATEGORY_DEFAULT);
		error.putExtra("com.valmelia.wsfdffghhfff.PlaylistManager.extra.STATUS", status.name());
		if (filename != null) {
			error.putExtra("com.valmelia.wsfdffghhfff.PlaylistManager.extra.FILENAME", filename);
		}
		if (plistId != null) {
		  error.putExtra("com.valmelia.wsfdffghhfff.PlaylistManager.extra.PLAYLIST_ID", plistId);
		}
		this.sendBroadcast(error);
	}

	/**
	 * These helpers read the stored status, not the instance field, so they work without a running
	 * service instance.
	 */
	static boolean isExpanding(ContextWrapper context) {
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public void onDestroy() {
		// While SAVING, the loader is left alone so the file write can finish.
		if (status != PlaylistStatus.SAVING) {
			// We can still keep saving the playlist, even if it's
			// being destroyed.
			if (loader != null && (loader.isRunning() || loader.isPending())) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if (expander != null && (expander.isRunning() || expander.isPending())) {
			// Playlists being expanded are not kept; cancel the expansion.
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null) 
			return;
		
		// The four resource IDs are only read by the EXPAND branch.
		int filesResId;
		int titlesResId;
		int descsResId;
		int trackTypesResId;

		final String action = intent.getAction();
		if ("com.valmelia.wsfdffghhfff.Audio302122.PlaylistManager.action.LOAD".equals(action)) {
			setStatus(PlaylistStatus.LOADING);
			String filename = intent.getStringExtra("com.valmelia.wsfdffghhfff.PlaylistManager.extra.FILENAME");
			// A missing extra gives one day, 86,400,000 ms.
			long maxAgeMillisecs = intent.getLongExtra("com.valmelia.wsfdffghhfff.PlaylistManager.extra.MAX_AGE_MILLISECS", 1000*60*60*24); // one day
			Playlist plist = null;
			if (filename == null || "".equals(filename)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
			} else {
				plist = loadPlaylist(filename, maxAgeMillisecs);
				// Cancellation is checked after loading and wins over a playlist that was read.
				// The expander check also sees an expander left by an earlier EXPAND on this
				// instance.
				if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
				} else if (plist != null) {
					if (plist != null) {
						Intent playlistLoaded = new Intent();
						playlistLoaded.setAction("com.valmelia.wsfdffghhfff.Audio302122.PlaylistManager.broadcast.PLAYLIST_LOADED");
						playlistLoaded.addCategory(Intent.CATEGORY_DEFAULT);
						// The static field is set before the broadcast so receivers can fetch the
						// playlist with getCurrentPlaylist.
						Audio302122_PlaylistManager.currentPlaylist = plist;
						playlistLoaded.putExtra("com.valmelia.wsfdffghhfff.PlaylistManager.extra.FILENAME", filename);
						this.sendBroadcast(playlistLoaded);
					}
				} else {
					Intent playlistFailedToLoad = new Intent();
					playlistFailedToLoad.setAction("com.valmelia.wsfdffghhfff.Audio302122.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
					playlistFailedToLoad.addCategory(Intent.CATEGORY_DEFAULT);
					// The status here is STALE, NOT_FOUND or ERROR_LOADING, or still LOADING when
					// the loader failed without an exception.
					playlistFailedToLoad.putExtra("com.valmelia.wsfdffghhfff.PlaylistManager.extra.STATUS", status.name());
					playlistFailedToLoad.putExtra("com.valmelia.wsfdffghhfff.PlaylistManager.extra.FILENAME", filename);
					this.sendBroadcast(playlistFailedToLoad);
				}
			}
		} else if ("com.valmelia.wsfdffghhfff.Audio302122.PlaylistManager.action.EXPAND".equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);
			Playlist plist = null;
			// The static field is read once, so a setCurrentPlaylist call during expansion does
			// not change the source.
			final Playlist sourcePlaylist = currentPlaylist;
			String plistId = null;
			if (sourcePlaylist != null) {
				plistId = sourcePlaylist.id;
				// A missing extra leaves 0, which is not a valid resource ID, so getStringArray
				// would throw for it.
				filesResId = intent.getIntExtra("com.valmelia.wsfdffghhfff.PlaylistManager.extra.FILES_RES_ID", 0);
				titlesResId = intent.getIntExtra("com.valmelia.wsfdffghhfff.PlaylistManager.extra.TITLES_RES_ID", 0);
				descsResId = intent.getIntExtra("com.valmelia.wsfdffghhfff.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
				trackTypesResId = intent.getIntExtra("com.valmelia.wsfdffghhfff.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
				String filename = intent.getStringExtra("com.valmelia.wsfdffghhfff.PlaylistManager.extra.FILENAME");
				boolean saveAfterExpanding = false;
				// Only an empty string skips the flag. A null filename still reads it, and
				// savePlaylist then ends with ERROR_SAVING.
				if (!"".equals(filename))
					saveAfterExpanding = intent.getBooleanExtra("com.valmelia.wsfdffghhfff.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, sourcePlaylist.id);
					return;
				} else if (sourcePlaylist != null) {
					Resources res = getResources();
					if (res != null) {
						// The expander is stored before the cancel re-check, so a CANCEL that
						// arrives after this assignment reaches it either here or through
						// onStartCommand.
						expander = new Playlist.PlaylistExpander(sourcePlaylist.id, sourcePlaylist.name);
						if (cancelled) {
							expander.cancel();
						}
						if (expander != null) {
							String[] files = res.getStringArray(filesResId);
							String[] titles = res.getStringArray(titlesResId);
							String[] descs = res.getStringArray(descsResId);
							String[] trackTypes = res.getStringArray(trackTypesResId);
							expander.description = sourcePlaylist.description;
							// The expanded playlist keeps the source description and is rebuilt
							// from the four parallel resource arrays.
							plist = expander.expand(files, titles, descs, trackTypes).build();
						}
					}
				}
				// A cancel seen after building wins over a built playlist.
				if (expander != null && expander.isCancelled()) {
					// Cancelled!
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, plistId);
				} else if (plist != null) {
					setStatus(PlaylistStatus.EXPANDED);
					if (plist != null) {
						Intent playlistExpanded = new Intent();
						playlistExpanded.setAction("com.valmelia.wsfdffghhfff.Audio302122.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
						playlistExpanded.addCategory(Intent.CATEGORY_DEFAULT);
						// The expanded playlist replaces the source, so a later SAVE writes the
						// expanded form.
						Audio302122_PlaylistManager.currentPlaylist = plist;
						playlistExpanded.putExtra("com.valmelia.wsfdffghhfff.PlaylistManager.extra.PLAYLIST_ID", plist.id);
						this.sendBroadcast(playlistExpanded);
					}
					if (saveAfterExpanding) {
						// The status moves on from EXPANDED to SAVING and then SAVED or
						// ERROR_SAVING.
						savePlaylist(plist, filename);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, plistId);
				}
			} else {
				// There is no current playlist, so no id goes into the error.
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
			}
		} else if ("com.valmelia.wsfdffghhfff.Audio302122.PlaylistManager.action.SAVE".equals(action)) {
			setStatus(PlaylistStatus.SAVING);
			// savePlaylist sets SAVING again, or ERROR_SAVING if no current playlist is held.
			savePlaylist(currentPlaylist, intent.getStringExtra("com.valmelia.wsfdffghhfff.PlaylistManager.extra.FILENAME"));
		} else if ("com.valmelia.wsfdffghhfff.Audio302122.PlaylistManager.action.CANCEL".equals(action)) {
			// handled in onStartCommand
		}

	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			if ("com.valmelia.wsfdffghhfff.Audio302122.PlaylistManager.action.CANCEL".equals(action)) {
				cancelled = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				this.stopSelf();
			}
		}
	    // The superclass still queues every intent, CANCEL included; onHandleIntent does nothing
	    // with CANCEL.
	    return super.onStartCommand(intent, flags, startId);
	}

}
