/*
 * An IntentService that loads, expands and saves a playlist on its worker thread, keeping the
 * result in a static field read by other code in the process and reporting each outcome as a
 * broadcast. Every status change is written both to a field and to a private SharedPreferences
 * file, so the static queries can answer from any ContextWrapper without a service instance. LOAD
 * reads a file and rejects it when too old, EXPAND rebuilds the current playlist from four
 * string-array resources and can chain a save, and SAVE writes the current playlist. CANCEL is
 * acted on in onStartCommand on the main thread, where it flags whichever loader or expander the
 * worker is using.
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

public class Audio302092_PlaylistManager extends IntentService
{		
	/**
	 * Shared by every service instance; null until a LOAD or EXPAND succeeds or setPlaylist is
	 * called, and SAVE reads it.
	 */
	private static Playlist currentPlaylist = null;
	
	/**
	 * Written on the worker thread and read in onDestroy on the main thread, hence volatile; its
	 * name also fills the STATUS extra of broadcasts.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile boolean cancelled = false;
	
	/**
	 * Replaced by each load, save or expand so the main thread can reach the object the worker is
	 * currently using and cancel it.
	 */
	private volatile Playlist.PlaylistLoader loader = null;
	private volatile Playlist.PlaylistExpander expander = null;
	
	static Playlist getPlaylist() { return currentPlaylist; }
		
	/**
	 * Returns UNKNOWN when the STATUS key is absent; valueOf throws IllegalArgumentException if
	 * the stored string is not a PlaylistStatus name.
	 */
	static PlaylistStatus getStatus(ContextWrapper cw) 
	{ 
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		
		SharedPreferences settings = cw.getSharedPreferences("com.valmelia.wsfdffghhfff.Audio302092.PlaylistManager", Context.MODE_PRIVATE);
		if (settings != null)
		{			
			if (settings.contains("STATUS"))
			{
				String statusName = settings.getString("STATUS", PlaylistStatus.UNKNOWN.name());
				status = PlaylistStatus.valueOf(statusName);
			}
		}			
		
		return status;
	}
	
	/**
	 * EXPANDING counts as loading here and as saving in isSaving, since an expand can end with a
	 * save.
	 */
	static boolean isLoading(ContextWrapper cw)
	{
		PlaylistStatus status = getStatus(cw);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isExpanding(ContextWrapper cw)
	{
		PlaylistStatus status = getStatus(cw);
		return (status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isSaving(ContextWrapper cw)
	{
		PlaylistStatus status = getStatus(cw);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}
	
	static void setPlaylist(Playlist playlist)
	{
		currentPlaylist = playlist;
	}
	
	/****************************************************************************
	 * Constructor															 	*
	 * Required, must not be private											*
	 ****************************************************************************/	
	public Audio302092_PlaylistManager()
	{
		super("Audio302092_PlaylistManager");
	}
	
	@Override
	public void onCreate() {
		
		super.onCreate();	
	}
	
	@Override
	public void onDestroy() {
	
		// A loader running a save is left alone so the file is finished; otherwise a pending or
		// running loader is marked cancelled, and a live expander is always cancelled.
		if (status != PlaylistStatus.SAVING)
		{
			if (loader != null)
			{
				if (loader.isPending() || loader.isRunning())
				{		
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
			}
		}
		
		if (expander != null)
		{
			if (expander.isPending() || expander.isRunning())
			{
				expander.cancel();
			}
		}
		
		super.onDestroy();
	}	
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {

		if (intent != null)
		{
			final String action = intent.getAction();
			// Checked here because onStartCommand runs on the main thread as soon as the intent
			// arrives, while onHandleIntent would only see it after the current job ends.
			if ("com.valmelia.wsfdffghhfff.Audio302092.PlaylistManager.action.CANCEL".equals(action)) 
			{
				cancelled = true;
			
				if (loader != null)
				{	
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;			
				}

				if (expander != null)
				{
					expander.cancel();
				}				
				stopSelf();				
			}
		}
		
		// The superclass still queues the intent, CANCEL included; onHandleIntent then ignores
		// CANCEL.
		return super.onStartCommand(intent, flags, startId);
	}
	
	
	@Override
	protected void onHandleIntent(Intent intent) {

		if (intent != null) {
			final String action = intent.getAction();			
			
			if ("com.valmelia.wsfdffghhfff.Audio302092.PlaylistManager.action.LOAD".equals(action)) {

				setStatus(PlaylistStatus.LOADING);
				
				final String filename = intent.getStringExtra("com.valmelia.wsfdffghhfff.PlaylistManager.extra.FILENAME");
				// The default of 86400000 ms is 24 × 60 × 60 × 1000, one day.
				final long maxAgeMillis = intent.getLongExtra("com.valmelia.wsfdffghhfff.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
				
				Playlist playlist = null;
				// A null or empty filename fails at once with ERROR_LOADING and no loader is
				// created.
				if (filename != null && !"".equals(filename))
				{					
					playlist = loadPlaylist(filename, maxAgeMillis);
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);	
					return;
				}

				// Cancellation outranks a result: even a loaded playlist is then dropped and
				// currentPlaylist is left unchanged.
				if (cancelled
					|| (loader != null && loader.isCancelled()) 
					|| (expander != null && expander.isCancelled())) {
					
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);	
					return;
				}
				else if (playlist != null)
				{						
					if (playlist != null)
					{						
						Intent broadcastIntent = new Intent();		
						broadcastIntent.setAction("com.valmelia.wsfdffghhfff.Audio302092.PlaylistManager.broadcast.PLAYLIST_LOADED");
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

						currentPlaylist = playlist;						
						broadcastIntent.putExtra("com.valmelia.wsfdffghhfff.PlaylistManager.extra.FILENAME", filename);						
						sendBroadcast(broadcastIntent);
					}
				}
				else
				{
					// The STATUS extra tells receivers why nothing loaded: STALE, NOT_FOUND,
					// ERROR_LOADING, or LOADING when open reported failure without throwing.
					Intent broadcastIntent = new Intent();		
					broadcastIntent.setAction("com.valmelia.wsfdffghhfff.Audio302092.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					
					broadcastIntent.putExtra("com.valmelia.wsfdffghhfff.PlaylistManager.extra.STATUS", status.name());
					broadcastIntent.putExtra("com.valmelia.wsfdffghhfff.PlaylistManager.extra.FILENAME", filename);					
					sendBroadcast(broadcastIntent);
				}
			
			// Expand the current playlist from the given resource arrays
			} else if ("com.valmelia.wsfdffghhfff.Audio302092.PlaylistManager.action.EXPAND".equals(action))  {
			
				setStatus(PlaylistStatus.EXPANDING);
				
				Playlist playlist = null;
				String playlistId = null;
				int filesResId = 0;
				int titlesResId = 0;
				int descriptionsResId = 0;
				int typesResId = 0;				
				Resources res = null;									
				// Expansion needs an existing playlist; without one the code falls through to
				// ERROR_EXPANDING with a null playlist id.
				final Playlist oldPlaylist = currentPlaylist;				
				if (oldPlaylist != null)
				{
					playlistId = oldPlaylist.id;
					// Each of the four ids is passed to getStringArray, so all must name
					// string-array resources.
					filesResId = intent.getIntExtra("com.valmelia.wsfdffghhfff.PlaylistManager.extra.FILES_RES_ID", 0);
					titlesResId = intent.getIntExtra("com.valmelia.wsfdffghhfff.PlaylistManager.extra.TITLES_RES_ID", 0);
					descriptionsResId = intent.getIntExtra("com.valmelia.wsfdffghhfff.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					typesResId = intent.getIntExtra("com.valmelia.wsfdffghhfff.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					final String filename = intent.getStringExtra("com.valmelia.wsfdffghhfff.PlaylistManager.extra.FILENAME");
					// A null filename passes this test because "".equals(null) is false;
					// savePlaylist then rejects it and broadcasts ERROR_SAVING.
					final boolean shouldSave =  
						(!"".equals(filename) 
						&& intent.getBooleanExtra("com.valmelia.wsfdffghhfff.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));
					
					if (cancelled) {					
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, oldPlaylist.id);
						return;					
					}
					
					if (oldPlaylist != null)
					{
						res = getResources();
					
						if (res != null)
						{
							// The expander takes the old id and name so the rebuilt playlist keeps
							// them; a CANCEL that arrived after the check above cancels it
							// immediately.
							expander = new Playlist.PlaylistExpander(oldPlaylist.id, oldPlaylist.name);
							if (cancelled) {
								expander.cancel();
							}
							if (expander != null)
							{
								String[] files = res.getStringArray(filesResId);
								String[] titles = res.getStringArray(titlesResId);
								String[] descriptions = res.getStringArray(descriptionsResId);
								String[] types = res.getStringArray(typesResId);
								
								// expand returns an object whose build() yields the new playlist.
								playlist = expander.expand(files,  titles,  descriptions,  types).build(); // Returns playlist
							}
						}
					}
						
					if(expander != null)
					{
						// A cancel during expand discards the rebuilt playlist and keeps the old
						// one current.
						if(expander.isCancelled())
						{
							setStatus(PlaylistStatus.CANCELLED_EXPANDING);					
							broadcastError(null, playlistId);
							return;						
						}
					}						

					if (playlist != null)
					{
						setStatus(PlaylistStatus.EXPANDED);
						
						if (playlist != null)
						{						
							Intent broadcastIntent = new Intent();		
							broadcastIntent.setAction("com.valmelia.wsfdffghhfff.Audio302092.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

							// Status stays EXPANDED until the optional save sets SAVING and then
							// SAVED or ERROR_SAVING.
							currentPlaylist = playlist;							
							broadcastIntent.putExtra("com.valmelia.wsfdffghhfff.PlaylistManager.extra.PLAYLIST_ID", playlist.id);	
							sendBroadcast(broadcastIntent);						
						}
						
						if (shouldSave)
						{
							savePlaylist(playlist, filename);
						}
						
						return;	
					}
				}
				
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, playlistId);				
			
			// Save the current playlist
			} else if ("com.valmelia.wsfdffghhfff.Audio302092.PlaylistManager.action.SAVE".equals(action)) {
				
				// savePlaylist handles a null currentPlaylist or filename by broadcasting
				// ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				
				Playlist playlist = currentPlaylist;
				final String filename = intent.getStringExtra("com.valmelia.wsfdffghhfff.PlaylistManager.extra.FILENAME");
				savePlaylist(playlist, filename);
			} 	
			else if ("com.valmelia.wsfdffghhfff.Audio302092.PlaylistManager.action.CANCEL".equals(action)) 
			{
				// Handled in onStartCommand
			}
		}
	}
	
	/**
	 * Load a playlist from a file
	 * @param filename The file to load from
	 * @param maxAgeMillis The max age for the file or 0 for no limit
	 * @return The playlist, or null if it could not be loaded or is too old
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) 
	{
		Playlist playlist = null;
		
		// Stored in the field so CANCEL and onDestroy can mark it cancelled while open or
		// readPlaylist runs.
		loader = new Playlist.PlaylistLoader();
		if (loader != null)
		{			
			try
			{	
				final long loadTimeMillis = System.currentTimeMillis();

				loader.open(this, filename);
				if (!loader.isCancelled() && !loader.hasFailed())
				{					
					// Example: with maxAgeMillis 86400000 and a timestamp 90000000 ms before
					// loadTimeMillis, the age exceeds the limit and the file is STALE; a timestamp
					// after loadTimeMillis gives a negative age and is also STALE, and
					// maxAgeMillis of 0 or less skips the check.
					final long ageMillis = loadTimeMillis - loader.timestamp;					
					if (maxAgeMillis > 0L && (ageMillis < 0L || ageMillis > maxAgeMillis))
					{
						setStatus(PlaylistStatus.STALE);
						playlist = null;
					}
					else
					{
						// FRESH is set only after readPlaylist returns; if it throws, the
						// IOException branch sets ERROR_LOADING instead.
						playlist = loader.readPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					}
				}
				
			} catch (FileNotFoundException e) {
			
				// FileNotFoundException extends IOException, so it must be caught first to report
				// NOT_FOUND rather than ERROR_LOADING.
				setStatus(PlaylistStatus.NOT_FOUND);			
			} catch (IOException e) {

				e.printStackTrace();
				
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return playlist;
	}
	
	/**
	 * Save a playlist to a file
	 * @param playlist The playlist to save
	 * @param filename The file to save to
	 */
	private void savePlaylist(Playlist playlist, String filename)
	{
		if (playlist != null && filename != null && !"".equals(filename)) 
		{								
			setStatus(PlaylistStatus.SAVING);;

			// The loader field now wraps the playlist for writing; because status is SAVING,
			// onDestroy will not cancel it.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null)
			{
				try 
				{
					loader.save(this, filename);
					
					setStatus(PlaylistStatus.SAVED);

					Intent broadcastIntent = new Intent();		
					broadcastIntent.setAction("com.valmelia.wsfdffghhfff.Audio302092.PlaylistManager.broadcast.PLAYLIST_SAVED");
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra("com.valmelia.wsfdffghhfff.PlaylistManager.extra.FILENAME", filename);	
					sendBroadcast(broadcastIntent);	
					
					return; 
				}
				catch (IOException e) 
				{
					e.printStackTrace();
				}
			}
		} 
		// Reached on a rejected argument or a failed write; only a successful save returns early
		// above.
		setStatus(PlaylistStatus.ERROR_SAVING);	
		broadcastError(filename, null);
	}
	
	private void setStatus(PlaylistStatus status)
	{
		// commit writes synchronously, so getStatus from another thread sees the new value once
		// this returns.
		this.status = status;		
		
		SharedPreferences settings = getSharedPreferences("com.valmelia.wsfdffghhfff.Audio302092.PlaylistManager", Context.MODE_PRIVATE);
		if (settings != null)
		{			
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null)
			{
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}			
	}
	
	private void broadcastError(String filename, String playlistId)
	{
		Intent broadcastIntent = new Intent();		
		broadcastIntent.setAction("com.valmelia.wsfdffghhfff.Audio302092.PlaylistManager.broadcast.ERROR");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

		// The STATUS extra is taken from the field, so callers set the status before calling;
		// filename and id are added only when non-null.
		broadcastIntent.putExtra("com.valmelia.wsfdffghhfff.PlaylistManager.extra.STATUS", status.name());
		if (filename != null)
		{
			broadcastIntent.putExtra("com.valmelia.wsfdffghhfff.PlaylistManager.extra.FILENAME", filename);		
		}
		if (playlistId != null)
		{
			broadcastIntent.putExtra("com.valmelia.wsfdffghhfff.PlaylistManager.extra.PLAYLIST_ID", playlistId);	
		}
		sendBroadcast(broadcastIntent);
	}
}
