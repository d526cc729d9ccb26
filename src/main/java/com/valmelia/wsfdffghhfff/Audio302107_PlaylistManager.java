package com.valmelia.wsfdffghhfff;

import static com.valmelia.wsfdffghhfff.PlaylistStatus.*;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * A service which manages loading, expanding and saving of playlists.
 * It keeps the application's currently selected playlist in memory.
 * <p>
 * Its status is stored in shared preferences, and the results of
 * LOAD, EXPAND and SAVE commands are sent out as broadcasts.
 * A CANCEL command is handled at once in onStartCommand().
 */
public class Audio302107_PlaylistManager extends IntentService
{
	/*-================================================*
	 | Constants
	 *================================================-*/

	/**
	 * Default max age (in millisecs) of a saved playlist: 24 hours.
	 */
	private static final long DEFAULT_MAX_PLAYLIST_AGE_MILLISECS = ((long) 24 * 60 * 60 * 1000);

	/**
	 * Status is kept in this private preferences file, so readStatus can report it from any
	 * context without binding to the service.
	 */
	private static final String PLAYLIST_MANAGER_SHARED_PREFERENCES = "com.valmelia.wsfdffghhfff.Audio302107.PlaylistManager";
	private static final String STATUS = "STATUS";

	private static final String ACTION_LOAD = "com.valmelia.wsfdffghhfff.Audio302107.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND = "com.valmelia.wsfdffghhfff.Audio302107.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE = "com.valmelia.wsfdffghhfff.Audio302107.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL = "com.valmelia.wsfdffghhfff.Audio302107.PlaylistManager.action.CANCEL";

	private static final String ACTION_PLAYLIST_LOADED = "com.valmelia.wsfdffghhfff.Audio302107.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String ACTION_PLAYLIST_NOT_LOADED = "com.valmelia.wsfdffghhfff.Audio302107.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String ACTION_PLAYLIST_EXPANDED = "com.valmelia.wsfdffghhfff.Audio302107.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String ACTION_PLAYLIST_SAVED = "com.valmelia.wsfdffghhfff.Audio302107.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String ACTION_ERROR = "com.valmelia.wsfdffghhfff.Audio302107.PlaylistManager.broadcast.ERROR";

	private static final String EXTRA_FILENAME = "com.valmelia.wsfdffghhfff.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_STATUS = "com.valmelia.wsfdffghhfff.PlaylistManager.extra.STATUS";
	private static final String EXTRA_PLAYLIST_ID = "com.valmelia.wsfdffghhfff.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.valmelia.wsfdffghhfff.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_FILES_RES_ID = "com.valmelia.wsfdffghhfff.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.valmelia.wsfdffghhfff.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.valmelia.wsfdffghhfff.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.valmelia.wsfdffghhfff.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.valmelia.wsfdffghhfff.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	/*-================================================*
	  | Protected or package local methods
	  *================================================-*/

     static PlaylistStatus readStatus(ContextWrapper theContext) {
        
        // If no status has been stored yet, the result is UNKNOWN.
        PlaylistStatus thePlaylistStatus = UNKNOWN;
        
        SharedPreferences theSharedPreferences = theContext.getSharedPreferences(PLAYLIST_MANAGER_SHARED_PREFERENCES, Context.MODE_PRIVATE);
        if (theSharedPreferences != null && theSharedPreferences.contains(STATUS)) {
          // The stored string must be an exact PlaylistStatus constant name, as setStatus writes
          // it; any other value makes valueOf throw.
          thePlaylistStatus = PlaylistStatus.valueOf(theSharedPreferences.getString(STATUS, UNKNOWN.name()));
        }
        return thePlaylistStatus;
      }
      
      /**
       * This reads the stored status, so it reflects the last setStatus call rather than any one
       * service instance.
       */
      static boolean isLoadingOrExpanding(ContextWrapper theContext) {
        PlaylistStatus theStatus = readStatus(theContext);
        return (theStatus == LOADING || theStatus == EXPANDING);
      }
      
      static boolean isExpanding(ContextWrapper theContext) {
        return (readStatus(theContext) == EXPANDING);
      }
      
      static boolean isSavingOrExpanding(ContextWrapper theContext) {
        PlaylistStatus theStatus = readStatus(theContext);
        return (theStatus == SAVING || theStatus == EXPANDING); 
      }
      
      /**
       * currentPlaylist is static, so it outlives any one service instance and is shared by all
       * callers in the process.
       */
      static Playlist getCurrentPlaylist() {
        return currentPlaylist;
      }

      static void setCurrentPlaylist(Playlist thePlaylist) {
        currentPlaylist = thePlaylist;
    }

