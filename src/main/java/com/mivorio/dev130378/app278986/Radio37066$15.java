package com.mivorio.dev130378.app278986;

final class Radio37066$15 implements TrackInfoLoader.Callback {
	final Radio37066 this$0;
	final AudioItem val$item;

	Radio37066$15(Radio37066 radio, AudioItem item) {
		this.this$0 = radio;
		this.val$item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		this.this$0.showTrackInfo(this.val$item, trackInfo);
	}

	/**
	 * Only codes -1 and -3 keep the returned html; every other code is ignored.
	 */
	@Override
	public final void onError(String html, int code) {
		switch (code) {
		default:
			return;
		case -1:
		case -3:
			this.this$0.lastBadHtml = html;
		}
	}
}
