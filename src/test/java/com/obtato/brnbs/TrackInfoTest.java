package com.obtato.brnbs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import stubserver.LocalMediaServer;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {

    private final AppHost host = new AppHost();
    private LocalMediaServer server;

    @Before
    public void startServer() throws Exception {
        server = new LocalMediaServer();
        server.start();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    @Test
    public void liveStreamShowsItsStatusPage() {
        Audio184733 activity = launch(Audio184733.class);
        pickTrackInfo(activity, 0);
        Dialog info = waitForInfo(activity);
        System.out.println(text(info, R.id.title_text));
        System.out.println(text(info, R.id.shoutcast_text));
    }

    private <T extends Activity> T launch(Class<T> activityClass) {
        host.service(AudioService.class);
        final T activity = Robolectric.buildActivity(activityClass).setup().get();
        assertTrue(host.settle(10000, new AppHost.Condition() {
            @Override
            public boolean holds() {
                return recycler(activity).getChildCount() > 0;
            }
        }));
        return activity;
    }

    private static RecyclerView recycler(Activity activity) {
        RecyclerView recycler = (RecyclerView) activity.findViewById(R.id.recycler);
        recycler.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        recycler.layout(0, 0, 480, 800);
        return recycler;
    }

    /** Long-press menu of a row, then its "Track info" item, as the window hands it to the activity. */
    private static void pickTrackInfo(Activity activity, int row) {
        ContextMenuBuilder menu = new ContextMenuBuilder(activity);
        recycler(activity).getChildAt(row).createContextMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            if (item.getTitle().toString().equals(activity.getString(R.string.audio_context_menu_track_info))) {
                activity.onContextItemSelected(item);
                return;
            }
        }
        throw new AssertionError("no Track info item");
    }

    private Dialog waitForInfo(final Activity activity) {
        assertTrue(host.settle(10000, new AppHost.Condition() {
            @Override
            public boolean holds() {
                Dialog info = shadowOf(activity).getDialogById(2);
                return info != null && info.isShowing();
            }
        }));
        return shadowOf(activity).getDialogById(2);
    }

    private static String text(Dialog dialog, int id) {
        TextView view = (TextView) dialog.findViewById(id);
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
    }
}
