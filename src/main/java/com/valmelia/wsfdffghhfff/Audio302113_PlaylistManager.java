/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome as a broadcast in the default category. A load opens a named file
 * through a PlaylistLoader and reads it only if the file's timestamp falls within a maximum age.
 * An expand builds a new playlist from four string-array resources, carrying over the current
 * playlist's id, name, description, version and category. A save writes the current playlist.
 * Progress is kept both in the volatile status field and in private SharedPreferences, so the
 * static query methods can read it through any context. A cancel intent is acted on in
 * onStartCommand on the main thread, before it is queued.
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
 * An {@link IntentService} that loads, expands and saves playlists on a
 * separate handler thread.
 */
public class Audio302113_PlaylistManager extends IntentService
{
   /*
    * Constants used by and for this IntentService
    */
   public static final String ACTION_LOAD =
         "com.valmelia.wsfdffghhfff.Audio302113.PlaylistManager.action.LOAD";

   /**
    * Reads the four resource-id extras, EXTRA_FILENAME and EXTRA_SAVE_AFTER_EXPANDING, and works
    * on the current playlist.
    */
   public static final String ACTION_EXPAND =
         "com.valmelia.wsfdffghhfff.Audio302113.PlaylistManager.action.EXPAND";

   public static final String EXTRA_PLAYLIST_ID =
         "com.valmelia.wsfdffghhfff.PlaylistManager.extra.PLAYLIST_ID";

   public static final String ACTION_SAVE =
         "com.valmelia.wsfdffghhfff.Audio302113.PlaylistManager.action.SAVE";

   public static final String ACTION_CANCEL =
         "com.valmelia.wsfdffghhfff.Audio302113.PlaylistManager.action.CANCEL";

   public static final String BROADCAST_PLAYLIST_LOADED =
         "com.valmelia.wsfdffghhfff.Audio302113.PlaylistManager.broadcast.PLAYLIST_LOADED";
   /**
    * Sent when a load finishes without a playlist and was not cancelled; EXTRA_STATUS lets
    * receivers tell NOT_FOUND from STALE or ERROR_LOADING.
    */
   public static final String BROADCAST_PLAYLIST_NOT_LOADED =
         "com.valmelia.wsfdffghhfff.Audio302113.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";

   public static final String BROADCAST_PLAYLIST_EXPANDED =
         "com.valmelia.wsfdffghhfff.Audio302113.PlaylistManager.broadcast.PLAYLIST_EXPANDED";


   public static final String BROADCAST_PLAYLIST_SAVED =
         "com.valmelia.wsfdffghhfff.Audio302113.PlaylistManager.broadcast.PLAYLIST_SAVED";

   /**
    * Carries EXTRA_STATUS, plus EXTRA_FILENAME or EXTRA_PLAYLIST_ID when the failing step knows
    * them.
    */
   public static final String BROADCAST_ERROR =
         "com.valmelia.wsfdffghhfff.Audio302113.PlaylistManager.broadcast.ERROR";

   public static final String EXTRA_FILENAME =
         "com.valmelia.wsfdffghhfff.PlaylistManager.extra.FILENAME";

   public static final String EXTRA_FILES_RES_ID =
         "com.valmelia.wsfdffghhfff.PlaylistManager.extra.FILES_RES_ID";

   public static final String EXTRA_TITLES_RES_ID =
         "com.valmelia.wsfdffghhfff.PlaylistManager.extra.TITLES_RES_ID";

   public static final String EXTRA_DESCRIPTIONS_RES_ID =
         "com.valmelia.wsfdffghhfff.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

   public static final String EXTRA_TRACK_TYPES_RES_ID =
         "com.valmelia.wsfdffghhfff.PlaylistManager.extra.TRACK_TYPES_RES_ID";

   public static final String EXTRA_SAVE_AFTER_EXPANDING =
         "com.valmelia.wsfdffghhfff.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

   /**
    * A long; zero or negative accepts a file of any age.
    */
   public static final String EXTRA_MAX_AGE_MILLISECS =
         "com.valmelia.wsfdffghhfff.PlaylistManager.extra.MAX_AGE_MILLISECS";

   public static final String EXTRA_STATUS = 
         "com.valmelia.wsfdffghhfff.PlaylistManager.extra.STATUS";

   /*
    * Constants
    */

   private static final String PREFS_PLAYLIST_MANAGER =
         "com.valmelia.wsfdffghhfff.Audio302113.PlaylistManager";
   /**
    * Holds the enum constant's name, which getStatus turns back into a value with valueOf.
    */
   private static final String PREF_STATUS = "STATUS";

