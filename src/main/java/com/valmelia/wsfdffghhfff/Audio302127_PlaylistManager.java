/*
 * Loads, expands and saves one shared playlist on an IntentService worker thread, driven by LOAD,
 * EXPAND, SAVE and CANCEL intent actions. Each step records a PlaylistStatus both in a volatile
 * field and in private SharedPreferences under "STATUS", so static helpers can report progress to
 * any ContextWrapper. Outcomes go out as broadcasts. The result of a load or expansion is kept in
 * a static field that EXPAND and SAVE read, so EXPAND needs an earlier successful LOAD or a call
 * to setCurrentPlaylist. CANCEL is handled on the main thread in onStartCommand, which raises a
 * flag and cancels the running loader or expander; onHandleIntent checks for that after its work.
 */
package com.valmelia.wsfdffghhfff;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

import static com.valmelia.wsfdffghhfff.PlaylistStatus.*;

public class Audio302127_PlaylistManager extends IntentService {

	/**
	 * Holds the loader from the latest load or save. It is volatile because onHandleIntent assigns
	 * it on the worker thread while onStartCommand and onDestroy read it on the main thread.
	 */
	private       volatile Playlist.PlaylistLoader    fileTask;
	private       volatile Playlist.PlaylistExpander  expandTask;
	/**
	 * Set to true by a CANCEL intent and checked by the LOAD and EXPAND branches.
	 */
	private       volatile boolean           cancelled;
	/**
	 * Mirrors the last value passed to saveStatus, and broadcastError copies it into the STATUS
	 * extra, so saveStatus must run before broadcastError.
	 */
	private       volatile PlaylistStatus    status = UNKNOWN;
	/**
	 * Static, so it is shared by every instance in the process. LOAD and EXPAND replace it only on
	 * success, and SAVE writes whatever it holds.
	 */
	private        static Playlist           currentPlaylist;

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * Reads the persisted status rather than the field, so it works from any component without a
	 * reference to the service.
	 */
	static boolean isExpanding(ContextWrapper context) {
		return EXPANDING == Audio302127_PlaylistManager.readStatus(context);
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus s = readStatus(context);
		return s == LOADING || s == EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus s = readStatus(context);
		return s == SAVING || s == EXPANDING;
	}

