/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and keeps the result in a static current playlist that other code reads and replaces through the
 * static accessors. Each step records a status in the volatile field and in private shared
 * preferences under "STATUS", which the static helpers read back from any ContextWrapper. Outcomes
 * go out as broadcasts carrying the filename, the playlist id or the status name. A cancel request
 * is handled in onStartCommand on the main thread, where it sets a flag and marks any current
 * loader or expander cancelled while the worker may still be busy.
 */
package com.valmelia.wsfdffghhfff;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio302049_PlaylistManager extends IntentService 
{
	/**
	 * Last status passed to saveStatus; broadcastError copies its name and onDestroy reads it to
	 * decide whether to cancel the loader.
	 */
	private volatile PlaylistStatus status;
	/**
	 * Volatile because the worker thread assigns it while onStartCommand and onDestroy read it and
	 * mark it cancelled from the main thread.
	 */
	private volatile Playlist.PlaylistLoader loader;
	/**
	 * Once a cancel request sets this, it stays set for this instance, so later load and expand
	 * requests handled by it end as cancelled.
	 */
	private volatile boolean cancelled;
	private volatile Playlist.PlaylistExpander expander;

	/**
	 * Replaced only after a successful load or expand, or through setCurrentPlaylist; expand and
	 * save both start from it.
	 */
	private static Playlist currentPlaylist = null;

	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist playlist)
	{
		currentPlaylist = playlist;
	}

	/**
	 * Returns null when the file is missing, unreadable, stale, cancelled or failed, with the
	 * status naming the first three; after a cancel or failure no status is saved here, so the
	 * caller's LOADING stays.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMilliseconds)
	{
		Playlist playlist = null;

		if( null != (loader = new Playlist.PlaylistLoader()) )
		{
			try
			{
				long now = System.currentTimeMillis();
				
				loader.open(Audio302049_PlaylistManager.this, filename);
				
				if( !loader.isCancelled() && !loader.hasFailed() )
				{
					long age = (now - loader.timestamp);
					// maxAge 0 or less turns the age check off; with the default 86400000, a
					// timestamp 90000000 ms old, or any timestamp in the future (negative age), is
					// STALE.
					if( (maxAgeMilliseconds > 0) && ( (age < 0) || (age > maxAgeMilliseconds) ) )			
					{
						saveStatus(PlaylistStatus.STALE);
					}
					else 
					{
						playlist = loader.readPlaylist(Audio302049_PlaylistManager.this);
						
						saveStatus(PlaylistStatus.FRESH);
					}
				}
			}
			catch (FileNotFoundException e) 
			{
				saveStatus(PlaylistStatus.NOT_FOUND);
			} 
			catch (IOException ioe)
			{
				ioe.printStackTrace();
				saveStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return playlist;
	}

	
	/**
	 * A null playlist or a null or empty filename fails at once with an error broadcast carrying
	 * only the filename.
	 */
	private void savePlaylist(Playlist playlist, String filename)
	{
		if( (null == playlist) || (null == filename) || "".equals(filename) )
		{
			saveStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
		else
		{
			saveStatus(PlaylistStatus.SAVING);
			// Replaces any load-time loader; onDestroy leaves it alone while the status is SAVING.
			loader = new Playlist.PlaylistLoader(playlist);
			if( null != loader )
			{
				try 
				{
					loader.save(Audio302049_PlaylistManager.this, filename);
					saveStatus(PlaylistStatus.SAVED);
					
					Intent intent = new Intent();
					intent.setAction(BROADCAST_PLAYLIST_SAVED);
					intent.addCategory(Intent.CATEGORY_DEFAULT);
					intent.putExtra(EXTRA_FILENAME, filename);
					sendBroadcast(intent);					
				} 
				catch (IOException e) 
				{
					e.printStackTrace();
					saveStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}
			}
		}
	}

	/**
	 * commit writes synchronously, so getStoredStatus in another component sees this value before
	 * any broadcast that follows.
	 */
	private void saveStatus(PlaylistStatus s)
	{
		status = s;
		
		SharedPreferences sp = getSharedPreferences("com.valmelia.wsfdffghhfff.Audio302049.PlaylistManager", MODE_PRIVATE);
		if( null != sp )
		{
			SharedPreferences.Editor e = sp.edit();
			if( null != e )
			{
				e.putString("STATUS", s.name());
				e.commit();
			}
		}
	}
	
	
	/**
	 * Sends the status field's name, so callers must save the failure status first, as each one in
	 * this class does.
	 */
	private void broadcastError(String filename, String id)
	{
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if( null != filename )
			intent.putExtra(EXTRA_FILENAME, filename);
		if( null != id )
			intent.putExtra(EXTRA_PLAYLIST_ID, id);
		sendBroadcast(intent);								
	}
	
	static boolean isExpanding(ContextWrapper cw)
	{
		return (getStoredStatus(cw) == PlaylistStatus.EXPANDING);
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper cw)
	{
		PlaylistStatus status = getStoredStatus(cw);
		return ( (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING) );
	}

	static boolean isSavingOrExpanding(ContextWrapper cw)
	{
		PlaylistStatus status = getStoredStatus(cw);
		return ( (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING) );
	}
	
	/**
	 * UNKNOWN when nothing is stored yet; Enum.valueOf throws IllegalArgumentException for a
	 * stored string that names no constant.
	 */
	static PlaylistStatus getStoredStatus(ContextWrapper cw)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		
		SharedPreferences sp = cw.getSharedPreferences("com.valmelia.wsfdffghhfff.Audio302049.PlaylistManager", MODE_PRIVATE);
		if( (null != sp) && sp.contains("STATUS") )
			status = PlaylistStatus.valueOf(sp.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		
		return status;		 
	}

	public Audio302049_PlaylistManager() 
	{
		// The name is given to the worker thread that runs onHandleIntent.
		super("Audio302049_PlaylistManager");
		status = PlaylistStatus.UNKNOWN;
		//  IntentService	 will deliver all incoming intents and process them on a single thread. 
	}


	@Override
	public void onCreate() 
	{
		super.onCreate();
	}

	@Override
	public void onDestroy() 
	{
		// A save in progress is never marked cancelled here; a pending or running expander is
		// cancelled regardless of status.
		if (status != PlaylistStatus.SAVING)
		{
			if ((loader != null) && (loader.isPending() || loader.isRunning()))
			{
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}

		if (expander != null && (expander.isPending() || expander.isRunning()))
		{
			expander.cancel();
		}
		
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) 
	{
		if( null == intent )
			return;
		
		String action = intent.getAction();
		if( ACTION_LOAD.equals(action) )
		{
			saveStatus(PlaylistStatus.LOADING);

			String filename = intent.getStringExtra(EXTRA_FILENAME);
			// Default maximum age is 86400000 ms, one day.
			long maxAgeMilliseconds = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECONDS, 86400000L);
			
			if( (null != filename) && !"".equals(filename) )
			{
				Playlist playlist = loadPlaylist(filename, maxAgeMilliseconds);
		
				// && binds tighter than ||, so each null check guards only its own isCancelled
				// call; an expander left from an earlier expand request is checked too.
				if ((cancelled) || (null != loader) && (loader.isCancelled()) || (null != expander) && (expander.isCancelled()) )
				{
					saveStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
				}
				else if( null != playlist )
				{
					if( null != playlist )
					{
						Intent broadcast = new Intent();
						broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						currentPlaylist = playlist;
						broadcast.putExtra(EXTRA_FILENAME, filename);    
						sendBroadcast(broadcast);
					}
				} 
				else
				{
					// The status sent is STALE, NOT_FOUND or ERROR_LOADING, or still LOADING when
					// the loader failed without throwing.
					Intent broadcast = new Intent();
					broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					broadcast.putExtra(EXTRA_STATUS, status.name());
					broadcast.putExtra(EXTRA_FILENAME, filename);    
					sendBroadcast(broadcast);
				}
			}
			else
			{
				saveStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
			}
		}
		else if( ACTION_EXPAND.equals(action) )
		{
			// Works on the current playlist; missing resource id extras default to 0.
			saveStatus(PlaylistStatus.EXPANDING);

			String id = null;
			
			Playlist playlist = currentPlaylist;
			if( null != playlist )
			{
				id = playlist.id;
				
				int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// "".equals(null) is false, so a null filename with the flag set still asks for a
				// save, and savePlaylist then reports ERROR_SAVING.
				boolean save = ( ("".equals(filename) ? false : true) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false) );
        
				if( cancelled )
				{
					playlist = null;
					saveStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, id);
					return;
				}
				else if( null == playlist )
				{
					playlist = null;
				}
				else
				{
					// get resources
					Resources r = getResources();
					if( null == r )
					{
						playlist = null;
					}
					else
					{
						expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
						// Rechecked after the expander exists, so a cancel that arrived after the
						// earlier check still reaches it.
						if( cancelled )
							expander.cancel();
	
						if( null == expander )
						{
							playlist = null;
						}
						else 
						{
							// Each id must name a string array resource; the four arrays are
							// handed to the expander together.
							String [] files = r.getStringArray(filesResId);
							String [] titles = r.getStringArray(titlesResId);
							String [] descriptions = r.getStringArray(descriptionsResId);
							String [] trackTypes = r.getStringArray(trackTypesResId);
							
							expander.description = playlist.description;
						
							playlist = expander.expand(files, titles, descriptions, trackTypes).build();
						}
					}
				}
				
				// Checked before success, so an expand cancelled while running reports
				// CANCELLED_EXPANDING even when build returned a playlist.
				if (expander != null && expander.isCancelled()) // the expander was cancelled while running, stop
				{
					saveStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, id);
				}
				else if( null != playlist )
				{
					// The expanded broadcast goes out before any save, so its status then moves on
					// to SAVING and SAVED or ERROR_SAVING.
					saveStatus(PlaylistStatus.EXPANDED);
					if( null != playlist )
					{
						Intent broadcast = new Intent();
						broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						currentPlaylist = playlist;
						broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						sendBroadcast(broadcast);
						
						if( save )  
							savePlaylist(playlist, filename);
					}
				}
				else
				{
					saveStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, id);
				}
			}
			else
			{
				// No current playlist, so the error carries neither filename nor id.
				saveStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
			}
		}
		else if( ACTION_SAVE.equals(action) )
		{
			// savePlaylist saves SAVING again on success, or ERROR_SAVING when no current playlist
			// exists.
			saveStatus(PlaylistStatus.SAVING);

			String filename = intent.getStringExtra(EXTRA_FILENAME);
			savePlaylist(currentPlaylist, filename);
		}
		else if( ACTION_CANCEL.equals(action) )
		{
			// cancelling is handled in onStartCommand()
		}
	}

	/**
	 * Runs on the main thread when the intent arrives, before it is queued for the worker, which
	 * lets a cancel reach a load or expand still running.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) 
	{
		if( null != intent )
		{
			String action = intent.getAction();
			if( ACTION_CANCEL.equals(action) )
			{
				cancelled = true;
			
				if( null != loader )
				{
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if( null != expander )
					expander.cancel();
				stopSelf();
			}
		}
		// The cancel intent is still queued; its branch in onHandleIntent does nothing.
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Action names of the outcome broadcasts; the saved and error ones are private, the others
	 * package-visible.
	 */
	static final String BROADCAST_PLAYLIST_LOADED = "com.valmelia.wsfdffghhfff.Audio302049.PlaylistManager.broadcast.PLAYLIST_LOADED";
	static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.valmelia.wsfdffghhfff.Audio302049.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	static final String BROADCAST_PLAYLIST_EXPANDED = "com.valmelia.wsfdffghhfff.Audio302049.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = "com.valmelia.wsfdffghhfff.Audio302049.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR = "com.valmelia.wsfdffghhfff.Audio302049.PlaylistManager.broadcast.ERROR";
	  
    public static final String ACTION_LOAD = "com.valmelia.wsfdffghhfff.Audio302049.PlaylistManager.action.LOAD";
	public static final String ACTION_EXPAND = "com.valmelia.wsfdffghhfff.Audio302049.PlaylistManager.action.EXPAND";
	public static final String ACTION_SAVE = "com.valmelia.wsfdffghhfff.Audio302049.PlaylistManager.action.SAVE";
    public static final String ACTION_CANCEL = "com.valmelia.wsfdffghhfff.Audio302049.PlaylistManager.action.CANCEL";

	/**
	 * Long extra in milliseconds read by the load action.
	 */
	public static final String EXTRA_MAX_AGE_MILLISECONDS = "com.valmelia.wsfdffghhfff.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_STATUS = "com.valmelia.wsfdffghhfff.PlaylistManager.extra.STATUS";
    public static final String EXTRA_FILENAME = "com.valmelia.wsfdffghhfff.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_FILES_RES_ID = "com.valmelia.wsfdffghhfff.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = "com.valmelia.wsfdffghhfff.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.valmelia.wsfdffghhfff.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.valmelia.wsfdffghhfff.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_PLAYLIST_ID = "com.valmelia.wsfdffghhfff.PlaylistManager.extra.PLAYLIST_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.valmelia.wsfdffghhfff.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
}
