/*
 * Configures the AMTActivity base for an Amazon build. It reports the engine as not running and
 * supplies a default push config, a DefaultAdsConfig as the purchase config and a
 * GameCenterService for platform services. It returns null for the session, input, store and file
 * configs and for the input device list. It also loads the BFG native library and registers Amazon
 * billing after startup.
 */
package com.torlera.strategy.battle.galaxy.amazon;

import java.io.IOException;

import ads.DefaultAdsConfig;

import app.gameservices.GameCenterService;
import app.gameservices.GameServicesBackend;
import app.lifecycle.FileConfig;

import billing.AmazonBilling;
import billing.BillingCallbacks;

import com.evriren.AMTActivity;

import analytics.Analytics;
import analytics.InputConfig;

import notificationsetup.DefaultNotificationConfig;

import purchase.PurchaseConfig;

import push.PushConfig;

import session.SessionConfig;

import store.StoreConfig;

public class BFGActivity extends AMTActivity {
    @Override
    public boolean isEngineRunning() {
        // Always false. This makes canRunEngine false, and getPurchaseConfig always returns a
        // DefaultAdsConfig.
        return false;
    }

    @Override
    public SessionConfig getSessionConfig() {
        return null;
    }

    @Override
    public InputConfig getInputConfig() {
        return null;
    }

    @Override
    public Analytics[] getInputDevices() {
        return null;
    }

    @Override
    public PushConfig getPushConfig() {
        // A new config object is created on every call.
        return new DefaultNotificationConfig();
    }

    @Override
    public StoreConfig getStoreConfig() {
        return null;
    }

    @Override
    public PurchaseConfig getPurchaseConfig() {
        return isEngineRunning() ? null : new DefaultAdsConfig();
    }

    @Override
    public FileConfig getFileConfig() {
        return null;
    }

    @Override
    public GameServicesBackend getPlatformServices() {
        // Each call likewise builds a fresh service object.
        return new GameCenterService();
    }

    @Override
    public boolean canRunEngine() {
        return isEngineRunning();
    }

    @Override
    public void loadNative() throws IOException {
        loadLibrary("BFG");
    }

    @Override
    public void startAMT(){
        super.startAMT();
        // The Amazon billing listener is registered only after the base engine loop has started,
        // on the UI thread, which the Appstore SDK requires.
        runOnUiThread(() -> AmazonBilling.registerListener(this));
    }

    @Override
    public BillingCallbacks createBillingProvider(BillingCallbacks.LifecycleCallback policy) {
        // Only the DEFAULT lifecycle policy gets an AmazonBilling provider; any other policy gets
        // null.
        if(policy == BillingCallbacks.LifecycleCallback.DEFAULT)
            return new AmazonBilling();
        return null;
    }
}
