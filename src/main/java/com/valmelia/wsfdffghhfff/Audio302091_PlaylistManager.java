/*
 * Runs playlist loading, expanding and saving as queued background work, one intent at a time, and
 * reports each outcome through broadcasts. The LOAD, EXPAND and SAVE actions are handled in
 * onHandleIntent. A loaded or expanded playlist replaces the static cached playlist before its
 * broadcast goes out, and SAVE writes that cached playlist. Every status change is written both to
 * a field and to shared preferences, so the static helpers can read progress without an instance.
 * CANCEL is caught in onStartCommand on the main thread. That sets flags the worker checks between
 * steps, and the loader or expander are cancelled directly.
 */
package com.valmelia.wsfdffghhfff;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio302091_PlaylistManager extends IntentService {

	/**
	 * Volatile because the worker thread writes it and the main-thread callbacks onDestroy and
	 * onStartCommand read it; broadcastError copies its name into error broadcasts.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Static, so it outlives the service instance; LOAD and EXPAND replace it, and SAVE and EXPAND
	 * read it.
	 */
	private static Playlist cachedPlaylist;
	
	/**
	 * Holds the loader of the latest load or save, so onDestroy and onStartCommand can cancel it
	 * from the main thread.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Set only by a CANCEL intent and checked by the worker before and after each long step.
	 */
	private volatile boolean cancelled;
	
	public Audio302091_PlaylistManager() {
		super("Audio302091_PlaylistManager");
	}

	static Playlist getCurrentPlaylist() {
		return cachedPlaylist;
	}
	
	/**
	 * Returns the playlist only when the stored copy is fresh enough; otherwise it returns null
	 * and leaves the reason in status. If the loader reports cancelled or failed, status stays as
	 * the caller left it.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist list = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				long now = System.currentTimeMillis();
				// now is taken before open, so time spent opening does not count toward the age.
				loader.open(this, filename);
				if (!loader.isCancelled() && !(loader.hasFailed())) {
					// Example: now 10000, timestamp 4000 gives age 6000; with maxAgeMillis 5000
					// the result is STALE and null. A timestamp in the future gives a negative
					// age, which is also STALE unless the maximum is non-positive.
					long age = now - loader.timestamp;
					// A non-positive maximum age accepts any stored playlist
					if ((maxAgeMillis <= 0) || ((age >= 0) && (age <= maxAgeMillis))) {
						list = loader.readPlaylist(this);
						updateStatus(PlaylistStatus.FRESH);
					}
					else {
						updateStatus(PlaylistStatus.STALE);
					}
				}
			}
			catch (FileNotFoundException e) {
				updateStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e) {
				e.printStackTrace();
				updateStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return list;
	}
	
	/**
	 * Reads the status persisted by updateStatus, falling back to UNKNOWN when the key is absent;
	 * Enum.valueOf throws if the stored name matches no constant.
	 */
	static PlaylistStatus getStoredStatus(ContextWrapper wrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = wrapper.getSharedPreferences("com.valmelia.wsfdffghhfff.Audio302091.PlaylistManager", MODE_PRIVATE);
		if (prefs != null) {
			if (prefs.contains("STATUS")) {
				String statusName = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
				status = PlaylistStatus.valueOf(statusName);
			}
		}
		return status;
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		cachedPlaylist = playlist;
	}

	/**
	 * Accepts only a non-null playlist and a non-empty filename; any rejected input or IOException
	 * falls through to ERROR_SAVING and an error broadcast carrying the filename.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if ((playlist != null) && (filename != null) && !("".equals(filename))) {
			updateStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null) {
				return;
			}
			try {
				loader.save(this, filename);
				// SAVED is recorded before the broadcast, so receivers that query the stored
				// status see the finished state.
				updateStatus(PlaylistStatus.SAVED);
				Intent savedBroadcastIntent = new Intent();
				savedBroadcastIntent.setAction("com.valmelia.wsfdffghhfff.Audio302091.PlaylistManager.broadcast.PLAYLIST_SAVED");
				savedBroadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				savedBroadcastIntent.putExtra("com.valmelia.wsfdffghhfff.PlaylistManager.extra.FILENAME", filename);
				sendBroadcast(savedBroadcastIntent);
				return;
			}
			catch (IOException e) {
				e.printStackTrace();
			}
		}
		updateStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	
	/**
	 * commit writes synchronously, so the new status is in preferences before any following
	 * broadcast is sent.
	 */
	private void updateStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences prefs = getSharedPreferences("com.valmelia.wsfdffghhfff.Audio302091.PlaylistManager", MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor edit = prefs.edit();
			if (edit != null) {
				String statusName = status.name();
				edit.putString("STATUS", statusName);
				edit.commit();
			}
		}
	}
	
	/**
	 * Reports the current status field, so callers must set the error status first; a null
	 * filename or playlist id is left out of the intent rather than put in as null.
	 */
	private void broadcastError(String filename, String playlistID) {
		Intent errorBroadcastIntent = new Intent();
		errorBroadcastIntent.setAction("com.valmelia.wsfdffghhfff.Audio302091.PlaylistManager.broadcast.ERROR");
		errorBroadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		errorBroadcastIntent.putExtra("com.valmelia.wsfdffghhfff.PlaylistManager.extra.STATUS", status.name());
		if (filename != null) {
			errorBroadcastIntent.putExtra("com.valmelia.wsfdffghhfff.PlaylistManager.extra.FILENAME", filename);
		}
		if (playlistID != null) {
			errorBroadcastIntent.putExtra("com.valmelia.wsfdffghhfff.PlaylistManager.extra.PLAYLIST_ID", playlistID);
		}
		sendBroadcast(errorBroadcastIntent);
	}
	
	static boolean isExpanding(ContextWrapper wrapper) {
		return PlaylistStatus.EXPANDING == getStoredStatus(wrapper);
	}
	
	/**
	 * Each helper reads the persisted status once, so both comparisons test the same value.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper wrapper) {
		PlaylistStatus theStatus = getStoredStatus(wrapper);
		return (PlaylistStatus.LOADING == theStatus) || (PlaylistStatus.EXPANDING == theStatus);
	}
	
	static boolean isSavingOrExpanding(ContextWrapper wrapper) {
		PlaylistStatus theStatus = getStoredStatus(wrapper);
		return (PlaylistStatus.SAVING == theStatus) || (PlaylistStatus.EXPANDING == theStatus);
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public void onDestroy() {
		// Stop unfinished work, but let a save in progress complete
		if ((status != PlaylistStatus.SAVING) && (loader != null) && (loader.isPending() || loader.isRunning())) {
			// Setting the state field cancels the loader in place; the expander has its own cancel
			// method.
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if ((expander != null) && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			String action = intent.getAction();
			if ("com.valmelia.wsfdffghhfff.Audio302091.PlaylistManager.action.LOAD".equals(action)) {
				updateStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra("com.valmelia.wsfdffghhfff.PlaylistManager.extra.FILENAME");
				// 86400000 ms is 24 hours, the default maximum age when the extra is absent.
				long maxAgeMillis = intent.getLongExtra("com.valmelia.wsfdffghhfff.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
				if ((filename == null) || "".equals(filename)) {
					updateStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				Playlist list = loadPlaylist(filename, maxAgeMillis);
				// Any of the three cancel signals wins over the load result, so a cancelled load
				// never replaces the cached playlist.
				if (!cancelled && ((loader == null) || !loader.isCancelled()) && ((expander == null) || !expander.isCancelled())) {
					if (list != null) {
						Intent loadedBroadcastIntent = new Intent();
						loadedBroadcastIntent.setAction("com.valmelia.wsfdffghhfff.Audio302091.PlaylistManager.broadcast.PLAYLIST_LOADED");
						loadedBroadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// The cache is set before sending, so a receiver calling
						// getCurrentPlaylist gets the new list.
						cachedPlaylist = list;
						loadedBroadcastIntent.putExtra("com.valmelia.wsfdffghhfff.PlaylistManager.extra.FILENAME", filename);
						sendBroadcast(loadedBroadcastIntent);
					}
					else {
						Intent notLoadedBroadcastIntent = new Intent();
						notLoadedBroadcastIntent.setAction("com.valmelia.wsfdffghhfff.Audio302091.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
						notLoadedBroadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Carries the reason left by loadPlaylist, such as STALE or NOT_FOUND.
						notLoadedBroadcastIntent.putExtra("com.valmelia.wsfdffghhfff.PlaylistManager.extra.STATUS", status.name());
						notLoadedBroadcastIntent.putExtra("com.valmelia.wsfdffghhfff.PlaylistManager.extra.FILENAME", filename);
						sendBroadcast(notLoadedBroadcastIntent);
					}
				}
				else {
					updateStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
				}
			}
			else if ("com.valmelia.wsfdffghhfff.Audio302091.PlaylistManager.action.EXPAND".equals(action)) {
				updateStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = getCurrentPlaylist();
				if (playlist != null) {
					String playlistID = playlist.id;
					
					// Each resource id defaults to 0 when its extra is missing.
					int filesResId = intent.getIntExtra("com.valmelia.wsfdffghhfff.PlaylistManager.extra.FILES_RES_ID", 0);
					int titlesResId = intent.getIntExtra("com.valmelia.wsfdffghhfff.PlaylistManager.extra.TITLES_RES_ID", 0);
					int descriptionsResId = intent.getIntExtra("com.valmelia.wsfdffghhfff.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					int trackTypesResId = intent.getIntExtra("com.valmelia.wsfdffghhfff.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);

					String saveFilename = intent.getStringExtra("com.valmelia.wsfdffghhfff.PlaylistManager.extra.FILENAME");
					boolean savePlaylistAfterExpanding = false;
					// A null filename still passes this test, so the flag is read; savePlaylist
					// then rejects the null name with ERROR_SAVING.
					if (!("".equals(saveFilename))) {
						savePlaylistAfterExpanding = intent.getBooleanExtra("com.valmelia.wsfdffghhfff.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
					}
					
					Playlist newPlaylist = null;

					if (cancelled) {
						updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						return;
					}
					else if (playlist != null) {
						Resources res = getResources();
						if (res != null) {
							// The expander gets only id and name here.
							expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
							// Checked again because a CANCEL may arrive between the first check
							// and the creation of the expander, before onStartCommand could see
							// it.
							if (cancelled) {
								expander.cancel();
							}
							if (expander != null) {
								
								String[] files = res.getStringArray(filesResId);
								String[] titles = res.getStringArray(titlesResId);
								String[] descriptions = res.getStringArray(descriptionsResId);
								String[] trackTypes = res.getStringArray(trackTypesResId);
								
								// The description is copied across separately, since the
								// constructor takes only id and name.
								expander.description = playlist.description;
								
								newPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
							}
						}
					}
					// A cancelled expander is reported as cancelled even if it produced a
					// playlist.
					if ((expander != null) && expander.isCancelled()) {
						updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistID);
					}
					else if (newPlaylist != null) {
						updateStatus(PlaylistStatus.EXPANDED);
						Intent finishedBroadcastIntent = new Intent();
						finishedBroadcastIntent.setAction("com.valmelia.wsfdffghhfff.Audio302091.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
						finishedBroadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						cachedPlaylist = newPlaylist;
						finishedBroadcastIntent.putExtra("com.valmelia.wsfdffghhfff.PlaylistManager.extra.PLAYLIST_ID", newPlaylist.id);
						sendBroadcast(finishedBroadcastIntent);
						// The save runs only after EXPANDED has been stored and broadcast, and it
						// moves the status on to SAVING and then SAVED or ERROR_SAVING.
						if (savePlaylistAfterExpanding) {
							savePlaylist(newPlaylist, saveFilename);
						}
					}
					else {
						updateStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistID);
					}
				}
				else {
					// No cached playlist exists to expand, so neither a filename nor a playlist id
					// is available for the error.
					updateStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if ("com.valmelia.wsfdffghhfff.Audio302091.PlaylistManager.action.SAVE".equals(action)) {
				// SAVING is stored before savePlaylist validates its input, so a rejected save
				// still passes through SAVING before ERROR_SAVING.
				updateStatus(PlaylistStatus.SAVING);
				Playlist playlist = getCurrentPlaylist();
				String filename = intent.getStringExtra("com.valmelia.wsfdffghhfff.PlaylistManager.extra.FILENAME");
				savePlaylist(playlist, filename);
			}
			else if ("com.valmelia.wsfdffghhfff.Audio302091.PlaylistManager.action.CANCEL".equals(action)) {
				// Cancellation is handled in onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Handled here on the main thread because intents passed on to super wait in the queue
		// behind the running work. The CANCEL intent still goes to super afterwards, which is why
		// onHandleIntent has an empty CANCEL branch.
		if ((intent != null) && "com.valmelia.wsfdffghhfff.Audio302091.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
			cancelled = true;
			if (loader != null) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if (expander != null) {
				expander.cancel();
			}
			// Asks the service to stop, which leads to onDestroy and its own cancellation checks.
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}

}
