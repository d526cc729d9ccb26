/*
 * Turns a playlist track, either an app asset or a URL, into a system sound for one
 * RingtoneManager type. Work runs on the IntentService worker thread, one intent at a time. The
 * caller supplies the AudioItem, the asset folder and the type as extras, then listens for one of
 * the two broadcast actions. The inserted MediaStore row exists before any bytes are copied, so a
 * failed copy removes it again.
 */
package com.valmelia.wsfdffghhfff;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Sets a track as the ringtone, the notification sound or the alarm sound. The track is copied to
 * external storage, added to MediaStore and set with RingtoneManager. The result is broadcast as
 * RINGTONE_SET or ERROR.
 */
public class SetRingtoneService extends IntentService {
    /**
     * The asset folder that holds the item when it is an asset; its uri is then a path relative to
     * this folder.
     */
    static final String EXTRA_AUDIO_ITEM = "com.valmelia.wsfdffghhfff.SetRingtoneService.AUDIO_ITEM";
    static final String EXTRA_AUDIO_FOLDER = "com.valmelia.wsfdffghhfff.SetRingtoneService.AUDIO_FOLDER";
    /**
     * Holds a RingtoneManager TYPE_* value; a missing extra means TYPE_RINGTONE.
     */
    static final String EXTRA_RINGTONE_TYPE = "com.valmelia.wsfdffghhfff.SetRingtoneService.RINGTONE_TYPE";
    static final String BROADCAST_RINGTONE_SET = "com.valmelia.wsfdffghhfff.SetRingtoneService.RINGTONE_SET";
    static final String BROADCAST_ERROR = "com.valmelia.wsfdffghhfff.SetRingtoneService.ERROR";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    /**
     * The track is added to MediaStore in the public Ringtones, Notifications or Alarms folder,
     * under the last segment of its uri, then copied there: through MediaStore from Android 10 on,
     * straight to the file before.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
        String folder = intent.getStringExtra(EXTRA_AUDIO_FOLDER);
        int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
        // Any type other than alarm or notification lands in the Ringtones folder.
        String directory = type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS
                : type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS : Environment.DIRECTORY_RINGTONES;
        // The display name and file name both come from the uri's last segment, so
        // "tracks/tone-a.wav" gives "tone-a.wav".
        String name = Uri.parse(item.uri).getLastPathSegment();
        // Starts as ERROR and becomes RINGTONE_SET only after the copy and
        // setActualDefaultRingtoneUri both succeed, so a null uri from insert also reports ERROR.
        Intent result = new Intent(BROADCAST_ERROR);
        try {
            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.TITLE, item.title != null ? item.title : name);
            values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
            String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(name));
            values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType != null ? mimeType : "audio/*");
            // For the three known types exactly one of these flags is true.
            values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
            values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
            values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
            values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
            File file = null;
            // From Android 10 on, RELATIVE_PATH places the row and the bytes go through the
            // content resolver. Before that, the DATA column names an absolute file that is
            // written directly, so file stays null only on the newer path.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
            } else {
                File dir = Environment.getExternalStoragePublicDirectory(directory);
                // The mkdirs result is ignored: if the folder cannot be made, opening the
                // FileOutputStream throws an IOException and the row is deleted below.
                dir.mkdirs();
                file = new File(dir, name);
                values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
            }
            Uri uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
            if (uri != null) {
                // With a folder, the asset is read at folder + "/" + uri; with a null or empty
                // folder, at uri alone.
                try (InputStream in = item.isAsset()
                        ? getAssets().open(folder != null && folder.length() > 0 ? folder + "/" + item.uri : item.uri)
                        : new URL(item.uri).openStream();
                     OutputStream out = file != null ? new FileOutputStream(file) : getContentResolver().openOutputStream(uri)) {
                    byte[] buffer = new byte[8192];
                    // Copies in 8 KiB chunks until read returns -1.
                    for (int n; (n = in.read(buffer)) != -1; ) {
                        out.write(buffer, 0, n);
                    }
                } catch (IOException | SecurityException e) {
                    // Deletes the half-written row so no broken sound is left, then rethrows so
                    // the outer catch keeps the ERROR result.
                    getContentResolver().delete(uri, null, null);
                    throw e;
                }
                // Set only after the whole file is copied, so the default never points at a
                // partial file.
                RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
                result.setAction(BROADCAST_RINGTONE_SET);
            }
        } catch (IOException | SecurityException e) {
            // the result stays ERROR
        }
        // Android matches a broadcast only to filters that list every category of the intent, so
        // receivers must register with CATEGORY_DEFAULT.
        result.addCategory(Intent.CATEGORY_DEFAULT);
        sendBroadcast(result);
    }
}
