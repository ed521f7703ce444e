package com.google.android.apps.cultural.content;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.apps.cultural.util.MicroProtoBufUtils;
import com.google.android.apps.cultural.util.Parcelables;
import com.google.common.base.Objects;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;
import com.google.protos.micro.cultural;

import java.util.List;

/**
 * Asset data for a microscope zoom region of an image.
 */
public class MicroscopeZoomAssetData implements AssetData {

  /** Parcelable Creator */
  public static final Parcelable.Creator<MicroscopeZoomAssetData> CREATOR = new Parcelable.Creator<MicroscopeZoomAssetData>() {
    @Override
    public MicroscopeZoomAssetData createFromParcel(Parcel source) {
      return new MicroscopeZoomAssetData(source);
    }

    @Override
    public MicroscopeZoomAssetData[] newArray(int size) {
      return new MicroscopeZoomAssetData[size];
    }
  };

  private final ResourceKey resourceKey;
  private final cultural.MicroscopeZoom microscopeZoom;
  private final String assetUrl;
  private final boolean isSecured;
  private final List<AssetColumnData> immersiveColumns;

  /** Returns a new MicroscopeZoom that represents the entire image. */
  public static cultural.MicroscopeZoom createMicroscopeZoomForFullImage() {
    // Centre (0.5, 0.5) with size 1.0 by 1.0, so isSameAsOriginal returns true for this value.
    // Zoom 0 plays no part in that check.
    return new cultural.MicroscopeZoom().setXPosition(0.5f).setYPosition(0.5f)
        .setZoom(0.0f).setSizeHeight(1.0f).setSizeWidth(1.0f);
  }

  /**
   * Constructor.
   *
   * @param immersiveColumns Column content for display in immersive mode.
   */
  public MicroscopeZoomAssetData(MicroscopeZoomAssetData microscopeZoomAssetData,
      List<AssetColumnData> immersiveColumns) {
    // Key, URL, zoom and isSecured are copied from the given instance, and only the column list is
    // replaced. The private constructor takes the URL before the zoom.
    this(microscopeZoomAssetData.resourceKey, microscopeZoomAssetData.assetUrl,
        microscopeZoomAssetData.microscopeZoom, microscopeZoomAssetData.isSecured,
        Preconditions.checkNotNull(immersiveColumns));
  }

  /**
   * Constructor.
   *
   * @param immersiveColumns Column content for display in immersive mode.
   */
  public MicroscopeZoomAssetData(String exhibitId, String exhibitHash, String assetId,
      String microscopeZoomUrl, cultural.MicroscopeZoom microscopeZoom,
      boolean isSecured, List<AssetColumnData> immersiveColumns) {
    // The three-argument ResourceKey is used, so an asset id is always required here.
    this(new ResourceKey(Preconditions.checkNotNull(exhibitId),
        Preconditions.checkNotNull(exhibitHash), Preconditions.checkNotNull(assetId)),
        Preconditions.checkNotNull(microscopeZoomUrl), Preconditions.checkNotNull(microscopeZoom),
        isSecured, Preconditions.checkNotNull(immersiveColumns));
  }

  /**
   * Constructor.
   *
   * @param immersiveColumns Column content for display in immersive mode.
   */
  private MicroscopeZoomAssetData(ResourceKey resourceKey, String microscopeZoomUrl,
      cultural.MicroscopeZoom microscopeZoom, boolean isSecured,
      List<AssetColumnData> immersiveColumns) {
    this.resourceKey = Preconditions.checkNotNull(resourceKey);
    this.assetUrl = Preconditions.checkNotNull(microscopeZoomUrl);
    this.microscopeZoom = Preconditions.checkNotNull(microscopeZoom);
    this.isSecured = isSecured;
    this.immersiveColumns = Preconditions.checkNotNull(immersiveColumns);
  }

  /**
   * Creates a MicroscopeZoomAssetData for the entire image having the same resource key, url,
   * and content descriptors but with the microscope zoom set to the entire image (so
   * {@link #isSameAsOriginal()} will be {@code true}).
   */
  public MicroscopeZoomAssetData createMicroscopeZoomAssetDataForFullImage() {
    // Same key, URL, isSecured and columns. Only the zoom is reset to the full image.
    return new MicroscopeZoomAssetData(this.getResourceKey(), this.getImageUrl(),
        createMicroscopeZoomForFullImage(), this.isSecured(),
        this.getImmersiveColumns());
  }

