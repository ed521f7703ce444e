/*
 * Checks that BeaconDecoderFactory picks the right decoder class for each kind of raw
 * advertisement, and that the chosen decoder reads ids, instance, calibrated power, path loss and
 * telemetry at the offsets the frame lays out. Every input comes from the byte helpers at the end:
 * a flags structure, then one manufacturer-specific or 16-bit service data structure whose 16-bit
 * id is written low byte first. The last test shows that frames cut short get no decoder.
 */
package com.google.android.libraries.bluetoothle.scan.beacon;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.util.UUID;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Advertisements as beacons send them, each decoded by the decoder the factory picks. */
@RunWith(RobolectricTestRunner.class)
public class BeaconDecodersTest {

  /**
   * Sixteen bytes counting up 0x10 … 0x1f; read big-endian they give BEACON_UUID below.
   */
  private static final byte[] UUID_BYTES = bytes(16, 0x10);
  private static final UUID BEACON_UUID = UUID.fromString("10111213-1415-1617-1819-1a1b1c1d1e1f");
  private final BeaconDecoderFactory factory = new BeaconDecoderFactory();

  @Test
  public void altBeacon() {
    byte[] advertisement = manufacturer(0x0118,
        concat(new byte[] {(byte) 0xbe, (byte) 0xac}, UUID_BYTES, new byte[] {0, 0, 1, 2, -59, 0}));
    BeaconDecoder decoder = factory.getBeaconDecoder(advertisement);

    assertTrue(decoder instanceof AltBeaconDecoder);
    assertEquals(BEACON_UUID, decoder.getBeaconUUID(advertisement).getUuid());
    assertEquals(Long.valueOf(0x0102), decoder.getBeaconInstance(advertisement));
    assertEquals(Integer.valueOf(-59), decoder.getCalibratedBeaconTxPower(advertisement));
    // The expected path loss is 41 plus the calibrated power minus the RSSI: 41 + (-59) - (-70) =
    // 52.
    assertEquals(Integer.valueOf(41 - 59 + 70), decoder.getPathLoss(advertisement, -70));
  }

  @Test
  public void appleBeacon() {
    byte[] advertisement = manufacturer(0x004c,
        concat(new byte[] {0x02, 0x15}, UUID_BYTES, new byte[] {0, 7, 0, 9, -60}));
    BeaconDecoder decoder = factory.getBeaconDecoder(advertisement);

    assertTrue(decoder instanceof AppleBeaconDecoder);
    assertEquals(BEACON_UUID, decoder.getBeaconUUID(advertisement).getUuid());
    // Bytes 00 07 and 00 09 after the UUID are joined into one instance, 0x00070009, and the byte
    // after them is the calibrated power.
    assertEquals(Long.valueOf(0x00070009), decoder.getBeaconInstance(advertisement));
    assertEquals(Integer.valueOf(-60), decoder.getCalibratedBeaconTxPower(advertisement));
  }

  @Test
  public void googleBeaconV3() {
    byte[] advertisement = serviceData(0xfef4,
        concat(new byte[] {0x00, 0x00, -61}, bytes(10, 0x20), bytes(6, 0x30)));
    BeaconDecoder decoder = factory.getBeaconDecoder(advertisement);

    assertTrue(decoder instanceof GoogleBeaconV3Decoder);
    // The 10-byte namespace fills the low 80 bits of the UUID: its first two bytes become the low
    // end of the most significant long, the other eight the whole least significant long.
    assertEquals(new UUID(0x2021L, 0x2223242526272829L), decoder.getBeaconUUID(advertisement).getUuid());
    assertEquals(Long.valueOf(0x303132333435L), decoder.getBeaconInstance(advertisement));
    assertEquals(Integer.valueOf(-61), decoder.getCalibratedBeaconTxPower(advertisement));

    // Telemetry follows in the manufacturer data of company 0x00e0, after its length byte.
    byte[] withTelemetry = concat(advertisement, structure(0xff, new byte[] {-32, 0, 2, 7, 8}));
    assertArrayEquals(new byte[] {7, 8}, decoder.getTelemetry(withTelemetry));
    // Here the length byte 0x82 is not matched by the single byte that follows it, so no telemetry
    // is returned.
    byte[] longerThanItsData = concat(advertisement, structure(0xff, new byte[] {-32, 0, -126, 7}));
    assertNull(decoder.getTelemetry(longerThanItsData));
  }

