/*
 * Contract that GameServicesFacade forwards every call to and GameCenterService implements. It
 * covers login state and player ids, sign-in and sign-out, achievements, leaderboards, scores,
 * snapshots, entitlement and consent, the activity lifecycle hooks, and the callbackId used for
 * later notifications.
 */
package app.gameservices;

import android.content.Intent;

import com.evriren.AMTActivity;

public interface GameServicesBackend {

  public boolean showAchievements(long callbackId);

  public boolean showLeaderboard(long callbackId);

  public boolean isEntitled(String amazonKey);

  public boolean reportProgress(String achievementId, double percentComplete, long callbackId);

  public boolean reportScore(long score, String leaderboardId);

  public String getDisplayName();

  public String getCachedPlayerId();

  public String getPlayerId();

  public boolean isLoggedIn();

  public boolean isSupported();

  public boolean isOverlayVisible();

  /**
   * Answers through the callback rather than a return value; GameCenterService passes an empty
   * string when the callback is non-null.
   */
  public void fetchConsent(GameServicesFacade.ResultCallback callback);

  public boolean unlockAchievement(String achievementId, long callbackId);

  public boolean signIn();

  public boolean signInSilently();

  public boolean signOut();

  public void onActivityResult(int requestCode, int resultCode, Intent data);

  public void bindRoot(AMTActivity amtActivity);

  public void onPause();

  public void onResume();

  public void onStart();

  public void onStop();

  public void setCallbackId(long callbackId);

  public boolean hasPendingRequest();

  public boolean isConnecting();

  public boolean isReady();

  public boolean saveSnapshot(byte[] givenData, String withName, long callbackId);
}
