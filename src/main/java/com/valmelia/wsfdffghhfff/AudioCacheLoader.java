/*
 * Handles each intent on the IntentService worker thread. It reads the whole file into memory,
 * parses it as one JSON object keyed by URI, and copies each record's four fields into an
 * AudioCacheMap, so any read or parse failure turns into an ERROR broadcast.
 */
package com.valmelia.wsfdffghhfff;

import android.app.IntentService;
import android.content.Intent;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.util.Iterator;

/**
 * Reads the cache map from the app file FILENAME, as AudioCacheSaver wrote it, and broadcasts
 * LOADED with the map in AUDIO_CACHE, or ERROR, with FILENAME. A file not written yet gives an
 * empty map.
 */
public class AudioCacheLoader extends IntentService {

    private final static String BROADCAST_LOADED = "com.valmelia.wsfdffghhfff.AudioCacheLoader.broadcast.LOADED";
    private final static String BROADCAST_ERROR = "com.valmelia.wsfdffghhfff.AudioCacheLoader.broadcast.ERROR";
    private final static String EXTRA_FILENAME = "com.valmelia.wsfdffghhfff.extra.FILENAME";
    private final static String EXTRA_AUDIO_CACHE = "com.valmelia.wsfdffghhfff.extra.AUDIO_CACHE";

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        final Intent broadcast = new Intent();
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // FILENAME is put on the broadcast before the try, so it is present on both the LOADED and
        // the ERROR result.
        broadcast.putExtra(EXTRA_FILENAME, filename);
        try {
            AudioCacheMap map = new AudioCacheMap();
            File file = getFileStreamPath(filename);
            if (file.exists()) {
                // The buffer is sized from the file length. If fewer bytes arrive, readFully
                // throws an EOFException, which is an IOException and so gives ERROR.
                byte[] data = new byte[(int) file.length()];
                DataInputStream in = new DataInputStream(openFileInput(filename));
                try {
                    in.readFully(data);
                } finally {
                    in.close();
                }
                // Each record must hold state, downloaded, filePath and progress. A missing or
                // wrongly typed field throws JSONException.
                JSONObject json = new JSONObject(new String(data, "UTF-8"));
                for (Iterator<String> uris = json.keys(); uris.hasNext(); ) {
                    String uri = uris.next();
                    JSONObject record = json.getJSONObject(uri);
                    // valueOf throws IllegalArgumentException for a state name that is not in
                    // CacheState, and that exception is caught below.
                    map.setStatus(uri, CacheItem.CacheState.valueOf(record.getString("state")));
                    map.setDownloaded(uri, record.getBoolean("downloaded"));
                    map.setFilePath(uri, record.getString("filePath"));
                    map.setProgress(uri, record.getInt("progress"));
                }
            }
            broadcast.setAction(BROADCAST_LOADED);
            broadcast.putExtra(EXTRA_AUDIO_CACHE, map);
        } catch (IOException | JSONException | IllegalArgumentException e) {
            // A failure part way through discards the partly filled map, so no record is sent.
            broadcast.setAction(BROADCAST_ERROR);
        }
        sendBroadcast(broadcast);
    }
}
