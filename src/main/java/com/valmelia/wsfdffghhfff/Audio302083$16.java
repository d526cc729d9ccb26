package com.valmelia.wsfdffghhfff;

/**
 * Listener which passes a download result on to the activity and remembers the
 * message of certain errors.
 */
final class Audio302083$16 implements MetadataFetchTask.DownloadListener {
    final Audio302083 this$0;
    final AudioItem item;

    Audio302083$16(Audio302083 paramAudio302083, AudioItem paramItem)
    {
        this.this$0 = paramAudio302083;
        this.item = paramItem;
    }

    @Override
    public final void onResult(DownloadResult result) {
        this.this$0.showTrackInfo(item, result);
    }

    @Override
    public final void onError(String message, int code) {
        // Only codes -3 and -1 store their message. Every other code is dropped.
        if (code != -3 && code != -1) {
            return;
        }
        this.this$0.lastBadHtml = message;
    }
}
