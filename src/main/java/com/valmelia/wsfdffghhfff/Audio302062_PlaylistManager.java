/*
 * Runs playlist load, expand, save and cancel requests as a background service, handling one
 * queued intent at a time on a worker thread and reporting each outcome as a broadcast. The
 * playlist being worked on lives in a static field: a successful load or expand replaces it, and
 * expand and save read it, so an expand or save only has something to work on after a load or
 * setCurrentPlaylist. Each step's status goes into a volatile field and into private
 * SharedPreferences, so the static query methods can read it from any context even when no
 * instance is running. Cancel intents act at once in onStartCommand on the main thread by setting
 * a flag and marking the live loader or expander. The handler on the worker thread checks these
 * after its blocking work returns.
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

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audio302062_PlaylistManager extends IntentService {
	/**
	 * Shared by all instances and by callers through the static getter and setter. It stays null
	 * until a load or expand succeeds, and failed requests leave the previous value in place.
	 */
	private static Playlist currentPlaylist = null;
	
	// —— constants
	
	private static final String ACTION_CANCEL = "com.valmelia.wsfdffghhfff.Audio302062.PlaylistManager.action.CANCEL";
	private static final String ACTION_EXPAND = "com.valmelia.wsfdffghhfff.Audio302062.PlaylistManager.action.EXPAND";
	private static final String ACTION_LOAD = "com.valmelia.wsfdffghhfff.Audio302062.PlaylistManager.action.LOAD";
	private static final String ACTION_SAVE = "com.valmelia.wsfdffghhfff.Audio302062.PlaylistManager.action.SAVE";
	
	private static final String BROADCAST_ERROR = "com.valmelia.wsfdffghhfff.Audio302062.PlaylistManager.broadcast.ERROR";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.valmelia.wsfdffghhfff.Audio302062.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_LOADED = "com.valmelia.wsfdffghhfff.Audio302062.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = "com.valmelia.wsfdffghhfff.Audio302062.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = "com.valmelia.wsfdffghhfff.Audio302062.PlaylistManager.broadcast.PLAYLIST_SAVED";
	
	/**
	 * The status is stored under this preferences file, so it outlives the service instance and
	 * getStatus can read it without one.
	 */
	private static final String PREFS_NAME = "com.valmelia.wsfdffghhfff.Audio302062.PlaylistManager";
	private static final String PREFS_KEY_STATUS = "STATUS";
	
	private static final String PARAM_FILES_RES_ID = "com.valmelia.wsfdffghhfff.PlaylistManager.extra.FILES_RES_ID";
	private static final String PARAM_TITLES_RES_ID = "com.valmelia.wsfdffghhfff.PlaylistManager.extra.TITLES_RES_ID";
	private static final String PARAM_DESCRIPTIONS_RES_ID = "com.valmelia.wsfdffghhfff.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String PARAM_TRACK_TYPES_RES_ID = "com.valmelia.wsfdffghhfff.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String PARAM_FILENAME = "com.valmelia.wsfdffghhfff.PlaylistManager.extra.FILENAME";
	private static final String PARAM_PLAYLIST_ID = "com.valmelia.wsfdffghhfff.PlaylistManager.extra.PLAYLIST_ID";
	private static final String PARAM_STATUS = "com.valmelia.wsfdffghhfff.PlaylistManager.extra.STATUS";
	private static final String PARAM_MAX_AGE_MILLISECS = "com.valmelia.wsfdffghhfff.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String PARAM_SAVE_AFTER_EXPANDING = "com.valmelia.wsfdffghhfff.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	
	// —— static worker methods
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	/**
	 * Returns UNKNOWN when no status has been stored yet. Enum valueOf throws
	 * IllegalArgumentException if the stored text names no PlaylistStatus constant.
	 */
	static PlaylistStatus getStatus(ContextWrapper ctx) {
		PlaylistStatus ret = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains(PREFS_KEY_STATUS)) {
			ret = PlaylistStatus.valueOf(prefs.getString(PREFS_KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return ret;
	}
	
	static boolean isExpanding(ContextWrapper ctx) {
		boolean ret = getStatus(ctx) == PlaylistStatus.EXPANDING;
		return ret;
	}
	
	/**
	 * EXPANDING counts as both loading and saving, so with status EXPANDING both isLoading and
	 * isSaving return true.
	 */
	static boolean isLoading(ContextWrapper ctx) {
		PlaylistStatus status = getStatus(ctx);
		boolean ret = (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
		return ret;
	}
	
	static boolean isSaving(ContextWrapper ctx) {
		PlaylistStatus status = getStatus(ctx);
		boolean ret = (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
		return ret;
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
	}
	
	// —— instance methods and data
	
	private volatile boolean cancelled;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;;
	
	/**
	 * One loader field serves both reads and saves, and onStartCommand and onDestroy mark
	 * whichever loader it currently holds as cancelled.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	
	public Audio302062_PlaylistManager() {
		super("Audio302062_PlaylistManager");
		
	}
	
	/**
	 * The status name goes with every error broadcast so receivers can tell which step failed.
	 * Filename and playlist id are added only when non-null.
	 */
	private void broadcastError(String args_filename, String args_playlistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(PARAM_STATUS, status.name());
		
		if (args_filename != null)
			broadcastIntent.putExtra(PARAM_FILENAME, args_filename);
		if (args_playlistId != null)
			broadcastIntent.putExtra(PARAM_PLAYLIST_ID, args_playlistId);
		
		sendBroadcast(broadcastIntent);
	}
	
	/**
	 * Returns null unless the file opens, the loader is neither cancelled nor failed, and the data
	 * is fresh enough. With the default max age of 86,400,000 ms, a timestamp 90,000,000 ms old
	 * makes the status STALE and the result null. A max age of 0 or less turns the age check off.
	 * If the loader is cancelled or fails without an exception, the status stays at the LOADING
	 * the caller set.
	 */
	private Playlist loadPlaylist(String filename, long max_age_millis) {
		Playlist ret = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// The time is taken before open, so time spent opening the file does not count
				// toward the age.
				long now = System.currentTimeMillis();
				loader.open(this, filename);
				if (loader.isCancelled() == false && loader.hasFailed() == false) {
					long age_millis = now - loader.timestamp;
					// An age below zero means the timestamp is later than now, and that also
					// counts as stale.
					if (max_age_millis > 0 && (age_millis < 0 || age_millis > max_age_millis)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						ret = loader.readPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					}
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return ret;
	}
	
	/**
	 * On success this sets SAVED and broadcasts PLAYLIST_SAVED with the filename. On an
	 * IOException, a null playlist, or a null or empty filename, it sets ERROR_SAVING and sends
	 * one error broadcast. The invoked_broadcast flag keeps the final block from sending a second
	 * one.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		boolean invoked_broadcast = false;
		if (playlist != null && filename != null && "".equals(filename) == false) {
			setStatus(PlaylistStatus.SAVING);
			saver: {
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
					broadcastIntent.putExtra(PARAM_FILENAME, filename);
					sendBroadcast(broadcastIntent);
					invoked_broadcast = true;
					
					// Leaving the labelled block here skips the error lines, so a successful save
					// is not also marked ERROR_SAVING.
					break saver;
				} catch (IOException e) {
					e.printStackTrace();
				}
				
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(filename, null);
				invoked_broadcast = true;
			}
		} // no playlist or no filename
		// This still-false flag is reached only when the playlist or the filename was missing.
		if (invoked_broadcast == false) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}
	
	/**
	 * commit writes synchronously, so once this returns, getStatus from another component sees the
	 * new value.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(PREFS_KEY_STATUS, status.name());
				editor.commit();
			}
		}
	}
	
	/**
	 * A loader is not marked cancelled while status is SAVING, so a save in progress can finish.
	 * The expander is cancelled whatever the status is.
	 */
	@Override
	public void onDestroy() {
		// cleanup any async tasks that might still be going
		if (status != PlaylistStatus.SAVING)
			if (loader != null && (loader.isPending() || loader.isRunning()))
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		if (expander != null && (expander.isPending() || expander.isRunning()))
			expander.cancel();
		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				
				final String from_filename = intent.getStringExtra(PARAM_FILENAME);
				// The default max age is 1 × 24 × 60 × 60 × 1000 = 86,400,000 ms, which still fits
				// in an int.
				final long max_age_millis = intent.getLongExtra(PARAM_MAX_AGE_MILLISECS, 1 * 24 * 60 * 60 * 1000);
				
				if (from_filename == null || "".equals(from_filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(from_filename, null);
				} else {
					final Playlist playlist = loadPlaylist(from_filename, max_age_millis);

					// Cancellation is checked after loading returns, so a loaded playlist is
					// thrown away if a cancel arrived meanwhile. An expander left cancelled by an
					// earlier request on this instance also counts. CANCELLED_LOADING replaces
					// whatever status loadPlaylist set.
					if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(from_filename, null);
					} else {
						if (playlist != null) {
							if (playlist != null) {
								Intent broadcastIntent = new Intent();
								broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
								broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
								// The shared playlist is replaced only here, on success.
								currentPlaylist = playlist;
								broadcastIntent.putExtra(PARAM_FILENAME, from_filename);
								sendBroadcast(broadcastIntent);
							}
						} else {
							// The status extra gives the reason, for example STALE, NOT_FOUND or
							// ERROR_LOADING.
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							broadcastIntent.putExtra(PARAM_STATUS, status.name());
							broadcastIntent.putExtra(PARAM_FILENAME, from_filename);
							sendBroadcast(broadcastIntent);
						}
					}
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				
				// Copying the static field to a local means a concurrent setCurrentPlaylist cannot
				// change which playlist is expanded partway through.
				final Playlist expand_me = currentPlaylist;
				if (expand_me != null) {
					Playlist expanded_playlist = null;
					
					final String base_playlist_id = expand_me.id;
					int files_res_id = intent.getIntExtra(PARAM_FILES_RES_ID, 0);
					int titles_res_id = intent.getIntExtra(PARAM_TITLES_RES_ID, 0);
					int descriptions_res_id = intent.getIntExtra(PARAM_DESCRIPTIONS_RES_ID, 0);
					int track_types_res_id = intent.getIntExtra(PARAM_TRACK_TYPES_RES_ID, 0);
					String save_filename = intent.getStringExtra(PARAM_FILENAME);
					// "".equals(null) is false, so a missing filename with the flag set still
					// makes and_save true. savePlaylist then rejects the null name with
					// ERROR_SAVING.
					boolean and_save = (!"".equals(save_filename) && intent.getBooleanExtra(PARAM_SAVE_AFTER_EXPANDING, false));

					if (this.cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, expand_me.id);
						return;
					} else {
						expansion: {
							// build the expanded playlist from the resource arrays
							if (expand_me != null) {
								Resources r = getResources();
								if (r != null) {
									// Keeps the base playlist's id and name.
									expander = new Playlist.PlaylistExpander(expand_me.id, expand_me.name);
									// If a cancel arrived before the expander existed, this marks
									// the new expander, so the check after expansion reports
									// CANCELLED_EXPANDING.
									if (this.cancelled) {
										expander.cancel();
									}
									if (expander != null) {
										final String[] file_names = r.getStringArray(files_res_id);
										final String[] track_titles = r.getStringArray(titles_res_id);
										final String[] descriptions = r.getStringArray(descriptions_res_id);
										final String[] track_types = r.getStringArray(track_types_res_id);
										
										
										expanded_playlist = expander.expand(file_names, track_titles, descriptions, track_types).build();
										
										break expansion;
									}
								}
							}
							
							// This line is reached only when getResources returns null.
							expanded_playlist = null;
						} // expansion
					}
					
					// A cancelled expander takes precedence even when a playlist was built.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, base_playlist_id);
					} else {
						if (expanded_playlist != null) {
							setStatus(PlaylistStatus.EXPANDED);
							if (expanded_playlist != null) {
								final Intent broadcastIntent = new Intent();
								broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
								broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
								currentPlaylist = expanded_playlist;
								broadcastIntent.putExtra(PARAM_PLAYLIST_ID, expanded_playlist.id);
								sendBroadcast(broadcastIntent);
							}
							// The save runs after the EXPANDED broadcast and moves the status on
							// to SAVING, then SAVED or ERROR_SAVING.
							if (and_save) this.savePlaylist(expanded_playlist, save_filename);
						} else {
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, base_playlist_id);
						}
					}
				} else {
					// With no playlist loaded, the error broadcast carries neither a filename nor
					// an id.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
				
			} else if (ACTION_SAVE.equals(action)) {
				// The status is SAVING here even when savePlaylist then rejects a null playlist or
				// an empty filename and switches to ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				
				savePlaylist(currentPlaylist, intent.getStringExtra(PARAM_FILENAME));
				
			} else if (ACTION_CANCEL.equals(action)) {
				// do nothing; handled in onStartCommand
			}
		}
	}
	
	/**
	 * This runs on the main thread before the intent is queued, so a cancel takes effect at once
	 * instead of waiting behind the running request. The CANCEL intent is still passed to super
	 * and queued, and onHandleIntent ignores it.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (loader != null) loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				if (expander != null) expander.cancel();
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
	
}
