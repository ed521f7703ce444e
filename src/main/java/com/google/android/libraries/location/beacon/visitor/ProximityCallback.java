package com.google.android.libraries.location.beacon.visitor;

import com.google.android.libraries.location.beacon.shared.BeaconEvent;
import com.google.android.libraries.location.beacon.shared.ErrorCode;

/**
 * Defines the methods used by {@link ProximityClient} to alert the app to Proximity Beacon
 * presence and absence. It features notifications for the "found", "updated" and "lost"
 * events, plus a failure notification.
 *
 * <p>A ProximityCallback class should override the desired methods. The overridden methods
 * are called from a broadcast receiver registered with the local broadcast manager.
 */
public abstract class ProximityCallback {
  /**
   * This method is invoked when a Proximity Beacon appears within the detection of
   * the device.
   *
   * @param beacon A {@link BeaconEvent} object containing relevant information about
   * the Proximity Beacon.
   *
   * @see ProximityClient#requestProximityUpdates
   */
  public void onBeaconFound(BeaconEvent beacon) {}

  /**
   * This method is invoked when a Proximity Beacon has been updated or changed.
   *
   * @param beacon A {@link BeaconEvent} object containing relevant information about
   * the Proximity Beacon.
   *
   * @see ProximityClient#requestProximityUpdates
   */
  public void onBeaconUpdate(BeaconEvent beacon) {}

  /**
   * This method is invoked when the Proximity Beacon in question is considered lost.
   *
   * @param beacon A {@link BeaconEvent} object containing relevant information about the
   * Proximity Beacon.
   *
   * @see ProximityClient#requestProximityUpdates
   */
  public void onBeaconLost(BeaconEvent beacon) {}

  /**
   * This method is invoked when an error of some kind has occurred which has
   * prevented satisfying the parameters given to
   * {@link ProximityClient#requestProximityUpdates}.
   *
   * @param errorCode The {@link ErrorCode} that was encountered.
   *
   * @see ProximityClient#requestProximityUpdates
   */
  public void onFailure(ErrorCode errorCode) {}
}
