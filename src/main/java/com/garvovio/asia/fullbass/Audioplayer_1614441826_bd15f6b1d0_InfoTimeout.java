/*
 * Runnable for when track info does not arrive in time. It removes dialog 3, calls
 * cancelInfoTimeout and cancelInfoReader, and shows dialog 2 with blank track fields but the
 * artist and cover art from the item.
 */
package com.garvovio.asia.fullbass;

final class Audioplayer_1614441826_bd15f6b1d0_InfoTimeout
    implements Runnable
{

    final Audioplayer_1614441826_bd15f6b1d0 owner;
    final AudioItem item;

    @Override
    public final void run()
    {
        owner.removeDialog(3);
        Audioplayer_1614441826_bd15f6b1d0.cancelInfoTimeout(owner);
        Audioplayer_1614441826_bd15f6b1d0.cancelInfoReader(owner);
        owner.artistName = item.artist;
        owner.trackTitle = "";
        owner.trackAlbum = "";
        owner.trackLength = "";
        owner.trackType = "";
        owner.audioPlaylistCoverArtUri = item.coverArtUri;
        Audioplayer_1614441826_bd15f6b1d0.removeInfoDialog(owner);
        owner.infoAvailable = true;
        owner.showDialog(2);
    }

    Audioplayer_1614441826_bd15f6b1d0_InfoTimeout(Audioplayer_1614441826_bd15f6b1d0 audioplayer, AudioItem audioitem)
    {
        owner = audioplayer;
        item = audioitem;
    }
}
