/*
 * Runs playlist jobs one at a time on an IntentService worker thread. LOAD reads a playlist file
 * and keeps it only if its stored timestamp is within a maximum age. EXPAND builds a larger
 * playlist from four string array resources, and SAVE writes the current playlist to a file. Each
 * step records a PlaylistStatus both in a field and in private shared preferences, so other
 * components can poll progress through the static helpers without an instance. Results go out as
 * default-category broadcasts, while failures and cancels share one ERROR broadcast that carries
 * the status name plus a filename or playlist id.
 */
package com.valmelia.wsfdffghhfff;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * The loader and expander fields always point at the job now on the worker thread; they are
 * volatile because onStartCommand and onDestroy read and change them from the main thread.
 */
public class Audio302089_PlaylistManager extends IntentService
{
   /**
    * Static so the playlist outlives the service instance; EXPAND and SAVE read their input from
    * here, so a successful LOAD or a setCurrentPlaylist call must come first.
    */
   private static Playlist currentPlaylist;  // Most recently loaded or expanded playlist
   private volatile Playlist.PlaylistLoader loader;  // Loads and saves playlist files
   private volatile Playlist.PlaylistExpander expander;  // Expands the playlist from resource arrays
   /**
    * Nothing in this class clears it again; a fresh service instance starts with false.
    */
   private volatile boolean cancelled;  // True once a cancel request was received
   /**
    * Holds the value last written by updateStatus; broadcasts read its name here, and onDestroy
    * checks it to leave a running save alone.
    */
   private volatile PlaylistStatus status;

   public Audio302089_PlaylistManager()
   {
      super("Audio302089_PlaylistManager");

      // Only the in-memory copy starts as UNKNOWN; the preferences keep whatever an earlier
      // instance stored until the next updateStatus.
      status = PlaylistStatus.UNKNOWN;
   }
   
   static Playlist getCurrentPlaylist()
   {
      return currentPlaylist;
   }

   /**
    * Works without a running service and returns UNKNOWN when no status was ever stored; valueOf
    * throws IllegalArgumentException for text that is not a constant name, but updateStatus only
    * ever writes name() values.
    */
   static PlaylistStatus getStoredStatus(ContextWrapper contextWrapper)
   {
      PlaylistStatus status = PlaylistStatus.UNKNOWN;
      // Must use the same file name and mode as updateStatus, or the two sides would see different
      // values.
      SharedPreferences preferences = contextWrapper.getSharedPreferences("com.valmelia.wsfdffghhfff.Audio302089.PlaylistManager", MODE_PRIVATE);
      
      if (preferences != null)
      {
         if (preferences.contains("STATUS"))
         {
            status = PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
         }
      }

      return status;
   }

   static boolean isExpanding(ContextWrapper contextWrapper)
   {
      PlaylistStatus status = getStoredStatus(contextWrapper);         

      return status == PlaylistStatus.EXPANDING;
   }
   
   static boolean isLoadingOrExpanding(ContextWrapper contextWrapper)
   {
      PlaylistStatus status = getStoredStatus(contextWrapper);         

      return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
   }

   /**
    * EXPANDING counts as busy for both this check and isLoadingOrExpanding.
    */
   static boolean isSavingOrExpanding(ContextWrapper contextWrapper)
   {
      PlaylistStatus status = getStoredStatus(contextWrapper);         

      return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
   }

   static void setCurrentPlaylist(Playlist playlist)
   {
      currentPlaylist = playlist;
   }
   
   @Override
   public void onCreate()
   {
      super.onCreate();
   }
   
   @Override
   public void  onDestroy()
   {
      // Stop the loader unless a playlist is being saved
      if (status != PlaylistStatus.SAVING)
      {
         // Only a loader that is still running or pending is flagged, so a finished loader keeps
         // the state it ended in.
         if (loader != null && (loader.isRunning() || loader.isPending()))
         {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
         }
      }
      
      // Unlike the loader, the expander is cancelled whatever the status, SAVING included.
      if (expander != null && (expander.isRunning() || expander.isPending()))
      {
         expander.cancel();
      }
      
      super.onDestroy();
   }
      