	/**
	 * Returns null and saves no status if the loader is cancelled or failed, leaving the caller's
	 * LOADING in place. Example: with maxAge 86400000 and a file timestamp 90000000 ms before now,
	 * the age exceeds the limit, so the result is STALE and null. A timestamp in the future counts
	 * as stale too, and a maxAge of zero or less turns the check off.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMilliSecs) {
		long lastModAgeMillis;
		long now;
		PlaylistStatus readErrorStatus;
		Playlist playlist = null;
		           fileTask = new Playlist.PlaylistLoader();
		if (fileTask != null) {
		try{       now = System.currentTimeMillis();
			       fileTask.open(this, filename);
			if (fileTask.isCancelled() || fileTask.hasFailed())
				return playlist;
		           lastModAgeMillis = now - fileTask.timestamp;
		    if (maxAgeMilliSecs > 0 && (lastModAgeMillis < 0 || lastModAgeMillis > maxAgeMilliSecs)) {
			    // don't load stale playlists
			    this.saveStatus(STALE);
			    return playlist;
		    }
			      playlist = fileTask.readPlaylist(this);
		    	  this.saveStatus(FRESH);
		    	  return playlist;
		}catch (FileNotFoundException e) {      readErrorStatus = NOT_FOUND;
		}catch (IOException          e) {e.printStackTrace();readErrorStatus = ERROR_LOADING;
		}
		// Reached only from the catch blocks: NOT_FOUND for a missing file, ERROR_LOADING for
		// other I/O errors.
		this.saveStatus(readErrorStatus);
		}
		return playlist;
	}

	/**
	 * A null playlist or a null or empty filename is rejected with ERROR_SAVING and an error
	 * broadcast. Otherwise the playlist is wrapped in a loader and written; success yields SAVED
	 * and a PLAYLIST_SAVED broadcast carrying the filename.
	 */
	private void savePlaylist(Playlist playlist, String filename) {

		if (playlist   == null
		||  filename   == null
		||  "".equals(  filename )){
			saveStatus(ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		saveStatus(SAVING);
		        fileTask = new Playlist.PlaylistLoader( playlist );
		if (    fileTask == null) {
			return;
		}
		try{
			   fileTask.save(this, filename);
				saveStatus(SAVED);
		Intent intent = new Intent()
		.setAction       ("com.valmelia.wsfdffghhfff.Audio302127.PlaylistManager.broadcast.PLAYLIST_SAVED")
		.addCategory     (Intent.CATEGORY_DEFAULT)
		.putExtra        ("com.valmelia.wsfdffghhfff.PlaylistManager.extra.FILENAME", filename);
		        sendBroadcast     (  intent   );
		}catch(FileNotFoundException e) {e.printStackTrace();
			saveStatus(ERROR_SAVING);
			broadcastError(filename, null);
		}catch(IOException           e) {e.printStackTrace();
			saveStatus(ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/**
	 * Updates the field first and then persists it with commit, which writes synchronously, so
	 * readStatus elsewhere sees the new value once this returns.
	 */
	private void saveStatus(PlaylistStatus status) {
		   this.status  = status;
		SharedPreferences prefs = getSharedPreferences("com.valmelia.wsfdffghhfff.Audio302127.PlaylistManager" ,MODE_PRIVATE);
		if ( prefs      != null   ) {
		SharedPreferences.Editor editor = prefs.edit();
		if ( editor     != null   ) {
			 editor.putString("STATUS", status.name() );
			 editor.commit();
		}
		}
	}

	/**
	 * Returns UNKNOWN when no status has been stored. A stored string that names no constant makes
	 * valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = UNKNOWN;
		String         value;
		SharedPreferences prefs = context.getSharedPreferences("com.valmelia.wsfdffghhfff.Audio302127.PlaylistManager" ,MODE_PRIVATE);
		if(prefs !=      null    && prefs.contains("STATUS")){
			value   =     prefs.getString("STATUS", UNKNOWN. name());
			status  = PlaylistStatus. valueOf( value );
		}
		return  status;
	}

	/**
	 * The filename and playlist id extras are added only when non-null, so receivers must allow
	 * for either being absent.
	 */
	private void broadcastError(String filename, String playlistId) {

		Intent intent = new Intent()
		.setAction       ("com.valmelia.wsfdffghhfff.Audio302127.PlaylistManager.broadcast.ERROR")
		.addCategory     (Intent.CATEGORY_DEFAULT)
		.putExtra        ("com.valmelia.wsfdffghhfff.PlaylistManager.extra.STATUS", status.name());
		if (filename    != null)
		    intent.putExtra   ("com.valmelia.wsfdffghhfff.PlaylistManager.extra.FILENAME", filename);
		if (playlistId  != null)
		    intent.putExtra   ("com.valmelia.wsfdffghhfff.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		           sendBroadcast ( intent    );
	}

	public Audio302127_PlaylistManager() {
		super   ( Audio302127_PlaylistManager.class.getSimpleName() );
	}

	@Override
	public void onCreate() {

		super.onCreate();
	}

	@Override
	public void onDestroy() {

		// A running loader is left alone while the status is SAVING, so a write in progress is not
		// marked cancelled. Any other pending or running loader or expander is cancelled.
		if (status != SAVING && fileTask != null && (fileTask.isPending() || fileTask.isRunning()))
			fileTask.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		if (expandTask != null && (expandTask.isPending() || expandTask.isRunning()))
			expandTask.cancel();
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {

		// Runs on the main thread before the intent is queued, so cancellation reaches work
		// already running instead of waiting behind it. The CANCEL intent is still passed on and
		// later reaches onHandleIntent, which ignores it.
		if (intent != null && "com.valmelia.wsfdffghhfff.Audio302127.PlaylistManager.action.CANCEL".equals(intent.getAction()))	{
			       cancelled = true;
			if (  fileTask != null)
				  fileTask.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			if (expandTask != null)
				expandTask.cancel();
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String pFilename, filename;
		Playlist playlist = null;
		long maxAge;
		String pPlaylistId;
		int arrFilesResId, arrTitlesResId, arrDescriptionsResId, arrTypesResId;
		boolean saveAfterExpanding;
		String action;

		if (intent == null)
			return;
		action    = intent.getAction();

		if ("com.valmelia.wsfdffghhfff.Audio302127.PlaylistManager.action.LOAD".equals (action)) {
			saveStatus(LOADING);

			filename  = intent.getStringExtra("com.valmelia.wsfdffghhfff.PlaylistManager.extra.FILENAME");
			// The default maximum age is 86400000 ms, which is 24 hours.
			maxAge	  = intent.getLongExtra  ("com.valmelia.wsfdffghhfff.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);

		if ((filename != null) && !("".equals(filename))) {
			    pFilename = filename;
				playlist  = loadPlaylist(filename, maxAge);
			// Cancellation takes precedence: any loaded playlist is discarded and
			// CANCELLED_LOADING is reported.
			if (cancelled
		     || (fileTask   != null && fileTask.isCancelled())
		     || (expandTask != null && expandTask.isCancelled())) {
				 saveStatus(CANCELLED_LOADING);
				 broadcastError(pFilename, null);
				 return;
			}
		// The broadcast status can be STALE, NOT_FOUND or ERROR_LOADING, or LOADING when the
		// loader failed or was cancelled without recording a status.
		if 	(playlist		== null) {
			     Intent broadcast = new Intent()
			     .setAction      ("com.valmelia.wsfdffghhfff.Audio302127.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED")
			     .addCategory    (Intent.CATEGORY_DEFAULT)
			     .putExtra       ("com.valmelia.wsfdffghhfff.PlaylistManager.extra.STATUS", status.name())
			     .putExtra       ("com.valmelia.wsfdffghhfff.PlaylistManager.extra.FILENAME", pFilename);
			     sendBroadcast (broadcast);
			} else
		if (playlist		!= null) {
		    Intent broadcast =
		    new Intent()
		    .setAction      ("com.valmelia.wsfdffghhfff.Audio302127.PlaylistManager.broadcast.PLAYLIST_LOADED")
			.addCategory    (Intent.CATEGORY_DEFAULT);
			   currentPlaylist = playlist;
			   broadcast.putExtra("com.valmelia.wsfdffghhfff.PlaylistManager.extra.FILENAME", pFilename);
			   sendBroadcast (broadcast);
		    }
		} else {
				// Reached when the FILENAME extra is missing or empty.
				saveStatus(ERROR_LOADING);
				broadcastError(filename, null);
			}
		} else
		if ("com.valmelia.wsfdffghhfff.Audio302127.PlaylistManager.action.EXPAND".equals(action)) {
			saveStatus(EXPANDING);

			playlist = currentPlaylist;
			if (playlist !=null){
			pPlaylistId       = playlist.id;
			// A missing resource id extra yields 0, which getStringArray rejects with
			// Resources.NotFoundException.
			arrFilesResId 	  = intent.getIntExtra    ("com.valmelia.wsfdffghhfff.PlaylistManager.extra.FILES_RES_ID", 0);
			arrTitlesResId    = intent.getIntExtra    ("com.valmelia.wsfdffghhfff.PlaylistManager.extra.TITLES_RES_ID", 0);
			arrDescriptionsResId = intent.getIntExtra("com.valmelia.wsfdffghhfff.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
			arrTypesResId   = intent.getIntExtra    ("com.valmelia.wsfdffghhfff.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
			filename          = intent.getStringExtra ("com.valmelia.wsfdffghhfff.PlaylistManager.extra.FILENAME");
			// A null filename makes the first test true, so it still allows saving; savePlaylist
			// then rejects it with ERROR_SAVING.
			saveAfterExpanding = 	      !"".equals  (filename)
                              &&   intent.getBooleanExtra("com.valmelia.wsfdffghhfff.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
			}else {
				saveStatus(ERROR_EXPANDING);
				   broadcastError(null, null);
				   return;
			}
		Resources resources = null;
		Playlist expanded   = null;
		String[] files,titles,descriptions,types;
		// Cancellation is checked before the expander is built and again right after, so a CANCEL
		// that arrives in between cancels the new expander.
		if (cancelled) {
				saveStatus(CANCELLED_EXPANDING);
				   broadcastError(null, playlist.id);
				   return;
			} else   {
	    if (playlist        !=null ){
				resources	= 		this.getResources();
	    if (resources       !=null ){
				expandTask  =           new Playlist.PlaylistExpander(
				   playlist.id,
				   playlist.name
				);
				if (cancelled) {
				   expandTask.cancel();
				}
	    if (expandTask      !=null ) {
				   files       = resources.getStringArray(arrFilesResId);
				   titles      = resources.getStringArray(arrTitlesResId);
				   descriptions= resources.getStringArray(arrDescriptionsResId);
				   types     = resources.getStringArray(arrTypesResId);
				// Copies the description so the expanded playlist keeps it.
				expandTask.description		= playlist. description;
				// Builds the expanded playlist from four parallel string arrays, carrying over the
				// id, name and description of the current playlist.
				expanded = expandTask.expand(files,titles,descriptions,types).build();
				}
				}
				}
			}
				// A cancelled expander wins over a built result, so the expanded playlist is
				// dropped and currentPlaylist keeps the previous one.
				if (
				   expandTask	 != null
				&& expandTask.isCancelled()) {
				saveStatus(CANCELLED_EXPANDING);
				broadcastError(null, pPlaylistId);
				return;
			} else
				if (expanded	 != null) {
					saveStatus(EXPANDED);
						   currentPlaylist = expanded;
					Intent
					broadcast	= new Intent();
					broadcast.setAction	("com.valmelia.wsfdffghhfff.Audio302127.PlaylistManager.broadcast.PLAYLIST_EXPANDED")
						  .addCategory	(Intent.CATEGORY_DEFAULT)
						  .putExtra	("com.valmelia.wsfdffghhfff.PlaylistManager.extra.PLAYLIST_ID", expanded. id);
					sendBroadcast	(broadcast);

					// Runs after the EXPANDED broadcast, so receivers may see EXPANDED before the
					// status moves on to SAVING, SAVED or ERROR_SAVING.
					if (saveAfterExpanding) {
					savePlaylist	(expanded, filename);
					}
				} else {
					saveStatus		(ERROR_EXPANDING);
					   broadcastError(null, pPlaylistId);
				}
		} else
		if ("com.valmelia.wsfdffghhfff.Audio302127.PlaylistManager.action.SAVE".equals(action)) {
			// savePlaylist sets SAVING again unless its input is invalid, in which case it records
			// ERROR_SAVING instead.
			saveStatus(SAVING);
			filename   = intent.getStringExtra("com.valmelia.wsfdffghhfff.PlaylistManager.extra.FILENAME");
			savePlaylist(currentPlaylist, filename);

		} else
		if ("com.valmelia.wsfdffghhfff.Audio302127.PlaylistManager.action.CANCEL".equals(action)) {
			// cancelling is handled in onStartCommand()
	 	}
	}
}
