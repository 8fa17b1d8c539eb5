package com.mivorio.dev130378.app278986;

final class Radio83591$15
		implements StationInfoTask.Callback {
	final Radio83591 this$0;
	final AudioItem val$item;

	Radio83591$15(Radio83591 radio, AudioItem item) {
		this$0 = radio;
		val$item = item;
	}

	@Override
	public final void onStationInfo(StationInfo stationInfo) {
		Radio83591.access$3100(this.this$0, this.val$item, stationInfo);
	}

	@Override
	public final void onFailure(String html, int code) {
		// Only the failure codes -3 and -1 keep the returned HTML; other failures leave
		// lastBadHtml unchanged.
		if ((code == -3) || (code == -1)) {
			this.this$0.lastBadHtml = html;
		}
	}
}
