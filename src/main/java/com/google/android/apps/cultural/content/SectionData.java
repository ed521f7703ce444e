package com.google.android.apps.cultural.content;

import android.location.Location;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.apps.cultural.util.LocationUtils;
import com.google.android.apps.cultural.util.Parcelables;
import com.google.android.apps.cultural.util.PropertyUtil;
import com.google.common.base.Function;
import com.google.common.base.Objects;
import com.google.common.base.Preconditions;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.protos.micro.cultural;

import java.util.List;

/**
 * SectionData wraps a TourStopInfo protocol buffer together with its section index.
 */
public class SectionData implements Parcelable {

  /**
   * Converts a {@link SectionData} to a {@link Location} of the section.
   */
  public static final Function<SectionData, Location> TOUR_STOP_LOCATION_FUNCTION =
      new Function<SectionData, Location>() {
    @Override
    public Location apply(SectionData tsd) {
      // Adapter for Guava transforms. It returns whatever getTourStopLocation gives, including
      // null.
      return tsd.getTourStopLocation();
    }
  };

  /**
   * Returns an Iterable containing location information for the given SectionData and the section
   * in the list before it, or null if either has no location.
   *
   * Example usage:
   * Iterable<SectionData> allSections = ...;
   * Iterable<Iterable<Location>> paths = Iterables.transform(allSections,
   *     new CreatePathFunction());
   */
  public static class CreatePathFunction
      implements Function<SectionData, Iterable<Location>> {
    /**
     * Stateful: each call depends on the previous one. One instance serves one ordered pass, since
     * reusing it carries the last section into the next pass.
     */
    private SectionData previousSection = null;

    @Override
    public Iterable<Location> apply(SectionData tsd) {
      // The section is recorded before the checks. A section without a location still becomes the
      // previous one, so the call after it also returns null.
      SectionData localPreviousSection = previousSection;
      previousSection = tsd;
      if (tsd != null && tsd.getTourStopLocation() != null
          && localPreviousSection != null
          && localPreviousSection.getTourStopLocation() != null) {
        // The first call of a pass always returns null because there is no previous section.
        return tsd.getPathToThisSection(localPreviousSection.getTourStopLocation());
      }
      return null;
    }
  }

  private final cultural.TourStopInfo tourStopInfo;
  private final int index;

  public SectionData(cultural.TourStopInfo tourStopInfo, int sectionPosition) {
    this.tourStopInfo = Preconditions.checkNotNull(tourStopInfo);
    this.index = sectionPosition;
  }

  /**
   * Return it's {@link android.location.Location} associate with current section.
   */
  public Location getTourStopLocation() {
    // Uses the same property key as hasLocation; both must change together.
    cultural.LocationValue locationValue = PropertyUtil.getLocationValue(
        tourStopInfo.getMetadata(), 5597411090972991254L);
    return LocationUtils.toLocation(locationValue);
  }

  /**
   * Returns a list of coordinates in the walk from the given starting position to the item this
   * section describes.
   */
  public List<Location> getPathToThisSection(Location firstLocation) {
    // Capacity is the intermediate points plus the start and end. Example: 3 stored path points
    // give a list of 5.
    List<Location> path = Lists.newArrayListWithCapacity(
        tourStopInfo.getPathToThisStopList().size() + 2);
    path.add(firstLocation);
    Iterables.addAll(path, Iterables.transform(tourStopInfo.getPathToThisStopList(),
        LocationUtils.TO_LOCATION_FUNCTION));
    path.add(getTourStopLocation());
    return path;
  }

  /**
   * Return section index.
   */
  public int getIndex() {
    return this.index;
  }

  /**
   * Return section title associate with current section.
   */
  public String getTitleHtml() {
    return PropertyUtil.getTextHtml(tourStopInfo.getMetadata(), 3274819640417427471L);
  }

  /**
   * Returns whether the section has a location value and no floor plan location.
   */
  public boolean hasLocation() {
    // A floor-plan location makes this false even when the metadata holds a location value.
    return !tourStopInfo.hasFloorPlanLocation()
        && (PropertyUtil.getLocationValue(tourStopInfo.getMetadata(),
        5597411090972991254L) != null);
  }

  /**
   * Return section description associate with current section.
   */
  public String getDescriptionHtml() {
    return PropertyUtil.getTextHtml(
        tourStopInfo.getMetadata(), 926347890406108465L);
  }

  @Override
  public boolean equals(Object o) {
    // Equality depends only on tourStopInfo. Sections with different indexes but the same info are
    // equal.
    return !(o instanceof SectionData) ? false
        : Objects.equal(tourStopInfo, ((SectionData) o).tourStopInfo);
  }

  @Override
  public int hashCode() {
    return Objects.hashCode(tourStopInfo);
  }

  @Override
  public int describeContents() {
    return 0;
  }

  @Override
  public void writeToParcel(Parcel dest, int flags) {
    // Order must match the parcel constructor: tourStopInfo, then index.
    Parcelables.write(dest, tourStopInfo);
    dest.writeInt(index);
  }

  /**
   *Constructor to read from parcel {@link #CREATOR}.
   */
  public SectionData(Parcel source) {
    this.tourStopInfo = Parcelables.read(source, new cultural.TourStopInfo());
    this.index = source.readInt();
  }

  /** Generates android.os.Parcelable */
  public static final Parcelable.Creator<SectionData> CREATOR =
      new Parcelable.Creator<SectionData>() {
        @Override
        public SectionData createFromParcel(Parcel source) {
          return new SectionData(source);
        }

        @Override
        public SectionData[] newArray(int size) {
          return new SectionData[size];
        }
      };

}
