// Stand-in for Play services' sign-in (com.google.android.gms.auth.GoogleAuthUtil), a sign-in
// service that is not rebuilt: tokens come from the device's AccountManager, which has no Google
// account unless a test adds one.
package com.google.android.gms.auth;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;

import java.io.IOException;

/** Gets and invalidates OAuth tokens of the device's Google accounts. */
public final class GoogleAuthUtil {

  public static final String GOOGLE_ACCOUNT_TYPE = "com.google";

  public static String getToken(Context context, String accountName, String scope)
      throws IOException, UserRecoverableAuthException, GoogleAuthException {
    return getToken(context, accountName, scope, null);
  }

  /**
   * Returns the token that the account holds for the scope. Fails for an account the device
   * doesn't have, and asks the user to grant access when the account holds no token yet.
   */
  public static String getToken(Context context, String accountName, String scope, Bundle extras)
      throws IOException, UserRecoverableAuthException, GoogleAuthException {
    AccountManager accountManager = AccountManager.get(context);
    for (Account account : accountManager.getAccountsByType(GOOGLE_ACCOUNT_TYPE)) {
      if (account.name.equals(accountName)) {
        String token = accountManager.peekAuthToken(account, scope);
        if (token == null) {
          throw new UserRecoverableAuthException("NeedPermission",
              new Intent(Settings.ACTION_SYNC_SETTINGS));
        }
        return token;
      }
    }
    throw new GoogleAuthException("BadUsername");
  }

  public static void invalidateToken(Context context, String token) {
    AccountManager.get(context).invalidateAuthToken(GOOGLE_ACCOUNT_TYPE, token);
  }

  private GoogleAuthUtil() {}
}
