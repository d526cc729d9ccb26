package com.valmelia.wsfdffghhfff;

/**
 * Download callback bound to one item of the activity.
 */
final class Audio302062$16 implements MetadataFetchTask.DownloadListener {

	final Audio302062 this$0;
	final AudioItem item;
	
	Audio302062$16(Audio302062 activity, final AudioItem item) {
		this$0 = activity;
		this.item = item;
	}

	@Override
	public final void onResult(DownloadResult result) {
		this$0.showTrackInfoRunner(item, result);
	}

	@Override
	public final void onError(String filePath, int weight) {
		// Only weights -3 and -1 record the file path. Other weights are ignored.
		if (weight == -3 || weight == -1) {
			this$0.lastBadHtml = filePath;
		}
	}

}