	/*-================================================*
	 | Service methods
	 *================================================-*/

	@Override
	public void onCreate()
	{
		super.onCreate();
	}

	@Override
	public void onDestroy()
	{
		// Cancel active loading activity (a save in progress is left alone)
		if (status != SAVING) {
			// The loader is also used for saving; the SAVING check above lets a save run to its
			// end.
			if (loader != null && (loader.isPending() || loader.isRunning())) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}

		// Cancel active expansion activity
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		
		super.onDestroy();
	}

	/**
	 * Processes incoming commands. Work is done synchronously here,
	 * i.e., this handler does not return until the playlist work
	 * has been completed and the result has been broadcast.
	 */
	@Override
	protected void onHandleIntent(Intent theCommand) {
		
		// A null intent carries no action and is ignored.
		if (theCommand == null) { return; }
        String theAction = theCommand.getAction();
		
		// LOAD
		if (ACTION_LOAD.equals(theAction)) {
			
			// Set status, get parameters
			setStatus(LOADING);
			
            String theFilename = theCommand.getStringExtra(EXTRA_FILENAME);
            // If no max age is given, 24 hours is used; zero or less turns off the age check in
            // loadPlaylist.
            long theMaxAge = theCommand.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_PLAYLIST_AGE_MILLISECS);
			
			// No filename was specified
			if (theFilename == null || "".equals(theFilename)) { 
				setStatus(ERROR_LOADING);
				broadcastError(theFilename, null);
				return;			
			}
		
			// Do the loading
			Playlist theNewPlaylist = loadPlaylist(theFilename, theMaxAge);
			
			// Loading was cancelled
			if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) { 
				setStatus(CANCELLED_LOADING);
				broadcastError(theFilename, null);
				return;
			}
			
			// A playlist was loaded
			if (theNewPlaylist != null) {
			
				// Broadcast success
				Intent theBroadcast = new Intent();
            	theBroadcast.setAction(ACTION_PLAYLIST_LOADED);
            	theBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
                // currentPlaylist is replaced only on a successful, fresh load; status stays FRESH
                // from loadPlaylist.
                currentPlaylist = theNewPlaylist;
                theBroadcast.putExtra(EXTRA_FILENAME, theFilename);
            	sendBroadcast(theBroadcast);
			}
	
