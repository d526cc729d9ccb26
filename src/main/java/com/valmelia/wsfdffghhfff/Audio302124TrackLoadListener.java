package com.valmelia.wsfdffghhfff;

// Listener for track info load.
final class Audio302124TrackLoadListener implements MetadataFetchTask.DownloadListener {
	
	final Audio302124 activity;
	final AudioItem item;
	
	Audio302124TrackLoadListener(Audio302124 owner, AudioItem item) {
		super();
		this.activity = owner;
		this.item = item;
	}
	
	@Override
	public void onResult(DownloadResult result) {
		
		activity.onTrackInfoResult(item, result);
	}
	
	@Override
	public void onError(String url, int code) {
		// Only codes -3 and -1 keep the URL on the activity. Other codes are ignored.
		switch (code) {
		case -3:
		case -1:
			activity.lastBadHtml = url;
			break;
		}
	}
	
}
