// Stand-in for Play services' sign-in (com.google.android.gms.auth), a sign-in service that is not
// rebuilt: a failure the user can resolve through the intent it carries.
package com.google.android.gms.auth;

import android.content.Intent;

/** The user must act (grant access) before a token can be had. */
public class UserRecoverableAuthException extends GoogleAuthException {

  private final Intent intent;

  public UserRecoverableAuthException(String message, Intent intent) {
    super(message);
    this.intent = intent;
  }

  public Intent getIntent() {
    return intent == null ? null : new Intent(intent);
  }
}
