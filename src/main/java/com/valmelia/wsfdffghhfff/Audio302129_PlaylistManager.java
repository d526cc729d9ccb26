package com.valmelia.wsfdffghhfff;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * IntentService that handles LOAD, SAVE and EXPAND one intent at a time on its worker thread.
 * CANCEL is acted on in onStartCommand instead, because a queued intent would only run after the
 * current one finished. Status is kept in preferences so the static getters can read it without a
 * service instance.
 */
public class Audio302129_PlaylistManager extends IntentService {
	private static final String PACKAGE_NAME = "com.valmelia.wsfdffghhfff";
	private static final String APP_NAME = "Audio302129";
	private static final String CLASS_NAME = "PlaylistManager";
    private static final String TAG = APP_NAME + "_" + CLASS_NAME;
	private static final String PLAYLIST_MANAGER_PREFS_NAME = PACKAGE_NAME + "." + APP_NAME + "." + CLASS_NAME;
	
	// Broadcasts supported.
	private static final String ACTION_PLAYLIST_LOADED = PACKAGE_NAME + "." + APP_NAME + "." + CLASS_NAME + ".broadcast.PLAYLIST_LOADED";
	private static final String ACTION_PLAYLIST_SAVED = PACKAGE_NAME + "." + APP_NAME + "." + CLASS_NAME + ".broadcast.PLAYLIST_SAVED";
	private static final String ACTION_PLAYLIST_EXPANDED = PACKAGE_NAME + "." + APP_NAME + "." + CLASS_NAME + ".broadcast.PLAYLIST_EXPANDED";
	private static final String ACTION_PLAYLIST_NOT_LOADED = PACKAGE_NAME + "." + APP_NAME + "." + CLASS_NAME + ".broadcast.PLAYLIST_NOT_LOADED";
	private static final String ACTION_ERROR = PACKAGE_NAME + "." + APP_NAME + "." + CLASS_NAME + ".broadcast.ERROR";

	// Intent actions supported.
	private static final String ACTION_LOAD = PACKAGE_NAME + "." + APP_NAME + "." + CLASS_NAME + ".action.LOAD";
	private static final String ACTION_SAVE = PACKAGE_NAME + "." + APP_NAME + "." + CLASS_NAME + ".action.SAVE";
	private static final String ACTION_EXPAND = PACKAGE_NAME + "." + APP_NAME + "." + CLASS_NAME + ".action.EXPAND";
	private static final String ACTION_CANCEL = PACKAGE_NAME + "." + APP_NAME + "." + CLASS_NAME + ".action.CANCEL";
	
	// Extras for the intent actions (receiving and sending).
	private static final String EXTRA_FILENAME = PACKAGE_NAME + "." + CLASS_NAME + ".extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = PACKAGE_NAME + "." + CLASS_NAME + ".extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_FILES_RES_ID = PACKAGE_NAME + "." + CLASS_NAME + ".extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = PACKAGE_NAME + "." + CLASS_NAME + ".extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = PACKAGE_NAME + "." + CLASS_NAME + ".extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = PACKAGE_NAME + "." + CLASS_NAME + ".extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_PLAYLIST_ID = PACKAGE_NAME + "." + CLASS_NAME + ".extra.PLAYLIST_ID";
	private static final String EXTRA_STATUS = PACKAGE_NAME + "." + CLASS_NAME + ".extra.STATUS";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = PACKAGE_NAME + "." + CLASS_NAME + ".extra.SAVE_AFTER_EXPANDING";

	/**
	 * Each LOAD or SAVE replaces loader, and each EXPAND replaces expander, so cancelling only
	 * reaches the most recent one.
	 */
	private volatile Playlist.PlaylistExpander expander;	// Used to cancel expanding.
	private volatile Playlist.PlaylistLoader loader;	// Used to cancel loading and saving.
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Only onStartCommand sets this, so once it is true it stays true for the rest of this service
	 * instance.
	 */
	private volatile boolean cancelled;
	