   /*
    * Concurrent variables
    */
   private volatile boolean cancelled;
   /**
    * Written on the worker thread and read in onDestroy and broadcastError, hence volatile.
    */
   private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

   /*
    * Variables
    */
   private static Playlist currentPlaylist;

   /**
    * Every loadPlaylist and savePlaylist call replaces this field, so during a save it holds the
    * saving loader.
    */
   private volatile Playlist.PlaylistLoader loader; // so cancel can operate
   private volatile Playlist.PlaylistExpander expander; // so cancel can operate

   public Audio302113_PlaylistManager()
   {
      // The name is given to the worker thread that runs onHandleIntent.
      super("Audio302113_PlaylistManager");
   }

   /*
    * Getters
    */
   static Playlist getCurrentPlaylist()
   {
      // This static field is shared by all instances of the service and read without locking.
      return currentPlaylist;
   }

   /**
    * Reads the persisted status rather than the field, so it works even when no instance of the
    * service is running, and gives UNKNOWN when nothing has been stored yet.
    */
   static PlaylistStatus getStatus(ContextWrapper context)
   {
      PlaylistStatus status = PlaylistStatus.UNKNOWN;
      SharedPreferences prefs =
            context.getSharedPreferences(PREFS_PLAYLIST_MANAGER, Context.MODE_PRIVATE);
      if (prefs != null && prefs.contains(PREF_STATUS))
      {
         // The default passed here is never used, because the key was checked with contains just
         // above.
         status = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
      }
      return status;
   }

   static boolean isSavingOrExpanding(ContextWrapper context)
   {
      PlaylistStatus s = getStatus(context);
      return s == PlaylistStatus.SAVING || s == PlaylistStatus.EXPANDING;
   }

   static boolean isExpanding(ContextWrapper context)
   {
      PlaylistStatus s = getStatus(context);
      return s == PlaylistStatus.EXPANDING;
   }

   static boolean isLoadingOrExpanding(ContextWrapper context)
   {
      PlaylistStatus s = getStatus(context);
      return s == PlaylistStatus.LOADING || s == PlaylistStatus.EXPANDING;
   }

   /*
    * Setters
    */
   static void setCurrentPlaylist(Playlist value)
   {
      currentPlaylist = value;
   }

   /*
    * Helper methods
    */
   private void setStatus(PlaylistStatus value)
   {
      // The field is set before the write to preferences, and commit writes synchronously, so a
      // receiver that calls getStatus after a later broadcast sees the new value.
      this.status = value;
      SharedPreferences prefs =
            getSharedPreferences(PREFS_PLAYLIST_MANAGER, Context.MODE_PRIVATE);
      if (prefs != null)
      {
         SharedPreferences.Editor editor = prefs.edit();
         if (editor != null)
         {
            editor.putString(PREF_STATUS, value.name());
            editor.commit();
         }
      }
   }

   /**
    * Reports the current status field, so callers set the failing status before calling this.
    */
   private void broadcastError(String filename, String playlistId)
   {
      Intent intent = new Intent();
      intent.setAction(BROADCAST_ERROR);
      intent.addCategory(Intent.CATEGORY_DEFAULT);
      intent.putExtra(EXTRA_STATUS, status.name());
      if (filename != null)
      {
         intent.putExtra(EXTRA_FILENAME, filename);
      }
      if (playlistId != null)
      {
         intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
      }
      sendBroadcast(intent);
   }
   @Override
   public void onCreate()
   {
      super.onCreate();
   }

