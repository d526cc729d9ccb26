package com.valmelia.wsfdffghhfff;

// Listener for track info load.
final class TrackLoadListener implements MetadataFetchTask.DownloadListener {
	
	final Audio302124 activity;
	final AudioItem item;
	
	TrackLoadListener(Audio302124 activity, AudioItem item) {
		super();
		this.activity = activity;
		this.item = item;
	}
	
	@Override
	public void onDownloadComplete(DownloadResult result) {
		
		activity.onTrackInfoLoaded(item, result);
	}
	
	@Override
	public void onDownloadError(String errorHtml, int error) {
		// Only codes -3 and -1 keep the error HTML on the activity. Other codes are ignored.
		switch (error) {
		case -3:
		case -1:
			activity.lastBadHtml = errorHtml;
			break;
		}
	}
	
}
