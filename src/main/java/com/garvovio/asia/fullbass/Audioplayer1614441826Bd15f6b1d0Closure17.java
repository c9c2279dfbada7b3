package com.garvovio.asia.fullbass;

final class Audioplayer1614441826Bd15f6b1d0Closure17
    implements TrackInfoListener
{

    final Audioplayer_1614441826_bd15f6b1d0 owner;
    final AudioItem item;

    @Override
    public final void onTrackInfo(TrackInfo trackInfo)
    {
        owner.removeDialog(3);
        Audioplayer_1614441826_bd15f6b1d0.access$5300(owner);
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
        owner.trackType = "";
        owner.audioPlaylistCoverArtUri = item.coverArtUri;
        Audioplayer_1614441826_bd15f6b1d0.access$5100(owner);
        owner.fShowingPlaylist = true;
        Audioplayer_1614441826_bd15f6b1d0.access$5500(owner);
        owner.showDialog(2);
    }

    Audioplayer1614441826Bd15f6b1d0Closure17(Audioplayer_1614441826_bd15f6b1d0 audioplayer, AudioItem audioitem)
    {
        owner = audioplayer;
        item = audioitem;
    }
}