  /**
   * Read from parcel {@link #CREATOR}.
   */
  public MicroscopeZoomAssetData(Parcel source) {
    // Fields are read in the same order writeToParcel writes them: key, URL, zoom, isSecured,
    // columns. Changing one side alone misreads every field after it.
    resourceKey = source.readParcelable(getClass().getClassLoader());
    assetUrl = source.readString();

    microscopeZoom = Parcelables.read(source, new cultural.MicroscopeZoom());

    // If the Parcel doesn't have any more data, set isSecured to default to false.
    if (source.dataAvail() != 0) {
      int isSecuredInt = source.readInt();
      // Only 1 means true. Any other stored int reads as false.
      isSecured = (isSecuredInt == 1);
    } else {
      isSecured = false;
    }

    List<AssetColumnData> columnList = Lists.newArrayList();
    source.readTypedList(columnList, AssetColumnData.CREATOR);
    // Columns read from a parcel are held in an immutable copy. Lists passed to the constructors
    // are stored as given.
    immersiveColumns = ImmutableList.copyOf(columnList);
  }

  @Override
  public boolean handle(Handler handler) {
    return handler.handleMicroscopeZoom(this);
  }

  /** @see AssetData#getResourceKey() */
  @Override
  public ResourceKey getResourceKey() {
    return resourceKey;
  }

  /** Returns microscope zoom info for the image. */
  public cultural.MicroscopeZoom getMicroscopeZoom() {
    return microscopeZoom;
  }

  /**
   * Returns the URL to request for the asset.
   */
  public String getImageUrl() {
    return assetUrl;
  }

  /**
   * Whether or not the asset is secured.
   */
  public boolean isSecured() {
    return isSecured;
  }

  /**
   * Returns whether or not the microscope zoom represents the full image (in which case this asset
   * is effectively non-zoomed, so the microscope zoom in the response proto should be ignored).
   */
  public boolean isSameAsOriginal() {
    if (microscopeZoom == null) {
      return true;
    }
    // Both positions must be exactly 0.5. The zoom field is not consulted, so a centred full-size
    // region with any zoom value still counts as the original.
    if (microscopeZoom.getXPosition() != 0.5 || microscopeZoom.getYPosition() != 0.5) {
      return false;
    }
    // A NaN size counts as the full size.
    return !(!Float.isNaN(microscopeZoom.getSizeWidth()) && microscopeZoom.getSizeWidth() != 1.0f
        || !Float.isNaN(microscopeZoom.getSizeHeight()) && microscopeZoom.getSizeHeight() != 1.0f);
  }

  /**
   * Return the contents of the content columns array.
   */
  public List<AssetColumnData> getImmersiveColumns() {
    return immersiveColumns;
  }

  @Override
  public boolean equals(Object o) {
    if (!(o instanceof MicroscopeZoomAssetData)) {
      return false;
    }
    MicroscopeZoomAssetData otherMicroscopeZoomAssetData = (MicroscopeZoomAssetData) o;
    // Only key, zoom and URL take part in equality and in hashCode. Instances that differ only in
    // isSecured or columns are equal.
    return Objects.equal(resourceKey, otherMicroscopeZoomAssetData.resourceKey)
        && MicroProtoBufUtils.equal(microscopeZoom, otherMicroscopeZoomAssetData.microscopeZoom)
        && Objects.equal(assetUrl, otherMicroscopeZoomAssetData.assetUrl);
  }

  @Override
  public String toString() {
    // The URL, isSecured and columns are left out of the string.
    return Objects.toStringHelper(getClass()).add("key", resourceKey)
        .add("zoom", MicroProtoBufUtils.toString(microscopeZoom)).toString();
  }

  @Override
  public int hashCode() {
    return Objects.hashCode(resourceKey, MicroProtoBufUtils.getHashCode(microscopeZoom), assetUrl);
  }

  @Override
  public int describeContents() {
    return 0;
  }

  @Override
  public void writeToParcel(Parcel dest, int flags) {
    dest.writeParcelable(resourceKey, 0);
    dest.writeString(assetUrl);
    Parcelables.write(dest, microscopeZoom);
    // Written as 1 or 0 before the columns. The reader depends on this position and encoding.
    dest.writeInt(isSecured ? 1 : 0);
    dest.writeTypedList(immersiveColumns);
  }
}
