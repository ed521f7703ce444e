package com.google.android.apps.cultural.activity.controller;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.google.android.apps.cultural.common.AndroidPreferences;
import com.google.android.apps.cultural.common.CulturalAccount;
import com.google.android.apps.cultural.common.CulturalEasyTracker;
import com.google.android.apps.cultural.service.BackgroundServiceProxy;
import com.google.android.gms.auth.UserRecoverableAuthException;
import com.google.common.base.Preconditions;
import com.google.common.util.concurrent.FutureCallback;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.protos.micro.cultural;

import java.util.concurrent.Executor;

/**
 * Helper to handle account login.
 */
public class AccountUpdateHelper {

  private static final String TAG = "ci.AccountUpdateHelper";

  private static final boolean DEBUG = true;

  private static final String KEY_PENDING_ACCOUNT_NAME_AUTHENTICATION =
      "pending-account-name-auth";

  private final CulturalAccount culturalAccount;
  private final BackgroundServiceProxy bgServiceProxy;
  private final Executor mainExecutor;
  private final AndroidPreferences androidPreferences;

  /** Listener to give data back to the UI. */
  private Listener listener;

  public static interface Listener {
    void onAutenticationException(Intent authIntent);

    void onAccountRegistering();

    void onAccountUpdated();

    void showLogInError();
  }

  /**
   * If not null, the account name that has a pending authentication flow. Set by
   * {@link #authenticateAccount(String)} if the auth fails.
   */
  private String pendingAccountNameAuthenticationFlow = null;

  public AccountUpdateHelper(CulturalAccount culturalAccount,
      BackgroundServiceProxy bgServiceProxy,
      Executor mainExecutor,
      AndroidPreferences androidPreferences) {
    this.culturalAccount = Preconditions.checkNotNull(culturalAccount);
    this.bgServiceProxy = Preconditions.checkNotNull(bgServiceProxy);
    this.mainExecutor = Preconditions.checkNotNull(mainExecutor);
    this.androidPreferences = Preconditions.checkNotNull(androidPreferences);
  }

  /**
   * Logs out the user.
   */
  public void logOutUser() {
    CulturalEasyTracker.getInstance().logEvent(53);
    culturalAccount.resetAccount();
    androidPreferences.setMyExhibitsEnabled(false);
    listener.onAccountUpdated();
  }

  /**
   * Complete the account auth flow. This needs to be called back after
   * {@link Listener#onAutenticationException(Intent)} is called.
   *
   * @param resultOK Whether the sub Activity that resolved the authentication came back with
   *        {@link android.app.Activity#RESULT_OK}.
   */
  public void updateAccountAuthenticationFlow(boolean resultOK) {
    // The pending name is cleared before branching, so a repeated or unexpected result is a no-op.
    // A cancelled auth activity logs the user out.
    if (pendingAccountNameAuthenticationFlow != null) {
      String accountName = pendingAccountNameAuthenticationFlow;
      pendingAccountNameAuthenticationFlow = null;
      if (resultOK) {
        updateUserAccount(accountName);
      } else {
        logOutUser();
      }
    }
  }

  /**
   * The local account is reset and the server-side authentication reset must succeed before
   * authentication starts. If the reset fails, the user stays locally logged out and the listener
   * is only told to refresh.
   */
  public void accountSelected(final String accountName) {
    Preconditions.checkNotNull(accountName);
    culturalAccount.resetAccount();
    listener.onAccountRegistering();
    CulturalEasyTracker.getInstance().logEvent(54);

    ListenableFuture<Void> resetFuture = bgServiceProxy.resetAccountAuthentication();
    Futures.addCallback(resetFuture, new FutureCallback<Void>() {
      @Override
      public void onSuccess(Void result) {
        authenticateAccount(accountName);
      }

      @Override
      public void onFailure(Throwable t) {
        // This should never really happen.
        Log.e(TAG, "#accountSelected - Unexpected failure (shouldn't happen): ", t);
        listener.onAccountUpdated();
      }
    }, mainExecutor);
  }

