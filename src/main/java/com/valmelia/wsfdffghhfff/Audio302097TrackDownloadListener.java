package com.valmelia.wsfdffghhfff;

final class Audio302097TrackDownloadListener implements MetadataFetchTask.DownloadListener {

	/*
	 * @see MetadataFetchTask.DownloadListener#onResult(DownloadResult)
	 */
	@Override
	public final void onResult(com.valmelia.wsfdffghhfff.DownloadResult result) {
		outer.showTrackInfoOnMain(item, result);
	}
	
	/*
	 * Keeps the URL only for the error codes -3 and -1.
	 */
	@Override
	public final void onError(String url, int code) {
		// Any other code leaves lastBadHtml unchanged, so an earlier URL from -3 or
		// -1 stays in place.
		switch (code) {
		    case -3:
		    case -1:
		    	outer.lastBadHtml = url;
			default:
		}
	}
	
	Audio302097TrackDownloadListener(Audio302097 owner, AudioItem item) {
		super();
		this.outer = owner;
		this.item = item;
	}
	
	final Audio302097 outer;
	final AudioItem item;
}
