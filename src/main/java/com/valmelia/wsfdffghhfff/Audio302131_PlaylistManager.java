/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and keeps the resulting playlist in a static field that the rest of the app reads and writes
 * through getPlaylist and setPlaylist. Each request first records a status through setStatus,
 * which updates the volatile field and commits the enum name to private shared preferences, so the
 * static isLoading, isSaving and isExpanding checks can read it from any context. Results go out
 * as broadcasts whose extras carry the filename, playlist id or status name. A CANCEL request is
 * intercepted in onStartCommand, which sets a flag, marks the active loader and expander cancelled
 * and stops the service.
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

/**
 * Loads, expands and saves playlists in the background and reports the results
 * by Intent broadcast. The status of the last operation is kept in shared preferences
 * so that it can be read after the service has finished.
 */
public class Audio302131_PlaylistManager extends IntentService {
	/**
	 * Shared by every instance and by callers of getPlaylist and setPlaylist; the service replaces
	 * it only when a load or expansion yields a non-null playlist, and SAVE and EXPAND read it.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Mirrors the last value given to setStatus; broadcastError and the not-loaded broadcast read
	 * it, so the status must be set before those calls.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Reused for both loading and saving, so onDestroy looks at status to tell which job it holds;
	 * volatile because onStartCommand and onDestroy touch it on the main thread while
	 * onHandleIntent runs on the worker thread.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Set by a CANCEL request and not cleared in this instance, so a later LOAD, or an EXPAND with
	 * a current playlist, handled by the same instance also ends as cancelled.
	 */
	private volatile boolean cancelled;
	
	static Playlist getPlaylist() {
		return currentPlaylist;
	}
	