   @Override
   protected void onHandleIntent(Intent intent)
   {
      if (intent != null)
      {
         final String action = intent.getAction();

         if ("com.valmelia.wsfdffghhfff.Audio302089.PlaylistManager.action.LOAD".equals(action))
         {
            // Set before the extras are read, so LOADING is visible in preferences for the whole
            // job.
            updateStatus(PlaylistStatus.LOADING);
            String filename = intent.getStringExtra("com.valmelia.wsfdffghhfff.PlaylistManager.extra.FILENAME");
            // The default age limit is 86400000 ms, which is 24 hours; a value of 0 or less turns
            // the age check off in loadPlaylist.
            long maxAgeMillisecs = intent.getLongExtra("com.valmelia.wsfdffghhfff.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
            
            if (filename != null && !"".equals(filename))
            {
               // loadPlaylist sets FRESH, STALE, NOT_FOUND or ERROR_LOADING for the outcomes it
               // recognises, and it returns a playlist only on the FRESH path.
               final Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
               
               // A cancel seen through the service flag, the loader, or an expander left from an
               // earlier job turns the result into CANCELLED_LOADING, even when a playlist was
               // read.
               if (!cancelled && (loader == null || !loader.isCancelled()) && (expander == null || !expander.isCancelled()))
               {
                  if (playlist != null)
                  {
                     if (playlist != null)
                     {
                        Intent broadcast = new Intent();
                        broadcast.setAction("com.valmelia.wsfdffghhfff.Audio302089.PlaylistManager.broadcast.PLAYLIST_LOADED");
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        // The static playlist is replaced only on success, so a failed load keeps
                        // the previous one for later EXPAND and SAVE jobs.
                        currentPlaylist = playlist;
                        broadcast.putExtra("com.valmelia.wsfdffghhfff.PlaylistManager.extra.FILENAME", filename);
                        sendBroadcast(broadcast);
                     }
                  }
                  else
                  {
                     Intent broadcast = new Intent();
                     broadcast.setAction("com.valmelia.wsfdffghhfff.Audio302089.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                     broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                     // The STATUS extra carries whatever loadPlaylist left, such as STALE or
                     // NOT_FOUND, so receivers can tell why nothing was loaded.
                     broadcast.putExtra("com.valmelia.wsfdffghhfff.PlaylistManager.extra.STATUS", status.name());
                     broadcast.putExtra("com.valmelia.wsfdffghhfff.PlaylistManager.extra.FILENAME", filename);
                     sendBroadcast(broadcast);
                  }
               }
               else
               {
                  updateStatus(PlaylistStatus.CANCELLED_LOADING);
                  broadcastError(filename, null);
               }
            }
            else
            {
               updateStatus(PlaylistStatus.ERROR_LOADING);
               broadcastError(filename, null);
            }
         }
         else if ("com.valmelia.wsfdffghhfff.Audio302089.PlaylistManager.action.EXPAND".equals(action))
         {
            updateStatus(PlaylistStatus.EXPANDING);
            // The local copy means a later setCurrentPlaylist call does not change the playlist
            // used by this expansion.
            Playlist playlist = currentPlaylist;
            
            if (playlist != null)
            {
               Playlist expandedPlaylist = null;
               String playlistId = playlist.id;
               int filesResId = intent.getIntExtra("com.valmelia.wsfdffghhfff.PlaylistManager.extra.FILES_RES_ID", 0);
               int titlesResId = intent.getIntExtra("com.valmelia.wsfdffghhfff.PlaylistManager.extra.TITLES_RES_ID", 0);
               int descriptionsResId = intent.getIntExtra("com.valmelia.wsfdffghhfff.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
               int trackTypesResId = intent.getIntExtra("com.valmelia.wsfdffghhfff.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
               String filename = intent.getStringExtra("com.valmelia.wsfdffghhfff.PlaylistManager.extra.FILENAME");
               // Saving needs the SAVE_AFTER_EXPANDING flag and a filename that is not empty; a
               // missing filename still passes this test, and savePlaylist then reports
               // ERROR_SAVING.
               boolean saveToFile = !"".equals(filename) && intent.getBooleanExtra("com.valmelia.wsfdffghhfff.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
               
               // A cancel that arrived before work began returns here, without creating an
               // expander.
               if (cancelled)
               {
                  updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
                  broadcastError(null, playlist.id);
                  return;
               }
               else
               {
                  if (playlist != null)
                  {
                     Resources resources = getResources();
                     
                     if (resources != null)
                     {
                        // Begin a new expansion
                        expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
                        // The flag is checked again because a cancel handled before this
                        // assignment would have reached the old expander or none.
                        if (cancelled)
                        {
                           expander.cancel();
                        }
                        
                        if (expander != null)
                        {
                           // Get data for the expander
                           String[] expanderFiles = resources.getStringArray(filesResId);
                           String[] expanderTitles = resources.getStringArray(titlesResId);
                           String[] expanderDescriptions = resources.getStringArray(descriptionsResId);
                           String[] expanderTrackTypes = resources.getStringArray(trackTypesResId);
                           
                           // Expand
                           expandedPlaylist = expander.expand(expanderFiles, expanderTitles, expanderDescriptions, expanderTrackTypes).build();
                        }
                     }
                  }
               }
               
               // Cancellation is checked before the result, so a cancel during expand reports
               // CANCELLED_EXPANDING even if a playlist was built, and currentPlaylist stays
               // unchanged.
               if (expander != null && expander.isCancelled())
               {
                  updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
                  broadcastError(null, playlistId);
               }
               else if (expandedPlaylist != null)
               {
                  updateStatus(PlaylistStatus.EXPANDED);

                  if (expandedPlaylist != null)
                  {
                     Intent broadcast = new Intent();
                     broadcast.setAction("com.valmelia.wsfdffghhfff.Audio302089.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                     broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                     // Assigned before sendBroadcast, so receivers that call getCurrentPlaylist
                     // already see the expanded playlist.
                     currentPlaylist = expandedPlaylist;
                     broadcast.putExtra("com.valmelia.wsfdffghhfff.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
                     sendBroadcast(broadcast);
                  }

                  // The save runs after the EXPANDED broadcast, so the status then moves on to
                  // SAVING and then SAVED or ERROR_SAVING, each with its own broadcast.
                  if (saveToFile)
                  {
                     savePlaylist(expandedPlaylist, filename);
                  }
               }
               else
               {
                  updateStatus(PlaylistStatus.ERROR_EXPANDING);
                  broadcastError(null, playlistId);
               }
            }
            else
            {
               // No playlist was loaded or set, so neither a filename nor a playlist id is known
               // for the error broadcast.
               updateStatus(PlaylistStatus.ERROR_EXPANDING);
               broadcastError(null, null);
            }
         }
         else if ("com.valmelia.wsfdffghhfff.Audio302089.PlaylistManager.action.SAVE".equals(action))
         {
            // Set here as well as inside savePlaylist, so the status reads SAVING from the start
            // of the job even when savePlaylist goes straight to ERROR_SAVING.
            updateStatus(PlaylistStatus.SAVING);
            savePlaylist(currentPlaylist, intent.getStringExtra("com.valmelia.wsfdffghhfff.PlaylistManager.extra.FILENAME"));
         }
         else if ("com.valmelia.wsfdffghhfff.Audio302089.PlaylistManager.action.CANCEL".equals(action))
         {
            // Handled in onStartCommand()
         }
      }
   }
   
   @Override
   public int onStartCommand(Intent intent, int flags, int startId)
   {
      // onStartCommand runs on the main thread for every start request, while onHandleIntent runs
      // later on the worker, so only here can a cancel reach a job already in progress.
      boolean cancelRequested = intent != null && "com.valmelia.wsfdffghhfff.Audio302089.PlaylistManager.action.CANCEL".equals(intent.getAction());
      
      if (cancelRequested)
      {
         this.cancelled = true;
         
         if (loader != null)
         {
            // Stop loading or saving
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
         }

         if (expander != null)
         {
            expander.cancel();
         }
         
         stopSelf();  // Will call onDestroy()
      }
      
      // The CANCEL intent still goes to the base class and is queued, and onHandleIntent then does
      // nothing with it.
      return super.onStartCommand(intent, flags, startId);
   }
   
   /**
    * Opens the file, compares its stored timestamp with the clock, and reads the body only when it
    * is fresh. Example: with a limit of 86400000, a timestamp 90000000 ms old is over the limit,
    * which gives STALE and a null result. A timestamp in the future gives a negative age and is
    * also STALE, unless the check is off.
    */
   private Playlist loadPlaylist(String filename, long maxAgeMillisecs)
   {
      Playlist playlist = null;
      
      loader = new Playlist.PlaylistLoader();
      
      if (loader != null)
      {
         try
         {
            // Because the clock is read before open, the time spent opening is not counted in the
            // age.
            long nowMillisecs = System.currentTimeMillis();
            loader.open(this, filename);
            
            // If the loader was cancelled or failed during open, nothing is read and the status
            // stays LOADING.
            if (!loader.isCancelled() && !loader.hasFailed())
            {
               long ageMillisecs = nowMillisecs - loader.timestamp;
               
               if (maxAgeMillisecs <= 0L || (ageMillisecs >= 0L && ageMillisecs <= maxAgeMillisecs))
               {
                  playlist = loader.readPlaylist(this);
                  updateStatus(PlaylistStatus.FRESH);
               }
               else
               {
                  updateStatus(PlaylistStatus.STALE);
               }
            }
         }
         catch (FileNotFoundException e)
         {
            // This catch must come before the IOException one, because FileNotFoundException is a
            // subclass of it.
            updateStatus(PlaylistStatus.NOT_FOUND);
         }
         catch (IOException e)
         {
            e.printStackTrace();
            updateStatus(PlaylistStatus.ERROR_LOADING);
         }
      }
      
      return playlist;
   }
   
   /**
    * Writes through a new loader built around the playlist; it replaces the loader field, so a
    * CANCEL marks the save cancelled, while onDestroy leaves it alone as long as the status is
    * SAVING.
    */
   private void savePlaylist(Playlist playlist, String filename)
   {
      // A null playlist, or a null or empty filename, ends in ERROR_SAVING, and the error
      // broadcast carries the filename when one was given.
      if (playlist != null && filename != null && !"".equals(filename))
      {
         updateStatus(PlaylistStatus.SAVING);
         loader = new Playlist.PlaylistLoader(playlist);
         
         if (loader != null)
         {
            try
            {
               loader.save(this, filename);
               // SAVED and the PLAYLIST_SAVED broadcast follow only when save returns without an
               // IOException.
               updateStatus(PlaylistStatus.SAVED);
               Intent broadcast = new Intent();
               broadcast.setAction("com.valmelia.wsfdffghhfff.Audio302089.PlaylistManager.broadcast.PLAYLIST_SAVED");
               broadcast.addCategory(Intent.CATEGORY_DEFAULT);
               broadcast.putExtra("com.valmelia.wsfdffghhfff.PlaylistManager.extra.FILENAME", filename);
               sendBroadcast(broadcast);
            }
            catch (IOException e)
            {
               e.printStackTrace();
               updateStatus(PlaylistStatus.ERROR_SAVING);
               broadcastError(filename, null);
            }
         }
      }
      else  // No Playlist to save or no filename was given
      {
         updateStatus(PlaylistStatus.ERROR_SAVING);
         broadcastError(filename, null);
      }
   }
   
   private void updateStatus(PlaylistStatus newStatus)  // Updates saved status
   {
      status = newStatus;  // Has to be set on the spot, since the caller might want to use it to build a broadcast message
      SharedPreferences preferences = getSharedPreferences("com.valmelia.wsfdffghhfff.Audio302089.PlaylistManager", MODE_PRIVATE);
      
      if (preferences != null)
      {
         SharedPreferences.Editor editor = preferences.edit();
         
         if (editor != null)
         {
            editor.putString("STATUS", newStatus.name());
            // commit blocks until the write is done, which is acceptable because every caller runs
            // inside onHandleIntent on the worker thread.
            editor.commit();
         }
      }
   }
   
   /**
    * Every failure and cancel path uses this one ERROR action, and receivers tell them apart by
    * the STATUS extra taken from the status field, so updateStatus must run first; a null filename
    * or id leaves that extra out.
    */
   private void broadcastError(String filename, String playlistId)
   {
      Intent broadcast = new Intent();
      broadcast.setAction("com.valmelia.wsfdffghhfff.Audio302089.PlaylistManager.broadcast.ERROR");
      broadcast.addCategory(Intent.CATEGORY_DEFAULT);
      broadcast.putExtra("com.valmelia.wsfdffghhfff.PlaylistManager.extra.STATUS", status.name());
      
      if (filename != null)
      {
         broadcast.putExtra("com.valmelia.wsfdffghhfff.PlaylistManager.extra.FILENAME", filename);
      }
      
      if (playlistId != null)
      {
         broadcast.putExtra("com.valmelia.wsfdffghhfff.PlaylistManager.extra.PLAYLIST_ID", playlistId);
      }
      
      sendBroadcast(broadcast);
   }
}
