// Stand-in for Play services' sign-in (com.google.android.gms.auth), a sign-in service that is not
// rebuilt: the failure to get a token.
package com.google.android.gms.auth;

/** A token could not be had. */
public class GoogleAuthException extends Exception {

  public GoogleAuthException(String message) {
    super(message);
  }
}
