package com.garvovio.asia.fullbass;

final class Audioplayer16144416249ada97aebbClosure16 implements StreamResolver.Listener {
	final Audioplayer_1614441624_9ada97aebb activity;

	final AudioItem item;

	Audioplayer16144416249ada97aebbClosure16(Audioplayer_1614441624_9ada97aebb activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override public final void onResolved(StreamResult result) {
		Audioplayer_1614441624_9ada97aebb.access$3300(this.activity, this.item, result);
	}

	@Override public final void onError(String url, int error) {
		switch (error) {
			case -3:
			case -1:
				activity.lastErrorUrl = url;
				break;
		}
	}
}