  /**
   * Authenticates the given account.
   */
  private void authenticateAccount(final String accountName) {
    Preconditions.checkNotNull(accountName);
    if (DEBUG) {
      Log.i(TAG, "#authenticateAccount");
    }

    ListenableFuture<Void> registerAccountFuture = culturalAccount.authAccount(accountName);
    Futures.addCallback(registerAccountFuture, new FutureCallback<Void>() {
      @Override
      public void onSuccess(Void result) {
        updateUserAccount(accountName);
      }

      @Override
      public void onFailure(Throwable t) {
        Log.i(TAG, "#authenticateAccount", t);
        // Only a recoverable auth error records the pending name. Any other failure shows an error
        // and leaves nothing to resume in updateAccountAuthenticationFlow.
        if (t instanceof UserRecoverableAuthException) {
          // Record the current locally selected account so that the activity can
          // get it back from locally persisted state once authentication moves the user
          // out of the app and into a sub-activity.
          pendingAccountNameAuthenticationFlow = accountName;
          Intent authIntent = ((UserRecoverableAuthException) t).getIntent();
          listener.onAutenticationException(authIntent);
        } else {
          // Unknown failure talking to the server or authenticating.
          listener.showLogInError();
        }
      }
    }, mainExecutor);
  }

  /**
   * Updates the user account.
   * This method is called when the given account is successfully authenticated.
   */
  private void updateUserAccount(String accountName) {
    Preconditions.checkNotNull(accountName);
    if (DEBUG) {
      Log.i(TAG, "#updateUserAccount");
    }
    // Clearing the pending name here makes a later updateAccountAuthenticationFlow call do
    // nothing.
    pendingAccountNameAuthenticationFlow = null;
    culturalAccount.setAccount(accountName);
    listener.onAccountUpdated();
    // The listener has just been notified once. It is notified again when the user information
    // arrives.
    refreshMyExhibitStatus();
  }

  /**
   * Refreshes the my exhibits status; reads and updates in {@link AndroidPreferences}.
   */
  private void refreshMyExhibitStatus() {
    // The flag is reset before the request so it is never stale. If the request fails, it stays
    // false.
    androidPreferences.setMyExhibitsEnabled(false);
    // The request is issued from a task on mainExecutor, and its callbacks run there too.
    mainExecutor.execute(new Runnable() {
      @Override
      public void run() {
        Futures.addCallback(
            bgServiceProxy.getUserInformation(),
            new FutureCallback<cultural.mobile.GetUserInformationResponse>() {
              @Override
              public void onSuccess(cultural.mobile.GetUserInformationResponse userInfo) {
                boolean areEnabled = userInfo.getMyExhibitsEnabled();
                // 54 is only the initial builder capacity, not a length limit.
                Log.d(TAG, new StringBuilder(54).append("Succesfully read user info. My ")
                    .append("exhibits enabled: ")
                    .append(areEnabled)
                    .toString());
                androidPreferences.setMyExhibitsEnabled(userInfo.getMyExhibitsEnabled());
                listener.onAccountUpdated();
              }

              @Override
              public void onFailure(Throwable t) {
                Log.e(TAG, "Error getting the user information; not setting my exhibits.");
              }
            },
            mainExecutor);
      }
    });
  }

  /**
   * This must be called before any other public method and before a pending callback completes.
   * The listener is dereferenced everywhere without a null check.
   */
  public void setListener(Listener listener) {
    this.listener = Preconditions.checkNotNull(listener);
  }

  /**
   * This reads the nested bundle written by saveState. A null or missing bundle leaves the pending
   * name unchanged.
   */
  public void restoreState(Bundle bundle) {
    if (bundle != null && bundle.getBundle(getClass().getName()) != null) {
      pendingAccountNameAuthenticationFlow = bundle.getBundle(getClass().getName())
          .getString(KEY_PENDING_ACCOUNT_NAME_AUTHENTICATION);
    }
  }

  /**
   * The bundle must be non-null. Nothing is written when no authentication is pending.
   */
  public void saveState(Bundle bundle) {
    if (pendingAccountNameAuthenticationFlow != null) {
      Bundle myBundle = new Bundle();
      myBundle.putString(KEY_PENDING_ACCOUNT_NAME_AUTHENTICATION,
          pendingAccountNameAuthenticationFlow);
      // Nesting under the class name keeps the key apart from other entries in the activity's
      // state.
      bundle.putBundle(getClass().getName(), myBundle);
    }
  }
}
