/*
 * Bridges StreamResolver back to one Audioplayer_1614441826_bd15f6b1d0 screen for one track. A
 * resolved stream goes to the static startPlaying with the owner and the track, and only an
 * unreadable or not-found error stores its url in the owner's lastErrorUrl.
 */
package com.garvovio.asia.fullbass;

final class Audioplayer_1614441826_bd15f6b1d0_StreamListener
    implements StreamResolver.Listener
{

    final Audioplayer_1614441826_bd15f6b1d0 owner;
    final AudioItem item;

    @Override
    public final void onResolved(StreamResult result)
    {
        Audioplayer_1614441826_bd15f6b1d0.startPlaying(owner, item, result);
    }

    @Override
    public final void onError(String url, int error)
    {
        // Only these two result codes carry a file name worth keeping
        if (error == StreamResolver.ERROR_UNREADABLE || error == StreamResolver.ERROR_NOT_FOUND)
            owner.lastErrorUrl = url;
    }

    /**
     * Both fields are final and are set only here.
     */
    Audioplayer_1614441826_bd15f6b1d0_StreamListener(Audioplayer_1614441826_bd15f6b1d0 audioplayer, AudioItem audioitem)
    {
        owner = audioplayer;
        item = audioitem;
    }
}
