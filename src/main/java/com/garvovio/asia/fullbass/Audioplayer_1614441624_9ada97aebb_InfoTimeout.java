/*
 * Runs when the track info lookup takes too long. It cancels the timeout and the reader, fills the
 * activity's info fields with the item's title and path and blanks everything else, marks info as
 * available and shows dialog 2.
 */
package com.garvovio.asia.fullbass;

final class Audioplayer_1614441624_9ada97aebb_InfoTimeout implements Runnable {
	final Audioplayer_1614441624_9ada97aebb activity;

	final AudioItem item;

	Audioplayer_1614441624_9ada97aebb_InfoTimeout(Audioplayer_1614441624_9ada97aebb activity,
			AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override public final void run() {
		this.activity.removeDialog(3);
		Audioplayer_1614441624_9ada97aebb.cancelInfoTimeout(this.activity);
		Audioplayer_1614441624_9ada97aebb.cancelInfoReader(this.activity);
		this.activity.infoTitle = this.item.title;
		this.activity.infoArtist = "";
		this.activity.infoAlbum = "";
		this.activity.infoGenre = "";
		this.activity.infoComment = "";
		this.activity.infoPath = this.item.path;
		Audioplayer_1614441624_9ada97aebb.removeInfoDialog(this.activity);
		this.activity.infoAvailable = true;
		this.activity.showDialog(2);
	}
}
