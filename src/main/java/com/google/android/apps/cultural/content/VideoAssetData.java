/*
 * Holds the data needed to show a video asset: its video id, resource key, optional YouTube title
 * and length, and optional playback start offset and duration. The main constructor copies these
 * out of the asset and asset-info protos once, so later reads never touch the protos.
 * writeToParcel sends the object through a Parcel, and the private Parcel constructor rebuilds it,
 * reading the fields in the same order. handle passes this object to a visitor's handleVideo.
 */
package com.google.android.apps.cultural.content;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.common.base.Objects;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.protos.micro.cultural;

/**
 * Wrapper around Cultural proto supporting a video asset.
 */
public class VideoAssetData implements AssetData {
 private final ResourceKey resourceKey;

  private final String videoId;

  private final String videoTitle;

  private final double videoLength;

  private final Optional<Long> videoStartOffsetInMillis;

  private final Optional<Long> videoPlayDurationInMillis;

  /**
   * @param exhibitId @NonNull id of the exhibit
   * @param exhibitHash @NonNull hash of the exhibit
   * @param asset @NonNull video asset
   */
  public VideoAssetData(
      String exhibitId, String exhibitHash, cultural.AssetInfo assetInfo, cultural.Asset asset) {
    // The asset null check happens here, before any other field is read. asset.getId() must also
    // be non-null because it becomes part of the resource key.
    this.videoId = Preconditions.checkNotNull(asset).getVideoId();
    this.resourceKey = new ResourceKey(Preconditions.checkNotNull(exhibitId),
        Preconditions.checkNotNull(exhibitHash), Preconditions.checkNotNull(asset.getId()));

    // Both the extension and its YouTube information must be present; if either is missing, the
    // fallback branch runs.
    if (asset.hasMobileAssetExtension() && asset.getMobileAssetExtension().hasYoutubeInformation()) {
      cultural.mobile.YoutubeInformation ytInfo =
          asset.getMobileAssetExtension().getYoutubeInformation();
      this.videoTitle = ytInfo.getTitle();
      this.videoLength = ytInfo.getLength();
    } else {
      this.videoTitle = null;
      this.videoLength = 0.0;
    }

    // assetInfo may be null, which, like missing stream info, leaves both playback values absent.
    // Otherwise each value is set on its own, so a start offset can exist without a duration.
    if (assetInfo != null && assetInfo.hasStreamInfo()) {
      cultural.AssetInfo.StreamInfo streamInfo = assetInfo.getStreamInfo();
      if (streamInfo.hasStartMillis()) {
        this.videoStartOffsetInMillis = Optional.of(streamInfo.getStartMillis());
      } else {
        this.videoStartOffsetInMillis = Optional.absent();
      }

      if (streamInfo.hasDurationMillis()) {
        this.videoPlayDurationInMillis = Optional.of(streamInfo.getDurationMillis());
      } else {
        this.videoPlayDurationInMillis = Optional.absent();
      }
    } else {
      this.videoStartOffsetInMillis = Optional.absent();
      this.videoPlayDurationInMillis = Optional.absent();
    }
  }

  /**
   * Reads in exactly the order writeToParcel writes: id, title, length, resource key, then start
   * offset and duration. Changing one side without the other corrupts every field after the
   * change.
   */
  private VideoAssetData(Parcel source) {
    this.videoId = source.readString();
    this.videoTitle = source.readString();
    this.videoLength = source.readDouble();
    // The class's own loader is passed so that the Creator of the parcelled ResourceKey can be
    // found.
    this.resourceKey = source.readParcelable(getClass().getClassLoader());
    // readValue returns null where an absent value was written, and fromNullable turns that back
    // into absent.
    this.videoStartOffsetInMillis =
        Optional.fromNullable((Long) source.readValue(getClass().getClassLoader()));
    this.videoPlayDurationInMillis =
        Optional.fromNullable((Long) source.readValue(getClass().getClassLoader()));
  }

  @Override
  public boolean handle(AssetData.Handler assetDataHandler) {
    // Double dispatch: the handler's handleVideo receives this object, and its boolean result is
    // returned unchanged.
    return assetDataHandler.handleVideo(this);
  }

  @Override
  public ResourceKey getResourceKey() {
    return resourceKey;
  }

  public String getVideoId() {
    return this.videoId;
  }

  /*
   * Returns null if the asset has no YouTube information.
   */
  public String getVideoTitle() {
    return this.videoTitle;
  }

  /*
   * Returns 0.0 if the asset has no YouTube information.
   */
  public double getVideoLength() {
    return this.videoLength;
  }

  /**
   * The video's playback start offset in milliseconds.
   *
   * @return An Optional containing the video's start offset in milliseconds or an absent Optional
   * if the video doesn't have one.
   */
  public Optional<Long> getVideoStartOffsetInMillis() {
    return videoStartOffsetInMillis;
  }

  /**
   * The duration of playback in milliseconds.
   *
   * @return An Optional containing the video's duration in milliseconds or an absent Optional if
   * the video doesn't have one.
   */
  public Optional<Long> getVideoPlayDurationInMillis() {
    return videoPlayDurationInMillis;
  }

  //// Object methods.
  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }

    if (o instanceof VideoAssetData) {
      VideoAssetData otherCellData = (VideoAssetData) o;

      // All six fields take part. videoLength is boxed to Double, so 0.0 and -0.0 compare unequal,
      // while two NaN lengths compare equal.
      return Objects.equal(resourceKey, otherCellData.resourceKey)
          && Objects.equal(videoId, otherCellData.videoId)
          && Objects.equal(videoTitle, otherCellData.videoTitle)
          && Objects.equal(videoLength, otherCellData.videoLength)
          && Objects.equal(videoStartOffsetInMillis, otherCellData.videoStartOffsetInMillis)
          && Objects.equal(videoPlayDurationInMillis, otherCellData.videoPlayDurationInMillis);
    }

    return false;
  }

  @Override
  public int hashCode() {
    // Uses the same six fields as equals, so equal objects always have equal hashes.
    return Objects.hashCode(resourceKey, videoId, videoTitle, videoLength,
        videoStartOffsetInMillis, videoPlayDurationInMillis);
  }

  @Override
  public int describeContents() {
    return 0;
  }

  @Override
  public void writeToParcel(Parcel dest, int flags) {
    dest.writeString(videoId);
    dest.writeString(videoTitle);
    dest.writeDouble(videoLength);
    dest.writeParcelable(resourceKey, /* flags= */ 0);
    // An absent Optional is written as null, which writeValue accepts; a present one is written as
    // its Long.
    dest.writeValue(videoStartOffsetInMillis.orNull());
    dest.writeValue(videoPlayDurationInMillis.orNull());
  }

  public static final Parcelable.Creator<VideoAssetData> CREATOR =
      new Parcelable.Creator<VideoAssetData>() {
        @Override
        public VideoAssetData createFromParcel(Parcel source) {
          return new VideoAssetData(source);
        }

        @Override
        public VideoAssetData[] newArray(int size) {
          return new VideoAssetData[size];
        }
      };
}
