/*
 * Drives the server list screen under Robolectric. Each test builds SimpleServersActivity only
 * after the app's server load has ended. It then acts on the screen through list clicks, the
 * refresh menu item and step broadcasts. It checks the returned result, the refresh spinner, the
 * empty view and which banner view is attached. The tests share static state (the VpnAgent
 * instance, the ServerLoader running flag and the vpn.config.file property), so tearDown clears
 * the property and waits for any load a test set off before the next test starts.
 */
package com.zentetro.vpnsecurity.privacy.activity;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import co.allconnected.lib.VpnAgent;
import co.allconnected.lib.ad.admob.AdmobBannerAd;
import co.allconnected.lib.ad.fb.FbNativeAd;
import co.allconnected.lib.model.VpnServer;
import co.allconnected.lib.net.STEP;
import co.allconnected.lib.net.ServerLoader;
import co.allconnected.lib.util.ActionUtils;

import free.usavpn.unblock.proxy.vpn.master.freevpn.R;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SimpleServersActivityTest {
    /**
     * Holds the remote config file written by the banner test; JUnit removes it after each test.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @After
    public void tearDown() throws Exception {
        System.clearProperty("vpn.config.file");
        // A load started during the test could otherwise still be running, and still posting to
        // the main looper, when the next test opens its screen.
        awaitLoad();
    }

    /**
     * Polls the static running flag every 10 ms with no time limit, so it hangs if a load never
     * ends. It then drains the main looper so the callbacks and broadcasts the load posted are
     * delivered before the caller goes on.
     */
    private static void awaitLoad() throws InterruptedException {
        while (ServerLoader.isRunning()) Thread.sleep(10);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Opens the list once the app's server load has ended. */
    private static SimpleServersActivity open() throws InterruptedException {
        awaitLoad();
        SimpleServersActivity activity = Robolectric.buildActivity(SimpleServersActivity.class).setup().get();
        // Delivers what onCreate, onStart and onResume posted, so the list and banner are in place
        // when the test reads them.
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    private static SwipeRefreshLayout spinner(Activity a) {
        return a.findViewById(R.id.swipeRefreshLayout);
    }

    private static void step(Activity a, STEP step) {
        Intent intent = new Intent(ActionUtils.getStepAction(a));
        // A null step sends the action with no step extra, which must leave the spinner as it is.
        if (step != null) intent.putExtra("step", step);
        a.sendBroadcast(intent);
        // Broadcasts reach the receiver through the main looper, so idling here makes each step
        // take effect before the next assertion.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void listsLoadedServersAndReturnsThePickedOne() throws Exception {
        SimpleServersActivity a = open();
        ListView list = a.findViewById(R.id.listView);
        // auto-select, then the four servers of stubs/data/servers.json
        assertEquals(5, list.getAdapter().getCount());
        // Row 0 is auto-select, so position 3 is the third loaded server. Picking it returns that
        // server under vpn_server with RESULT_OK and turns auto-select off.
        list.performItemClick(null, 3, 3);
        VpnServer picked = (VpnServer) shadowOf(a).getResultIntent().getSerializableExtra("vpn_server");
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        assertEquals("DE", picked.flag);
        assertFalse(VpnAgent.getInstance(a).isAutoSelect());

        // On a fresh screen, row 0 finishes with a result intent that carries no server and turns
        // auto-select back on.
        a = open();
        ((ListView) a.findViewById(R.id.listView)).performItemClick(null, 0, 0);
        assertTrue(a.isFinishing());
        assertNull(shadowOf(a).getResultIntent().getSerializableExtra("vpn_server"));
        assertTrue(VpnAgent.getInstance(a).isAutoSelect());
    }

    @Test
    public void stepsStopTheRefreshPerProtocol() throws Exception {
        SimpleServersActivity a = open();
        SwipeRefreshLayout spinner = spinner(a);
        // The admob banner is attached while servers are listed; the last block checks that it
        // goes.
        assertNotNull(a.findViewById(R.id.admobBannerRootView));
        // a refresh asked for while a load runs skips that load's first STEP_FINISH; the loader
        // cannot be held mid-load, so its flag is set for the menu click
        Field running = ServerLoader.class.getDeclaredField("running");
        running.setAccessible(true);
        running.set(null, true);
        try {
            shadowOf(a).clickMenuItem(R.id.action_refresh);
        } finally {
            // Reset in finally because no real load is running to clear the flag. Left set, it
            // would make awaitLoad in tearDown spin forever, and the forced refresh would carry
            // into later loads.
            running.set(null, false);
            ServerLoader.setForceRefresh(false);
        }
        assertTrue(spinner.isRefreshing());
        step(a, null);
        step(a, STEP.STEP_FILTER_SERVER_SUCCESS);
        step(a, STEP.STEP_PING_SERVER_SUCCESS_IPSEC);
        // This first STEP_FINISH is the skipped one; the null, filter and ping steps before it do
        // not stop the refresh either.
        step(a, STEP.STEP_FINISH);
        assertTrue(spinner.isRefreshing());
        step(a, STEP.STEP_FINISH);
        assertFalse(spinner.isRefreshing());

        // With ipsec chosen, only the ipsec ping error stops the refresh; the plain ping error is
        // ignored.
        VpnAgent.getInstance(a).setProtocol("ipsec");
        spinner.setRefreshing(true);
        step(a, STEP.STEP_PING_SERVER_ERROR);
        assertTrue(spinner.isRefreshing());
        step(a, STEP.STEP_PING_SERVER_ERROR_IPSEC);
        assertFalse(spinner.isRefreshing());

        // a reload that comes back empty shows the empty view and removes the banner
        VpnAgent.getInstance(a).setServers(new ArrayList<VpnServer>());
        spinner.setRefreshing(true);
        // An authorization failure also ends the refresh.
        step(a, STEP.STEP_FAIL_TO_AUTHORIZE);
        assertFalse(spinner.isRefreshing());
        assertNull(a.findViewById(R.id.admobBannerRootView));
        assertEquals(View.VISIBLE, a.findViewById(R.id.layoutRefresh).getVisibility());
        // With no servers the screen refuses any banner, even at priority 0.
        assertFalse(a.showBannerAd(new AdmobBannerAd(), 0));
    }

    @Test
    public void aBannerGivesWayOnlyToASmallerPriority() throws Exception {
        File config = tmp.newFile();
        Files.write(config.toPath(), "{\"banner_config\": {\"server\": [\"fb_banner\", \"fb_native\"]}}".getBytes());
        // Set before open so the screen's config read sees a server banner list with fb_banner
        // first and fb_native second.
        System.setProperty("vpn.config.file", config.getPath());
        SimpleServersActivity a = open();
        View list = spinner(a);
        // the agent offered fb_banner at 0, then fb_native at 1, which was refused
        assertNotNull(a.findViewById(R.id.fbBannerRootView));
        assertNull(a.findViewById(R.id.admobRootView));
        // The list is constrained to end above whichever banner root is attached.
        assertEquals(R.id.fbBannerRootView, ((ConstraintLayout.LayoutParams) list.getLayoutParams()).bottomToTop);
        // An equal priority does not replace the banner already shown.
        assertFalse(a.showBannerAd(new AdmobBannerAd(), 0));

        // A priority of -1 is smaller than the 0 held by fb_banner, so this offer is taken. The fb
        // banner root is removed, the admob root is added and the list is anchored above it.
        assertTrue(a.showBannerAd(new FbNativeAd(a), -1));
        assertNull(a.findViewById(R.id.fbBannerRootView));
        assertNotNull(a.findViewById(R.id.admobRootView));
        assertEquals(R.id.admobRootView, ((ConstraintLayout.LayoutParams) list.getLayoutParams()).bottomToTop);
    }
}
