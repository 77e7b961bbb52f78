package com.obtato.brnbs;

import android.widget.Toast;

/**
 * Closes dialog 3 and shows a long toast; 1 is Toast.LENGTH_LONG.
 */
final class Audio184733$19 implements Runnable {
    final Audio184733 owner;

    Audio184733$19(Audio184733 audio) {
        this.owner = audio;
    }

    @Override
    public final void run() {
        this.owner.removeDialog(3);
        Toast.makeText(this.owner, R.string.unable_to_get_track_info, 1).show();
    }
}
