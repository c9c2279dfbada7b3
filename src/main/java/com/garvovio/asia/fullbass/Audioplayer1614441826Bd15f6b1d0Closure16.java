package com.garvovio.asia.fullbass;

final class Audioplayer1614441826Bd15f6b1d0Closure16
    implements StreamResolver.Listener
{

    final Audioplayer_1614441826_bd15f6b1d0 owner;
    final AudioItem item;

    @Override
    public final void onResolved(StreamResult status)
    {
        Audioplayer_1614441826_bd15f6b1d0.access$3300(owner, item, status);
    }

    @Override
    public final void onError(String s, int i)
    {
        // Only these two result codes carry a file name worth keeping
        if (i == -3 || i == -1)
            owner.savedPlaylistFileName = s;
    }

    Audioplayer1614441826Bd15f6b1d0Closure16(Audioplayer_1614441826_bd15f6b1d0 audioplayer, AudioItem audioitem)
    {
        owner = audioplayer;
        item = audioitem;
    }
}
