/*
 * Reads the title, artist, album, year and genre tags of a remote audio file off the main thread,
 * with TrackInfoTask delivering the result on the main thread.
 */
package com.valmelia.wsfdffghhfff;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/**
 * Reads the tags of a remote audio file from its URL.
 */
final class RemoteInfoTask extends TrackInfoTask<String> {

    RemoteInfoTask(TrackInfoCallback callback) {
        super(callback);
    }

    RemoteInfoTask(Listener listener) {
        super(listener);
    }

    @Override
    protected Object doInBackground(String... urls) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // The empty header map selects the URL-with-headers overload, so the retriever reads
            // the file over the network.
            retriever.setDataSource(urls[0], new HashMap<String, String>());
            return readTags(retriever);
        } catch (RuntimeException e) {
            // A bad URL or unreadable stream yields null, which reaches a callback as a null
            // TrackInfo.
            return null;
        } finally {
            release(retriever);
        }
    }
}
