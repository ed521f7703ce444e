/*
 * Parcelable value holding a video id, an optional title and a length stored as a double. CREATOR
 * rebuilds an instance by reading the fields in the same order that writeToParcel writes them.
 */
package com.google.android.apps.cultural.content;

import android.os.Parcel;
import android.os.Parcelable;

/** A YouTube video of a cell: its id, and its title and length when the server gives them. */
public class YouTubeVideoData implements Parcelable {

  private final String id;
  private final String title;
  private final double length;

  public YouTubeVideoData(String id) {
    // With only an id, the title is null and the length is 0.
    this(id, null, 0.0);
  }

  public YouTubeVideoData(String id, String title, double length) {
    this.id = id;
    this.title = title;
    this.length = length;
  }

  public String getId() {
    return id;
  }

  public String getTitle() {
    return title;
  }

  public long getLengthSeconds() {
    // The cast truncates toward zero, so a length of 125.9 gives 125 seconds.
    return (long) length;
  }

  @Override
  public int describeContents() {
    return 0;
  }

  @Override
  public void writeToParcel(Parcel dest, int flags) {
    // The write order must match the read order in createFromParcel.
    dest.writeString(id);
    dest.writeString(title);
    dest.writeDouble(length);
  }

  public static final Parcelable.Creator<YouTubeVideoData> CREATOR =
      new Parcelable.Creator<YouTubeVideoData>() {
        @Override
        public YouTubeVideoData createFromParcel(Parcel source) {
          // Java evaluates arguments left to right, so id, title and length are read in their
          // written order.
          return new YouTubeVideoData(source.readString(), source.readString(),
              source.readDouble());
        }

        @Override
        public YouTubeVideoData[] newArray(int size) {
          return new YouTubeVideoData[size];
        }
      };
}
