/*
 * Walks the app's entry flow under Robolectric. The splash screen hands over to VpnMainActivity,
 * and the main screen opens the server list for a result and connects to what comes back. The main
 * screen also shows the VIP guide on first start and opens the flash sale and the layout test from
 * remote config. Every test waits for the app's server load to end before building the main
 * screen, since connecting and picking need the loaded servers. tearDown waits again and clears
 * UserStore.user so no load or user carries into the next test.
 */
package com.zentetro.vpnsecurity.privacy.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import co.allconnected.lib.VpnAgent;
import co.allconnected.lib.model.ServerType;
import co.allconnected.lib.model.VpnServer;
import co.allconnected.lib.net.ServerLoader;
import co.allconnected.lib.utils.UserStore;

import com.zentetro.vpnsecurity.privacy.activity.iap.FlashSalesActivity;
import com.zentetro.vpnsecurity.privacy.activity.iap.IapLayoutTestActivity;
import com.zentetro.vpnsecurity.privacy.activity.iap.VipGuideActivity;
import com.zentetro.vpnsecurity.privacy.application.AppContext;
import com.zentetro.vpnsecurity.privacy.utils.ActivityHelper;
import com.zentetro.vpnsecurity.privacy.utils.PrefUtils;

import free.usavpn.unblock.proxy.vpn.master.freevpn.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class VpnMainActivityTest {

    /**
     * Polls the static running flag every 10 ms with no time limit, then drains the main looper so
     * results the load posted are applied.
     */
    private static void waitForLoad() throws InterruptedException {
        while (ServerLoader.isRunning()) {
            Thread.sleep(10);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String started(Activity activity) {
        // Pops the next started intent; it throws NullPointerException when nothing was started,
        // so it is used only where a start is expected.
        return shadowOf(activity).getNextStartedActivity().getComponent().getClassName();
    }

    @After
    public void tearDown() throws InterruptedException {
        waitForLoad();
        UserStore.user = null;
    }

    @Test
    public void splashOpensMainScreenOnceAppHasLoaded() throws Exception {
        AppContext app = (AppContext) RuntimeEnvironment.getApplication();
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        waitForLoad();
        assertFalse(app.isLoading());
        // The load has ended and due tasks have run, yet the splash has started nothing, so the
        // hand-over is delayed.
        assertNull(shadowOf(splash).getNextStartedActivity());

        // Moving the looper clock two seconds runs the delayed start, so the delay is above zero
        // and at most two seconds.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(VpnMainActivity.class.getName(), started(splash));
        assertTrue(splash.isFinishing());
    }

    @Test
    public void backWhileSplashShowsOpensMainScreenAtOnce() throws Exception {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        waitForLoad();
        // Back skips the delay and opens the main screen at once.
        splash.onBackPressed();
        assertEquals(VpnMainActivity.class.getName(), started(splash));
        assertTrue(splash.isFinishing());
    }

    @Test
    public void mainScreenConnectsThroughServerPickedFromList() throws Exception {
        waitForLoad();
        VpnMainActivity main = Robolectric.buildActivity(VpnMainActivity.class).setup().get();
        VpnAgent agent = VpnAgent.getInstance(main);
        main.findViewById(R.id.buttonServers).performClick();
        // The request intent is kept so the results below are delivered as answers to it.
        Intent request = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(SimpleServersActivity.class.getName(), request.getComponent().getClassName());

        VpnServer picked = agent.getServers(ServerType.FREE).get(2);
        // The result uses the same vpn_server extra the list screen returns. The main screen
        // connects to that server, and the status text names its flag.
        shadowOf(main).receiveResult(request, Activity.RESULT_OK, new Intent().putExtra("vpn_server", picked));
        assertEquals(picked.host, agent.getConnectedServer().host);
        assertEquals(main.getString(R.string.main_status_connected, picked.flag),
                ((TextView) main.findViewById(R.id.textViewStatus)).getText().toString());

        // auto-select returns no server: the one with the smallest delay is taken
        shadowOf(main).receiveResult(request, Activity.RESULT_OK, new Intent());
        // The connected server is the one findBestServer picks with a null argument.
        assertEquals(agent.findBestServer(null), agent.getConnectedServer());
    }

    @Test
    public void mainScreenShowsGuideOnceAndConnectsOnStartWhenSet() throws Exception {
        waitForLoad();
        // Stored before the screen is built so onCreate finds it and connects at once.
        ActivityHelper.setConnectOnStart(RuntimeEnvironment.getApplication(), true);
        VpnMainActivity main = Robolectric.buildActivity(VpnMainActivity.class).setup().get();
        assertTrue(VpnAgent.getInstance(main).isConnected());
        // On a first run, the guide is the first thing the main screen starts.
        assertEquals(VipGuideActivity.class.getName(), started(main));

        // Opening the guide marks it shown, so a second main screen starts nothing.
        Robolectric.buildActivity(VipGuideActivity.class).setup();
        VpnMainActivity second = Robolectric.buildActivity(VpnMainActivity.class).setup().get();
        assertNull(shadowOf(second).getNextStartedActivity());
    }

    @Test
    public void mainScreenOpensFlashSaleAndLayoutTestFromRemoteConfig() throws Exception {
        File config = File.createTempFile("config", ".json");
        // The config gives the layout test mode and a complete flash sale offer.
        Files.write(config.toPath(), ("{\"iap_layout_test\": {\"mode\": \"test_1\"}, \"flash_sales\": {\"title\": \"t\","
                + " \"description\": \"d\", \"product_id\": \"sub_1_month\", \"action_text\": \"a\", \"dismiss_text\": \"x\", \"announcement\": \"n\"}}").getBytes());
        System.setProperty("vpn.config.file", config.getPath());
        try {
            waitForLoad();
            // The guide is marked shown and no longer pending, so it does not take the first
            // start; that leaves the flash sale as the next started activity.
            PrefUtils.setVipGuideShown(RuntimeEnvironment.getApplication());
            ((AppContext) RuntimeEnvironment.getApplication()).setVipGuidePending(false);
            VpnMainActivity main = Robolectric.buildActivity(VpnMainActivity.class).setup().get();
            Intent flashSale = shadowOf(main).getNextStartedActivity();
            assertEquals(FlashSalesActivity.class.getName(), flashSale.getComponent().getClassName());
            // The offer's fields travel as extras; product_id comes straight from the config.
            assertEquals("sub_1_month", flashSale.getStringExtra("product_id"));

            main.findViewById(R.id.buttonPremium).performClick();
            Intent premium = shadowOf(main).getNextStartedActivity();
            assertEquals(IapLayoutTestActivity.class.getName(), premium.getComponent().getClassName());
            // The premium button opens the layout test screen with the mode read from the config.
            assertEquals("test_1", premium.getStringExtra("mode"));
        } finally {
            // Cleared even when an assertion fails, so later tests read no remote config.
            System.clearProperty("vpn.config.file");
        }
    }
}
