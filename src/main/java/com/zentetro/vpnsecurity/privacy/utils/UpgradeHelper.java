/*
 * Reads from remote config whether the trial is offered, and logs the dismissal of a purchase
 * dialog with its source.
 */
package com.zentetro.vpnsecurity.privacy.utils;

import android.app.Activity;
import android.content.Context;

import co.allconnected.lib.stat.StatAgent;
import co.allconnected.lib.stat.config.ConfigStore;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

public class UpgradeHelper {

    /**
     * Set by "trial_enabled" in the "iap_config" remote config; offered when the config says nothing.
     */
    public static boolean isTrialEnabled(Context context) {
        JSONObject config = ConfigStore.getJsonObject("iap_config");
        // No config, or no key, gives true; a config of {"trial_enabled": false} turns the trial
        // off.
        return config == null || config.optBoolean("trial_enabled", true);
    }

    public static void onPurchaseDialogDismissed(Activity activity, String source) {
        Map<String, String> params = new HashMap<>();
        params.put("source", source);
        // source tells which page the dialog was dismissed from.
        StatAgent.onEvent(activity, "vip_purchase_dialog_dismiss", params);
    }
}
