/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread,
 * chosen by the intent action, and reports each outcome as a broadcast carrying a filename,
 * playlist id or status name. Each step records a PlaylistStatus in a volatile field and in
 * private shared preferences, so the static helpers can query progress from other components. The
 * loaded or expanded playlist is kept in a static field that EXPAND and SAVE read, so a LOAD or a
 * setCurrentPlaylist call must come first. CANCEL is acted on in onStartCommand, before queuing,
 * by flagging the active loader or expander.
 */
package com.valmelia.wsfdffghhfff;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio302097_PlaylistManager extends IntentService
{
   public static final String BROADCAST_PLAYLIST_SAVED =
      "com.valmelia.wsfdffghhfff.Audio302097.PlaylistManager.broadcast.PLAYLIST_SAVED"; 
   public static final String BROADCAST_PLAYLIST_LOADED =
      "com.valmelia.wsfdffghhfff.Audio302097.PlaylistManager.broadcast.PLAYLIST_LOADED";
   public static final String BROADCAST_PLAYLIST_EXPANDED =
      "com.valmelia.wsfdffghhfff.Audio302097.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
   public static final String BROADCAST_PLAYLIST_NOT_LOADED =
      "com.valmelia.wsfdffghhfff.Audio302097.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
   public static final String BROADCAST_ERROR =
      "com.valmelia.wsfdffghhfff.Audio302097.PlaylistManager.broadcast.ERROR";
   
   public static final String ACTION_LOAD = 
      "com.valmelia.wsfdffghhfff.Audio302097.PlaylistManager.action.LOAD";
   public static final String ACTION_SAVE = 
      "com.valmelia.wsfdffghhfff.Audio302097.PlaylistManager.action.SAVE";
   public static final String ACTION_EXPAND = 
      "com.valmelia.wsfdffghhfff.Audio302097.PlaylistManager.action.EXPAND";
   public static final String ACTION_CANCEL = 
      "com.valmelia.wsfdffghhfff.Audio302097.PlaylistManager.action.CANCEL";
   
   public static final String EXTRA_FILENAME =
      "com.valmelia.wsfdffghhfff.PlaylistManager.extra.FILENAME";
   public static final String EXTRA_MAX_AGE_MILLISECS =
      "com.valmelia.wsfdffghhfff.PlaylistManager.extra.MAX_AGE_MILLISECS";
   public static final String EXTRA_FILES_RES_ID =
      "com.valmelia.wsfdffghhfff.PlaylistManager.extra.FILES_RES_ID";
   public static final String EXTRA_TITLES_RES_ID =
      "com.valmelia.wsfdffghhfff.PlaylistManager.extra.TITLES_RES_ID";
   public static final String EXTRA_DESCRIPTIONS_RES_ID =
      "com.valmelia.wsfdffghhfff.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
   public static final String EXTRA_TRACK_TYPES_RES_ID =
      "com.valmelia.wsfdffghhfff.PlaylistManager.extra.TRACK_TYPES_RES_ID";
   public static final String EXTRA_PLAYLIST_ID =
      "com.valmelia.wsfdffghhfff.PlaylistManager.extra.PLAYLIST_ID";
   public static final String EXTRA_SAVE_AFTER_EXPANDING =
      "com.valmelia.wsfdffghhfff.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
   public static final String EXTRA_STATUS =
      "com.valmelia.wsfdffghhfff.PlaylistManager.extra.STATUS";
   
   private static final String PREFERENCES_FILE =
      "com.valmelia.wsfdffghhfff.Audio302097.PlaylistManager";
   private static final String PREF_STATUS = "STATUS";
   /**
    * 24 * 60 * 60 * 1000 = 86,400,000 ms, computed in int arithmetic (it fits below 2^31) and then
    * widened to long.
    */
   public static final long ONE_DAY_IN_MILLISECONDS = 24 * 60 * 60 * 1000;
   
   /**
    * Replaced on every load and on every save, so onStartCommand and onDestroy can mark whichever
    * loader is active as cancelled.
    */
   private volatile Playlist.PlaylistLoader playlistFile;
   private volatile Playlist.PlaylistExpander expander;
   /**
    * In-memory copy of the last status passed to setStatus; broadcasts report its name.
    */
   private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
   /**
    * Written by a CANCEL on the main thread and read by the worker thread, hence volatile; this
    * class only ever sets it to true, so it stays set for the life of the service instance.
    */
   private volatile boolean cancelled;
   
   /**
    * Static, so it outlives a service instance that stops when its queue empties and is shared
    * with callers of the static accessors.
    */
   private static Playlist currentPlaylist;
   
   public Audio302097_PlaylistManager()
   {
      super("Audio302097_PlaylistManager");
   }

   /**
    * Reads the persisted status rather than the field, so callers without the service instance see
    * the last state; null preferences or a missing key yield UNKNOWN, and valueOf throws
    * IllegalArgumentException if the stored text is not a constant name.
    */
   static PlaylistStatus readStatus(ContextWrapper context)
   {
      PlaylistStatus status = PlaylistStatus.UNKNOWN;
      SharedPreferences settings = context.getSharedPreferences(PREFERENCES_FILE, MODE_PRIVATE);
      if ((settings != null) && (settings.contains(PREF_STATUS)))
      {
         status = PlaylistStatus.valueOf(settings.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
      }
      return status;
   }

   /**
    * This helper and the two below re-read preferences on each call, so consecutive calls can see
    * different states while the worker runs.
    */
   static boolean isSavingOrExpanding(ContextWrapper context)
   {
      PlaylistStatus status = readStatus(context);
      return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
   }

   static boolean isLoadingOrExpanding(ContextWrapper context)
   {
      PlaylistStatus status = readStatus(context);
      return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
   }

   static boolean isExpanding(ContextWrapper context)
   {
      PlaylistStatus status = readStatus(context);
      return status == PlaylistStatus.EXPANDING;
   }
   
   static Playlist getCurrentPlaylist()
   {
      return currentPlaylist;
   }
   
   static void setCurrentPlaylist(Playlist playlist)
   {
      currentPlaylist = playlist;
   }

   @Override
   protected void onHandleIntent(Intent intent)
   {
      if (intent != null)
      {
         final String action = intent.getAction();
         if (ACTION_LOAD.equals(action))
         {
            // LOADING is stored before validation so isLoadingOrExpanding reports true while the
            // file is read.
            setStatus(PlaylistStatus.LOADING);
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            // Defaults to one day; zero or a negative value turns off the staleness test in
            // loadPlaylist.
            final long ageMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, ONE_DAY_IN_MILLISECONDS);
            if ((filename == null) || ("".equals(filename)))
            {
               setStatus(PlaylistStatus.ERROR_LOADING);
               broadcastError(filename, null);
               return;
            }
            Playlist playlist = loadPlaylist(filename, ageMillis);
            // Checked after loading returns because a CANCEL can arrive while loadPlaylist is
            // blocked; a cancelled load reports CANCELLED_LOADING even if a playlist was read, and
            // the current playlist is left unchanged.
            if (cancelled || ((playlistFile != null) && (playlistFile.isCancelled())) ||
                ((expander != null) && (expander.isCancelled())))
            {
               setStatus(PlaylistStatus.CANCELLED_LOADING);
               broadcastError(filename, null);
               return;
            }
            if (playlist != null)
            {
               if (playlist != null)
               {
                  Intent broadcast = new Intent();
                  broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
                  broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                  // Stored before the broadcast is sent so receivers can fetch it with
                  // getCurrentPlaylist; the broadcast itself carries only the filename.
                  setCurrentPlaylist(playlist);
                  broadcast.putExtra(EXTRA_FILENAME, filename);
                  sendBroadcast(broadcast);
               }
            }
            else
            {
               // Reached when loadPlaylist returned null without cancellation: status is STALE,
               // NOT_FOUND, ERROR_LOADING, or still LOADING if the loader reported failure, and
               // receivers get that name.
               Intent broadcast = new Intent();
               broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
               broadcast.addCategory(Intent.CATEGORY_DEFAULT);
               broadcast.putExtra(EXTRA_STATUS, status.name());
               broadcast.putExtra(EXTRA_FILENAME, filename);
               sendBroadcast(broadcast);
            }
         }
         else if (ACTION_EXPAND.equals(action))
         {
            setStatus(PlaylistStatus.EXPANDING);
            Playlist playlist = getCurrentPlaylist();
            if (playlist == null)
            {
               setStatus(PlaylistStatus.ERROR_EXPANDING);
               broadcastError(null, null);
               return;
            }
            String playlistID = playlist.id;
            // Resource ids default to 0 when the extra is absent and are passed on to
            // expandPlaylist as given.
            final int filesId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
            final int titlesId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
            final int descriptionsId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
            final int typesId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            // Saving afterwards needs SAVE_AFTER_EXPANDING set true and a filename other than "";
            // a null filename passes this test and is then rejected by savePlaylist with
            // ERROR_SAVING.
            final boolean save = (!"".equals(filename)) &&
                                 intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
            playlist = expandPlaylist(playlist, filesId, titlesId, descriptionsId, typesId);
            // expandPlaylist has already set this status and broadcast the error when the
            // cancelled flag was set on entry, so return without a second broadcast.
            if (status == PlaylistStatus.CANCELLED_EXPANDING)
            {
               return;
            }
            // An expander cancelled during expansion is detected here instead.
            if ((expander != null) && (expander.isCancelled()))
            {
               setStatus(PlaylistStatus.CANCELLED_EXPANDING);
               broadcastError(null, playlistID);
               return;
            }
            if (playlist == null)
            {
               setStatus(PlaylistStatus.ERROR_EXPANDING);
               broadcastError(null, playlistID);
               return;
            }
            setStatus(PlaylistStatus.EXPANDED);
            if (playlist != null)
            {
               Intent broadcast = new Intent();
               broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
               broadcast.addCategory(Intent.CATEGORY_DEFAULT);
               // Stored before the broadcast so receivers can read the expanded playlist from
               // getCurrentPlaylist.
               setCurrentPlaylist(playlist);
               broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
               sendBroadcast(broadcast);
            }
            // The save follows the EXPANDED broadcast, so receivers see the expansion first and
            // then SAVED or an error.
            if (save)
            {
               savePlaylist(playlist, filename);
            }
         }
         else if (ACTION_SAVE.equals(action))
         {
            setStatus(PlaylistStatus.SAVING);
            // Saves whatever getCurrentPlaylist holds; with none loaded, savePlaylist reports
            // ERROR_SAVING.
            savePlaylist(getCurrentPlaylist(), intent.getStringExtra(EXTRA_FILENAME));
         }
         else if (ACTION_CANCEL.equals(action))
         {
            // Cancellation is handled in onStartCommand.
         }
      }
   }
   
   /**
    * Runs on the main thread when each intent arrives, before it is queued, so a CANCEL reaches
    * work already running on the worker thread; the CANCEL intent still goes to super and is later
    * handled as a no-op.
    */
   @Override
   public int onStartCommand(Intent intent, int flags, int startId)
   {
      if ((intent != null) && (ACTION_CANCEL.equals(intent.getAction())))
      {
         cancelled = true;
         if (playlistFile != null)
         {
            playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
         }
         if (expander != null)
         {
            expander.cancel(); 
         }
         // After stopSelf, onDestroy also cancels any loader or expander still running or pending.
         stopSelf();
      }
      return super.onStartCommand(intent, flags, startId);
   }
   
   /**
    * Opens the file, rejects it if stale, then reads it; every failure returns null after the
    * reason is recorded in status.
    */
   private Playlist loadPlaylist(final String filename, final long ageMillis)
   {
      playlistFile = new Playlist.PlaylistLoader();
      if (playlistFile == null) return null;
      try
      {
         // Taken before open so time spent opening does not count toward the file's age.
         long now = System.currentTimeMillis();
         playlistFile.open(this, filename);
         if (playlistFile.isCancelled() || playlistFile.hasFailed())
         {
            return null;
         }
         // With ageMillis 86,400,000 and a timestamp 90,000,000 ms before now, age exceeds the
         // limit and the result is STALE; a timestamp in the future gives a negative age and is
         // also STALE.
         long age = now - playlistFile.timestamp;
         if ((ageMillis > 0) && ((age < 0) || (age > ageMillis)))
         {
            setStatus(PlaylistStatus.STALE);
            return null;
         }
         Playlist playlist = playlistFile.readPlaylist(this);
         setStatus(PlaylistStatus.FRESH);
         return playlist;
      }
      catch (FileNotFoundException ex)
      {
         // FileNotFoundException is a subclass of IOException, so it is caught first to record
         // NOT_FOUND rather than ERROR_LOADING.
         setStatus(PlaylistStatus.NOT_FOUND);
         return null;
      }
      catch (IOException ex)
      {
         ex.printStackTrace();
         setStatus(PlaylistStatus.ERROR_LOADING);
         return null;
      }
   }
   
   private void savePlaylist(final Playlist playlist, final String filename)
   {
      // A null playlist, a null filename or "" gives ERROR_SAVING with an error broadcast, and
      // nothing is written.
      if ((playlist == null) || (filename == null) || ("".equals(filename)))
      {
         setStatus(PlaylistStatus.ERROR_SAVING);
         broadcastError(filename, null);
         return;
      }
      setStatus(PlaylistStatus.SAVING);
      // The new loader wrapping the playlist replaces playlistFile, which onDestroy leaves alone
      // while status is SAVING.
      playlistFile = new Playlist.PlaylistLoader(playlist);
      if (playlistFile == null) return;
      try
      {
         playlistFile.save(this, filename);
         setStatus(PlaylistStatus.SAVED);
         Intent broadcast = new Intent();
         broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
         broadcast.addCategory(Intent.CATEGORY_DEFAULT);
         broadcast.putExtra(EXTRA_FILENAME, filename);
         sendBroadcast(broadcast);
      }
      catch (IOException ex)
      {
         ex.printStackTrace();
         setStatus(PlaylistStatus.ERROR_SAVING);
         broadcastError(filename, null);
         return;
      }
   }

   /**
    * Reads four parallel string arrays from resources and gives them, with the playlist's
    * description and author, to a PlaylistExpander, then builds the result; cancellation shows up
    * afterwards through the expander or status.
    */
   private Playlist expandPlaylist(final Playlist playlist, final int filesResID, final int titlesResID,
                                   final int descriptionsResID, final int typesResID)
   {
      if (cancelled)
      {
         setStatus(PlaylistStatus.CANCELLED_EXPANDING);
         broadcastError(null, playlist.id);
         return null;
      }
      if (playlist == null) return null;
      Resources resources = getResources();
      if (resources == null) return null;
      expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
      // Re-checks the flag once the expander exists, because a CANCEL arriving between the first
      // check and construction found no expander to cancel.
      if (cancelled) expander.cancel();
      if (expander == null) return null;
      String[] files = resources.getStringArray(filesResID);
      String[] titles = resources.getStringArray(titlesResID);
      String[] descriptions = resources.getStringArray(descriptionsResID);
      String[] types = resources.getStringArray(typesResID);
      expander.description = playlist.description;
      expander.author = playlist.author;
      Playlist expanded = expander.expand(files, titles, descriptions, types).build();
      return expanded;
   }
   
   private void setStatus(PlaylistStatus newStatus)
   {
      status = newStatus;
      // commit writes synchronously, so readStatus in other components sees the new value before
      // the broadcast that usually follows.
      SharedPreferences settings = getSharedPreferences(PREFERENCES_FILE, MODE_PRIVATE);
      if (settings != null)
      {
         SharedPreferences.Editor editor = settings.edit();
         if (editor != null)
         {
            editor.putString(PREF_STATUS, newStatus.name());
            editor.commit();
         }
      }
   }
   
   /**
    * Error broadcasts always carry the current status name; filename and playlist id are added
    * only when non-null, so receivers must allow for their absence.
    */
   private void broadcastError(String filename, String playlistID)
   {
      Intent broadcast = new Intent();
      broadcast.setAction(BROADCAST_ERROR);
      broadcast.addCategory(Intent.CATEGORY_DEFAULT);
      broadcast.putExtra(EXTRA_STATUS, status.name());
      if (filename != null)
      {
         broadcast.putExtra(EXTRA_FILENAME, filename);
      }
      if (playlistID != null)
      {
         broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistID);
      }
      sendBroadcast(broadcast);
   }

   @Override
   public void onCreate()
   {
      super.onCreate();
   }
   
   @Override
   public void onDestroy()
   {
      // A loader is not cancelled while status is SAVING, so stopping the service does not cut a
      // save short; a running or pending load is cancelled, and so is a running or pending
      // expander.
      if ((status != PlaylistStatus.SAVING) &&
          (playlistFile != null) && ((playlistFile.isRunning()) || (playlistFile.isPending())))
         playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
      if ((expander != null) && ((expander.isRunning()) || (expander.isPending())))
         expander.cancel();
      super.onDestroy();
   }
}
