package com.google.android.libraries.bluetoothle.scan;

import android.bluetooth.BluetoothDevice;

import java.util.concurrent.TimeUnit;

/** A sighting of a device: its advertisement, its signal strength and when it was seen. */
public final class ScanResult {

  private final BluetoothDevice device;
  private final ScanRecord scanRecord;
  private final int rssi;
  private final long timestampNanos;

  /** @param timestampNanos when the device was seen, in nanoseconds since the epoch */
  public ScanResult(BluetoothDevice device, ScanRecord scanRecord, int rssi, long timestampNanos) {
    this.device = device;
    this.scanRecord = scanRecord;
    this.rssi = rssi;
    this.timestampNanos = timestampNanos;
  }

  public BluetoothDevice getDevice() {
    return device;
  }

  public ScanRecord getScanRecord() {
    return scanRecord;
  }

  public int getRssi() {
    return rssi;
  }

  public long getTimestampNanos() {
    return timestampNanos;
  }

  public long getTimestampMillis() {
    return TimeUnit.NANOSECONDS.toMillis(timestampNanos);
  }

  @Override
  public String toString() {
    return "ScanResult{device=" + device + ", rssi=" + rssi + ", timestampNanos=" + timestampNanos
        + ", scanRecord=" + scanRecord + "}";
  }
}
