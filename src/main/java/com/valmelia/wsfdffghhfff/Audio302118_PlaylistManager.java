/*
 * An IntentService that loads, expands and saves one shared playlist on a worker thread. It
 * reports progress through a status stored in private SharedPreferences and through broadcasts.
 * Cancel intents are handled at once in onStartCommand on the main thread. LOAD, EXPAND and SAVE
 * intents are queued and run one at a time in onHandleIntent. A successful load or expand stores
 * its result in a static field. EXPAND works on whatever that field holds and can chain into a
 * save. Static helpers read the stored status, so callers can check progress without binding to
 * the service.
 */
package com.valmelia.wsfdffghhfff;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio302118_PlaylistManager extends IntentService {

	/**
	 * Name of the preferences file that holds the status, so the status outlives the service
	 * instance.
	 */
	private static final String USER_PREFS = 
		"com.valmelia.wsfdffghhfff.Audio302118.PlaylistManager"; 
	private static final String STATUS_KEY = "STATUS"; 	// status key used in user prefs

	public static final String ACTION_LOAD = 
		"com.valmelia.wsfdffghhfff.Audio302118.PlaylistManager.action.LOAD";
	public static final String ACTION_EXPAND = 
		"com.valmelia.wsfdffghhfff.Audio302118.PlaylistManager.action.EXPAND";
	public static final String ACTION_SAVE = 
		"com.valmelia.wsfdffghhfff.Audio302118.PlaylistManager.action.SAVE";
	public static final String ACTION_CANCEL = 
		"com.valmelia.wsfdffghhfff.Audio302118.PlaylistManager.action.CANCEL";
	
	public static final String EXTRA_PREFIX = 
		"com.valmelia.wsfdffghhfff.PlaylistManager.extra.";
	
	// Intent extras
	public static final String EXTRA_FILENAME = 				EXTRA_PREFIX + "FILENAME"; 		// filenames passed in the intent
	/**
	 * A long in milliseconds that defaults to one day; a value of zero or less turns off the age
	 * check in loadPlaylist.
	 */
	public static final String EXTRA_MAX_AGE_MILLISECS = 		EXTRA_PREFIX + "MAX_AGE_MILLISECS"; 
	/**
	 * This and the next three extras must each name a string-array resource; a missing extra gives
	 * 0, which getStringArray rejects.
	 */
	public static final String EXTRA_FILES_RES_ID = 			EXTRA_PREFIX + "FILES_RES_ID"; 
	public static final String EXTRA_TITLES_RES_ID = 			EXTRA_PREFIX + "TITLES_RES_ID"; 
	public static final String EXTRA_TRACK_TYPES_RES_ID = 		EXTRA_PREFIX + "TRACK_TYPES_RES_ID"; 
	public static final String EXTRA_DESCRIPTIONS_RES_ID = 		EXTRA_PREFIX + "DESCRIPTIONS_RES_ID"; 
	/**
	 * Ignored when EXTRA_FILENAME is an empty string.
	 */
	public static final String EXTRA_SAVE_AFTER_EXPANDING = 	EXTRA_PREFIX + "SAVE_AFTER_EXPANDING"; 
	public static final String EXTRA_STATUS = 					EXTRA_PREFIX + "STATUS";
	public static final String EXTRA_PLAYLIST_ID = 				EXTRA_PREFIX + "PLAYLIST_ID";

	public static final String BROADCAST_PREFIX = 
		"com.valmelia.wsfdffghhfff.Audio302118.PlaylistManager.broadcast.";
	
	// Broadcasts
	public static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
	public static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";
	
	/**
	 * Static, so it is shared by every instance of the service and by package code through the
	 * getter and setter; it is replaced only after a successful load or expand.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Volatile because onStartCommand and onDestroy touch the loader and expander from the main
	 * thread while the worker thread uses them.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Only ever set to true here; a new service instance starts with it false.
	 */
	private volatile boolean cancelled;
	/**
	 * In-memory copy of the stored status, used for broadcast extras and for the SAVING check in
	 * onDestroy.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	public Audio302118_PlaylistManager() {
		super("Audio302118_PlaylistManager");
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	static void setCurrentPlaylist(Playlist p) {
		currentPlaylist = p;
	}

	/**
	 * Returns UNKNOWN when nothing is stored; values round-trip through valueOf because
	 * updateStatus only writes enum names.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(USER_PREFS, MODE_PRIVATE);
		if ((prefs != null) && prefs.contains(STATUS_KEY)) {
			status = PlaylistStatus.valueOf(prefs.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
	}
	
	@Override
	public void onDestroy() {
		// The loader field is also used for saving, so it is left alone while SAVING and a save in
		// progress is not interrupted.
		if ((status != PlaylistStatus.SAVING) && (loader != null) && (loader.isPending() || loader.isRunning())) {
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if ((expander != null) && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
	    // Runs before the intent is queued, so a cancel takes effect even while the worker is
	    // busy; stopSelf then leads to onDestroy, which cancels again.
	    if ((intent != null) && ACTION_CANCEL.equals(intent.getAction())) {
	    	// Try and cancel any load or expand in progress:
	    	cancelled = true;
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

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				// Stored before the filename is checked, so observers see LOADING at once.
				updateStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// defaults to one day
				final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
				if ((filename == null) || "".equals(filename)) {
					updateStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				Playlist p = loadPlaylist(filename, maxAgeMillis);
				// Any one of the three cancel signals makes the result CANCELLED_LOADING, even if
				// a playlist was read.
				if (!cancelled 
						&& ((loader == null) || !loader.isCancelled())
						&& ((expander == null) || !expander.isCancelled())) {
					if (p == null) {
						// Send a broadcast to the calling activity so that it can decide what to do:
						final Intent bcastIntent = new Intent();
						bcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Carries STALE, NOT_FOUND or ERROR_LOADING from loadPlaylist; if the
						// loader failed without throwing, the status is still LOADING.
						bcastIntent.putExtra(EXTRA_STATUS, status.name());
						bcastIntent.putExtra(EXTRA_FILENAME, filename);
						sendBroadcast(bcastIntent);
					} else if (p != null) {
				    	// Broadast that the playlist has loaded properly:
						final Intent bcastIntent = new Intent();
						bcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
						bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Status is already FRESH here, set in loadPlaylist.
						currentPlaylist = p;
						bcastIntent.putExtra(EXTRA_FILENAME, filename);
						sendBroadcast(bcastIntent);
					}
				} else {
					updateStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				updateStatus(PlaylistStatus.EXPANDING);
				Playlist p = null;
				// The static field is copied to a local, so the whole expansion works on one
				// playlist even if the field is replaced.
				Playlist sourcePlaylist = currentPlaylist;
				if (sourcePlaylist != null) {
					String playlistId = sourcePlaylist.id;
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int typesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// Example: a null filename with the flag true still tries to save, and
					// savePlaylist rejects it with ERROR_SAVING; an empty filename skips the save.
					final boolean saveAfterExpanding = 
						(!("".equals(filename)) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
					if (cancelled) {
						updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, sourcePlaylist.id);
						return;
					} else {
						// Expands the current playlist with the tracks from the given array resources
						if (sourcePlaylist != null) {
							Resources r = getResources();
							if (r != null) {
								expander = new Playlist.PlaylistExpander(sourcePlaylist.id, 
										sourcePlaylist.name);
								// The flag is checked again after construction, so a cancel that
								// arrived during setup marks the expander cancelled, and the check
								// after expansion picks that up.
								if (cancelled) {
									expander.cancel();
								}
								if (expander != null) {
									// Copies the source metadata, so the built playlist keeps its
									// version, description and category.
									expander.version = sourcePlaylist.version;
									expander.description = sourcePlaylist.description;
									expander.category = sourcePlaylist.category;
									final String[] files = r.getStringArray(filesResId);
									final String[] titles = r.getStringArray(titlesResId);
									final String[] descriptions = r.getStringArray(descsResId);
									final String[] trackTypes = r.getStringArray(typesResId);
									p = expander.expand(files, titles, descriptions, trackTypes).build();
								}
							}
						}
					}
					// Cancellation is tested first, so a cancelled expansion reports
					// CANCELLED_EXPANDING even if a playlist was built.
					if ((expander != null) && expander.isCancelled()) {
						updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (p != null) {
						updateStatus(PlaylistStatus.EXPANDED);
						if (p != null) {
					    	// Broadcast that the playlist has expanded properly:
							final Intent bcastIntent = new Intent();
							bcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The shared playlist is replaced before the broadcast, so receivers
							// that call getCurrentPlaylist see the expanded one.
							currentPlaylist = p;
							bcastIntent.putExtra(EXTRA_PLAYLIST_ID, p.id);
							sendBroadcast(bcastIntent);
						}
						// Saving comes after the EXPANDED broadcast, so the status then moves on
						// to SAVING, then SAVED or ERROR_SAVING.
						if (saveAfterExpanding) {
							savePlaylist(p, filename);
						}
					} else {
						updateStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					updateStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				updateStatus(PlaylistStatus.SAVING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Saves whatever the shared field holds; if it is null, savePlaylist sends an
				// ERROR_SAVING broadcast.
				savePlaylist(currentPlaylist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
		    	// NB: onStartCommand will be called before this so all the work in there. Nothing to do here
			}
		}
	}

	/**
	 * PlaylistManager.loadPlaylist(String filename, long maxAgeMillis)
	 * 
	 * Note. We're already on a worker thread so it's ok to load the Feed synchronusly
	 * 
	 * @param filename to load
	 * @param maxAgeMillis - the maximum age of a playlist before it is regarded as too old
	 * @return a Playlist, or null if the file failed to load, failed to parse, or is too old
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist p = null;
		// Kept in the field so that cancel and onDestroy can reach it.
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				final long startMillis = System.currentTimeMillis();
				loader.open(this, filename);
				if (!loader.isCancelled() && !loader.hasFailed()) {
					// Example: maxAgeMillis 86400000 and a timestamp two days before start give an
					// age of 172800000, which is STALE; a timestamp in the future gives a negative
					// age, which is also STALE. In both cases null is returned.
					long fileAgeMillis = startMillis - loader.timestamp;
					if ((maxAgeMillis > 0) 
							&& ((fileAgeMillis < 0) || (fileAgeMillis > maxAgeMillis))) {
						updateStatus(PlaylistStatus.STALE);
					} else {
						p = loader.readPlaylist(this);
						// FRESH is set whenever the age check passes, whatever readPlaylist
						// returns.
						updateStatus(PlaylistStatus.FRESH);
					}
				}
			} catch (FileNotFoundException e) {
				// FileNotFoundException is a subclass of IOException, so it must be caught first
				// to get its own status.
				updateStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				updateStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return p;
	}
	
	/**
	 * @param p - the playlist object
	 * @param filename - the filename
	 */
	private void savePlaylist(Playlist p, String filename) {
		// A null playlist, or a null or empty filename, skips straight to ERROR_SAVING.
		if (!((p == null) || (filename == null) || "".equals(filename))) {
			updateStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(p);
			if (loader != null) {
				try {
					loader.save(this, filename);
					updateStatus(PlaylistStatus.SAVED);
					// The playlist has saved propertly so broadcast:
					final Intent bcastIntent = new Intent();
					bcastIntent.setAction(Audio302118_PlaylistManager.BROADCAST_PLAYLIST_SAVED);
					bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					bcastIntent.putExtra(Audio302118_PlaylistManager.EXTRA_FILENAME, filename);
					sendBroadcast(bcastIntent);
					// Returning here skips the error status and broadcast below, which otherwise
					// run after any failed or skipped save.
					return;
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		updateStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	private void updateStatus(PlaylistStatus newStatus) {
		// The field is set first, so broadcasts sent afterwards carry the new status; commit
		// writes synchronously, which is acceptable on the worker thread.
		status = newStatus;
		SharedPreferences prefs = getSharedPreferences(USER_PREFS, MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(STATUS_KEY, newStatus.name());
				editor.commit();
			}
		}
	}
	
	/**
	 * The status is always included; the filename and playlist id are added only when they are
	 * non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
    	// Broadcast the error together with the current status:
		final Intent bcastIntent = new Intent();
		bcastIntent.setAction(BROADCAST_ERROR);
		bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		bcastIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
	        bcastIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
	        bcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		sendBroadcast(bcastIntent);
	}
}
