/*
 * Called by BillingAgent once its client's setup succeeds.
 */
package com.zentetro.vpnsecurity.privacy.billing;

/**
 * Hears once the billing client has connected.
 */
public interface BillingReadyListener {
    void onBillingReady();
}
