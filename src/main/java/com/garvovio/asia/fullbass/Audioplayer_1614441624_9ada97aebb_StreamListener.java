/*
 * Bridges StreamResolver back to one Audioplayer_1614441624_9ada97aebb screen for one track. A
 * resolved stream goes to the static startPlaying with that screen and track, and a failure at
 * most sets the screen's lastErrorUrl.
 */
package com.garvovio.asia.fullbass;

final class Audioplayer_1614441624_9ada97aebb_StreamListener implements StreamResolver.Listener {
	final Audioplayer_1614441624_9ada97aebb activity;

	final AudioItem item;

	Audioplayer_1614441624_9ada97aebb_StreamListener(Audioplayer_1614441624_9ada97aebb activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override public final void onResolved(StreamResult result) {
		Audioplayer_1614441624_9ada97aebb.startPlaying(this.activity, this.item, result);
	}

	@Override public final void onError(String url, int error) {
		// Any other code leaves lastErrorUrl as it was.
		switch (error) {
			case StreamResolver.ERROR_UNREADABLE:
			case StreamResolver.ERROR_NOT_FOUND:
				activity.lastErrorUrl = url;
				break;
		}
	}
}
