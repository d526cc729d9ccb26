package com.valmelia.wsfdffghhfff;

final class Audio302120$16 implements MetadataFetchTask.DownloadListener {
	final Audio302120 this$0;
	final AudioItem val$item;

	Audio302120$16(Audio302120 this$0, AudioItem audioitem) {
		this.this$0 = this$0;
		val$item = audioitem;
	}

	@Override
	public final void onResult(DownloadResult webPageResult) {
		// Passes the downloaded result together with the captured item to showTrackInfo.
		this$0.showTrackInfo(val$item, webPageResult);
	}

	@Override
	public final void onError(String html, int downloadResult) {
		// Codes -3 and -1 keep the html in lastBadHtml. Code -2 and any other code leave it
		// unchanged.
		switch (downloadResult) {
		case -3: 
			this$0.lastBadHtml = html;
			break;

		case -1: 
			this$0.lastBadHtml = html;
			break;

		case -2: 
		default:
			break;
		}
	}
}
