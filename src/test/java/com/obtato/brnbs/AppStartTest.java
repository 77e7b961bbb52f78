package com.obtato.brnbs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import stubserver.LocalMediaServer;

/**
 * The app's start under Robolectric: each launcher activity of the manifest is launched as a device would launch
 * it, and what its screen shows is printed (title, track rows, player controls).
 * Run alone with: mvn -q test -Dtest=AppStartTest
 */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    private LocalMediaServer server;
    /** Kept for the whole test: the activities' binder only holds a weak reference to the service. */
    private final AppHost host = new AppHost();
    /** How many rows the screen showed right after its start, before any service ran. */
    private int rowsAtOnce;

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
    public void audio130328ShowsItsTwoAssetTracksAtOnce() {
        Activity activity = launch(Audio130328.class, 0);
        assertEquals(2, rowsAtOnce);
        assertEquals(2, rows(activity).size());
    }

    @Test
    public void audio130341ShowsTheFeedsEpisodes() {
        Activity activity = launch(Audio130341.class, 1);
        assertTrue(rows(activity).size() >= 1);
    }

    @Test
    public void audio184733ShowsTheStreamAndTheRemoteFile() {
        Activity activity = launch(Audio184733.class, 2);
        assertEquals(2, rows(activity).size());
    }

    /** Launches the manifest's launcher activity of the given class, waits for its list and prints its screen. */
    private Activity launch(Class<? extends Activity> activityClass, int launcherIndex) {
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        List<ResolveInfo> launchers = RuntimeEnvironment.getApplication().getPackageManager()
                .queryIntentActivities(launcher, 0);
        assertEquals(3, launchers.size());
        assertTrue(launchers.get(launcherIndex).activityInfo.name.endsWith(activityClass.getSimpleName()));
        host.service(AudioService.class);
        final Activity activity = Robolectric.buildActivity(activityClass,
                new Intent(launcher).setClassName(launcher.getPackage(), launchers.get(launcherIndex).activityInfo.name))
                .setup().get();
        rowsAtOnce = rows(activity).size();
        host.settle(10000, new AppHost.Condition() {
            @Override
            public boolean holds() {
                return !rows(activity).isEmpty();
            }
        });
        CharSequence title = ((AppCompatActivity) activity).getSupportActionBar().getTitle();
        assertEquals(activity.getString(launchers.get(launcherIndex).activityInfo.labelRes), title.toString());
        System.out.println("== " + title);
        for (String row : rows(activity)) {
            System.out.println("  " + row);
        }
        System.out.println("  [" + text(activity, R.id.track_title) + "]  " + text(activity, R.id.time_current)
                + " / " + text(activity, R.id.time_total));
        StringBuilder controls = new StringBuilder();
        for (int id : new int[] {R.id.indicator_shuffle, R.id.prev, R.id.play, R.id.pause, R.id.next, R.id.indicator_repeat}) {
            ImageView control = (ImageView) activity.findViewById(id);
            if (control.getVisibility() == View.VISIBLE) {
                controls.append(" (").append(control.getContentDescription()).append(')');
            }
        }
        System.out.println(" " + controls);
        return activity;
    }

    /** The row texts of the track list as drawn. */
    private static List<String> rows(Activity activity) {
        RecyclerView recycler = AppHost.recycler(activity);
        List<String> rows = new ArrayList<String>();
        for (int i = 0; i < recycler.getChildCount(); i++) {
            View row = recycler.getChildAt(i);
            rows.add(text(row, R.id.row_title) + " | " + text(row, R.id.row_description) + " " + text(row, R.id.row_state));
        }
        return rows;
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }
}
