/*
 * Base activity that hosts a native game engine: it builds the GL surface, loads the native code,
 * gathers device identity and storage paths, and ties the ad, session, purchase, push, consent and
 * game-services managers to the Android lifecycle. onCreate queues the start-up steps on a
 * TaskQueue. startAMT later creates the engine root and passes it the identity and paths that
 * initIdentity and initPaths have filled in. A single static activeInstance is shared by all
 * instances: a new activity waits for the old one to clear it, and teardown clears it either
 * through shutdownNative on the render thread or through destroyNative directly. Lifecycle
 * changes, notifications and back presses reach the engine through queueOnRenderThread on the GL
 * thread. While the activity is paused, two java.util.Timers can keep the engine processing for as
 * long as it asks.
 */
package com.evriren;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.opengl.GLSurfaceView;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import ads.AdManager;
import billing.BillingCallbacks;
import billing.BillingCallbacks.LifecycleCallback;

import analytics.Analytics;
import analytics.InputConfig;
import analytics.InputManager;

import consent.ConsentManager;

import app.ads.AdNetworkManager;
import app.ads.GameSurfaceView;
import app.ads.TaskQueue;
import app.ads.TextInputField;
import app.ads.ZipExtractor;
import app.gameservices.GameServicesBackend;
import app.gameservices.GameServicesFacade;
import app.lifecycle.FileConfig;

import androidx.activity.ComponentActivity;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

import purchase.PurchaseConfig;
import purchase.PurchaseManager;

import push.PushConfig;
import push.PushManager;

import session.SessionConfig;
import session.SessionManager;

import store.StoreConfig;

/**
 * Subclasses supply the native loader, the config objects and the platform services. The touch
 * listener is attached to the GL view only in removeSplashViews, and the advertising-id callback
 * is invoked from PushManager.
 */
public abstract class AMTActivity extends ComponentActivity implements View.OnTouchListener, PushManager.AdvertisingIdListener {

    /**
     * Process-wide slot for the one instance allowed to drive the engine. setActiveInstance sets
     * it and only destroyNative clears it. getInstance, waitPreviousInstance and the log checks
     * all read it.
     */
    public static AMTActivity activeInstance = null;
    public AMTRoot amtRoot;
    public GameSurfaceView glView;
    /**
     * Set only by setInitialized. Until it is true, lifecycle callbacks do not queue engine
     * events, back presses are ignored and immersive mode is not rescheduled on resume.
     */
    public boolean initialized = false;
    public boolean started = false;
    public boolean resumed = false;
    /**
     * Set once by destroyImpl and never reset, so any later destroyImpl call returns at once.
     */
    public boolean destroying = false;
    /**
     * True while shutdownNative is queued on the render thread but has not run yet; shutdownNative
     * resets it to false. waitPreviousInstance forces a shutdown only while it is true.
     */
    public boolean shutdownComplete = false;
    /**
     * bgUpdateTimer drives AMTRoot.process while the activity is paused, and bgCancelTimer stops
     * both timers after the keep-alive period. Both are null whenever no background run is active.
     */
    public Timer bgUpdateTimer = null;
    public Timer bgCancelTimer = null;
    /**
     * Filled by initIdentity and initPaths, then read by startAMT for AMTRoot.init. Fields that
     * were never set stay empty strings.
     */
    public AppIdentity identity = new AppIdentity();
    public AdNetworkManager shareManager = null;
    public GameServicesFacade socialManager = null;
    public PurchaseManager purchaseManager = null;
    public PushManager pushManager = null;
    public SessionManager sessionManager;
    public AdManager adManager;
    public ProgressDialog waitDialog = null;
    public boolean immersiveMode = false;
    /**
     * Stays null until onAdvertisingIdReceived runs; after that it is never null, because a null
     * id is stored as an empty string.
     */
    public String advertisingId = null;
    public InputManager inputManager = null;
    public TaskQueue taskScheduler = new TaskQueue();
    /**
     * Notifications waiting for the engine. They stay here while flushPendingEvents cannot run,
     * which is the case before amtRoot exists or once destruction has begun.
     */
    public ArrayList<NotificationEvent> pendingEvents = new ArrayList<>();
    public ConsentManager consentManager;
    /**
     * Registered in a field initializer, so registration happens during construction. This meets
     * the AndroidX rule that launchers be registered before the activity is started.
     */
    public final ActivityResultLauncher<String> permissionLauncher =
            registerForActivityResult(new ActivityResultContracts.RequestPermission(), this::onPermissionResult);

    public AMTActivity() {
    }

    /**
     * Returns null when no live instance exists, including while that instance is being destroyed,
     * so callers must handle null.
     */
    public static SharedPreferences getAppPrefs() {
        AMTActivity activity = getInstance();
        if (activity == null)
            return null;
        return activity.getApplicationContext().getSharedPreferences("AMT_PREFS", Context.MODE_PRIVATE);
    }

    /**
     * Without an active instance this falls back to isLogEnabled, which also sees no instance and
     * returns false. With one, it asks canRunEngine, which a subclass may override.
     */
    public static boolean isActiveLogEnabled() {
        AMTActivity activity = AMTActivity.activeInstance;
        if (activity != null)
            return activity.canRunEngine();
        return AMTActivity.isLogEnabled();
    }

    /**
     * Queued by initServices, possibly after waitPreviousInstance has let the previous instance
     * clear the slot.
     */
    public final void setActiveInstance() {
        AMTActivity.activeInstance = this;
    }

    public boolean isActivityResumed() {
        return this.resumed;
    }

    /**
     * True as soon as destroyImpl starts, or while the system is finishing the activity, even
     * before onDestroy.
     */
    public boolean isDestroying() {
        return (this.destroying || this.isFinishing());
    }

    /**
     * Safe to call from any thread because the dialog is built on the UI thread. Its OK button
     * finishes the activity.
     */
    public void showError(final String error) {
        this.runOnUiThread(() -> AMTActivity.showErrorDialog(AMTActivity.this, error));
    }

    public boolean isInitialized() {
        return this.initialized;
    }

