package com.google.android.apps.cultural.network;

import java.net.URL;

/** Builds a URL from another one and query parameters. */
public interface UrlBuilder {

  UrlBuilder set(URL url);

  UrlBuilder appendQueryParameter(String key, String value);

  URL build();
}
