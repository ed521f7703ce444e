/*
 * Declares no methods, only constants for the v2 format: the 16-bit service code FEAA, that code
 * expanded with the Bluetooth base UUID (which BeaconFilterBuilder matches on), a frame-type
 * offset and the frame-type byte values.
 */
package com.google.android.libraries.bluetoothle.scan.beacon;

import android.os.ParcelUuid;

/** Base decoder of io/zip beacon packets format v2. */
public abstract class ZipBeaconV2Decoder extends BeaconDecoder {

  public static final String SERVICE_DATA_UUID = "0000FEAA-0000-1000-8000-00805F9B34FB";
  public static final ParcelUuid SERVICE_DATA_PARCELUUID =
      ParcelUuid.fromString(SERVICE_DATA_UUID);
  public static final short SERVICE_DATA_CODE = (short) 0xfeaa;
  public static final int FRAME_TYPE_OFFSET = 11;
  public static final short UUID_FRAME_BYTE = (short) 0x00;
  public static final short URL_FRAME_BYTE = (short) 0x10;
  public static final short TLM_FRAME_BYTE = (short) 0x20;
  public static final short EIDL_FRAME_BYTE = (short) 0x40;
  public static final short EIDR_FRAME_BYTE = (short) 0x30;
}