    public boolean supportsBackground() {
        return true;
    }

    public boolean isStarted() {
        return this.started;
    }

    @Override
    public void finish() {
        super.finish();
    }

    public boolean isImmersiveSupported() {
        return true;
    }

    /**
     * Runs the task immediately on the calling thread. The method is public and not final, so a
     * subclass override changes how postPumpTasks reaches the task queue.
     */
    public void runSync(Runnable task) {
        task.run();
    }

    public GameServicesFacade getSocialManager() {
        return this.socialManager;
    }

    public abstract FileConfig getFileConfig();

    /**
     * True while the engine asks to keep running in the background.
     */
    public boolean shouldKeepAlive() {
        return AMTRoot.multiplayerNeedRunInBg() > 0;
    }

    public abstract StoreConfig getStoreConfig();

    public abstract void loadNative() throws IOException;

    public InputManager getInputManager() {
        return this.inputManager;
    }

    public abstract SessionConfig getSessionConfig();

    public abstract InputConfig getInputConfig();

    public abstract Analytics[] getInputDevices();

    public PurchaseManager getPurchaseManager() {
        return this.purchaseManager;
    }

    public abstract PurchaseConfig getPurchaseConfig();

    public PushManager getPushManager() {
        return this.pushManager;
    }

    public void setupPush() {
        this.pushManager.setup(this);
    }

    public abstract PushConfig getPushConfig();

    /**
     * By default the same as isEngineRunning; isActiveLogEnabled reads this method instead of
     * isEngineRunning.
     */
    public boolean canRunEngine() {
        return this.isEngineRunning();
    }

    public abstract boolean isEngineRunning();

    /**
     * Passed as a callback to AdManager and SessionManager; it does the same as pumpTasks.
     */
    private void tickScheduler() {
        this.taskScheduler.resume();
    }

    public void setInitialized() {
        this.initialized = true;
    }

    public RelativeLayout getMainLayout() {
        return this.findViewById(getResources().getIdentifier("mainLayout", "id", getPackageName()));
    }

    /**
     * percents is divided by 100 before display, so the caller passes hundredths of a percent:
     * 4550 shows as "Loading 45%". The word comes from the loading_text string resource, and the
     * call does nothing if the layout has no loadingText view.
     */
    private void updateLoadingText(int percents) {
        TextView loadingText = this.findViewById(getResources().getIdentifier("loadingText", "id", getPackageName()));
        if (loadingText != null) {
            String text = getString(getResources().getIdentifier("loading_text", "string", getPackageName()));
            if (text == null) {
                text = "Loading";
            }
            text = text + " " + (percents / 100) + "%";
            loadingText.setText(text);
        }
    }

    /**
     * Safe from any thread because the TextView is changed on the UI thread.
     */
    public void updateLoadingAsync(final int percents) {
        this.runOnUiThread(() -> AMTActivity.this.updateLoadingText(percents));
    }

    /**
     * The consent manager is created by an async step in initServices; a result that arrives
     * before that step has run is dropped.
     */
    private void onPermissionResult(Boolean isGranted) {
        if (this.consentManager != null) {
            this.consentManager.onPermissionResult(isGranted);
        }
    }

    public ConsentManager getConsentManager() {
        return this.consentManager;
    }

    private void initAds() {
        this.adManager = new AdManager(() -> AMTActivity.this.tickScheduler());
    }

    public AdManager getAdManager() {
        return this.adManager;
    }

    public abstract BillingCallbacks createBillingProvider(LifecycleCallback policy);

    private void initSession() {
        this.sessionManager = new SessionManager(() -> AMTActivity.this.tickScheduler());
    }

    private void initConsent() {
        this.consentManager = new ConsentManager();
    }

    /**
     * Runs on the render thread, queued by flushPendingEvents; only localTag is passed to the
     * engine.
     */
    public static void onLocalNotification(NotificationEvent event) {
        AMTRoot.onReceiveLocalNotification(event.localTag);
    }

    /**
     * Runs on the render thread, queued by flushPendingEvents; only pushId is passed to the
     * engine.
     */
    public static void onPushNotification(NotificationEvent event) {
        AMTRoot.onReceivePushNotification(event.pushId);
    }

    public AMTRoot getRoot() {
        return this.amtRoot;
    }

    public final AppIdentity getIdentity() {
        return this.identity;
    }

    /**
     * Hops to the UI thread because removeSplashViews changes the view hierarchy.
     */
    public void refreshSplash() {
        this.runOnUiThread(this::removeSplashViews);
    }

    /**
     * On failure the task queue is stopped, and the error dialog shown by loadNativeCode lets the
     * user close the activity.
     */
    private void initNativeCode() {
        if (!this.loadNativeCode()) {
            this.taskScheduler.stop();
        }
    }

    /**
     * Called at the very start of onCreate; any exception the framework throws here is ignored.
     */
    public void reportDrawn() {
        try {
            this.reportFullyDrawn();
        } catch (Exception exception) {
        }
    }

    /**
     * Both this listener and onWindowFocus reapply immersive flags whenever the system UI or the
     * focus changes.
     */
    private void onSystemUiVisibility(int visibility) {
        this.applyImmersiveMode();
    }

    private void onWindowFocus(View view, boolean hasFocus) {
        this.applyImmersiveMode();
    }

    /**
     * Runs on the render thread when the activity pauses. For example, if the engine asks for 3
     * seconds, AMTRoot.process runs every 50 ms until the cancel timer fires after 3000 ms. With 0
     * no timers start. onDeactivate is called in both cases.
     */
    private void onPauseBackground() {
        int keepAlive = AMTRoot.multiplayerNeedRunInBg();
        if (keepAlive > 0) {
            this.scheduleBackgroundTimers(1000 * keepAlive, 50);
        }
        AMTRoot.onDeactivate();
    }

    /**
     * Stops any background processing before the engine is told it is active again.
     */
    private void onResumeForeground() {
        this.cancelTimers();
        AMTRoot.onActivate();
    }

