/*
 * Runs playlist jobs in a background IntentService. A LOAD intent reads a playlist file and keeps
 * it only if it is younger than a maximum age. EXPAND builds a new playlist from string-array
 * resources using the current playlist's id, and can save it afterwards. SAVE writes the current
 * playlist to a file. Results are kept in the static currentPlaylist, which other code reads
 * through getCurrentPlaylist after a broadcast. Each step stores a PlaylistStatus in shared
 * preferences, which the static isLoading, isExpanding and isSaving read without a service
 * instance, and CANCEL is caught in onStartCommand so it reaches a job that is already running.
 */
package com.valmelia.wsfdffghhfff;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio302064_PlaylistManager extends IntentService {
	private static final String PACKAGE_NAME = "com.valmelia.wsfdffghhfff";
	/**
	 * Kept in a volatile field, not a local, so onStartCommand and onDestroy on the main thread
	 * can mark the loader on the worker thread as cancelled.
	 */
	private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile Playlist.PlaylistExpander playlistExpander;
	/**
	 * Mirrors the last value setStatus wrote to preferences; broadcastError and the not-loaded
	 * broadcast read this copy.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set only by a CANCEL intent and never reset, so any later LOAD or EXPAND on this instance
	 * also ends as cancelled.
	 */
	private volatile boolean cancelled;
	/**
	 * Static so the playlist outlives the service instance; set by a successful load or expand,
	 * read by EXPAND and SAVE.
	 */
	private static Playlist currentPlaylist;
	
	public Audio302064_PlaylistManager(){
		super("Audio302064_PlaylistManager");
	}
	static Playlist getCurrentPlaylist(){
		return currentPlaylist;
	}
	static void setCurrentPlaylist(Playlist playlist){
		currentPlaylist = playlist;
	}
	/**
	 * Returns null on a cancelled or failed open (status left as LOADING), on a stale file
	 * (STALE), a missing file (NOT_FOUND) or an IOException (ERROR_LOADING); a maxAge of zero or
	 * less skips the age check.
	 */
	private Playlist loadPlaylist(String relPlaylistPath, long maxAge){
		Playlist playlist = null;
		playlistLoader = new Playlist.PlaylistLoader();
		if(playlistLoader != null){
			try{
				// Taken before open, so time spent opening does not add to the file's age.
				long now = System.currentTimeMillis();
				playlistLoader.open(this, relPlaylistPath);
				if(playlistLoader.isCancelled() || playlistLoader.hasFailed()){
					return playlist;
				}
				boolean fresh = true;
				long lastLoaded = playlistLoader.timestamp;
				long diff = now - lastLoaded;
				if(maxAge > 0){
					// A negative diff means the timestamp is later than now, and that counts as stale
					// too. With the default maxAge of 86,400,000 ms, a file loaded 25 hours ago is
					// stale.
					if(diff < 0 || diff > maxAge){
						fresh = false;
						setStatus(PlaylistStatus.STALE);
					}
				}
				if(fresh){
					// Only a fresh file is read; a stale one is never parsed.
					playlist = playlistLoader.readPlaylist(Audio302064_PlaylistManager.this);
					setStatus(PlaylistStatus.FRESH);
				}
				else{
					playlist = null;
				}
			}
			catch(FileNotFoundException ex){
				playlist = null;
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch(IOException ex){
				playlist = null;
				ex.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}
	/**
	 * Broadcasts PLAYLIST_SAVED with the path on success; a null playlist, a null or empty path,
	 * or an IOException falls through to ERROR_SAVING and an ERROR broadcast carrying the path.
	 */
	private void savePlaylist(Playlist playlist, String playlistPath){
		if(playlist != null && playlistPath != null && !"".equals(playlistPath)){
			setStatus(PlaylistStatus.SAVING);
			// Replaces any loader left by a LOAD job, so a later CANCEL acts on this saver.
			playlistLoader = new Playlist.PlaylistLoader(playlist);
			if(playlistLoader == null){
				return;
			}
			try{
				playlistLoader.save(Audio302064_PlaylistManager.this, playlistPath);
				setStatus(PlaylistStatus.SAVED);
				final String packageNameDot = "com.valmelia.wsfdffghhfff.Audio302064.PlaylistManager.";
				final String broadCastPlaylistSaved = packageNameDot+"broadcast.PLAYLIST_SAVED";
				Intent intent = new Intent();
				intent.setAction(broadCastPlaylistSaved);
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				intent.putExtra(PACKAGE_NAME+".PlaylistManager.extra.FILENAME", playlistPath);
				sendBroadcast(intent);
				// Returning here keeps the error status and broadcast below for failures only.
				return;
			}
			catch(IOException ex){
				ex.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(playlistPath, null);
	}
	/**
	 * commit writes synchronously, so getStatus called from another component right after sees the
	 * new value.
	 */
	private void setStatus(PlaylistStatus status){
		this.status = status;
		final String prefsName = "com.valmelia.wsfdffghhfff.Audio302064.PlaylistManager";
		SharedPreferences prefs = getSharedPreferences(prefsName, MODE_PRIVATE);
		if(prefs != null){
			SharedPreferences.Editor editor = prefs.edit();
			if(editor != null){
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}
	/**
	 * Returns UNKNOWN when nothing is stored; the stored string must be a PlaylistStatus name for
	 * valueOf to accept it.
	 */
	static PlaylistStatus getStatus(ContextWrapper contextWrapper){
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		final String prefsName = "com.valmelia.wsfdffghhfff.Audio302064.PlaylistManager";
		SharedPreferences prefs = contextWrapper.getSharedPreferences(prefsName, MODE_PRIVATE);
		if(prefs != null && prefs.contains("STATUS")){
			String statusName = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
			status =  PlaylistStatus.valueOf(statusName);
		}
		return status;
	}
	/**
	 * Filename and playlist id extras are added only when not null; receivers tell failures apart
	 * by the STATUS extra.
	 */
	private void broadcastError(String filename, String playlistId){
		final String packageNameDot = "com.valmelia.wsfdffghhfff.Audio302064.PlaylistManager.";
		final String broadCastError = packageNameDot+"broadcast.ERROR";
		
		Intent intent = new Intent();
		intent.setAction(broadCastError);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(PACKAGE_NAME+".PlaylistManager.extra.STATUS", status.name());
		if(filename != null){
			intent.putExtra(PACKAGE_NAME+".PlaylistManager.extra.FILENAME", filename);
		}
		if(playlistId != null){
			intent.putExtra(PACKAGE_NAME+".PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		sendBroadcast(intent);		
	}
	static boolean isExpanding(ContextWrapper contextWrapper){
		boolean expanding = false;
		
		PlaylistStatus status = getStatus(contextWrapper);
		if(status == PlaylistStatus.EXPANDING){
			expanding = true;
		}
		return expanding;
	}
	/**
	 * EXPANDING also counts as loading.
	 */
	static boolean isLoading(ContextWrapper contextWrapper){
		boolean loading = false;
		
		PlaylistStatus status = getStatus(contextWrapper);
		if(status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING){
			loading = true;
		}
		return loading;
	}
	/**
	 * EXPANDING counts too, as an expand job may go on to save.
	 */
	static boolean isSaving(ContextWrapper contextWrapper){
		boolean saving = false;
		
		PlaylistStatus status = getStatus(contextWrapper);
		if(status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING){
			saving = true;
		}
		return saving;
	}
	@Override
    public void onCreate() {
        super.onCreate();
    }
    @Override
    public void onDestroy(){
        // While saving, the loader is left running so the file write is not cut off; the expander
        // is cancelled whatever the status.
        if(status != PlaylistStatus.SAVING){
    		if(playlistLoader != null && (playlistLoader.isRunning() || playlistLoader.isPending())){
    			playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    		}
        }
   		if(playlistExpander != null && (playlistExpander.isRunning() || playlistExpander.isPending())){
   			playlistExpander.cancel();
   		}
        super.onDestroy();
    }
	@Override
	protected void onHandleIntent(Intent intent) {
		if(intent == null)
			return;
		final String packageNameDot = "com.valmelia.wsfdffghhfff.Audio302064.PlaylistManager.";
		final String actionLoad = packageNameDot+"action.LOAD";
		final String actionCancel = packageNameDot+"action.CANCEL";
		final String actionSave = packageNameDot+"action.SAVE";
		final String actionExpand = packageNameDot+"action.EXPAND";
		final String broadCastPlaylistLoaded = packageNameDot+"broadcast.PLAYLIST_LOADED";
		final String broadCastPlaylistNotLoaded = packageNameDot+"broadcast.PLAYLIST_NOT_LOADED";
		final String broadCastPlaylistExpanded = packageNameDot+"broadcast.PLAYLIST_EXPANDED";

		String action = intent.getAction();
		if(actionLoad.equals(action)){
			setStatus(PlaylistStatus.LOADING);
			String filename = intent.getStringExtra(PACKAGE_NAME+".PlaylistManager.extra.FILENAME");
			// A sender can pass zero or less to turn off the age check in loadPlaylist.
			long maxAge = intent.getLongExtra(PACKAGE_NAME+".PlaylistManager.extra.MAX_AGE_MILLISECS", 24*60*60*1000L);
			if(filename != null && !"".equals(filename)){
				Playlist playlist = loadPlaylist(filename, maxAge);
				// Checked after loading because a CANCEL arrives through onStartCommand while
				// loadPlaylist is still running.
				if(cancelled || (playlistLoader != null && playlistLoader.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled())){
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}
				if(playlist != null){
					if(playlist != null){
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(broadCastPlaylistLoaded);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Set before the broadcast so a receiver calling getCurrentPlaylist gets
						// the new playlist.
						currentPlaylist = playlist;
						broadcastIntent.putExtra(PACKAGE_NAME+".PlaylistManager.extra.FILENAME", filename);
						sendBroadcast(broadcastIntent);
					}
				}
				else{
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(broadCastPlaylistNotLoaded);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// Carries whatever status loadPlaylist left: STALE, NOT_FOUND or
					// ERROR_LOADING. It is LOADING if the loader was cancelled or had
					// failed.
					broadcastIntent.putExtra(PACKAGE_NAME+".PlaylistManager.extra.STATUS", status.name());
					broadcastIntent.putExtra(PACKAGE_NAME+".PlaylistManager.extra.FILENAME", filename);
					sendBroadcast(broadcastIntent);
				}
			}
			else{
				// A missing or empty filename ends the job with ERROR_LOADING.
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
			}
		}
		else if(actionExpand.equals(action)){
			setStatus(PlaylistStatus.EXPANDING);
			// Expansion needs a playlist from an earlier load or expand; without one the job fails
			// at once.
			Playlist sourcePlaylist = Audio302064_PlaylistManager.getCurrentPlaylist();
			if(sourcePlaylist == null){
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}
			String playlistId = sourcePlaylist.id;
			// Each id defaults to 0 when its extra is absent; all four must name string-array
			// resources for getStringArray below.
			int filesResId = intent.getIntExtra(PACKAGE_NAME+".PlaylistManager.extra.FILES_RES_ID", 0);
			int titlesResId = intent.getIntExtra(PACKAGE_NAME+".PlaylistManager.extra.TITLES_RES_ID", 0);
			int descriptionsResId = intent.getIntExtra(PACKAGE_NAME+".PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
			int trackTypesResId = intent.getIntExtra(PACKAGE_NAME+".PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
			String filename = intent.getStringExtra(PACKAGE_NAME+".PlaylistManager.extra.FILENAME");
			// Example: a null filename makes !"".equals(filename) true, so with the flag set
			// saving goes ahead and savePlaylist then rejects the null path with ERROR_SAVING.
			boolean saveAfterExpanding = ((!"".equals(filename) && intent.getBooleanExtra(PACKAGE_NAME+".PlaylistManager.extra.SAVE_AFTER_EXPANDING", false))? true : false);
			Playlist playlist = null;
			if(cancelled){
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, sourcePlaylist.id);
				return;
			}
			else if(sourcePlaylist != null){
				Resources resources = getResources();
				if(resources != null){
					// Stored in the field before the arrays are read so a CANCEL from
					// onStartCommand can reach it.
					playlistExpander = new Playlist.PlaylistExpander(sourcePlaylist.id, sourcePlaylist.name);
					// Rechecked because a CANCEL may arrive between the check above and the field
					// being set.
					if(cancelled){
						playlistExpander.cancel();
					}
					if(playlistExpander != null){
						String[] files = resources.getStringArray(filesResId);
						String[] titles = resources.getStringArray(titlesResId);
						String[] descriptions = resources.getStringArray(descriptionsResId);
						String[] trackTypes = resources.getStringArray(trackTypesResId);
						// The expanded playlist keeps the source's id, name and version.
						playlistExpander.version = sourcePlaylist.version;
						playlist = playlistExpander.expand(files, titles, descriptions, trackTypes).build();
					}
				}
			}
			// Cancellation wins over a built playlist, so a cancelled expand never replaces
			// currentPlaylist.
			if(playlistExpander != null && playlistExpander.isCancelled()){
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlistId);
			}
			else if(playlist != null){
				setStatus(PlaylistStatus.EXPANDED);
				if(playlist != null){
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(broadCastPlaylistExpanded);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					currentPlaylist = playlist;
					broadcastIntent.putExtra(PACKAGE_NAME+".PlaylistManager.extra.PLAYLIST_ID", playlist.id);
					sendBroadcast(broadcastIntent);
				}
				// Runs after the EXPANDED broadcast, so the status moves on to SAVING and then
				// SAVED or ERROR_SAVING.
				if(saveAfterExpanding){
					savePlaylist(playlist, filename);
				}
			}
			else{
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, playlistId);
			}
		}
		else if(actionSave.equals(action)){
			// Saves whatever currentPlaylist holds; if nothing was loaded or expanded,
			// savePlaylist reports ERROR_SAVING.
			setStatus(PlaylistStatus.SAVING);
			Playlist playlist = getCurrentPlaylist();
			String playlistPath = intent.getStringExtra(PACKAGE_NAME+".PlaylistManager.extra.FILENAME");
			savePlaylist(playlist, playlistPath);
		}
		else if(actionCancel.equals(action)){
			// cancellation is handled in onStartCommand
		}
	}
	/**
	 * Runs on the main thread as each intent arrives, so a CANCEL takes effect while an earlier
	 * job is still in onHandleIntent; the intent is still passed to super and queued, where
	 * onHandleIntent does nothing with it.
	 */
	@Override
    public int onStartCommand(Intent intent, int flags, int startId) {
		if(intent != null){
			final String packageNameDot = "com.valmelia.wsfdffghhfff.Audio302064.PlaylistManager.";
			final String actionCancel = packageNameDot+"action.CANCEL";
			String action = intent.getAction();
			if(actionCancel.equals(action)){
				cancelled = true;
				if(playlistLoader != null){
					playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if(playlistExpander != null){
					playlistExpander.cancel();
				}
				// stopSelf without a start id stops the service even if other intents are still
				// queued.
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId); 
	}
}
