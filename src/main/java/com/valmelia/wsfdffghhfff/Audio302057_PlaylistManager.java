/*
 * Runs load, expand, save and cancel requests for a playlist as an IntentService, keeping the
 * result in a static playlist shared by all instances and reporting each outcome by broadcast. The
 * worker thread handles one queued intent at a time in onHandleIntent, while a cancel is acted on
 * at once in onStartCommand on the main thread by setting a flag and cancelling the current loader
 * or expander. Loading opens a file, rejects it as stale past a maximum age, then reads it.
 * Expanding builds a new playlist from the loaded one plus four string-array resources and can
 * save it straight away. Each step records its status in a field and in private shared
 * preferences, which the static helpers read.
 */
package com.valmelia.wsfdffghhfff;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio302057_PlaylistManager extends IntentService
{
	/**
	 * Last status passed to setStatus; broadcastError and onDestroy read it, and getSavedStatus
	 * reads the copy kept in preferences.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	/**
	 * Volatile because the worker thread assigns these while onStartCommand and onDestroy read
	 * them on the main thread to cancel work in progress.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;

	/**
	 * Set only by a cancel request on the main thread and polled by the worker between steps.
	 */
	private volatile boolean cancelled;
	
	/**
	 * Static, so a playlist loaded by one service instance is the one a later expand or save
	 * request works on.
	 */
	private static Playlist loadedPlaylist;

	static Playlist getLoadedPlaylist()
	{
		return loadedPlaylist;
	}
	
	/**
	 * Returns UNKNOWN when no status was ever stored; a stored name is turned back into the enum
	 * with valueOf, which throws IllegalArgumentException for a name that is not a constant.
	 */
	static PlaylistStatus getSavedStatus(ContextWrapper ctxWrapper)
	{
		PlaylistStatus savedStatus = PlaylistStatus.UNKNOWN;		
		SharedPreferences settings = ctxWrapper.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (settings != null)
		{
			if (settings.contains(PREFS_STATUS)) savedStatus = PlaylistStatus.valueOf(settings.getString(PREFS_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return savedStatus;
	}

	static void setLoadedPlaylist(Playlist playlist)
	{
		loadedPlaylist = playlist;
	}
	
	public Audio302057_PlaylistManager()
	{
		// IntentService uses this name for its worker thread.
		super("Audio302057_PlaylistManager");
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
	}

	@Override
	public void onDestroy()
	{
		// A loader is not marked cancelled while the status is SAVING, so a save in progress is
		// left to run; an expander is cancelled either way.
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning()))
		{
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (expander != null && (expander.isPending() || expander.isRunning()))
		{
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// Runs on the main thread before the intent is queued, so a cancel can stop the request
		// the worker is busy with instead of waiting behind it.
		if (intent != null)
		{
			String action = intent.getAction();
			if (ACTION_CANCEL.equals(action))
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
		// The cancel intent is still passed on and queued; onHandleIntent later ignores it.
		return super.onStartCommand(intent,flags,startId);
	}
	
	@Override
	protected void onHandleIntent(Intent intent)
	{
		Playlist list = null;
		String playlistId = null;

		if (intent != null)
		{
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action))
			{
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// The default maximum age is 1000 × 60 × 60 × 24 = 86,400,000 ms, one day.
				long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
				// A null or empty filename skips loading and is reported as ERROR_LOADING.
				if (filename != null && !"".equals(filename))
				{
					list = loadPlaylist(filename, maxAgeMillis);
					// Checked before the null test, so a cancelled load reports CANCELLED_LOADING
					// even if a playlist was read.
					if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled()))
					{
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
						return;
					}
					if (list != null)
					{
						if (list != null)
						{
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The shared playlist is set before the broadcast so receivers can
							// fetch it with getLoadedPlaylist.
							loadedPlaylist = list;
							broadcastIntent.putExtra(EXTRA_FILENAME, filename);
							sendBroadcast(broadcastIntent);
						}
					}
					else
					{
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// The status here is whatever loadPlaylist left, such as STALE, NOT_FOUND
						// or ERROR_LOADING.
						broadcastIntent.putExtra(EXTRA_STATUS, status.name());
						broadcastIntent.putExtra(EXTRA_FILENAME, filename);
						sendBroadcast(broadcastIntent);
					}
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			}
			else if (ACTION_EXPAND.equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);
				// Kept in a local so a later change to the static field cannot swap the playlist
				// during expansion.
				Playlist current = loadedPlaylist;
				if (current != null)
				{
					playlistId = current.id;
					// All four resource ids are needed; a missing extra reads as 0, which
					// getStringArray rejects with Resources.NotFoundException.
					int trackFilesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int trackTitlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int trackDescriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					// An empty filename turns off saving here; a null filename passes this test
					// and is then refused by savePlaylist as ERROR_SAVING.
					boolean saveAfterExpanding = (!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, DEFAULT_SAVE_AFTER_EXPANDING));

					if (cancelled)
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, current.id);
						list = null;
						return;
					}
					else if (current != null)
					{
						Resources res = getResources();
						if (res != null)
						{
							// The expander is stored in the field before it runs so onStartCommand
							// can cancel it mid-expansion; the next check catches a cancel that
							// arrived before it was stored.
							expander = new Playlist.PlaylistExpander(current.id, current.name);
							if (cancelled)
							{
								expander.cancel();
							}
							if (expander != null)
							{
								String[] trackFiles = res.getStringArray(trackFilesResId);
								String[] trackTitles = res.getStringArray(trackTitlesResId);
								String[] trackDescriptions = res.getStringArray(trackDescriptionsResId);
								String[] trackTypes = res.getStringArray(trackTypesResId);
								// The expanded playlist keeps the description, author and category
								// of the loaded one.
								expander.description = current.description;
								expander.author = current.author;
								expander.category = current.category;
								list = expander.expand(trackFiles, trackTitles, trackDescriptions, trackTypes).build();
							}
						}
					}
					
					// Cancellation wins over a result, so a list built after a cancel is neither
					// broadcast nor saved.
					if (expander != null && expander.isCancelled())
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					}
					else if (list != null)
					{
						setStatus(PlaylistStatus.EXPANDED);
						if (list != null)
						{
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The expanded playlist replaces the loaded one for later expand and
							// save requests.
							loadedPlaylist = list;
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, list.id);
							sendBroadcast(broadcastIntent);
						}
						
						// Save right away
						if (saveAfterExpanding)
						{
							savePlaylist(list, filename);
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
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if (ACTION_SAVE.equals(action))
			{
				setStatus(PlaylistStatus.SAVING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Saves whatever is in the shared playlist; with none loaded, savePlaylist reports
				// ERROR_SAVING.
				savePlaylist(loadedPlaylist, filename);
			}
			else if (ACTION_CANCEL.equals(action))
			{
				// Cancellation is handled in onStartCommand()
			}
		}
	}
	
	/**
	 * Returns null after a cancel, a failed open, a stale file or an I/O error, leaving the reason
	 * in status. Example: with a one-day limit and a file stamped 25 hours ago, fileAge is
	 * 90,000,000 ms, which exceeds 86,400,000, so the status becomes STALE.
	 */
	private final Playlist loadPlaylist(String loadPath, long maxAgeMillis)
	{
		Playlist list = null;
		String filename = loadPath;
		// Stored in the field so a cancel from the main thread can reach it.
		loader = new Playlist.PlaylistLoader();
		PlaylistStatus errorStatus = PlaylistStatus.UNKNOWN;
		if (loader != null)
		{
			try
			{
				long now = System.currentTimeMillis();
				loader.open(this, filename);
				// Returns without changing status, which stays LOADING; the caller's cancel check
				// tells a cancel apart from a failure.
				if (loader.isCancelled() || loader.hasFailed()) return list;
				long fileAge = now - loader.timestamp;
				// A maximum age of zero or less turns the age check off; a timestamp later than
				// now gives a negative age and also counts as stale.
				if (maxAgeMillis > 0L && (fileAge < 0L || fileAge > maxAgeMillis))
				{
					setStatus(PlaylistStatus.STALE);
					return list;
				}
				list = loader.readPlaylist(this);
				setStatus(PlaylistStatus.FRESH);
				return list;
			}
			catch (final FileNotFoundException e)
			{
				errorStatus = PlaylistStatus.NOT_FOUND;
			}
			catch (IOException e)
			{
				e.printStackTrace();
				errorStatus = PlaylistStatus.ERROR_LOADING;
			}
			setStatus(errorStatus);
		}
		return list;		
	}
	
	/**
	 * Any fault (null list, null or empty path, or an IOException from the write) falls through to
	 * ERROR_SAVING and an error broadcast carrying the path.
	 */
	private final void savePlaylist(Playlist list, String savePath)
	{
		if (list != null && savePath != null && !"".equals(savePath))
		{
			setStatus(PlaylistStatus.SAVING);
			// Replaces the field so onDestroy sees this loader, which it leaves running while the
			// status is SAVING.
			loader = new Playlist.PlaylistLoader(list);
			if (loader != null)
			{
				try
				{
					loader.save(this, savePath);
					setStatus(PlaylistStatus.SAVED);
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra(EXTRA_FILENAME, savePath);
					sendBroadcast(broadcastIntent);
					return;
				}
				catch (IOException e)
				{
					e.printStackTrace();
				}
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(savePath, null);
	}
	
	/**
	 * commit writes synchronously, so the static status helpers see the new value at once; this
	 * runs on the worker thread.
	 */
	private final void setStatus(PlaylistStatus status)
	{
		this.status = status;
		SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (settings != null)
		{
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null)
			{
				editor.putString(PREFS_STATUS, status.name());
				editor.commit();
			}
		}
	}
	
	/**
	 * The status put in the broadcast is the current field, so setStatus must be called before
	 * this.
	 */
	private final void broadcastError(String filename, String playlistId)
	{
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
		{
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null)
		{
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		sendBroadcast(broadcastIntent);
	}
	
	/**
	 * These helpers read the stored status instead of the field, so callers need only a
	 * ContextWrapper and no service instance.
	 */
	static boolean isExpanding(ContextWrapper ctxWrapper)
	{
		return (getSavedStatus(ctxWrapper) == PlaylistStatus.EXPANDING);
	}

	static boolean isLoadingOrExpanding(ContextWrapper ctxWrapper)
	{
		PlaylistStatus savedStatus = getSavedStatus(ctxWrapper);
		return (savedStatus == PlaylistStatus.LOADING || savedStatus == PlaylistStatus.EXPANDING);
	}
	
	static boolean isSavingOrExpanding(ContextWrapper ctxWrapper)
	{
		PlaylistStatus savedStatus = getSavedStatus(ctxWrapper);
		return (savedStatus == PlaylistStatus.SAVING || savedStatus == PlaylistStatus.EXPANDING);
	}

	/**
	 * One preferences file, named here, holds the status written by setStatus and read by
	 * getSavedStatus.
	 */
	private static final String PREFS_NAME = "com.valmelia.wsfdffghhfff.Audio302057.PlaylistManager";
	
	private static final String PREFS_STATUS = "STATUS";

	private static final String ACTION_LOAD = "com.valmelia.wsfdffghhfff.Audio302057.PlaylistManager.action.LOAD";

	private static final String ACTION_EXPAND = "com.valmelia.wsfdffghhfff.Audio302057.PlaylistManager.action.EXPAND";

	private static final String ACTION_SAVE = "com.valmelia.wsfdffghhfff.Audio302057.PlaylistManager.action.SAVE";
	
	private static final String ACTION_CANCEL = "com.valmelia.wsfdffghhfff.Audio302057.PlaylistManager.action.CANCEL";

	private static final String BROADCAST_PLAYLIST_LOADED = "com.valmelia.wsfdffghhfff.Audio302057.PlaylistManager.broadcast.PLAYLIST_LOADED";

	private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.valmelia.wsfdffghhfff.Audio302057.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";

	private static final String BROADCAST_PLAYLIST_EXPANDED = "com.valmelia.wsfdffghhfff.Audio302057.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

	private static final String BROADCAST_PLAYLIST_SAVED = "com.valmelia.wsfdffghhfff.Audio302057.PlaylistManager.broadcast.PLAYLIST_SAVED";

	private static final String BROADCAST_ERROR = "com.valmelia.wsfdffghhfff.Audio302057.PlaylistManager.broadcast.ERROR";

	private static final String EXTRA_FILENAME = "com.valmelia.wsfdffghhfff.PlaylistManager.extra.FILENAME";
	
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.valmelia.wsfdffghhfff.PlaylistManager.extra.MAX_AGE_MILLISECS";

	private static final String EXTRA_FILES_RES_ID = "com.valmelia.wsfdffghhfff.PlaylistManager.extra.FILES_RES_ID";
	
	private static final String EXTRA_TITLES_RES_ID = "com.valmelia.wsfdffghhfff.PlaylistManager.extra.TITLES_RES_ID";

	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.valmelia.wsfdffghhfff.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.valmelia.wsfdffghhfff.PlaylistManager.extra.TRACK_TYPES_RES_ID";

	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.valmelia.wsfdffghhfff.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	private static final String EXTRA_STATUS = "com.valmelia.wsfdffghhfff.PlaylistManager.extra.STATUS";
	
	private static final String EXTRA_PLAYLIST_ID = "com.valmelia.wsfdffghhfff.PlaylistManager.extra.PLAYLIST_ID";
	
	private static final long DEFAULT_MAX_AGE_MILLISECS = 1000L * 60L * 60L * 24L;

	private static final boolean DEFAULT_SAVE_AFTER_EXPANDING = false;
}
