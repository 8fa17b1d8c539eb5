/*
 * Passes stream info for the item to Radio37068.extractTrackInfo; for error codes -3 and -1 it
 * stores the failing URL in lastBadHtml, and it ignores other codes.
 */
package com.mivorio.dev130378.app278986;

final class TrackInfoLoadListener implements PlaylistLoader.PlaylistListener {
	TrackInfoLoadListener(Radio37068 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onStreamInfo(StreamInfo info) {
		radio.extractTrackInfo(item, info);
	}

	@Override
	public final void onError(String url, int error) {
		// Only these two error codes record the URL.
		switch (error) {
			case -3:
			case -1: {
				radio.lastBadHtml = url;
			}
			break;
		}
	}

	final Radio37068 radio;
	final AudioItem item;	
}