			// No playlist found or loaded
			else {
			
				// Task failed: we did not LOAD a playlist 
				Intent theBroadcast = new Intent();
        	    theBroadcast.setAction(ACTION_PLAYLIST_NOT_LOADED);
            	theBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
                // This carries the status loadPlaylist left, e.g. STALE or NOT_FOUND, so receivers
                // can tell why nothing was loaded.
                theBroadcast.putExtra(EXTRA_STATUS, status.name());
                theBroadcast.putExtra(EXTRA_FILENAME, theFilename);
            	sendBroadcast(theBroadcast);
			}
		}
		
		// EXPAND
		else if (ACTION_EXPAND.equals(theAction)) {
			
			// Set status
			setStatus(EXPANDING);
			
			// Check for a current playlist to expand
			Playlist theCurrentPlaylist = currentPlaylist;
			if (theCurrentPlaylist == null) {
				// Nothing found to expand!
				setStatus(ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}
			Playlist theNewPlaylist = null;
			String theNewPlaylistID = null;
            String theExpandedPlaylistFilename = null;
			boolean doSaveAfterExpanding = false;
			// The ID is captured before expanding so error broadcasts can still name the playlist
			// when no new one is built.
			if (theCurrentPlaylist != null) { theNewPlaylistID = theCurrentPlaylist.id; }
			
			// Get parameters from the calling activity
			int theFilesResID = theCommand.getIntExtra(EXTRA_FILES_RES_ID, 0);
			int theTitlesResID = theCommand.getIntExtra(EXTRA_TITLES_RES_ID, 0);
			int theDescriptionsResID = theCommand.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
			int theTrackTypesResID = theCommand.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
            theExpandedPlaylistFilename = theCommand.getStringExtra(EXTRA_FILENAME);
			// A null filename still reads the flag; savePlaylist then rejects it with
			// ERROR_SAVING.
			if (!"".equals(theExpandedPlaylistFilename)) {
				doSaveAfterExpanding = theCommand.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
			}
			
			// Expansion was cancelled
			if (cancelled) { 
				setStatus(CANCELLED_EXPANDING);
				broadcastError(null, theCurrentPlaylist.id);
				return;
			}

			// Expand the specified template into a full-fledged playlist
			else if (theCurrentPlaylist != null) {
					
				Resources theResources = getResources();
				
				if (theResources != null) {
				
					// Expand a playlist
					expander = new Playlist.PlaylistExpander(theCurrentPlaylist.id, theCurrentPlaylist.name);
					if (cancelled) { expander.cancel(); }
					if (expander != null) {
					
						String[] theTrackFiles = theResources.getStringArray(theFilesResID);
						String[] theTrackTitles = theResources.getStringArray(theTitlesResID);
						String[] theTrackDescriptions = theResources.getStringArray(theDescriptionsResID);
						String[] theTrackTypes = theResources.getStringArray(theTrackTypesResID);
						
                        expander.description = theCurrentPlaylist.description;
                        expander.author = theCurrentPlaylist.author;
                        expander.version = theCurrentPlaylist.version;
						
                        // The four arrays are passed in the same order as their resource IDs were
                        // read.
                        theNewPlaylist = expander.expand(theTrackFiles, theTrackTitles, theTrackDescriptions, theTrackTypes).build();
					}
				}
			}
			
			// Expansion was cancelled
			if (expander != null && expander.isCancelled()) { 				
				setStatus(CANCELLED_EXPANDING);
				broadcastError(null, theNewPlaylistID);
				return;
			}

			// Check your work
			if (theNewPlaylist != null) {
				
				// Playlist expanded
				setStatus(EXPANDED);
				
				// Broadcast success
				Intent theBroadcast = new Intent();
            	theBroadcast.setAction(ACTION_PLAYLIST_EXPANDED);
            	theBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
                // currentPlaylist is replaced before saving, so a later SAVE command writes the
                // expanded playlist.
                currentPlaylist = theNewPlaylist;
                theBroadcast.putExtra(EXTRA_PLAYLIST_ID, theNewPlaylist.id);
            	sendBroadcast(theBroadcast);
				
				// Save to a disk file, if instructed to after expanding
				if (doSaveAfterExpanding) { savePlaylist(theNewPlaylist, theExpandedPlaylistFilename); }
				
			}
	
			// Nothing was expanded
			else {
									
				// Task failed: we did not EXPAND a playlist 
				setStatus(ERROR_EXPANDING);
				broadcastError(null, theNewPlaylistID);

			}
		}

		// SAVE
		else if (ACTION_SAVE.equals(theAction)) {
			
			// Set status, get filename
			setStatus(SAVING);
            // A null or empty filename reaches savePlaylist, which reports ERROR_SAVING.
            String theFilename = theCommand.getStringExtra(EXTRA_FILENAME);
			
			// Check the playlist
			Playlist thePlaylist = currentPlaylist;
			if (thePlaylist != null) {
				
				// 	Save it to a file
				savePlaylist(thePlaylist, theFilename);
			}
			else {
				// No playlist to save!
				setStatus(ERROR_SAVING);
				broadcastError(theFilename, null);
			}
		}

		// CANCEL
		else if (ACTION_CANCEL.equals(theAction)) {

			// Do nothing; the cancel action is handled in onStartCommand().
			
		}
	}
	
  /**
	 * Handles a CANCEL command at once, before any queued work runs,
	 * then passes every command on to the base class.
	 */
	@Override
	public int onStartCommand(Intent theCommand, int flags, int startID) {
		if (theCommand != null) {
			String theAction = theCommand.getAction();
			if (ACTION_CANCEL.equals(theAction)) {
				// onStartCommand runs before the command is queued, so these flags take effect
				// while earlier work is still running on the worker thread; hence the volatile
				// fields.
				cancelled = true;
		
				// Cancel loading, if loading
				if (loader != null) { 				
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
			
				// Cancel expanding, if expanding
				if (expander != null) {
					expander.cancel(); 
				}
                // Stopping the service triggers onDestroy, which repeats the cancellation for any
                // running loader or expander.
                stopSelf();
			}
		}
		// CANCEL is still queued here, but onHandleIntent does nothing for it.
		return super.onStartCommand(theCommand, flags, startID);
	}
	

	/**
	 * The status is kept both in the field and in preferences; readStatus only sees the
	 * preferences copy.
	 */
	private void setStatus(PlaylistStatus theStatus) { 
        status = theStatus;
        SharedPreferences theSharedPreferences = getSharedPreferences(PLAYLIST_MANAGER_SHARED_PREFERENCES, Context.MODE_PRIVATE);
        if (theSharedPreferences != null) {
            SharedPreferences.Editor theEditor = theSharedPreferences.edit();
            if (theEditor != null) {
                theEditor.putString(STATUS, status.name());
                // commit() writes synchronously, so readStatus sees the new value as soon as this
                // returns.
                theEditor.commit();
            }
        }
    }

	private void broadcastError(String theFilename, String thePlaylistID) {
		Intent theBroadcast = new Intent();
		theBroadcast.setAction(ACTION_ERROR);
		theBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
		// Callers must call setStatus before this, since the status sent is whatever the field
		// holds.
		theBroadcast.putExtra(EXTRA_STATUS, status.name());
		if (theFilename != null) { theBroadcast.putExtra(EXTRA_FILENAME, theFilename); }
		if (thePlaylistID != null) { theBroadcast.putExtra(EXTRA_PLAYLIST_ID, thePlaylistID); }
		sendBroadcast(theBroadcast);
	}

	/**
	 * Saves the playlist to the given file and broadcasts PLAYLIST_SAVED;
	 * broadcasts an error if there is nothing to save or saving fails.
	 */
	private void savePlaylist(Playlist thePlaylist, String theFilename) {
		// A null playlist or a null or empty filename skips straight to the error broadcast below.
		if (thePlaylist != null && theFilename != null && !"".equals(theFilename)) {
			setStatus(SAVING);
			// Assigning the loader here lets a CANCEL or onDestroy reach it; onDestroy leaves it
			// alone while status is SAVING.
			loader = new Playlist.PlaylistLoader(thePlaylist);
			if (loader == null) { return; }
			try {
				loader.save(this, theFilename);
				setStatus(SAVED);

				// Broadcast success
				Intent theBroadcast = new Intent();
				theBroadcast.setAction(ACTION_PLAYLIST_SAVED);
				theBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
				theBroadcast.putExtra(EXTRA_FILENAME, theFilename);
				sendBroadcast(theBroadcast);
				// The return skips the error path below.
				return;
			}
			catch (IOException e) {
				// Only IOException is caught here; other exceptions from save() propagate to the
				// caller.
				e.printStackTrace();
			}
		}
		setStatus(ERROR_SAVING);
		broadcastError(theFilename, null);
	}

     /**
     * Loads the playlist saved in the given file.
     * <p>
     * Returns null if loading was cancelled or failed, or if the saved
     * playlist is older than the max age (status STALE). A max age of
     * zero or less turns the age check off.
     * @param thePlaylistFilePath The name of the file where the playlist is saved.
     * @param theMaxAge The max age, in milliseconds, of the saved playlist.
     * @return The loaded playlist, or null.
     */
    private Playlist loadPlaylist(String thePlaylistFilePath, long theMaxAge) {

        Playlist theNewPlaylist = null;
        // A new loader replaces any earlier one, so a cancel reaches this load.
        loader = new Playlist.PlaylistLoader();

        if (loader != null) {
            try {

                // Load the playlist
                long theNow = System.currentTimeMillis();
                loader.open(this, thePlaylistFilePath);

                // The load was cancelled or aborted. 
                if (loader.isCancelled() || loader.hasFailed()) {
                    // No status is set here, so status stays LOADING for the caller's cancel
                    // check.
                    return theNewPlaylist;
                }

                // Check if the playlist is old or stale.
                long theAge = theNow - loader.timestamp;
                // Example: with max age 86,400,000 ms (24 h) and a file saved 25 h ago, age is
                // 90,000,000 and the status becomes STALE. A timestamp in the future gives a
                // negative age, which is also STALE.
                if (theMaxAge > 0 && (theAge < 0 || theAge > theMaxAge)) {
                    setStatus(STALE);
                }

                else {

                    // The playlist is current. Get it!
                    theNewPlaylist = loader.readPlaylist(this);
                    setStatus(FRESH);
                }
            }

            // Trouble.
            catch (FileNotFoundException e) {
                // FileNotFoundException is an IOException, so it must be caught first to map to
                // NOT_FOUND.
                setStatus(NOT_FOUND);
            }
            catch (IOException e) {
                e.printStackTrace();
                setStatus(ERROR_LOADING);
            }
        }
        return theNewPlaylist;
    }


    /*-================================================*
      | Private fields
      *================================================-*/

    /**
     * The application's currently loaded and selected playlist.
     */
    private static Playlist currentPlaylist;

    /**
     * The loader used for loading or saving a playlist.
     */
    private volatile Playlist.PlaylistLoader loader;
	
	/**
	 * The expander used for expanding a playlist template.
	 */
	private volatile Playlist.PlaylistExpander expander;

	/**
	 * Set when a CANCEL command has been received.
	 */
	private volatile boolean cancelled;
	
	/**
	 * Status Enum giving a high-level status code describing the last operation.
	 */
	private volatile PlaylistStatus status = UNKNOWN;

	/*-================================================*
	 | Constructors
	 *================================================-*/

	/**
	 * Constructs a new instance of PlaylistManager. 
	 */
	public Audio302107_PlaylistManager() { super("Audio302107_PlaylistManager"); }
	
 }
