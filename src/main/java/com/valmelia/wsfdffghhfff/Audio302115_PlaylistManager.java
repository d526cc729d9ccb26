/*
 * Runs playlist work one request at a time on the IntentService worker thread: loading a playlist
 * file with an age limit, expanding the current playlist from string-array resources, and saving a
 * playlist to a file. onHandleIntent dispatches on the intent action to loadPlaylist, the expander
 * or savePlaylist. Each step is recorded through setStatus in both the status field and
 * SharedPreferences, and each outcome is announced with a broadcast carrying the filename,
 * playlist id or status name. A loaded or expanded playlist is kept in the static currentPlaylist,
 * which later expand and save requests read. Cancel requests arrive through onStartCommand on the
 * main thread and set volatile flags that the worker checks between steps.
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

public class Audio302115_PlaylistManager extends IntentService
{
	// Intent extras:
    public static final String EXTRA_FILENAME = "com.valmelia.wsfdffghhfff.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.valmelia.wsfdffghhfff.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_PLAYLIST_ID = "com.valmelia.wsfdffghhfff.PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_FILES_RES_ID = "com.valmelia.wsfdffghhfff.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "com.valmelia.wsfdffghhfff.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.valmelia.wsfdffghhfff.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.valmelia.wsfdffghhfff.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.valmelia.wsfdffghhfff.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	public static final String EXTRA_STATUS = "com.valmelia.wsfdffghhfff.PlaylistManager.extra.STATUS";

	// Broadcast actions:
	public static final String BROADCAST_PLAYLIST_LOADED = "com.valmelia.wsfdffghhfff.Audio302115.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.valmelia.wsfdffghhfff.Audio302115.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_SAVED = "com.valmelia.wsfdffghhfff.Audio302115.PlaylistManager.broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = "com.valmelia.wsfdffghhfff.Audio302115.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_ERROR = "com.valmelia.wsfdffghhfff.Audio302115.PlaylistManager.broadcast.ERROR";

	// Service actions:
    public static final String ACTION_LOAD = "com.valmelia.wsfdffghhfff.Audio302115.PlaylistManager.action.LOAD";
    public static final String ACTION_EXPAND = "com.valmelia.wsfdffghhfff.Audio302115.PlaylistManager.action.EXPAND";
    public static final String ACTION_SAVE = "com.valmelia.wsfdffghhfff.Audio302115.PlaylistManager.action.SAVE";
    public static final String ACTION_CANCEL = "com.valmelia.wsfdffghhfff.Audio302115.PlaylistManager.action.CANCEL";

	// SharedPreferences file that holds the last status:
	static final String PREF = "com.valmelia.wsfdffghhfff.Audio302115.PlaylistManager";

	// Current playlist, shared through the static accessors:
	private static Playlist currentPlaylist;

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	static void setCurrentPlaylist(Playlist value) {
		currentPlaylist = value;
	}

    /**
     * Volatile because the worker thread assigns these while onStartCommand and onDestroy read
     * them on the main thread.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    private volatile boolean cancelled;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    public Audio302115_PlaylistManager() {
        super("Audio302115_PlaylistManager");
    }

    /**
     * Returns the playlist only when the file opens, is fresh enough and reads without error;
     * otherwise it returns null with status STALE, NOT_FOUND or ERROR_LOADING. Example:
     * maxAgeMillis 86,400,000 and a timestamp 25 hours old give an age of 90,000,000, which
     * exceeds the limit, so the result is STALE and null. A timestamp in the future gives a
     * negative age and is also STALE.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
    
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if(loader != null) {

			long currentTimeMillis = 0;

			try {

				currentTimeMillis = System.currentTimeMillis();
				loader.open(this, filename);

				// Returns null without touching the status, so it stays LOADING as set by the
				// caller, which then checks isCancelled to tell a cancel from a failure.
				if(loader.isCancelled() || loader.hasFailed()) return playlist;

				long ageMillis = 0;
				if(maxAgeMillis > 0) {
					ageMillis = currentTimeMillis - loader.timestamp;
					// lenient, zero or negative value means never stale.
					if(ageMillis < 0 || ageMillis > maxAgeMillis) {
						setStatus(PlaylistStatus.STALE);
						return null;
					}
				}

				playlist = loader.readPlaylist(this);
				setStatus(PlaylistStatus.FRESH);
		
			}
			catch(FileNotFoundException ex) {
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch(IOException ex)
			{
				ex.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
    	return playlist;
    }

	/**
	 * A null playlist or a null or empty filename is rejected with ERROR_SAVING and an error
	 * broadcast before any loader is built.
	 */
	private void savePlaylist(Playlist playlist, String filename)
	{
		if(playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		setStatus(PlaylistStatus.SAVING);
		// Replaces the loader field, so a later cancel or onDestroy acts on this saving loader and
		// not on an earlier load.
		loader = new Playlist.PlaylistLoader(playlist);

		if(loader == null) return;
		try {
			loader.save(this, filename);
			setStatus(PlaylistStatus.SAVED);
			Intent broadcastIntent = new Intent();
			broadcastIntent.setAction(Audio302115_PlaylistManager.BROADCAST_PLAYLIST_SAVED);
			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			broadcastIntent.putExtra(Audio302115_PlaylistManager.EXTRA_FILENAME, filename);
			sendBroadcast(broadcastIntent);
		}
		catch(IOException ex) {
			ex.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}
    
	// Keeps the status in memory and in SharedPreferences:
	private void setStatus(PlaylistStatus playlistStatus) {
		status = playlistStatus;
		SharedPreferences sp = getSharedPreferences(PREF, Context.MODE_PRIVATE);
		if(sp != null) {
			SharedPreferences.Editor editor = sp.edit();
			if(editor != null) {
				editor.putString("STATUS", playlistStatus.name());
				// commit writes synchronously, so the new status is stored before any broadcast
				// that follows, and receivers calling readStatus see it.
				editor.commit();
			}
		}
	}

	/**
	 * EXTRA_STATUS takes the current status field, so callers must call setStatus first for
	 * receivers to learn which failure occurred.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(Audio302115_PlaylistManager.BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(Audio302115_PlaylistManager.EXTRA_STATUS, status.name());

		if(filename != null)
			broadcastIntent.putExtra(Audio302115_PlaylistManager.EXTRA_FILENAME, filename);

		if(playlistId != null)
			broadcastIntent.putExtra(Audio302115_PlaylistManager.EXTRA_PLAYLIST_ID, playlistId);

		sendBroadcast(broadcastIntent);
	}

	/**
	 * A missing key yields UNKNOWN; a stored value is turned back into the enum with valueOf,
	 * matching the name() written by setStatus.
	 */
	static PlaylistStatus readStatus(ContextWrapper ctx) {
		PlaylistStatus sts = PlaylistStatus.UNKNOWN;
		SharedPreferences sp = ctx.getSharedPreferences(PREF, Context.MODE_PRIVATE);
		if(sp != null) {
			sts = sp.contains("STATUS")? PlaylistStatus.valueOf(sp.getString("STATUS", PlaylistStatus.UNKNOWN.name())) : PlaylistStatus.UNKNOWN;
		}
		return sts;
	}

	/**
	 * These helpers read the persisted status, so they report the last step written by any
	 * instance in the process, not just a running one.
	 */
	static boolean isExpanding(ContextWrapper ctx) {
		return readStatus(ctx) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper ctx) {
		PlaylistStatus sts = readStatus(ctx);
		return (sts == PlaylistStatus.LOADING || sts == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper ctx) {
		PlaylistStatus sts = readStatus(ctx);
		return (sts == PlaylistStatus.SAVING || sts == PlaylistStatus.EXPANDING);
	}

    @Override
    public void onCreate() {
    	super.onCreate();
    }

    @Override
    public void onDestroy() {

    	// A loader that is saving is left alone so that destroying the service does not cut off a
    	// save; a load in progress is marked CANCELLED directly.
    	if(status != PlaylistStatus.SAVING
    			&& loader != null && (loader.isRunning() || loader.isPending()))
    		loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;

    	if(expander != null && (expander.isRunning() || expander.isPending()))
    		expander.cancel();

    	super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        if (intent != null) {
        	String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {

				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// The default age limit is 24*60*60*1000 = 86,400,000 ms, one day.
				long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24*60*60*1000);
				Playlist playlist = null;
				if(filename != null && !"".equals(filename)) {
					playlist = loadPlaylist(filename, maxAgeMillis);

					// Status is now in SharedPreferences:
					if(cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
						return;
					}

					if(playlist != null) {
		
						if(playlist != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The current playlist is stored before the broadcast goes out, so
							// receivers can fetch it with getCurrentPlaylist.
							setCurrentPlaylist(playlist);
							broadcastIntent.putExtra(EXTRA_FILENAME, filename);
							sendBroadcast(broadcastIntent);
						}
					}
					else {
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Status tells receivers why: STALE, NOT_FOUND, ERROR_LOADING, or LOADING
						// when the loader had failed.
						broadcastIntent.putExtra(EXTRA_STATUS, status.name());
						broadcastIntent.putExtra(EXTRA_FILENAME, filename);
						sendBroadcast(broadcastIntent);
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
            }
            else if (ACTION_EXPAND.equals(action)) {
            	setStatus(PlaylistStatus.EXPANDING);

            	// Works on a local reference, so the source stays the same for the whole expansion
            	// even if setCurrentPlaylist is called meanwhile.
            	Playlist sourcePlaylist = currentPlaylist;
        		if(sourcePlaylist == null) {
        			setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
        			return;
        		}

            	Playlist newPlaylist = null;
            	String filename = "";
            	int filesResourceId = 0, titlesResourceId = 0, descriptionsResourceId = 0, trackTypesResourceId = 0;

            	String currentPlaylistId = sourcePlaylist.id;
            	boolean saveAfterExpanding = false;

        		filesResourceId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
        		titlesResourceId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
        		descriptionsResourceId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
        		trackTypesResourceId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
        		filename = intent.getStringExtra(EXTRA_FILENAME);
        		// A null filename passes the empty-string test, so with the flag set it reaches
        		// savePlaylist, which rejects it with ERROR_SAVING.
        		saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

            	if(cancelled) {
        			setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, sourcePlaylist.id);
        			return;
        		}
        		else {
	            	Resources resources = getResources();

	            	// technically, this should never be null:
	            	if(resources != null) {

	        			expander = new Playlist.PlaylistExpander(sourcePlaylist.id, sourcePlaylist.name);
	        			if(cancelled) {
	        				expander.cancel();
	        			}
	        			if(expander != null) {
		        			// The four arrays are read from the resource ids given in the intent
		        			// and passed to expand in this order; build returns the new playlist.
		        			String[] fileUrls = resources.getStringArray(filesResourceId);
		        			String[] titles = resources.getStringArray(titlesResourceId);
		        			String[] descriptions = resources.getStringArray(descriptionsResourceId);
		        			String[] trackTypes = resources.getStringArray(trackTypesResourceId);

		        			newPlaylist = expander.expand(fileUrls, titles, descriptions, trackTypes).build();
	        			}
	            	}
        		}

            	// Checked before the null test, so a cancelled expansion reports
            	// CANCELLED_EXPANDING rather than ERROR_EXPANDING; the broadcast carries the
            	// source playlist's id.
            	if(expander != null && expander.isCancelled()) {
        			setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, currentPlaylistId);
        			return;
    			}

        		if(newPlaylist == null) {
        			setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, currentPlaylistId);
        			return;
        		}

            	setStatus(PlaylistStatus.EXPANDED);

        		if(newPlaylist != null) {
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// The expanded playlist replaces the current one, and the broadcast carries
					// its id, not the source id.
					setCurrentPlaylist(newPlaylist);
					broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
					sendBroadcast(broadcastIntent);
            	}

            	// Runs after the EXPANDED broadcast within the same request, so the status then
            	// moves on to SAVING and ends as SAVED or ERROR_SAVING.
            	if(saveAfterExpanding) {
            		savePlaylist(newPlaylist, filename);
            	}
            }
            else if (ACTION_SAVE.equals(action)) {

        		// Marks SAVING before savePlaylist, which either sets it again or changes it to
        		// ERROR_SAVING when the current playlist or filename is missing.
        		setStatus(PlaylistStatus.SAVING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(currentPlaylist, filename);
    		}
			else if (ACTION_CANCEL.equals(action)) {
        		// Cancelling is handled in onStartCommand():
        		;
        	}
        }
    }
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startid)
	{
		// Runs on the main thread when the intent is delivered, ahead of the queued work, so a
		// cancel reaches a loader or expander the worker is still running; stopSelf then asks for
		// the service to stop.
		if(intent != null && ACTION_CANCEL.equals(intent.getAction())) {
    		cancelled = true;
    		if(loader != null) loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    		if(expander != null) expander.cancel();
    		stopSelf();
    	}
    	// The cancel intent is still handed to super, which queues it; when it reaches
    	// onHandleIntent the ACTION_CANCEL branch does nothing.
    	return super.onStartCommand(intent, flags, startid);
	}

}
