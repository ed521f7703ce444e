package com.google.android.apps.cultural.network;

import android.net.Uri;

import com.google.common.base.Preconditions;

import java.net.MalformedURLException;
import java.net.URL;

/**
 * Builds the URL, adding parameters to the URL for each call to appendQueryParameter.
 */
public class AndroidUrlBuilder implements UrlBuilder {
  private Uri.Builder uriBuilder;

  private AndroidUrlBuilder() {
    // The builder starts from an empty Uri so it is never null. Calling set later replaces it
    // entirely, which drops any parameters appended before.
    uriBuilder = Uri.parse("").buildUpon();
  }

  /**
   * Sets the initial URL.
   *
   * @param url base url.
   * @return the AndroidUrlBuilder for chaining calls.
   */
  @Override
  public UrlBuilder set(URL url) {
    Preconditions.checkNotNull(url);
    uriBuilder = Uri.parse(url.toString()).buildUpon();
    return this;
  }

  /**
   * Adds a parameter to the URL.
   * @param key the key of the parameter.
   * @param value the value of the parameter.
   * @return the AndroidUrlBuilder for chaining calls.
   */
  @Override
  public UrlBuilder appendQueryParameter(String key, String value) {
    Preconditions.checkNotNull(key);
    Preconditions.checkNotNull(value);
    // The key and value are encoded by Uri.Builder. A repeated key is appended again and does not
    // replace the earlier one.
    uriBuilder.appendQueryParameter(key, value);
    return this;
  }

  /**
   * Returns the URL in URL format.
   */
  @Override
  public URL build() {
    Uri uri = uriBuilder.build();
    String uriString = uri.toString();

    try {
      return new URL(uriString);
    } catch (MalformedURLException e) {
      // A malformed result becomes an unchecked exception, so callers do not handle
      // MalformedURLException.
      throw new IllegalStateException("Unable to create URL from Uri: " + uriString);
    }
  }

  /**
   * Creates a new {@link AndroidUrlBuilder}.
   */
  public static final class Supplier implements com.google.common.base.Supplier<UrlBuilder> {
    @Override
    public AndroidUrlBuilder get() {
      return new AndroidUrlBuilder();
    }
  }
}
