/*
 * An IntentService that loads, expands and saves a single playlist on its worker thread, and keeps
 * the result in a static field that outlives any one service instance. Each step records its
 * progress through setStatus, which writes both the instance field and SharedPreferences, so the
 * static isLoading/isSaving/isExpanding queries can read it from any context. Outcomes go out as
 * broadcasts carrying the filename, playlist id or status name. Cancel intents are handled in
 * onStartCommand on the main thread and flip volatile flags that the worker checks between steps.
 * Expand reads currentPlaylist, so a successful load or a setPlaylist call must come first,
 * otherwise it ends in ERROR_EXPANDING.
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

public class Audio302140_PlaylistManager extends IntentService
{
  /**
   * Static, so it is shared by every instance of the service and stays set after the service
   * stops. It is written only on a successful load, a successful expand, or through setPlaylist.
   */
  private static Playlist            currentPlaylist = null;
  private static final String        PREFS_NAME   = "com.valmelia.wsfdffghhfff.Audio302140.PlaylistManager";
  private static final String        PREF_NAME_STATUS = "STATUS";
  public  static final String        ACTION_LOAD   = "com.valmelia.wsfdffghhfff.Audio302140.PlaylistManager.action.LOAD";
  public  static final String        ACTION_EXPAND = "com.valmelia.wsfdffghhfff.Audio302140.PlaylistManager.action.EXPAND";
  public  static final String        ACTION_SAVE   = "com.valmelia.wsfdffghhfff.Audio302140.PlaylistManager.action.SAVE";
  public  static final String        ACTION_CANCEL = "com.valmelia.wsfdffghhfff.Audio302140.PlaylistManager.action.CANCEL";
  public  static final String        EXTRA_FILENAME  = "com.valmelia.wsfdffghhfff.PlaylistManager.extra.FILENAME";
  public  static final String        EXTRA_MAX_AGE   = "com.valmelia.wsfdffghhfff.PlaylistManager.extra.MAX_AGE_MILLISECS";
  public  static final String        EXTRA_STATUS    = "com.valmelia.wsfdffghhfff.PlaylistManager.extra.STATUS";
  public  static final String        EXTRA_PLAYLIST_ID   = "com.valmelia.wsfdffghhfff.PlaylistManager.extra.PLAYLIST_ID";
  public  static final String        EXTRA_FILES_RES_ID  = "com.valmelia.wsfdffghhfff.PlaylistManager.extra.FILES_RES_ID";
  public  static final String        EXTRA_TITLES_RES_ID  = "com.valmelia.wsfdffghhfff.PlaylistManager.extra.TITLES_RES_ID";
  public  static final String        EXTRA_DESCRIPTIONS_RES_ID  = "com.valmelia.wsfdffghhfff.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
  public  static final String        EXTRA_TRACK_TYPES_RES_ID  = "com.valmelia.wsfdffghhfff.PlaylistManager.extra.TRACK_TYPES_RES_ID"; 
  public  static final String        EXTRA_SAVE_AFTER_EXPANDING  = "com.valmelia.wsfdffghhfff.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
  public  static final String        BROADCAST_PLAYLIST_LOADED    = "com.valmelia.wsfdffghhfff.Audio302140.PlaylistManager.broadcast.PLAYLIST_LOADED";
  public  static final String        BROADCAST_PLAYLIST_NOT_LOADED  = "com.valmelia.wsfdffghhfff.Audio302140.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
  public  static final String        BROADCAST_PLAYLIST_EXPANDED = "com.valmelia.wsfdffghhfff.Audio302140.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
  public  static final String        BROADCAST_PLAYLIST_SAVED    = "com.valmelia.wsfdffghhfff.Audio302140.PlaylistManager.broadcast.PLAYLIST_SAVED";
  public  static final String        BROADCAST_ERROR          = "com.valmelia.wsfdffghhfff.Audio302140.PlaylistManager.broadcast.ERROR";

  /**
   * These four fields are volatile because onStartCommand and onDestroy run on the main thread
   * while onHandleIntent runs on the IntentService worker thread, and each side reads what the
   * other writes.
   */
  private volatile PlaylistStatus             status          = PlaylistStatus.UNKNOWN;
  private volatile boolean                    cancelled       = false;
  private volatile Playlist.PlaylistLoader    loader          = null;
  private volatile Playlist.PlaylistExpander  expander        = null;
  
  static Playlist getPlaylist()
  {
    return currentPlaylist;
  }

  /**
   * Returns null for every outcome except a fresh read. Stale, not-found and IO-error outcomes set
   * their own status. A cancelled or failed open returns without changing status, so it stays at
   * whatever the caller set, LOADING for ACTION_LOAD.
   */
  private Playlist loadPlaylist(String playlistFilename, final long maxLoadingAge)
  {
    Playlist playlist = null;
    
    // The new loader is stored in the field rather than a local so onStartCommand and onDestroy
    // can reach it and cancel it mid-load.
    loader = new Playlist.PlaylistLoader();
    
    if (loader != null)
    {
      try
      {
        // The clock is read before open, so time spent opening the file is not counted in the age.
        long now = System.currentTimeMillis();
        loader.open(this, playlistFilename);
        
        if (loader.isCancelled()) return playlist;
        if (loader.hasFailed())
        {
          return playlist;
        }
        
        // With the default limit of 86,400,000 ms and a timestamp 25 hours old, age is 90,000,000,
        // which exceeds the limit, so the result is STALE and null. A negative age, meaning a
        // timestamp ahead of the clock, is also treated as stale. A limit of zero or less turns
        // the check off.
        long age = now - loader.timestamp;
        if (maxLoadingAge > 0 && (age < 0 || age > maxLoadingAge))
        {
          setStatus(PlaylistStatus.STALE);
          return null;
        }
        playlist = loader.readPlaylist(this);
        setStatus(PlaylistStatus.FRESH);
      } 
      catch (FileNotFoundException e)
      {
        setStatus(PlaylistStatus.NOT_FOUND);
      }
      catch (IOException e)
      {
        e.printStackTrace();
        setStatus(PlaylistStatus.ERROR_LOADING);
      }
    }
      
    return playlist;
  }

 
  /**
   * Returns UNKNOWN when nothing has been stored yet. Enum.valueOf throws IllegalArgumentException
   * if the stored text is not the name of a PlaylistStatus constant.
   */
  static PlaylistStatus readStatus(ContextWrapper context)
  {
    PlaylistStatus status = PlaylistStatus.UNKNOWN;

    SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    if (settings != null && settings.contains(PREF_NAME_STATUS))
    {
      status = PlaylistStatus.valueOf(settings.getString(PREF_NAME_STATUS, PlaylistStatus.UNKNOWN.name()));
    }
    return status;
  }
  
  static void setPlaylist(Playlist playlist)
  {
    currentPlaylist = playlist;
  }

  /**
   * A null playlist or a null or empty filename ends at once with ERROR_SAVING and an error
   * broadcast. Otherwise the outcome is SAVED plus a saved broadcast, or ERROR_SAVING plus an
   * error broadcast.
   */
  private void savePlaylist(Playlist playlist, String filename)
  {
    if (playlist == null || filename == null || "".equals(filename)) 
    {
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(filename, null);
      return;
    }
    
    setStatus(PlaylistStatus.SAVING);
    
    // Assigned to the shared loader field. onDestroy leaves the loader alone while status is
    // SAVING, so a save in progress is allowed to finish.
    loader = new Playlist.PlaylistLoader(playlist);
    if (loader == null) return;
    
    try
    {
      loader.save(this, filename);
      setStatus(PlaylistStatus.SAVED);

      // send broadcast that playlist saved
      Intent intent = new Intent();
      intent.setAction(BROADCAST_PLAYLIST_SAVED);
      intent.addCategory(Intent.CATEGORY_DEFAULT);
      intent.putExtra(EXTRA_FILENAME, filename);
      sendBroadcast(intent);
    } 
    catch (IOException e)
    {
      e.printStackTrace();
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(filename, null);
    }    
  }

  /**
   * commit writes synchronously, so the new status is already in preferences before any broadcast
   * that follows. Another process or component that reacts to the broadcast and calls readStatus
   * therefore sees the matching value.
   */
  private void setStatus(PlaylistStatus newStatus)
  {
    status = newStatus;
    
    // save playlist status in shared preferences
    SharedPreferences settings = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    if (settings != null)
    {
      SharedPreferences.Editor editor = settings.edit();
      if (editor != null)
      {
        editor.putString(PREF_NAME_STATUS, newStatus.name());
        editor.commit();
      }
    }
  }
  
  /**
   * The status extra comes from the instance field, so callers must call setStatus before this to
   * report the right reason.
   */
  private void broadcastError(String filename, String playlistId)
  {
    // send broadcast that an operation failed or was cancelled
    Intent intent = new Intent();
    intent.setAction(BROADCAST_ERROR);
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra(EXTRA_STATUS, status.name());
    if (filename != null) intent.putExtra(EXTRA_FILENAME, filename);
    if (playlistId != null) intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
    sendBroadcast(intent);
  }

  static boolean isExpanding(ContextWrapper context)
  {
    PlaylistStatus status = readStatus(context);
    return (status == PlaylistStatus.EXPANDING);
  }
  
  /**
   * EXPANDING counts as loading here and, below, as saving too, so both queries return true during
   * an expand.
   */
  static boolean isLoading(ContextWrapper context)
  {
    PlaylistStatus status = readStatus(context);
    return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
  }
  
  static boolean isSaving(ContextWrapper context)
  {
    PlaylistStatus status = readStatus(context);
    return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
  }
  
  public Audio302140_PlaylistManager()
  {
    super("Audio302140_PlaylistManager");
  }

  @Override
  public void onCreate()
  {
    super.onCreate();
  }

  /**
   * Cancels the loader by setting its state directly unless a save is under way. A pending or
   * running expander is always cancelled.
   */
  @Override
  public void onDestroy()
  {
    if (status != PlaylistStatus.SAVING)
    {
      if (loader != null && (loader.isPending() || loader.isRunning()))
      {
        loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
      }
    }
    
    if (expander != null && (expander.isPending() || expander.isRunning()))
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
      if (ACTION_LOAD.equals(action))
      {
        setStatus(PlaylistStatus.LOADING);
          
        final String filename = intent.getStringExtra(EXTRA_FILENAME);
        // The default maximum age is 24 hours, which is 86,400,000 ms.
        final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE, 24*60*60*1000);
      
        if (filename == null || "".equals(filename))
        {
          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(filename, null);
          return;
        }
        Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
        
        // This is checked after loadPlaylist returns, so a playlist that was read successfully is
        // still discarded if a cancel arrived during the load.
        if (cancelled
            || (loader != null && loader.isCancelled())
            || (expander != null && expander.isCancelled())) 
        {
          setStatus(PlaylistStatus.CANCELLED_LOADING);
          broadcastError(filename, null);
          return;
        }
        
        if (playlist != null)
        {
          if (playlist != null)
          {
            // send broadcast that playlist received
            Intent broadcast = new Intent();
            broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
            // currentPlaylist is set just before the broadcast, so receivers that call getPlaylist
            // see the new playlist.
            currentPlaylist = playlist;
            broadcast.putExtra(EXTRA_FILENAME, filename);
            sendBroadcast(broadcast);
          }              
        }
        else
        {
          // send broadcast that playlist not received
          Intent broadcast = new Intent();
          broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
          broadcast.addCategory(Intent.CATEGORY_DEFAULT);
          // The status name tells receivers why nothing was loaded, for example STALE or
          // NOT_FOUND, as set inside loadPlaylist.
          broadcast.putExtra(EXTRA_STATUS, status.name());
          broadcast.putExtra(EXTRA_FILENAME, filename);
          sendBroadcast(broadcast);
        }
      } 
      else if (ACTION_EXPAND.equals(action)) 
      {
        setStatus(PlaylistStatus.EXPANDING);
        
        // Takes a local copy of the static reference so a concurrent setPlaylist cannot change the
        // source partway through the expand.
        final Playlist unexpandedPlaylist = currentPlaylist;
        if (unexpandedPlaylist == null)
        {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, null);
          return;
        }
        
        final String playlistId = unexpandedPlaylist.id;
        Playlist playlist = null;  
        // Each resource id defaults to 0 when its extra is absent. Resources.getStringArray throws
        // Resources.NotFoundException for an id it cannot find.
        final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
        final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
        final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
        final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
        final String filename = intent.getStringExtra(EXTRA_FILENAME);
        // Only an empty filename turns saving off here. With a null filename and the flag true,
        // this evaluates to true, and savePlaylist then reports ERROR_SAVING.
        final boolean saveAfterExpanding = ("".equals(filename) == false && 
                                            intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
        
        if (cancelled) 
        {
          setStatus(PlaylistStatus.CANCELLED_EXPANDING);
          broadcastError(null, unexpandedPlaylist != null ? unexpandedPlaylist.id : null);
          return;
        }
        else if (unexpandedPlaylist != null)
        {
          final Resources resources = getResources();
          
          if (resources != null) 
          {
            // send new files and titles and desc to expander
            expander = new Playlist.PlaylistExpander(unexpandedPlaylist.id, unexpandedPlaylist.name); 
            // A cancel that arrived before this assignment could not reach the expander through
            // onStartCommand, so the flag is checked again here.
            if (cancelled)
            {
              expander.cancel();
            }
            if (expander != null)
            {
              final String[] files = resources.getStringArray(filesResId);
              final String[] titles = resources.getStringArray(titlesResId);
              final String[] descriptions = resources.getStringArray(descriptionsResId);
              final String[] trackTypes = resources.getStringArray(trackTypesResId);

              // set rest of the fields
              expander.description = unexpandedPlaylist.description;
              expander.category = unexpandedPlaylist.category;
              expander.version = unexpandedPlaylist.version;
              
              playlist = expander.expand(files, titles, descriptions, trackTypes).build();
            }
          }
        }

        // The expander may have been cancelled from the main thread while expand ran.
        if (expander != null && expander.isCancelled())
        {
          setStatus(PlaylistStatus.CANCELLED_EXPANDING);
          broadcastError(null, playlistId);
          return;
        }
        
        if (playlist != null)
        {
          setStatus(PlaylistStatus.EXPANDED);
          
          if (playlist != null)
          {
            // send broadcast that playlist expanded
            Intent broadcast = new Intent();
            broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
            currentPlaylist = playlist;
            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            sendBroadcast(broadcast);
          }          
          
          // Status moves from EXPANDED to SAVING and then to SAVED or ERROR_SAVING. The expanded
          // broadcast has already gone out whichever way the save turns out.
          if (saveAfterExpanding)
          {
            savePlaylist(playlist, filename);
            return;
          }
        }
        else
        {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, playlistId);
        }
      } 
      else if (ACTION_SAVE.equals(action))
      {
        // If no playlist has been loaded or expanded, currentPlaylist is null and savePlaylist
        // turns this into ERROR_SAVING.
        setStatus(PlaylistStatus.SAVING);
        savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
      } 
      else if (ACTION_CANCEL.equals(action))
      {
        // cancellation is handled in onStartCommand
      }

    }
  }
  
  @Override
  public int onStartCommand(Intent intent, int flags, int startId)
  {
    if (intent != null)
    {
      final String action = intent.getAction();
      if (ACTION_CANCEL.equals(action))
      {
        // This runs on the main thread before the intent is queued, so it can interrupt work
        // already running in onHandleIntent. The flag is never cleared in this class, so it stays
        // set for the rest of this instance's life.
        cancelled = true;
        if (loader != null)
        {
          loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expander != null) expander.cancel();
        stopSelf();
      }
    }
    
    // The cancel intent is still passed to the superclass and queued, and reaches onHandleIntent,
    // where it does nothing.
    return super.onStartCommand(intent, flags, startId);
  }
}
