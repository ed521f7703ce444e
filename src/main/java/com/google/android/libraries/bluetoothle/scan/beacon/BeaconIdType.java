package com.google.android.libraries.bluetoothle.scan.beacon;

/**
 * Represents the type of ID used in Beacons.
 */
public class BeaconIdType {
  /**
   * Plain int codes. getBeaconIdType returns one of them, so the values must stay distinct.
   */
  public static final int UNKNOWN = 0;
  public static final int IBEACON = 1;
  public static final int GBEACON_V1 = 2;
  public static final int GBEACON_V3_STABLE = 3;
  public static final int GBEACON_V3_EPHEMERAL = 4;
  public static final int ALTBEACON = 5;
}
