/*
 * Loads, expands and saves a Playlist in the background, one request at a time, and reports each
 * outcome by broadcast. It also writes its progress as a PlaylistStatus name to private shared
 * preferences. A load reads a file through PlaylistLoader, rejects it if too old and on success
 * stores it as the static current playlist. An expand rebuilds that current playlist from four
 * string-array resources through PlaylistExpander, replaces it and may then save it, while a save
 * writes the current playlist to a named file, so both need an earlier load or expand. Cancel
 * requests are handled on the main thread in onStartCommand by setting flags and loader or
 * expander states that the worker thread checks between steps.
 */
package com.valmelia.wsfdffghhfff;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio302090_PlaylistManager extends IntentService {
	// static private vars
	static final private String PACKAGENAME = "com.valmelia.wsfdffghhfff";

	/**
	 * Preferences file shared by setStatus, which writes it, and getStatus, which reads it, so
	 * other components can read progress without binding to the service.
	 */
	static final private String PREFSKEY = "com.valmelia.wsfdffghhfff.Audio302090.PlaylistManager";

	static final private String STATUS = "STATUS";

	// static public vars
	// intent actions
	static public final String ACTION_LOAD =	"com.valmelia.wsfdffghhfff.Audio302090.PlaylistManager.action.LOAD";
	static public final String ACTION_EXPAND =	"com.valmelia.wsfdffghhfff.Audio302090.PlaylistManager.action.EXPAND";
	static public final String ACTION_SAVE =	"com.valmelia.wsfdffghhfff.Audio302090.PlaylistManager.action.SAVE";
	static public final String ACTION_CANCEL =	"com.valmelia.wsfdffghhfff.Audio302090.PlaylistManager.action.CANCEL";

	// broadcast actions
	static public final String BCACTION_PLAYLIST_LOADED = 		"com.valmelia.wsfdffghhfff.Audio302090.PlaylistManager.broadcast.PLAYLIST_LOADED";
	static public final String BCACTION_PLAYLIST_EXPANDED =		"com.valmelia.wsfdffghhfff.Audio302090.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	static public final String BCACTION_PLAYLIST_SAVED =		"com.valmelia.wsfdffghhfff.Audio302090.PlaylistManager.broadcast.PLAYLIST_SAVED";
	static public final String BCACTION_PLAYLIST_NOT_LOADED =	"com.valmelia.wsfdffghhfff.Audio302090.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	static public final String BCACTION_ERROR =					"com.valmelia.wsfdffghhfff.Audio302090.PlaylistManager.broadcast.ERROR";

	// intent extras
	static public final String EXTRA_PLAYLIST_ID =	PACKAGENAME + ".PlaylistManager.extra.PLAYLIST_ID";
	static public final String EXTRA_FILENAME =	PACKAGENAME + ".PlaylistManager.extra.FILENAME";
	static public final String EXTRA_MAX_AGE_MILLISECS =	PACKAGENAME + ".PlaylistManager.extra.MAX_AGE_MILLISECS";
	static public final String EXTRA_FILES_RES_ID =	PACKAGENAME + ".PlaylistManager.extra.FILES_RES_ID";
	static public final String EXTRA_TITLES_RES_ID =	PACKAGENAME + ".PlaylistManager.extra.TITLES_RES_ID";
	static public final String EXTRA_DESCRIPTIONS_RES_ID =	PACKAGENAME + ".PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	static public final String EXTRA_TRACK_TYPES_RES_ID =	PACKAGENAME + ".PlaylistManager.extra.TRACK_TYPES_RES_ID";
	static public final String EXTRA_SAVE_AFTER_EXPANDING = PACKAGENAME + ".PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	/**
	 * Carries status.name() in error and not-loaded broadcasts.
	 */
	static public final String EXTRA_STATUS = PACKAGENAME + ".PlaylistManager.extra.STATUS";

	// static instance var
	static private Playlist currentPlaylist = null;

	// runtime instance vars
	private volatile Playlist.PlaylistLoader loader;
	/**
	 * Volatile because onStartCommand and onDestroy touch loader, expander and cancelled on the
	 * main thread while onHandleIntent uses them on the worker thread.
	 */
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Nothing in this class sets this back to false, so once a cancel arrives every later intent
	 * this instance handles sees it.
	 */
	private volatile boolean cancelled;
	/**
	 * Mirrors the last value setStatus wrote; broadcasts read this field rather than the
	 * preferences.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	public Audio302090_PlaylistManager() { super("Audio302090_PlaylistManager"); }

	/**
	 * The playlist is held statically, so it outlives any one service instance and is shared with
	 * other code in the process.
	 */
	static Playlist getCurrentPlaylist() { return currentPlaylist; }

	/**
	 * Returns UNKNOWN when no status was ever stored; valueOf throws IllegalArgumentException if
	 * the stored string is not a constant name.
	 */
	static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
		PlaylistStatus resultStatus = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = contextWrapper.getSharedPreferences(PREFSKEY, Context.MODE_PRIVATE);
		if (prefs != null) {
			if (prefs.contains(STATUS)) {
				String statusString = prefs.getString(STATUS, PlaylistStatus.UNKNOWN.name());
				resultStatus = PlaylistStatus.valueOf(statusString);
			}
		}
		return resultStatus;
	}

	static boolean isLoading(ContextWrapper contextWrapper) {
		PlaylistStatus status = getStatus(contextWrapper);
		// EXPANDING counts here and also in isSaving, since an expand may end in a save.
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSaving(ContextWrapper contextWrapper) {
		PlaylistStatus status = getStatus(contextWrapper);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = getStatus(contextWrapper);
		return status == PlaylistStatus.EXPANDING;
	}

	static void setCurrentPlaylist(Playlist playlist) { currentPlaylist = playlist; }

	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences prefs = getSharedPreferences(PREFSKEY, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor edit = prefs.edit();
			if (edit != null) {
				edit.putString(STATUS, status.name());
				// commit() writes synchronously, so a getStatus call elsewhere sees the new value
				// once this returns.
				edit.commit();
			}
		}
	}

	/**
	 * Returns null whenever no playlist was read: stale, not found, I/O error, or a cancelled or
	 * failed open. In that last case the status is left as it was, which is LOADING when called
	 * from onHandleIntent.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		Playlist playlist = null;

		loader = new Playlist.PlaylistLoader();

		if (loader != null) {
			try {
				// Taken before open so that the time spent opening does not add to the file's age.
				long checkTime = System.currentTimeMillis();

				loader.open(this, filename);

				if (!loader.isCancelled() && !loader.hasFailed()) {
					long age = checkTime - loader.timestamp;
					// Example: with the default max age of 86,400,000 ms and a timestamp two days
					// old, age is 172,800,000, which exceeds it, so the result is STALE and
					// nothing is read. A timestamp in the future, giving a negative age, is also
					// stale; a max age of zero or less turns the check off.
					if (maxAgeMillisecs > 0  && (age < 0 || age > maxAgeMillisecs)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						playlist = loader.readPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					}
				}
			}	catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			}	catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return playlist;
	}

	private void savePlaylist(Playlist playlist, String filename) {
		// Null, empty filename or no current playlist all end as ERROR_SAVING with an error
		// broadcast.
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		} else {
			setStatus(PlaylistStatus.SAVING);
			// Stored in the loader field so onDestroy, which skips cancelling while the status is
			// SAVING, leaves this save running.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null) {
				try {
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);

					// send success
					Intent savedIntent = new Intent();
					savedIntent.setAction(Audio302090_PlaylistManager.BCACTION_PLAYLIST_SAVED);
					savedIntent.addCategory(Intent.CATEGORY_DEFAULT);

					savedIntent.putExtra(Audio302090_PlaylistManager.EXTRA_FILENAME, filename);

					sendBroadcast(savedIntent);
				}
				catch (IOException e) {
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}
			}
		}
	}

	/**
	 * Reads the status field, so callers set the failure status first.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent errorIntent = new Intent();
		errorIntent.setAction(Audio302090_PlaylistManager.BCACTION_ERROR);
		errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
		errorIntent.putExtra(EXTRA_STATUS, status.name());

		if (filename != null) {
			errorIntent.putExtra(EXTRA_FILENAME, filename);
		}

		if (playlistId != null) {
			errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}

		sendBroadcast(errorIntent);
	}

	// lifecycle
	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public void onDestroy() {
		// A running save is left alone; a load in progress is cancelled by setting the loader
		// state directly.
		if (status != PlaylistStatus.SAVING) {
			// don't stop a save regardless
			if (loader != null && (loader.isPending() || loader.isRunning())) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();

			if (ACTION_LOAD.equals(action)) {
				// load

				setStatus(PlaylistStatus.LOADING);

				String filename = intent.getStringExtra(Audio302090_PlaylistManager.EXTRA_FILENAME);
				// Defaults to one day when the extra is absent.
				long maxAgeMillisecs = intent.getLongExtra(Audio302090_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);

				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
					// A cancel may arrive while loading, so the flag and both loader and expander
					// states are checked; an expander left from an earlier expand in this instance
					// also counts.
					if (cancelled || ((loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled()))) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else {

						// broadcast message regardless of the results, with status
						if (playlist != null) {
							if (playlist != null) {
								// success
								Intent loadedIntent = new Intent();
								loadedIntent.setAction(Audio302090_PlaylistManager.BCACTION_PLAYLIST_LOADED);
								loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);

								setCurrentPlaylist(playlist);
								loadedIntent.putExtra(Audio302090_PlaylistManager.EXTRA_FILENAME, filename);
								sendBroadcast(loadedIntent);
							}
						} else {
							// failure
							Intent notLoadedIntent = new Intent();
							notLoadedIntent.setAction(Audio302090_PlaylistManager.BCACTION_PLAYLIST_NOT_LOADED);
							notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Status here is STALE, NOT_FOUND, ERROR_LOADING, or still LOADING if
							// the loader failed without an exception.
							notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
							notLoadedIntent.putExtra(Audio302090_PlaylistManager.EXTRA_FILENAME, filename);
							sendBroadcast(notLoadedIntent);
						}
					}
				}
			}
			else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);

				Playlist playlist = Audio302090_PlaylistManager.getCurrentPlaylist();

				if (playlist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				} else {
					String playlistId = playlist.id;

					// A missing extra yields 0, so callers need to supply all four resource ids
					// for the arrays read below.
					int filesResId = intent.getIntExtra(Audio302090_PlaylistManager.EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(Audio302090_PlaylistManager.EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(Audio302090_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(Audio302090_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, 0);

					String filename = intent.getStringExtra(Audio302090_PlaylistManager.EXTRA_FILENAME);
					// Saves only when the extra is true and the filename is not empty; a null
					// filename passes this test, and savePlaylist then reports ERROR_SAVING.
					boolean save = !"".equals(filename) && intent.getBooleanExtra(Audio302090_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, false);

					Playlist expandedPlaylist = null;

					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						return;
					} else {
						if (playlist != null) {
							Resources res = getResources();
							if (res != null) {
								expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
								// Covers a cancel that arrived between the earlier flag check and
								// creating the expander.
								if (cancelled) {
									expander.cancel();
								}
								if (expander != null) {
									String[] filesArray = res.getStringArray(filesResId);
									String[] titlesArray = res.getStringArray(titlesResId);
									String[] descriptionsArray = res.getStringArray(descriptionsResId);
									String[] trackTypesArray = res.getStringArray(trackTypesResId);

									// Metadata not taken by the expander constructor is copied
									// over so the built playlist keeps it.
									expander.title = playlist.title;
									expander.author = playlist.author;
									expander.description = playlist.description;
									expander.version = playlist.version;

									expandedPlaylist = expander.expand(filesArray, titlesArray, descriptionsArray, trackTypesArray).build();
								}
							}
						}
					}

					// Cancellation takes precedence over a built result.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else {
						if (expandedPlaylist == null) {
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, playlistId);
						} else {
							setStatus(PlaylistStatus.EXPANDED);
							if (expandedPlaylist != null) {
								Intent expandedIntent = new Intent();
								expandedIntent.setAction(Audio302090_PlaylistManager.BCACTION_PLAYLIST_EXPANDED);
								expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);

								// The expanded playlist replaces the current one, so a later
								// ACTION_SAVE writes it.
								setCurrentPlaylist(expandedPlaylist);
								expandedIntent.putExtra(Audio302090_PlaylistManager.EXTRA_PLAYLIST_ID, expandedPlaylist.id);
								sendBroadcast(expandedIntent);
							}
							// The save runs after the EXPANDED broadcast, so receivers see the
							// expansion before the saved or error broadcast.
							if (save) {
								savePlaylist(expandedPlaylist, filename);
							}
						}
					}
				}
			} else if (ACTION_SAVE.equals(action)) {
				// The status is set before the argument checks, so a save with no current playlist
				// still passes through SAVING before ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				Playlist playlist = Audio302090_PlaylistManager.getCurrentPlaylist();
				String filename = intent.getStringExtra(Audio302090_PlaylistManager.EXTRA_FILENAME);
				savePlaylist(playlist, filename);

			}
			else if (ACTION_CANCEL.equals(action)) {
				// nop-- onStartCommand takes care of this
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread before the intent is queued, so a cancel takes effect while an
		// earlier intent is still being handled. The cancel intent is still passed on and later
		// reaches the empty ACTION_CANCEL branch.
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				// Stopping the service leads to onDestroy, which repeats the cancellation of any
				// pending or running loader and expander.
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}


}
