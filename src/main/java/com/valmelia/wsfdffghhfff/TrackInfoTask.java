package com.valmelia.wsfdffghhfff;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;

/**
 * The base of the track-info tasks. The work runs off the main thread; the result is delivered on
 * the main thread in onPostExecute, which AsyncTask skips for a cancelled task, so a task cancelled
 * before it delivers shows nothing.
 */
abstract class TrackInfoTask<P> extends AsyncTask<P, Void, Object> {

    /**
     * What the screens' own listeners implement: the status line of a stream, or
     * DownloadResult.empty() when a task has none to give.
     */
    interface Listener {
        void onTrackInfo(DownloadResult result);
    }

    private final Listener listener;
    private final TrackInfoCallback callback;

    TrackInfoTask(Listener listener) {
        this.listener = listener;
        this.callback = null;
    }

    TrackInfoTask(TrackInfoCallback callback) {
        this.listener = null;
        this.callback = callback;
    }

    @Override
    protected void onPostExecute(Object result) {
        if (callback != null) {
            callback.onTrackInfo(result instanceof TrackInfo ? (TrackInfo) result : null);
        } else if (listener != null) {
            listener.onTrackInfo(result instanceof DownloadResult ? (DownloadResult) result : DownloadResult.empty());
        }
    }

    /** Reads the tags from a retriever whose data source is set. */
    static TrackInfo readTags(MediaMetadataRetriever retriever) {
        TrackInfo info = new TrackInfo();
        info.title = tag(retriever, MediaMetadataRetriever.METADATA_KEY_TITLE);
        info.artist = tag(retriever, MediaMetadataRetriever.METADATA_KEY_ARTIST);
        info.album = tag(retriever, MediaMetadataRetriever.METADATA_KEY_ALBUM);
        info.year = tag(retriever, MediaMetadataRetriever.METADATA_KEY_YEAR);
        info.genre = tag(retriever, MediaMetadataRetriever.METADATA_KEY_GENRE);
        return info;
    }

    static void release(MediaMetadataRetriever retriever) {
        try {
            retriever.release();
        } catch (IOException e) {
            // nothing more to free
        }
    }

    private static String tag(MediaMetadataRetriever retriever, int key) {
        String value = retriever.extractMetadata(key);
        return value != null ? value : "";
    }
}
