package com.google.android.apps.cultural.content;

import com.google.protos.micro.cultural;

/** A link of a partner or of a metadata property: its title and its URL. */
public class PartnerLinkData {

  private final String title;
  private final String url;

  public PartnerLinkData(String title, String url) {
    this.title = title;
    this.url = url;
  }

  public PartnerLinkData(cultural.mobile.CustomLink customLink) {
    this(customLink.getTitle(), customLink.getUrl());
  }

  public String getTitle() {
    return title;
  }

  public String getUrl() {
    return url;
  }
}
