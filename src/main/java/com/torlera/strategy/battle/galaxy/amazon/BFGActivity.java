package com.torlera.strategy.battle.galaxy.amazon;

import java.io.IOException;

import ads.DefaultAdsConfig;

import app.gameservices.GameCenterService;
import app.gameservices.GameServicesBackend;
import app.lifecycle.FileConfig;

import billing.AmazonBilling;
import billing.BillingCallbacks;

import com.evriren.AmtActivity;

import config.NotificationConfig;

import helpers.NetworkHelper;

import media.MediaConfig;

import notificationsetup.DefaultNotificationConfig;

import services.AdsConfig;
import services.AnalyticsConfig;
import services.NativeFeature;

/**
 * Activity for this build. Most config getters return null, so the base class must accept null
 * configs.
 */
public class BFGActivity extends AmtActivity {
    @Override
    public boolean isEngineReady() {
        // Always false. This makes isGameReady false, and getAdsConfig always returns a
        // DefaultAdsConfig.
        return false;
    }

    @Override
    public MediaConfig getMediaConfig() {
        return null;
    }

    @Override
    public AnalyticsConfig getAnalyticsConfig() {
        return null;
    }

    @Override
    public NativeFeature[] getNativeFeatures() {
        return null;
    }

    @Override
    public NotificationConfig getNotificationConfig() {
        return new DefaultNotificationConfig();
    }

    @Override
    public NetworkHelper getNetworkHelper() {
        return null;
    }

    @Override
    public AdsConfig getAdsConfig() {
        return isEngineReady() ? null : new DefaultAdsConfig();
    }

    @Override
    public FileConfig getFileConfig() {
        return null;
    }

    @Override
    public GameServicesBackend getSocialConfig() {
        return new GameCenterService();
    }

    @Override
    public boolean isGameReady() {
        return isEngineReady();
    }

    @Override
    public void loadNativeLibraries() throws IOException {
        loadNativeLibrary("BFG");
    }

    @Override
    public void startEngineLoop(){
        super.startEngineLoop();
        // The Amazon billing listener is registered only after the base engine loop has started.
        AmazonBilling.registerListener(this);
    }

    @Override
    public BillingCallbacks createLifecycleConfig(BillingCallbacks.LifecycleCallback billingLifecycle) {
        // Only the DEFAULT lifecycle gets Amazon billing. Any other value yields null.
        if(billingLifecycle == BillingCallbacks.LifecycleCallback.DEFAULT)
            return new AmazonBilling();
        return null;
    }
}
