/*
 * Checks, under Robolectric, how store links are opened, which analytics lines a screen logs, how
 * banner ads hide their container, and when an interstitial runs its pending action. Store tests
 * register an activity for one exact VIEW URI with installAppFor and read back the started intent
 * with startedUri; any unregistered URI fails to start, so the toast path can be reached.
 * Analytics lines are read from the log tag "Analytics" and counted by prefix. The MarketLinks
 * flags are static and shared by all tests, so resetStore puts them back after each test.
 */
package com.obtato.brnbs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.view.View;
import android.widget.LinearLayout;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

/**
 * Store links (Market129905, Market96587 through MarketLinks), analytics (through the analytics
 * stand-in's log), banner ads (AdHelper) and interstitial timing (InterstitialHelperBase).
 */
@RunWith(RobolectricTestRunner.class)
public class StoreAdsAnalyticsTest {

    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Starting an intent no app takes throws, as on a device.
        shadowOf(app).checkActivities(true);
    }

    /**
     * MarketLinks.amazonStore and customStoreUrl are static, so a value set by one test would
     * change which link later tests open; resetting after every test gives each test the default
     * store.
     */
    @After
    public void resetStore() {
        MarketLinks.amazonStore = false;
        MarketLinks.customStoreUrl = null;
    }

    /**
     * Makes exactly this ACTION_VIEW URI resolvable. Any other link stays unresolved, and because
     * checkActivities is on, starting it fails as it would on a device.
     */
    private void installAppFor(String uri) {
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = "store.app";
        info.activityInfo.name = "store.app.Main";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(uri)), info);
    }

    /**
     * Takes the next started intent from the shadow's queue, so each call consumes one. It also
     * checks FLAG_ACTIVITY_NEW_TASK, which Android requires when an activity is started from an
     * application Context rather than from an activity. If nothing was started, the intent is null
     * and getAction throws.
     */
    private String startedUri() {
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertTrue((intent.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        return intent.getDataString();
    }

    @Test
    public void googleStoreOpensTheMarketLink() {
        installAppFor("market://details?id=com.obtato.brnbs");
        new Market129905().runIntent(app);
        assertEquals("market://details?id=com.obtato.brnbs", startedUri());
    }

    @Test
    public void googleStoreFallsBackToTheWebStoreWhenNoAppTakesMarketLinks() {
        installAppFor("http://play.google.com/store/search?q=com.obtato.brnbs");
        new Market96587().runIntent(app);
        assertEquals("http://play.google.com/store/search?q=com.obtato.brnbs", startedUri());
    }

    @Test
    public void noAppForEitherLinkShowsTheToast() {
        // No link is registered, so both links fail: nothing is queued and the latest toast
        // carries unable_to_open_market_link.
        new Market129905().runIntent(app);
        assertNull(shadowOf(app).getNextStartedActivity());
        assertEquals(app.getString(R.string.unable_to_open_market_link), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void amazonStoreOpensTheAmazonAppLink() {
        MarketLinks.amazonStore = true;
        installAppFor("amzn://apps/android?p=com.obtato.brnbs");
        new Market129905().runIntent(app);
        assertEquals("amzn://apps/android?p=com.obtato.brnbs", startedUri());
    }

    @Test
    public void amazonStoreWithoutAnAppIdOnlyShowsTheToast() {
        // No link is registered here either; with amazonStore set, Market96587 is expected to
        // start nothing and to show only the toast.
        MarketLinks.amazonStore = true;
        new Market96587().runIntent(app);
        assertNull(shadowOf(app).getNextStartedActivity());
        assertEquals(app.getString(R.string.unable_to_open_market_link), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void customStoreOpensItsOwnUrl() {
        MarketLinks.customStoreUrl = "http://localhost/store/";
        installAppFor("http://localhost/store/details?id=com.obtato.brnbs");
        new Market129905().runIntent(app);
        assertEquals("http://localhost/store/details?id=com.obtato.brnbs", startedUri());
    }

    /**
     * Returns the message of every "Analytics" log entry in log order. Each call returns
     * everything logged so far in the test, not only lines added since the last call.
     */
    private static List<String> analyticsLog() {
        List<String> lines = new ArrayList<String>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Analytics")) {
            lines.add(item.msg);
        }
        return lines;
    }

    /**
     * Matches by prefix, so "event page_view" also counts a page view line that carries its
     * parameters after the prefix.
     */
    private static int count(List<String> lines, String prefix) {
        int count = 0;
        for (String line : lines) {
            if (line.startsWith(prefix)) {
                count++;
            }
        }
        return count;
    }

    /** Keeps the audio service the screens bind to. */
    private final AppHost host = new AppHost();

    /**
     * The audio service is registered with the host before setup, because the screen binds to it
     * while being created. setup() then takes the activity through create, start and resume.
     */
    private ActivityController<Audio130328> startScreen() {
        host.service(AudioService.class);
        return Robolectric.buildActivity(Audio130328.class).setup();
    }

    @Test
    public void screenStartRecordsAPageViewAndItsStopEndsTheSession() {
        ActivityController<Audio130328> screen = startScreen();
        List<String> lines = analyticsLog();
        assertEquals(1, count(lines, "event page_view"));
        // The page view is expected to be the last analytics line after setup, and its parameters
        // are checked as substrings.
        String pageView = lines.get(lines.size() - 1);
        assertTrue(pageView, pageView.contains("package_name=com.obtato.brnbs"));
        assertTrue(pageView, pageView.contains("activity_type=Audio"));
        assertEquals(0, count(lines, "session end"));

        // Pausing alone is not checked; after pause and stop exactly one "session end" line must
        // exist.
        screen.pause().stop();
        assertEquals(1, count(analyticsLog(), "session end"));
    }

    @Test
    public void appLaunchIsRecordedOncePerLaunch() throws Exception {
        // A new process: no screen has started yet.
        Field reported = AndromoActivity.class.getDeclaredField("sAppLaunchReported");
        // setBoolean on a null target works only because the field is static; it may still be set
        // from an earlier test in the same JVM.
        reported.setAccessible(true);
        reported.setBoolean(null, false);

        // Two starts in one process produce two page views, but the flag stays set after the first
        // launch, so app_launch is logged once.
        startScreen().pause().stop();
        startScreen();
        List<String> lines = analyticsLog();
        assertEquals(1, count(lines, "event app_launch"));
        assertEquals(2, count(lines, "event page_view"));
    }

    @Test
    public void loadAdsHidesTheContainerWhenNoPolicyShowsAnAd() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        LinearLayout container = new LinearLayout(activity);
        // Calling refresh and onInterstitialDone after loading must not bring the container back
        // or log a banner, and a later call with a null container must not throw.
        AdHelper.loadAds(activity, container);
        AdHelper.refresh();
        AdHelper.onInterstitialDone();
        // A layout without an ad container passes null.
        AdHelper.loadAds(activity, null);

        assertEquals(View.GONE, container.getVisibility());
        assertEquals(0, count(analyticsLog(), "event banner_ad"));
    }

    /**
     * An interstitial whose state and show result the test sets; it records the order of events.
     */
    private static class TestInterstitial extends InterstitialHelperBase {
        /**
         * "ad" is added when showAd runs and "action" when the pending Runnable runs, so the
         * list's toString, e.g. "[ad, action]", shows their order.
         */
        final List<String> events = new ArrayList<String>();
        private final int state;
        private final boolean shows;

        TestInterstitial(int state, boolean shows) {
            this.state = state;
            this.shows = shows;
        }

        @Override
        protected int getState() {
            return state;
        }

        /**
         * canShow and isLoaded always return true, so every show() reaches showAd, and load() has
         * nothing to do.
         */
        @Override
        protected boolean canShow(Activity activity) {
            return true;
        }

        @Override
        protected void load() {
        }

        @Override
        protected boolean isLoaded() {
            return true;
        }

        /**
         * Returning false reports a failed show to the base class.
         */
        @Override
        protected boolean showAd(Activity activity) {
            events.add("ad");
            return shows;
        }

        /**
         * Passes a null activity, which works only because this subclass's canShow and showAd
         * ignore it. Returns this so a test can chain show() with reading events.
         */
        TestInterstitial show() {
            show(null, new Runnable() {
                @Override
                public void run() {
                    events.add("action");
                }
            });
            return this;
        }
    }

    @Test
    public void showRunsThePendingActionBeforeOrAfterTheAdAsTheStateSays() {
        // BEFORE_SHOW runs the action first; AFTER_SHOW runs it after the ad has shown.
        assertEquals("[action, ad]", new TestInterstitial(InterstitialState.BEFORE_SHOW, true).show().events.toString());
        assertEquals("[ad, action]", new TestInterstitial(InterstitialState.AFTER_SHOW, true).show().events.toString());
        // A failed show runs the action at once.
        assertEquals("[ad, action]", new TestInterstitial(InterstitialState.ON_CANCEL, false).show().events.toString());
    }

    @Test
    public void cancelOnlyStatesWaitForTheCancel() {
        // With ON_CANCEL, onFinished must not run the action, and only the later onCancelled does.
        TestInterstitial interstitial = new TestInterstitial(InterstitialState.ON_CANCEL, true).show();
        interstitial.onFinished();
        assertEquals("[ad]", interstitial.events.toString());
        interstitial.onCancelled();
        assertEquals("[ad, action]", interstitial.events.toString());
    }

    @Test
    public void cancelOrFinishStateRunsTheActionOnceOnFinish() {
        // With ON_CANCEL_OR_FINISH, onFinished runs the action and the later onCancelled must not
        // run it again, so it appears once.
        TestInterstitial interstitial = new TestInterstitial(InterstitialState.ON_CANCEL_OR_FINISH, true).show();
        assertEquals("[ad]", interstitial.events.toString());
        interstitial.onFinished();
        interstitial.onCancelled();
        assertEquals("[ad, action]", interstitial.events.toString());
    }
}
