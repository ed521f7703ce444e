package com.google.android.apps.cultural.ui.controller;

import static com.google.common.base.Preconditions.checkNotNull;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.apps.cultural.content.CellAudioData;
import com.google.common.base.Strings;

import java.util.Iterator;
import java.util.List;

/**
 * Audio data for a batch of audio segments.
 */
public class AudioBatch implements Parcelable {
  private static final String TAG = "ci.AudioIndex";

  // Parcel constant
  public static final Parcelable.Creator<AudioBatch> CREATOR = new Parcelable.Creator<AudioBatch>() {

    public AudioBatch createFromParcel(Parcel in) {
      // Must read the same single list that writeToParcel writes. The class loader is needed to
      // rebuild the CellAudioData elements.
      List<CellAudioData> audioList = in.readArrayList(getClass().getClassLoader());
      return new AudioBatch(audioList);
    }

    public AudioBatch[] newArray(int size) {
      return new AudioBatch[size];
    }
  };

  // Undefined index

  public static final int UNDEFINED = -1;

  // Duration of unknown length audio

  public static final int UNKNOWN_AUDIO_LENGTH = -1;

  // A list of audio resources in this batch.

  private final List<CellAudioData> audioList;

  // Constructor for a batch of the given audio resources.

  public AudioBatch(List<CellAudioData> audioList) {
    this.audioList = checkNotNull(audioList);
  }

  public int size() {
    return audioList.size();
  }

  // Get the index of the audio segment at a position.

  public int getAudioIndex(int posMsec) {
    // Example with durations 1000, 2000, 3000: position 999 gives 0, 1000 gives 1, and 6000 gives
    // 2. A position equal to a boundary belongs to the later segment, except at the very end.
    int index = AudioBatch.UNDEFINED;
    if (posMsec >= 0) {
      Iterator<CellAudioData> it = audioList.iterator();
      if (it.hasNext()) {
        long acum = 0;
        do {
          index++;
          CellAudioData cellAudioData = it.next();
          acum += cellAudioData.getDurationMsec();
        } while ((acum <= posMsec) && it.hasNext());
        // Past the total length, for example 6001 above, the result is UNDEFINED. A negative
        // position or an empty list also gives UNDEFINED.
        if (acum < posMsec) {
          index = AudioBatch.UNDEFINED;
        }
      }
    }
    return index;
  }

  // Get the offset in an audio segment.

  public int getAudioOffset(int index, int posMsec) {
    // Example: durations 1000 and 2000, index 1 and position 1500 give offset 500.
    return posMsec - getAcumTimeInMs(index);
  }

  // Get the index of the next non-empty audio segment from a position.

  public int getNextIndex(int index) {
    // Starting from UNDEFINED (-1) checks index 0 first. Entries with a null or empty URL, or a
    // duration of 0 or less, are skipped.
    int newIndex = index + 1;
    while ((newIndex < audioList.size())
        && (Strings.isNullOrEmpty(audioList.get(newIndex).getUrl())
            || audioList.get(newIndex).getDurationMsec() <= 0)) {
      newIndex++;
    }
    return ((newIndex >= audioList.size()) ? AudioBatch.UNDEFINED : newIndex);
  }

  // Get the acummulated time in the batch up to an audio index minus 1.

  public int getAcumTimeInMs(int index) {
    int acumTime = 0;
    int i = 0;
    for (CellAudioData audioData : audioList) {
      // Sums the durations of entries before the index. An index of 0 or less gives 0, and an
      // index past the end sums every entry.
      if (i >= index) {
        break;
      }
      acumTime += audioData.getDurationMsec();
      i++;
    }
    return acumTime;
  }

  // Get the total Audio length in msec.

  public long getTotalLengthInMs() {
    return getAcumTimeInMs(audioList.size());
  }

  // Get the exhibit ID from an index.

  public String getAudioExhibitId(int index) {
    // These index getters throw IndexOutOfBoundsException for UNDEFINED or any out-of-range index.
    return audioList.get(index).getExhibitId();
  }

  // Get the exhibit hash from an index.

  public String getAudioExhibitHash(int index) {
    return audioList.get(index).getExhibitHash();
  }

  // Get the audio URL from an index.

  public String getAudioUrl(int index) {
    return audioList.get(index).getUrl();
  }

  // Get the audio title from an index.

  public String getTitle(int index) {
    CharSequence titleSpan = audioList.get(index).getTitleHtml();
    return titleSpan.toString();
  }

  // Get the audio duration from an index.

  public long getDuration(int index) {
    return audioList.get(index).getDurationMsec();
  }

  ////////////////////////////////////////////////////////////////////////////////
  // Implementation of the Parcelable interface.
  //

  public int describeContents() {
    return 0;
  }

  public void writeToParcel(Parcel out, int flags) {
    out.writeList(audioList);
  }
}