	// Keep the current playlist so it can always be retrieved.
	private static Playlist currentPlaylist;
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	/**
	 * Get the status of the PlaylistManager from the preferences.
	 * 
	 * @param context Used to open the preferences.
	 * @return The status of the PlaylistManager from the preferences.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		// valueOf throws IllegalArgumentException if the stored string is not a current constant
		// name. Renaming a PlaylistStatus constant therefore breaks reading a value stored
		// earlier.
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(PLAYLIST_MANAGER_PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS"))
			status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
			
		return status;
	}
	// Set the status of the PlaylistManager in the preferences as well as the member.
	private void setStatus(PlaylistStatus stat) {
		this.status = stat;
		SharedPreferences prefs = getSharedPreferences(PLAYLIST_MANAGER_PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor edit = prefs.edit();
			if (edit != null) {
				edit.putString("STATUS", stat.name());
				// commit writes synchronously, so getStatus sees the new value as soon as this
				// returns.
				edit.commit();
			}
		}
	}
	// Check if the PlaylistManager is expanding the current playlist.
	static boolean isExpanding(ContextWrapper context) {
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}
	// Check if the PlaylistManager is currently loading or expanding a playlist.
	static boolean isLoading(ContextWrapper context) {
		final PlaylistStatus current = getStatus(context);
		return current == PlaylistStatus.LOADING || current == PlaylistStatus.EXPANDING;
	}
	// Check if the PlaylistManager is currently saving or expanding a playlist.
	static boolean isSaving(ContextWrapper context) {
		final PlaylistStatus current = getStatus(context);
		return current == PlaylistStatus.SAVING || current == PlaylistStatus.EXPANDING;
	}

	public Audio302129_PlaylistManager() {
		// Name the thread the service is running under.
        super(TAG);
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
	}
	@Override
	public void onDestroy() {
		// A save in progress is left to finish, while a load is cancelled.
		if (status != PlaylistStatus.SAVING) {
			// The default is to cancel loading a playlist if the service is stopped.
			if (loader != null && (loader.isPending() || loader.isRunning()))
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		
		// Stop expanding the playlist.
		if (expander != null && (expander.isPending() || expander.isRunning()))
			expander.cancel();

		super.onDestroy();
	}

	/**
	 * Read the playlist from the specified file.  If the maxAgeMillisecs has been exceeded then
	 * null is returned.
	 * 
	 * @param filename The file to use store the playlist.  
	 * @param maxAgeMillisecs If data in the file is older than this age then it is not used and null is returned.
	 * @return The loaded playlist or null if one couldn't be loaded.
	 */
	private Playlist loadPlaylist(final String filename, final long maxAgeMillisecs) {
		
		Playlist playlist = null;

		// Create the loader object.
		loader = new Playlist.PlaylistLoader();
		if (loader == null)
			return playlist;

		try {
			// If the max age has expired then disregard this playlist and return null.
			final long timeMillisecs = System.currentTimeMillis();
			// The header is read first so the age check can run before the whole playlist is read.
			// If the header read ends cancelled or failed, the playlist stays null and the status
			// stays LOADING.
			loader.open(this, filename);
			// Only load if not cancelled.
			if (!loader.isCancelled() && !loader.hasFailed() ) {
				// If it was saved 5000 ms ago with a limit of 86400000, it loads. A negative age
				// (saved "in the future") counts as stale. A limit of 0 or less disables the age
				// check.
				final long ageMillisecs = timeMillisecs - loader.timestamp;
				if (maxAgeMillisecs <= 0 || (ageMillisecs >= 0 && ageMillisecs <= maxAgeMillisecs)) {
					playlist = loader.readPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
				} else {
					setStatus(PlaylistStatus.STALE);
				}
			}
		} catch (final FileNotFoundException e) {
			// A missing file is reported as NOT_FOUND, not as a load error.
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (final IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		
		return playlist;
	}
	/**
	 * Save the playlist to the specified file.
	 * 
	 * @param playlist The playlist to save.
	 * @param filename The file to use store the playlist.  
	 */
	private void savePlaylist(final Playlist playlist, final String filename) {
		// A null playlist, or a null or empty filename, skips the write and ends in ERROR_SAVING.
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null) {
				return;
			}
			try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);

				// Broadcast a playlist specific message.
				Intent broadcast = new Intent();
				broadcast.setAction(ACTION_PLAYLIST_SAVED);
				broadcast.addCategory(Intent.CATEGORY_DEFAULT);
				broadcast.putExtra(EXTRA_FILENAME, filename);
				sendBroadcast(broadcast);
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		// Reached on invalid input or on an IOException from write.
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	private void broadcastError(String filename, String playlistId) {
		// Broadcast a general error specific to this service.
		Intent broadcast = new Intent();
		broadcast.setAction(ACTION_ERROR);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		// Sends the status in effect at this moment, so callers set the error status before
		// calling.
		broadcast.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
			broadcast.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null)
			broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		sendBroadcast(broadcast);
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null)
			return;
		
		final String action = intent.getAction();
		if (ACTION_LOAD.equals(action)) {
			setStatus(PlaylistStatus.LOADING);
			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			// One day by default.
			final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);

