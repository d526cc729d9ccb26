/*
 * Points a MediaMetadataRetriever at one asset's byte range on the task's background thread and
 * returns what readTags extracts. On success or failure, the retriever is released and the
 * descriptor closed before the result is returned.
 */
package com.valmelia.wsfdffghhfff;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of a packaged asset from its file descriptor, and closes the descriptor.
 */
final class AssetInfoTask extends TrackInfoTask<AssetFileDescriptor> {

    AssetInfoTask(TrackInfoCallback callback) {
        super(callback);
    }

    AssetInfoTask(Listener listener) {
        super(listener);
    }

    @Override
    protected Object doInBackground(AssetFileDescriptor... descriptors) {
        // Only the first descriptor is read, so execute needs at least one.
        AssetFileDescriptor descriptor = descriptors[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // The offset and length limit reading to this asset within the package file.
            retriever.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(), descriptor.getLength());
            return readTags(retriever);
        } catch (RuntimeException e) {
            // Runtime failures while setting the source or reading tags give null instead.
            return null;
        } finally {
            release(retriever);
            try {
                descriptor.close();
            } catch (IOException e) {
                // already closed
            }
        }
    }
}
