/*
 * An IntentService that loads a saved playlist from a file, expands the current playlist with
 * tracks taken from string-array resources, and saves it, handling one request at a time on its
 * worker thread. Each outcome is published as a broadcast. Progress is recorded as a
 * PlaylistStatus both in a field and in private SharedPreferences, so other components can query
 * it through readStatus and the is* helpers. A loaded or expanded playlist is kept in a static
 * field that callers read with getCurrentPlaylist. CANCEL requests are handled in onStartCommand,
 * which flags the running loader or expander and stops the service.
 */
package com.valmelia.wsfdffghhfff;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio302132_PlaylistManager extends IntentService {
	
	/**
	 * Static, so it outlives a single service instance. It is replaced only after a successful
	 * load or expansion, or through setCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;
	
	/**
	 * Volatile because the worker thread writes it while onDestroy, on the main thread, reads it.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile Playlist.PlaylistExpander playlistExpander;
	/**
	 * Only ever set to true, by a CANCEL intent in onStartCommand, and it stays true for the rest
	 * of this instance.
	 */
	private volatile boolean cancelRequested;
	
	public Audio302132_PlaylistManager() {
		super("Audio302132_PlaylistManager");
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	/**
	 * Returns the playlist only when the file opens, the loader is neither cancelled nor failed,
	 * and the save is young enough. Otherwise it returns null, with status STALE, NOT_FOUND or
	 * ERROR_LOADING. If the loader was cancelled or failed, the status stays LOADING. Example:
	 * with the default maximum of 86,400,000 ms, a file saved 25 hours ago is STALE. A timestamp
	 * in the future gives a negative age, which is also STALE.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		Playlist playlist = null;
		playlistLoader = new Playlist.PlaylistLoader();
		if (playlistLoader != null)
		try {
			long loadTime = System.currentTimeMillis();
			playlistLoader.open(this, filename);
			if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed()) {
				// A non-positive maximum age accepts a saved playlist of any age
				long playlistAge = loadTime - playlistLoader.timestamp;
				if (maxAgeMillisecs > 0 && (playlistAge < 0 || playlistAge > maxAgeMillisecs)) {
					setStatus(PlaylistStatus.STALE);
					return null;
				}
				playlist = playlistLoader.readPlaylist(this);
				setStatus(PlaylistStatus.FRESH);
			}
		} catch (FileNotFoundException e) {
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		return playlist;
	}
	
	/**
	 * Gives UNKNOWN when no status has been stored yet. Enum valueOf throws
	 * IllegalArgumentException if the stored string is not a constant name.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences pref = context.getSharedPreferences("com.valmelia.wsfdffghhfff.Audio302132.PlaylistManager", ContextWrapper.MODE_PRIVATE);
		if (pref != null) {
			if (pref.contains("STATUS")) {
				status = PlaylistStatus.valueOf(pref.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
			}
		}
		return status;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * Success moves the status from SAVING to SAVED and broadcasts PLAYLIST_SAVED with the
	 * filename. A null playlist, a null or empty filename, or an IOException all fall through to
	 * ERROR_SAVING and an error broadcast.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			playlistLoader = new Playlist.PlaylistLoader(playlist);
			if (playlistLoader == null) {
				return;
			}
			try {
				playlistLoader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				Intent intent = new Intent();
				intent.setAction("com.valmelia.wsfdffghhfff.Audio302132.PlaylistManager.broadcast.PLAYLIST_SAVED");
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				intent.putExtra("com.valmelia.wsfdffghhfff.PlaylistManager.extra.FILENAME", filename);
				sendBroadcast(intent);
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * commit writes synchronously, so a readStatus call made right after this returns sees the new
	 * value.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		SharedPreferences pref = getSharedPreferences("com.valmelia.wsfdffghhfff.Audio302132.PlaylistManager", ContextWrapper.MODE_PRIVATE);
		if (pref != null) {
			SharedPreferences.Editor edit = pref.edit();
			if (edit != null) {
				edit.putString("STATUS", newStatus.name());
				edit.commit();
			}
		}
	}
	
	/**
	 * Carries the current status name, so receivers can tell which failure occurred. The filename
	 * and playlist id extras are added only when they are non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction("com.valmelia.wsfdffghhfff.Audio302132.PlaylistManager.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.valmelia.wsfdffghhfff.PlaylistManager.extra.STATUS", status.name());
		if (filename != null) {
			intent.putExtra("com.valmelia.wsfdffghhfff.PlaylistManager.extra.FILENAME", filename);
		}
		if (playlistId != null) {
			intent.putExtra("com.valmelia.wsfdffghhfff.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		sendBroadcast(intent);
	}

	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.EXPANDING);
	}

	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		// EXPANDING also counts as loading here.
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		// EXPANDING also counts as saving, since an expansion may end in a save.
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}
	
	@Override
	public void onDestroy() {
		// The loader is left alone while a save is in progress, so destroying the service does not
		// cancel a running save. A pending or running expander is cancelled regardless of status.
		if (status != PlaylistStatus.SAVING)
		if (playlistLoader != null && (playlistLoader.isPending() || playlistLoader.isRunning()))
		playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning()))
		playlistExpander.cancel();
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if ("com.valmelia.wsfdffghhfff.Audio302132.PlaylistManager.action.LOAD".equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra("com.valmelia.wsfdffghhfff.PlaylistManager.extra.FILENAME");
				// The default is 24*60*60*1000 = 86,400,000 ms, one day. Pass zero or a negative
				// value to accept a saved playlist of any age.
				final long maxAgeMillisecs = intent.getLongExtra("com.valmelia.wsfdffghhfff.PlaylistManager.extra.MAX_AGE_MILLISECS", 24*60*60*1000); 
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				Playlist pl = loadPlaylist(filename, maxAgeMillisecs);
				// Cancellation is checked after the load returns, so a cancel that arrives during
				// open is reported as CANCELLED_LOADING rather than as not loaded.
				if (cancelRequested 
						|| (playlistLoader != null && playlistLoader.isCancelled())
						|| (playlistExpander != null && playlistExpander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
				} else if (pl != null) {
					if (pl != null) {
						Intent broadcast = new Intent();
						broadcast.setAction("com.valmelia.wsfdffghhfff.Audio302132.PlaylistManager.broadcast.PLAYLIST_LOADED");
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						setCurrentPlaylist(pl);
						broadcast.putExtra("com.valmelia.wsfdffghhfff.PlaylistManager.extra.FILENAME", filename);
						sendBroadcast(broadcast);
					}
				} else {
					// Reached when nothing was cancelled but no playlist came back. The STATUS
					// extra then tells receivers STALE, NOT_FOUND, ERROR_LOADING, or LOADING if
					// the loader failed.
					Intent broadcast = new Intent();
					broadcast.setAction("com.valmelia.wsfdffghhfff.Audio302132.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					broadcast.putExtra("com.valmelia.wsfdffghhfff.PlaylistManager.extra.STATUS", status.name());
					broadcast.putExtra("com.valmelia.wsfdffghhfff.PlaylistManager.extra.FILENAME", filename);
					sendBroadcast(broadcast);
				}
			} else if ("com.valmelia.wsfdffghhfff.Audio302132.PlaylistManager.action.EXPAND".equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				final Playlist pl = currentPlaylist;
				if (pl == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				String playlistId = (pl == null ? null : pl.id);
				// Callers must supply all four array ids. A missing id stays 0, and getStringArray
				// cannot resolve that.
				final int filesResId = intent.getIntExtra("com.valmelia.wsfdffghhfff.PlaylistManager.extra.FILES_RES_ID", 0);
				final int titlesResId = intent.getIntExtra("com.valmelia.wsfdffghhfff.PlaylistManager.extra.TITLES_RES_ID", 0);
				final int descriptionsResId = intent.getIntExtra("com.valmelia.wsfdffghhfff.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
				final int trackTypesResId = intent.getIntExtra("com.valmelia.wsfdffghhfff.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
				final String filename = intent.getStringExtra("com.valmelia.wsfdffghhfff.PlaylistManager.extra.FILENAME");
				// A save happens only when the flag is true and the filename is non-empty. A null
				// filename passes this test, but savePlaylist then reports ERROR_SAVING.
				final boolean saveAfterExpanding = (!"".equals(filename) && intent.getBooleanExtra("com.valmelia.wsfdffghhfff.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));
				Playlist expanded = null;
				if (cancelRequested) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, (pl==null) ? null : pl.id);
					return;
				} else if (pl != null) {
					Resources res = getResources();
					if (res != null) {
						// The expander starts from the current playlist's id and name. Author and
						// description are copied onto it below, before expand builds the new
						// playlist.
						playlistExpander = new Playlist.PlaylistExpander(pl.id, pl.name);
						if (cancelRequested) {
							playlistExpander.cancel();
						}
						if (playlistExpander != null) {
							String[] files = res.getStringArray(filesResId);
							String[] titles = res.getStringArray(titlesResId);
							String[] descriptions = res.getStringArray(descriptionsResId);
							String[] trackTypes = res.getStringArray(trackTypesResId);
							playlistExpander.author = pl.author;
							playlistExpander.description = pl.description;
							expanded = playlistExpander.expand(files, titles, descriptions, trackTypes).build();
						}
					}
				}
				// A cancel flagged while expand ran takes precedence over any result it produced.
				if (playlistExpander != null && playlistExpander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, (playlistId==null) ? null : playlistId);
				} else if (expanded != null) {
					setStatus(PlaylistStatus.EXPANDED);
					if (expanded != null) {
						Intent broadcast = new Intent();
						broadcast.setAction("com.valmelia.wsfdffghhfff.Audio302132.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						setCurrentPlaylist(expanded);
						broadcast.putExtra("com.valmelia.wsfdffghhfff.PlaylistManager.extra.PLAYLIST_ID", expanded.id);
						sendBroadcast(broadcast);
					}
					// The save runs after the EXPANDED broadcast, so receivers learn of the
					// expansion before PLAYLIST_SAVED or the saving error.
					if (saveAfterExpanding) {
						savePlaylist(expanded, filename);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, (playlistId==null) ? null : playlistId);
				}
			} else if ("com.valmelia.wsfdffghhfff.Audio302132.PlaylistManager.action.SAVE".equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// With no current playlist or no filename, savePlaylist ends in ERROR_SAVING and
				// an error broadcast.
				savePlaylist(currentPlaylist, intent.getStringExtra("com.valmelia.wsfdffghhfff.PlaylistManager.extra.FILENAME"));
			} else if ("com.valmelia.wsfdffghhfff.Audio302132.PlaylistManager.action.CANCEL".equals(action)) {
				// Cancelling is handled in onStartCommand
			}
		}
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			if ("com.valmelia.wsfdffghhfff.Audio302132.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
				cancelRequested = true;
				if (playlistLoader != null)
				playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				if (playlistExpander != null)
				playlistExpander.cancel();
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

}
