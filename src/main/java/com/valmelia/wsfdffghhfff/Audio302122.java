/*
 * Shows a playlist of audio tracks with play, pause, seek, shuffle and repeat controls, and drives
 * playback through a bound AudioService and downloads through a bound AudioCacheService. onCreate
 * either builds the playlist directly from resource arrays or asks the Audio302122_PlaylistManager
 * service to load or expand it. The answer comes back as a broadcast to PlaylistManagerReceiver,
 * which installs currentPlaylist, hands it to the audio service and refreshes the RecyclerView.
 * onStart binds both services and registers three broadcast receivers, and onStop undoes all of
 * it, so the service fields are null-checked throughout. Shuffle and repeat modes live in
 * SharedPreferences and are copied onto both the activity's playlist and the service's playlist.
 * Per-row context menu actions set ringtones through a chain of permission requests, show track
 * info dialogs, share, and download or delete cached files.
 */
package com.valmelia.wsfdffghhfff;

import android.Manifest;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Serves as the click listener for the control buttons and as the adapter's item-click and
 * context-menu listener; updateList passes this same instance to PlaylistAdapter for each of these
 * roles.
 */
public class Audio302122
         extends AndromoActivity
         implements View.OnClickListener,
                    PlaylistAdapter.ItemClickListener,
                    PlaylistAdapter.ContextMenuListener
{
   public class AudioCacheServiceReceiver extends BroadcastReceiver
   {
      @Override
      public void onReceive(
         Context context,
         Intent intent
      )
      {
      }
   }

   /**
    * Background pass that reconciles each playlist item's cache record with the file on disk and
    * with the service's playback state. Reads go through the activity field, which must be set
    * before execute.
    */
   final class
   CacheSyncTask
      extends AsyncTask
   {
      Audio302122 activity;

      @Override
      protected final Object
      doInBackground(
         Object[] params
      )
      {
         // Set whenever a cache record's downloaded flag or status is rewritten; it is returned
         // boxed so onPostExecute can decide whether the list needs redrawing.
         boolean changed = false;

         if (activity.currentPlaylist != null &&
             activity.cacheService != null)
         {
            // Both flags are read once per pass, so every item in this pass is checked against the
            // same availability and download settings.
            boolean cacheAvailable = NetworkUtils.isCacheAvailable();
            boolean downloadEnabled = NetworkUtils.isDownloadAllowed();

            if (activity.audioService != null)
            {
               // When the service is playing another playlist, currentItem is AudioItem.empty(),
               // and the state updates further down also require playingCurrentPlaylist, so no row
               // of this list is given a live state.
               boolean playingCurrentPlaylist = activity.currentPlaylist.isSameAs(activity.audioService.getPlaylist());
               AudioItem currentItem = playingCurrentPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
               int count = activity.currentPlaylist.size();

               // Checking isCancelled on every iteration lets onStop's cancel(true) end a long
               // pass between items instead of after the whole list.
               for (int i = 0; i < count && isCancelled() == false; i++)
               {
                  AudioItem item = activity.currentPlaylist.getItem(i);

                  if (item != null)
                  {
                     String uri = item.uri;
                     boolean same = item.matches(currentItem);

                     // Only items that already have a cache record get the downloaded-flag and
                     // queue checks; the live playing-state update below runs for the current item
                     // even without a record.
                     if (activity.cacheService.hasItem(uri))
                     {
                        CacheItem cacheItem = activity.cacheService.getItem(uri);

                        if (cacheItem.downloaded)
                        {
                           // The downloaded flag is kept only when the cache is available and the
                           // cached file for this uri exists on disk. Otherwise it is cleared and
                           // the list is marked for redraw.
                           boolean exists = cacheAvailable && activity.cacheService != null && uri != null && uri.length() > 0 && new File(activity.cacheService.getFilePath(uri)).exists();

                           if (exists == false)
                           {
                              activity.cacheService.setDownloaded(uri, false);
                              changed = true;
                           }
                        }

                        CacheItem.CacheState state = cacheItem.state;

                        // A QUEUED record starts downloading only when downloads are allowed and
                        // the item is cacheable and not a live stream; the third argument, false
                        // here, takes the place that the AUTOPLAY extra fills on the intent path
                        // in onContextItemSelected.
                        if (downloadEnabled && state == CacheItem.CacheState.QUEUED)
                        {
                           if (item.isCacheable() && item.type.isLiveStream() == false)
                           {
                              activity.cacheService.download(item.uri, false, false);
                           }
                        }
                        else
                        if (state == CacheItem.CacheState.PLAYING ||
                            state == CacheItem.CacheState.STREAMING
                           )
                        {
                           // A record still marked PLAYING or STREAMING is reset to STOPPED when
                           // it is not the service's current item of this list; for example, after
                           // the service moves from track 2 to track 3, track 2's stale PLAYING
                           // state becomes STOPPED on the next pass.
                           if (playingCurrentPlaylist == false || same == false)
                           {
                              activity.cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                              changed = true;
                           }
                        }
                     }

                     // The current item's status is rewritten from the service on each pass, so
                     // while it plays the pass always reports a change and the list is redrawn; a
                     // stopped service writes nothing here.
                     if (playingCurrentPlaylist && same)
                     {
                        if (activity.audioService.isPlaying())
                        {
                           activity.cacheService.setStatus(uri,
                              activity.audioService.isStreaming() ? CacheItem.CacheState.STREAMING :
                                                                 CacheItem.CacheState.PLAYING
                           );
                           changed = true;
                        }
                        else
                        if (activity.audioService.isPaused())
                        {
                           activity.cacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                           changed = true;
                        }
                     }
                  }
               }
            }
            else
            {
               // Without a bound audio service nothing is known about playback, so this branch
               // only clears downloaded flags whose files are gone and leaves every status as it
               // is.
               int count = activity.currentPlaylist.size();

               for (int i = 0; i < count && isCancelled() == false; i++)
               {
                  AudioItem item = activity.currentPlaylist.getItem(i);

                  if (item != null)
                  {
                     String uri = item.uri;

                     if (activity.cacheService.hasItem(uri))
                     {
                        CacheItem cacheItem = activity.cacheService.getItem(uri);

                        if (cacheItem.downloaded)
                        {
                           boolean exists = cacheAvailable && activity.cacheService != null && uri != null && uri.length() > 0 && new File(activity.cacheService.getFilePath(uri)).exists();

                           if (exists == false)
                           {
                              activity.cacheService.setDownloaded(uri, false);
                              changed = true;
                           }
                        }
                     }
                  }
               }
            }
         }
         else
         if (activity.currentPlaylist != null)
         {
            AudioCacheService cacheService = activity.cacheService;
         }

         // Boxed because the raw AsyncTask passes its result to onPostExecute as an Object.
         return new Boolean(changed);
      }

      @Override
      protected final void
      onCancelled()
      {
      }

      @Override
      protected final void
      onPostExecute(
         Object result
      )
      {
         Boolean changed = (Boolean) result;

         // A cancelled pass never touches the views; otherwise one notifyDataSetChanged redraws
         // all rows to show the rewritten cache records.
         if (isCancelled() == false && changed)
         {
            if (activity.recyclerView != null)
            {
               RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();

               if (adapter != null)
               {
                  adapter.notifyDataSetChanged();
               }
            }
         }
      }
   }

   /**
    * Share text for one item, shaped like "T (artist, album, year)" with only the parts present.
    * For example, title T, artist A and album B give "T (A, B)". A shareable item gets its uri
    * appended after a space. With no title, the uri alone is used. A non-empty result is wrapped in
    * the listening_to string; an empty one is returned as it is.
    */
   private String
   buildNowPlayingText(
      AudioItem item
   )
   {
      // A null item, or one with neither title nor uri, leaves text empty, and the method then
      // returns an empty string without calling getString.
      String text = "";

      if (item != null)
      {
         String title = item.title;

         if (title != null && title.length() > 0)
         {
            String artist = item.artist;
            String album = item.album;
            String year = item.year;
            boolean hasArtist = artist != null && artist.length() > 0;
            boolean hasAlbum = album != null && album.length() > 0;
            boolean hasYear = year != null && year.length() > 0;

            if (hasArtist || hasAlbum || hasYear)
            {
               String desc = title + " (";

               // Each part after the first gets a ", " prefix, so title T with album B and year
               // 1999 gives "T (B, 1999)", and year alone gives "T (1999)".
               if (hasArtist)
               {
                  desc += artist;

                  if (hasAlbum)
                  {
                     desc += ", " + album;
                  }

                  if (hasYear)
                  {
                     desc += ", " + year;
                  }
               }
               else
               if (hasAlbum)
               {
                  desc += album;

                  if (hasYear)
                  {
                     desc += ", " + year;
                  }
               }
               else
               if (hasYear)
               {
                  desc += year;
               }

               title = desc + ")";
            }

            if (item.isShareable())
            {
               if (title.length() > 0)
               {
                  title += " ";
               }

               title += item.uri;
            }

            text = title;
         }
         else
         {
            // With no title, the uri is used as the text whether or not the item is shareable.
            String uri = item.uri;

            if (uri != null && uri.length() > 0)
            {
               text = item.uri;
            }
         }
      }

      return text.length() > 0 ? getString(R.string.listening_to, text) : "";
   }

   /**
    * Starts the storage-permission step of setting a ringtone, notification or alarm sound, where
    * type 1, 2 and 3 select which. type and position are stored in pendingType and pendingPosition
    * first, because the dialog and permission callbacks run later and read them from there.
    */
   private void
   checkPermissionAndSet(
      int type,
      int position
   )
   {
      pendingType = type;
      pendingPosition = position;

      int permissionCheck = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);

      if (permissionCheck != PackageManager.PERMISSION_GRANTED)
      {
         // The platform asks for a rationale, so the request is made only after the user confirms;
         // the request code is pendingType, which onRequestPermissionsResult maps back to a
         // ringtone type.
         if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
         {
            String text = getString(R.string.file_save_permission_request);

            showConfirmDialog(
               text,
               new DialogInterface.OnClickListener()
               {
                  @Override
                  public final void
                  onClick(
                     DialogInterface dialog,
                     int which
                  )
                  {
                     switch (which)
                     {
                        case DialogInterface.BUTTON_POSITIVE:
                        {
                           // If the user refuses or cancels instead, both pending fields are reset
                           // to -1, the value every consumer treats as no pending request.
                           ActivityCompat.requestPermissions(
                              Audio302122.this,
                              new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                              pendingType
                           );

                           break;
                        }

                        case DialogInterface.BUTTON_NEGATIVE:
                        default:
                        {
                           pendingType = -1;
                           pendingPosition = -1;

                           break;
                        }
                     }
                  }
               },
               new DialogInterface.OnCancelListener()
               {
                  @Override
                  public final void
                  onCancel(
                     DialogInterface dialog
                  )
                  {
                     pendingType = -1;
                     pendingPosition = -1;
                  }
               }
            );
         }
         else
         {
            // The request code equals type (1 to 3), which lets onRequestPermissionsResult pick
            // the matching RingtoneManager type without any other state.
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
         }
      }
      else
      {
         // Permission is already held: the type maps straight to RingtoneManager.TYPE_RINGTONE,
         // TYPE_NOTIFICATION or TYPE_ALARM, and any other type is ignored.
         switch (type)
         {
            case 1:
            {
               startSetRingtone(position, RingtoneManager.TYPE_RINGTONE);
               break;
            }

            case 2:
            {
               startSetRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
               break;
            }

            case 3:
            {
               startSetRingtone(position, RingtoneManager.TYPE_ALARM);
               break;
            }

            default:
            {
               break;
            }
         }

         // Cleared after a direct start so a later onActivityResult cannot replay the same
         // request.
         pendingType = -1;
         pendingPosition = -1;
      }
   }

   /**
    * Asks Audio302122_PlaylistManager to load the playlist saved in Audio302122_playlist.json,
    * passing the age limit as an extra. The outcome arrives as PLAYLIST_LOADED or
    * PLAYLIST_NOT_LOADED on PlaylistManagerReceiver, and the second one falls back to
    * expandPlaylist.
    */
   private void
   loadPlaylist(
      long maxAgeMilliseconds
   )
   {
      Intent intent = new Intent("com.valmelia.wsfdffghhfff.Audio302122.PlaylistManager.action.LOAD", null, this, Audio302122_PlaylistManager.class);

      intent.putExtra("com.valmelia.wsfdffghhfff.PlaylistManager.extra.FILENAME", "Audio302122_playlist.json");
      intent.putExtra("com.valmelia.wsfdffghhfff.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliseconds);

      startService(intent);
   }

   /**
    * Completion path for track info lookups. The in-flight task and pending item are cleared at
    * once; the dialog work is posted to handler, which was constructed with the activity and so
    * runs it on the UI thread.
    */
   void
   showTrackInfo(
      final AudioItem item,
      final DownloadResult result
   )
   {
      trackInfoTask = null;
      pendingItem = null;

      final Handler handler = this.handler;

      if (handler != null)
      {
         handler.post(
            new Runnable()
            {
               @Override
               public final void
               run()
               {
                  // The progress dialog is removed before the info dialog is shown, so the two
                  // never stack.
                  removeDialog(GETTING_TRACK_INFO_DIALOG_ID);

                  String shoutcast = "";

                  // Only a real result adds stream details; null and DownloadResult.empty() both
                  // show the item title alone.
                  if (result != null && result != DownloadResult.empty())
                  {
                     String br = System.getProperty("line.separator");

                     // A song title from the stream is placed under the item title after a blank
                     // line, e.g. "Station" then an empty line then "Song".
                     trackTitle = result.getSongTitle().length() > 0 ? item.title + br + br + result.getSongTitle() : item.title;

                     // status 0 means offline; any other value means online.
                     shoutcast = getString(result.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + br +
                                 getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners) + br +
                                 getString(R.string.metadata_peak_listeners, result.peakListeners) + br +
                                 getString(R.string.metadata_max_listeners, result.maxListeners) + br +
                                 getString(R.string.metadata_bitrate, result.bitrate);
                  }
                  else
                  {
                     trackTitle = item.title;
                  }

                  trackShoutcast = shoutcast;
                  // Artist, album and year are blanked on this path, so onPrepareDialog hides
                  // those three sections.
                  trackArtist = "";
                  trackAlbum = "";
                  trackYear = "";
                  trackDescription = item.description;
                  // Starting at scroll 0 means a newly fetched description opens at its top; only
                  // a restored dialog keeps a saved offset.
                  scrollY = 0;
                  // showingTrackInfo must be true before showDialog, because onPrepareDialog fills
                  // the view only while it is set.
                  showingTrackInfo = true;

                  showDialog(TRACK_INFO_DIALOG_ID);

                  hasNewHtml(item.uri);
               }
            }
         );
      }
   }

   /**
    * Applies shuffleMode to the activity's playlist and to the service's playlist, updates the
    * indicator, persists the mode and optionally toasts message. Switching to SEQUENTIAL only
    * changes the mode field on each list and does not restore any earlier order.
    */
   private void
   setShuffleMode(
      Playlist.ShuffleMode shuffleMode,
      String message
   )
   {
      if (currentPlaylist != null)
      {
         currentPlaylist.shuffleMode = shuffleMode;

         if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
         {
            currentPlaylist.shuffle();
         }
      }

      if (audioService != null)
      {
         Playlist servicePlaylist = audioService.getPlaylist();

         if (servicePlaylist != null)
         {
            servicePlaylist.shuffleMode = shuffleMode;

            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
            {
               // Skipped when hasSameOrder says the service's list matches currentPlaylist, which
               // has just been shuffled above.
               if (currentPlaylist == null || servicePlaylist.hasSameOrder(currentPlaylist) == false)
               {
                  servicePlaylist.shuffle();
               }
            }
         }
      }

      updateShuffleIndicator(shuffleMode);

      SharedPreferences prefs = getPrefs();

      if (prefs != null)
      {
         SharedPreferences.Editor editor = prefs.edit();

         if (editor != null)
         {
            // name() is stored so getShuffleMode can turn it back into the enum with valueOf;
            // commit writes synchronously before the toast.
            editor.putString("PLAYLIST_MODE", shuffleMode.name());
            editor.commit();
         }
      }

      // Menu-driven calls pass null and get no toast; the shuffle button passes a message.
      if (message != null && message.length() > 0)
      {
         showToast(message);
      }
   }

   /**
    * SHUFFLE keeps whatever drawable the button has and only tints it with activeColor; every
    * other mode resets the drawable and tints it with idleColor.
    */
   private void
   updateShuffleIndicator(
      Playlist.ShuffleMode shuffleMode
   )
   {
      ImageButton indicator = (ImageButton) findViewById(R.id.indicator_shuffle);

      if (indicator != null)
      {
         int color;

         switch (shuffleMode)
         {
            case SEQUENTIAL:
            {
               indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));

               color = idleColor;

               break;
            }

            case SHUFFLE:
            {
               color = activeColor;
               break;
            }

            default:
            {
               indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));

               color = idleColor;

               break;
            }
         }

         indicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
      }
   }

   /**
    * Same shape as setShuffleMode, but the service is told through setRepeatMode rather than by
    * writing its playlist's field, and the mode is stored under REPEAT_MODE.
    */
   private void
   setRepeatMode(
      Playlist.RepeatMode repeatMode,
      String message
   )
   {
      if (audioService != null)
      {
         audioService.setRepeatMode(repeatMode);
      }
      if (currentPlaylist != null)
      {
         currentPlaylist.repeatMode = repeatMode;
      }

      updateRepeatIndicator(repeatMode);

      SharedPreferences prefs = getPrefs();

      if (prefs != null)
      {
         SharedPreferences.Editor editor = prefs.edit();

         if (editor != null)
         {
            editor.putString("REPEAT_MODE", repeatMode.name());
            editor.commit();
         }
      }

      if (message != null && message.length() > 0)
      {
         showToast(message);
      }
   }

   /**
    * OFF shows the plain repeat icon in idleColor, ONE_TRACK the repeat-one icon in activeColor,
    * and ALL_TRACKS the plain icon in activeColor.
    */
   private void
   updateRepeatIndicator(
      Playlist.RepeatMode repeatMode
   )
   {
      ImageView indicator = (ImageView) findViewById(R.id.indicator_repeat);

      if (indicator != null)
      {
         int color;

         switch (repeatMode)
         {
            case OFF:
            {
               indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));

               color = idleColor;

               break;
            }

            case ONE_TRACK:
            {
               indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));

               color = activeColor;

               break;
            }

            case ALL_TRACKS:
            {
               indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
               indicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));

               color = activeColor;

               break;
            }

            default:
            {
               indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));

               color = idleColor;

               break;
            }
         }

         // This tint applies the color chosen in the switch and is the last color set on the
         // indicator.
         indicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
      }
   }

   /**
    * The same listener receives both buttons, so callers switch on which; dismissing with back or
    * outside touch goes to cancelListener instead of either button.
    */
   private void
   showConfirmDialog(
      String text,
      DialogInterface.OnClickListener listener,
      DialogInterface.OnCancelListener cancelListener
   )
   {
      android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);

      builder.setMessage(text).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener);

      Dialog alertDialog = builder.create();

      alertDialog.show();
   }

   /**
    * Play and pause share one slot, and exactly one of them is visible. Pause shows only when the
    * service is playing and is playing this activity's list, so playback of another list still
    * shows play here.
    */
   private void
   updatePlayPauseButtons(
      boolean isPlaying
   )
   {
      boolean playing = isPlaying && isPlayingCurrentPlaylist();

      if (playButton == null)
      {
         playButton = (ImageButton) findViewById(R.id.play);
      }

      if (playButton != null)
      {
         if (playing)
         {
            playButton.setVisibility(View.GONE);
         }
         else
         {
            playButton.setVisibility(View.VISIBLE);
         }
      }

      if (pauseButton == null)
      {
         pauseButton = (ImageButton) findViewById(R.id.pause);
      }

      if (pauseButton != null)
      {
         if (playing)
         {
            pauseButton.setVisibility(View.VISIBLE);
         }
         else
         {
            pauseButton.setVisibility(View.GONE);
         }
      }
   }

   /**
    * Static, so one checker serves every instance; isParentReachable queries it with "material".
    */
   private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

   /**
    * Needed on Android M and later, where setting a ringtone requires the write-settings grant.
    * The pending request is stored first, so that onActivityResult can resume it with
    * checkPermissionAndSet after the system settings page returns.
    */
   private void
   requestWriteSettingsPermission(
      int type,
      int position
   )
   {
      pendingType = type;
      pendingPosition = position;

      String text = getString(R.string.write_settings_permission_request);

      showConfirmDialog(
         text,
         new DialogInterface.OnClickListener()
         {
            @Override
            public final void
            onClick(
               DialogInterface dialog,
               int which
            )
            {
               switch (which)
               {
                  case DialogInterface.BUTTON_POSITIVE:
                  {
                     Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);

                     // Opens this package's write-settings page. The result returns to
                     // onActivityResult under WRITE_SETTINGS_REQUEST_CODE.
                     intent.setData(Uri.parse("package:com.valmelia.wsfdffghhfff"));

                     startActivityForResult(intent, WRITE_SETTINGS_REQUEST_CODE);

                     break;
                  }

                  case DialogInterface.BUTTON_NEGATIVE:
                  default:
                  {
                     pendingType = -1;
                     pendingPosition = -1;

                     break;
                  }
               }
            }
         },
         new DialogInterface.OnCancelListener()
         {
            @Override
            public final void
            onCancel(
               DialogInterface dialog
            )
            {
               pendingType = -1;
               pendingPosition = -1;
            }
         }
      );
   }

   private ImageButton playButton;
   /**
    * -1 until onCreate fills in StationNames' default; the station name is the fallback share text
    * when a track gives none.
    */
   int stationId = -1;
   private boolean cacheBound;
   /**
    * Placeholder tint until applyToolbarColor derives the real one from the toolbar theme or
    * swatch; idleColor starts with the same value.
    */
   private int activeColor = 0xdfffffff;
   private boolean allowAlarm = true;
   // Blinks the current time while playback is paused
   private BlinkTimer blinkTimer = new BlinkTimer(
      new Runnable()
      {
         @Override
         public final void
         run()
         {
            // Each tick flips the current-time label between visible and invisible; every path
            // that stops the timer also forces the label back to VISIBLE so it is not left hidden.
            if (currentTimeView != null)
            {
               currentTimeView.setVisibility(blinkOn ? View.VISIBLE : View.INVISIBLE);

               blinkOn = !blinkOn;
            }
         }
      }
   );
   /**
    * Set in playerConnection.onServiceConnected and cleared in onDestroy; null means no bound
    * player, and every caller checks for that.
    */
   private AudioService audioService = null;
   private ImageButton pauseButton;
   private SetRingtoneReceiver ringtoneReceiver;
   private int toolbarColor;
   private TextView currentTimeView;
   private boolean configChanging;
   /**
    * trackTitle and the fields that follow it hold the text shown by the track info dialog; they
    * are saved in onSaveInstanceState so the dialog can be rebuilt after recreation.
    */
   String trackTitle;
   private AudioServiceReceiver audioServiceReceiver;
   /**
    * Vertical offset of the dialog's description ScrollView, captured on save and reapplied in
    * onPrepareDialog.
    */
   int scrollY;
   private boolean allowShare = true;
   private boolean showShareOption = true;
   /**
    * Item whose info is being fetched; it is saved as a Parcelable so a fetch interrupted by
    * recreation can be restarted, and it also makes onCreate skip the playlist age limit.
    */
   AudioItem pendingItem = null;
   /**
    * beginProgress can run before the options menu exists; this flag defers expanding the refresh
    * action until onCreateOptionsMenu finds the item.
    */
   private boolean startProgressWhenReady;
   private boolean allowRingtone = true;
   String trackArtist;
   String trackAlbum;
   private Playlist currentPlaylist;
   /**
    * Refresh action used as the busy indicator, or null when the menu has no refresh item.
    */
   private MenuItem refreshItem;
   String trackDescription;
   String trackShoutcast;
   /**
    * Managed dialog ids used with showDialog and removeDialog, and they are what onCreateDialog
    * and onPrepareDialog switch on; TRACK_INFO_DIALOG_ID is 2.
    */
   private static final int GETTING_TRACK_INFO_DIALOG_ID = 3;
   private AudioCacheService cacheService;
   /**
    * True when the playlist comes through Audio302122_PlaylistManager rather than being built in
    * place; it controls loading, saving in onStop and refreshing in onRestart.
    */
   private boolean playlistExpandable;
   /**
    * Cached title view; setting it to null makes the next updateSeekBar rewrite the title from the
    * service.
    */
   private TextView titleTextView;
   private boolean blinkOn = false;
   /**
    * Fetch currently running for the track info dialog, kept so cancelling the progress dialog or
    * destroying the activity can cancel it.
    */
   TrackInfoTask trackInfoTask = null;
   private boolean allowNotification = true;
   /**
    * Created with the activity on the UI thread; callbacks that may run elsewhere post view work
    * through it.
    */
   final private Handler handler = new Handler();
   private CacheSyncTask cacheSyncTask;
   /**
    * bindRequested and serviceBound together stop onStart from binding twice; onStop unbinds when
    * either is set.
    */
   private boolean bindRequested = false;
   boolean showingTrackInfo;
   private PlayerType playerType = PlayerType.STREAM;
   private static boolean sFirstRun = true;
   private int rotation = -1;
   private boolean serviceBound = false;
   private CacheLoadTask cacheLoadTask;
   /**
    * -1 in pendingPosition or pendingType means no ringtone request is waiting.
    */
   private int pendingPosition = -1;
   String trackYear;
   /**
    * Whether the options menu keeps the refresh action; set only for expandable playlists.
    */
   private boolean needRefreshAction;
   private int idleColor = 0xdfffffff;
   private LinearLayoutManager layoutManager;
   private View trackInfoView;
   private String statusText;
   private SeekBar seekBar;
   private PlaylistManagerReceiver playlistReceiver;
   private static final int TRACK_INFO_DIALOG_ID = 2;
   protected RecyclerView recyclerView;
   private int pendingType = -1;
   private Toast toast = null;
   private TextView totalTimeView;
   /**
    * Request code for the write-settings page, kept apart from the permission request codes 1 to
    * 3.
    */
   private static final int WRITE_SETTINGS_REQUEST_CODE = 50;
   /**
    * Uri of the last live-stream metadata fetch that failed, or null; volatile because the fetch
    * callback writes it, and hasNewHtml compares against it to skip retrying that stream.
    */
   volatile String lastBadHtml;

   @Override
   public String[]
   getParentClassNamesArray()
   {
      // The parent class names come from the activity_000_classes string array in resources.
      return getResources().getStringArray(R.array.activity_000_classes);
   }

   @Override
   protected boolean
   isParentReachable()
   {
      return parentChecker.isReachable(this, "material");
   }

   @Override
   protected boolean
   isDetailActivity()
   {
      return false;
   }

   @Override
   protected boolean
   isToolbarEnabled()
   {
      return true;
   }

   @Override
   protected void
   setContentView()
   {
      setContentView(R.layout.audio_main);
   }

   @Override
   protected String
   getActivityTitleForAnalytics()
   {
      return getString(R.string.Audio302122_activity_title);
   }

   @Override
   protected String
   getActivityTypeForAnalytics()
   {
      return "Audio";
   }

   @Override
   protected boolean
   getHandleCustomWindowColor()
   {
      return false;
   }

   @Override
   protected void
   onRestoreInstanceState(
      Bundle savedInstanceState
   )
   {
      super.onRestoreInstanceState(savedInstanceState);
   }

   /**
    * Resumes a ringtone request after the system write-settings page closes. The grant is re-read
    * with canWriteSettings rather than taken from resultCode; with the grant, the flow continues
    * to the storage-permission step, and without it the request is dropped.
    */
   @Override
   protected void
   onActivityResult(
      int requestCode,
      int resultCode,
      Intent data
   )
   {
      if (requestCode == WRITE_SETTINGS_REQUEST_CODE)
      {
         if (canWriteSettings())
         {
            if (pendingType != -1 && pendingPosition != -1)
            {
               checkPermissionAndSet(pendingType, pendingPosition);
            }
         }
         else
         {
            pendingType = -1;
            pendingPosition = -1;
         }
      }

      super.onActivityResult(requestCode, resultCode, data);
   }

   @Override
   public void
   onBackPressed()
   {
      super.onBackPressed();
   }

   /**
    * Handles the control buttons. Play, pause and stop go to the service as explicit startService
    * intents using its own action strings. Prev and next use the service only when it is playing
    * this list; otherwise they move this list's cursor and redraw without starting audio.
    */
   @Override
   public void
   onClick(
      View view
   )
   {
      if (view != null)
      {
         int id = view.getId();

         if (id == R.id.play)
         {
            if (audioService != null)
            {
               // The service gets this list before the intent, so TRACK_INDEX names a position in
               // the list it now holds; with no list the index is 0.
               audioService.setPlaylist(currentPlaylist);
               audioService.startIndex = 0;

               Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());

               serviceIntent.putExtra("com.valmelia.wsfdffghhfff.extra.TRACK_INDEX", currentPlaylist != null ? currentPlaylist.getCurrentIndex() : 0);
               serviceIntent.putExtra("com.valmelia.wsfdffghhfff.extra.PLAYER_TYPE", 0);
               startService(serviceIntent);

               getEventName();
               getActivityTitleForAnalytics();
            }
         }
         else
         if (id == R.id.pause)
         {
            if (audioService != null)
            {
               Intent serviceIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());

               startService(serviceIntent);
            }
         }
         else
         if (id == R.id.stop)
         {
            if (audioService != null)
            {
               Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());

               startService(serviceIntent);
            }
         }
         else
         if (id == R.id.prev)
         {
            if (isPlayingCurrentPlaylist())
            {
               // isPlayingCurrentPlaylist already guarantees audioService is non-null here.
               Intent serviceIntent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());

               startService(serviceIntent);
            }
            else
            if (currentPlaylist != null)
            {
               currentPlaylist.previous();

               RecyclerView.Adapter adapter = recyclerView.getAdapter();

               if (adapter != null)
               {
                  adapter.notifyDataSetChanged();
               }
            }
            else
            {
               Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
         }
         else
         if (id == R.id.next)
         {
            if (isPlayingCurrentPlaylist())
            {
               Intent serviceIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());

               startService(serviceIntent);
            }
            else
            if (currentPlaylist != null)
            {
               currentPlaylist.advance(Playlist.AdvanceReason.MANUAL);

               RecyclerView.Adapter adapter = recyclerView.getAdapter();

               if (adapter != null)
               {
                  adapter.notifyDataSetChanged();
               }
            }
            else
            {
               Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
         }
         else
         if (id == R.id.indicator_shuffle)
         {
            // The shuffle button toggles between SEQUENTIAL and SHUFFLE, starting from the stored
            // mode rather than from the list's field.
            Playlist.ShuffleMode shuffleMode = getShuffleMode();

            if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL)
            {
               shuffleMode = Playlist.ShuffleMode.SHUFFLE;
               setShuffleMode(shuffleMode, getString(R.string.audio_shuffle_is_on));
            }
            else
            {
               shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
               setShuffleMode(shuffleMode, getString(R.string.audio_shuffle_is_off));
            }
         }
         else
         if (id == R.id.indicator_repeat)
         {
            Playlist.RepeatMode repeatMode = getRepeatMode();

            // The repeat button cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, toasting
            // each new mode.
            switch (repeatMode)
            {
               case OFF:
               {
                  repeatMode = Playlist.RepeatMode.ONE_TRACK;
                  setRepeatMode(repeatMode, getString(R.string.repeating_current_song));
                  break;
               }

               case ONE_TRACK:
               {
                  repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                  setRepeatMode(repeatMode, getString(R.string.repeating_all_songs));
                  break;
               }

               case ALL_TRACKS:
               {
                  repeatMode = Playlist.RepeatMode.OFF;
                  setRepeatMode(repeatMode, getString(R.string.repeat_is_off));
                  break;
               }

               default:
               {
                  break;
               }
            }
         }
      }
   }

   /**
    * Context menu items carry the playlist position as their item id and the action as their group
    * id, as onCreateContextMenu adds them. Groups 1 to 3 set sounds, 4 shares, 6 shows track info,
    * 11 to 13 and 19 manage the cache, 14 and 15 play, and 16 to 18 pause, stop or rewind.
    */
   @Override
   public boolean
   onContextItemSelected(
      MenuItem item
   )
   {
      int id = item.getItemId();

      // An id of -1 carries no position, so the item belongs to the base class.
      if (id == -1)
      {
         return super.onContextItemSelected(item);
      }

      int position = id;

      int group = item.getGroupId();

      switch (group)
      {
         case 1:
         {
            // Sounds need two grants: write-settings first when it is missing, then storage. Both
            // paths store the pending type and position.
            if (allowRingtone)
            {
               if (canWriteSettings())
               {
                  checkPermissionAndSet(1, position);
               }
               else
               {
                  requestWriteSettingsPermission(1, position);
               }
            }

            break;
         }

         case 2:
         {
            if (allowNotification)
            {
               if (canWriteSettings())
               {
                  checkPermissionAndSet(2, position);
               }
               else
               {
                  requestWriteSettingsPermission(2, position);
               }
            }

            break;
         }

         case 6:
         {
            if (currentPlaylist != null)
            {
               AudioItem track = currentPlaylist.getItem(position);

               if (track != null)
               {
                  track.type.isLiveStream();

                  // pendingItem must be set before showDialog, because onPrepareDialog reads it to
                  // start the fetch and shows an error when it is null.
                  pendingItem = track;

                  showDialog(GETTING_TRACK_INFO_DIALOG_ID);
               }
            }

            break;
         }

         case 3:
         {
            if (allowAlarm)
            {
               if (canWriteSettings())
               {
                  checkPermissionAndSet(3, position);
               }
               else
               {
                  requestWriteSettingsPermission(3, position);
               }
            }

            break;
         }

         case 14:
         case 15:
         {
            playTrack(position);

            getEventName();
            getActivityTitleForAnalytics();

            break;
         }

         case 16:
         {
            // Pause, and stop below, act only on the row that is the service's current track of
            // this same list; any other row is ignored.
            if (audioService != null && currentPlaylist != null && currentPlaylist.isSameAs(audioService.getPlaylist()) && currentPlaylist.isCurrentIndex(position))
            {
               audioService.startIndex = 0;
               audioService.setAutoStart(false);

               Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());

               startService(intent);
            }

            break;
         }

         case 17:
         {
            if (audioService != null && currentPlaylist != null && currentPlaylist.isSameAs(audioService.getPlaylist()) && currentPlaylist.isCurrentIndex(position))
            {
               audioService.startIndex = 0;
               audioService.setAutoStart(false);

               Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());

               startService(intent);
            }

            break;
         }

         case 18:
         {
            if (audioService != null && currentPlaylist != null)
            {
               boolean samePlaylist = currentPlaylist.isSameAs(audioService.getPlaylist());

               // Rewinding the playing row seeks the service to 0 as well; the break skips the
               // second reset, so the cached progress is cleared once.
               if (samePlaylist && currentPlaylist.isCurrentIndex(position))
               {
                  audioService.startIndex = 0;
                  audioService.setAutoStart(false);
                  audioService.seekTo(0);

                  if (cacheService != null)
                  {
                     cacheService.setProgress(currentPlaylist.getUri(position), 0);
                  }

                  RecyclerView.Adapter adapter = recyclerView.getAdapter();

                  if (adapter != null)
                  {
                     adapter.notifyDataSetChanged();
                  }

                  break;
               }

               // A row that is not playing only has its cached progress set to 0, and only when
               // the cache service is bound.
               if (cacheService != null)
               {
                  cacheService.setProgress(currentPlaylist.getUri(position), 0);

                  RecyclerView.Adapter adapter = recyclerView.getAdapter();

                  if (adapter != null)
                  {
                     adapter.notifyDataSetChanged();
                  }
               }
            }

            break;
         }

         case 4:
         {
            if (allowShare)
            {
               Intent intent = null;

               if (currentPlaylist != null)
               {
                  AudioItem track = currentPlaylist.getItem(position);

                  if (track != null)
                  {
                     String shareText = buildNowPlayingText(track);

                     // A track with no usable title or uri falls back to "listening to" plus the
                     // station name.
                     if (shareText.length() == 0)
                     {
                        shareText = getString(R.string.listening_to, StationNames.getName(this, stationId));
                     }

                     intent = new Intent(Intent.ACTION_SEND);
                     intent.setType("text/plain");
                     intent.putExtra(Intent.EXTRA_TEXT, shareText);
                  }
                  else
                  {
                     Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                  }
               }
               else
               {
                  Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
               }

               if (intent != null)
               {
                  startActivity(intent);
               }
            }

            break;
         }

         case 11:
         {
            if (currentPlaylist != null)
            {
               AudioItem track = currentPlaylist.getItem(position);

               // Downloads are offered only for cacheable, non-live items. The bound service is
               // called directly, and otherwise a DOWNLOAD intent starts the cache service with
               // the same uri and AUTOPLAY true.
               if (track != null && track.isCacheable() && track.type.isLiveStream() == false)
               {
                  String uri = track.uri;

                  if (cacheService != null)
                  {
                     cacheService.download(uri, false, true);
                  }
                  else
                  {
                     Intent intent = new Intent("com.valmelia.wsfdffghhfff.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);

                     intent.putExtra("com.valmelia.wsfdffghhfff.extra.FROM_URI", uri);
                     intent.putExtra("com.valmelia.wsfdffghhfff.extra.AUTOPLAY", true);
                     startService(intent);
                  }

                  getEventName();
                  getActivityTitleForAnalytics();
               }
            }

            break;
         }

         case 12:
         {
            if (currentPlaylist != null)
            {
               AudioItem track = currentPlaylist.getItem(position);

               // Same as the previous case but with autoplay off in both the direct call and the
               // intent.
               if (track != null && track.isCacheable() && track.type.isLiveStream() == false)
               {
                  String uri = track.uri;

                  if (cacheService != null)
                  {
                     cacheService.download(uri, false, false);
                  }
                  else
                  {
                     Intent intent = new Intent("com.valmelia.wsfdffghhfff.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);

                     intent.putExtra("com.valmelia.wsfdffghhfff.extra.FROM_URI", uri);
                     intent.putExtra("com.valmelia.wsfdffghhfff.extra.AUTOPLAY", false);
                     startService(intent);
                  }
               }
            }

            break;
         }

         case 13:
         {
            // Cancelling needs the bound cache service; unlike download and delete, it has no
            // intent path.
            if (currentPlaylist != null && cacheService != null)
            {
               AudioItem track = currentPlaylist.getItem(position);

               if (track != null)
               {
                  String uri = track.uri;

                  cacheService.cancelDownload(uri);
               }
            }

            break;
         }

         case 19:
         {
            if (currentPlaylist != null)
            {
               AudioItem track = currentPlaylist.getItem(position);

               if (track != null)
               {
                  String uri = track.uri;

                  if (cacheService != null)
                  {
                     cacheService.deleteCachedFile(uri);
                  }
                  else
                  {
                     Intent intent = new Intent("com.valmelia.wsfdffghhfff.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);

                     intent.putExtra("com.valmelia.wsfdffghhfff.extra.FROM_URI", uri);
                     startService(intent);
                  }
               }
            }

            break;
         }

         default:
         {
            return super.onContextItemSelected(item);
         }
      }

      // Returning true marks the item as consumed, so super does not see it.
      return true;
   }

   /**
    * Builds the screen and chooses where the playlist comes from. If the manager is already
    * loading or expanding, the activity waits for its broadcast. An expandable playlist is
    * requested with loadPlaylist, and any other playlist is built synchronously from resource
    * arrays and shown at once.
    */
   @Override
   public void
   onCreate(
      Bundle savedInstanceState
   )
   {
      super.onCreate(savedInstanceState);

      setToolbarTitle(R.string.Audio302122_activity_title);

      ViewStub stub = (ViewStub) findViewById(R.id.music_controls);

      if (stub != null)
      {
         stub.setLayoutResource(R.layout.music_controls);
         // With NO_ID the inflated view keeps the id from its own layout instead of taking one
         // from the stub.
         stub.setInflatedId(View.NO_ID);

         // When inflation yields nothing the stub is hidden, so an empty control area takes no
         // space.
         View view = stub.inflate();

         if (view == null)
         {
            stub.setVisibility(View.GONE);
         }
      }

      if (playButton == null)
      {
         playButton = (ImageButton) findViewById(R.id.play);
      }

      if (playButton != null)
      {
         playButton.setOnClickListener(this);
      }

      if (pauseButton == null)
      {
         pauseButton = (ImageButton) findViewById(R.id.pause);
      }

      if (pauseButton != null)
      {
         pauseButton.setOnClickListener(this);
      }

      ImageButton button = null;

      button = (ImageButton) findViewById(R.id.prev);

      if (button != null)
      {
         button.setOnClickListener(this);
      }

      button = (ImageButton) findViewById(R.id.next);

      if (button != null)
      {
         button.setOnClickListener(this);
      }

      button = (ImageButton) findViewById(R.id.indicator_shuffle);

      if (button != null)
      {
         button.setOnClickListener(this);
      }

      button = (ImageButton) findViewById(R.id.indicator_repeat);

      if (button != null)
      {
         button.setOnClickListener(this);
      }

      final RecyclerView list = (RecyclerView) findViewById(R.id.recycler);

      recyclerView = list;
      // RecyclerView is required here: recyclerView is dereferenced without a null check, here and
      // in several later methods.
      recyclerView.setHasFixedSize(true);

      LinearLayoutManager layoutMgr = new LinearLayoutManager(this);

      layoutManager = layoutMgr;
      recyclerView.setLayoutManager(layoutManager);

      if (stationId == -1)
      {
         stationId = StationNames.getDefaultId(this);
      }

      boolean hasTrackInfoState = false;

      if (savedInstanceState != null)
      {
         showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");

         // Saved-state keys must match onSaveInstanceState exactly, including "LastBad7Html".
         lastBadHtml = savedInstanceState.getString("LastBad7Html");

         pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");

         if (pendingItem != null)
         {
            hasTrackInfoState = true;
         }

         trackTitle = savedInstanceState.getString("TrackInfoTitle");
         trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
         trackArtist = savedInstanceState.getString("TrackInfoArtist");
         trackYear = savedInstanceState.getString("TrackInfoYear");
         trackShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
         trackDescription = savedInstanceState.getString("TrackInfoDescription");
         scrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
         statusText = savedInstanceState.getString("StatusText");

         // The restored status line is shown again at once instead of waiting for the next service
         // broadcast.
         if (statusText != null)
         {
            setTrackTitle(statusText);
         }

         startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
         needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
         playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
      }

      autoPlayPending = false;

      if (Audio302122_PlaylistManager.isLoadingOrExpanding(this))
      {
         // On a fresh start the expandable flag is computed here; after recreation the saved flags
         // are kept, since a load is already in progress.
         if (savedInstanceState == null)
         {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio302122_track_types, R.array.Audio302122_track_files);
            needRefreshAction = playlistExpandable;
         }

         // Only an expansion shows the busy indicator; a plain load does not.
         if (Audio302122_PlaylistManager.isExpanding(this))
         {
            beginProgress();
         }
      }
      else
      {
         playlistExpandable = Playlist.isExpandable(this, R.array.Audio302122_track_types, R.array.Audio302122_track_files);

         if (playlistExpandable)
         {
            needRefreshAction = true;

            // An open or pending track info dialog forces an age limit of 0; otherwise the limit
            // is 24 × 60 × 60 × 1000 = 86,400,000 ms.
            long maxAgeMs = showingTrackInfo || hasTrackInfoState ? 0L : 24L * 60L * 60L * 1000L;

            loadPlaylist(maxAgeMs);
         }
         else
         {
            // Non-expandable lists are built in place from the four resource arrays, using the
            // stored shuffle and repeat modes, and need no manager round trip.
            Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);

            expander.id = "Audio302122/playlist_785424_703316_302122";

            expander = expander.withResources(
               this,
               R.array.Audio302122_track_files,
               R.array.Audio302122_track_titles,
               R.array.Audio302122_track_descriptions,
               R.array.Audio302122_track_types
            );

            expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
            expander.shuffleMode = getShuffleMode();
            expander.repeatMode = getRepeatMode();
            expander.className = getClass().getName();

            currentPlaylist = expander.build();

            updateList();
         }
      }

      // Hardware volume keys adjust the music stream while this screen is showing.
      setVolumeControlStream(AudioManager.STREAM_MUSIC);

      AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

      Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

      if (display != null)
      {
         rotation = display.getRotation();
      }

      // -1 tells applyToolbarColor to derive the colors from the toolbar theme.
      applyToolbarColor(-1);
   }

   private boolean autoPlayPending;

   /**
    * Builds the two managed dialogs. The info dialog's view is kept in trackInfoView for
    * onPrepareDialog to fill, and OK or cancel clear showingTrackInfo so the dialog is not reshown
    * after recreation. The progress dialog's cancel aborts an in-flight fetch.
    */
   @Override
   protected Dialog
   onCreateDialog(
      int id
   )
   {
      Dialog dialog = null;

      android.support.v7.app.AlertDialog.Builder builder = null;

      switch (id)
      {
         case TRACK_INFO_DIALOG_ID:
         {
            builder = new android.support.v7.app.AlertDialog.Builder(this);

            LayoutInflater inflater = LayoutInflater.from(this);

            // Inflated with a null parent because the AlertDialog supplies the container through
            // setView.
            trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

            builder.setTitle(R.string.track_info_dialog_title)
               .setView(trackInfoView)
               .setPositiveButton(android.R.string.ok,
                  new DialogInterface.OnClickListener()
                  {
                     @Override
                     public final void
                     onClick(
                        DialogInterface dialog,
                        int which
                     )
                     {
                        showingTrackInfo = false;
                     }
                  }
               )
               .setOnCancelListener(
                  new DialogInterface.OnCancelListener()
                  {
                     @Override
                     public final void
                     onCancel(
                        DialogInterface dialog
                     )
                     {
                        showingTrackInfo = false;
                     }
                  }
               );

            dialog = builder.create();

            break;
         }

         case GETTING_TRACK_INFO_DIALOG_ID:
         {
            ProgressDialog gettingTrackInfoDialog = new ProgressDialog(this);

            gettingTrackInfoDialog.setMessage(getString(R.string.getting_track_info));
            gettingTrackInfoDialog.setIndeterminate(true);
            gettingTrackInfoDialog.setOnCancelListener(
               new DialogInterface.OnCancelListener()
               {
                  @Override
                  public final void
                  onCancel(
                     DialogInterface dialog
                  )
                  {
                     // Cancelling does nothing more when no task is running; otherwise the task is
                     // cancelled and the dialog removed rather than dismissed, so the next
                     // showDialog builds it anew.
                     if (trackInfoTask != null)
                     {
                        trackInfoTask.cancel(true);
                        trackInfoTask = null;

                        pendingItem = null;

                        removeDialog(GETTING_TRACK_INFO_DIALOG_ID);
                     }
                  }
               }
            );

            dialog = gettingTrackInfoDialog;

            break;
         }

         default:
         {
            dialog = super.onCreateDialog(id);
            break;
         }
      }

      return dialog;
   }

   /**
    * The share action is promoted to the toolbar with its icon. The refresh action stays only when
    * needRefreshAction is set, and a progress request made before the menu existed is applied
    * here.
    */
   @Override
   public boolean
   onCreateOptionsMenu(
      Menu menu
   )
   {
      MenuInflater inflater = getMenuInflater();

      inflater.inflate(R.menu.audio_list_options_menu, menu);

      if (showShareOption)
      {
         MenuItem item = menu.findItem(R.id.share);

         if (item != null)
         {
            item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

            if (item != null)
            {
               item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
               item.setIcon(R.drawable.ic_share_black_24dp);
            }
         }
      }
      else
      {
         menu.removeItem(R.id.share);
      }

      if (needRefreshAction)
      {
         refreshItem = menu.findItem(R.id.refresh);

         if (startProgressWhenReady)
         {
            beginProgress();
         }
      }
      else
      {
         refreshItem = null;

         menu.removeItem(R.id.refresh);
      }

      boolean result = super.onCreateOptionsMenu(inflater, menu, false);

      return result;
   }

   @Override
   public void
   onDelayedAdLoad()
   {
      super.onDelayedAdLoad();

      AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
   }

   /**
    * Cancels the track info fetch so its completion cannot post a dialog for a destroyed activity,
    * then drops the service reference.
    */
   @Override
   protected void
   onDestroy()
   {
      super.onDestroy();

      if (trackInfoTask != null)
      {
         trackInfoTask.cancel(true);
         trackInfoTask = null;
      }

      pendingItem = null;

      audioService = null;
   }

   /**
    * Share text comes first from the service's now-playing text when it is prepared, ignoring the
    * no_track string, with the item's uri appended when shareable. Otherwise it comes from the
    * list's current item, and last from the station name.
    */
   @Override
   public boolean
   onOptionsItemSelected(
      MenuItem item
   )
   {
      boolean result = true;

      Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;

      switch (item.getItemId())
      {
         case R.id.share:
         {
            String shareText = "";

            if (audioService != null && audioService.isPrepared())
            {
               String title = audioService.getNowPlayingText();

               if (title != null && title.length() > 0 && title.equals(getString(R.string.no_track)) == false)
               {
                  shareText = getString(R.string.listening_to, title);
               }

               AudioItem currentItem = audioService.getCurrentItem();

               if (currentItem != null && currentItem.isShareable())
               {
                  if (shareText.length() > 0)
                  {
                     shareText += " ";
                  }

                  shareText += currentItem.uri;
               }
            }
            else
            if (currentPlaylist != null && currentPlaylist.getCurrentIndex() != -1)
            {
               shareText = buildNowPlayingText(currentPlaylist.getCurrentItem());
            }

            if (shareText.length() == 0)
            {
               shareText = getString(R.string.listening_to, StationNames.getName(this, stationId));
            }

            Intent intent = new Intent(Intent.ACTION_SEND);

            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_TEXT, shareText);
            startActivity(intent);

            break;
         }

         case R.id.repeat_mode_single:
         {
            // Without a playlist the repeat items return false, so super.onOptionsItemSelected
            // handles them.
            if (currentPlaylist != null)
            {
               Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ONE_TRACK;

               setRepeatMode(repeatMode, null);
            }
            else
            {
               result = false;
            }

            break;
         }

         case R.id.repeat_mode_all:
         {
            if (currentPlaylist != null)
            {
               Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ALL_TRACKS;

               setRepeatMode(repeatMode, null);
            }
            else
            {
               result = false;
            }

            break;
         }

         case R.id.repeat_mode_off:
         {
            if (currentPlaylist != null)
            {
               Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;

               setRepeatMode(repeatMode, null);
            }
            else
            {
               result = false;
            }

            break;
         }

         case R.id.shuffle_mode_off:
         {
            shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            setShuffleMode(shuffleMode, null);

            // result is set to false after the mode is applied, so super.onOptionsItemSelected
            // also receives the shuffle item.
            result = false;

            break;
         }

         case R.id.shuffle_mode_on:
         {
            shuffleMode = Playlist.ShuffleMode.SHUFFLE;
            setShuffleMode(shuffleMode, null);

            result = false;

            break;
         }

         case R.id.goto_current_track:
         {
            result = true;

            // This item always toasts that there is no current track and does not scroll the list.
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();

            break;
         }

         case R.id.stop:
         {
            result = true;

            if (audioService != null)
            {
               Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());

               startService(intent);
            }

            break;
         }

         case R.id.refresh:
         {
            result = true;

            // The scroll index is saved before expanding so updateList can restore it when the
            // expanded list arrives.
            saveListIndex();
            expandPlaylist();

            getEventName();
            getActivityTitleForAnalytics();

            break;
         }

         default:
         {
            result = false;

            break;
         }
      }

      if (result == false)
      {
         result = super.onOptionsItemSelected(item);
      }

      return result;
   }

   @Override
   protected void
   onPause()
   {
      super.onPause();

      // Stores the first fully visible row and playback cursor; updateList reads listIndex back.
      saveListIndex();

      configChanging = false;
   }

   /**
    * Fills the info dialog each time it is shown, and for the progress dialog starts the fetch.
    * Live streams use MetadataFetchTask unless their uri is the last one that failed. Assets and
    * remote files use AssetInfoTask or RemoteInfoTask, which report to
    * Audio302122TrackInfoLoadedCallback.
    */
   @Override
   protected void
   onPrepareDialog(
      int id,
      Dialog dialog
   )
   {
      super.onPrepareDialog(id, dialog);

      switch (id)
      {
         case TRACK_INFO_DIALOG_ID:
         {
            // Each section below (artist, album, year, stream details, description) has a heading,
            // a line and a text view, which are shown together when the text is non-empty and set
            // to GONE together otherwise.
            if (showingTrackInfo && trackInfoView != null)
            {
               TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);

               if (titleText != null)
               {
                  titleText.setText(trackTitle != null && trackTitle.length() > 0 ? trackTitle : getString(R.string.track_has_no_title));
               }

               View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
               View artistLine = trackInfoView.findViewById(R.id.artist_line);
               TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);

               if (trackArtist != null && trackArtist.length() > 0)
               {
                  if (artistHeading != null)
                  {
                     artistHeading.setVisibility(View.VISIBLE);
                  }

                  if (artistLine != null)
                  {
                     artistLine.setVisibility(View.VISIBLE);
                  }

                  if (artistText != null)
                  {
                     artistText.setText(trackArtist);
                     artistText.setVisibility(View.VISIBLE);
                  }
               }
               else
               {
                  if (artistHeading != null)
                  {
                     artistHeading.setVisibility(View.GONE);
                  }

                  if (artistLine != null)
                  {
                     artistLine.setVisibility(View.GONE);
                  }

                  if (artistText != null)
                  {
                     artistText.setVisibility(View.GONE);
                  }
               }

               View albumHeading = trackInfoView.findViewById(R.id.album_heading);
               View albumLine = trackInfoView.findViewById(R.id.album_line);
               TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);

               if (trackAlbum != null && trackAlbum.length() > 0)
               {
                  if (albumHeading != null)
                  {
                     albumHeading.setVisibility(View.VISIBLE);
                  }

                  if (albumLine != null)
                  {
                     albumLine.setVisibility(View.VISIBLE);
                  }

                  if (albumText != null)
                  {
                     albumText.setText(trackAlbum);
                     albumText.setVisibility(View.VISIBLE);
                  }
               }
               else
               {
                  if (albumHeading != null)
                  {
                     albumHeading.setVisibility(View.GONE);
                  }

                  if (albumLine != null)
                  {
                     albumLine.setVisibility(View.GONE);
                  }

                  if (albumText != null)
                  {
                     albumText.setVisibility(View.GONE);
                  }
               }

               View yearHeading = trackInfoView.findViewById(R.id.year_heading);
               View yearLine = trackInfoView.findViewById(R.id.year_line);
               TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);

               if (trackYear != null && trackYear.length() > 0)
               {
                  if (yearHeading != null)
                  {
                     yearHeading.setVisibility(View.VISIBLE);
                  }

                  if (yearLine != null)
                  {
                     yearLine.setVisibility(View.VISIBLE);
                  }

                  if (yearText != null)
                  {
                     yearText.setText(trackYear);
                     yearText.setVisibility(View.VISIBLE);
                  }
               }
               else
               {
                  if (yearHeading != null)
                  {
                     yearHeading.setVisibility(View.GONE);
                  }

                  if (yearLine != null)
                  {
                     yearLine.setVisibility(View.GONE);
                  }

                  if (yearText != null)
                  {
                     yearText.setVisibility(View.GONE);
                  }
               }

               View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
               View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
               TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

               if (trackShoutcast != null && trackShoutcast.length() > 0)
               {
                  if (shoutcastHeading != null)
                  {
                     shoutcastHeading.setVisibility(View.VISIBLE);
                  }

                  if (shoutcastLine != null)
                  {
                     shoutcastLine.setVisibility(View.VISIBLE);
                  }

                  if (shoutcastText != null)
                  {
                     shoutcastText.setText(trackShoutcast);
                     shoutcastText.setVisibility(View.VISIBLE);
                  }
               }
               else
               {
                  if (shoutcastHeading != null)
                  {
                     shoutcastHeading.setVisibility(View.GONE);
                  }

                  if (shoutcastLine != null)
                  {
                     shoutcastLine.setVisibility(View.GONE);
                  }

                  if (shoutcastText != null)
                  {
                     shoutcastText.setVisibility(View.GONE);
                  }
               }

               View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
               View descriptionLine = trackInfoView.findViewById(R.id.description_line);
               TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);

               if (trackDescription != null && trackDescription.length() > 0)
               {
                  if (descriptionHeading != null)
                  {
                     descriptionHeading.setVisibility(View.VISIBLE);
                  }

                  if (descriptionLine != null)
                  {
                     descriptionLine.setVisibility(View.VISIBLE);
                  }

                  if (descriptionText != null)
                  {
                     descriptionText.setText(trackDescription);
                     descriptionText.setVisibility(View.VISIBLE);

                     final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);

                     if (scrollView != null)
                     {
                        // Scrolling is posted so it runs after the new text is laid out; scrolling
                        // at once would clamp against the old content height.
                        scrollView.post(
                           new Runnable()
                           {
                              @Override
                              public final void
                              run()
                              {
                                 scrollView.scrollTo(0, scrollY);
                              }
                           }
                        );
                     }
                  }
               }
               else
               {
                  if (descriptionHeading != null)
                  {
                     descriptionHeading.setVisibility(View.GONE);
                  }

                  if (descriptionLine != null)
                  {
                     descriptionLine.setVisibility(View.GONE);
                  }

                  if (descriptionText != null)
                  {
                     descriptionText.setVisibility(View.GONE);
                  }
               }
            }

            break;
         }

         case GETTING_TRACK_INFO_DIALOG_ID:
         {
            final AudioItem item = pendingItem;

            if (item != null)
            {
               if (item.type.isLiveStream())
               {
                  String uri = item.uri;

                  // A stream whose last fetch failed gets no new request: the dialog opens with an
                  // empty result.
                  if (hasNewHtml(uri))
                  {
                     pendingItem = item;

                     MetadataFetchTask.DownloadListener completion = new MetadataFetchTask.DownloadListener()
                     {
                        @Override
                        public final void
                        onResult(DownloadResult result)
                        {
                           // A successful fetch reports with every error flag false, which also
                           // clears lastBadHtml.
                           onCompleted(false, false, false, false, false, result, null);
                        }

                        @Override
                        public final void
                        onError(String url, int code)
                        {
                           // Error code -1 maps to noNetwork and -3 to emptyMetadata; for example
                           // code -1 stores url in lastBadHtml, so the next info request for that
                           // stream skips the fetch. Other codes raise no flag and clear
                           // lastBadHtml.
                           onCompleted(false, code == -1, false, false, code == -3, null, url);
                        }

                        public final void
                        onCompleted(
                           boolean noMemory,
                           boolean noNetwork,
                           boolean SSLError,
                           boolean timeoutError,
                           boolean emptyMetadata,
                           DownloadResult result,
                           String url
                        )
                        {
                           trackInfoTask = null;

                           if (noNetwork || SSLError || timeoutError || emptyMetadata)
                           {
                              lastBadHtml = url;
                           }
                           else
                           {
                              lastBadHtml = null;
                           }

                           // A null or empty result shows the title-only dialog.
                           if (result == null || result == DownloadResult.empty())
                           {
                              showTrackInfo(item, null);
                           }
                           else
                           {
                              showTrackInfo(item, result);
                           }
                        }
                     };

                     MetadataFetchTask task = new MetadataFetchTask(completion);

                     trackInfoTask = task;
                     task.execute(item.uri);
                  }
                  else
                  {
                     showTrackInfo(item, DownloadResult.empty());
                  }
               }
               else
               {
                  pendingItem = item;

                  final Audio302122TrackInfoLoadedCallback completion = new Audio302122TrackInfoLoadedCallback(this, item);

                  if (item.isAsset())
                  {
                     // The local variable shadows the field, so the field is assigned through
                     // this.trackInfoTask.
                     AssetInfoTask trackInfoTask = new AssetInfoTask(completion);

                     this.trackInfoTask = trackInfoTask;

                     try
                     {
                        String uri = item.uri;
                        // Asset uris are relative to the playlist folder when one is set, e.g.
                        // folder "music" and uri "a.mp3" open "music/a.mp3".
                        String folder = currentPlaylist != null ? currentPlaylist.folder : null;

                        if (folder != null && "".equals(folder) == false)
                        {
                           uri = folder + "/" + uri;
                        }

                        trackInfoTask.execute(getAssets().openFd(uri));
                     }
                     catch (IOException e)
                     {
                        // openFd fails with IOException when the asset is missing; the fetch state
                        // is then cleared and Audio302122TrackInfoFallback is posted in place of
                        // the result.
                        e.printStackTrace();

                        this.trackInfoTask = null;
                        pendingItem = null;

                        if (handler != null)
                        {
                           handler.post(new Audio302122TrackInfoFallback(this, item));
                        }
                     }
                  }
                  else
                  {
                     RemoteInfoTask trackInfoTask = new RemoteInfoTask(completion);

                     this.trackInfoTask = trackInfoTask;
                     trackInfoTask.execute(item.uri);
                  }
               }
            }
            else
            {
               Handler handler = this.handler;

               if (handler != null)
               {
                  // Reached when the dialog is shown with no pending item, for example after a
                  // restore without one; an error task is posted instead of a fetch.
                  handler.post(new Audio302122TrackInfoErrorTask(this));
               }
            }

            break;
         }

         default:
         {
         }
      }
   }

   /**
    * Checks the radio item matching the stored shuffle and repeat modes each time the menu opens;
    * an unknown repeat mode checks "off".
    */
   @Override
   public boolean
   onPrepareOptionsMenu(
      Menu menu
   )
   {
      MenuItem item = null;

      item = menu.findItem(R.id.shuffle_mode);

      if (item != null)
      {
         SubMenu subMenu = item.getSubMenu();

         if (subMenu != null)
         {
            Playlist.ShuffleMode mode = getShuffleMode();
            int modeId = mode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;

            item = subMenu.findItem(modeId);

            if (item != null)
            {
               item.setChecked(true);
            }
         }
      }

      item = menu.findItem(R.id.repeat_mode);

      if (item != null)
      {
         SubMenu subMenu = item.getSubMenu();

         if (subMenu != null)
         {
            int modeId = R.id.repeat_mode_off;
            Playlist.RepeatMode repeatMode = getRepeatMode();

            switch (repeatMode)
            {
               case ONE_TRACK:
               {
                  modeId = R.id.repeat_mode_single;
                  break;
               }

               case ALL_TRACKS:
               {
                  modeId = R.id.repeat_mode_all;
                  break;
               }

               default:
               {
                  break;
               }
            }

            item = subMenu.findItem(modeId);

            if (item != null)
            {
               item.setChecked(true);
            }
         }
      }

      return super.onPrepareOptionsMenu(menu);
   }

   /**
    * Request codes 1 to 3 are those issued by checkPermissionAndSet, and the row comes from
    * pendingPosition saved before the request. The pending fields are cleared for every code,
    * granted or not.
    */
   @Override
   public void
   onRequestPermissionsResult(
      int requestCode,
      String[] permissions,
      int[] grantResults
   )
   {
      switch (requestCode)
      {
         case 1:
         {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
            {
               startSetRingtone(pendingPosition, RingtoneManager.TYPE_RINGTONE);
            }

            break;
         }

         case 2:
         {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
            {
               startSetRingtone(pendingPosition, RingtoneManager.TYPE_NOTIFICATION);
            }

            break;
         }

         case 3:
         {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
            {
               startSetRingtone(pendingPosition, RingtoneManager.TYPE_ALARM);
            }

            break;
         }

         default:
         {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
         }
      }

      pendingType = -1;
      pendingPosition = -1;
   }

   @Override
   protected void
   onRestart()
   {
      super.onRestart();

      // Only managed playlists refresh on restart: an EXPANDED status re-expands, SAVED reloads
      // with the 24-hour limit, and any other status leaves the list alone.
      if (playlistExpandable)
      {
         AdManager.refresh();

         PlaylistStatus status = Audio302122_PlaylistManager.getStatus(this);

         if (status == PlaylistStatus.EXPANDED)
         {
            expandPlaylist();
         }
         else
         if (status == PlaylistStatus.SAVED)
         {
            long maxAgeMs = 24L * 60L * 60L * 1000L;

            loadPlaylist(maxAgeMs);
         }
      }
   }

   @Override
   protected void
   onResume()
   {
      super.onResume();
   }

   @Override
   public Object
   onRetainCustomNonConfigurationInstance()
   {
      // Marks a configuration change in progress; onPause sets it back to false.
      configChanging = true;

      return super.onRetainCustomNonConfigurationInstance();
   }

   @Override
   public void
   onSaveInstanceState(
      Bundle outState
   )
   {
      super.onSaveInstanceState(outState);

      // Each key written here is read back in onCreate.
      if (pendingItem != null)
      {
         outState.putParcelable("GettingTrackInfo", pendingItem);
      }

      outState.putString("LastBad7Html", lastBadHtml);
      outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

      // The scroll offset is read from the live view only while the dialog is showing; otherwise
      // no offset is written and onCreate falls back to 0.
      if (showingTrackInfo && trackInfoView != null)
      {
         View scrollView = trackInfoView.findViewById(R.id.scrollview);

         if (scrollView != null)
         {
            scrollY = scrollView.getScrollY();
            outState.putInt("TrackInfoScrollY", scrollY);
         }
      }

      outState.putString("TrackInfoTitle", trackTitle);
      outState.putString("TrackInfoAlbum", trackAlbum);
      outState.putString("TrackInfoArtist", trackArtist);
      outState.putString("TrackInfoYear", trackYear);
      outState.putString("TrackInfoShoutcast", trackShoutcast);
      outState.putString("TrackInfoDescription", trackDescription);
      outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
      outState.putBoolean("NeedRefreshAction", needRefreshAction);
      outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
      outState.putString("StatusText", statusText);
   }

   /**
    * Binds both services once per start, using the START action and player type 0 for the player.
    * It registers the three receivers, each guarded by a null check so a second onStart without
    * onStop does not register twice, and finally syncs the seek bar.
    */
   @Override
   protected void
   onStart()
   {
      super.onStart();

      playerType = PodcastPreferences.getPlayerType(this);

      if (serviceBound == false && bindRequested == false)
      {
         bindRequested = true;

         Intent intent = new Intent("com.valmelia.wsfdffghhfff.audio.action.START", null, this, AudioService.class);

         intent.putExtra("com.valmelia.wsfdffghhfff.extra.PLAYER_TYPE", 0);

         bindService(intent, playerConnection, BIND_AUTO_CREATE);
         bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
      }

      if (audioServiceReceiver == null)
      {
         IntentFilter intentFilter = new IntentFilter("com.valmelia.wsfdffghhfff.broadcast.STATE_CHANGED");

         intentFilter.addAction("com.valmelia.wsfdffghhfff.broadcast.NOW_PLAYING_TEXT_CHANGED");
         intentFilter.addAction("com.valmelia.wsfdffghhfff.broadcast.POSITION_CHANGED");
         intentFilter.addAction("com.valmelia.wsfdffghhfff.broadcast.TRACK_CHANGED");
         intentFilter.addAction("com.valmelia.wsfdffghhfff.broadcast.ERROR");
         intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

         audioServiceReceiver = new AudioServiceReceiver();

         if (audioServiceReceiver != null)
         {
            registerReceiver(audioServiceReceiver, intentFilter);
         }
      }

      if (ringtoneReceiver == null)
      {
         IntentFilter intentFilter = new IntentFilter("com.valmelia.wsfdffghhfff.SetRingtoneService.RINGTONE_SET");

         intentFilter.addAction("com.valmelia.wsfdffghhfff.SetRingtoneService.ERROR");
         intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

         ringtoneReceiver = new SetRingtoneReceiver();

         if (ringtoneReceiver != null)
         {
            registerReceiver(ringtoneReceiver, intentFilter);
         }
      }

      if (playlistReceiver == null)
      {
         IntentFilter intentFilter = new IntentFilter("com.valmelia.wsfdffghhfff.Audio302122.PlaylistManager.broadcast.PLAYLIST_LOADED");

         intentFilter.addAction("com.valmelia.wsfdffghhfff.Audio302122.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
         intentFilter.addAction("com.valmelia.wsfdffghhfff.Audio302122.PlaylistManager.broadcast.PLAYLIST_SAVED");
         intentFilter.addAction("com.valmelia.wsfdffghhfff.Audio302122.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
         intentFilter.addAction("com.valmelia.wsfdffghhfff.Audio302122.PlaylistManager.broadcast.ERROR");
         intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

         playlistReceiver = new PlaylistManagerReceiver();

         if (playlistReceiver != null)
         {
            registerReceiver(playlistReceiver, intentFilter);
         }
      }

      updateSeekBar();
   }

   @Override
   protected void
   onStop()
   {
      super.onStop();

      // The playlist is saved on stop unless the manager is already saving or expanding, which
      // would overlap with its own write.
      if (playlistExpandable && Audio302122_PlaylistManager.isSavingOrExpanding(this) == false)
      {
         savePlaylist();
      }

      if (cacheSyncTask != null)
      {
         cacheSyncTask.cancel(true);
         cacheSyncTask = null;
      }

      // Both services were bound together, so they are unbound together, and the flags are reset
      // so the next onStart binds again.
      if (serviceBound || bindRequested)
      {
         unbindService(playerConnection);
         unbindService(cacheConnection);
         serviceBound = false;
         bindRequested = false;
      }

      if (audioServiceReceiver != null)
      {
         unregisterReceiver(audioServiceReceiver);
         audioServiceReceiver = null;
      }

      if (ringtoneReceiver != null)
      {
         unregisterReceiver(ringtoneReceiver);
         ringtoneReceiver = null;
      }

      if (playlistReceiver != null)
      {
         unregisterReceiver(playlistReceiver);
         playlistReceiver = null;
      }

      // Stopping the blink must also force the time label visible, since the timer may have left
      // it hidden.
      if (blinkTimer != null)
      {
         blinkTimer.stop();

         if (currentTimeView != null)
         {
            currentTimeView.setVisibility(View.VISIBLE);
         }
      }

      // Clearing the cached views makes the next updateSeekBar look them up again and rewrite the
      // title.
      titleTextView = null;
      seekBar = null;

      endProgress();
   }

   @Override
   protected void
   onToolbarSwatchReady(
      int color,
      int textColor
   )
   {
      // -1 means the swatch gave no background color; the control strip then keeps its current
      // background.
      if (color != -1)
      {
         toolbarColor = color;

         LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);

         if (musicControls != null)
         {
            musicControls.setBackgroundColor(toolbarColor);
         }
      }

      applyToolbarColor(textColor);
   }

   @Override
   protected void
   onUserLeaveHint()
   {
   }

   /**
    * Derives activeColor from textColor, or from the toolbar theme's primary color when textColor
    * is -1; if the theme cannot be resolved, activeColor keeps its previous value. idleColor is a
    * dimmed form of activeColor; the shuffle and repeat indicators take idleColor and the other
    * controls take activeColor.
    */
   private void
   applyToolbarColor(
      int textColor
   )
   {
      if (textColor == -1)
      {
         int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);

         if (themeId != 0)
         {
            activeColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, themeId));
         }
      }
      else
      {
         activeColor = textColor;
      }

      idleColor = activeColor;

      int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);

      if (themeId != 0)
      {
         idleColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, themeId), activeColor);
      }

      ImageView imageView = null;
      TextView textView = null;

      imageView = (ImageView) findViewById(R.id.play);

      if (imageView != null)
      {
         imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
      }

      imageView = (ImageView) findViewById(R.id.pause);

      if (imageView != null)
      {
         imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
      }

      textView = (TextView) findViewById(R.id.track_title);

      if (textView != null)
      {
         textView.setTextColor(activeColor);
      }

      textView = (TextView) findViewById(R.id.time_current);

      if (textView != null)
      {
         textView.setTextColor(activeColor);
      }

      imageView = (ImageView) findViewById(R.id.prev);

      if (imageView != null)
      {
         imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
      }

      imageView = (ImageView) findViewById(R.id.next);

      if (imageView != null)
      {
         imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
      }

      imageView = (ImageView) findViewById(R.id.indicator_shuffle);

      if (imageView != null)
      {
         imageView.setColorFilter(idleColor, PorterDuff.Mode.SRC_IN);
      }

      imageView = (ImageView) findViewById(R.id.indicator_repeat);

      if (imageView != null)
      {
         imageView.setColorFilter(idleColor, PorterDuff.Mode.SRC_IN);
      }

      textView = (TextView) findViewById(R.id.time_total);

      if (textView != null)
      {
         textView.setTextColor(activeColor);
      }
   }

   @Override
   public void
   onCreateContextMenu(
      ContextMenu menu,
      int position
   )
   {
      // Items are added with the row position as the item id, which onContextItemSelected reads
      // back; the ringtone entry appears only on devices that report a phone.
      if (currentPlaylist != null && currentPlaylist.isValidIndex(position))
      {
         AudioItem item = currentPlaylist.getItem(position);

         if (item != null)
         {
            menu.setHeaderTitle(item.title);
            menu.add(6, position, 0, R.string.audio_context_menu_track_info);
         }
         else
         {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
         }

         if (allowRingtone && hasCellularPhone())
         {
            menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
         }

         if (allowNotification)
         {
            menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
         }

         if (allowAlarm)
         {
            menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
         }

         if (allowShare)
         {
            menu.add(4, position, 0, R.string.audio_context_menu_share);
         }
      }
   }

   @Override
   public void
   onItemClick(
      int position
   )
   {
      // Negative positions are ignored.
      if (position < 0)
      {
         return;
      }

      playTrack(position);

      getEventName();
      getActivityTitleForAnalytics();
   }

   private void
   setTotalTime(
      String timeTxt
   )
   {
      if (totalTimeView == null)
      {
         totalTimeView = (TextView) findViewById(R.id.time_total);
      }

      if (totalTimeView != null)
      {
         totalTimeView.setText(timeTxt);
      }
   }

   /**
    * Moves the list's cursor to position and, when the adapter has an item there and the service
    * is bound, hands over the list and sends a play intent with TRACK_INDEX. If the binding has
    * not come up, the same intent is used to bind; otherwise the seek bar is resynced.
    */
   private void
   playTrack(
      int position
   )
   {
      if (currentPlaylist != null)
      {
         currentPlaylist.setCurrentIndex(position);
      }

      final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
      final AudioItem item = adapter != null ? (AudioItem) adapter.getItem(position) : null;

      if (item != null && audioService != null)
      {
         audioService.setPlaylist(currentPlaylist);
         audioService.startIndex = 0;
         audioService.setAutoStart(false);

         Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());

         intent.putExtra("com.valmelia.wsfdffghhfff.extra.TRACK_INDEX", position);
         startService(intent);

         // Nulling the title view makes updateSeekBar fetch the new track's now-playing text.
         titleTextView = null;

         if (serviceBound == false)
         {
            bindRequested = true;

            bindService(intent, playerConnection, BIND_AUTO_CREATE);
         }
         else
         {
            updateSeekBar();
         }
      }
   }

   private void
   setCurrentTime(
      String timeTxt
   )
   {
      if (currentTimeView == null)
      {
         currentTimeView = (TextView) findViewById(R.id.time_current);
      }

      if (currentTimeView != null)
      {
         currentTimeView.setText(timeTxt);
      }
   }

   private static String
   getEventName()
   {
      // Always yields "audio_event".
      return "Audio".toLowerCase() + "_event";
   }

   /**
    * Maps a RingtoneManager type to its display name; the three types are the only ones accepted,
    * and any other value throws IllegalArgumentException.
    */
   private String
   getTypeName(
      int type
   )
   {
      String text = "";

      switch (type)
      {
         case RingtoneManager.TYPE_ALARM:
         {
            text = getString(R.string.alarm_sound);
            break;
         }

         case RingtoneManager.TYPE_NOTIFICATION:
         {
            text = getString(R.string.notification_sound);
            break;
         }

         case RingtoneManager.TYPE_RINGTONE:
         {
            text = getString(R.string.ringtone);
            break;
         }

         default:
         {
            throw new IllegalArgumentException("Invalid type: " + type);
         }
      }

      return text;
   }

   private void
   setTrackTitle(
      String title
   )
   {
      // The text is also kept in statusText so it survives recreation and can be compared against
      // the no_track string.
      statusText = title;

      if (titleTextView == null)
      {
         titleTextView = (TextView) findViewById(R.id.track_title);
      }

      if (titleTextView != null)
      {
         titleTextView.setText(title);
      }
   }

   public
   class SetRingtoneReceiver
      extends BroadcastReceiver
   {
      @Override
      public void
      onReceive(
         Context context,
         Intent intent
      )
      {
         String action = intent.getAction();

         if ("com.valmelia.wsfdffghhfff.SetRingtoneService.RINGTONE_SET".equals(action) == false)
         {
            "com.valmelia.wsfdffghhfff.SetRingtoneService.ERROR".equals(action);
         }
      }
   }

   /**
    * Hands the item to SetRingtoneService once external storage is mounted. Live streams are
    * refused, and a ringtone (unlike notification or alarm sounds) also needs a phone. Each
    * failure shows a toast naming the sound type.
    */
   private void
   startSetRingtone(
      int position,
      int ringtoneType
   )
   {
      String state = Environment.getExternalStorageState();

      if (Environment.MEDIA_MOUNTED.equals(state))
      {
         if (currentPlaylist != null)
         {
            AudioItem item = null;

            if (currentPlaylist.isValidIndex(position))
            {
               item = currentPlaylist.getItem(position);
            }

            if (item != null)
            {
               if (item.type.isLiveStream())
               {
                  String typeName = getTypeName(ringtoneType);

                  Toast.makeText(this, getString(R.string.unable_to_set_live_stream, typeName), Toast.LENGTH_LONG).show();
               }
               else
               {
                  if (ringtoneType != RingtoneManager.TYPE_RINGTONE || hasCellularPhone())
                  {
                     Intent intent = new Intent(this, SetRingtoneService.class);

                     intent.putExtra("com.valmelia.wsfdffghhfff.SetRingtoneService.AUDIO_ITEM", item);
                     intent.putExtra("com.valmelia.wsfdffghhfff.SetRingtoneService.AUDIO_FOLDER", currentPlaylist.folder);
                     intent.putExtra("com.valmelia.wsfdffghhfff.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                     startService(intent);
                  }
                  else
                  {
                     Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                  }
               }
            }
            else
            {
               Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
         }
         else
         {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
         }
      }
      else
      {
         String typeName = getTypeName(ringtoneType);

         Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, typeName), Toast.LENGTH_LONG).show();
      }
   }

   /**
    * Tracks player broadcasts. Every broadcast is dropped unless the service is bound and playing
    * this activity's list. State changes update the buttons, seek bar, blink timer and title, then
    * redraw the list so row states follow.
    */
   public
   class AudioServiceReceiver
      extends BroadcastReceiver
   {
      @Override
      public void
      onReceive(
         Context context,
         Intent intent
      )
      {
         String action = intent.getAction();

         if (isPlayingCurrentPlaylist() == false)
         {
            return;
         }

         if ("com.valmelia.wsfdffghhfff.broadcast.STATE_CHANGED".equals(action))
         {
            String newState = intent.getStringExtra("com.valmelia.wsfdffghhfff.extra.STATE");

            intent.getIntExtra("com.valmelia.wsfdffghhfff.extra.PLAYER_TYPE", 0);

            // A missing or unknown state is ignored.
            AudioService.PlaybackState playbackState;

            try
            {
               // valueOf throws IllegalArgumentException for an unknown name and
               // NullPointerException for a missing extra, and both are caught.
               playbackState = AudioService.PlaybackState.valueOf(newState);
            }
            catch (IllegalArgumentException | NullPointerException e)
            {
               return;
            }

            switch (playbackState)
            {
               case Preparing:
               {
                  if (audioService != null)
                  {
                     setTrackTitle(audioService.getNowPlayingText());
                  }

                  updatePlayPauseButtons(true);

                  if (blinkTimer != null && currentTimeView != null)
                  {
                     blinkTimer.stop();
                     currentTimeView.setVisibility(View.VISIBLE);
                  }

                  if (seekBar != null)
                  {
                     seekBar.setProgress(0);
                  }

                  setCurrentTime("0:00");

                  break;
               }

               case Paused:
               {
                  updatePlayPauseButtons(false);

                  if (blinkTimer != null)
                  {
                     blinkTimer.start();
                  }

                  break;
               }

               case Playing:
               {
                  updateSeekBar();
                  updatePlayPauseButtons(true);

                  if (blinkTimer != null && currentTimeView != null)
                  {
                     blinkTimer.stop();
                     currentTimeView.setVisibility(View.VISIBLE);
                  }

                  break;
               }

               case Stopped:
               {
                  if (seekBar == null)
                  {
                     seekBar = (SeekBar) findViewById(R.id.seekbar);
                  }

                  if (seekBar != null)
                  {
                     seekBar.setProgress(0);
                  }

                  setCurrentTime("0:00");

                  updatePlayPauseButtons(false);

                  if (blinkTimer != null && currentTimeView != null)
                  {
                     blinkTimer.stop();
                     currentTimeView.setVisibility(View.VISIBLE);
                  }

                  // After a stop the title is blanked, except when it already shows the no_track
                  // text.
                  if (statusText != null && statusText.equals(getString(R.string.no_track)) == false)
                  {
                     setTrackTitle("");
                  }

                  break;
               }

               default:
               {
                  break;
               }
            }

            RecyclerView.Adapter adapter = recyclerView.getAdapter();

            if (adapter != null)
            {
               adapter.notifyDataSetChanged();
            }
         }
         else
         if ("com.valmelia.wsfdffghhfff.broadcast.POSITION_CHANGED".equals(action))
         {
            // Position updates are applied only when the seek bar is already cached; updateSeekBar
            // fills that cache.
            if (seekBar != null)
            {
               int position = intent.getIntExtra("com.valmelia.wsfdffghhfff.extra.SEEK_POSITION", 0);

               seekBar.setProgress(position);
               setCurrentTime(TimeFormatter.format(position));
            }
         }
         else
         if ("com.valmelia.wsfdffghhfff.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
         {
            String title = intent.getStringExtra("com.valmelia.wsfdffghhfff.extra.NOW_PLAYING_TEXT");

            if (title != null && title.length() != 0)
            {
               // A non-empty title arriving while the service is stopped is blanked, unless the
               // status currently shows no_track; an empty title becomes the no_track text.
               if (audioService != null &&
                   audioService.getPlaybackState() == AudioService.PlaybackState.Stopped &&
                   statusText != null &&
                   statusText.equals(getString(R.string.no_track)) == false)
               {
                  title = "";
               }
            }
            else
            {
               title = getString(R.string.no_track);
            }

            setTrackTitle(title);
         }
         else
         if ("com.valmelia.wsfdffghhfff.broadcast.TRACK_CHANGED".equals(action))
         {
         }
         else
         if ("com.valmelia.wsfdffghhfff.broadcast.ERROR".equals(action))
         {
            String errorMessage = intent.getStringExtra("com.valmelia.wsfdffghhfff.extra.ERROR_MESSAGE");

            if (errorMessage != null)
            {
               setTrackTitle(errorMessage);
            }
         }
      }
   }

   private boolean
   canWriteSettings()
   {
      // Before Android M the permission is granted at install time, so the check passes.
      boolean canWrite = true;

      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
      {
         canWrite = Settings.System.canWrite(this);
      }

      return canWrite;
   }

   private void
   showToast(
      String text
   )
   {
      if (text != null && text.length() > 0)
      {
         // A single Toast is reused, so each new message replaces the shown text instead of
         // queuing another toast.
         if (toast == null)
         {
            toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
         }

         if (toast != null)
         {
            toast.setText(text);
            toast.show();
         }
      }
   }

   private boolean
   hasCellularPhone()
   {
      TelephonyManager mgr = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

      // A missing telephony service counts as having a phone; only PHONE_TYPE_NONE rules ringtones
      // out.
      return mgr == null || mgr.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
   }

   /**
    * Creates the adapter on first use and afterwards swaps its playlist. It then scrolls to the
    * row saved by saveListIndex in the activity's own preferences, which are separate from the
    * getPrefs store that holds the modes.
    */
   private void
   updateList()
   {
      if (recyclerView == null)
      {
         return;
      }

      if (recyclerView.getAdapter() == null)
      {
         PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, currentPlaylist, R.layout.audio_list_row_audio302122);

         recyclerView.setAdapter(adapter);
      }
      else
      {
         PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

         if (adapter != null)
         {
            adapter.setPlaylist(currentPlaylist);
         }
      }

      SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);

      if (prefs != null)
      {
         int listIndex = prefs.getInt("listIndex", 0);

         if (layoutManager != null)
         {
            layoutManager.scrollToPosition(listIndex);
         }
      }

      // Pending auto-play starts track 0 only when the service is stopped, or paused on another
      // list, so it does not interrupt playback of this list.
      if (autoPlayPending && currentPlaylist != null && audioService != null)
      {
         boolean playingCurrentPlaylist = currentPlaylist.isSameAs(audioService.getPlaylist());

         if (audioService.isStopped() || (audioService.isPaused() && playingCurrentPlaylist == false))
         {
            playTrack(0);
         }

         autoPlayPending = false;
      }
   }

   /**
    * Named store for the shuffle and repeat modes, shared by every caller of getPrefs in this
    * activity.
    */
   private SharedPreferences
   getPrefs()
   {
      return getSharedPreferences("com.valmelia.wsfdffghhfff.AudioActivity", Context.MODE_PRIVATE);
   }

   private Playlist.RepeatMode
   getRepeatMode()
   {
      Playlist.RepeatMode repeatMode = null;
      SharedPreferences prefs = getPrefs();

      if (prefs != null)
      {
         // The stored name falls back to OFF; a name that no RepeatMode constant has would make
         // valueOf throw IllegalArgumentException. The list and service fallbacks below apply only
         // when no preferences are available.
         repeatMode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
      }

      if (repeatMode == null)
      {
         if (currentPlaylist != null)
         {
            repeatMode = currentPlaylist.repeatMode;
         }
         else
         if (audioService != null)
         {
            repeatMode = audioService.getRepeatMode();
         }
         else
         {
            repeatMode = Playlist.RepeatMode.OFF;
         }
      }

      return repeatMode;
   }

   private Playlist.ShuffleMode
   getShuffleMode()
   {
      Playlist.ShuffleMode shuffleMode = null;
      SharedPreferences prefs = getPrefs();

      if (prefs != null)
      {
         // Same scheme as getRepeatMode, with SEQUENTIAL as the default.
         shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
      }

      if (shuffleMode == null)
      {
         if (currentPlaylist != null)
         {
            shuffleMode = currentPlaylist.shuffleMode;
         }
         else
         if (audioService != null)
         {
            shuffleMode = audioService.getShuffleMode();
         }
         else
         {
            shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
         }
      }

      return shuffleMode;
   }

   /**
    * Asks the manager to rebuild the playlist from the four resource arrays and save it
    * afterwards. The expander carries the playlist id and current modes and is handed over through
    * setCurrentPlaylist before the intent starts. The busy indicator stays up until
    * PLAYLIST_EXPANDED or an expansion error arrives.
    */
   private void
   expandPlaylist()
   {
      Intent intent = new Intent("com.valmelia.wsfdffghhfff.Audio302122.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio302122_PlaylistManager.class);
      Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);

      expander.id = "Audio302122/playlist_785424_703316_302122";
      expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
      expander.shuffleMode = getShuffleMode();
      expander.repeatMode = getRepeatMode();
      expander.className = getClass().getName();

      Playlist playlist = expander.build();

      Audio302122_PlaylistManager.setCurrentPlaylist(playlist);

      intent.putExtra("com.valmelia.wsfdffghhfff.PlaylistManager.extra.FILES_RES_ID", R.array.Audio302122_track_files);
      intent.putExtra("com.valmelia.wsfdffghhfff.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio302122_track_titles);
      intent.putExtra("com.valmelia.wsfdffghhfff.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio302122_track_descriptions);
      intent.putExtra("com.valmelia.wsfdffghhfff.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio302122_track_types);
      intent.putExtra("com.valmelia.wsfdffghhfff.PlaylistManager.extra.FILENAME", "Audio302122_playlist.json");
      intent.putExtra("com.valmelia.wsfdffghhfff.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

      startService(intent);

      beginProgress();
   }

   private void
   saveListIndex()
   {
      if (layoutManager != null)
      {
         // -1 means no row is fully visible, which is stored as 0 so the restore scrolls to the
         // top.
         int firstVisiblePosition = layoutManager.findFirstCompletelyVisibleItemPosition();

         if (firstVisiblePosition == -1)
         {
            firstVisiblePosition = 0;
         }

         SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);

         if (prefs != null)
         {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null)
            {
               editor.putInt("listIndex", firstVisiblePosition);

               if (currentPlaylist != null)
               {
                  editor.putString("playerState", currentPlaylist.playbackState.name());
                  editor.putInt("currentTrack", currentPlaylist.getCurrentIndex());
               }

               editor.commit();
            }
         }
      }
   }

   /**
    * True only when both sides exist and the service's playlist is the same list as this one, per
    * isSameAs.
    */
   private boolean
   isPlayingCurrentPlaylist()
   {
      return audioService != null && currentPlaylist != null && currentPlaylist.isSameAs(audioService.getPlaylist());
   }

   /**
    * Expands the refresh action when the menu exists; otherwise records the request for
    * onCreateOptionsMenu.
    */
   private void
   beginProgress()
   {
      if (refreshItem != null)
      {
         android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);

         startProgressWhenReady = false;
      }
      else
      {
         startProgressWhenReady = true;
      }
   }

   private void
   endProgress()
   {
      if (refreshItem != null)
      {
         android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
      }

      startProgressWhenReady = false;
   }

   private boolean
   hasNewHtml(
      String uri
   )
   {
      // True for a non-null uri different from lastBadHtml, so a null uri is never fetched.
      boolean result = uri != null && uri.equals(lastBadHtml) == false;

      return result;
   }

   // Hands the given playlist to the audio service, keeping the service's current track selected
   private void
   syncServicePlaylist(
      Playlist playlist
   )
   {
      if (audioService != null && playlist != null)
      {
         Playlist playingPlaylist = audioService.getPlaylist();

         if (playingPlaylist != null)
         {
            Playlist.reset();

            // When the service's list already matches currentPlaylist, no index mapping is needed;
            // a service list that is neither that nor the same playlist as the new one is left
            // untouched, and the method returns early.
            if (playingPlaylist.matches(currentPlaylist) == false)
            {
               if (playingPlaylist.isSameAs(playlist) == false)
               {
                  return;
               }

               int newIndex = playingPlaylist.getCurrentIndex();

               // The service's own index is trusted only while the new list holds the playing
               // item there. Otherwise the playing item is looked up in the new list,
               // first as an item and then by uri, and -1 means no match.
               if (newIndex == -1 || AudioItem.areSame(playlist.getItem(newIndex), audioService.getCurrentItem()) == false)
               {
                  AudioItem item = audioService.getCurrentItem();

                  if (item != null)
                  {
                     newIndex = playlist.indexOf(item);

                     if (newIndex == -1)
                     {
                        newIndex = playlist.indexOfUri(item.uri);
                     }
                  }
                  else
                  {
                     newIndex = -1;
                  }
               }

               // Example: the service was on item X at index 4, but the reloaded list holds X at
               // index 7; indexOf finds 7 and the new list's cursor moves there. A result of -1
               // fails isValidIndex and leaves the cursor unchanged.
               if (playlist.isValidIndex(newIndex))
               {
                  playlist.setCurrentIndex(newIndex);
               }
            }

            // The new list takes the service's playback state, so rows render as playing or paused
            // right away.
            playlist.playbackState = audioService.getPlaybackState();
         }

         audioService.setPlaylist(playlist);
         audioService.startIndex = 0;
      }
   }

   /**
    * Receives the playlist manager's results. A loaded or expanded list becomes currentPlaylist
    * with the stored modes, is synced to the service and shown. A failed load triggers an
    * expansion, and an expansion error ends the busy indicator.
    */
   public
   class PlaylistManagerReceiver
      extends BroadcastReceiver
   {
      @Override
      public void
      onReceive(
         Context context,
         Intent intent
      )
      {
         String action = intent.getAction();

         if ("com.valmelia.wsfdffghhfff.Audio302122.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
         {
            // This is computed before currentPlaylist is replaced, so it tests whether the service
            // had no list or was playing the old one.
            boolean servicePlayingCurrentPlaylist = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(currentPlaylist));

            Playlist.RepeatMode repeatMode = getRepeatMode();
            Playlist.ShuffleMode shuffleMode = getShuffleMode();
            Playlist playlist = Audio302122_PlaylistManager.getCurrentPlaylist();

            if (playlist != null)
            {
               currentPlaylist = playlist;
               currentPlaylist.repeatMode = repeatMode;
               currentPlaylist.shuffleMode = shuffleMode;

               syncServicePlaylist(currentPlaylist);

               updateList();
               updateShuffleIndicator(getShuffleMode());
               updateRepeatIndicator(getRepeatMode());

               // A freshly loaded list is saved straight back through the manager.
               savePlaylist();

               if (servicePlayingCurrentPlaylist)
               {
                  audioService.setPlaylist(currentPlaylist);
                  audioService.startIndex = 0;
               }

               updateSeekBar();

               // If the service is paused on this list, the blink resumes, since the receiver's
               // state broadcasts may have come before the list was installed.
               if (audioService != null && isPlayingCurrentPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
               {
                  if (blinkTimer != null)
                  {
                     blinkTimer.start();
                  }
               }
            }
         }
         else
         if ("com.valmelia.wsfdffghhfff.Audio302122.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
         {
            expandPlaylist();
         }
         else
         if ("com.valmelia.wsfdffghhfff.Audio302122.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
         {
            boolean servicePlayingCurrentPlaylist = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(currentPlaylist));

            Playlist.RepeatMode repeatMode = getRepeatMode();
            Playlist.ShuffleMode shuffleMode = getShuffleMode();
            Playlist playlist = Audio302122_PlaylistManager.getCurrentPlaylist();

            if (playlist != null)
            {
               currentPlaylist = playlist;
               currentPlaylist.repeatMode = repeatMode;
               currentPlaylist.shuffleMode = shuffleMode;

               syncServicePlaylist(currentPlaylist);

               updateList();
               updateShuffleIndicator(getShuffleMode());
               updateRepeatIndicator(getRepeatMode());

               // No save here: the expand request already asked the manager to save afterwards.
               if (servicePlayingCurrentPlaylist)
               {
                  audioService.setPlaylist(currentPlaylist);
                  audioService.startIndex = 0;
               }
            }

            endProgress();
         }
         else
         if ("com.valmelia.wsfdffghhfff.Audio302122.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
         {
         }
         else
         if ("com.valmelia.wsfdffghhfff.Audio302122.PlaylistManager.broadcast.ERROR".equals(action))
         {
            String status = intent.getStringExtra("com.valmelia.wsfdffghhfff.PlaylistManager.extra.STATUS");

            if (status != null)
            {
               // The status extra must be a PlaylistStatus name, since valueOf throws otherwise;
               // only an expansion error ends the busy indicator.
               switch (PlaylistStatus.valueOf(status))
               {
                  case ERROR_SAVING:
                  case ERROR_LOADING:
                  {
                     break;
                  }

                  case ERROR_EXPANDING:
                  {
                     endProgress();

                     break;
                  }

                  default:
                  {
                     break;
                  }
               }
            }
         }
      }
   }

   private ServiceConnection cacheConnection = new ServiceConnection()
   {
      @Override
      public final void
      onServiceConnected(
         ComponentName className,
         IBinder service
      )
      {
         // The binder exposes the service through serviceRef; the cache is then switched to this
         // activity's own file, Audio302122_cache.dat.
         cacheService = (AudioCacheService) (((ServiceBinder) service).serviceRef.get());
         cacheBound = true;

         cacheService.switchCache("Audio302122_cache.dat");
      }

      @Override
      public final void
      onServiceDisconnected(
         ComponentName className
      )
      {
         cacheBound = false;
         cacheLoadTask = null;
      }
   };

   private ServiceConnection playerConnection = new ServiceConnection()
   {
      @Override
      public final void
      onServiceConnected(
         ComponentName className,
         IBinder service
      )
      {
         // On binding, the seek bar is synced and a paused service resumes the blink.
         audioService = (AudioService) (((ServiceBinder) service).serviceRef.get());
         serviceBound = true;

         updateSeekBar();

         if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
         {
            if (blinkTimer != null)
            {
               blinkTimer.start();
            }
         }

         if (currentPlaylist != null && audioService != null)
         {
            Playlist playingPlaylist = audioService.getPlaylist();

            // A service without a list, or with an empty one, gets this list without
            // auto-starting; when it already holds the same playlist, the activity adopts the
            // service's instance so both share one object and the adapter shows it.
            if (playingPlaylist == null || playingPlaylist.size() == 0)
            {
               audioService.setPlaylist(currentPlaylist);
               audioService.startIndex = 0;
               audioService.setAutoStart(false);
            }
            else
            if (currentPlaylist.isSameAs(playingPlaylist))
            {
               currentPlaylist = playingPlaylist;
               audioService.startIndex = 0;
               audioService.setAutoStart(false);

               PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

               if (adapter != null)
               {
                  adapter.setPlaylist(playingPlaylist);
               }
            }

            if (autoPlayPending)
            {
               playTrack(0);
               autoPlayPending = false;
            }
         }

         // Indicators are refreshed last, so they reflect any modes the service now reports.
         updateShuffleIndicator(getShuffleMode());
         updateRepeatIndicator(getRepeatMode());
      }

      @Override
      public final void
      onServiceDisconnected(
         ComponentName className
      )
      {
         serviceBound = false;
      }
   };

   private
   class SeekBarChanged
      implements SeekBar.OnSeekBarChangeListener
   {
      @Override
      public final void
      onProgressChanged(
         SeekBar seekBar,
         int progress,
         boolean fromUser
      )
      {
         // Only user drags seek; the time label follows the drag even when the service is playing
         // another list, in which case the service is not moved.
         if (fromUser && audioService != null)
         {
            if (isPlayingCurrentPlaylist())
            {
               audioService.seekTo(progress);
            }

            setCurrentTime(TimeFormatter.format(progress));
         }
      }

      @Override
      public final void
      onStartTrackingTouch(
         SeekBar seekBar
      )
      {
      }

      @Override
      public final void
      onStopTrackingTouch(
         SeekBar seekBar
      )
      {
      }
   }

   /**
    * Re-finds the seek bar and enables it only while the service plays this list. When prepared,
    * max becomes the duration and the position and times are shown, with -1 shown as "0:00", and
    * progressUpdater is scheduled while playing. A new change listener is attached on each call.
    */
   private void
   updateSeekBar()
   {
      seekBar = (SeekBar) findViewById(R.id.seekbar);

      if (seekBar != null)
      {
         if (audioService != null && isPlayingCurrentPlaylist())
         {
            seekBar.setEnabled(true);

            if (audioService.isPrepared())
            {
               seekBar.setMax(audioService.getDuration());

               if (titleTextView == null)
               {
                  setTrackTitle(audioService.getNowPlayingText());
               }

               int currentPosition = audioService.getPosition();

               if (currentPosition != -1)
               {
                  seekBar.setProgress(currentPosition);
                  setCurrentTime(TimeFormatter.format(currentPosition));
               }
               else
               {
                  seekBar.setProgress(0);
                  setCurrentTime("0:00");
               }

               int duration = audioService.getDuration();

               setTotalTime(duration != -1 ? TimeFormatter.format(duration) : "0:00");

               if (audioService.isPlaying())
               {
                  seekBar.postDelayed(progressUpdater, 1000);
               }
            }
            else
            {
               seekBar.setProgress(0);
            }

            seekBar.setOnSeekBarChangeListener(new SeekBarChanged());

            updatePlayPauseButtons(audioService.isPlaying());
         }
         else
         {
            seekBar.setEnabled(false);
         }
      }
   }

   /**
    * Polls the service once a second while it plays and reschedules itself only then; a null
    * service or seek bar (onStop nulls the bar) ends the loop.
    */
   private Runnable progressUpdater = new Runnable()
   {
      @Override
      public final void
      run()
      {
         if (audioService == null || seekBar == null)
         {
            return;
         }

         int currentPos = audioService.getPosition();

         if (currentPos != -1)
         {
            seekBar.setProgress(currentPos);
            setCurrentTime(TimeFormatter.format(currentPos));
         }
         else
         {
            seekBar.setProgress(currentPos);
            setCurrentTime("0:00");
         }

         if (audioService.isPlaying())
         {
            seekBar.postDelayed(progressUpdater, 1000);
         }
      }
   };

   /**
    * The list is handed to the manager through its static setter before the SAVE intent starts, so
    * the service writes this instance to Audio302122_playlist.json.
    */
   private void
   savePlaylist()
   {
      Intent intent = new Intent("com.valmelia.wsfdffghhfff.Audio302122.PlaylistManager.action.SAVE", null, this, Audio302122_PlaylistManager.class);

      intent.putExtra("com.valmelia.wsfdffghhfff.PlaylistManager.extra.FILENAME", "Audio302122_playlist.json");
      Audio302122_PlaylistManager.setCurrentPlaylist(currentPlaylist);

      startService(intent);
   }
}
