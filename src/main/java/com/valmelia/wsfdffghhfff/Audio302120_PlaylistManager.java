/*
 * An IntentService that loads, expands and saves a Playlist on its worker thread, one intent at a
 * time, and reports each outcome by broadcast. onHandleIntent dispatches on the intent action.
 * Load reads a file through Playlist.PlaylistLoader and rejects it when it is older than a maximum
 * age. Expand builds a new playlist from the current one plus four string-array resources through
 * Playlist.PlaylistExpander. Save writes the current playlist to a file. The result of a load or
 * expand is kept in a static field, so expand and save act on whatever the last successful load or
 * expand produced. Each status change is also written to private shared preferences, where the
 * static helpers can read it without a service instance.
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

public class Audio302120_PlaylistManager extends IntentService {
	/**
	 * Static, so it outlives any one service instance. It is replaced only by a successful load or
	 * expand, and it is read as the source for expand and save.
	 */
	private static Playlist currentPlaylist = null;
	/**
	 * Volatile because onHandleIntent writes these fields on the worker thread, while
	 * onStartCommand and onDestroy read them on the main thread to cancel work in progress.
	 */
	private volatile Playlist.PlaylistLoader fileTask = null;
	private volatile Playlist.PlaylistExpander expandTask = null;
	/**
	 * In-memory copy of the last status passed to setStatus. broadcastError and the not-loaded
	 * broadcast send its name as EXTRA_STATUS.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set only when onStartCommand receives CANCEL_ASYNC, and checked between the steps of load
	 * and expand.
	 */
	private volatile boolean cancelled;
	
	// Broadcast that the playlist was loaded
	public static final String PLAYLIST_LOADED_BROADCAST = "com.valmelia.wsfdffghhfff.Audio302120.PlaylistManager.broadcast.PLAYLIST_LOADED";
	
	// Broadcast that the playlist was expanded
	public static final String PLAYLIST_EXPANDED_BROADCAST = "com.valmelia.wsfdffghhfff.Audio302120.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

	// Broadcast an asynchronous error
	public static final String ASYNC_ERROR_BROADCAST = "com.valmelia.wsfdffghhfff.Audio302120.PlaylistManager.broadcast.ERROR";

	// Broadcast that the playlist was not loaded
	public static final String PLAYLIST_NOT_LOADED_BROADCAST = "com.valmelia.wsfdffghhfff.Audio302120.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";

	// Broadcast that the playlist was saved
	public static final String PLAYLIST_SAVED_BROADCAST = "com.valmelia.wsfdffghhfff.Audio302120.PlaylistManager.broadcast.PLAYLIST_SAVED";

	public static final String ACTION_LOAD_PLAYLIST = "com.valmelia.wsfdffghhfff.Audio302120.PlaylistManager.action.LOAD";
	public static final String ACTION_EXPAND_PLAYLIST = "com.valmelia.wsfdffghhfff.Audio302120.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE_PLAYLIST = "com.valmelia.wsfdffghhfff.Audio302120.PlaylistManager.action.SAVE";
	private static final String EXTRA_FILENAME = "com.valmelia.wsfdffghhfff.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_FILES_RES_ID = "com.valmelia.wsfdffghhfff.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.valmelia.wsfdffghhfff.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.valmelia.wsfdffghhfff.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.valmelia.wsfdffghhfff.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.valmelia.wsfdffghhfff.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_MAX_AGE_MILLISECS = 
    		"com.valmelia.wsfdffghhfff.PlaylistManager.extra.MAX_AGE_MILLISECS";
    /**
     * 86400000 ms is 24 hours. A load intent that carries no max-age extra uses this value.
     */
    public static final long DEFAULT_MAX_AGE_MILLISECS = 86400000;
    public static final String EXTRA_STATUS = "com.valmelia.wsfdffghhfff.PlaylistManager.extra.STATUS";
    public static final String EXTRA_PLAYLIST_ID = "com.valmelia.wsfdffghhfff.PlaylistManager.extra.PLAYLIST_ID";
    
	/**
	 * Handled in onStartCommand rather than on the worker queue, so it can take effect while an
	 * earlier intent is still being processed.
	 */
	public static final String CANCEL_ASYNC = "com.valmelia.wsfdffghhfff.Audio302120.PlaylistManager.action.CANCEL";
    
    
    /**
     * setStatus stores the status under STATUS in this private preferences file, so getStatus can
     * read it from any ContextWrapper.
     */
    private static final String INTERNAL_PREFS_FILE = 
    		"com.valmelia.wsfdffghhfff.Audio302120.PlaylistManager";
    
    private static final String INTERNAL_PREFS_STATUS_KEY = "STATUS";

	public Audio302120_PlaylistManager() {
		super("Audio302120_PlaylistManager");
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Opens the file, measures its age from the loader's timestamp, and reads the playlist only
	 * when it is fresh. Null is returned for a cancelled, failed, stale or missing file or an IO
	 * error, and the status tells these cases apart. Example: with a max age of 86400000 and a
	 * timestamp 90000000 ms before now, fileAge is 90000000, which is greater than the max, so the
	 * status becomes STALE and the result is null.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) { 
		Playlist newPlaylist = null;

		fileTask = new Playlist.PlaylistLoader();

		if(fileTask != null) {
			try {
				// The time is taken before open, so the time spent opening the file does not add
				// to the file's age.
				long now = System.currentTimeMillis();
				fileTask.open(this, filename);
				if(!fileTask.isCancelled() &&
						!fileTask.hasFailed()) {
					
					long fileAge = now - fileTask.timestamp;
					// A max age of zero or less turns the age check off. A negative age, meaning a
					// timestamp later than now, also counts as stale.
					if(maxAgeMillisecs > 0 &&
							(fileAge < 0 || fileAge > maxAgeMillisecs)) {
						setStatus(PlaylistStatus.STALE);
						return null;
					}
					newPlaylist = fileTask.readPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					return newPlaylist;
				} else {
					// A cancelled or failed open returns null without changing the status, so it
					// stays at the LOADING that the caller set.
					return newPlaylist;
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return newPlaylist;
	}

	/**
	 * Get the current playlist status from the internal shared preferences.
	 * 
	 * @param contextWrapper The context in which you want to obtain the current status
	 * @return The current status 
	 */
	static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
		// UNKNOWN is returned when nothing has been stored yet. valueOf throws
		// IllegalArgumentException if the stored string matches no constant name.
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		final SharedPreferences internalPreferences = 
				contextWrapper.getSharedPreferences(INTERNAL_PREFS_FILE, Context.MODE_PRIVATE);
				
		if(internalPreferences != null &&
				internalPreferences.contains(INTERNAL_PREFS_STATUS_KEY)) {
			status = PlaylistStatus.valueOf(
					internalPreferences.getString(
							INTERNAL_PREFS_STATUS_KEY,
						status.name()));
		}
		return status;
	}

	static void setCurrentPlaylist(final Playlist newPlaylist) {
		currentPlaylist = newPlaylist;
	}
	
	/**
	 * A null playlist, or a null or empty filename, skips to the error path, which sets
	 * ERROR_SAVING and sends an error broadcast. An IOException from save reaches the same path.
	 * On success the status becomes SAVED and the filename is broadcast.
	 */
	private void savePlaylist(final Playlist inputPlaylist, final String filename) {
		if(inputPlaylist != null &&
				filename != null &&
				!"".equals(filename)) {

			setStatus(PlaylistStatus.SAVING);

			fileTask = new Playlist.PlaylistLoader(inputPlaylist);
			if(fileTask == null) {
				return;
			}

			try {
				fileTask.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				Intent broadcastIntent = new Intent();
				broadcastIntent.setAction(PLAYLIST_SAVED_BROADCAST);
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				broadcastIntent.putExtra(
						EXTRA_FILENAME, 
						filename);
				sendBroadcast(broadcastIntent);
				// This return keeps a successful save from reaching the error status and broadcast
				// below.
				return; // OK, we're finished
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	
	/**
	 * commit writes synchronously, so the stored status is updated before any broadcast that
	 * follows it.
	 */
	private void setStatus(final PlaylistStatus newStatus) {
		status = newStatus;
		
		final SharedPreferences internalPreferences = getSharedPreferences(INTERNAL_PREFS_FILE, Context.MODE_PRIVATE);
		final SharedPreferences.Editor editor;
		
		if(internalPreferences != null) {
			editor = internalPreferences.edit();
			
			if(editor != null) {
				editor.putString(
						INTERNAL_PREFS_STATUS_KEY,
						newStatus.name());
				
				editor.commit();
			}
		}
	}
	
	/**
	 * The status name is always sent. The filename and the playlist id are added only when they
	 * are non-null, so receivers should rely on EXTRA_STATUS to tell what failed.
	 */
	private void broadcastError(final String filename, final String playlistId) {
		Intent errorIntent = new Intent();
		errorIntent.setAction(ASYNC_ERROR_BROADCAST);
		errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
		errorIntent.putExtra(
				EXTRA_STATUS, 
				this.status.name());
		if(filename != null) errorIntent.putExtra(
				EXTRA_FILENAME, 
				filename);
		if(playlistId != null) errorIntent.putExtra(
				EXTRA_PLAYLIST_ID, 
				playlistId);
		sendBroadcast(errorIntent);
	}
	
	/*
	 * Below are methods that simply check the stored status value for an asynchronous
	 * operation.
	 */
	static boolean isExpanding(ContextWrapper contextWrapper) {
		return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = getStatus(contextWrapper);
		return status == PlaylistStatus.LOADING ||
				status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = getStatus(contextWrapper);
		return status == PlaylistStatus.SAVING ||
				status == PlaylistStatus.EXPANDING;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
	}
	
	/**
	 * The loader is cancelled by setting its state directly, except while SAVING, so that a save
	 * in progress can finish. The expander is cancelled through cancel().
	 */
	@Override
	public void onDestroy() {
		// Cancel any task that is still running
		if(status != PlaylistStatus.SAVING &&  // If the service was saving, let that complete
				fileTask != null &&
				(fileTask.isRunning() ||
						fileTask.isPending())) {
			fileTask.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		
		if(expandTask != null &&
				(expandTask.isRunning() ||
						expandTask.isPending())) {
			expandTask.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		Playlist newPlaylist = null;
		
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD_PLAYLIST.equals(action)) {
				// LOADING is stored before the extras are read, so status queries report the load
				// while the file is being opened.
				setStatus(PlaylistStatus.LOADING);

				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				final long maxFileAgeMillisecs = 
						intent.getLongExtra(
								EXTRA_MAX_AGE_MILLISECS,
								DEFAULT_MAX_AGE_MILLISECS);
				if(filename != null && !"".equals(filename)) {
					
					Playlist loadedPlaylist = loadPlaylist(
							filename, 
							maxFileAgeMillisecs);
					// Cancellation is checked after loading returns. If any of the three flags is
					// set, a loaded playlist is dropped and CANCELLED_LOADING is broadcast as an
					// error.
					if(cancelled ||
							(fileTask != null &&
								fileTask.isCancelled()) ||
							(expandTask != null &&
									expandTask.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if(loadedPlaylist != null) {
						newPlaylist = loadedPlaylist;
					}
					else {
						// The status here is STALE, NOT_FOUND or ERROR_LOADING, or LOADING after a
						// failed open. It is sent so that receivers can tell a stale file from a
						// missing one.
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(PLAYLIST_NOT_LOADED_BROADCAST);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						broadcastIntent.putExtra(
								EXTRA_STATUS, 
								status.name());
						broadcastIntent.putExtra(
								EXTRA_FILENAME, 
								filename);
						sendBroadcast(broadcastIntent);
						return; // OK, we're finished
					}
				} else {
					// A null or empty filename is reported as a load error without touching any
					// file.
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}

				if(newPlaylist != null) {
					if(newPlaylist != null) {
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(PLAYLIST_LOADED_BROADCAST);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// The current playlist is replaced only on this success path, so a failed
						// load keeps the previous playlist.
						currentPlaylist = newPlaylist;
						broadcastIntent.putExtra(
								EXTRA_FILENAME, 
								filename);
						sendBroadcast(broadcastIntent);
					}
				} 
			} else if (ACTION_EXPAND_PLAYLIST.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// The static field is read once into a local, so a concurrent setCurrentPlaylist
				// cannot change the source partway through expanding.
				final Playlist sourcePlaylist = currentPlaylist;
				String playlistId = null;
				
				if(sourcePlaylist != null) {
					playlistId = sourcePlaylist.id;
					// All four ids are needed. A missing extra leaves 0, which is not a valid
					// resource id, and getStringArray then throws Resources.NotFoundException.
					final int filesResId = intent.getIntExtra(
							EXTRA_FILES_RES_ID, 
							0);
					final int titlesResId = intent.getIntExtra(
							EXTRA_TITLES_RES_ID,
							0);
					final int descriptionsResId = intent.getIntExtra(
							EXTRA_DESCRIPTIONS_RES_ID,
							0);
					final int trackTypesResId = intent.getIntExtra(
							EXTRA_TRACK_TYPES_RES_ID,
							0);
					final String saveFileName = intent.getStringExtra(EXTRA_FILENAME);
					// Saving follows only when the flag is set and the name is not empty. A null
					// name passes this check and is then rejected by savePlaylist, which reports
					// ERROR_SAVING.
					final boolean saveAfterExpanding = (!"".equals(saveFileName) &&
							intent.getBooleanExtra(
									EXTRA_SAVE_AFTER_EXPANDING, 
									false));
					if(cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, sourcePlaylist.id);
						newPlaylist = null;
						return;
					} else if(sourcePlaylist != null) {
						Resources resources = getResources();
						if(resources != null) {
							expandTask = new Playlist.PlaylistExpander(
									sourcePlaylist.id,
									sourcePlaylist.name);
							if(cancelled) {
								expandTask.cancel();
							}
							if(expandTask != null) {
								final String[] filenames = 
										resources.getStringArray(filesResId);
								final String[] titles = 
										resources.getStringArray(titlesResId);
								final String[] descriptions =
										resources.getStringArray(descriptionsResId);
								final String[] trackTypeValues = 
										resources.getStringArray(trackTypesResId);
								
								// The description and category are copied from the source
								// playlist, while the id and name go through the constructor.
								expandTask.description = sourcePlaylist.description;
								expandTask.category = sourcePlaylist.category;
								
								newPlaylist = expandTask.expand(
										filenames,
										titles,
										descriptions,
										trackTypeValues).build();
							}
						}
					}
					// Cancellation is checked first, so a cancel during expand discards the result
					// even if the playlist was built.
					if(expandTask != null &&
							expandTask.isCancelled()) {
						// Cancelled while expanding
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if(newPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						if(newPlaylist != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(PLAYLIST_EXPANDED_BROADCAST);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The field is set before broadcasting, so a receiver that calls
							// getCurrentPlaylist gets the expanded playlist.
							currentPlaylist = newPlaylist;
							broadcastIntent.putExtra(
									// In this context we're transporting the playlist id rather than a file name
									EXTRA_PLAYLIST_ID, 
									newPlaylist.id);
							sendBroadcast(broadcastIntent);
						}
						// The save runs on the same worker thread after the broadcast, so EXPANDED
						// is followed by SAVING and then SAVED or ERROR_SAVING.
						if(saveAfterExpanding) {
							savePlaylist(newPlaylist, saveFileName);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					// With no current playlist there is nothing to expand, so the error carries
					// neither a filename nor a playlist id.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE_PLAYLIST.equals(action)) {
				// SAVING is set before savePlaylist runs, which keeps onDestroy from cancelling
				// the loader during this save.
				setStatus(PlaylistStatus.SAVING);
				final Playlist sourcePlaylist = currentPlaylist;
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(sourcePlaylist, filename);
			}
		}
	}

	/**
	 * Intercepts CANCEL_ASYNC before IntentService queues the intent. The cancel intent is still
	 * passed to super, and when it reaches onHandleIntent it matches none of the actions there.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if(intent != null) {
			String action = intent.getAction();
			if(CANCEL_ASYNC.equals(action)) {
				cancelled = true;
				if(fileTask != null) {
					fileTask.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if(expandTask != null) {
					expandTask.cancel();
				}
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
