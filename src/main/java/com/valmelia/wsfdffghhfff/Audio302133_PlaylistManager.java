/*
 * Runs playlist jobs one intent at a time on a background worker: load a playlist file (rejecting
 * ones older than a maximum age), expand the current playlist with tracks from string-array
 * resources, and save it to a file. Each job records its progress in a status that is also written
 * to SharedPreferences, so other components can query it through readStatus and its helpers
 * without holding the service. Results go out as broadcasts, and the loaded or expanded playlist
 * is kept in a static field that getPlaylist returns. A cancel intent is handled on the main
 * thread in onStartCommand, which flags the running loader or expander that the worker checks
 * afterwards.
 */
package com.valmelia.wsfdffghhfff;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio302133_PlaylistManager extends IntentService {
	
	private final static String PACKAGE_NAME = "com.valmelia.wsfdffghhfff";
	private static final String PREFS_NAME = "com.valmelia.wsfdffghhfff.Audio302133.PlaylistManager"; 
	private static final String PREFS_STATUS = "STATUS";
	private final static String BROADCAST_PLAYLIST_SAVED = PACKAGE_NAME + ".Audio302133.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private final static String BROADCAST_PLAYLIST_LOADED = PACKAGE_NAME + ".Audio302133.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private final static String BROADCAST_PLAYLIST_NOT_LOADED = PACKAGE_NAME + ".Audio302133.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private final static String BROADCAST_PLAYLIST_EXPANDED = PACKAGE_NAME + ".Audio302133.PlaylistManager.broadcast.PLAYLIST_EXPANDED";	
	private final static String BROADCAST_ERROR_ACTION = PACKAGE_NAME + ".Audio302133.PlaylistManager.broadcast.ERROR";
	private final static String EXTRA_STATUS = PACKAGE_NAME + ".PlaylistManager.extra.STATUS";
	private final static String ACTION_LOAD = PACKAGE_NAME + ".Audio302133.PlaylistManager.action.LOAD";
	private final static String ACTION_EXPAND = PACKAGE_NAME + ".Audio302133.PlaylistManager.action.EXPAND";
	private final static String ACTION_SAVE = PACKAGE_NAME + ".Audio302133.PlaylistManager.action.SAVE";
	private final static String ACTION_CANCEL = PACKAGE_NAME + ".Audio302133.PlaylistManager.action.CANCEL";
	private final static String EXTRA_MAX_AGE = PACKAGE_NAME + ".PlaylistManager.extra.MAX_AGE_MILLISECS";
	private final static String EXTRA_FILENAME = PACKAGE_NAME + ".PlaylistManager.extra.FILENAME";
	private static final String EXTRA_FILES_RES_ID = PACKAGE_NAME + ".PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = PACKAGE_NAME + ".PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = PACKAGE_NAME + ".PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = PACKAGE_NAME + ".PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private final static String EXTRA_PLAYLIST_ID = PACKAGE_NAME + ".PlaylistManager.extra.PLAYLIST_ID";	
	private final static String EXTRA_SAVE_AFTER_EXPANDING = PACKAGE_NAME + ".PlaylistManager.extra.SAVE_AFTER_EXPANDING";	
	/**
	 * Static, so the current playlist outlives each service instance and can be read through
	 * getPlaylist after the service stops; only load and expand replace it.
	 */
	private static Playlist playlist = null;
	/**
	 * Volatile because onStartCommand and onDestroy read these fields on the main thread while
	 * onHandleIntent writes them on the worker thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile Playlist.PlaylistExpander playlistExpander;
	/**
	 * Set only by a cancel intent and never cleared in the shown code, so it stays true for the
	 * rest of this service instance.
	 */
	private volatile boolean cancelled = false; 
	
	public Audio302133_PlaylistManager() {
		super("Audio302133_PlaylistManager");
	}
	
	static Playlist getPlaylist() {
		return playlist;
	}

	static void setPlaylist(Playlist pl) {
		playlist = pl;
	}
	
	/**
	 * Updates both the in-memory status and the persisted copy; the in-memory one is what
	 * broadcastError and the not-loaded broadcast report.
	 */
	private void updateStatus(PlaylistStatus newStatus) {
		status = newStatus;
		SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
	    if (settings != null) {
	        SharedPreferences.Editor editor = settings.edit();
		  	if (editor != null) {
		  		editor.putString(PREFS_STATUS, newStatus.name());
		  		// commit writes synchronously on the worker thread, so the stored status is
		  		// already visible to readStatus when the next broadcast goes out.
		  		editor.commit();
		  	}
	    }
	}
	
	/**
	 * Returns UNKNOWN when no status has been stored yet.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus readStatus = PlaylistStatus.UNKNOWN;
		SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
	    if (settings != null) {
	    	if (settings.contains(PREFS_STATUS)) {
		    	String statusString = settings.getString(PREFS_STATUS, PlaylistStatus.UNKNOWN.name());
		    	readStatus = PlaylistStatus.valueOf(statusString);
	    	}
	    }
	    return readStatus;
	}
	
	static boolean isExpanding(ContextWrapper context) {
		return (readStatus(context) == PlaylistStatus.EXPANDING); 
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING); 
	}
	
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);  
	}
	
	@Override
	public void onCreate() {
	    super.onCreate();
	}
	
	@Override
	public void onDestroy() {
		// Leaves the loader alone while a save is running; otherwise it marks a pending or running
		// load cancelled, the same way a cancel intent does.
		if (status != PlaylistStatus.SAVING && playlistLoader != null && (playlistLoader.isRunning() || playlistLoader.isPending())) {
			playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning())) {
			playlistExpander.cancel();
		}
	    super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			
			if (ACTION_LOAD.equals(action)) {
				updateStatus(PlaylistStatus.LOADING);
				
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Defaults to one day: 1000 * 60 * 60 * 24 = 86,400,000 ms.
				final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE, 1000 * 60 * 60 * 24);
				
				// An empty or missing filename ends the job with ERROR_LOADING; the error
				// broadcast leaves out the filename extra when it is null.
				if (filename == null || "".equals(filename)) {
					updateStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
					
	        	Playlist loadedPlaylist = loadPlaylist(filename, maxAge);
	        	
	        	// Checked after loading finishes, so a cancel that arrives during the load
	        	// discards even a successfully read playlist and reports CANCELLED_LOADING
	        	// instead.
	        	if (cancelled || (playlistLoader != null && playlistLoader.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled())) {
	        		updateStatus(PlaylistStatus.CANCELLED_LOADING);
	        		broadcastError(filename, null);
	        		return;
	        	}
	        	
	        	if (loadedPlaylist != null) {
	        		if (loadedPlaylist != null) {
		  				Intent playlistLoadedIntent = new Intent();
		  				playlistLoadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
		  				playlistLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
		  				// The static playlist is replaced before the broadcast, so receivers that
		  				// call getPlaylist see the new one; the status stays FRESH, as
		  				// loadPlaylist set it.
		  				playlist = loadedPlaylist;
		  				playlistLoadedIntent.putExtra(EXTRA_FILENAME, filename);
		  				sendBroadcast(playlistLoadedIntent);
	        		}
	  				return;
	        	}
        		
  				Intent playlistNotLoadedIntent = new Intent();
  				playlistNotLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
  				playlistNotLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
  				// Carries whatever status loadPlaylist left, for example STALE when the file was
  				// too old or NOT_FOUND when it did not exist.
  				playlistNotLoadedIntent.putExtra(EXTRA_STATUS, status.name());
  				playlistNotLoadedIntent.putExtra(EXTRA_FILENAME, filename);
  				sendBroadcast(playlistNotLoadedIntent);
	  			return;
			} else if (ACTION_EXPAND.equals(action)) {
				updateStatus(PlaylistStatus.EXPANDING);
				
				// Takes a snapshot of the shared playlist so the whole job works on one instance;
				// its id is kept for error broadcasts sent after expanding.
				Playlist unexpandedPlaylist = playlist;
				if (unexpandedPlaylist == null) {
					updateStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				String unexpandedPlaylistId = unexpandedPlaylist.id;
				
				final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Saving needs the flag and a non-empty filename; a null filename passes this
				// test, but savePlaylist then rejects it and reports ERROR_SAVING.
				boolean saveAfterExpanding = (!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

				Playlist expandedPlaylist = null;
				
				if (cancelled) {
					updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, unexpandedPlaylist.id);
	        		expandedPlaylist = null;
	        		return;
				} else 	if (unexpandedPlaylist != null) {
		            Resources resources = getResources();
		            if (resources != null) {
			            // Build the expanded playlist from the track resource arrays.
	            		playlistExpander = new Playlist.PlaylistExpander(unexpandedPlaylist.id, unexpandedPlaylist.name);
	            		// Catches a cancel that came after the check above but before the expander
	            		// was stored, when onStartCommand had no expander to cancel.
	            		if (cancelled) {
	            			playlistExpander.cancel();
	            		}
	            		if (playlistExpander != null) {
				            String[] trackFiles = resources.getStringArray(filesResId);
				            String[] trackTitles = resources.getStringArray(titlesResId);
				            String[] trackDescriptions = resources.getStringArray(descriptionsResId);
				            String[] trackTypes = resources.getStringArray(trackTypesResId);
				            			
	            			playlistExpander.description = unexpandedPlaylist.description;
	            			playlistExpander.version = unexpandedPlaylist.version;
	            			playlistExpander.category = unexpandedPlaylist.category;
	            			// Metadata is copied from the unexpanded playlist before the tracks
	            			// are added, so the expanded playlist keeps its id, name,
	            			// description, version and category.
	            			expandedPlaylist = playlistExpander.expand(trackFiles, trackTitles, trackDescriptions, trackTypes).build();
	            		}
		            }
				}
				
	        	// cancel() may be called from the main thread during expand or build; the
	        	// result is then dropped.
	        	if (playlistExpander != null && playlistExpander.isCancelled()) {
	        		updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
	        		broadcastError(null, unexpandedPlaylistId);
	        		return;
	        	}
	        	
	        	if (expandedPlaylist != null) {
	        		// EXPANDED is stored before the broadcast; if a save follows, the status then
	        		// moves on to SAVING and then to SAVED or ERROR_SAVING.
	        		updateStatus(PlaylistStatus.EXPANDED);
	        		if (expandedPlaylist != null) {
	  	  				Intent playlistExpandedIntent = new Intent();
	  	  				playlistExpandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
	  	  				playlistExpandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
	  	  				playlist = expandedPlaylist;
	  	  				playlistExpandedIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
	  	  				sendBroadcast(playlistExpandedIntent);
	        		}
		        	// The save runs after the expanded broadcast, so receivers learn of the
		        	// expansion before the file is written.
		        	if (saveAfterExpanding) {
		        		savePlaylist(expandedPlaylist, filename);
		        	}
	  	  			return;
	        	}
				
	        	// Reached when no Resources were available or when expanding and building gave no
	        	// playlist.
	        	updateStatus(PlaylistStatus.ERROR_EXPANDING);
        		broadcastError(null, unexpandedPlaylistId);
        		return;
			} else if (ACTION_SAVE.equals(action)) {
				updateStatus(PlaylistStatus.SAVING);
				
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Saves whatever playlist is current; a null playlist or an empty filename ends in
				// ERROR_SAVING.
				savePlaylist(playlist, filename);
				return;
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancelling is handled in onStartCommand.
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread before the intent is queued, so the cancel reaches a job already
		// running on the worker instead of waiting behind it.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
			if (playlistLoader != null) {
				playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if (playlistExpander != null) {
				playlistExpander.cancel();
			}
			
			// stopSelf leads to onDestroy, which also cancels any pending or running loader and
			// expander.
			stopSelf();
		}

	    return super.onStartCommand(intent, flags, startId);
	}
	
	/**
	 * Needs a non-null playlist and a non-empty filename; otherwise, or when save throws an
	 * IOException, control falls through to ERROR_SAVING and an error broadcast.
	 */
	private void savePlaylist(Playlist unsavedPlaylist, String filename) {
		if (unsavedPlaylist != null && filename != null && !"".equals(filename)) {
			updateStatus(PlaylistStatus.SAVING);
			// Kept in the field so onDestroy can see, through the SAVING status, that a save is in
			// progress.
			playlistLoader = new Playlist.PlaylistLoader(unsavedPlaylist);
			if (playlistLoader == null) {
				return;
			}
			try {
				playlistLoader.save(this, filename);
				updateStatus(PlaylistStatus.SAVED);
				
				Intent playlistSavedIntent = new Intent();
				playlistSavedIntent.setAction(BROADCAST_PLAYLIST_SAVED);
				playlistSavedIntent.addCategory(Intent.CATEGORY_DEFAULT);
				playlistSavedIntent.putExtra(EXTRA_FILENAME, filename);
				sendBroadcast(playlistSavedIntent);
				// Returning here skips the shared error path at the end.
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		updateStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	
	/**
	 * The status extra reports the status that the caller set just before, and the filename and
	 * playlist-id extras are added only when they are non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent playlistErrorIntent = new Intent();
		playlistErrorIntent.setAction(BROADCAST_ERROR_ACTION);
		playlistErrorIntent.addCategory(Intent.CATEGORY_DEFAULT);
		playlistErrorIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			playlistErrorIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			playlistErrorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		sendBroadcast(playlistErrorIntent);
	}

	private Playlist loadPlaylist(String filename, long maxAge) {
		Playlist pl = null;
		playlistLoader = new Playlist.PlaylistLoader();
		if (playlistLoader != null) {
			try {
				// The time is taken before the file is opened, so a slow open does not add to the
				// measured age.
				long now = System.currentTimeMillis();
				playlistLoader.open(this, filename);
				// When the loader was cancelled or has failed, the status stays LOADING and null
				// is returned.
				if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed()) {
					long age = now - playlistLoader.timestamp;
					// A maxAge of zero or less turns off the age check, and a negative age (a
					// timestamp in the future) counts as stale. For example, with maxAge
					// 86,400,000 and age 90,000,000 the status becomes STALE and null is returned.
					if (maxAge > 0 && (age < 0 || age > maxAge)) {
						updateStatus(PlaylistStatus.STALE);
					} else {
						pl = playlistLoader.readPlaylist(this);
						
						updateStatus(PlaylistStatus.FRESH);
					}
				}
			} catch (FileNotFoundException e) {
				updateStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				updateStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return pl;
	}

}