    /**
     * The dialog cannot be dismissed by back or by an outside tap, so the only way out is OK,
     * which finishes the activity.
     */
    public static void showErrorDialog(final AMTActivity instance, final String error) {
        AlertDialog.Builder builder = new AlertDialog.Builder(instance);

        builder.setTitle("Error");
        builder.setMessage(error);
        builder.setCancelable(false);
        builder.setPositiveButton("OK", (dialog, which) -> AMTActivity.onErrorDismissed(instance, dialog, which));
        builder.show();
    }

    private void initPurchases() {
        this.purchaseManager = new PurchaseManager();
    }

    private void initSocial() {
        this.socialManager = new GameServicesFacade();
    }

    private void initPush() {
        this.pushManager = new PushManager();
    }

    /**
     * Hides an instance that is being destroyed, so code running during teardown sees null rather
     * than a half-released activity.
     */
    public static AMTActivity getInstance() {
        if (activeInstance != null && !activeInstance.isDestroying())
            return activeInstance;
        return null;
    }

    private void pumpTasks() {
        this.taskScheduler.resume();
    }

    /**
     * Runs pumpTasks through runSync, so a subclass can change the thread it runs on.
     */
    private void postPumpTasks() {
        this.runSync(this::pumpTasks);
    }

    public abstract GameServicesBackend getPlatformServices();

    /**
     * Logging is verbose only while an active instance reports that its engine is running;
     * otherwise this is false.
     */
    public static boolean isLogEnabled() {
        AMTActivity activity = AMTActivity.activeInstance;
        if (activity != null)
            return activity.isEngineRunning();
        return false;
    }

    /**
     * Most steps are enqueued on taskScheduler, and only the AdNetworkManager is created and
     * initialized directly in this call. Later steps depend on earlier ones. initIdentity and
     * initPaths return early unless setActiveInstance has already run. setupPush needs pushManager
     * from initPush, and initNativeCode needs glView from setupMainView for its error path.
     */
    public void initServices() {
        if (AMTActivity.activeInstance != null) {
            // Need to wait prev instance completion to prevent crashes since the application keeps
            // global state so only single instance is allowed.
            this.taskScheduler.postAsyncDelayed(this::waitPreviousInstance, 100);
        }
        this.taskScheduler.post(this::setActiveInstance);
        this.taskScheduler.postWithDelay(this::postPumpTasks, 1, false);
        this.taskScheduler.postWithDelay(this::initSession, 30, false);
        // setupMainView creates glView; queueOnRenderThread and queueEventOnGl do nothing until it
        // exists.
        this.taskScheduler.post(this::setupMainView);
        this.taskScheduler.post(this::initNativeCode);
        this.taskScheduler.postAsync(this::initIdentity);
        this.taskScheduler.postAsync(this::initConsent);
        this.taskScheduler.postWithDelay(this::initAds, 30, false);

        // Built immediately, not queued, and it receives the same task queue.
        this.shareManager = new AdNetworkManager();
        this.shareManager.initialize(this, this.taskScheduler);

        this.taskScheduler.post(this::initPurchases);
        this.taskScheduler.post(this::initSocial);
        this.taskScheduler.post(this::initPush);
        // initPaths looks up the package by identity.bundleId, which initIdentity fills in.
        this.taskScheduler.postAsync(this::initPaths);
        this.taskScheduler.post(this::setupPush);
    }

    /**
     * Does nothing once activeInstance is null, so a second call, or a call after a forced
     * destroy, is harmless. It may run on the UI thread through shutdownNative, or from
     * waitPreviousInstance in a new instance.
     */
    public void destroyNative() {
        if (AMTActivity.activeInstance == null) {
            return;
        }

        // Each manager is released if present and its field nulled, so lifecycle callbacks that
        // arrive later skip it through their null checks.
        if (this.adManager != null)
            this.adManager.destroy();
        this.adManager = null;

        if (shareManager != null)
            shareManager.destroy();
        this.shareManager = null;

        this.inputManager = null;
        this.purchaseManager = null;
        this.socialManager = null;

        if (this.pushManager != null)
            this.pushManager.release(this);
        this.pushManager = null;

        // The engine root is released before the session manager, and both before the global slot
        // is cleared.
        if (this.amtRoot != null)
            this.amtRoot.onDestroy(this);
        this.amtRoot = null;

        if (this.sessionManager != null)
            this.sessionManager.release();
        this.sessionManager = null;

        // Clearing the slot is what lets waitPreviousInstance in a newer instance stop waiting.
        AMTActivity.activeInstance = null;

        Log.i("AMTActivity", "Activity destroyed");
    }

    /**
     * Runs from onPause when finishing and again from onDestroy; the destroying flag makes the
     * second call a no-op. queueEventOnGl is used directly because queueOnRenderThread would
     * refuse once destroying is set.
     */
    public void destroyImpl() {
        AMTActivity.logDebug("AMTActivity", "destroyImpl");
        if (AMTActivity.activeInstance == null || this.destroying) {
            return;
        }

        this.destroying = true;
        this.taskScheduler.stop();

        this.cancelTimers();
        // If the GL view exists, teardown continues on the render thread and this method returns.
        // Without a view nothing can be queued, so the native side is released right here.
        this.shutdownComplete = this.queueEventOnGl(() -> shutdownNative(AMTActivity.this));
        if (this.shutdownComplete)
            return;
        this.destroyNative();
    }

    /**
     * Runs on the render thread. It shuts the engine down there, then sends destroyNative back to
     * the UI thread for the Java-side release.
     */
    private void shutdownNative(AMTActivity instance) {
        if (this.amtRoot != null)
            AMTRoot.shutdown();
        this.shutdownComplete = false;
        instance.runOnUiThread(this::destroyNative);
    }

