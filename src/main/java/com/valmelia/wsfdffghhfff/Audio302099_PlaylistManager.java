/*
 * Runs playlist jobs on the IntentService worker thread: one intent loads a playlist file, another
 * rebuilds the current playlist from string-array resources, and a third saves it, and each
 * outcome is sent out as a broadcast carrying the file name or playlist id. Progress is kept in a
 * status field that setStatus also writes to private shared preferences, so other components can
 * poll it through getStatus and the is… helpers. The loaded or expanded playlist sits in a static
 * field that every instance shares. A cancel intent is acted on in onStartCommand, which marks the
 * active loader or expander cancelled so the running handler reports a cancelled result.
 */
package com.valmelia.wsfdffghhfff;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio302099_PlaylistManager extends IntentService {

    /**
     * These task fields are written on the worker thread and read or cancelled from onStartCommand
     * and onDestroy on the main thread, hence volatile.
     */
    private volatile Playlist.PlaylistLoader loadTask;
    private volatile Playlist.PlaylistExpander expandTask;
	/**
	 * broadcastError and the not-loaded broadcast send this value's name, so each path sets it
	 * before broadcasting.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set by a cancel intent and never cleared in this instance, so every later load or expand
     * handled by the same instance reports a cancelled status.
     */
    private volatile boolean cancelled;



    /* shared preferences */
	static final String PREFS = "com.valmelia.wsfdffghhfff.Audio302099.PlaylistManager";
	/**
	 * Holds the status enum name; getStatus turns it back into a constant with valueOf.
	 */
	static final String PREFS_STATUS = "STATUS";
    
	/* broadcast actions */
	static final String BROADCAST_PLAYLIST_LOADED = "com.valmelia.wsfdffghhfff.Audio302099.PlaylistManager.broadcast.PLAYLIST_LOADED";
	static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.valmelia.wsfdffghhfff.Audio302099.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	static final String BROADCAST_PLAYLIST_EXPANDED = "com.valmelia.wsfdffghhfff.Audio302099.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	static final String BROADCAST_PLAYLIST_SAVED = "com.valmelia.wsfdffghhfff.Audio302099.PlaylistManager.broadcast.PLAYLIST_SAVED";
	static final String BROADCAST_ERROR = "com.valmelia.wsfdffghhfff.Audio302099.PlaylistManager.broadcast.ERROR";

    /* Intent actions */
    static final String ACTION_LOAD = "com.valmelia.wsfdffghhfff.Audio302099.PlaylistManager.action.LOAD";
    static final String ACTION_EXPAND = "com.valmelia.wsfdffghhfff.Audio302099.PlaylistManager.action.EXPAND";
    static final String ACTION_SAVE = "com.valmelia.wsfdffghhfff.Audio302099.PlaylistManager.action.SAVE";
    static final String ACTION_CANCEL = "com.valmelia.wsfdffghhfff.Audio302099.PlaylistManager.action.CANCEL";
    static final String EXTRA_STATUS = "com.valmelia.wsfdffghhfff.PlaylistManager.extra.STATUS";
    static final String EXTRA_MAX_AGE_MILLISECS = "com.valmelia.wsfdffghhfff.PlaylistManager.extra.MAX_AGE_MILLISECS";
    static final String EXTRA_PLAYLIST_ID = "com.valmelia.wsfdffghhfff.PlaylistManager.extra.PLAYLIST_ID";
    static final String EXTRA_FILENAME = "com.valmelia.wsfdffghhfff.PlaylistManager.extra.FILENAME";
    static final String EXTRA_FILES_RES_ID = "com.valmelia.wsfdffghhfff.PlaylistManager.extra.FILES_RES_ID";
    static final String EXTRA_TITLES_RES_ID = "com.valmelia.wsfdffghhfff.PlaylistManager.extra.TITLES_RES_ID";
    static final String EXTRA_DESCRIPTIONS_RES_ID = "com.valmelia.wsfdffghhfff.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    static final String EXTRA_TRACK_TYPES_RES_ID = "com.valmelia.wsfdffghhfff.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    static final String EXTRA_SAVE_AFTER_EXPANDING = "com.valmelia.wsfdffghhfff.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * 24 × 60 × 60 × 1000 = 86,400,000 ms, one day; the age limit used when a load intent omits
     * EXTRA_MAX_AGE_MILLISECS.
     */
    static final long MAX_AGE_MILLISECS = 24L * 60L * 60L * 1000L;
    
    /**
     * Static, so it outlives a destroyed service instance while the process lives; expand and save
     * both start from it, so a load or expand must have set it first.
     */
    private static Playlist currentPlaylist;

    public Audio302099_PlaylistManager() {
        super("Audio302099_PlaylistManager");
    }
 
    @Override
    public void onCreate() {
        super.onCreate();
    }
 
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
    	// onStartCommand runs on the main thread as soon as the intent arrives, while
    	// onHandleIntent would only see the cancel after the current job ends. The loader is
    	// stopped by setting its state directly, and the expander through cancel().
    	if ((intent != null) && (ACTION_CANCEL.equals(intent.getAction()))) {
   			cancelled = true;
   			if (loadTask != null) loadTask.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			if (expandTask != null) expandTask.cancel();
   			stopSelf();
   		}
   		return super.onStartCommand(intent, flags, startId);
    }
 
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
        		setStatus(PlaylistStatus.LOADING);
	            final String filename = intent.getStringExtra(EXTRA_FILENAME);
	    		final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, MAX_AGE_MILLISECS);
	            // A missing or empty file name is reported as ERROR_LOADING without opening
	            // anything.
	            if ((null == filename) || ("".equals(filename))) {
	    			setStatus(PlaylistStatus.ERROR_LOADING);
	    			broadcastError(filename, null);
	            } else {
	            	Playlist playlist = loadPlaylist(filename, maxAgeMillis);
		    		// Cancellation is checked after loadPlaylist returns, so a playlist read
		    		// despite a cancel is dropped and never becomes current.
		    		if (cancelled || ((loadTask != null) && loadTask.isCancelled()) || ((expandTask != null) && expandTask.isCancelled())) {
		    			setStatus(PlaylistStatus.CANCELLED_LOADING);
		    			broadcastError(filename, null);
		    		} else if (null != playlist) {
		        		if (playlist != null) {
		        			Intent broadcast = new Intent();
		        			broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
		        			broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		        			// The playlist becomes current before the broadcast goes out, so a
		        			// receiver calling getCurrentPlaylist sees this one.
		        			setCurrentPlaylist(playlist);
		        			broadcast.putExtra(EXTRA_FILENAME, filename);
		        			sendBroadcast(broadcast);
		        		}
	            	} else {
	            		// The status gives the reason set by loadPlaylist: STALE, NOT_FOUND or
	            		// ERROR_LOADING. If the loader reported failure, loadPlaylist leaves the
	            		// status untouched, so this broadcast carries LOADING.
	            		Intent broadcast = new Intent();
	            		broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
	            		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
	            		broadcast.putExtra(EXTRA_STATUS, status.name());
	            		broadcast.putExtra(EXTRA_FILENAME, filename);
	            		sendBroadcast(broadcast);
	            	}
	            }
            } else if (ACTION_EXPAND.equals(action)) {
        		setStatus(PlaylistStatus.EXPANDING);
        		// Expansion needs a current playlist; without one the else branch reports
        		// ERROR_EXPANDING with a null id.
        		Playlist originalPlaylist = getCurrentPlaylist();
        		String playlistId = null;
    			if (null != originalPlaylist) {
    				playlistId = originalPlaylist.id;
    				Playlist playlist = null;
    				final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
    				final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
    				final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
    				final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
    				final String filename = intent.getStringExtra(EXTRA_FILENAME);
    				// A null file name passes this test when the flag is set; savePlaylist then
    				// reports ERROR_SAVING.
    				final boolean saveAfterExpanding = (!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
    				if (cancelled) {
    					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
    					broadcastError(null, originalPlaylist.id);
    					return;
    				} else {
    					final Resources res = this.getResources();
    					if (null != res) {
	    					expandTask = new Playlist.PlaylistExpander(originalPlaylist.id, originalPlaylist.name);
	    					// Checked again after the assignment because a cancel arriving between
	    					// the check above and this line found no expander to cancel.
	    					if (cancelled) expandTask.cancel();
	    					if (null != expandTask) {
    		    				// The four arrays are passed to expand in this order. The
    		    				// expander's constructor only takes id and name, so description
    		    				// and author are copied over separately.
    		    				String[] files = res.getStringArray(filesResId);
    		    				String[] titles = res.getStringArray(titlesResId);
    		    				String[] descriptions = res.getStringArray(descriptionsResId);
    		    				String[] trackTypes = res.getStringArray(trackTypesResId);
    		    				Playlist.PlaylistExpander expander = expandTask;
    	    					expander.description = originalPlaylist.description;
    	    					expander.author = originalPlaylist.author;
    							playlist = expander.expand(files, titles, descriptions, trackTypes).build();
	    					}
    					}
    				}
    				// The expander's own flag is checked before its result, so a playlist built
    				// after a cancel is discarded.
    				if ((expandTask != null) && expandTask.isCancelled()) {
    					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
    					broadcastError(null, playlistId);
    				} else if (null != playlist) {
						setStatus(PlaylistStatus.EXPANDED);
        				if (playlist != null) {
        					Intent broadcast = new Intent();
        					broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
        					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        	    			setCurrentPlaylist(playlist);
        					broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
        					sendBroadcast(broadcast);
        				}
        				// Saving runs after the expanded broadcast on the same worker thread and
        				// moves the status on to SAVING, then SAVED or ERROR_SAVING.
        				if (saveAfterExpanding) {
    						savePlaylist(playlist, filename);
        				}
    				} else {
    					setStatus(PlaylistStatus.ERROR_EXPANDING);
    					broadcastError(null, playlistId);
    				}
    			} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
    			}
        	} else if (ACTION_SAVE.equals(action)) {
        		setStatus(PlaylistStatus.SAVING);
        		// savePlaylist reports ERROR_SAVING when there is no current playlist or no file
        		// name.
        		savePlaylist(getCurrentPlaylist(), intent.getStringExtra(EXTRA_FILENAME));
			} else if (ACTION_CANCEL.equals(action)) {
				// already handled in onStartCommand
			}
		}
    }
 
    @Override
    public void onDestroy() {
		// savePlaylist puts its writer into loadTask too, so the loader is left alone while the
		// status is SAVING.
		if ((status != PlaylistStatus.SAVING) && (null != loadTask)) {
	    	// only cancel if not saving
			if (loadTask.isRunning() || loadTask.isPending()) {
				loadTask.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if ((null != expandTask) && (expandTask.isRunning() || expandTask.isPending())) {
			expandTask.cancel();
		} 
        super.onDestroy();
    }
 
    private void savePlaylist(Playlist playlist, String filename) {
    	if ((null == playlist) || (null == filename) || ("".equals(filename))) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
    	} else {
    		setStatus(PlaylistStatus.SAVING);
    		// Reusing loadTask means a cancel intent sets the same CANCELLED state on a running
    		// save as on a load.
    		loadTask = new Playlist.PlaylistLoader(playlist);
    		if (null == loadTask) return;
    		try {
    			loadTask.save(this, filename);
    			setStatus(PlaylistStatus.SAVED);
    			Intent broadcast = new Intent();
    			broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
    			broadcast.addCategory(Intent.CATEGORY_DEFAULT);
    			broadcast.putExtra(EXTRA_FILENAME, filename);
    			sendBroadcast(broadcast);
    		} catch (IOException e) {
    			// An I/O failure is reported as ERROR_SAVING, and the broadcast names the file.
    			e.printStackTrace();
    			setStatus(PlaylistStatus.ERROR_SAVING);
    			broadcastError(filename, null);
    		}
    	}
    }
 
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist playlist = null;
		long now = 0; // time now since epoch
		// Each load replaces the previous loader, so a cancel only reaches the latest one.
		loadTask = new Playlist.PlaylistLoader();
		if (null == loadTask) return null;
		try {
			// The time is taken before the file is opened, so the age is measured from the start
			// of the load.
			now = System.currentTimeMillis();
			loadTask.open(this, filename);
			// Returning here leaves the status at LOADING, as set by the caller.
			if (loadTask.isCancelled() || loadTask.hasFailed()) return null; // cancelled or failed, no playlist loaded
			long ageMillis = now - loadTask.timestamp;
			// With the default limit of 86,400,000 ms, a timestamp 90,000,000 ms old gives an age
			// over the limit and a timestamp 1,000 ms ahead gives −1,000; both are stale. A limit
			// of zero or less turns the check off.
			if ((maxAgeMillis > 0) && ((ageMillis < 0) || (ageMillis > maxAgeMillis))) { // treat dates in the future as stale too
				setStatus(PlaylistStatus.STALE);
				return null;
			}
			playlist = loadTask.readPlaylist(this);
			setStatus(PlaylistStatus.FRESH);
		} catch (FileNotFoundException fnfe) {
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		return playlist;
    }
 
	/**
	 * The field is updated first, so broadcasts still carry the new status if preferences are
	 * unavailable. commit writes synchronously, so the stored value is in place before the caller
	 * broadcasts.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		SharedPreferences prefs = getSharedPreferences(PREFS,MODE_PRIVATE);
		if (null == prefs) return;
		SharedPreferences.Editor editor = prefs.edit();
		if (null == editor) return;
		editor.putString(PREFS_STATUS, newStatus.name());
		editor.commit();
	}
    
	/**
	 * The status name is always included; file name and playlist id are added only when not null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_ERROR);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_STATUS, status.name());
		if (null != filename) broadcast.putExtra(EXTRA_FILENAME, filename);
		if (null != playlistId) broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		sendBroadcast(broadcast);
	}

	static Playlist getCurrentPlaylist() { return currentPlaylist; }

	static void setCurrentPlaylist(Playlist playlist) { currentPlaylist = playlist; }

	/**
	 * Returns UNKNOWN when no status has ever been stored; valueOf throws IllegalArgumentException
	 * if the stored name matches no constant.
	 */
	static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = contextWrapper.getSharedPreferences(PREFS,MODE_PRIVATE);
		if ((null != prefs) && prefs.contains(PREFS_STATUS)) {
			status = PlaylistStatus.valueOf(prefs.getString(PREFS_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	/**
	 * These helpers read the stored status, so if the process dies mid-job the last written value,
	 * such as EXPANDING, is still what they see.
	 */
	static boolean isExpanding(ContextWrapper contextWrapper) {
		return (getStatus(contextWrapper) == PlaylistStatus.EXPANDING);
	}

	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus stat = getStatus(contextWrapper);
		return ((stat == PlaylistStatus.LOADING) || (stat == PlaylistStatus.EXPANDING));
	}

	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus stat = getStatus(contextWrapper);
		return ((stat == PlaylistStatus.SAVING) || (stat == PlaylistStatus.EXPANDING));
	}
}
