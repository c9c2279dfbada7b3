/*
 * Receives track info for one AudioItem and loads it into the owning player, with blank strings
 * when the info is null. It takes the artist and cover art from the item, removes dialog 3, calls
 * cancelInfoTimeout and cancelInfoReader, sets infoAvailable and shows dialog 2.
 */
package com.garvovio.asia.fullbass;

final class Audioplayer_1614441826_bd15f6b1d0_InfoListener
    implements TrackInfoListener
{

    final Audioplayer_1614441826_bd15f6b1d0 owner;
    final AudioItem item;

    @Override
    public final void onTrackInfo(TrackInfo trackInfo)
    {
        owner.removeDialog(3);
        Audioplayer_1614441826_bd15f6b1d0.cancelInfoTimeout(owner);
        owner.artistName = item.artist;
        if (trackInfo != null)
        {
            owner.trackTitle = trackInfo.title;
            owner.trackAlbum = trackInfo.album;
            owner.trackLength = trackInfo.length;
        } else
        {
            owner.trackTitle = "";
            owner.trackAlbum = "";
            owner.trackLength = "";
        }
        // The track type is cleared even when info arrives.
        owner.trackType = "";
        owner.audioPlaylistCoverArtUri = item.coverArtUri;
        Audioplayer_1614441826_bd15f6b1d0.removeInfoDialog(owner);
        owner.infoAvailable = true;
        Audioplayer_1614441826_bd15f6b1d0.cancelInfoReader(owner);
        owner.showDialog(2);
    }

    Audioplayer_1614441826_bd15f6b1d0_InfoListener(Audioplayer_1614441826_bd15f6b1d0 audioplayer, AudioItem audioitem)
    {
        owner = audioplayer;
        item = audioitem;
    }
}
