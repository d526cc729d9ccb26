/*
 * Runs on the IntentService worker thread: it takes the file name and the parcelled AudioCacheMap
 * from the intent, turns each record into a nested JSON object under its URI, writes the whole
 * text to the app's private file and broadcasts the outcome with the file name. A missing map, a
 * JSON failure and an I/O failure all end in ERROR.
 */
package com.valmelia.wsfdffghhfff;

import android.app.IntentService;
import android.content.Intent;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Map;

/**
 * Writes the cache map of AUDIO_CACHE to the app file FILENAME as JSON, one record per URI, and
 * broadcasts SAVED or ERROR with FILENAME.
 */
public class AudioCacheSaver extends IntentService {

    private final static String BROADCAST_SAVED = "com.valmelia.wsfdffghhfff.AudioCacheSaver.broadcast.SAVED";
    private final static String BROADCAST_ERROR = "com.valmelia.wsfdffghhfff.AudioCacheSaver.broadcast.ERROR";
    private final static String EXTRA_FILENAME = "com.valmelia.wsfdffghhfff.extra.FILENAME";
    private final static String EXTRA_AUDIO_CACHE = "com.valmelia.wsfdffghhfff.extra.AUDIO_CACHE";

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        AudioCacheMap map = intent.getParcelableExtra(EXTRA_AUDIO_CACHE);
        // ERROR is the default so that an intent without a map still gets an answer.
        String action = BROADCAST_ERROR;
        if (map != null) {
            try {
                JSONObject json = new JSONObject();
                for (Map.Entry<String, CacheItem> entry : map.items.entrySet()) {
                    CacheItem item = entry.getValue();
                    json.put(entry.getKey(), new JSONObject()
                            .put("state", item.state.name())
                            .put("downloaded", item.downloaded)
                            .put("filePath", item.filePath)
                            .put("progress", item.progress));
                }
                // MODE_PRIVATE replaces any earlier content of the file rather than appending.
                OutputStream out = openFileOutput(filename, MODE_PRIVATE);
                try {
                    out.write(json.toString().getBytes("UTF-8"));
                } finally {
                    out.close();
                }
                // Reached only when the write and the close in finally both succeeded; an
                // IOException from close also ends in ERROR.
                action = BROADCAST_SAVED;
            } catch (IOException | JSONException e) {
                action = BROADCAST_ERROR;
            }
        }
        final Intent broadcast = new Intent();
        broadcast.setAction(action);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // The file name is echoed even on error, and is null when the request had none.
        broadcast.putExtra(EXTRA_FILENAME, filename);
        sendBroadcast(broadcast);
    }
}