    /**
     * If the engine is not running or the activity is being destroyed, nothing is sent and the
     * events stay queued for a later call. Local events go to onLocalNotification and push events
     * to onPushNotification.
     */
    public final void flushPendingEvents() {
        if (this.amtRoot == null || this.isDestroying()) return;
        for (int i = 0; i < this.pendingEvents.size(); i++) {
            NotificationEvent event = this.pendingEvents.get(i);
            if (event == null) continue;

            if (event.isLocal) {
                this.queueOnRenderThread(() -> AMTActivity.onLocalNotification(event));
            } else {
                this.queueOnRenderThread(() -> AMTActivity.onPushNotification(event));
            }
        }
        // The list is cleared once every event has been handed to queueOnRenderThread.
        this.pendingEvents.clear();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Log.i("AMTActivity", "Activity created");

        // reportDrawn runs before super.onCreate; any exception it throws is ignored.
        this.reportDrawn();

        // Requested before any content view is set; setContentView comes later in the queued
        // setupMainView.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);

        super.onCreate(savedInstanceState);
        this.setupWindowFlags();
        // Queues the whole start-up sequence and starts the task queue.
        this.initGame();
    }

    @Override
    public void onStart() {
        AMTActivity.logDebug("AMTActivity", "OnStart");

        // Set before the managers are started, so isStarted is already true during their onStart
        // calls.
        this.started = true;

        if (this.sessionManager != null)
            this.sessionManager.onStart();

        super.onStart();

        // The engine is told about the return to the foreground only after start-up has marked the
        // activity initialized.
        if (this.isInitialized()) {
            this.queueOnRenderThread(AMTRoot::onResumeForeground);
        }

        if (null != this.adManager)
            this.adManager.onStart(this);

        if (null != this.shareManager)
            this.shareManager.onStart();

        if (null != this.socialManager)
            this.socialManager.start();

        if (null != this.purchaseManager)
            this.purchaseManager.onStart();

        if (null != this.pushManager)
            this.pushManager.onStart();
    }

    @Override
    public void onStop() {
        AMTActivity.logDebug("AMTActivity", "OnStop");

        this.started = false;

        if (null != this.adManager)
            this.adManager.onStop();

        if (null != this.sessionManager)
            this.sessionManager.onStop();

        // The background notice is queued before super.onStop; the remaining managers are stopped
        // afterwards.
        if (this.isInitialized()) {
            this.queueOnRenderThread(AMTRoot::onEnterBackground);
        }

        super.onStop();

        if (null != this.pushManager)
            this.pushManager.onStop();

        if (null != this.purchaseManager)
            this.purchaseManager.onStop();

        if (null != this.shareManager)
            this.shareManager.onStop();

        if (null != this.socialManager)
            this.socialManager.stop();
    }

    @Override
    public void onPause() {
        logDebug("AMTActivity", "OnPause");

        // Cleared first, so the background update task, which checks resumed, may call
        // AMTRoot.process while paused.
        this.resumed = false;

        super.onPause();

        // Rendering stops being continuous while paused.
        if (this.glView != null)
            this.glView.setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);

        if (this.inputManager != null)
            this.inputManager.onPause();

        if (null != this.pushManager)
            this.pushManager.onPause();

        if (null != this.shareManager)
            this.shareManager.pauseAll();

        if (null != this.socialManager)
            this.socialManager.pause();

        if (null != this.purchaseManager)
            this.purchaseManager.onPause();

