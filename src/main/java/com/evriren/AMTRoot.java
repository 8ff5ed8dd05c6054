package com.evriren;

import android.content.res.AssetManager;
import android.os.StatFs;

/**
 * JNI bridge to the game engine in libBFG.so, which AMTActivity.loadNativeCode loads before the
 * first native call. Every native runs on the render thread unless its caller says otherwise.
 */
public class AMTRoot {

    public AMTRoot(AMTActivity activity) {
    }

    public void onDestroy(AMTActivity activity) {
    }

    /**
     * Free bytes on the file system holding path; 0 when it can't be read.
     */
    public static long getAvailableStorageSpace(String path) {
        try {
            return new StatFs(path).getAvailableBytes();
        } catch (Exception ex) {
            return 0;
        }
    }

    public static native boolean init(AssetManager assets, String filesDir, String documentsDir, String cacheDir,
                                      String storageDir, String deviceId, String advertisingId, String androidId,
                                      String extra, float density);

    public static native void shutdown();

    public static native void process();

    public static native void onActivate();

    public static native void onDeactivate();

    public static native void onBackBtnPressed();

    public static native void onEnterBackground();

    public static native void onResumeForeground();

    public static native int multiplayerNeedRunInBg();

    public static native void initFonts(AssetManager assets);

    public static native void onSurfaceChanged(int width, int height);

    public static native void onInputEvent(float[] pointers, int pointersCount, float[] tracked, int trackedCount, int action);

    public static native void onTextEntered(String text, long callbackId, boolean completed);

    public static native void onDownloadComplete(String url, long callbackId, byte[] data, int length);

    public static native boolean onDownloadProgress(String url, long callbackId, int percent, int received);

    public static native boolean onDownloadStreaming(String url, long callbackId, byte[] data, int length);

    public static native void onSendComplete(byte[] response, int length, long tag);

    public static native void onRequestDataSizeComplete(String url, long tag, int contentLength);

    public static native void onAdPrepared(int network, boolean prepared, long callback);

    public static native void onAdReward(int network, int amount, long callback);

    public static native void onTrackingAttributionDataReceived(String data, long value);

    public static native void onGameCenterLoggedInStatusChanged(boolean loggedIn, boolean changed, long callbackId);

    public static native void onReceiveLocalNotification(int tag);

    public static native void onReceivePushNotification(String pushId);

    /**
     * Reaches the engine when libBFG is loaded and is dropped when it is not, as after a failed
     * load.
     */
    public static void analyticsLogEvent(int provider, String event, String params) {
        try {
            nativeAnalyticsLogEvent(provider, event, params);
        } catch (UnsatisfiedLinkError notLoaded) {
        }
    }

    /**
     * Reaches the engine when libBFG is loaded and is dropped when it is not, as for the surface
     * behind an error dialog.
     */
    public static void analyticsSetCustomParam(int provider, String name, String value) {
        try {
            nativeAnalyticsSetCustomParam(provider, name, value);
        } catch (UnsatisfiedLinkError notLoaded) {
        }
    }

    private static native void nativeAnalyticsLogEvent(int provider, String event, String params);

    private static native void nativeAnalyticsSetCustomParam(int provider, String name, String value);

    public static native void crashlyticsLogMessage(String message);

    public static native void showMessageBox(String title, String message, long callbackId);

    public static native void onBillingInitialized();

    public static native void onProductInfoComplete(String[] skus, String[] titles, String[] prices, boolean[] purchased,
                                                    long callbackAddress);

    /**
     * statuses holds BillingCallbacks.ReceiptStatus ordinals.
     */
    public static native void onPurchasesComplete(String[] skus, int[] statuses, String[] payloads, byte[][] data,
                                                  String[] signatures, long callbackAddress);

    public static native void onConsumeComplete(String sku, boolean success, String payload, long callbackAddress);
}
