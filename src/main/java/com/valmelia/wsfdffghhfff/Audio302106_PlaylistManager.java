/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome as a broadcast carrying the filename, playlist ID or status name. Each
 * step records a PlaylistStatus both in a field and in private shared preferences, so the static
 * getStatus helpers can read progress from any ContextWrapper. A successful load or expand
 * replaces the static current playlist before its broadcast goes out, and a save writes whatever
 * playlist is current. Cancel requests are caught in onStartCommand on the main thread, which sets
 * a flag and cancels the loader and expander that the worker thread may be using.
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

public class Audio302106_PlaylistManager extends IntentService {

	public static final String SHARED_PREF_NAME = "com.valmelia.wsfdffghhfff.Audio302106.PlaylistManager";

	private static final String SHARED_PREF_PLAYLIST_STATUS = "STATUS";

	/* Actions */
	public static final String ACTION_LOAD = "com.valmelia.wsfdffghhfff.Audio302106.PlaylistManager.action.LOAD";
	public static final String ACTION_EXPAND = "com.valmelia.wsfdffghhfff.Audio302106.PlaylistManager.action.EXPAND";
	public static final String ACTION_SAVE = "com.valmelia.wsfdffghhfff.Audio302106.PlaylistManager.action.SAVE";
	public static final String ACTION_CANCEL = "com.valmelia.wsfdffghhfff.Audio302106.PlaylistManager.action.CANCEL";

	/* Broadcast actions */
	public static final String ACTION_BCAST_PLAYLIST_LOADED = "com.valmelia.wsfdffghhfff.Audio302106.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String ACTION_BCAST_PLAYLIST_NOT_LOADED = "com.valmelia.wsfdffghhfff.Audio302106.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String ACTION_BCAST_PLAYLIST_EXPANDED = "com.valmelia.wsfdffghhfff.Audio302106.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String ACTION_BCAST_PLAYLIST_SAVED = "com.valmelia.wsfdffghhfff.Audio302106.PlaylistManager.broadcast.PLAYLIST_SAVED";
	public static final String ACTION_BCAST_ERROR = "com.valmelia.wsfdffghhfff.Audio302106.PlaylistManager.broadcast.ERROR";

	/* Parameters */
	/** In broadcast intents: the playlist ID */
	public static final String EXTRA_PLAYLIST_ID = "com.valmelia.wsfdffghhfff.PlaylistManager.extra.PLAYLIST_ID";
	/**
	 * The name of the playlist file to be saved or loaded
	 */
	public static final String EXTRA_FILENAME = "com.valmelia.wsfdffghhfff.PlaylistManager.extra.FILENAME";
	/**
	 * In ACTION_BCAST_PLAYLIST_NOT_LOADED and ACTION_BCAST_ERROR intents, this
	 * is the name of the playlist status
	 */
	public static final String EXTRA_STATUS = "com.valmelia.wsfdffghhfff.PlaylistManager.extra.STATUS";
	/**
	 * For ACTION_LOAD intents: the maximum age of the playlist file in
	 * milliseconds, zero or less for any age
	 */
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.valmelia.wsfdffghhfff.PlaylistManager.extra.MAX_AGE_MILLISECS";
	/* For ACTION_EXPAND intents: the string array resources to expand with */
	public static final String EXTRA_FILES_RES_ID = "com.valmelia.wsfdffghhfff.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "com.valmelia.wsfdffghhfff.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.valmelia.wsfdffghhfff.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.valmelia.wsfdffghhfff.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	/**
	 * For ACTION_EXPAND intents: whether to save the expanded playlist under
	 * EXTRA_FILENAME
	 */
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.valmelia.wsfdffghhfff.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	/**
	 * Process-wide and shared by every instance of the service; it is set only after a successful
	 * load or expand, and ACTION_SAVE writes whatever it holds.
	 */
	private static Playlist currentPlaylist = null;

