package com.garvovio.asia.fullbass;

final class Audioplayer1614441826Bd15f6b1d0Closure18
    implements Runnable
{

    final Audioplayer_1614441826_bd15f6b1d0 owner;
    final AudioItem item;

    @Override
    public final void run()
    {
        owner.removeDialog(3);
        Audioplayer_1614441826_bd15f6b1d0.access$5300(owner);
        Audioplayer_1614441826_bd15f6b1d0.access$5500(owner);
        owner.artistName = item.artist;
        owner.trackTitle = "";
        owner.trackAlbum = "";
        owner.trackLength = "";
        owner.trackType = "";
        owner.audioPlaylistCoverArtUri = item.coverArtUri;
        Audioplayer_1614441826_bd15f6b1d0.access$5100(owner);
        owner.fShowingPlaylist = true;
        owner.showDialog(2);
    }

    Audioplayer1614441826Bd15f6b1d0Closure18(Audioplayer_1614441826_bd15f6b1d0 audioplayer, AudioItem audioitem)
    {
        owner = audioplayer;
        item = audioitem;
    }
}
