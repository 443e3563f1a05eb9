/*
 * Lists the free VPN servers and returns the one the user picks through setResult. A refresh can
 * start from a swipe, the menu item, the empty view, or a deep link carrying action=refresh.
 * Loader progress arrives as STEP broadcasts. StepReceiver stops the spinner and reloads the
 * adapter once a final step for the current protocol arrives. The refreshing state of
 * refreshLayout is shared between the parts: it guards new refreshes, and the receiver only acts
 * while it is on. As a BannerAdHost, the activity places at most one banner at the bottom and
 * anchors the list above it. removeBannerAds undoes that when the list becomes empty or attaching
 * the banner fails.
 */
package com.zentetro.vpnsecurity.privacy.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import co.allconnected.lib.VpnAgent;
import co.allconnected.lib.ad.BannerAdAgent;
import co.allconnected.lib.ad.BannerAdHost;
import co.allconnected.lib.ad.admob.AdmobBannerAd;
import co.allconnected.lib.ad.base.BaseAd;
import co.allconnected.lib.ad.fb.FbBannerAd;
import co.allconnected.lib.ad.fb.FbNativeAd;
import co.allconnected.lib.model.ServerType;
import co.allconnected.lib.model.VpnServer;
import co.allconnected.lib.net.STEP;
import co.allconnected.lib.net.ServerLoader;
import co.allconnected.lib.stat.StatAgent;
import co.allconnected.lib.util.ActionUtils;

import com.crashlytics.android.Crashlytics;
import com.zentetro.vpnsecurity.privacy.adapter.ServerListAdapter;
import com.zentetro.vpnsecurity.privacy.utils.AppUtils;
import com.zentetro.vpnsecurity.privacy.utils.ToastUtils;

import free.usavpn.unblock.proxy.vpn.master.freevpn.R;

import java.util.HashMap;
import java.util.Map;

public class SimpleServersActivity extends BaseActivity implements BannerAdHost {

    private Context context;
    private VpnAgent vpnAgent;
    /**
     * True when a refresh was asked for while the loader was already running; the receiver then
     * skips one STEP_FINISH before it accepts a later one.
     */
    private boolean loaderWasRunning = false;
    private BannerAdAgent bannerAdAgent;
    private StepReceiver stepReceiver;
    private SwipeRefreshLayout refreshLayout;
    private ServerListAdapter serverAdapter;

    /**
     * Handles a launch intent whose data has action=refresh. It does nothing while a refresh is
     * already showing, so a load that is running is not restarted.
     */
    private void handleRefreshIntent() {
        if (getIntent() == null || refreshLayout.isRefreshing()) {
            return;
        }

        Uri data = getIntent().getData();
        // The match ignores case, and a missing query parameter gives null, which does not match.
        if (data != null && "refresh".equalsIgnoreCase(data.getQueryParameter("action"))) {
            refreshServers();
        }
    }

    private void refreshServers() {
        // When the loader is already running, the running load is forced to refresh.
        loaderWasRunning = ServerLoader.isRunning();
        if (loaderWasRunning) {
            ServerLoader.setForceRefresh(true);
        }

        // The spinner must be on before loading starts, because isRefreshStep ignores every step
        // while the spinner is off.
        refreshLayout.setRefreshing(true);
        vpnAgent.loadServers(true);
    }

