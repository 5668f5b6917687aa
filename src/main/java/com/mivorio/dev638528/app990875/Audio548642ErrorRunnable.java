/*
 * A Runnable that removes its Audio548642 owner's dialog 3 and shows the unable_to_get_track_info
 * string as a long toast.
 */
package com.mivorio.dev638528.app990875;

import android.widget.Toast;

final class Audio548642ErrorRunnable
    implements Runnable
{

    @Override
    public final void run()
    {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    final Audio548642 owner;

    Audio548642ErrorRunnable(Audio548642 audio548642)
    {
        owner = audio548642;
    }
}
