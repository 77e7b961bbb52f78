package com.obtato.brnbs;

import android.widget.Toast;

final class Audio130341$19 implements Runnable {
    final Audio130341 this$0;

    Audio130341$19(Audio130341 audio130341) {
        this.this$0 = audio130341;
    }

    @Override
    public final void run() {
        // Closes dialog 3 and tells the user that the track info could not be fetched.
        this.this$0.removeDialog(3);
        Toast.makeText(this.this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
