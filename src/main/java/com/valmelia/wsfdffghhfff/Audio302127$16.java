package com.valmelia.wsfdffghhfff;

/**
 * Binds one AudioItem so the download result is shown for that item.
 */
final class Audio302127$16 implements MetadataFetchTask.DownloadListener {
	
	final Audio302127 this$0;
	final AudioItem val$item;
	
	Audio302127$16(Audio302127 audio302127, AudioItem audioitem) {
		this$0 = audio302127;
		val$item = audioitem;
	}

	@Override
    public final void onError(String url, int httpstatus) {
        // Only statuses -1 and -3 record the url in lastBadHtml. Other statuses are ignored.
        if (!((httpstatus != -3) && (httpstatus != -1)))
            this$0.lastBadHtml = url;
    }

	@Override
    public final void onResult(DownloadResult downloadresults) {
        this$0.showTrackInfo(val$item, downloadresults);
    }
}
