/*
 * Receives the MetadataFetchTask outcome for one AudioItem of an Audio302017 screen. A result goes
 * to owner.showTrackInfo with that item, and errors -1 or -3 store the URL in owner.lastBadHtml.
 */
package com.valmelia.wsfdffghhfff;

final class Audio302017TrackDownloadListener implements MetadataFetchTask.DownloadListener
{
    final AudioItem item;
    final Audio302017 owner;
    
    Audio302017TrackDownloadListener(Audio302017 owner, AudioItem item)
    {
        this.owner = owner;
        this.item = item;
    }
    
    @Override
    public final void onResult(DownloadResult result)
    {
    	owner.showTrackInfo(item, result);
    }
    
    @Override
    public final void onError(String url, int code)
    {
        // Only codes -1 and -3 store the URL. Any other error is dropped.
        if ((code == -3) || (code == -1)) {
        	owner.lastBadHtml = url;
        }
    }
}
