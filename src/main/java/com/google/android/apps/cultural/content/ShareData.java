package com.google.android.apps.cultural.content;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.apps.cultural.imported.GoogleSchema;
import com.google.android.apps.cultural.util.PropertyUtil;
import com.google.common.base.Objects;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.protos.micro.cultural;

/**
 * A class for encapsulating data required to share an artwork or exhibit.
 */
public class ShareData implements Parcelable {
  private final String titleHtml;
  private final String url;
  private final boolean sharingExhibit;

  /**
   * Every constructor ends here. The Parcel constructor assigns the same three fields directly.
   */
  private ShareData(String titleHtml, String url, boolean sharingExhibit) {
    this.titleHtml = titleHtml;
    this.url = url;
    this.sharingExhibit = sharingExhibit;
  }

  /**
   * Takes the title as HTML text and the URL from the sharing URL override identifier of the
   * metadata.
   */
  private ShareData(cultural.Metadata metadata, boolean sharingExhibit) {
    this(
        // Property hash of the title.
        PropertyUtil.getTextHtml(metadata, 3274819640417427471L).toString(),
        PropertyUtil.getIdentifier(metadata, GoogleSchema.SHARING_URL_OVERRIDE_HASH),
        sharingExhibit
    );
  }

  /**
   * Create a new share data instance with the specified title and URL.
   *
   * @param title Title of the shared resource in HTML form.
   * @param url URL of the shared resource.
   */
  public ShareData(String title, String url) {
    // Shares built from a plain title and URL are never marked as exhibits.
    this(title, url, false);
  }

  /**
   * Create a new share data instance using the values specified in the specified metadata object.
   *
   * @param metadata Metadata object of the entity being shared.
   */
  public ShareData(cultural.Metadata metadata) {
    this(metadata, false);
  }

  /**
   * Create a new share data instance using the values specified in the specified exhibit object.
   *
   * @param exhibit Exhibit object being shared.
   */
  public ShareData(cultural.Exhibit exhibit) {
    // A null exhibit fails here, before its metadata is read. Only this path sets sharingExhibit
    // to true.
    this(Preconditions.checkNotNull(exhibit).getMetadata(), true);
  }

  /**
   * Reads in the order writeToParcel writes: title, URL, then the exhibit flag as an int.
   */
  private ShareData(Parcel source) {
    titleHtml = source.readString();
    url = source.readString();
    // The flag is written as 1 or 0. Any nonzero value reads as true.
    sharingExhibit = (source.readInt() != 0);
  }

  /**
   * Returns whether sharing is possible with this share data.
   *
   * @return A value indicating whether sharing is possible with this share data.
   */
  public boolean isSharingPossible() {
    // Depends only on the URL. A null or empty title still allows sharing.
    return !Strings.isNullOrEmpty(url);
  }

  /**
   * Returns whether this object was used to share an exhibit or a general asset.
   *
   * @return <code>true</code> if this object was used to share an exhibit or
   * <code>false</code> if not.
   */
  public boolean isSharingExhibit() {
    return sharingExhibit;
  }

  /**
   * Get the title of the item to be shared (if any), in HTML form.
   *
   * @return Item title in HTML form.
   */
  public String getTitleHtml() {
    return titleHtml;
  }

  /**
   * Get the URL of the item to be shared.
   *
   * @return URL of the item to be shared.
   */
  public String getUrl() {
    return url;
  }

  @Override
  public boolean equals(Object o) {
    // sharingExhibit is ignored, so an exhibit share and a plain share with the same title and URL
    // are equal. hashCode matches this.
    return o == this || (
        o instanceof ShareData
            && Objects.equal(titleHtml, ((ShareData) o).titleHtml)
            && Objects.equal(url, ((ShareData) o).url));
  }

  @Override
  public int hashCode() {
    return Objects.hashCode(titleHtml, url);
  }

  public static final Creator<ShareData> CREATOR = new Creator<ShareData>() {
    @Override
    public ShareData createFromParcel(Parcel source) {
      return new ShareData(source);
    }

    @Override
    public ShareData[] newArray(int size) {
      return new ShareData[size];
    }
  };

  @Override
  public int describeContents() {
    return 0;
  }

  @Override
  public void writeToParcel(Parcel dest, int flags) {
    dest.writeString(titleHtml);
    dest.writeString(url);
    dest.writeInt(sharingExhibit ? 1 : 0);
  }
}
