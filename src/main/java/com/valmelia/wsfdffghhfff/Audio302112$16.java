package com.valmelia.wsfdffghhfff;

final class Audio302112$16 implements MetadataFetchTask.DownloadListener {
	Audio302112$16(final Audio302112 service,
			final AudioItem a) {
		this.this$0 = service;
		this.val$a = a;
	}
	
	@Override
	public final void onResult(final DownloadResult result) {
		this.this$0.showTrackInfo(this.val$a, result);
	}
	
	@Override
	public final void onError(final String html, final int errorCode) {
		// Only error codes -3 and -1 keep the returned HTML in lastBadHtml. Other codes are
		// ignored.
		if (errorCode == -3 || errorCode == -1) {
			this.this$0.lastBadHtml = html;
		}
	}
	
	final Audio302112 this$0;
	final AudioItem val$a;
}
