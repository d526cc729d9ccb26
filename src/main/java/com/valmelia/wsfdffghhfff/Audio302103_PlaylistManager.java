/*
 * Loads, expands and saves a Playlist on an IntentService worker thread, driven by LOAD, EXPAND,
 * SAVE and CANCEL action intents, and reports each outcome by broadcast. The working playlist
 * lives in a static field, so the result of a LOAD or EXPAND becomes the input of a later EXPAND
 * or SAVE in the same process. Each step writes its status both to a volatile field and to private
 * SharedPreferences, so other components can query progress through the static is... helpers
 * without an instance. CANCEL is intercepted in onStartCommand on the main thread, which flags the
 * running loader or expander; the worker checks those flags after its blocking call returns.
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

public class Audio302103_PlaylistManager extends IntentService
{
	/**
	 * Static, so it outlives any single service instance while the process lives; receivers of the
	 * LOADED and EXPANDED broadcasts read it through getLoadedPlaylist().
	 */
	private static Playlist loadedPlaylist = null;

	static Playlist getLoadedPlaylist()
	{
		return Audio302103_PlaylistManager.loadedPlaylist;
	}

	static void setLoadedPlaylist(Playlist playlist)
	{
		Audio302103_PlaylistManager.loadedPlaylist = playlist;
	}

	/**
	 * Volatile because the worker thread writes it while onDestroy reads it on the main thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	// reads the last status persisted by setStatus()
	static PlaylistStatus readStatus(ContextWrapper context)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences("com.valmelia.wsfdffghhfff.Audio302103.PlaylistManager", Context.MODE_PRIVATE);
		if ((prefs!=null)&&(prefs.contains("STATUS")))
			{ status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));}
		return status;
	}

	/**
	 * Kept in fields so main-thread callbacks can cancel work the worker thread started; fileTask
	 * holds either the current loader or the current saver.
	 */
	private volatile Playlist.PlaylistLoader fileTask = null;
	private volatile Playlist.PlaylistExpander expandTask =  null;
	/**
	 * Nothing shown resets this, so once set it holds for this service instance.
	 */
	private volatile boolean cancelled = false;

	static boolean isExpanding(ContextWrapper context)
	{
		PlaylistStatus status = readStatus(context);
		return (status==PlaylistStatus.EXPANDING);
	}

	static boolean isLoadingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status = readStatus(context);
		return ((status==PlaylistStatus.LOADING)||(status==PlaylistStatus.EXPANDING));
	}

	/**
	 * EXPANDING counts here because an expansion can end in a save when SAVE_AFTER_EXPANDING is
	 * set.
	 */
	static boolean isSavingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status = readStatus(context);
		return ((status==PlaylistStatus.SAVING)||(status==PlaylistStatus.EXPANDING));
	}

	/**
	 * The name is used for the IntentService worker thread.
	 */
	public Audio302103_PlaylistManager()
		{ super("Audio302103_PlaylistManager"); }

	@Override
	public void onCreate()
		{ super.onCreate(); }

	@Override
	public void onDestroy()
	{
		// a running load is cancelled, but a save is left to finish
		if ((status!=PlaylistStatus.SAVING)&&(fileTask!=null)&&((fileTask.isPending())||(fileTask.isRunning())))
			{ fileTask.state = Playlist.PlaylistLoader.LoaderState.CANCELLED; }
		// The expander is cancelled whatever the status, unlike the loader above.
		if ((expandTask!=null)&&((expandTask.isPending())||(expandTask.isRunning())))
			{ expandTask.cancel(); }
		super.onDestroy();
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// Runs on the main thread before the intent is queued, so a CANCEL takes effect while the
		// worker is still busy with an earlier intent.
		if (intent != null)
		{
			String action = intent.getAction();
			if ("com.valmelia.wsfdffghhfff.Audio302103.PlaylistManager.action.CANCEL".equals(action))
			{
				Audio302103_PlaylistManager.this.cancelled = true;
				if (fileTask!=null)
					{ fileTask.state = Playlist.PlaylistLoader.LoaderState.CANCELLED; }
				if (expandTask!=null)
					{ expandTask.cancel(); }
				Audio302103_PlaylistManager.this.stopSelf();
			}
		}
        // Queues every intent, CANCEL included, for onHandleIntent, which handles them one at a
        // time.
        return super.onStartCommand(intent, flags, startId);
    }
	
	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent != null)
		{
			
			final String action = intent.getAction();
			if ("com.valmelia.wsfdffghhfff.Audio302103.PlaylistManager.action.LOAD".equals(action))
			{
				// Persisted first so isLoadingOrExpanding() is true for the whole read.
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra("com.valmelia.wsfdffghhfff.PlaylistManager.extra.FILENAME");
				// The default of 86400000 ms is 24 h, since 24 × 60 × 60 × 1000 = 86,400,000.
				final long maxAgeMillis = intent.getLongExtra("com.valmelia.wsfdffghhfff.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
				if ((filename==null)||("".equals(filename)))
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				
				Playlist loadedPlaylist = loadPlaylist(filename, maxAgeMillis);
				// Checked after the blocking load: a cancelled load is discarded even if it
				// produced a playlist, and the static playlist is left unchanged.
				if ((cancelled)||((fileTask!=null)&&(fileTask.isCancelled()))||((expandTask!=null)&&(expandTask.isCancelled())))
				{
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}

				if (loadedPlaylist!=null)
				{
					if (loadedPlaylist!=null)
					{
						Intent broadcast = new Intent();
						broadcast.setAction("com.valmelia.wsfdffghhfff.Audio302103.PlaylistManager.broadcast.PLAYLIST_LOADED");
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						// Published before the broadcast so receivers find it already set; the
						// status remains FRESH as set by loadPlaylist().
						Audio302103_PlaylistManager.loadedPlaylist = loadedPlaylist;
						broadcast.putExtra("com.valmelia.wsfdffghhfff.PlaylistManager.extra.FILENAME", filename);
						sendBroadcast(broadcast);
					}
				}
				else
				{
					Intent broadcast = new Intent();
					broadcast.setAction("com.valmelia.wsfdffghhfff.Audio302103.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					// Carries whatever reason loadPlaylist() left, such as STALE or NOT_FOUND.
					broadcast.putExtra("com.valmelia.wsfdffghhfff.PlaylistManager.extra.STATUS", status.name());
					broadcast.putExtra("com.valmelia.wsfdffghhfff.PlaylistManager.extra.FILENAME", filename);
					sendBroadcast(broadcast);
				}
			}
			else if ("com.valmelia.wsfdffghhfff.Audio302103.PlaylistManager.action.EXPAND".equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);
				// A snapshot, so a later assignment to the static field does not change the input
				// of this expansion.
				final Playlist currentPlaylist = loadedPlaylist;
				String playlistId = null;
				if (currentPlaylist!=null)
				{
					playlistId = currentPlaylist.id;
					int filesResId = intent.getIntExtra("com.valmelia.wsfdffghhfff.PlaylistManager.extra.FILES_RES_ID", 0);
					final int titlesResId = intent.getIntExtra("com.valmelia.wsfdffghhfff.PlaylistManager.extra.TITLES_RES_ID", 0);
					final int descriptionsResId = intent.getIntExtra("com.valmelia.wsfdffghhfff.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					final int trackTypesResId = intent.getIntExtra("com.valmelia.wsfdffghhfff.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					String filename = intent.getStringExtra("com.valmelia.wsfdffghhfff.PlaylistManager.extra.FILENAME");
					// A null filename passes the "" check; savePlaylist() then rejects it with
					// ERROR_SAVING.
					final boolean saveAfterExpand = ((!"".equals(filename))&&(intent.getBooleanExtra("com.valmelia.wsfdffghhfff.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false)));
					final Resources resources = getResources();
					Playlist expandedPlaylist = null;
					
					if (cancelled)
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, currentPlaylist.id);
						return;
					}									
					else if ((currentPlaylist!=null)&&(resources!=null))
					{
						expandTask = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.name);
						// Covers a CANCEL that arrived after the check above but before expandTask
						// was assigned, when onStartCommand had no expander to cancel.
						if (cancelled)
							{ expandTask.cancel(); }
						if (expandTask!=null)
						{
							String[] filesArray = resources.getStringArray(filesResId);
							String[] titlesArray = resources.getStringArray(titlesResId);
							String[] descriptionsArray = resources.getStringArray(descriptionsResId);
							String[] trackTypeArray = resources.getStringArray(trackTypesResId);
							expandedPlaylist = expandTask.expand(filesArray, titlesArray, descriptionsArray, trackTypeArray).build();
						}
					}
					// Cancellation wins over a successfully built playlist.
					if ((expandTask!=null)&&(expandTask.isCancelled()))
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
						return;
					}
					else if (expandedPlaylist!=null)
					{			
						// If a save follows, the status moves on to SAVING and then to SAVED or
						// ERROR_SAVING.
						setStatus(PlaylistStatus.EXPANDED);
						if (expandedPlaylist!=null)
						{
							Intent broadcast = new Intent();
							broadcast.setAction("com.valmelia.wsfdffghhfff.Audio302103.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							Audio302103_PlaylistManager.loadedPlaylist = expandedPlaylist;
							broadcast.putExtra("com.valmelia.wsfdffghhfff.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
							sendBroadcast(broadcast);
						}
						if (saveAfterExpand)
						{
							savePlaylist(expandedPlaylist, filename);
						}
					}
					else
					{
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				}
				else
				{
					// No playlist is loaded, so playlistId is null and the error broadcast carries
					// only the status.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
			}
			else if ("com.valmelia.wsfdffghhfff.Audio302103.PlaylistManager.action.SAVE".equals(action))
			{
				setStatus(PlaylistStatus.SAVING);
				// Saves the static playlist; a null playlist or filename ends in ERROR_SAVING.
				savePlaylist(loadedPlaylist,intent.getStringExtra("com.valmelia.wsfdffghhfff.PlaylistManager.extra.FILENAME"));		
			}
			else if ("com.valmelia.wsfdffghhfff.Audio302103.PlaylistManager.action.CANCEL".equals(action))
			{
				// this is handled in onStartCommand()
			}
		}

	}

	private Playlist loadPlaylist(String filename, long maxAgeMillis)
	{
		Playlist playlist = null;
		// A fresh loader per call, so a CANCEL targets the read in progress.
		fileTask = new Playlist.PlaylistLoader();
		if (fileTask!=null)
		{
			try
			{
				// Taken before open() so the age is measured from the time of the request.
				long now = System.currentTimeMillis();
				fileTask.open(this, filename);
				// Returns null without changing the status, which stays LOADING unless the caller
				// records a cancellation.
				if ((fileTask.isCancelled())||(fileTask.hasFailed()))
				{
					return playlist;
				}
				long age = now - fileTask.timestamp;
				// Example: maxAgeMillis 86400000 and a timestamp 25 h old gives age 90,000,000 >
				// 86,400,000, so STALE; a timestamp in the future gives a negative age, also
				// STALE.
				if ((maxAgeMillis>0)&&((age<0)||(age>maxAgeMillis)))
				{	// if maxAge has been set to zero, ignore timestamp check
					setStatus(PlaylistStatus.STALE);
					return null;
				}
				else
				{
					playlist = fileTask.readPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
				}
			}
			catch (FileNotFoundException e)
			{
				// Caught before IOException because FileNotFoundException is a subclass of it.
				setStatus(PlaylistStatus.NOT_FOUND);
				return playlist;
			}
			catch (IOException e)
			{
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
				return playlist;
			}
		}
		return playlist;
	}
		
	private void savePlaylist(Playlist playlist, String filename)
	{
		if ((playlist==null)||(filename==null)||("".equals(filename)))
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		setStatus(PlaylistStatus.SAVING);
		// Stored in fileTask, but onDestroy leaves it running while the status is SAVING.
		fileTask = new Playlist.PlaylistLoader(playlist);
		try
		{
			if (fileTask!=null)
			{
				fileTask.save(this, filename);
				// Reached only if save() returns without throwing.
				setStatus(PlaylistStatus.SAVED);
				Intent broadcast = new Intent();
				broadcast.setAction("com.valmelia.wsfdffghhfff.Audio302103.PlaylistManager.broadcast.PLAYLIST_SAVED");
				broadcast.addCategory(Intent.CATEGORY_DEFAULT);
				broadcast.putExtra("com.valmelia.wsfdffghhfff.PlaylistManager.extra.FILENAME", filename);
				sendBroadcast(broadcast);
			}
		}
		catch (IOException e)
		{
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	// keeps the status in memory and persists it for readStatus()
	private void setStatus(PlaylistStatus newStatus)
	{
		// The field is set first for broadcastError() and onDestroy; commit() writes synchronously
		// on the worker thread.
		status = newStatus;
		SharedPreferences prefs = getSharedPreferences("com.valmelia.wsfdffghhfff.Audio302103.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs!=null)
		{
			SharedPreferences.Editor prefsEditor = prefs.edit();
			if (prefsEditor!=null)
			{
				prefsEditor.putString("STATUS", newStatus.name());
				prefsEditor.commit();
			}
		}
	}

	/**
	 * The current status is sent as the reason; filename and id are added only when non-null, so
	 * an empty filename is still sent.
	 */
	private void broadcastError(String filename, String playlistId)
	{
		Intent broadcast = new Intent();
		broadcast.setAction("com.valmelia.wsfdffghhfff.Audio302103.PlaylistManager.broadcast.ERROR");
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra("com.valmelia.wsfdffghhfff.PlaylistManager.extra.STATUS", status.name());
		if (filename!=null)
			{ broadcast.putExtra("com.valmelia.wsfdffghhfff.PlaylistManager.extra.FILENAME", filename); }
		if (playlistId!=null)
			{ broadcast.putExtra("com.valmelia.wsfdffghhfff.PlaylistManager.extra.PLAYLIST_ID", playlistId); }
		sendBroadcast(broadcast);
	}

}