        // A finishing activity starts teardown here instead of waiting for onDestroy. Otherwise
        // the engine may keep running through onPauseBackground.
        if (this.isFinishing()) {
            this.destroyImpl();
        } else if (this.isInitialized()) {
            this.queueOnRenderThread(this::onPauseBackground);
        }
    }

    @Override
    public void onResume() {
        logDebug("AMTActivity", "OnResume");

        // Set before the GL view resumes; from now on background update ticks skip
        // AMTRoot.process.
        this.resumed = true;

        if (this.glView != null) {
            this.glView.setRenderMode(GLSurfaceView.RENDERMODE_CONTINUOUSLY);
            this.glView.setFramesToSkip(10);
        }

        super.onResume();

        if (this.inputManager != null)
            this.inputManager.onResume();

        if (this.adManager != null)
            this.adManager.onResume();

        if (null != this.purchaseManager)
            this.purchaseManager.onResume();

        if (null != this.pushManager)
            this.pushManager.onResume();

        if (null != this.shareManager)
            this.shareManager.resumeAll();

        if (null != this.socialManager)
            this.socialManager.resume();

        // Immersive flags are reapplied only after start-up has finished.
        if (this.isInitialized()) {
            this.queueOnRenderThread(this::onResumeForeground);

            this.scheduleImmersive();
        }
    }

    /**
     * While a TextInputField has focus, lifting a finger outside its bounds ends editing. The
     * event is still passed on normally in every case.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        TextInputField keyboardView = null;
        View focusedView = this.getCurrentFocus();
        if (focusedView instanceof TextInputField)
            keyboardView = (TextInputField) focusedView;

        if (keyboardView != null) {
            int[] location = new int[2];

            focusedView.getLocationOnScreen(location);

            // The raw screen point is mapped into the coordinates of the view's parent. For
            // example, if the view sits at screen x 100 with left 20, a touch at raw x 150 gives
            // 150 + 20 - 100 = 70, which lies inside when 20 ≤ 70 < right.
            float xx = ev.getRawX() + focusedView.getLeft() - location[0];
            float yy = ev.getRawY() + focusedView.getTop() - location[1];

            if (ev.getAction() == MotionEvent.ACTION_UP) {

                // The left and top edges count as inside, the right edge does not, and the bottom
                // edge does.
                if (xx < focusedView.getLeft() || xx >= focusedView.getRight()
                        || yy < focusedView.getTop() || yy > focusedView.getBottom()) {
                    keyboardView.finishEditing(false);
                }
            }
        }

        return super.dispatchTouchEvent(ev);
    }

    /**
     * Attached to glView in removeSplashViews, so game touches start only after the splash is
     * gone. Touches are refused once teardown begins.
     */
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        if (this.isDestroying())
            return false;
        if (this.glView != null && this.glView.handleTouch(event))
            return true;
        return false;
    }

    /**
     * A null id is stored as an empty string before it is forwarded, so the share manager and
     * analytics never receive null.
     */
    @Override
    public void onAdvertisingIdReceived(String adv_id) {
        if (this.isDestroying())
            return;
        if (adv_id == null)
            adv_id = "";
        this.advertisingId = adv_id;
        if (this.shareManager != null)
            this.shareManager.sendEvent(adv_id);
        // The analytics provider is identified by the enum ordinal of the Firebase entry.
        AMTRoot.analyticsSetCustomParam(Analytics.AnalyticsProvider.Firebase.ordinal(), "advertising_id", advertisingId);
        // Asks the GL view to resume rendering after the id has reached the engine.
        if (this.glView != null)
            this.glView.queueResumeRender();
    }

    /**
     * The dialog and button arguments are unused; any press of OK finishes the activity.
     */
    public static void onErrorDismissed(AMTActivity instance, DialogInterface dialog, int which) {
        instance.finish();
    }

    /**
     * The event is appended and then flushed right away; if the engine is not running yet it stays
     * in pendingEvents.
     */
    public void queueLocalNotification(int tag) {
        NotificationEvent event = new NotificationEvent();
        event.isLocal = true;
        event.localTag = tag;

        this.pendingEvents.add(event);
        this.flushPendingEvents();
    }

    /**
     * Same path as queueLocalNotification, but for push events keyed by id.
     */
    public void queuePushNotification(final String push_id) {
        NotificationEvent event = new NotificationEvent();
        event.isLocal = false;
        event.pushId = push_id;

        this.pendingEvents.add(event);
        this.flushPendingEvents();
    }

    /**
     * Intents that arrive while the activity is alive carry the push id under
     * remoteNotificationPushId. The launch intent read in startAMT uses push_id instead.
     */
    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        if (intent.hasExtra("remoteNotificationPushId")) {
            this.queuePushNotification(intent.getExtras().getString("remoteNotificationPushId"));
        }
        if (intent.hasExtra("localNotificationTag")) {
            this.queueLocalNotification(intent.getExtras().getInt("localNotificationTag"));
        }
    }

    /**
     * When onPause already ran destroyImpl because the activity was finishing, this call returns
     * at once.
     */
    @Override
    public void onDestroy() {
        AMTActivity.logDebug("AMTActivity", "OnDestroy");

        destroyImpl();

        super.onDestroy();
    }

    /**
     * Every step is queued before the task queue is started.
     */
    public void initGame() {
        this.initServices();
        this.taskScheduler.start(50);
    }

    /**
     * Back and the volume keys can bring up the system bars, so immersive mode is reapplied; the
     * key itself is still handled normally.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK ||
                keyCode == KeyEvent.KEYCODE_VOLUME_DOWN ||
                keyCode == KeyEvent.KEYCODE_VOLUME_UP)
            this.scheduleImmersive();
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Fills the identity of the live instance and does nothing when there is none, for example
     * while it is being destroyed.
     */
    public void initIdentity() {
        AMTActivity self = AMTActivity.getInstance();
        if (self == null) {
            return;
        }

        self.loadBundleId();
        self.loadDeviceId();

        self.loadAndroidId();
    }

    /**
     * If the lookup fails, androidId keeps its previous value and the failure is only logged.
     */
    public void loadAndroidId() {
        try {
            identity.androidId = Settings.Secure.getString(this.getContentResolver(), Settings.Secure.ANDROID_ID);
        } catch (Exception ex) {
            AMTActivity.logDebug("AMTActivity", "Fail to obtain Android Device Id, exception is " + ex.getLocalizedMessage());
        }
    }

    /**
     * If this fails, bundleId stays empty and the lookup in initPaths runs with that empty name.
     */
    public void loadBundleId() {
        try {
            identity.bundleId = this.getApplicationContext().getPackageName();
        } catch (Exception ex) {
            ex.printStackTrace();
            AMTActivity.logDebug("AMTActivity", "Fail to obtain App Bundle ID, exception is " + ex.toString());
        }
    }

    /**
     * Fullscreen is always set. The translucent bars, immersive flags and listeners are applied
     * only when isImmersiveSupported returns true, which a subclass may override.
     */
    public void setupWindowFlags() {
        Window window = this.getWindow();

        window.setFlags(
                WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        this.immersiveMode = this.isImmersiveSupported();

        if (!this.immersiveMode)
            return;

        window.setFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION, WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
        window.setFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS, WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

        window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION |
                View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);

        View decorView = window.getDecorView();
        // These listeners reapply immersive mode when the system UI or the focus changes.
        decorView.setOnSystemUiVisibilityChangeListener(this::onSystemUiVisibility);
        decorView.setOnFocusChangeListener(this::onWindowFocus);
    }

    /**
     * Runs as a queued start-up step. Layouts and views are looked up by resource name at run
     * time, so the layout must define mainLayout.
     */
    public void setupMainView() {
        this.inputManager = new InputManager();
        this.inputManager.start();

        setContentView(getResources().getIdentifier("main_view", "layout", getPackageName()));

        RelativeLayout rl = this.getMainLayout();

        GameSurfaceView gl = new GameSurfaceView(AMTActivity.this);
        // Inserted at index 0, so the splash, progress and label views added by the layout are
        // drawn on top of the GL view.
        rl.addView(gl, 0, rl.getLayoutParams());
        this.glView = gl;

        // Version 42 shows "r42". The label is skipped when the version code could not be read,
        // because getVersionCode then returns 0.
        int versionNo = getVersionCode();
        if (versionNo > 0) {
            // Label
            TextView version_tv = this.findViewById(getResources().getIdentifier("versionText", "id",
                    getPackageName()));
            if (version_tv != null) {
                version_tv.setText("r" + versionNo);
            }
        }
    }

    /**
     * Returns 0 on any failure; callers treat 0 as no version.
     */
    public int getVersionCode() {
        try {
            Context context = getApplicationContext();
            String packageName = getApplicationContext().getPackageName();
            PackageInfo pInfo = context.getPackageManager().getPackageInfo(packageName, 0);
            return pInfo.versionCode;
        } catch (Exception ex) {
            ex.printStackTrace();

            AMTActivity.logDebug("AMTActivity", "Fail to obtain Version Code, exception is " + ex.toString());
            return 0;
        }
    }

    /**
     * Creates a random UUID on first use and stores it, then returns the stored value on later
     * launches. An empty stored string counts as missing.
     */
    public void loadDeviceId() {
        try {
            // getAppPrefs returns null without a live instance. The resulting NullPointerException
            // is caught below and deviceId keeps its previous value.
            SharedPreferences prefs = getAppPrefs();
            String device_id = prefs.getString("amt_device_udid_new", "");

            if (device_id == null || device_id.isEmpty()) {
                device_id = UUID.randomUUID().toString();

                SharedPreferences.Editor edit = prefs.edit();
                edit.putString("amt_device_udid_new", device_id);
                edit.apply();

                if (AMTActivity.isLogEnabled())
                    AMTActivity.logDebug("AMTActivity", "--- --- --- create Device Id: " + device_id);
            } else {
                if (AMTActivity.isLogEnabled())
                    AMTActivity.logDebug("AMTActivity", "--- --- --- load Device Id: " + device_id);
            }
            identity.deviceId = device_id;
        } catch (Exception ex) {
            AMTActivity.logDebug("AMTActivity", "Fail to obtain Device Id, exception is " + ex.getLocalizedMessage());
        }
    }

    /**
     * Needs initIdentity and initPaths to have run, because identity supplies the device ids and
     * directories. The advertising id passed on may still be null.
     */
    public void startAMT() {
        if (AMTActivity.isLogEnabled()) {
            AppIdentity identity = this.getIdentity();
            AMTActivity.logDebug("AMTActivity", "Device Id is " + identity.deviceId);
            AMTActivity.logDebug("AMTActivity", "Android device Id is " + identity.androidId);
        }

        DisplayMetrics dm = new DisplayMetrics();
        this.getWindowManager().getDefaultDisplay().getMetrics(dm);

        // The engine root must exist before notifications are queued, because flushPendingEvents
        // does nothing while amtRoot is null.
        this.amtRoot = new AMTRoot(this);

        AppIdentity id = this.getIdentity();
        // If the engine cannot start, the task queue stops and the activity closes.
        if (!AMTRoot.init(getAssets(), id.filesDir, id.documentsDir, id.cacheDir, id.storageDir, id.deviceId, this.advertisingId,
                id.androidId, "", dm.density)) {
            this.taskScheduler.stop();
            this.finish();
            return;
        }

        // The launch intent is checked for notifications that opened the app; the push key here is
        // push_id.
        Intent starter = this.getIntent();
        if (starter.hasExtra("localNotificationTag")) {
            this.queueLocalNotification(starter.getExtras().getInt("localNotificationTag"));
        }
        if (starter.hasExtra("push_id")) {
            this.queuePushNotification(starter.getExtras().getString("push_id"));
        }
        // Also sends any events stored in pendingEvents before amtRoot existed.
        this.flushPendingEvents();

        AMTRoot.onActivate();
    }

    /**
     * Returns false on an unsupported device, or when loading fails with a link or file error.
     * Each failure shows an error dialog, and load failures also log an analytics event.
     */
    public boolean loadNativeCode() {
        if (!this.checkDeviceSupported())
            return false;

        boolean loaded = false;
        try {
            this.loadNative();
            loaded = true;
        } catch (UnsatisfiedLinkError error) {
            // A missing or broken library reaches this point as UnsatisfiedLinkError.
            this.showError("Application is damaged, please reinstall!");
        } catch (IOException ex) {
            // An IOException comes from the fallback extraction in loadLibrary.
            this.showError("Application could not write to file, check free space.");
        }

        if (!loaded)
            AMTRoot.analyticsLogEvent(Analytics.AnalyticsProvider.Firebase.ordinal(), "fail_to_load_native_code", "");
        return loaded;
    }

    /**
     * Only a device model name containing remix_x86 is rejected; failures of the check itself
     * count as supported.
     */
    public boolean checkDeviceSupported() {
        try {
            if (Build.MODEL.toLowerCase().contains("remix_x86")) {
                this.showError("Sorry, your device type is not supported.");
                return false;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return true;
    }

    /**
     * If the system loader fails, lib<name>.so is extracted from the APK and loaded by path. For
     * example, name "game" on arm64-v8a reads lib/arm64-v8a/libgame.so. The files dir is tried
     * first, then the cache dir. An IOException from the second attempt reaches
     * loadNativeCode.
     */
    public void loadLibrary(String name) throws IOException {
        try {
            System.loadLibrary(name);
        } catch (UnsatisfiedLinkError error) {
            // Extract the library from the APK and load it from a writable directory
            Context context = getApplicationContext();
            ApplicationInfo appInfo = context.getApplicationInfo();
            String libName = "lib" + name + ".so";
            String filesDir = context.getFilesDir().toString();
            try {
                String libPath = filesDir + File.separator + libName;
                // Any copy left from an earlier run is removed before extracting again.
                new File(libPath).delete();
                // Build.CPU_ABI picks the primary ABI folder inside the APK's lib directory.
                ZipExtractor.extractEntry(appInfo.sourceDir, "lib/" + Build.CPU_ABI + "/" + libName, filesDir);
                System.load(libPath);
            } catch (IOException ex) {
                // Same extraction into the cache directory. An exception from this attempt is not
                // caught here.
                String cacheDir = context.getCacheDir().toString();
                String libPath = cacheDir + File.separator + libName;
                new File(libPath).delete();
                ZipExtractor.extractEntry(appInfo.sourceDir, "lib/" + Build.CPU_ABI + "/" + libName, cacheDir);
                System.load(libPath);
            }
        }
    }

    /**
     * Has no effect until setupMainView has created glView.
     */
    public void setScreenKeepOn(boolean keepOn) {
        if (this.glView != null)
            this.glView.setKeepScreenOn(keepOn);
    }

    /**
     * At most one dialog exists at a time: showing again while one is open does nothing, and
     * hiding when none is open does nothing.
     */
    public void showWaitDialog(boolean show) {
        if (show) {
            if (this.waitDialog == null)
                this.waitDialog = ProgressDialog.show(this, "", "Please wait...", true);
        } else if (this.waitDialog != null) {
            this.waitDialog.dismiss();
            this.waitDialog = null;
        }
    }

    /**
     * Refuses work before startAMT has created amtRoot and after teardown begins, returning false.
     * Otherwise the return is whether the GL view accepted the task.
     */
    public boolean queueOnRenderThread(Runnable runnable) {
        if (this.amtRoot == null || this.isDestroying())
            return false;
        return this.queueEventOnGl(runnable);
    }

    /**
     * Applies the flags now and again after 500 ms. new Handler() binds to the calling thread's
     * looper, so this must be called on a looper thread such as the UI thread.
     */
    public void scheduleImmersive() {
        if (this.immersiveMode) {
            this.applyImmersiveMode();

            Handler handler = new Handler();
            handler.postDelayed(this::applyImmersiveMode, 500);
        }
    }

    /**
     * Does nothing unless immersive mode was enabled in setupWindowFlags; failures are logged and
     * ignored.
     */
    @TargetApi(Build.VERSION_CODES.KITKAT)
    public void applyImmersiveMode() {
        if (this.immersiveMode)
            try {
                Window window = this.getWindow();
                window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);

                window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
                window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
            } catch (Exception ex) {
                AMTActivity.logDebug("AMTActivity", "Exception was thrown while get setSystemUiVisibility: " + ex.getLocalizedMessage());
            }
    }

    /**
     * super is not called, so the default back handling, which would finish the activity, does not
     * run. The engine receives the press instead, and before start-up ends the press is ignored.
     */
    @Override
    public void onBackPressed() {
        if (!this.isInitialized())
            return;

        this.queueOnRenderThread(AMTRoot::onBackBtnPressed);
    }

    /**
     * Blocks the calling thread, polling every 50 ms until the previous instance clears
     * activeInstance or this activity starts being destroyed.
     */
    public void waitPreviousInstance() {
        long startTimeMaxWait = System.currentTimeMillis();
        while (AMTActivity.activeInstance != null) {
            try {
                Thread.sleep(50);
            } catch (Exception ex) {
                AMTActivity.logDebug("AMTActivity", "Thread sleep exception: " + ex.getLocalizedMessage());
            }
            long curTime = System.currentTimeMillis();
            // After 10 seconds the state of the old instance is checked. If it is not being
            // destroyed, or its render-thread shutdown already ran, an exception is thrown. If its
            // shutdown is still queued, it is forced here and the wait ends.
            if (curTime - startTimeMaxWait >= 10 * 1000) { // 10 seconds
                if (AMTActivity.activeInstance != null) {
                    if (!AMTActivity.activeInstance.isDestroying())
                        throw new RuntimeException("Attempt to start another instance without shutdown prev instance!");
                    else if (!AMTActivity.activeInstance.shutdownComplete)
                        throw new RuntimeException("Attempt to start another instance with failed shutdown prev instance!");
                    else {
                        AMTActivity.logDebug("AMTActivity", "Wait for destroying previous activty is too long, force to destroy it...");
                        AMTRoot.shutdown();
                        AMTActivity.activeInstance.destroyNative();
                        break;
                    }
                }
            }

            // The wait also ends if this activity starts being destroyed in the meantime.
            if (this.isDestroying()) {
                break;
            }
        }
    }

    /**
     * Every message is logged: at info level while the engine runs, at verbose level otherwise.
     * The return value tells which level was used.
     */
    public static boolean logDebug(String channel, String message) {
        if (AMTActivity.isLogEnabled()) {
            Log.i(channel, message);
            return true;
        } else {
            Log.v(channel, message);
            return false;
        }
    }

    /**
     * Safe to call when no timers exist; it also runs on the cancel timer's own thread when the
     * keep-alive period ends.
     */
    public void cancelTimers() {
        if (null != this.bgUpdateTimer) {
            try {
                this.bgUpdateTimer.cancel();
                this.bgUpdateTimer.purge();
            } catch (Exception ex) {
                AMTActivity.logDebug("AMTActivity", "Exception while cancelling mBGUpdateTimer: " + ex.getLocalizedMessage());
            }
            this.bgUpdateTimer = null;
        }
        if (null != this.bgCancelTimer) {
            try {
                this.bgCancelTimer.cancel();
                this.bgCancelTimer.purge();
            } catch (Exception ex) {
                AMTActivity.logDebug("AMTActivity", "Exception while cancelling mBGUpdateCancelTimer: " + ex.getLocalizedMessage());
            }
            this.bgCancelTimer = null;
        }
    }

    /**
     * Must run on the UI thread, after setupMainView has created glView, since it dereferences
     * glView at the end. Each splash view is removed only if present.
     */
    public void removeSplashViews() {
        RelativeLayout rl = this.getMainLayout();

        // Picture
        {
            View picture = rl.findViewWithTag("AMTSplashScreen");
            if (picture != null) {
                rl.removeView(picture);
            }
        }

        // Progress
        {
            ProgressBar loading_bar = this.findViewById(getResources().getIdentifier("loadingBar", "id",
                    getPackageName()));
            if (loading_bar != null) {
                rl.removeView(loading_bar);
            }
        }

        // Label
        {
            TextView loading_tv = this.findViewById(getResources().getIdentifier("loadingText", "id",
                    getPackageName()));
            if (loading_tv != null) {
                rl.removeView(loading_tv);
            }
        }

        // Label
        {
            TextView version_tv = this.findViewById(getResources().getIdentifier("versionText", "id",
                    getPackageName()));
            if (version_tv != null) {
                rl.removeView(version_tv);
            }
        }

        // Touches start reaching the engine only after the splash is gone.
        this.glView.setOnTouchListener(this);
    }

    /**
     * Does nothing without a live instance. It fills in the directory fields of identity and ends
     * by initializing fonts.
     */
    public void initPaths() {
        AMTActivity instance = AMTActivity.getInstance();
        if (instance == null)
            return;

        Context context = this.getApplicationContext();
        int isApkOnSD = 0;
        try {
            ApplicationInfo ai = context.getPackageManager().getApplicationInfo(this.getIdentity().bundleId, 0);
            isApkOnSD = (ai.flags & ApplicationInfo.FLAG_EXTERNAL_STORAGE) == ApplicationInfo.FLAG_EXTERNAL_STORAGE ? 1 : 0;
        } catch (PackageManager.NameNotFoundException e) {
            // ignore
        }

        int isSdCardAvailable = Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED) ? 1 : 0;
        // When external storage is not mounted, the APK is treated as not installed on the SD
        // card.
        isApkOnSD = (isSdCardAvailable == 0) ? 0 : isApkOnSD;

        try {
            identity.filesDir = context.getFilesDir().getAbsolutePath();
        } catch (Exception ex) {
        }

        identity.documentsDir = "";

        {
            File documentsDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS);
            // mkdirs returns false when the directory already exists, so isDirectory covers that
            // case. On failure documentsDir stays empty.
            boolean success = documentsDir.mkdirs() || documentsDir.isDirectory();
            if (!success || !documentsDir.isDirectory()) {
                Log.w("gameInit", "Could not create public documents directory!");
            } else {
                identity.documentsDir = documentsDir.getAbsolutePath();
            }
        }

        try {
            identity.cacheDir = context.getCacheDir().getAbsolutePath();
        } catch (Exception ex) {
        }

        // Storage defaults to the internal files directory. It moves to the external storage
        // directory only when the APK is on a mounted SD card and the engine reports free space
        // there.
        identity.storageDir = identity.filesDir;

        if (isApkOnSD != 0) {
            File location = context.getExternalFilesDir("storage");
            if (location != null) {
                String extDir = location.getAbsolutePath();

                if (AMTRoot.getAvailableStorageSpace(extDir) > 0) {
                    identity.storageDir = extDir;
                }
            }
        }

        // Fonts are initialized from assets after the paths are set, even when some path lookups
        // failed.
        AMTRoot.initFonts(getAssets());
    }

    /**
     * Returns false only when no GL view exists. It does not check teardown or whether the engine
     * exists, which is why destroyImpl can use it after destroying is set.
     */
    public final boolean queueEventOnGl(Runnable task) {
        if (this.glView == null)
            return false;
        this.glView.queueEvent(task);
        return true;
    }

    /**
     * Returns the result of creating a shared GL context, or false once teardown has begun or when
     * there is no view.
     */
    public boolean isGlViewAvailable() {
        if (!this.isDestroying() && this.glView != null)
            return this.glView.createSharedContext();
        return false;
    }

    /**
     * Returns the result of releasing the shared GL context, or false once teardown has begun or
     * when there is no view.
     */
    public boolean isGlViewActive() {
        if (!this.isDestroying() && this.glView != null)
            return this.glView.releaseSharedContext();
        return false;
    }

    /**
     * Both times are in milliseconds. cancelTimeoutMs is how long the background run lasts, and
     * updateTimeoutMs is both the first delay and the period of the process ticks.
     */
    public void scheduleBackgroundTimers(final long cancelTimeoutMs,
                                         final long updateTimeoutMs) {
        // Any earlier timers are cancelled first, so both fields are null and both timers are
        // always created anew.
        this.cancelTimers();

        if (null == this.bgCancelTimer) {
            try {
                this.bgCancelTimer = new Timer();
                this.bgCancelTimer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        // Runs on the cancel timer's thread and stops both timers, ending the
                        // background run.
                        AMTActivity.this.cancelTimers();
                    }
                }, cancelTimeoutMs);
            } catch (Exception ex) {
                AMTActivity.logDebug("AMTActivity", "Exception while scheduling mBGUpdateCancelTimer: " + ex.getLocalizedMessage());
            }
        }

        if (null == this.bgUpdateTimer) {
            try {
                this.bgUpdateTimer = new Timer();
                this.bgUpdateTimer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        // Each tick only queues work to the render thread, and returns nothing if
                        // the engine or GL view is gone.
                        AMTActivity.this.queueOnRenderThread(() -> {
                            // Re-checked on the render thread. A tick that was queued before the
                            // timers were cancelled, or that runs after resume, does not call
                            // process.
                            if (AMTActivity.this.bgUpdateTimer != null) {
                                if (AMTActivity.this.amtRoot != null && !resumed) {
                                    AMTRoot.process();
                                }
                            }
                        });
                    }
                }, updateTimeoutMs, updateTimeoutMs);
            } catch (Exception ex) {
                AMTActivity.logDebug("AMTActivity", "Exception while scheduling mBGUpdateTimer: " + ex.getLocalizedMessage());
            }
        }
    }

    /**
     * isLocal chooses which field is used: localTag for local events, pushId for push events.
     */
    public static class NotificationEvent {
        public boolean isLocal = false;
        public int localTag = 0;
        public String pushId = "";
    }

    /**
     * Identity and directory strings passed to AMTRoot.init; each field starts as an empty string
     * and keeps it when its lookup fails.
     */
    public static class AppIdentity {
        public String bundleId = "";
        public String deviceId = "";
        public String androidId = "";

        public String filesDir = "";
        public String documentsDir = "";
        public String cacheDir = "";
        public String storageDir = "";
    }

    /**
     * When focus returns in immersive mode, the full set of fullscreen and hide-navigation flags
     * is applied directly.
     */
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus && immersiveMode) {
            getWindow().getDecorView().setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                            | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                            | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                            | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                            | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                            | View.SYSTEM_UI_FLAG_FULLSCREEN);
        }
    }

    /**
     * The result is forwarded to every manager that exists at this point; each one receives the
     * same request and result codes.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (this.purchaseManager != null)
            this.purchaseManager.onActivityResult(requestCode, resultCode, data);
        if (this.pushManager != null)
            this.pushManager.onActivityResult(requestCode, resultCode, data);

        if (this.adManager != null)
            this.adManager.onActivityResult(requestCode, resultCode, data);

        if (this.shareManager != null)
            this.shareManager.onActivityResult(requestCode, resultCode, data);

        if (this.socialManager != null)
            this.socialManager.onActivityResult(requestCode, resultCode, data);
    }
}
