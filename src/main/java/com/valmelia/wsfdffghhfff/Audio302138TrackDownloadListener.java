/*
 * Listener tied to one item. A download result is passed with that item to the owner's
 * showTrackInfo, while an error only records its URL in lastBadHtml.
 */
package com.valmelia.wsfdffghhfff;

final class Audio302138TrackDownloadListener implements MetadataFetchTask.DownloadListener {

    final Audio302138 owner;
    final AudioItem item;


    Audio302138TrackDownloadListener(Audio302138 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    /**
     * Only codes -1 and -3 keep the URL in lastBadHtml; any other code is ignored.
     */
    @Override
    public final void onError(String url, int code) {
        // Both cases do the same store, and a code with no case leaves the switch with no effect.
        switch(code) {

        case -1:
            owner.lastBadHtml = url;
            break;

        case -3:
            owner.lastBadHtml = url;
            break;
        }
    }

    @Override
    public final void onResult(DownloadResult audioResult) {
        owner.showTrackInfo(item, audioResult);
    }

}
