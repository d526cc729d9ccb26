package com.valmelia.wsfdffghhfff;

/**
 * Modifies UI following track info download.
 */
final class TrackInfoDownloadListener implements MetadataFetchTask.DownloadListener {

	/** Force closure to access {@link Audio302059}. */
	final Audio302059 activity;
	/** Force closure to access {@link AudioItem} playlist item. */
	final AudioItem item;

	TrackInfoDownloadListener(
			Audio302059 owner, AudioItem item) { 
		this.activity = owner;
		this.item = item;
	}
	
	@Override
	public final void onResult(DownloadResult result) {
		// The download result is passed on unchanged with the item given at construction.
		activity.postTrackInfo(item, result);                
	}

	@Override
	public final void onError(String url, int code) {
		// Only error codes -3 and -1 keep the URL
		switch (code) {
		case -3:
		// Any other code is ignored, and lastHtmlSnapshot keeps its previous value.
		case -1:
			activity.lastHtmlSnapshot = url;
			break;
		}                
	}
};
