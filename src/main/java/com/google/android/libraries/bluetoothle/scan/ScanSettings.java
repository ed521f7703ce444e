package com.google.android.libraries.bluetoothle.scan;

import java.util.concurrent.TimeUnit;

/**
 * How a scan runs and reports. Scan modes: 0 low power, 1 balanced, 2 low latency, 3
 * opportunistic (no scanning of its own). Callback types are bits: 1 every match, 2 first match,
 * 4 match lost. A report delay above 0 makes a batch scan; its results are full (0) or abbreviated
 * (1).
 */
public final class ScanSettings {

  /** A device not seen for this long is forgotten. */
  public static final long DEFAULT_SCAN_LOST_MILLIS = TimeUnit.SECONDS.toMillis(30);

  private final int scanMode;
  private final int callbackType;
  private final int scanResultType;
  private final long reportDelayMillis;
  private final long lostDelayMillis;
  private final int matchMode;
  private final int numOfMatches;

  /** Whether the hardware reports found and lost devices itself; never for this library. */
  public final boolean isHardwareFoundAndLostSupported = false;

  private ScanSettings(Builder builder) {
    scanMode = builder.scanMode;
    callbackType = builder.callbackType;
    scanResultType = builder.scanResultType;
    reportDelayMillis = builder.reportDelayMillis;
    lostDelayMillis = builder.lostDelayMillis;
    matchMode = builder.matchMode;
    numOfMatches = builder.numOfMatches;
  }

  /** Orders scan modes by the power they draw: opportunistic, low power, balanced, low latency. */
  public static int getScanModePriority(int scanMode) {
    switch (scanMode) {
      case 3:
        return 0;
      case 0:
        return 1;
      case 2:
        return 3;
      default:
        return 2;
    }
  }

  public int getScanMode() {
    return scanMode;
  }

  public int getCallbackType() {
    return callbackType;
  }

  public int getScanResultType() {
    return scanResultType;
  }

  public long getReportDelayMillis() {
    return reportDelayMillis;
  }

  public long getLostDelayMillis() {
    return lostDelayMillis;
  }

  /** Lost devices are told by the lost delay in milliseconds; scan cycles don't count. */
  public int getLostScanCycles() {
    return 0;
  }

  /** The platform's equivalent settings. */
  public android.bluetooth.le.ScanSettings toOs() {
    android.bluetooth.le.ScanSettings.Builder builder = new android.bluetooth.le.ScanSettings
        .Builder().setScanMode(scanMode == 3 ? -1 : scanMode).setReportDelay(reportDelayMillis);
    if (matchMode > 0) {
      builder.setMatchMode(matchMode);
    }
    if (numOfMatches > 0) {
      builder.setNumOfMatches(numOfMatches);
    }
    return builder.build();
  }

  /** Builds settings: a balanced serial scan of every match by default. */
  public static final class Builder {
    private int scanMode = 1;
    private int callbackType = 1;
    private int scanResultType;
    private long reportDelayMillis;
    private long lostDelayMillis;
    private int matchMode;
    private int numOfMatches;

    public Builder setScanMode(int scanMode) {
      if (scanMode < 0 || scanMode > 3) {
        throw new IllegalArgumentException("Invalid scan mode " + scanMode);
      }
      this.scanMode = scanMode;
      return this;
    }

    public Builder setCallbackType(int callbackType) {
      this.callbackType = callbackType;
      return this;
    }

    public Builder setScanResultType(int scanResultType) {
      this.scanResultType = scanResultType;
      return this;
    }

    public Builder setReportDelayMillis(long reportDelayMillis) {
      if (reportDelayMillis < 0) {
        throw new IllegalArgumentException("Negative report delay");
      }
      this.reportDelayMillis = reportDelayMillis;
      return this;
    }

    public Builder setLostDelayMillis(long lostDelayMillis) {
      this.lostDelayMillis = lostDelayMillis;
      return this;
    }

    public Builder setMatchMode(int matchMode) {
      this.matchMode = matchMode;
      return this;
    }

    public Builder setNumOfMatches(int numOfMatches) {
      this.numOfMatches = numOfMatches;
      return this;
    }

    public ScanSettings build() {
      return new ScanSettings(this);
    }
  }
}