	/**
	 * Returns UNKNOWN when the status key has never been written; otherwise the stored enum name
	 * is turned back into a constant, so it must match a current PlaylistStatus name.
	 */
	static PlaylistStatus getStatus(ContextWrapper contextWrapper) {

		PlaylistStatus status = PlaylistStatus.UNKNOWN;

		SharedPreferences sharedPrefs = contextWrapper
				.getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE);

		if (sharedPrefs != null
				&& sharedPrefs.contains(SHARED_PREF_PLAYLIST_STATUS)) {
			status = PlaylistStatus.valueOf(sharedPrefs.getString(
					SHARED_PREF_PLAYLIST_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	/* Status */
	private volatile Playlist.PlaylistLoader loadTask;
	/**
	 * Written on the worker thread and read or cancelled from onStartCommand and onDestroy on the
	 * main thread, hence volatile.
	 */
	private volatile Playlist.PlaylistExpander expandTask;

	/**
	 * Instance copy of the last status set; broadcast intents read its name from this field rather
	 * than from the preferences.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Set only by a cancel request and never cleared by the shown code, so later load requests
	 * handled by the same instance end as CANCELLED_LOADING and later expand requests end as
	 * CANCELLED_EXPANDING.
	 */
	private volatile boolean cancelled;

	public Audio302106_PlaylistManager() {
		super("Audio302106_PlaylistManager");
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Returns the parsed playlist only when the file opens and is young enough; otherwise it
	 * returns null and records NOT_FOUND, STALE or ERROR_LOADING, or leaves the status unchanged
	 * if the loader reports cancelled or failed after open.
	 */
	private Playlist loadPlaylist(final String filename, final long maxAge) {
		Playlist playlist = null;

		loadTask = new Playlist.PlaylistLoader();
		if (loadTask != null) {
			try {
				// Taken before opening, so the age is measured from when the request started.
				long now = System.currentTimeMillis();
				loadTask.open(this, filename);
				if (!loadTask.isCancelled() && !loadTask.hasFailed()) {
					long diff = now - loadTask.timestamp;

					// A zero or negative maxAge accepts any age; otherwise the age must lie in
					// 0..maxAge. With the default 86400000 ms, a file stamped two hours earlier
					// gives diff 7200000 and is FRESH. A file stamped 25 hours earlier is STALE,
					// and so is one stamped later than now, because its diff is negative.
					if (maxAge <= 0 || (diff >= 0 && diff <= maxAge)) {
						// Load and parse the playlist
						playlist = loadTask.readPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					} else {
						setStatus(PlaylistStatus.STALE);
					}
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	/**
	 * These helpers read the persisted status, so they reflect the most recent setStatus of any
	 * instance rather than a live check of running tasks.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = getStatus(contextWrapper);
		return status == PlaylistStatus.LOADING
				|| status == PlaylistStatus.EXPANDING;
	}

	static boolean isExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = getStatus(contextWrapper);
		return status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = getStatus(contextWrapper);
		return status == PlaylistStatus.SAVING
				|| status == PlaylistStatus.EXPANDING;
	}

	/**
	 * commit writes synchronously, so the new status is stored before any broadcast that follows
	 * it is sent.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		// Save the status in the shared preferences so getStatus can read it
		SharedPreferences sharedPrefs = getSharedPreferences(SHARED_PREF_NAME,
				Context.MODE_PRIVATE);
		if (sharedPrefs != null) {
			SharedPreferences.Editor editor = sharedPrefs.edit();
			if (editor != null) {
				editor.putString(SHARED_PREF_PLAYLIST_STATUS, status.name());
				editor.commit();
			}
		}
	}

	@Override
	public void onCreate() {

		super.onCreate();
	}

	/**
	 * Runs on the single worker thread, one intent at a time, so load, expand and save requests
	 * never overlap; ACTION_CANCEL also arrives here after onStartCommand has already acted on it.
	 */
	@Override
	protected void onHandleIntent(final Intent intent) {

		if (intent != null) {

			String action = intent.getAction();

			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);

				final String filename = intent.getStringExtra(EXTRA_FILENAME);

				// Defaults to one day
				long maxage = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
						86400000L);

				String broadcastAction = null;

				// A null or empty filename skips loading and is reported as ERROR_LOADING through
				// the error broadcast.
				if (filename != null && !"".equals(filename)) {
					Playlist playlist = loadPlaylist(filename, maxage);

					// Cancellation is checked before the result, so a playlist loaded just before
					// a cancel is dropped and the current playlist is kept.
					if (cancelled
							|| (loadTask != null && loadTask.isCancelled())
							|| (expandTask != null && expandTask.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (playlist != null) {
						if (playlist != null) {
							// Send a broadcast saying the playlist was loaded
							// successfully
							Intent broadcast = new Intent();
							broadcast.setAction(ACTION_BCAST_PLAYLIST_LOADED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							// Stored before sending, so receivers that call getCurrentPlaylist see
							// the new playlist.
							setCurrentPlaylist(playlist);
							broadcast.putExtra(EXTRA_FILENAME, filename);
							sendBroadcast(broadcast);
						}
					} else {
						// Covers STALE, NOT_FOUND and ERROR_LOADING; the status name goes in
						// EXTRA_STATUS below so receivers can tell these cases apart.
						broadcastAction = ACTION_BCAST_PLAYLIST_NOT_LOADED;
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}

				if (broadcastAction != null) {
					// Send a broadcast saying the playlist was not loaded
					Intent broadcast = new Intent();
					broadcast.setAction(broadcastAction);
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					broadcast.putExtra(EXTRA_STATUS, status.name());
					if (filename != null) {
						broadcast.putExtra(EXTRA_FILENAME, filename);
					}
					sendBroadcast(broadcast);
				}

			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);

				Playlist oldPlaylist = getCurrentPlaylist();

				// Expanding works on the current playlist, so a load must have succeeded first;
				// without one, only an error broadcast carrying the status is sent.
				if (oldPlaylist != null) {

					String playlistId = oldPlaylist.id;

					// Each of the four IDs defaults to 0 when absent, and each must name a
					// string-array resource for the getStringArray calls below to succeed.
					int fileResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titleResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descrResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID,
							0);
					int trackTypesResId = intent.getIntExtra(
							EXTRA_TRACK_TYPES_RES_ID, 0);

					String filename = intent.getStringExtra(EXTRA_FILENAME);

					// Saving needs the flag set and a filename other than the empty string; a null
					// filename still sets save, and savePlaylist then reports ERROR_SAVING.
					boolean save = "".equals(filename) == false
							&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING,
									false);

					Playlist newPlaylist = null;

					// A cancel received before expansion starts ends the request here without
					// touching the current playlist.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, oldPlaylist.id);
						newPlaylist = null;
						return;
					} else if (oldPlaylist != null) {

						Resources res = getResources();

						if (res != null) {

							// The expander keeps the old playlist's ID and name, and author,
							// version, description and category are copied below, so only the
							// track content comes from the resources.
							expandTask = new Playlist.PlaylistExpander(
									oldPlaylist.id, oldPlaylist.name);
							// Catches a cancel that arrived after the check above but before the
							// expander existed.
							if (cancelled) {
								expandTask.cancel();
							}

							if (expandTask != null) {
								String[] files = res
										.getStringArray(fileResId);
								String[] titles = res
										.getStringArray(titleResId);
								String[] descrs = res
										.getStringArray(descrResId);
								String[] trackTypes = res
										.getStringArray(trackTypesResId);

								expandTask.author = oldPlaylist.author;
								expandTask.version = oldPlaylist.version;
								expandTask.description = oldPlaylist.description;
								expandTask.category = oldPlaylist.category;

								newPlaylist = expandTask.expand(files,
										titles, descrs, trackTypes).build();
							}
						}
					}

					// Cancellation takes precedence over a built playlist, so a cancelled
					// expansion never replaces the current playlist.
					if (expandTask != null && expandTask.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (newPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						if (newPlaylist != null) {
							// Send a broadcast saying the playlist was
							// expanded successfully
							Intent broadcast = new Intent();
							broadcast.setAction(ACTION_BCAST_PLAYLIST_EXPANDED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							setCurrentPlaylist(newPlaylist);
							broadcast.putExtra(EXTRA_PLAYLIST_ID,
									newPlaylist.id);
							sendBroadcast(broadcast);
						}
						// Runs after the EXPANDED broadcast, so receivers get that first and then
						// SAVED or an error, while the status moves on to SAVING and then SAVED or
						// ERROR_SAVING.
						if (save) {
							// Doing this will save the playlist first, then
							// broadcast a message if the save was completed
							// successfully
							savePlaylist(newPlaylist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}

				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					// Send a broadcast saying an error occurred with the
					// playlist
					Intent broadcast = new Intent();
					broadcast.setAction(ACTION_BCAST_ERROR);
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					broadcast.putExtra(EXTRA_STATUS, status.name());
					sendBroadcast(broadcast);
				}

			} else if (ACTION_SAVE.equals(action)) {
				// savePlaylist sets SAVING again and falls back to ERROR_SAVING when there is no
				// current playlist or the filename is null or empty.
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(
						getCurrentPlaylist(),
						intent.getStringExtra(Audio302106_PlaylistManager.EXTRA_FILENAME));

			} else if (ACTION_CANCEL.equals(action)) {
				// Cancelling is handled in onStartCommand
			}
		}
	}

	/**
	 * Writes the playlist through a PlaylistLoader wrapping it; storing that loader in loadTask
	 * lets a cancel request reach it, while onDestroy leaves it alone when the status is SAVING. A
	 * rejected argument or an IOException falls through to the ERROR_SAVING broadcast at the end.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		Playlist p =playlist;
		String f = filename;

		if (p != null && f != null && !"".equals(f)) {
			setStatus(PlaylistStatus.SAVING);

			loadTask = new Playlist.PlaylistLoader(p);

			if (loadTask == null) {
				return;
			}
			try {

				loadTask.save(this, f);

				setStatus(PlaylistStatus.SAVED);

				// Send a broadcast saying the playlist was saved
				// successfully
				Intent intent = new Intent();
				intent.setAction(ACTION_BCAST_PLAYLIST_SAVED);
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				intent.putExtra(EXTRA_FILENAME, f);
				sendBroadcast(intent);
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(f, null);
	}

	/**
	 * Carries the current status name, plus the filename and playlist ID only when they are
	 * non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(ACTION_BCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("" + EXTRA_STATUS, status.name());
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		sendBroadcast(intent);
	}

	@Override
	public void onDestroy() {

		// Only a loader that is still running or pending is cancelled, and not while the status is
		// SAVING, so a save in progress can finish.
		if (status != PlaylistStatus.SAVING && loadTask != null
				&& (loadTask.isRunning() || loadTask.isPending())) {
			loadTask.state = Playlist.PlaylistLoader.LoaderState.CANCELLED; // Cancel, unless saving
		}

		if (expandTask != null && (expandTask.isRunning() || expandTask.isPending())) {
			expandTask.cancel();
		}

		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {

		if (intent != null) {
			String action = intent.getAction();

			// onStartCommand runs on the main thread as each intent arrives, so a cancel takes
			// effect while the worker thread is still busy with an earlier request instead of
			// waiting in the queue.
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;

				if (loadTask != null) {
					// Cancel loader task
					loadTask.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				// Cancel expander task
				if (expandTask != null) {
					expandTask.cancel();
				}

				// Stop the service
				stopSelf();
			}
		}

		// The cancel intent is still passed on and queued, and onHandleIntent then does nothing
		// with it.
		return super.onStartCommand(intent, flags, startId);
	}
}
