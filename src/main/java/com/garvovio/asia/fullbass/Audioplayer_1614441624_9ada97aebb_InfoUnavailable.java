/*
 * Run when no track info can be had at all: removes dialog 3 and shows a long toast using the
 * unable_to_get_track_info string.
 */
package com.garvovio.asia.fullbass;

import android.widget.Toast;

final class Audioplayer_1614441624_9ada97aebb_InfoUnavailable implements Runnable {
	final Audioplayer_1614441624_9ada97aebb activity;

	Audioplayer_1614441624_9ada97aebb_InfoUnavailable(Audioplayer_1614441624_9ada97aebb activity) {
		this.activity = activity;
	}

	@Override public final void run() {
		this.activity.removeDialog(3);
		Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
