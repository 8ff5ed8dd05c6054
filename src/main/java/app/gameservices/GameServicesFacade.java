/*
 * Null-safe front for the platform's GameServicesBackend. The constructor takes the backend from
 * the current AMTActivity and, if the activity is already started or resumed, replays onStart and
 * onResume so the backend catches up. Every other method forwards to impl when it is present and
 * otherwise returns false, an empty string or nothing. requestConsent may answer with an empty
 * result itself without reaching the backend.
 */
package app.gameservices;

import android.content.Intent;

import com.evriren.AMTActivity;

import analytics.InputConfig;

import consent.ConsentManager;

public class GameServicesFacade {

  /**
   * Set only in the constructor here. It is null when no AMTActivity existed at that point or the
   * activity returned no platform services, and every method checks it.
   */
  public GameServicesBackend impl;

  public GameServicesFacade() {
    AMTActivity amtActivity = AMTActivity.getInstance();
    if (amtActivity != null) {
      impl = amtActivity.getPlatformServices();
    }

    // impl can only be non-null when amtActivity was non-null, so amtActivity is never null inside
    // this block.
    if (impl != null) {
      // Start is replayed before resume, so a backend created after the activity started still
      // gets both calls in their usual order.
      if (amtActivity.isStarted())
        impl.onStart();
      if (amtActivity.isResumed())
        impl.onResume();
    }
  }

  public boolean reportProgress(String achievementId, double percentDone, long callbackId) {
    return impl == null ? false : impl.reportProgress(achievementId, percentDone, callbackId);
  }

  public String getDisplayName() {
    return impl == null ? "" : impl.getDisplayName();
  }

  public String getCachedPlayerId() {
    return impl == null ? "" : impl.getCachedPlayerId();
  }

  public String getPlayerId() {
    return impl == null ? "" : impl.getPlayerId();
  }

  public boolean isLoggedIn() {
    return impl == null ? false : impl.isLoggedIn();
  }

  public boolean isSupported() {
    return impl == null ? false : impl.isSupported();
  }

  public boolean isOverlayVisible() {
    return impl == null ? false : impl.isOverlayVisible();
  }

  public boolean showAchievements(long callbackId) {
    return impl == null ? false : impl.showAchievements(callbackId);
  }

  public void requestConsent(ResultCallback callback) {
    AMTActivity a = AMTActivity.getInstance();
    if (a != null) {
      // Answers "" and skips the backend when keepAlive is true, or when consent is required and
      // personalized advertising was not accepted. For example, keepAlive false, IsConsentRequired
      // set, HasAcceptedPersonalizedAdvertising clear and a non-null callback return "" here. A
      // null callback always falls through to the backend.
      boolean keepAlive = a.shouldKeepAlive();
      ConsentManager consentManager;
      // getConsentManager is only called when keepAlive is false. Flags are read by enum ordinal, so
      // reordering InputConfig.Setting changes which flag is read.
      if ((keepAlive || ((consentManager = a.getConsentManager()) != null
              && consentManager.isFlagSet(InputConfig.Setting.IsConsentRequired.ordinal())
              && !consentManager.isFlagSet(InputConfig.Setting.HasAcceptedPersonalizedAdvertising.ordinal())))
              && callback != null) {
        callback.onResult("");
        return;
      }
    }
    // With no backend, a non-null callback still receives an empty result, so callers always get
    // an answer.
    if (impl != null)
      impl.fetchConsent(callback);
    else if (callback != null)
      callback.onResult("");
  }

  public boolean unlockAchievement(String achievementId, long callbackId) {
    return impl == null ? false : impl.unlockAchievement(achievementId, callbackId);
  }

  public boolean signIn() {
    return impl == null ? false : impl.signIn();
  }

  public boolean signOut() {
    return impl == null ? false : impl.signOut();
  }

  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    if (impl != null)
      impl.onActivityResult(requestCode, resultCode, data);
  }

  /**
   * For GameCenterService this detaches its user-id listener.
   */
  public void bindRoot(AMTActivity root) {
    if (impl != null)
      impl.bindRoot(root);
  }

  public void pause() {
    if (impl != null)
      impl.onPause();
  }

  public void resume() {
    if (impl != null)
      impl.onResume();
  }

  public void start() {
    if (impl != null)
      impl.onStart();
  }

  public void stop() {
    if (impl != null)
      impl.onStop();
  }

  public boolean showLeaderboard(long callbackId) {
    return impl == null ? false : impl.showLeaderboard(callbackId);
  }

  public boolean saveSnapshot(byte[] givenData, String withName, long callbackId) {
    return impl == null ? false : impl.saveSnapshot(givenData, withName, callbackId);
  }

  public void setCallbackId(long toCallbackId) {
    if (impl != null)
      impl.setCallbackId(toCallbackId);
  }

  public boolean hasPendingRequest() {
    return impl == null ? false : impl.hasPendingRequest();
  }

  public boolean isEntitled(String sku) {
    return impl == null ? false : impl.isEntitled(sku);
  }

  public boolean isConnecting() {
    return impl == null ? false : impl.isConnecting();
  }

  public boolean isReady() {
    return impl == null ? false : impl.isReady();
  }

  public boolean signInSilently() {
    return impl == null ? false : impl.signInSilently();
  }

  public boolean reportScore(long score, String leaderboardId) {
    return impl == null ? false : impl.reportScore(score, leaderboardId);
  }

  public interface ResultCallback {
    void onResult(String state);
  }
}