   @Override
   public void onDestroy()
   {
      // A loader that is saving is left alone so the write can finish; only a pending or running
      // load, or a pending or running expansion, is cancelled.
      if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning()))
      {
         loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
      }
      if (expander != null && (expander.isPending() || expander.isRunning()))
      {
         expander.cancel();
      }
      super.onDestroy();
   }

   @Override
   public int onStartCommand(Intent intent, int flags, int startId)
   {
      // An intent to cancel gets to run immediately
      if (intent != null && ACTION_CANCEL.equals(intent.getAction()))
      {
         // Nothing in this class resets this flag, so it stays set for the rest of this instance's
         // life; later queued loads and expansions then report as cancelled.
         cancelled = true;
         if (loader != null)
         {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
         }
         if (expander != null)
         {
            expander.cancel();
         }
         // Stopping the service leads to onDestroy, which again cancels any pending or running
         // loader or expander.
         this.stopSelf(); // interrupt the in-progress
         // request
      }
      // The cancel intent is still passed on and queued; onHandleIntent then reaches its empty
      // ACTION_CANCEL branch.
      return super.onStartCommand(intent, flags, startId);
   }

   @Override
   protected void onHandleIntent(Intent intent)
   {
      if (intent != null)
      {
         final String action = intent.getAction();
         if (ACTION_LOAD.equals(action))
         {
            setStatus(PlaylistStatus.LOADING);
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            long maxAgeMilliseconds =
                  intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000); // default
            // is
            // 24
            // hours
            if (filename == null || "".equals(filename))
            {
               // A null or empty filename fails at once, without creating a loader.
               setStatus(PlaylistStatus.ERROR_LOADING);
               broadcastError(filename, null);
            }
            else
            {
               Playlist newPlaylist = loadPlaylist(filename, maxAgeMilliseconds);
               // Checked after loadPlaylist returns, so a cancel that arrives during the read wins
               // over any result it produced.
               if (cancelled || loader != null && loader.isCancelled()
                     || expander != null && expander.isCancelled())
               {
                  setStatus(PlaylistStatus.CANCELLED_LOADING);
                  broadcastError(filename, null);
               }
               else
               {
                  if (newPlaylist != null)
                  {
                     if (newPlaylist != null)
                     {
                        Intent newIntent = new Intent();
                        newIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                        newIntent.addCategory(Intent.CATEGORY_DEFAULT);

                        // Assigned before the broadcast, so a receiver calling getCurrentPlaylist
                        // gets the new playlist.
                        currentPlaylist = newPlaylist; // Only user
                        // actually works on
                        // non-null
                        newIntent.putExtra(EXTRA_FILENAME, filename);
                        sendBroadcast(newIntent);
                     }
                  }
                  else
                  {
                     // Here the status is NOT_FOUND, STALE or ERROR_LOADING, or it is still
                     // LOADING when the loader reported failure after open.
                     Intent newIntent = new Intent();
                     newIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                     newIntent.addCategory(Intent.CATEGORY_DEFAULT);
                     newIntent.putExtra(EXTRA_STATUS, status.name());
                     newIntent.putExtra(EXTRA_FILENAME, filename);
                     sendBroadcast(newIntent);
                  }
               }
            }
         }
         else if (ACTION_EXPAND.equals(action))
         {
            setStatus(PlaylistStatus.EXPANDING);
            Playlist newPlaylist = null;
            final Playlist current = currentPlaylist; // prevent it from
            // changing beneath
            // us
            if (current != null)
            {
               String playlistId = current.id;
               // Each id defaults to 0, which is not a valid resource id, and getStringArray
               // throws Resources.NotFoundException for an unknown id; so all four ids must be
               // supplied.
               final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
               final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
               final int descriptionsResId =
                     intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
               final int trackTypesResId =
                     intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
               final String filename = intent.getStringExtra(EXTRA_FILENAME);
               // A null filename passes this test, because "".equals(null) is false; savePlaylist
               // then rejects it and broadcasts ERROR_SAVING.
               final boolean autoSave =
                     !"".equals(filename)
                     && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
               // Checked before reading any resources, so a request that was cancelled earlier
               // does no work.
               if (cancelled)
               {
                  setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                  broadcastError(null, current.id);
                  return;
               }
               else if (current != null)
               {
                  Resources res = getResources();
                  if (res != null)
                  {
                     Playlist.PlaylistExpander newExpander;
                     // Assigned both to the field, so onStartCommand can cancel it, and to a local
                     // that stays fixed while this method uses it.
                     newExpander =
                           expander =
                           new Playlist.PlaylistExpander(current.id, current.name);
                     // A second check covers a cancel that arrived between the earlier check and
                     // the assignment to the field.
                     if (cancelled)
                     {
                        expander.cancel();
                     }
                     if (newExpander != null)
                     {
                        final String[] filesResourceValues =
                              res.getStringArray(filesResId);
                        final String[] titlesResourceValues =
                              res.getStringArray(titlesResId);
                        final String[] descriptionsResourceValues =
                              res.getStringArray(descriptionsResId);
                        final String[] trackTypesResourcesValues =
                              res.getStringArray(trackTypesResId);
                        newExpander.description = current.description;
                        newExpander.version = current.version;
                        newExpander.category = current.category;
                        // The four arrays are expected to line up entry by entry; the expander
                        // returned here is built into the new playlist.
                        Playlist.PlaylistExpander expanded =
                              newExpander.expand(filesResourceValues,
                                    titlesResourceValues,
                                    descriptionsResourceValues,
                                    trackTypesResourcesValues);
                        newPlaylist = expanded.build();
                     }

                  }
               }

               // The expander was cancelled while it was running
               if (expander != null && expander.isCancelled())
               {
                  // Cancellation takes precedence even when build returned a playlist, so
                  // currentPlaylist keeps the unexpanded one.
                  setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                  broadcastError(null, playlistId);
               }
               else if (newPlaylist != null)
               {
                  // With autoSave set, savePlaylist then moves the status on to SAVING and then to
                  // SAVED or ERROR_SAVING.
                  setStatus(PlaylistStatus.EXPANDED);
                  if (newPlaylist != null)
                  {
                     Intent newIntent = new Intent();
                     newIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                     newIntent.addCategory(Intent.CATEGORY_DEFAULT);

                     currentPlaylist = newPlaylist; // Only user
                     // actually works on
                     // non-null
                     newIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
                     sendBroadcast(newIntent);
                  }
                  if (autoSave)
                  {
                     // The freshly built playlist is saved directly, not re-read from the static
                     // field.
                     savePlaylist(newPlaylist, filename);
                  }
               }
               else
               {
                  setStatus(PlaylistStatus.ERROR_EXPANDING);
                  broadcastError(null, playlistId);
               }
            }
            else
            {
               // No playlist to expand, so the error carries neither a filename nor an id.
               setStatus(PlaylistStatus.ERROR_EXPANDING);
               broadcastError(null, null);
            }
         }
         else if (ACTION_SAVE.equals(action))
         {
            // savePlaylist sets SAVING again, but only after its arguments pass validation.
            setStatus(PlaylistStatus.SAVING);
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            final Playlist sourcePlaylist = currentPlaylist; // prevent it
            // from
            // changing
            // beneath us
            savePlaylist(sourcePlaylist, filename);

         }
         else if (ACTION_CANCEL.equals(action))
         {
            // Cancelling is handled in onStartCommand
         }

      }
   }

   /**
    * Returns a playlist only when open succeeds, the loader is neither cancelled nor failed, and
    * the file's age is within the limit; otherwise it returns null and the status records why.
    * When the loader is cancelled or failed after open, the status is left as LOADING.
    */
   private Playlist loadPlaylist(final String filename, long maxAgeMilliseconds)
   {
      Playlist newPlaylist = null;
      // Stored in the field before open, so a cancel on the main thread can reach it during open
      // and read.
      loader = new Playlist.PlaylistLoader();
      if (loader != null)
      {
         try
         {
            long now = System.currentTimeMillis();
            loader.open(this, filename);
            if (!(loader.isCancelled() || loader.hasFailed()))
            {
               long fileDate = loader.timestamp;
               // With a limit of 86400000, an age of 90000000 ms gives STALE and null. A timestamp
               // later than now gives a negative age, which is also STALE unless the limit is zero
               // or negative.
               if (maxAgeMilliseconds <= 0
                     || now - fileDate >= 0
                     && now - fileDate <= maxAgeMilliseconds)
               {
                  // An IOException thrown while reading is caught below and gives ERROR_LOADING.
                  newPlaylist = loader.readPlaylist(this);
                  setStatus(PlaylistStatus.FRESH);
               }
               else
               {
                  setStatus(PlaylistStatus.STALE);
               }
            }
         }
         catch (FileNotFoundException e)
         {
            // This catch must come before the IOException one, because FileNotFoundException is
            // its subclass and Java rejects an unreachable catch.
            setStatus(PlaylistStatus.NOT_FOUND);
         }
         catch (IOException e)
         {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
         }
      }
      return newPlaylist;
   }

   /**
    * Rejects a null playlist or a null or empty filename without creating a loader; the outcome is
    * reported only by broadcast, as SAVED or as ERROR_SAVING.
    */
   private void savePlaylist(final Playlist sourcePlaylist,
         final String filename)
   {
      boolean saved = false;
      if (sourcePlaylist != null && filename != null && !"".equals(filename))
      {
         setStatus(PlaylistStatus.SAVING);
         // Replaces the field's earlier load loader; onDestroy sees status SAVING and does not
         // cancel this one.
         loader = new Playlist.PlaylistLoader(sourcePlaylist);
         if (loader != null)
         {
            try
            {
               loader.save(this, filename);
               saved = true;
            }
            catch (IOException e)
            {
               e.printStackTrace();
            }
         }
      }
      // An IOException from save leaves saved false, which leads to ERROR_SAVING with the filename
      // attached.
      if (saved)
      {
         setStatus(PlaylistStatus.SAVED);
         Intent newIntent = new Intent();
         newIntent.setAction(BROADCAST_PLAYLIST_SAVED);
         newIntent.addCategory(Intent.CATEGORY_DEFAULT);

         // No playlist data
         // currentPlaylist remains unchanged

         newIntent.putExtra(EXTRA_FILENAME, filename);
         this.sendBroadcast(newIntent);

      }
      else
      {
         setStatus(PlaylistStatus.ERROR_SAVING);
         broadcastError(filename, null);
      }
   }

}
