package com.valmelia.wsfdffghhfff;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Loads, expands and saves playlist configurations in the background.
 * 
 * Each step records a PlaylistStatus in shared preferences and reports its result with a
 * broadcast ("PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED"
 * or "ERROR"). A "CANCEL" action stops any loading or expansion in progress.
 */
public class Audio302059_PlaylistManager extends IntentService {

	/** Holds dataset of track titles and related metadata.*/
	private static Playlist currentPlaylist;

	/** Manages serialization and deserialization of playlist data structures.*/
	private volatile Playlist.PlaylistLoader store;

	/** Manages expansion of the currently cached playlist configuration.*/
	private volatile Playlist.PlaylistExpander expander;

	/** Flags the most recent manager request to be cancelled instead of processed.*/
	private volatile boolean cancelled;
	
	/** 
	 * Identifies the most recent action result (also kept in shared preferences).
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/** Creates a new instance whose worker thread carries the manager's name. */
	public Audio302059_PlaylistManager() {
		// The name passed to IntentService becomes the name of its worker thread; all requests run
		// one at a time on that thread.
		super(PLAYLIST_MANAGER_NAME); 
	}
	
	/**
	 * Returns a reference to the current playlist.
	 */
	static Playlist getCurrentPlaylist(){
        return currentPlaylist;
	}
	
    /**
     * Loads the target playlist configuration file. Returns null if it is missing, unreadable,
     * cancelled, or older than maxAge (when maxAge is positive).
     */
	private Playlist loadPlaylist(String filename, long maxAge) {
		Playlist p = null;
		
		try {
			// Attempt to load and rebuild the target playlist configuration file's contents. 
			long now = System.currentTimeMillis(); // Used to measure the stored file's age in millisecs.
			if (null == (store = new Playlist.PlaylistLoader())) return p;
			
			store.open(this, filename);
			// A failed or cancelled read returns null without setting a status, so the status
			// stays whatever the caller last set.
			if (store.isCancelled() || store.hasFailed()) return p; // Give up if reading was cancelled or failed.
			
    		// A negative age means the stored timestamp is later than now. It is treated as stale,
    		// like an age over maxAge. For example, with maxAge 86400000, a file stored 90000000
    		// ms ago is stale.
    		long cache_age = now - store.timestamp;
    		// A maxAge of zero or less turns the age check off.
    		if ( maxAge > 0 && (0 > cache_age || cache_age > maxAge) ) {
    			// The stored playlist configuration is considered to be stale.
    			setStatus(PlaylistStatus.STALE);
    			return (p = null);
    		}
    		
			p = store.readPlaylist(this);
			setStatus(PlaylistStatus.FRESH);
		} 
		catch (FileNotFoundException e){
			setStatus(PlaylistStatus.NOT_FOUND);
		} 
		catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		return p;
	}