	/**
	 * Returns null when the file is stale, missing or unreadable, or when the loader reports
	 * cancelled or failed; the status becomes STALE, NOT_FOUND or ERROR_LOADING in the first three
	 * cases and is left unchanged in the last.
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		loader = new Playlist.PlaylistLoader();

		Playlist playlist = null;
		if (loader != null) {
			try {
				long now = System.currentTimeMillis();
				loader.open(this, filename);
				if (!loader.isCancelled() && !loader.hasFailed()) {

					// a playlist older than maxAge (when maxAge > 0) is not used
					long age = now - loader.timestamp;
					// Example with the default maxAge of 86400000 ms: a file stamped 90000000 ms
					// ago is stale and one stamped 1000 ms ago is fresh; a timestamp in the future
					// gives a negative age and is also stale, and a maxAge of 0 or less skips the
					// check.
					if (maxAge > 0L && (age < 0L || age > maxAge)) {	
						setStatus(PlaylistStatus.STALE);
					} else {						
						playlist = loader.readPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					}
				}
			} catch(FileNotFoundException fnfe) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch(IOException ex) {
				ex.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
        return playlist;
        
	}
	
	/**
	 * Returns the last stored status of a playlist operation, or UNKNOWN if none is stored.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		// The contains check makes a status that was never written read as UNKNOWN; a stored
		// string that is not a PlaylistStatus name makes valueOf throw IllegalArgumentException.
		PlaylistStatus value = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences("com.valmelia.wsfdffghhfff.Audio302131.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS")) {
			String name = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
			value = PlaylistStatus.valueOf(name);
		}
		
		return value;
	}
	
	static void setPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	
	/**
	 * A null playlist, or a null or empty filename, skips the write and reports ERROR_SAVING; on
	 * success the final status is SAVED, and PLAYLIST_SAVED carries the filename.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// Overwrites the loader field, which is why onDestroy checks for SAVING before
			// cancelling it.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null) {
				try {
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					Intent message = new Intent();
					message.setAction("com.valmelia.wsfdffghhfff.Audio302131.PlaylistManager.broadcast.PLAYLIST_SAVED");
			        message.addCategory(Intent.CATEGORY_DEFAULT);
			        message.putExtra("com.valmelia.wsfdffghhfff.PlaylistManager.extra.FILENAME", filename);
			        sendBroadcast(message);
				} catch(IOException ioe) {
					ioe.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);		
				}
			}
		} else {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);		
		}
	}
	
	/**
	 * Uses commit, which writes synchronously, so the new value is stored before any broadcast
	 * that follows it, and a receiver that calls getStatus sees it.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		
		SharedPreferences prefs = getSharedPreferences("com.valmelia.wsfdffghhfff.Audio302131.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor ed = prefs.edit();
			if (ed != null) {
				ed.putString("STATUS", status.name());
				ed.commit();
			}
		}
	}


    public Audio302131_PlaylistManager() {
        super("Audio302131_PlaylistManager");
    }
    
    /**
     * STATUS comes from the status field rather than a parameter; the filename and id extras are
     * added only when non-null, so receivers must allow for them to be absent.
     */
    private void broadcastError(String filename, String playlistId) {
		Intent message = new Intent();
		message.setAction("com.valmelia.wsfdffghhfff.Audio302131.PlaylistManager.broadcast.ERROR");
        message.addCategory(Intent.CATEGORY_DEFAULT);
        message.putExtra("com.valmelia.wsfdffghhfff.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) {
        	message.putExtra("com.valmelia.wsfdffghhfff.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
        	message.putExtra("com.valmelia.wsfdffghhfff.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        sendBroadcast(message);
    }
    
	static boolean isExpanding(ContextWrapper context) {
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * EXPANDING counts as loading here and also as saving in isSaving, so while an expansion runs
	 * both checks return true.
	 */
	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

    
    @Override
    public void onCreate() {
    	super.onCreate();
    }
    
    
    /*
     *  Cancels a running load (but not a save) and a running expansion.
     */
    @Override
    public void onDestroy() {
		// A save is allowed to finish; otherwise a running or pending loader is marked CANCELLED
		// directly through its state field.
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isRunning() || loader.isPending())) {
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		} 
		if (expander != null && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}
    	
    	super.onDestroy();
    }

    

	/**
	 * Handles the load, expand and save actions. Each operation updates the stored status
	 * and reports its result by broadcast.
	 */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.valmelia.wsfdffghhfff.Audio302131.PlaylistManager.action.LOAD".equals(action)) {	            	
            	setStatus(PlaylistStatus.LOADING);
            	
            	String filename = intent.getStringExtra("com.valmelia.wsfdffghhfff.PlaylistManager.extra.FILENAME");
            	// Defaults to 86400000 ms, one day, when the caller gives no age.
            	long maxAge = intent.getLongExtra("com.valmelia.wsfdffghhfff.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
            	if (filename != null && !"".equals(filename)) {

                	Playlist playlist = loadPlaylist(filename, maxAge);
                	// Checked before the result, so a cancel wins even when a playlist was read.
                	boolean loadStopped = (cancelled || 
                			(loader != null && loader.isCancelled()) || 
                			(expander != null && expander.isCancelled()));
        			if (loadStopped) {
        				setStatus(PlaylistStatus.CANCELLED_LOADING);
        				broadcastError(filename, null);		
        			} else if (playlist != null) {
                    	if (playlist != null) {
			    			Intent message = new Intent();
			    			message.setAction("com.valmelia.wsfdffghhfff.Audio302131.PlaylistManager.broadcast.PLAYLIST_LOADED");
			                message.addCategory(Intent.CATEGORY_DEFAULT);
		                    // The static playlist is replaced only on this path; a stale or failed
		                    // load keeps the previous one.
		                    currentPlaylist = playlist;
		                    message.putExtra("com.valmelia.wsfdffghhfff.PlaylistManager.extra.FILENAME", filename);
		                    sendBroadcast(message);
                    	} 
        			} else {
    					Intent message = new Intent();
    					message.setAction("com.valmelia.wsfdffghhfff.Audio302131.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
    		            message.addCategory(Intent.CATEGORY_DEFAULT);
    		            // Status here is STALE, NOT_FOUND or ERROR_LOADING, or still LOADING when
    		            // the loader reported failure without throwing.
    		            message.putExtra("com.valmelia.wsfdffghhfff.PlaylistManager.extra.STATUS", status.name());
    		            message.putExtra("com.valmelia.wsfdffghhfff.PlaylistManager.extra.FILENAME", filename);
    		            sendBroadcast(message);
        			} 
            	} else {
            		// no file name given, so nothing can be loaded
            		setStatus(PlaylistStatus.ERROR_LOADING);
            		broadcastError(filename, null);		
            	}
            	
            } else if ("com.valmelia.wsfdffghhfff.Audio302131.PlaylistManager.action.EXPAND".equals(action)) {
            	setStatus(PlaylistStatus.EXPANDING);
        		
        		Playlist playlist = null;
        		// Expansion starts from whatever a prior load, expansion or setPlaylist left;
        		// without one, the request ends as ERROR_EXPANDING with no id.
        		Playlist source = currentPlaylist;
        		if (source != null) {
        			String playlistId = source.id;
        			
        			int tracksResId = intent.getIntExtra("com.valmelia.wsfdffghhfff.PlaylistManager.extra.FILES_RES_ID", 0);
                	int titlesResId = intent.getIntExtra("com.valmelia.wsfdffghhfff.PlaylistManager.extra.TITLES_RES_ID", 0);
                	int descsResId = intent.getIntExtra("com.valmelia.wsfdffghhfff.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                	int trackTypeIdsResId = intent.getIntExtra("com.valmelia.wsfdffghhfff.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                	String filename = intent.getStringExtra("com.valmelia.wsfdffghhfff.PlaylistManager.extra.FILENAME");
                	// Only an empty string turns saving off here; a null filename with the extra
                	// set still saves, and savePlaylist then reports ERROR_SAVING.
                	boolean save = !"".equals(filename) && intent.getBooleanExtra("com.valmelia.wsfdffghhfff.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
	
		        	if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, source.id);		
						return;
		        	} else if (source != null) {
		        		Resources r = getResources();
		        		if (r != null) {
							// Created before the second cancelled check, so a cancel that arrives
							// after onStartCommand's cascade still reaches the new expander, whose
							// cancelled state is read below.
							expander = new Playlist.PlaylistExpander(source.id, source.name);
							if (cancelled) {
								expander.cancel();
							}
							if (expander != null) {
					        	// Each of the four ids must name a string-array resource; the
					        	// extras default to 0, which names none.
					        	String[] tracks = r.getStringArray(tracksResId);
					        	String[] titles = r.getStringArray(titlesResId);
					        	String[] descs = r.getStringArray(descsResId);
					        	String[] trackTypeIdsArr = r.getStringArray(trackTypeIdsResId);
					        	
			        			// triggers the expand function
					        	expander.description = source.description;
					        	playlist = expander.expand(tracks, titles, descs, trackTypeIdsArr).build();
							}
		        		}
		        	}
        	
	            	// check for cancel first
	            	if (expander != null && expander.isCancelled()) {
						// Cancel is tested before the result, so a cancelled expansion is not
						// published even if build returned a playlist.
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);	
		        	} else if (playlist != null) {		
		        		setStatus(PlaylistStatus.EXPANDED);
		            	if (playlist != null) {  
	        				Intent message = new Intent();
		        			message.setAction("com.valmelia.wsfdffghhfff.Audio302131.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			                message.addCategory(Intent.CATEGORY_DEFAULT);
		        			// The expanded playlist replaces the source before the broadcast, so a
		        			// receiver that calls getPlaylist gets the new one.
		        			currentPlaylist = playlist;
		        			message.putExtra("com.valmelia.wsfdffghhfff.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
		                    sendBroadcast(message);
			            }
		            	// Saving follows the EXPANDED broadcast, so when save is set the stored
		            	// status ends as SAVED or ERROR_SAVING rather than EXPANDED.
		            	if (save) {
		            		savePlaylist(playlist, filename);
		            	} 
		            } else {	            		
	            		setStatus(PlaylistStatus.ERROR_EXPANDING);
	        			broadcastError(null, playlistId);
	            	}
        		} else {
        			setStatus(PlaylistStatus.ERROR_EXPANDING);
        			broadcastError(null, null);
        		}

            	
            } else if ("com.valmelia.wsfdffghhfff.Audio302131.PlaylistManager.action.SAVE".equals(action)) {
            	// Uses whatever the static playlist holds; when it is null, savePlaylist reports
            	// ERROR_SAVING.
            	setStatus(PlaylistStatus.SAVING);
            	String filename = intent.getStringExtra("com.valmelia.wsfdffghhfff.PlaylistManager.extra.FILENAME");
            	savePlaylist(currentPlaylist, filename);
            	            	
            } else if ("com.valmelia.wsfdffghhfff.Audio302131.PlaylistManager.action.CANCEL".equals(action)) {	
            	// cancellation is handled in onStartCommand
            }	            	
        }
    }
    

    /*
     * Cancel requests are handled here, before they reach the work queue.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.valmelia.wsfdffghhfff.Audio302131.PlaylistManager.action.CANCEL".equals(action)) {	
            	// Runs on the main thread, so it can raise the flag while onHandleIntent is still
            	// busy with an earlier request.
            	cancelled = true;
            	
            	// cascade the cancellation to any current loader or expander
            	if (loader != null) {
            		loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            	}
            	if (expander != null) {
            		expander.cancel();
            	}
            	
            	// Stopping the service brings onDestroy, which repeats the cancellation for a
            	// loader or expander still running or pending.
            	stopSelf();
            }
        }
		// The CANCEL intent is still passed on and queued, and onHandleIntent does nothing with
		// it.
		return super.onStartCommand(intent, flags, startId);
    }

}
