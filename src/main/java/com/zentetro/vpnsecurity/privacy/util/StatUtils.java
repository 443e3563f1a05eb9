/*
 * Passes an event and its parameter map unchanged to StatAgent.onEvent.
 */
package com.zentetro.vpnsecurity.privacy.util;

import android.content.Context;

import co.allconnected.lib.stat.StatAgent;

import java.util.Map;

public class StatUtils {

    public static void logEvent(Context context, String event, Map<String, String> params) {
        StatAgent.onEvent(context, event, params);
    }
}
