/*
 * Game-services backend whose only live state is a player id pushed by AmazonBilling's user-id
 * listener. A changed id updates playerId and loggedIn, and notifyCallback then queues a
 * login-status notification on the render thread. Most achievement, leaderboard, score, snapshot
 * and display-name calls return false or an empty string. signIn and signInSilently only report
 * the current state, and signOut clears it. callbackId, set through setCallbackId, is the token
 * passed along, and notifications are dropped when it is zero or supported is false.
 */
package app.gameservices;

import android.content.Intent;

import com.evriren.AMTRoot;
import com.evriren.AMTActivity;

import billing.AmazonBilling;

public class GameCenterService implements GameServicesBackend {
  /**
   * Kept non-null: the constructor, onPlayerIdChanged and signOut store an empty string in place
   * of null, and empty means logged out.
   */
  public String playerId;
  public boolean supported;
  public boolean loggedIn;
  /**
   * Zero means there is no caller to notify, so notifyCallback returns without queuing anything.
   */
  public long callbackId;

  /**
   * supported becomes true only if an AmazonBilling instance is active here and registering the
   * listener doesn't throw. Without an AMTActivity, every field keeps its default.
   */
  public GameCenterService() {
    playerId = ""; //$NON-NLS$
    supported = false;
    callbackId = 0;
    loggedIn = false;
    AMTActivity a = AMTActivity.getInstance();
    if (a == null)
      return;
    try {
      if (AmazonBilling.getActiveInstance() != null) {
        AmazonBilling.getActiveInstance().setUserIdListener((s) -> onPlayerIdChanged(s));
        supported = true;
      }
    } catch (Exception e) {
      supported = false;
      AMTActivity.logDebug("GameCenter", "Fail to init S3L: " + //$NON-NLS$
              e.getLocalizedMessage());
    }
  }

  /**
   * Reached on the render thread through notifyCallback, and it does nothing once no AMTActivity
   * instance exists.
   */
  public static void notifyLoginStatus(boolean status, long callbackId) {
    if (AMTActivity.getInstance() != null)
      AMTRoot.onGameCenterLoggedInStatusChanged(status, false, callbackId);
  }

  public final void onPlayerIdChanged(String s) {
    // null and empty compare as equal, so an id going from empty to null changes nothing and sends
    // no notification.
    if ((playerId == null ? "" : playerId).equals((s == null ? "" : s))) //$NON-NLS$
      return;
    AMTActivity.logDebug("GameCenter", "Amazon user id changed to: " //$NON-NLS$
            + (s == null ? "null" : s) + ", callback: " + callbackId); //$NON-NLS$ //$NON-NLS$
    // Stores the normalized id and derives loggedIn from it. s = "abc" gives playerId "abc" and
    // loggedIn true, while s = null gives "" and false.
    loggedIn = !(playerId = s == null ? "" : s).isEmpty(); //$NON-NLS$
    notifyCallback(loggedIn, callbackId);
  }

  public boolean showAchievements(long callbackId) {
    return false;
  }

  public boolean showLeaderboard(long callbackId) {
    return false;
  }

  @Override
  public boolean isEntitled(String obfuscatedKey) {
    return false;
  }

  @Override
  public boolean reportProgress(String achievementId, double percentComplete, long callbackId) {
    return false;
  }

  @Override
  public boolean reportScore(long score, String leaderboardId) {
    return false;
  }

  @Override
  public String getDisplayName() {
    return ""; //$NON-NLS$
  }

  @Override
  public String getCachedPlayerId() {
    return playerId;
  }

  @Override
  public String getPlayerId() {
    return ""; //$NON-NLS$
  }

  @Override
  public boolean isLoggedIn() {
    return loggedIn;
  }

  @Override
  public boolean isSupported() {
    return supported;
  }

  @Override
  public boolean isOverlayVisible() {
    return false;
  }

  @Override
  public void fetchConsent(GameServicesFacade.ResultCallback callback) {
    if (callback != null)
      callback.onResult(""); //$NON-NLS$
  }

  @Override
  public boolean unlockAchievement(String achievementId, long callbackId) {
    return false;
  }

  @Override
  public boolean signIn() {
    return performSignIn();
  }

  @Override
  public boolean signOut() {
    // Returns false without notifying when there is no session or no listener was registered.
    if (!loggedIn || !supported)
      return false;
    AMTActivity a = AMTActivity.getInstance();
    if (a == null)
      return false;
    playerId = ""; //$NON-NLS$
    loggedIn = false;
    notifyCallback(false, callbackId);
    return true;
  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
  }

  @Override
  public void bindRoot(AMTActivity amtActivity) {
    // Clears the user-id listener, so onPlayerIdChanged stops receiving id changes after this
    // call.
    if (AmazonBilling.getActiveInstance() != null)
      AmazonBilling.getActiveInstance().setUserIdListener(null);
  }

  @Override
  public void onPause() {
  }

  @Override
  public void onResume() {
  }

  @Override
  public void onStart() {
  }

  @Override
  public void onStop() {
  }

  @Override
  public void setCallbackId(long callbackId) {
    this.callbackId = callbackId;
  }

  @Override
  public boolean hasPendingRequest() {
    return false;
  }

  @Override
  public boolean signInSilently() {
    return performSignIn();
  }

  @Override
  public boolean isConnecting() {
    return false;
  }

  @Override
  public boolean isReady() {
    return false;
  }

  @Override
  public boolean saveSnapshot(byte[] givenData, String withName, long callbackId) {
    return false;
  }

  public boolean performSignIn() {
    if (!supported) {
      AMTActivity.logDebug("GameCenter", "Fail to login to Game Center, because it is not " //$NON-NLS$
              + "supported!"); //$NON-NLS$
      notifyCallback(false, callbackId);
      return false;
    }
    // An existing session returns false and sends nothing.
    if (loggedIn)
      return false;
    try {
      AMTActivity.logDebug("GameCenter", "LoginImpl result: " + loggedIn + ", callback: " + callbackId); //$NON-NLS$ //$NON-NLS$ //$NON-NLS$
      // The check above means loggedIn is always false here, so the callback hears false while the
      // method returns true.
      notifyCallback(loggedIn, callbackId);
      return true;
    } catch (Exception e) {
      AMTActivity.logDebug("GameCenter", "Exception occurred while start signin intent: " //$NON-NLS$
              + e.getLocalizedMessage());
    }
    return false;
  }

  public final void notifyCallback(final boolean status, final long callbackId) {
    // Both guards drop the notification, and this includes the call from the unsupported branch of
    // performSignIn.
    if (callbackId == 0 || !supported)
      return;
    AMTActivity a = AMTActivity.getInstance();
    if (a == null)
      return;
    // Status and id are captured now and delivered later on the render thread, not during this
    // call.
    a.queueOnRenderThread(() -> notifyLoginStatus(status, callbackId));
  }
}
