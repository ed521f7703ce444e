package com.google.android.apps.cultural.util;

import android.location.Location;

import com.google.common.base.Function;
import com.google.protos.micro.cultural;

/** Turns the location values of the metadata into {@link Location}s. */
public final class LocationUtils {

  private static final String PROVIDER = "ci.metadata";

  public static final Function<cultural.LocationValue, Location> TO_LOCATION_FUNCTION =
      new Function<cultural.LocationValue, Location>() {
        @Override
        public Location apply(cultural.LocationValue locationValue) {
          return toLocation(locationValue);
        }
      };

  /** Returns the value's coordinates as a location, or null without a value or coordinates. */
  public static Location toLocation(cultural.LocationValue locationValue) {
    if (locationValue == null || !locationValue.hasCoordinates()) {
      return null;
    }
    Location location = new Location(PROVIDER);
    location.setLatitude(locationValue.getCoordinates().getLat());
    location.setLongitude(locationValue.getCoordinates().getLng());
    return location;
  }

  private LocationUtils() {}
}
