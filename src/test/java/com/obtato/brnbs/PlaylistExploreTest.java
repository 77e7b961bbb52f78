package com.obtato.brnbs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import stubserver.LocalMediaServer;

@RunWith(RobolectricTestRunner.class)
public class PlaylistExploreTest {
    @Test
    public void explore() throws Exception {
        LocalMediaServer server = new LocalMediaServer().start();
        try {
            AppHost host = new AppHost();
            host.service(AudioService.class);
            final Activity activity = Robolectric.buildActivity(Audio130341.class).setup().get();
            boolean ok = host.settle(10000, new AppHost.Condition() {
                public boolean holds() {
                    return count(activity) == 2;
                }
            });
            System.out.println("EXPLORE ok=" + ok + " status=" + Audio130341_PlaylistManager.getStatus(activity));
            dump(activity.getWindow().getDecorView(), "");
            System.out.println("EXPLORE optionsMenu=" + shadowOf(activity).getOptionsMenu());
        } finally {
            server.stop();
        }
    }

    static int count(Activity a) {
        RecyclerView r = (RecyclerView) a.findViewById(R.id.recycler);
        return r.getAdapter() == null ? -1 : r.getAdapter().getItemCount();
    }

    static void dump(View v, String indent) {
        System.out.println("EXPLORE " + indent + v.getClass().getName() + " id=" + v.getId());
        if (v instanceof android.support.v7.widget.Toolbar) {
            Menu m = ((android.support.v7.widget.Toolbar) v).getMenu();
            for (int i = 0; i < m.size(); i++) {
                System.out.println("EXPLORE menu " + m.getItem(i).getTitle() + " expanded=" + m.getItem(i).isActionViewExpanded() + " sub=" + m.getItem(i).hasSubMenu());
            }
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                dump(((ViewGroup) v).getChildAt(i), indent + "  ");
            }
        }
    }
}
