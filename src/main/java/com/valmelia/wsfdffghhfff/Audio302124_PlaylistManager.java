/*
 * An IntentService that loads, expands and saves a playlist in response to action intents,
 * reporting each outcome as a broadcast and recording a status both in a field and in private
 * SharedPreferences named after the service. onHandleIntent runs LOAD, EXPAND and SAVE one at a
 * time on the worker thread, while onStartCommand catches CANCEL on the main thread so it can flag
 * the running loader and expander before the queued work reaches them. The static currentPlaylist
 * is the hand-off between actions: a successful load or expand stores its result there, and EXPAND
 * and SAVE read it, so a playlist must be loaded or set before an expand or save can succeed. The
 * static helpers let other components read the last stored status without binding to the service.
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

public class Audio302124_PlaylistManager extends IntentService {

	private static final String PACKAGE = "com.valmelia.wsfdffghhfff";
	private static final String AUDIO = "Audio302124";
	/**
	 * SERVICE is both the SharedPreferences file name and the prefix of every action and broadcast
	 * name, so changing it leaves earlier stored status unread and breaks any receiver matching
	 * the old names.
	 */
	private static final String SERVICE = PACKAGE + '.' + AUDIO + ".PlaylistManager";

	private static final String ACTION_LOAD = SERVICE + ".action.LOAD";
	private static final String ACTION_EXPAND = SERVICE + ".action.EXPAND";
	private static final String ACTION_SAVE = SERVICE + ".action.SAVE";
	private static final String ACTION_CANCEL = SERVICE + ".action.CANCEL";

	private static final String PLAYLIST_LOADED_BROADCAST = SERVICE + ".broadcast.PLAYLIST_LOADED";
	private static final String PLAYLIST_NOT_LOADED_BROADCAST = SERVICE + ".broadcast.PLAYLIST_NOT_LOADED";
	private static final String PLAYLIST_EXPANDED_BROADCAST = SERVICE + ".broadcast.PLAYLIST_EXPANDED";
	private static final String PLAYLIST_SAVED_BROADCAST = SERVICE + ".broadcast.PLAYLIST_SAVED";
	private static final String PLAYLIST_ERROR_BROADCAST = SERVICE + ".broadcast.ERROR";

	/**
	 * Extra keys are built from PACKAGE without the AUDIO segment, unlike the action names, so
	 * senders must use these constants rather than build keys from SERVICE.
	 */
	private static final String EXTRA = PACKAGE + ".PlaylistManager.extra.";
	private static final String FILENAME_KEY = EXTRA + "FILENAME";
	private static final String STATUS_EXTRA_KEY = EXTRA + "STATUS";
	private static final String PLAYLIST_ID_KEY = EXTRA + "PLAYLIST_ID";
	private static final String MAX_AGE_MILLISECS_KEY = EXTRA + "MAX_AGE_MILLISECS";
	/**
	 * The four resource id extras default to 0 when absent, and the EXPAND branch passes them
	 * straight to getStringArray.
	 */
	private static final String FILES_RES_ID = EXTRA + "FILES_RES_ID";
	private static final String TITLES_RES_ID = EXTRA + "TITLES_RES_ID";
	private static final String DESCRIPTIONS_RES_ID = EXTRA + "DESCRIPTIONS_RES_ID";
	private static final String TRACK_TYPES_RES_ID = EXTRA + "TRACK_TYPES_RES_ID";
	private static final String SAVE_AFTER_EXPANDING_KEY = EXTRA + "SAVE_AFTER_EXPANDING";

	// One day
	private static final long DEFAULT_MAX_PLAYLIST_AGE_MILLISECS = 86400000L;

	// Preferences key of the last status
	static final String STATUS_KEY = "STATUS";

	// Reads the last status stored in the preferences
	static PlaylistStatus readStatus(final ContextWrapper context) {
		// UNKNOWN is returned when nothing has been stored yet; valueOf throws
		// IllegalArgumentException for a stored string that is not a PlaylistStatus constant name,
		// which setStatus never writes.
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(SERVICE, Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains(STATUS_KEY)) {
			status = PlaylistStatus.valueOf(prefs.getString(STATUS_KEY,
					PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	// Whether the playlist is being expanded
	static boolean isExpanding(final ContextWrapper context) {
		return PlaylistStatus.EXPANDING == readStatus(context);
	}

	// Whether the playlist is being expanded or loaded
	static boolean isLoadingOrExpanding(final ContextWrapper context) {
		// Reading the status once makes both comparisons test the same value rather than two
		// separate preference reads.
		final PlaylistStatus status = readStatus(context);
		return PlaylistStatus.LOADING == status
				|| PlaylistStatus.EXPANDING == status;
	}

	// Whether the playlist is being saved or expanded
	static boolean isSavingOrExpanding(final ContextWrapper context) {
		final PlaylistStatus status = readStatus(context);
		return PlaylistStatus.SAVING == status
				|| PlaylistStatus.EXPANDING == status;
	}

	// The last loaded or expanded playlist
	private static Playlist currentPlaylist;

	/**
	 * The playlist is held in a static field, so it outlives each service instance (an
	 * IntentService stops once its queue drains) and is shared with callers in the same process;
	 * setCurrentPlaylist lets them supply one before an expand or save.
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static void setCurrentPlaylist(final Playlist playlist) {
		currentPlaylist = playlist;
	}

	// Loader and expander are kept so that they can be cancelled
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Set on the main thread and read on the worker thread, hence volatile; it is never reset, so
	 * once set every later LOAD or EXPAND handled by this instance reports cancellation.
	 */
	private volatile boolean cancelled;
	/**
	 * Mirrors the last setStatus call; the error and not-loaded broadcasts copy its name into
	 * their STATUS extra.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	public Audio302124_PlaylistManager() {
		super("Audio302124_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId) {
		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				// The CANCEL intent still goes to super below and is queued, and onHandleIntent
				// then ignores it.
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(final Intent intent) {
		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(FILENAME_KEY);
				// A missing extra gives the one-day default; loadPlaylist treats zero or a
				// negative value as no age limit.
				long maxAgeMs = intent.getLongExtra(
						MAX_AGE_MILLISECS_KEY,
						DEFAULT_MAX_PLAYLIST_AGE_MILLISECS);
				// An empty filename is still put into the error broadcast, while a null one is
				// left out by broadcastError.
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					Playlist playlist = loadPlaylist(filename, maxAgeMs);
					// Cancellation is checked after loading returns, so a cancel arriving mid-load
					// discards any playlist that was read and replaces the status loadPlaylist set
					// with CANCELLED_LOADING; an expander cancelled during an earlier EXPAND in
					// this instance also triggers this branch.
					if (cancelled
							|| (loader != null && loader.isCancelled())
							|| (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (playlist != null) {

						// Broadcast success
						if (playlist != null) {
							Intent completeIntent = new Intent();
							completeIntent.setAction(PLAYLIST_LOADED_BROADCAST);
							completeIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The status stays FRESH as loadPlaylist set it; currentPlaylist is
							// replaced before sending, so receivers can fetch it as soon as the
							// broadcast arrives.
							currentPlaylist = playlist;
							completeIntent.putExtra(FILENAME_KEY, filename);
							sendBroadcast(completeIntent);
						}

					} else {
						Intent intentNotLoaded = new Intent();
						intentNotLoaded.setAction(PLAYLIST_NOT_LOADED_BROADCAST);
						intentNotLoaded.addCategory(Intent.CATEGORY_DEFAULT);
						// STATUS tells receivers why nothing was loaded, as loadPlaylist left it:
						// for example STALE for an old file or NOT_FOUND for a missing one, and it
						// stays LOADING when the loader reports failure without throwing.
						intentNotLoaded.putExtra(STATUS_EXTRA_KEY, status.name());
						intentNotLoaded.putExtra(FILENAME_KEY, filename);
						sendBroadcast(intentNotLoaded);
					}

				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Taking a local copy keeps this run working on one playlist even if
				// setCurrentPlaylist replaces the static field meanwhile.
				final Playlist current = currentPlaylist;
				if (current == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				Playlist playlist;
				Resources resources;
				String playlistId = current.id;

				// Get resource ids for arrays
				int filesId = intent.getIntExtra(
						FILES_RES_ID, 0);
				int titlesId = intent.getIntExtra(
						TITLES_RES_ID, 0);
				int descriptionsId = intent.getIntExtra(
						DESCRIPTIONS_RES_ID, 0);
				int typesId = intent.getIntExtra(
						TRACK_TYPES_RES_ID, 0);
				String filename = intent.getStringExtra(FILENAME_KEY);
				// Only an empty filename turns saving off; a null filename still reads the flag,
				// and savePlaylist then rejects it with ERROR_SAVING.
				boolean saveAfter = (!"".equals(filename))
						? intent.getBooleanExtra(SAVE_AFTER_EXPANDING_KEY, false)
						: false;
				// A cancel that arrived before this point ends the run before any expander is
				// created.
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, current.id);
					playlist = null;
					return;
				} else if (null == (resources = getResources())
						|| null == (expander = new Playlist.PlaylistExpander(current.id,
								current.name))) {
					// With no resources the playlist stays null, which the checks below report as
					// ERROR_EXPANDING unless the expander field is marked cancelled.
					playlist = null;
				} else {
					// A cancel that landed after the first check but before expander was assigned
					// found no expander to cancel in onStartCommand, so it is applied here; the
					// expand still runs but its result is discarded below.
					if (cancelled) {
						expander.cancel();
					}

					String[] files;
					String[] titles;
					String[] descriptions;
					String[] types;

					// Each of the four ids must name a string-array resource: getStringArray
					// throws Resources.NotFoundException for 0 or any unknown id.
					files = resources.getStringArray(filesId);
					titles = resources.getStringArray(titlesId);
					descriptions = resources.getStringArray(descriptionsId);
					types = resources.getStringArray(typesId);

					playlist = expander.expand(files, titles, descriptions, types).build();
				}
				// Cancellation wins over a built playlist, so a cancel during expand reports
				// CANCELLED_EXPANDING even when expand finished.
				if (expander != null && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
				} else if (playlist != null) {
					setStatus(PlaylistStatus.EXPANDED);
					// Broadcast success
					if (playlist != null) {
						Intent completeIntent = new Intent();
						completeIntent.setAction(PLAYLIST_EXPANDED_BROADCAST);
						completeIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Replacing currentPlaylist means a later SAVE writes the expanded
						// playlist, not the one that was loaded.
						currentPlaylist = playlist;
						completeIntent.putExtra(
								PLAYLIST_ID_KEY,
								playlist.id);
						sendBroadcast(completeIntent);
					}
					// Saving runs on the same worker thread after the expanded broadcast, moving
					// the status from EXPANDED through SAVING to SAVED or ERROR_SAVING.
					if (saveAfter) {
						savePlaylist(playlist, filename);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				String filename = intent.getStringExtra(FILENAME_KEY);
				// A SAVE with no playlist loaded or expanded passes null and ends in ERROR_SAVING.
				savePlaylist(currentPlaylist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// Handled in onStartCommand
			}
		}
	}

	@Override
	public void onDestroy() {
		// The loader field also holds the saver created in savePlaylist, so the SAVING check keeps
		// destruction from cancelling a write in progress.
		if (PlaylistStatus.SAVING != status && loader != null && (loader.isRunning() || loader.isPending())) {
			// Cancel a loader that is still at work
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (expander != null && (expander.isRunning() || expander.isPending())) {
			// Cancel an expander that is still at work
			expander.cancel();
		}
		super.onDestroy();
	}

	/**
	 * Opens the file, compares its timestamp with the current time and reads the playlist only
	 * while it is fresh; otherwise it returns null and leaves the reason in status.
	 */
	private Playlist loadPlaylist(
			final String filename, final long maxAgeMillis) {
		Playlist pl = null;
		PlaylistStatus newStatus = null;
		loader = new Playlist.PlaylistLoader();
		try {
			if (loader != null) {
				// The time is taken before open, so time spent opening does not count toward the
				// file's age.
				long now = System.currentTimeMillis();
				loader.open(this, filename);
				if (!(loader.isCancelled() || loader.hasFailed())) {
					// Example: with the one-day limit of 86400000 ms, a file stamped 90000000 ms
					// ago is STALE, and a timestamp later than now gives a negative age, which is
					// STALE as well.
					long age = now - loader.timestamp;
					// A non-positive limit means the playlist never gets stale
					if (maxAgeMillis > 0
							&& (age < 0 || age > maxAgeMillis)) {
						newStatus = PlaylistStatus.STALE;
					} else {
						pl = loader.readPlaylist(this);
						newStatus = PlaylistStatus.FRESH;
					}
				}
			}
		} catch (FileNotFoundException fnfe) {
			// This catch must come before the IOException one because FileNotFoundException is a
			// subclass of it.
			newStatus = PlaylistStatus.NOT_FOUND;
		} catch (IOException ioe) {
			ioe.printStackTrace();
			newStatus = PlaylistStatus.ERROR_LOADING;
		}
		// newStatus is null when the loader was cancelled or failed inside open, so the status
		// stays LOADING.
		if (newStatus != null) {
			setStatus(newStatus);
		}
		return pl;
	}

	/**
	 * Writes the playlist through a new PlaylistLoader that wraps it, kept in the loader field so
	 * onDestroy can see it; every failure path ends in ERROR_SAVING and an error broadcast.
	 */
	private void savePlaylist(
			final Playlist playlist, final String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
			Playlist pl = playlist;
			PlaylistStatus status = PlaylistStatus.SAVING;
			setStatus(status);
			loader = new Playlist.PlaylistLoader(pl);
			if (loader != null) {
				try {
					loader.save(this, filename);
					status = PlaylistStatus.SAVED;
					setStatus(status);
					Intent completeIntent = new Intent();
					completeIntent.setAction(PLAYLIST_SAVED_BROADCAST);
					completeIntent.addCategory(Intent.CATEGORY_DEFAULT);
					completeIntent.putExtra(
							FILENAME_KEY,
							filename);
					sendBroadcast(completeIntent);
					// Returning here skips the error reporting at the end, which any rejected
					// input or IOException falls through to.
					return;
				} catch (IOException ioe) {
					ioe.printStackTrace();
				}
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * The field is set first so the broadcasts see the new value, and commit writes synchronously,
	 * so readStatus called elsewhere after this returns sees it.
	 */
	private void setStatus(final PlaylistStatus status) {
		this.status = status;
		final SharedPreferences prefs = getSharedPreferences(SERVICE, Context.MODE_PRIVATE);
		if (prefs != null) {
			final SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(STATUS_KEY, status.name());
				editor.commit();
			}
		}
	}

	private void broadcastError(final String filename, final String playlistId) {
		Intent intent = new Intent();
		intent.setAction(PLAYLIST_ERROR_BROADCAST);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// STATUS comes from the field, so each caller sets the status before broadcasting; null
		// filename or id extras are left out.
		intent.putExtra(STATUS_EXTRA_KEY, status.name());
		if (filename != null) {
			intent.putExtra(FILENAME_KEY, filename);
		}
		if (playlistId != null) {
			intent.putExtra(PLAYLIST_ID_KEY, playlistId);
		}
		sendBroadcast(intent);
	}
}
