package com.valmelia.wsfdffghhfff;

/**
 * Shows track info when the lookup completes, and records the page URL for some failures.
 */
final class Audio302056$16 implements AudioCallbacks.AudioCallbacksListener {
    final Audio302056 outer;
    final AudioItem item;

    Audio302056$16(Audio302056 audio302056, AudioItem item) {
        this.outer = audio302056;
        this.item = item;
    }

    @Override // com.valmelia.wsfdffghhfff.AudioCallbacks.AudioCallbacksListener
    public final void onComplete(AudioResult result) {
        this.outer.showTrackInfo(this.item, result);
    }

    @Override // com.valmelia.wsfdffghhfff.AudioCallbacks.AudioCallbacksListener
    public final void onFailure(String url, int responseCode) {
        // Only these two codes record the URL. Other failures are ignored.
        if (responseCode == -3 || responseCode == -1) {
            this.outer.lastErrorPage = url;
        }
    }
}
