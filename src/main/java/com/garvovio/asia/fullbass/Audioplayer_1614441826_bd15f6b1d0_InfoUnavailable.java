/*
 * Runnable that removes dialog 3 and shows a long toast saying the track info could not be
 * fetched.
 */
package com.garvovio.asia.fullbass;

import android.widget.Toast;

final class Audioplayer_1614441826_bd15f6b1d0_InfoUnavailable
    implements Runnable
{

    final Audioplayer_1614441826_bd15f6b1d0 owner;

    @Override
    public final void run()
    {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    Audioplayer_1614441826_bd15f6b1d0_InfoUnavailable(Audioplayer_1614441826_bd15f6b1d0 audioplayer)
    {
        owner = audioplayer;
    }
}