    /**
     * Destroys the ad agent, then removes whichever of the three banner root views are present.
     * The list is reset to full size only if one of them was actually removed.
     */
    private void removeBannerAds() {
        if (bannerAdAgent != null) {
            boolean hasBanner = false;
            bannerAdAgent.destroy();

            ConstraintLayout rootView = findViewById(R.id.container);
            if (rootView != null) {
                View bannerView = rootView.findViewById(R.id.fbBannerRootView);
                if (bannerView != null) {
                    rootView.removeView(bannerView);
                    hasBanner = true;
                }

                bannerView = rootView.findViewById(R.id.admobBannerRootView);
                if (bannerView != null) {
                    rootView.removeView(bannerView);
                    hasBanner = true;
                }

                bannerView = rootView.findViewById(R.id.admobRootView);
                if (bannerView != null) {
                    rootView.removeView(bannerView);
                    hasBanner = true;
                }

                if (hasBanner) {
                    // The new params drop the bottom anchor that setListTopAnchor set, so the list
                    // fills the container again.
                    ConstraintLayout.LayoutParams params = new ConstraintLayout.LayoutParams(ConstraintLayout.LayoutParams.MATCH_PARENT, ConstraintLayout.LayoutParams.MATCH_PARENT);
                    refreshLayout.setLayoutParams(params);
                }
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = this;
        vpnAgent = VpnAgent.getInstance(context);

        setContentView(R.layout.activity_simple_servers);

        stepReceiver = new StepReceiver();
        // Registered here and unregistered in onDestroy; both calls are tied to this activity's
        // lifetime.
        registerReceiver(stepReceiver, new IntentFilter(ActionUtils.getStepAction(context)));

        refreshLayout = findViewById(R.id.swipeRefreshLayout);
        ListView serverList = findViewById(R.id.listView);
        // Inflated without a parent and added as an extra content view on top of the layout;
        // setEmptyView then shows it only while the adapter is empty.
        View emptyView = getLayoutInflater().inflate(R.layout.layout_server_empty, null);

        emptyView.findViewById(R.id.layoutRefresh).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                refreshServers();
            }
        });

