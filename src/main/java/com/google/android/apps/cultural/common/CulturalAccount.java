package com.google.android.apps.cultural.common;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.util.Log;

import com.google.android.gms.auth.GoogleAuthException;
import com.google.android.gms.auth.GoogleAuthUtil;
import com.google.android.gms.auth.UserRecoverableAuthException;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.collect.Lists;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.ListeningExecutorService;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.Executor;
import java.util.concurrent.Future;

/**
 * A class for accessing the account information. This registers an account with the app.
 */
public class CulturalAccount {

  private static final String TAG = "ci.CulturalAccount";

  private static final String CORP_GOOGLE_ACCOUNT_SUFFIX = "@google.com";

  private final ListeningExecutorService uiBackgroundExecutor;
  private final AccountManager accountManager;
  private final AndroidPreferences androidPreferences;
  private final Executor mainExecutor; // The main application executor.
  private final Application application;

  public static final String ACCOUNT_AUTH_REFRESH_ACTION =
      "com.google.android.apps.cultural.AUTHENTICATION_REFRESH_ACTION";

  private static final String TOKEN_SCOPE = "oauth2:https://www.googleapis.com/auth/cultural";

  public CulturalAccount(Application application, AccountManager accountManager,
      AndroidPreferences androidPreferences, ListeningExecutorService uiBackgroundExecutor,
      Executor mainExecutor) {
    this.androidPreferences = androidPreferences;
    this.accountManager = accountManager;
    this.uiBackgroundExecutor = uiBackgroundExecutor;
    this.mainExecutor = mainExecutor;
    this.application = Preconditions.checkNotNull(application);
  }

  /**
   * Returns all Google accounts on the device.
   */
  public List<String> getAccounts() {
    // Accounts with a null or empty name are skipped.
    Account[] accounts = accountManager.getAccountsByType("com.google");
    List<String> accountNames = Lists.newArrayList();
    for (Account account : accounts) {
      if (!Strings.isNullOrEmpty(account.name)) {
        accountNames.add(account.name);
      }
    }
    return accountNames;
  }

  /**
   * Returns null when no name is stored or when no account on the device has the stored name.
   */
  private Account getAccount() {
    String accountName = getAccountName();
    if (accountName != null) {
      Account[] accounts = accountManager.getAccountsByType("com.google");
      for (Account account : accounts) {
        if (accountName.equals(account.name)) {
          return account;
        }
      }
    }
    return null;
  }

  /**
   * Retrieves the name of the user's account, or null if not set.
   */
  public String getAccountName() {
    return androidPreferences.getAccountName();
  }

  /**
   * Sets the account to use with this app.
   *
   * @param accountName the account name to connect to.
   */
  public void setAccount(String accountName) {
    androidPreferences.setAccountName(accountName);
  }

  /**
   * Resets the currently logged in account.
   */
  public void resetAccount() {
    androidPreferences.resetAccountName();
  }

  /**
   * Returns true if the account has been selected.
   */
  public boolean hasAccount() {
    return androidPreferences.getAccountName() != null;
  }

  /**
   * @return true if a Google registered account is found on the device.
   */
  public boolean hasGoogleRegisteredAccount() {
    return getGoogleAccount() != null;
  }

  /**
   * Only names ending in CORP_GOOGLE_ACCOUNT_SUFFIX count. A device with only other Google
   * accounts makes hasGoogleRegisteredAccount false.
   */
  private Account getGoogleAccount() {
    Account[] accounts = accountManager.getAccountsByType("com.google");
    for (Account account : accounts) {
      // Returns the first account with the corp suffix.
      if (account.name.endsWith(CORP_GOOGLE_ACCOUNT_SUFFIX)) {
        return account;
      }
    }
    return null;
  }

  /**
   * Invalidates an authentication token used to make a request.
   *
   * @param token the token to invalidate.
   */
  public void invalidate(String token) {
    GoogleAuthUtil.invalidateToken(application, token);
  }

  /**
   * Returns a valid authentication token, if possible. Please note that it may block,
   * so the values should be cached and tokens should only be requested when invalidation occurs.
   *
   * @return an authentication token, or null if none can be retrieved.
   */
  public Future<String> getAuthToken() {
    final String accountName = androidPreferences.getAccountName();
    if (accountName == null) {
      // If we aren't logged in to an account, return null.
      return Futures.immediateFuture(null);
    } else {
      // The token fetch blocks, so it runs on the background executor. The account name is read
      // again when the task runs, so a name changed in between uses the newer one.
      return uiBackgroundExecutor.submit(new Callable<String>() {
        @Override
        public String call() throws Exception {
          return getInternalAuthToken();
        }
      });
    }
  }

  /**
   * Authenticates a user against a certain account.
   *
   * @param accountName the account to authenticate against.
   */
  public ListenableFuture<Void> authAccount(final String accountName) {
    // The token is fetched only for its side effect and then discarded. Any auth failure fails the
    // returned future.
    return uiBackgroundExecutor.submit(new Callable<Void>() {
          @Override
          public Void call() throws Exception {
            GoogleAuthUtil.getToken(application, accountName, TOKEN_SCOPE);
            return null;
          }
        });
  }

  /**
   * Retrieves an authentication token.
   *
   * @return an authentication token.
   */
  private String getInternalAuthToken()
      throws IOException, GoogleAuthException, UserRecoverableAuthException {
    // On a user-recoverable failure, the resolution is posted to the main executor and the
    // exception is rethrown at once. The future therefore fails without waiting for the user. With
    // no ActivityStarter nothing is launched, but the exception is still rethrown.
    try {
      return callGoogleAuthUtilGetToken();
    } catch (final UserRecoverableAuthException e) {
      // Let the user resolve the problem, then broadcast a refresh on success.
      mainExecutor.execute(new Runnable() {
        @Override
        public void run() {
          ActivityStarter activityStarter =
              CulturalApplication.get(application).getActivityStarter();
          if (activityStarter != null) {
            // 1000 is the request code. Only RESULT_OK broadcasts ACCOUNT_AUTH_REFRESH_ACTION,
            // which signals that a token can be fetched again.
            activityStarter.launchIntent(1000, e.getIntent(), new ActivityStarter.Callback() {
              @Override
              public void onResult(int resultCode, Intent intent) {
                Log.i(TAG, "Sending broadcast " + resultCode);
                if (resultCode == Activity.RESULT_OK) {
                  Log.i(TAG, "Sending broadcast");
                  application.sendBroadcast(new Intent(ACCOUNT_AUTH_REFRESH_ACTION));
                }
              }
            });
          }
        }
      });
      throw e;
    }
  }

  protected String callGoogleAuthUtilGetToken()
      throws IOException, UserRecoverableAuthException, GoogleAuthException {
    // Passes a null extras bundle and reads the account name at call time.
    return GoogleAuthUtil.getToken(application, androidPreferences.getAccountName(), TOKEN_SCOPE,
        null);
  }
}
