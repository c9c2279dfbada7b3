package com.garvovio.asia.fullbass;

import android.widget.Toast;

final class Audioplayer1614441826Bd15f6b1d0Closure19
    implements Runnable
{

    final Audioplayer_1614441826_bd15f6b1d0 owner;

    @Override
    public final void run()
    {
        owner.removeDialog(3);
        Toast.makeText(owner, com.garvovio.asia.fullbass.R.string.unable_to_get_track_info, 1).show();
    }

    Audioplayer1614441826Bd15f6b1d0Closure19(Audioplayer_1614441826_bd15f6b1d0 audioplayer)
    {
        owner = audioplayer;
    }
}