			// If there is no filename to load return.
			if (filename == null || "".equals(filename)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}

			// Go ahead and try to load the playlist.  If the cache is filled and not too old it will be used.
			final Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
			// Checked after loading, so a CANCEL that arrived during the load is still reported as
			// cancelled rather than as a result.
			if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
				return;
			}
			if (playlist == null) {
				// Broadcast a playlist specific message.
				Intent broadcast = new Intent();
				broadcast.setAction(ACTION_PLAYLIST_NOT_LOADED);
				broadcast.addCategory(Intent.CATEGORY_DEFAULT);
				// Tells receivers why nothing loaded: STALE, NOT_FOUND, ERROR_LOADING, or LOADING
				// after a cancelled or failed header read.
				broadcast.putExtra(EXTRA_STATUS, status.name());
				broadcast.putExtra(EXTRA_FILENAME, filename);
				sendBroadcast(broadcast);
			} else {
				if (playlist != null) {
					// Broadcast a playlist specific message.
					Intent broadcast = new Intent();
					broadcast.setAction(ACTION_PLAYLIST_LOADED);
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					// Set before broadcasting so receivers can fetch the new playlist right away.
					setCurrentPlaylist(playlist);
					broadcast.putExtra(EXTRA_FILENAME, filename);
					sendBroadcast(broadcast);
				}
			}
		} else if (ACTION_SAVE.equals(action)) {
			setStatus(PlaylistStatus.SAVING);
			
			savePlaylist(getCurrentPlaylist(), intent.getStringExtra(EXTRA_FILENAME));
		} else if (ACTION_EXPAND.equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);

			Playlist expanded = null;
			final Playlist current = getCurrentPlaylist();
			// Nothing to expand without a current playlist.
			if (current == null) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}
			final String playlistId = current.id;
			// All four resource ids are required. A missing extra gives 0, and getStringArray(0)
			// throws Resources.NotFoundException.
			final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
			final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
			final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
			final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
			final String filename = intent.getStringExtra(EXTRA_FILENAME);

			// A null filename still passes this check; savePlaylist then reports ERROR_SAVING.
			final boolean saveAfterExpanding = (!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

			if (cancelled) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, current.id);
				return;
			} else if (current != null) {
				final Resources resources = getResources();
				if (resources != null) {
					expander = new Playlist.PlaylistExpander(current.id, current.name);
					if (cancelled) {
						expander.cancel();
					}
					if (expander != null) {
						
						final String[] fileStrings = resources.getStringArray(filesResId);
						final String[] titleStrings = resources.getStringArray(titlesResId);
						final String[] descriptionStrings = resources.getStringArray(descriptionsResId);
						final String[] trackTypeStrings = resources.getStringArray(trackTypesResId);

						// Works on a local copy so that reassigning the field cannot change which
						// expander is built.
						final Playlist.PlaylistExpander expanding = expander;
						expanding.title = current.title;
						expanding.author = current.author;
						expanding.description = current.description;
						expanded = expanding
   		                		.expand(fileStrings, titleStrings, descriptionStrings, trackTypeStrings)
								.build();
					}
				}
            }
			
            // Cancellation takes precedence over a built result.
            if (expander != null && expander.isCancelled()) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlistId);
				return;
            } else if (expanded != null) {
            	setStatus(PlaylistStatus.EXPANDED);
            	if (expanded != null) {
					// Broadcast a playlist specific message.
					final Intent broadcast = new Intent();
					broadcast.setAction(ACTION_PLAYLIST_EXPANDED);
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					// Becomes current before the broadcast, and before any save, which writes this
					// expanded playlist.
					setCurrentPlaylist(expanded);
					broadcast.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
					sendBroadcast(broadcast);
				}

				if (saveAfterExpanding) {
					savePlaylist(expanded, filename);
					return;
				}
			} else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, playlistId);
			}
		} else if (ACTION_CANCEL.equals(action)) {
			// Cancelling is handled in onStartCommand.
        }
	}

	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId) {

        if (intent != null) {
            final String action = intent.getAction();
            // onStartCommand runs on the main thread before the intent is queued, so this takes
            // effect while another intent is being handled.
            if (ACTION_CANCEL.equals(action)) {
    			cancelled = true;
    			
    			// Stop loading the playlist.
    			if (loader != null)
    				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    			
    			// Stop expanding the playlist.
    			if (expander != null)
    				expander.cancel();
    			
    			// Stop the service.
    			stopSelf();
            }
        }
		// Also queues the CANCEL intent; onHandleIntent ignores it.
		return super.onStartCommand(intent, flags, startId);
	}
}
