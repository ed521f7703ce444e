package com.google.android.apps.cultural.content;

import com.google.common.base.Objects;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.collect.ImmutableList;
import com.google.protos.micro.cultural;

/**
 * Container dedicated to provide partner information to Cultural Profiles.
 */
public class PartnerOverviewData {
  /**
   * Partner's address.
   */
  public final String address;

  /**
   * Partner's public data hash.
   */
  public final String partnerDataHash;
  /**
   * Partner's dominant locale.
   */
  public final String locale;

  /**
   *  Partner's open hour.
   */
  public final String openingHours;

  /**
   * Partner's website url.
   */
  public final String mainWebsiteUrl;

  /**
   * Partner's phone number.
   */
  public final String phoneNumber;

  /**
   * The prefix of the cultural profile offering URLs that should be shared. May be an empty
   * string.
   */
  public final String shareBaseUrl;

  /**
   * A list of customized links.
   */
  public final ImmutableList<PartnerLinkData> customLinksList;

  /**
   * Return partner's address.
   */
  public String getAddress() {
    return address;
  }

  /**
   * Return partner's data hash.
   */
  public String getPartnerDataHash() {
    return partnerDataHash;
  }

  /**
   * Return partner's dominant locale that this data set is formatted
   */
  public String getLocale() {
    return locale;
  }

  /**
   * Return partner's opening hour.
   */
  public String getOpeningHours() {
    return openingHours;
  }

  /**
   * Return partner's main website URL.
   */
  public String getMainWebsiteUrl() {
    return mainWebsiteUrl;
  }

  /**
   * Return partner's phone number.
   */
  public String getPhoneNumber() {
    return phoneNumber;
  }

  /**
   * Returns the prefix of the cultural profile offering URLs that should be shared. May be an
   * empty string.
   */
  public String getShareBaseUrl() {
    return shareBaseUrl;
  }

  /**
   * Return a list of custom links on this partner
   */
  public ImmutableList<PartnerLinkData> getCustomLinksList() {
    return customLinksList;
  }

  /**
   * Constructor to construct a partner offering with all individual fields.
   */
  public PartnerOverviewData(String address, String phoneNumber,
      String openingHours, String mainWebsiteUrl, String shareBaseUrl) {
    // Every string field is non-null after construction, with null inputs becoming "". Hash and
    // locale are always "" and there are no custom links from this constructor.
    this.address = Strings.nullToEmpty(address);
    this.phoneNumber = Strings.nullToEmpty(phoneNumber);
    this.openingHours = Strings.nullToEmpty(openingHours);
    this.mainWebsiteUrl = Strings.nullToEmpty(mainWebsiteUrl);
    this.shareBaseUrl = Strings.nullToEmpty(shareBaseUrl);
    this.partnerDataHash = "";
    this.locale = "";
    this.customLinksList = ImmutableList.of();
  }


  /**
   * Constructor to construct partner information data from a
   * {@link cultural.mobile.DynamicPartnerData}
   */
  public PartnerOverviewData(cultural.mobile.DynamicPartnerData dynamicPartnerData) {
    Preconditions.checkNotNull(dynamicPartnerData);
    // Each string is normalised so that null from the proto becomes "".
    this.address = Strings.nullToEmpty(dynamicPartnerData.getAddress());
    this.partnerDataHash = Strings.nullToEmpty(dynamicPartnerData.getPartnerDataHash());
    this.locale = Strings.nullToEmpty(dynamicPartnerData.getLocale());
    this.openingHours = Strings.nullToEmpty(dynamicPartnerData.getOpeningHours());
    this.mainWebsiteUrl = Strings.nullToEmpty(dynamicPartnerData.getMainWebsiteUrl());
    this.phoneNumber = Strings.nullToEmpty(dynamicPartnerData.getPhoneNumber());
    this.shareBaseUrl = Strings.nullToEmpty(dynamicPartnerData.getShareBaseUrl());

    // One PartnerLinkData per custom link, keeping proto order. No links give an empty list.
    ImmutableList.Builder<PartnerLinkData> linkListBuilder = new ImmutableList.Builder<>();
    for (cultural.mobile.CustomLink customLink : dynamicPartnerData.getCustomLinksList()) {
      linkListBuilder.add(new PartnerLinkData(customLink));
    }
    this.customLinksList = linkListBuilder.build();
  }

  /**
   * Constructor to construct partner information data from a
   * {@link cultural.mobile.DynamicPartnerData} with fall back information.
   */
  public PartnerOverviewData(cultural.mobile.DynamicPartnerData dynamicPartnerData,
      PartnerOverviewData fallbackPartnerOverview) {
    Preconditions.checkNotNull(dynamicPartnerData);
    Preconditions.checkNotNull(fallbackPartnerOverview);
    // Each field takes the dynamic value unless it is null or "", and only then the fallback's
    // value. A whitespace-only value still wins. The fallback's fields are never null, so the
    // result is never null. Example: address "" with fallback "Main St" gives "Main St".
    this.address = (!Strings.nullToEmpty(dynamicPartnerData.getAddress()).equals("")) ?
        dynamicPartnerData.getAddress() : fallbackPartnerOverview.getAddress();
    this.openingHours = (!Strings.nullToEmpty(dynamicPartnerData.getOpeningHours()).equals("")) ?
         dynamicPartnerData.getOpeningHours() : fallbackPartnerOverview.getOpeningHours();
    this.mainWebsiteUrl = (!Strings.nullToEmpty(dynamicPartnerData.getMainWebsiteUrl()).equals("")) ?
         dynamicPartnerData.getMainWebsiteUrl() : fallbackPartnerOverview.getMainWebsiteUrl();
    this.phoneNumber = (!Strings.nullToEmpty(dynamicPartnerData.getPhoneNumber()).equals("")) ?
         dynamicPartnerData.getPhoneNumber() : fallbackPartnerOverview.getPhoneNumber();
    this.locale = (!Strings.nullToEmpty(dynamicPartnerData.getLocale()).equals("")) ?
        dynamicPartnerData.getLocale() : fallbackPartnerOverview.getLocale();
    this.partnerDataHash = (!Strings.nullToEmpty(dynamicPartnerData.getPartnerDataHash()).equals("")) ?
        dynamicPartnerData.getPartnerDataHash() : fallbackPartnerOverview.getPartnerDataHash();
    this.shareBaseUrl = (!Strings.nullToEmpty(dynamicPartnerData.getShareBaseUrl()).equals("")) ?
        dynamicPartnerData.getShareBaseUrl() : fallbackPartnerOverview.getShareBaseUrl();
    // Links are replaced as a whole, not merged. One dynamic link discards every fallback link,
    // and no dynamic links keep the fallback's list unchanged.
    if (dynamicPartnerData.getCustomLinksCount() > 0) {
      ImmutableList.Builder<PartnerLinkData> linkListBuilder = new ImmutableList.Builder<>();
      for (cultural.mobile.CustomLink customLink : dynamicPartnerData.getCustomLinksList()) {
        linkListBuilder.add(new PartnerLinkData(customLink));
      }
      this.customLinksList = linkListBuilder.build();
    } else {
      this.customLinksList = fallbackPartnerOverview.getCustomLinksList();
    }
  }

  @Override
  public String toString() {
    // Locale and custom links are left out of the string.
    return Objects.toStringHelper(PartnerOverviewData.class)
        .add("address", address)
        .add("hash", partnerDataHash)
        .add("openingHours", openingHours)
        .add("url", mainWebsiteUrl)
        .add("phone", phoneNumber)
        .add("shareBaseUrl", shareBaseUrl)
        .toString();
  }
}
