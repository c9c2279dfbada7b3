/*
 * Receives the looked-up tag data for one AudioItem and moves it into the activity's info fields:
 * title and path from the item, artist, album and genre from trackInfo (blank when trackInfo is
 * null). It then cancels the pending timeout and reader, removes dialog 3 and shows dialog 2.
 */
package com.garvovio.asia.fullbass;

final class Audioplayer_1614441624_9ada97aebb_InfoListener implements TrackInfoListener {
	final Audioplayer_1614441624_9ada97aebb activity;

	final AudioItem item;

	Audioplayer_1614441624_9ada97aebb_InfoListener(Audioplayer_1614441624_9ada97aebb activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override public final void onTrackInfo(TrackInfo trackInfo) {
		this.activity.removeDialog(3);
		Audioplayer_1614441624_9ada97aebb.cancelInfoTimeout(this.activity);
		this.activity.infoTitle = this.item.title;

		if (trackInfo != null) {
			this.activity.infoArtist = trackInfo.artist;
			this.activity.infoAlbum = trackInfo.album;
			this.activity.infoGenre = trackInfo.genre;
		} else {
			this.activity.infoArtist = "";
			this.activity.infoAlbum = "";
			this.activity.infoGenre = "";
		}

		// The comment is always blank, because trackInfo supplies no comment here.
		this.activity.infoComment = "";
		this.activity.infoPath = this.item.path;
		Audioplayer_1614441624_9ada97aebb.removeInfoDialog(this.activity);
		this.activity.infoAvailable = true;
		Audioplayer_1614441624_9ada97aebb.cancelInfoReader(this.activity);
		this.activity.showDialog(2);
	}
}
