package com.valmelia.wsfdffghhfff;

/**
 * Download callback bound to one item of the activity.
 */
final class Audio302062TrackDownloadListener implements MetadataFetchTask.DownloadListener {

	final Audio302062 owner;
	final AudioItem item;
	
	Audio302062TrackDownloadListener(Audio302062 activity, final AudioItem item) {
		owner = activity;
		this.item = item;
	}

	@Override
	public final void onResult(DownloadResult result) {
		owner.showTrackInfoRunner(item, result);
	}

	@Override
	public final void onError(String filePath, int weight) {
		// Only weights -3 and -1 record the file path. Other weights are ignored.
		if (weight == -3 || weight == -1) {
			owner.lastBadHtml = filePath;
		}
	}

}
