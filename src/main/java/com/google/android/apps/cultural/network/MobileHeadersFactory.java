package com.google.android.apps.cultural.network;

import com.google.protos.micro.cultural;

/**
 * Creates a mobile protocol device data that will change as the device state
 * changes.
 */
public interface MobileHeadersFactory {
  /**
   * Creates a new device instance, filling previously known headers
   * and device data.
   *
   * @return the device data
   */
  public cultural.mobile.Device createDevice();

  /**
   * Updates the device data with any state changes.
   */
  public void update(cultural.mobile.Device device);

  /**
   * Returns the application data used in request headers.
   */
  public cultural.mobile.Application getApplication();
  /**
   * Builds a request whose header carries the given device and the application data.
   */
  public cultural.mobile.MobileRequest getMobileRequest(cultural.mobile.Device device);
}
