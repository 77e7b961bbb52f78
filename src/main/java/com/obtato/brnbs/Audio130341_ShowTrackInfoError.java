/*
 * Removes dialog 3 and shows a long toast that the track info could not be fetched. The owner's
 * track-info fields and pending item stay untouched.
 */
package com.obtato.brnbs;

import android.widget.Toast;

final class Audio130341_ShowTrackInfoError implements Runnable {
    final Audio130341 owner;

    Audio130341_ShowTrackInfoError(Audio130341 audio130341) {
        this.owner = audio130341;
    }

    @Override
    public final void run() {
        this.owner.removeDialog(3);
        Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
