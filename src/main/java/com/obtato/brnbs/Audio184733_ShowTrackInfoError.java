package com.obtato.brnbs;

import android.widget.Toast;

/**
 * Closes the progress dialog and tells the user that the track info could not be fetched.
 */
final class Audio184733_ShowTrackInfoError implements Runnable {
    final Audio184733 owner;

    Audio184733_ShowTrackInfoError(Audio184733 audio) {
        this.owner = audio;
    }

    @Override
    public final void run() {
        this.owner.removeDialog(Audio184733.DIALOG_GET_TRACK_INFO);
        Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
