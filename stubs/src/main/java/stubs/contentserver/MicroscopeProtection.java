// Part of the stand-in content server (see ContentServer): the protection of secured microscope
// images as the app's MicroscopeSecurityUtil reads it. Parameters and tokens are encrypted with
// the channel key that the app and the data share, tiles with the parameters' key, and each tile
// request must carry the tile token signed with the parameters' token key.
package stubs.contentserver;

import com.google.common.io.BaseEncoding;
import com.google.protos.micro.cultural;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

final class MicroscopeProtection {

  private static final int ENCRYPTED_TILE_MARKER = 168430090;
  private static final int BLOCK = 16;

  private final SecureRandom random = new SecureRandom();
  private final byte[] channelKey;
  private final byte[] tileKey = bytes(32);
  private final int tileKeyOffset = random.nextInt(BLOCK);
  private final byte[] tileIv = bytes(32);
  private final int tileIvOffset = random.nextInt(BLOCK);
  private final byte[] tokenKey = bytes(20);
  private final Map<String, String> assetTokens = new ConcurrentHashMap<>();

  MicroscopeProtection(String channelKey) {
    this.channelKey = BaseEncoding.base64Url().omitPadding().decode(channelKey);
  }

  /** The parameters, protected with the channel key. */
  byte[] protectedParameters() throws IOException {
    return protect(new cultural.mobile.GetMicroscopeParametersResponse.MicroscopeParameters()
        .setVersion(1)
        .setEncryptionKey(ContentData.bytes(tileKey)).setEncryptionKeyOffset(tileKeyOffset)
        .setEncryptionIv(ContentData.bytes(tileIv)).setEncryptionIvOffset(tileIvOffset)
        .setTokenIv(ContentData.bytes(tokenKey)).toByteArray());
  }

  /** The asset's token, made on first request. */
  String assetToken(String assetId) {
    return assetTokens.computeIfAbsent(assetId,
        id -> BaseEncoding.base64Url().omitPadding().encode(bytes(12)));
  }

  /** Whether the tile token is the one signed for this tile of the asset. */
  boolean isTileTokenValid(String assetId, String imageUrl, int x, int y, int z, String token)
      throws IOException {
    String path = imageUrl.split("/", 4)[3] + "=x" + x + "-y" + y + "-z" + z + "-t"
        + assetToken(assetId);
    try {
      Mac hmac = Mac.getInstance("HmacSHA1");
      hmac.init(new SecretKeySpec(tokenKey, "HmacSHA1"));
      String signed = BaseEncoding.base64Url().omitPadding()
          .encode(hmac.doFinal(path.getBytes(StandardCharsets.UTF_8)))
          .replace('+', '_').replace('/', '_').replace('-', '_');
      return signed.equals(token);
    } catch (GeneralSecurityException e) {
      throw new IOException(e);
    }
  }

  /**
   * The tile with its whole 16-byte blocks, after a header, encrypted: marker, header, length,
   * ciphertext, the rest of the tile, and the header's length.
   */
  byte[] encryptTile(byte[] tile) throws IOException {
    int headerLength = Math.min(8, tile.length);
    int cryptoLength = (tile.length - headerLength) / BLOCK * BLOCK;
    byte[] encrypted = crypt("AES/CBC/NoPadding", tileKey, tileKeyOffset, tileIv, tileIvOffset,
        Arrays.copyOfRange(tile, headerLength, headerLength + cryptoLength));
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    writeInt(out, ENCRYPTED_TILE_MARKER);
    out.write(tile, 0, headerLength);
    writeInt(out, cryptoLength);
    out.write(encrypted, 0, encrypted.length);
    out.write(tile, headerLength + cryptoLength, tile.length - headerLength - cryptoLength);
    writeInt(out, headerLength);
    return out.toByteArray();
  }

  /**
   * 32 random bytes, whose byte 32 names where the key (high half) and the IV (low half) start,
   * then the data encrypted with the channel key and that IV.
   */
  private byte[] protect(byte[] data) throws IOException {
    byte[] material = bytes(32);
    int keyOffset = random.nextInt(Math.min(BLOCK, channelKey.length - BLOCK + 1));
    int ivOffset = random.nextInt(BLOCK);
    byte[] encrypted =
        crypt("AES/CBC/PKCS5Padding", channelKey, keyOffset, material, ivOffset, data);
    byte[] result = Arrays.copyOf(material, 33 + encrypted.length);
    result[32] = (byte) (keyOffset << 4 | ivOffset);
    System.arraycopy(encrypted, 0, result, 33, encrypted.length);
    return result;
  }

  private static byte[] crypt(String cipherName, byte[] key, int keyOffset, byte[] iv,
      int ivOffset, byte[] data) throws IOException {
    try {
      Cipher cipher = Cipher.getInstance(cipherName);
      cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, keyOffset, BLOCK, "AES"),
          new IvParameterSpec(iv, ivOffset, BLOCK));
      return cipher.doFinal(data);
    } catch (GeneralSecurityException e) {
      throw new IOException(e);
    }
  }

  private byte[] bytes(int count) {
    byte[] bytes = new byte[count];
    random.nextBytes(bytes);
    return bytes;
  }

  private static void writeInt(ByteArrayOutputStream out, int value) {
    for (int i = 0; i < 4; i++) {
      out.write(value >> (8 * i));
    }
  }
}