        addContentView(emptyView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        serverList.setEmptyView(emptyView);

        // The adapter holds only FREE servers.
        serverAdapter = new ServerListAdapter(context, ServerType.FREE);
        serverList.setAdapter(serverAdapter);

        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                refreshServers();
            }
        });

        serverList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                VpnServer server = (VpnServer) serverAdapter.getItem(position);
                // A server of type 2 turns on auto-select and returns RESULT_OK with no vpn_server
                // extra.
                if (server.type == 2) {
                    vpnAgent.setAutoSelect(true);

                    Intent data = new Intent();
                    setResult(RESULT_OK, data);

                    finish();
                    return;
                }

                // a negative delay asks the user to refresh first
                if (server.delay < 0) {
                    ToastUtils.showToast(context, R.string.network_notify_refresh);
                    return;
                }

                Map<String, String> params = new HashMap<>();
                params.put("is_free", "1");
                params.put("server_country", server.flag);
                StatAgent.onEvent(context, "server_list_click", params);

                // A server with an empty host is ignored: no result, and the screen stays open.
                if (!TextUtils.isEmpty(server.host)) {
                    // When the agent is already connected to a server in the same area and needs
                    // no reconnect, nothing happens and the screen stays open. Every other case
                    // returns a server.
                    if (!(vpnAgent.isConnected() && vpnAgent.getConnectedServer() != null
                            && server.isSameArea(vpnAgent.getConnectedServer()) && !vpnAgent.needsReconnect())) {
                        vpnAgent.setAutoSelect(false);

                        Intent data = new Intent();
                        // Reached for the same area only when needsReconnect is true. It returns
                        // the best server for the current connection, or falls through to the
                        // tapped server if findBestServer gives null.
                        if (vpnAgent.isConnected() && vpnAgent.getConnectedServer() != null
                                && server.isSameArea(vpnAgent.getConnectedServer())) {
                            VpnServer connectedServer = vpnAgent.findBestServer(vpnAgent.getConnectedServer());
                            if (connectedServer != null) {
                                data.putExtra("vpn_server", connectedServer);
                                setResult(RESULT_OK, data);
                                finish();
                                return;
                            }
                        }

                        // A delay of exactly 10000 returns findBestServer(server) in place of the
                        // tapped entry. Any other non-negative delay, such as 120, returns the
                        // tapped server itself.
                        data.putExtra("vpn_server", server.delay == 10000 ? vpnAgent.findBestServer(server) : server);
                        setResult(RESULT_OK, data);
                        finish();
                    }
                }
            }
        });

        // When the screen opens during a load, the spinner turns on only for steps that a later
        // broadcast will end. These are steps up to FILTER_SERVER_SUCCESS, or the ping step of the
        // current protocol, matching the rules in isRefreshStep.
        if (ServerLoader.isRunning()) {
            STEP step = ServerLoader.getCurrentStep();
            if (step.mStepNum <= STEP.STEP_FILTER_SERVER_SUCCESS.mStepNum) {
                refreshLayout.setRefreshing(true);
            } else if (TextUtils.equals(vpnAgent.getProtocol(), "ov")) {
                if (step.mStepNum == STEP.STEP_PING_SERVER.mStepNum) {
                    refreshLayout.setRefreshing(true);
                }
            } else if (TextUtils.equals(vpnAgent.getProtocol(), "ipsec")) {
                if (step.mStepNum == STEP.STEP_PING_SERVER_IPSEC.mStepNum) {
                    refreshLayout.setRefreshing(true);
                }
            }
        }

        // Runs after the spinner check, so a deep link that arrives while a load is already shown
        // does not start a second refresh.
        handleRefreshIntent();

        AppUtils.logEvent(context, "server_free_list_show");

        // The agent gets this activity as its host and calls back into showBannerAd.
        if (bannerAdAgent == null) {
            bannerAdAgent = new BannerAdAgent(this);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_refresh_server, menu);
        return true;
    }

    @Override
    protected void onDestroy() {
        // Unregistered before super.onDestroy, as a pair with the registration in onCreate.
        unregisterReceiver(stepReceiver);
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        if (menuItem.getItemId() == R.id.action_refresh) {
            // A tap during a refresh is swallowed, but the item still counts as handled.
            if (!refreshLayout.isRefreshing()) {
                refreshServers();
            }
            return true;
        }
        return super.onOptionsItemSelected(menuItem);
    }

    /**
     * Pins the list from the parent top down to the given view. Nothing changes if
     * R.id.server_ad_view is absent.
     */
    private void setListTopAnchor(int viewId) {
        ConstraintLayout layout = findViewById(R.id.server_ad_view);
        if (layout == null) {
            return;
        }

        // MATCH_CONSTRAINT gives the list zero height of its own, so its size comes only from the
        // top and bottom constraints that follow.
        ConstraintLayout.LayoutParams params = new ConstraintLayout.LayoutParams(ConstraintLayout.LayoutParams.MATCH_PARENT, ConstraintLayout.LayoutParams.MATCH_CONSTRAINT);
        params.topToTop = ConstraintSet.PARENT_ID;
        params.bottomToTop = viewId;
        refreshLayout.setLayoutParams(params);
    }

    @Override
    public boolean showBannerAd(BaseAd adData, int priority) {
        if (serverAdapter.isEmpty()) {
            return false;
        }

        ConstraintLayout parentView = findViewById(R.id.container);
        if (parentView == null) {
            return false;
        }

        // a banner already shown is only replaced by one with a smaller priority value
        View oldBannerView = parentView.findViewById(R.id.fbBannerRootView);
        if (oldBannerView != null) {
            Object tag = oldBannerView.getTag();
            if (tag instanceof Integer && (int) tag > priority) {
                parentView.removeView(oldBannerView);
            } else {
                return false;
            }
        }
        oldBannerView = parentView.findViewById(R.id.admobBannerRootView);
        if (oldBannerView != null) {
            Object tag = oldBannerView.getTag();
            if (tag instanceof Integer && (int) tag > priority) {
                parentView.removeView(oldBannerView);
            } else {
                return false;
            }
        }
        oldBannerView = parentView.findViewById(R.id.admobRootView);
        if (oldBannerView != null) {
            Object tag = oldBannerView.getTag();
            if (tag instanceof Integer && (int) tag > priority) {
                parentView.removeView(oldBannerView);
            } else {
                return false;
            }
        }

        // The native ad is centred horizontally and pinned to the bottom.
        if (adData instanceof FbNativeAd) {
            FbNativeAd nativeAd = (FbNativeAd) adData;
            ConstraintLayout.LayoutParams params = new ConstraintLayout.LayoutParams(ConstraintLayout.LayoutParams.WRAP_CONTENT, ConstraintLayout.LayoutParams.WRAP_CONTENT);
            params.leftToLeft = ConstraintSet.PARENT_ID;
            params.rightToRight = ConstraintSet.PARENT_ID;
            params.startToStart = ConstraintSet.PARENT_ID;
            params.endToEnd = ConstraintSet.PARENT_ID;
            params.bottomToBottom = ConstraintSet.PARENT_ID;
            // The native ad view is added directly with the centred layout params, then tagged
            // with its priority so a later call can compare against it.
            ViewGroup bannerView = nativeAd.getNativeAdView();
            parentView.addView(bannerView, params);
            bannerView.setTag(priority);
            // The list's bottom is tied to this view's id, so the list ends where the ad starts.
            setListTopAnchor(bannerView.getId());
            return true;
        } else if (adData instanceof FbBannerAd) {
            FbBannerAd fbBannerAd = (FbBannerAd) adData;
            ConstraintLayout.LayoutParams params = new ConstraintLayout.LayoutParams(ConstraintLayout.LayoutParams.MATCH_PARENT, ConstraintLayout.LayoutParams.WRAP_CONTENT);
            params.bottomToBottom = ConstraintSet.PARENT_ID;
            // attachTo adds the inflated banner layout to parentView with these params; getAdView
            // then supplies the view that is tagged and used as the anchor.
            fbBannerAd.attachTo(parentView, R.layout.layout_fb_banner_ad, params);
            View bannerView = fbBannerAd.getAdView();
            bannerView.setTag(priority);
            setListTopAnchor(bannerView.getId());
            return true;
        } else if (adData instanceof AdmobBannerAd) {
            AdmobBannerAd admobBannerAd = (AdmobBannerAd) adData;
            ConstraintLayout.LayoutParams params = new ConstraintLayout.LayoutParams(ConstraintLayout.LayoutParams.MATCH_PARENT, ConstraintLayout.LayoutParams.WRAP_CONTENT);
            params.bottomToBottom = ConstraintSet.PARENT_ID;

            // Any throwable while attaching is logged to Crashlytics. removeBannerAds then
            // destroys the agent and restores the full-size list, and the method returns false.
            try {
                admobBannerAd.attachTo(parentView, R.layout.layout_admob_banner_ad, params);
                View bannerView = admobBannerAd.getAdView();
                bannerView.setTag(priority);
                setListTopAnchor(bannerView.getId());
                return true;
            } catch (Throwable throwable){
                Crashlytics.logException(throwable);
                removeBannerAds();
            }
        }
        // Ad types other than the three handled above are never shown.
        return false;
    }

    @Override
    public boolean isAdEnabled(String placement) {
        // Every placement is allowed on this screen.
        return true;
    }

    @Override
    public void onAdClosed() {

    }

    @Override
    public String getPlacement() {
        return "server";
    }


    private class StepReceiver extends BroadcastReceiver {
        /**
         * A step ends the refresh only while the spinner is on. STEP_FINISH and
         * STEP_FAIL_TO_AUTHORIZE end it for any protocol. Otherwise only the protocol's ping
         * results count: for "ov", STEP_PING_SERVER_ERROR returns true, while
         * STEP_FILTER_SERVER_SUCCESS returns false.
         */
        public boolean isRefreshStep(STEP step) {
            if (!refreshLayout.isRefreshing()) {
                return false;
            }

            // These comparisons are safe with a null step; the null check below guards the
            // mStepNum reads.
            if (step == STEP.STEP_FINISH || step == STEP.STEP_FAIL_TO_AUTHORIZE) {
                // when the flag was set at refresh, one STEP_FINISH is skipped
                if (step == STEP.STEP_FINISH && loaderWasRunning) {
                    loaderWasRunning = false;
                    return false;
                }
                return true;
            }

            if (step == null || step.mStepNum <= STEP.STEP_FILTER_SERVER_SUCCESS.mStepNum)
                return false;

            if (TextUtils.equals(vpnAgent.getProtocol(), "ov")) {
                int stepNum = step.mStepNum;
                return stepNum == STEP.STEP_PING_SERVER_SUCCESS.mStepNum
                    || stepNum == STEP.STEP_PING_SERVER_CANCEL.mStepNum
                    || stepNum == STEP.STEP_PING_SERVER_ERROR.mStepNum;
            } else if (TextUtils.equals(vpnAgent.getProtocol(), "ipsec")) {
                return step.mStepNum == STEP.STEP_PING_SERVER_SUCCESS_IPSEC.mStepNum
                    || step.mStepNum == STEP.STEP_PING_SERVER_ERROR_IPSEC.mStepNum;
            }
            // Under any other protocol, ping steps never end the refresh.
            return false;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            // The extra may be missing, which gives a null step; isRefreshStep returns false for
            // it unless an earlier check already matched.
            STEP step = (STEP) intent.getSerializableExtra("step");
            if (isRefreshStep(step)) {
                refreshLayout.setRefreshing(false);
                // After the reload, an empty list drops any banner, and showBannerAd also refuses
                // new banners while the list is empty.
                serverAdapter.reload();
                if (serverAdapter.isEmpty()) {
                    removeBannerAds();
                }
            }
        }
    }
}
