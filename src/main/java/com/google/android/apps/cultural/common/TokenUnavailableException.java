package com.google.android.apps.cultural.common;

/**
 * An exception to indicate that we were unable to obtain an auth token.
 *
 */
public class TokenUnavailableException extends RuntimeException {

  /**
   * Unchecked, so callers are not forced to declare or catch it.
   */
  public TokenUnavailableException(String message) {
    super(message);
  }

  public TokenUnavailableException(Throwable cause) {
    super(cause);
  }

  public TokenUnavailableException(String message, Throwable cause) {
    super(message, cause);
  }
}