	/** Retrieves the last-known status state from preferences.*/
	static PlaylistStatus readStatus(ContextWrapper cw){
		PlaylistStatus pls = PlaylistStatus.UNKNOWN;
		
		SharedPreferences prefs = cw.getSharedPreferences(PLAYLIST_MANAGER_PREFS_NAME, MODE_PRIVATE);
		// valueOf throws IllegalArgumentException if the stored name matches no PlaylistStatus
		// constant, for example after a constant is renamed.
		if ( prefs != null && prefs.contains("STATUS") )
			pls = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name())); 
	
		return pls;
	}

	/** Sets the current playlist. */
	static void setCurrentPlaylist(Playlist p){
		currentPlaylist = p;
	}
	
	/**
	 * Attempts to serialize the specified playlist using the target filename and broadcasts the
	 * result. On failure, an error is broadcast instead.
	 */
	private void savePlaylist(Playlist p, String filename) {
		// Status is set before broadcastError because the broadcast reports it.
		if (p == null || filename == null || "".equals(filename)){
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		
		setStatus(PlaylistStatus.SAVING);
		
		if ( null == (store = new Playlist.PlaylistLoader(p)) )
			return;
		
		try {
			store.save(this, filename);
			// SAVED is recorded only after write returns without an exception.
			setStatus(PlaylistStatus.SAVED);

			Intent broadcast = new Intent();
			broadcast.setAction("com.valmelia.wsfdffghhfff.Audio302059.PlaylistManager.broadcast.PLAYLIST_SAVED");
			broadcast.addCategory(Intent.CATEGORY_DEFAULT);
			broadcast.putExtra("com.valmelia.wsfdffghhfff.PlaylistManager.extra.FILENAME", filename);
			sendBroadcast(broadcast);
		} 
		catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/**
	 * Records the status in memory and in shared preferences.
	 */
	private void setStatus(PlaylistStatus ps){
		status = ps;
		SharedPreferences prefs = getSharedPreferences(PLAYLIST_MANAGER_PREFS_NAME, MODE_PRIVATE);
		if ( null == prefs ) return;
		
		SharedPreferences.Editor prefs_editor = prefs.edit();
		if (prefs_editor == null) return;
		
		prefs_editor.putString("STATUS",ps.name());
		// commit() writes synchronously, so readStatus sees the new value as soon as this returns.
		prefs_editor.commit();
	}

	/**
	 * Notifies client of last-recorded status value.
	 */
	private void broadcastError(String filename, String playlistID) {
		// The STATUS extra is read from the in-memory status, so callers must call setStatus
		// before broadcastError.
		Intent broadcast = new Intent();
		broadcast.setAction("com.valmelia.wsfdffghhfff.Audio302059.PlaylistManager.broadcast.ERROR");
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra("com.valmelia.wsfdffghhfff.PlaylistManager.extra.STATUS", status.name());
		if (filename != null)
			broadcast.putExtra("com.valmelia.wsfdffghhfff.PlaylistManager.extra.FILENAME", filename);
		if (playlistID != null)
			broadcast.putExtra("com.valmelia.wsfdffghhfff.PlaylistManager.extra.PLAYLIST_ID", playlistID);
		sendBroadcast(broadcast);
	}
	
	/** Convenience method to check current status from activity code. */ 
	static boolean isExpanding(ContextWrapper cw){
		return (readStatus(cw) == PlaylistStatus.EXPANDING);
	}
	
	/** Convenience method to check current status from activity code. */ 
	static boolean isLoading(ContextWrapper cw){
		PlaylistStatus pls = readStatus(cw); 
		// EXPANDING counts as loading here, and as saving in isSaving, because an expansion can
		// end with a save.
		return (pls == PlaylistStatus.LOADING || pls == PlaylistStatus.EXPANDING);
	}

	/** Convenience method to check current status from activity code. */ 
	static boolean isSaving(ContextWrapper cw){
		PlaylistStatus pls = readStatus(cw); 
		return (pls == PlaylistStatus.SAVING || pls == PlaylistStatus.EXPANDING);
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
	}

	/**
	 * Halts any unfinished loading or expansion before the service is destroyed.
	 */
    @Override
    public void onDestroy(){

    	// Halt any unfinished loading unless a save is in progress.
    	if (status != PlaylistStatus.SAVING && store != null && (store.isRunning() || store.isPending())) 
    		store.state = Playlist.PlaylistLoader.LoaderState.CANCELLED; // Set the cancel flag.
        	
        // cancel() only sets a flag; the worker thread notices it when expansion checks
        // isCancelled.
        if (expander != null && (expander.isPending() || expander.isRunning())) 
        	expander.cancel(); // Set the wind-down flag. 

        // Allow superclass to finish its work.
		super.onDestroy();
    }

    /**
     * Performs the load, expand and save operations specified by the passed intent.
     */
	@Override
	protected void onHandleIntent(Intent intent) {
		// IntentService can deliver a null intent; such requests are ignored.
		if (intent == null) return;
		
		final String action = intent.getAction();
		
		if ("com.valmelia.wsfdffghhfff.Audio302059.PlaylistManager.action.LOAD".equals(action)){
			setStatus(PlaylistStatus.LOADING);

			// Check the passed argument bundle for a filename entry.
			String filename = intent.getStringExtra("com.valmelia.wsfdffghhfff.PlaylistManager.extra.FILENAME");
			
			// Maximum accepted age of the stored playlist.
            final long DEFAULT_MAX_AGE = 86400000; // One day = (24 hrs * 60 mins * 60 secs * 1000 milliseconds).
			// Without the extra, files older than one day are rejected. Pass zero or less to
			// accept any age.
			long max_age = intent.getLongExtra("com.valmelia.wsfdffghhfff.PlaylistManager.extra.MAX_AGE_MILLISECS", DEFAULT_MAX_AGE);
			Playlist p = null;
			if(filename != null && !"".equals(filename)) {
				
				//  Load the specified playlist configuration.
				p = loadPlaylist(filename, max_age);
				// A cancellation seen after loading overrides the result, and any loaded playlist
				// is discarded.
				if (cancelled || (store != null && store.isCancelled()) || (expander != null && expander.isCancelled())) { 
					// The request has been cancelled; report that instead of the load result.
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}
			}
			else {
				// Provide immediate notification of bad argument bundle contents.
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}

			// Send notification of the playlist loading result.
			if (p != null){
				// currentPlaylist is assigned before sendBroadcast, so receivers calling
				// getCurrentPlaylist already see the new playlist.
				Intent broadcast = new Intent();
				broadcast.setAction("com.valmelia.wsfdffghhfff.Audio302059.PlaylistManager.broadcast.PLAYLIST_LOADED");
				broadcast.addCategory(Intent.CATEGORY_DEFAULT);

				// Cache the playlist. 
				currentPlaylist = p;
				broadcast.putExtra("com.valmelia.wsfdffghhfff.PlaylistManager.extra.FILENAME", filename);
				sendBroadcast(broadcast);
			}
			else {
				Intent broadcast = new Intent();
				broadcast.setAction("com.valmelia.wsfdffghhfff.Audio302059.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
				broadcast.addCategory(Intent.CATEGORY_DEFAULT);
				// STATUS is STALE, NOT_FOUND or ERROR_LOADING, or still LOADING when the read
				// failed or was cancelled without an exception.
				broadcast.putExtra("com.valmelia.wsfdffghhfff.PlaylistManager.extra.STATUS", status.name());
				broadcast.putExtra("com.valmelia.wsfdffghhfff.PlaylistManager.extra.FILENAME", filename);
				sendBroadcast(broadcast);
			}
			return;
		}
		
		if ("com.valmelia.wsfdffghhfff.Audio302059.PlaylistManager.action.EXPAND".equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);

			// The static field is read once, so a concurrent setCurrentPlaylist cannot change the
			// playlist mid-expansion.
			Playlist p = currentPlaylist;
			if (p != null){
				// The id is kept for error broadcasts after the expander has run.
				String playlistId = p.id;
				boolean do_save = false;   // Specifies whether the expanded playlist should be saved also. 

				Resources res = null;      // Provides the resource arrays used by the expander.

				// Check intent bundle for resource array id's identifying track filenames, titles,
				// descriptions and track types; '0' when absent.
				final int null_resource = 0; 
				// Resources.getStringArray throws NotFoundException for an id of 0 or any unknown
				// id, so all four ids must be supplied.
				int filesResId = intent.getIntExtra("com.valmelia.wsfdffghhfff.PlaylistManager.extra.FILES_RES_ID", null_resource);
				int titlesResId = intent.getIntExtra("com.valmelia.wsfdffghhfff.PlaylistManager.extra.TITLES_RES_ID", null_resource);
				int descriptionsResId = intent.getIntExtra("com.valmelia.wsfdffghhfff.PlaylistManager.extra.DESCRIPTIONS_RES_ID", null_resource);
				int trackTypesResId = intent.getIntExtra("com.valmelia.wsfdffghhfff.PlaylistManager.extra.TRACK_TYPES_RES_ID", null_resource);

				// Check intent for a save preference and destination argument that may be used post-expand. 
				String filename = intent.getStringExtra("com.valmelia.wsfdffghhfff.PlaylistManager.extra.FILENAME");
				// An empty filename disables saving. A null filename does not; savePlaylist then
				// reports ERROR_SAVING.
				do_save = !"".equals(filename) ? intent.getBooleanExtra("com.valmelia.wsfdffghhfff.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false) : false;

				Playlist expanded;
				// A cancel received before expansion starts skips building entirely.
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, p.id);
					return;
				}
				else if (p != null && null != (res = getResources())){
					// Initialize the expander.
					if (null == (expander = new Playlist.PlaylistExpander(p.id, p.name)))
						expanded = null;
					else {
						if (cancelled) expander.cancel();
						// Tracks are indexed by sequential array order ascending from 0.
						String[] files = res.getStringArray(filesResId);
						// The four arrays are parallel: entry i of each describes track i.
						String[] titles = res.getStringArray(titlesResId);
						String[] descriptions = res.getStringArray(descriptionsResId);
						String[] trackTypes = res.getStringArray(trackTypesResId);

						// Carry over the playlist's own attributes.
						Playlist.PlaylistExpander pex = expander;
						// The description is copied so the rebuilt playlist keeps it.
						pex.description = p.description;

						// Rebuild the expanded playlist configuration.
						expanded = pex.expand(files, titles, descriptions, trackTypes).build();
					}
				}
				else
					expanded = null;

				// Check for cancellation of the playlist expansion activity.
				if (expander != null && expander.isCancelled()){
					// A cancel during expansion discards even a fully built playlist.
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
					return;
				}

				// Check for success or failure of playlist expansion attempts.
				if (expanded != null) {
					setStatus(PlaylistStatus.EXPANDED);

					if (expanded != null){
						
						// Notify the calling activity that a new cached playlist is available.
						Intent broadcast = new Intent();
						broadcast.setAction("com.valmelia.wsfdffghhfff.Audio302059.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						
						// Cache the expanded playlist configuration.
						currentPlaylist = expanded;
						// As with loading, the expanded playlist is cached before the broadcast is
						// sent.
						broadcast.putExtra("com.valmelia.wsfdffghhfff.PlaylistManager.extra.PLAYLIST_ID", expanded.id);
						sendBroadcast(broadcast);
					}
					
					// Persist the expanded playlist if the caller asked for it.
					if (do_save)
						savePlaylist(expanded, filename);

					return;
				}
				else {
					// Notify the activity of playlist expansion failure so they can take further action. 
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
				return;
			}

			// There is no current playlist to expand.
			setStatus(PlaylistStatus.ERROR_EXPANDING);
			broadcastError(null, null);
			return;
		}
		
		if ("com.valmelia.wsfdffghhfff.Audio302059.PlaylistManager.action.SAVE".equals(action)) {
			// savePlaylist sets SAVING again, or ERROR_SAVING when there is no playlist or
			// filename.
			setStatus(PlaylistStatus.SAVING);

			// Attempt to extract the given filename.
			String filename = intent.getStringExtra("com.valmelia.wsfdffghhfff.PlaylistManager.extra.FILENAME");

			// Serialize the current playlist configuration.
			savePlaylist(currentPlaylist, filename);
			
			return;
		}
		
		// CANCEL still arrives here because super.onStartCommand queues it, but the flags were
		// already set on the main thread.
		if ("com.valmelia.wsfdffghhfff.Audio302059.PlaylistManager.action.CANCEL".equals(action)){
			// Cancellation is handled in onStartCommand().
		}
	}

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
    	// See if this start request is an explicit cancellation of an outstanding activity.
    	if (intent != null && "com.valmelia.wsfdffghhfff.Audio302059.PlaylistManager.action.CANCEL".equals(intent.getAction())){
    		// onStartCommand runs on the main thread while onHandleIntent may be busy on the
    		// worker thread. The volatile fields make these flags visible to the worker.
    		cancelled = true;

        	// Halt any outstanding playlist loading request.
        	if (store != null)
        		store.state = Playlist.PlaylistLoader.LoaderState.CANCELLED; // Set the cancel flag.
            	
            // Set the wind-down flag for any outstanding playlist expander request.
            if (expander != null)
            	expander.cancel();            

        	// stopSelf() stops the service without waiting for queued requests.
        	stopSelf();
    	}
    	
        // The superclass queues the intent for onHandleIntent, including CANCEL.
        return super.onStartCommand(intent, flags, startId);
    }
    
	/** Shared Preferences settings for use in maintaining manager status between app and service restarts. */
	final static String PLAYLIST_MANAGER_PREFS_NAME = "com.valmelia.wsfdffghhfff.Audio302059.PlaylistManager";

	/** Name assigned to background worker thread bound to the playlist manager. */
	final static String PLAYLIST_MANAGER_NAME = "Audio302059_PlaylistManager";
}