  @Test
  public void zipBeaconFrames() {
    // Service 0xfeaa frames start with a frame type byte; 0x00 is followed by power, a 10-byte
    // namespace and a 6-byte instance, which getBeaconIdBytes returns joined as 16 bytes.
    byte[] uid = serviceData(0xfeaa, concat(new byte[] {0x00, -20}, bytes(10, 0x40), bytes(6, 0x50)));
    BeaconDecoder uidDecoder = factory.getBeaconDecoder(uid);
    assertTrue(uidDecoder instanceof ZipBeaconV2UidDecoder);
    assertArrayEquals(concat(bytes(10, 0x40), bytes(6, 0x50)), uidDecoder.getBeaconIdBytes(uid));
    assertEquals(Integer.valueOf(-20), uidDecoder.getCalibratedBeaconTxPower(uid));

    byte[] url = serviceData(0xfeaa, new byte[] {0x10, -20, 0x03, 'e', 'x', 0x07});
    BeaconDecoder urlDecoder = factory.getBeaconDecoder(url);
    assertTrue(urlDecoder instanceof ZipBeaconV2UrlDecoder);
    assertFalse(urlDecoder.supportsBeaconIdAndTxPower(url));

    // Thirteen telemetry bytes; the decoder returns them without the leading frame type byte 0x20.
    byte[] telemetry = concat(new byte[] {0x00, 0x0b, (byte) 0xb8, 0x15, 0x00}, bytes(8, 0x60));
    byte[] tlm = serviceData(0xfeaa, concat(new byte[] {0x20}, telemetry));
    BeaconDecoder tlmDecoder = factory.getBeaconDecoder(tlm);
    assertTrue(tlmDecoder instanceof ZipBeaconV2TlmDecoder);
    assertArrayEquals(telemetry, tlmDecoder.getTelemetry(tlm));

    byte[] eidr = serviceData(0xfeaa, concat(new byte[] {0x30, -25}, bytes(6, 0x70)));
    BeaconDecoder eidrDecoder = factory.getBeaconDecoder(eidr);
    assertTrue(eidrDecoder instanceof ZipBeaconV2EidrDecoder);
    assertArrayEquals(bytes(6, 0x70), eidrDecoder.getBeaconIdBytes(eidr));
  }

  @Test
  public void malformedFramesAreRefused() {
    // A 0x00 frame missing its 6 instance bytes, and a 0x02 0x15 payload that stops right after
    // the UUID, are each too short to get a decoder.
    assertNull(factory.getBeaconDecoder(
        serviceData(0xfeaa, concat(new byte[] {0x00, -20}, bytes(10, 0x40)))));
    assertNull(factory.getBeaconDecoder(
        manufacturer(0x004c, concat(new byte[] {0x02, 0x15}, UUID_BYTES))));
  }

  /** A flags structure and one manufacturer-specific structure, as a beacon advertises them. */
  private static byte[] manufacturer(int company, byte[] payload) {
    // The company id is written low byte first, so 0x004c becomes 0x4c 0x00.
    return advertisement(0xff, concat(new byte[] {(byte) company, (byte) (company >> 8)}, payload));
  }

  /** A flags structure and one 16-bit service data structure. */
  private static byte[] serviceData(int uuid16, byte[] payload) {
    return advertisement(0x16, concat(new byte[] {(byte) uuid16, (byte) (uuid16 >> 8)}, payload));
  }

  private static byte[] advertisement(int type, byte[] data) {
    return concat(new byte[] {0x02, 0x01, 0x06}, structure(type, data));
  }

  private static byte[] structure(int type, byte[] data) {
    // The length byte counts the type byte as well as the data, so five data bytes give a length
    // of 6.
    return concat(new byte[] {(byte) (data.length + 1), (byte) type}, data);
  }

  private static byte[] bytes(int count, int first) {
    byte[] bytes = new byte[count];
    for (int i = 0; i < count; i++) {
      bytes[i] = (byte) (first + i);
    }
    return bytes;
  }

  private static byte[] concat(byte[]... parts) {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    for (byte[] part : parts) {
      out.write(part, 0, part.length);
    }
    return out.toByteArray();
  }
}
