/*
 * Unwraps encrypted microscope tiles, builds signed tile request tokens and decrypts protected
 * payloads. prepareMicroscopeTile decrypts the middle section of a tagged tile with the key and IV
 * carried in the parameters, then places the tile's plain prefix and suffix around the result.
 * computeTileToken signs text built from the image path and the tile coordinates.
 * decodeProtectedData decrypts with the stored channel key, so setChannelKey must run before it.
 * Subclasses supply the signing and the AES decryption.
 */
package com.google.android.apps.cultural.util;

import android.util.Log;

import com.google.common.io.BaseEncoding;
import com.google.protos.micro.cultural;

import java.security.GeneralSecurityException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;

public abstract class MicroscopeSecurityUtil {
    public MicroscopeSecurityUtil() {
    }

    /**
     * Decodes unpadded base64url text; Guava's decoder throws IllegalArgumentException on invalid
     * input.
     */
    public MicroscopeSecurityUtil setChannelKey(String channelKey) {
        return this.setChannelKey(BaseEncoding.base64Url().omitPadding().decode(channelKey));
    }

    public MicroscopeSecurityUtil setChannelKey(byte[] channelKey) {
        this.channelKey = channelKey;
        return this;
    }

    protected byte[] getChannelKey() {
        return this.channelKey;
    }

    /**
     * Returns the same array when parameters is null or the data lacks the leading tag. A tagged
     * tile holds the 4-byte tag, a prefix of cryptoOffset bytes, a 4-byte ciphertext length, the
     * ciphertext, a suffix, and a trailing 4-byte cryptoOffset. The result drops the three 4-byte
     * fields.
     */
    public byte[] prepareMicroscopeTile(cultural.mobile.GetMicroscopeParametersResponse.MicroscopeParameters parameters, byte[] data) throws GeneralSecurityException {
        byte[] decryptedBytes = data;
        if(parameters != null) {
            decryptedBytes = data;
            if(isTileEncrypted(data)) {
                int cryptoOffset = getCryptoOffset(data);
                // This check keeps the length field and the trailing offset inside the array. A
                // negative offset fails it, and so does any input shorter than 12 bytes.
                if(cryptoOffset < 0 || cryptoOffset > data.length - 12) {
                    throw new GeneralSecurityException("Malformed tile");
                }
                int encapsulatedCryptoOffset = cryptoOffset + 8;
                int cryptoLength = getFourByteNumber(data, cryptoOffset + 4);
                // Example: a 100-byte tile with cryptoOffset 20 puts the length field at 24 and
                // the ciphertext at 28. A cryptoLength of 64 passes (64 ≤ 68) and leaves
                // extraLength 4.
                if(cryptoLength < 0 || cryptoLength > data.length - (encapsulatedCryptoOffset + 4)) {
                    throw new GeneralSecurityException("Malformed tile");
                }
                int extraLength = data.length - (encapsulatedCryptoOffset + cryptoLength + 4);
                decryptedBytes = this.platformAesDecrypt("AES/CBC/NoPadding", data, encapsulatedCryptoOffset, cryptoLength, cryptoOffset, extraLength, parameters.getEncryptionKey().toByteArray(), parameters.getEncryptionKeyOffset(), 16, parameters.getEncryptionIv().toByteArray(), parameters.getEncryptionIvOffset(), 16);
                // These copies fill the output around the decrypted range: the prefix goes at 0
                // and the suffix after cryptoOffset + cryptoLength. The example gives 20 + 64 + 4
                // = 88 bytes.
                System.arraycopy(data, 4, decryptedBytes, 0, cryptoOffset);
                System.arraycopy(data, encapsulatedCryptoOffset + cryptoLength, decryptedBytes, cryptoOffset + cryptoLength, extraLength);
            }
        }

        return decryptedBytes;
    }

    private static boolean isTileEncrypted(byte[] data) {
        return data.length >= 4 && getFourByteNumber(data, 0) == 168430090;
    }

    private static int getCryptoOffset(byte[] data) {
        return getFourByteNumber(data, data.length - 4);
    }

    // Reads a little-endian 32-bit integer.
    private static int getFourByteNumber(byte[] data, int offset) {
        return (data[offset] & 255) + ((data[offset + 1] & 255) << 8) + ((data[offset + 2] & 255) << 16) + ((data[offset + 3] & 255) << 24);
    }

    public String computeTileToken(cultural.mobile.GetMicroscopeParametersResponse.MicroscopeParameters parameters, String imageUrl, int x, int y, int z, String assetToken) {
        // With limit 4, the last element is everything after the third slash, which for an
        // absolute URL is its path. With x=1, y=2 and z=3 the text reads path=x1-y2-z3-t followed
        // by assetToken.
        StringBuilder builder = (new StringBuilder(imageUrl.split("/", 4)[3])).append("=x").append(x).append("-y").append(y).append("-z").append(z).append("-").append("t").append(assetToken);
        String emptyToken = "";
        byte[] tokenIv = parameters.getTokenIv().toByteArray();

        String token;
        try {
            // The token IV acts as the signing key, and a failed signature yields an empty token.
            token = this.sign(builder.toString(), tokenIv).replace('+', '_').replace('/', '_').replace('-', '_');
        } catch (InvalidKeyException e) {
            Log.e("ci.MicroscopeSecurityUtil", "Unable to compute tile token", e);
            token = emptyToken;
        } catch (NoSuchAlgorithmException e) {
            Log.e("ci.MicroscopeSecurityUtil", "Unable to compute tile token", e);
            token = emptyToken;
        }

        return token;
    }

    public byte[] decodeProtectedData(byte[] protectedData) {
        if(protectedData.length < 33) {
            Log.e("ci.MicroscopeSecurityUtil", "Unable to remove protection: data too short");
            return new byte[0];
        }
        int offsets = protectedData[32];
        // Masking with 255 undoes sign extension. A byte of 0x3A gives keyOffset 3 and ivOffset
        // 10: bytes 3..18 of the channel key and IV bytes 10..25 of the input, all inside the
        // 32-byte header.
        int keyOffset = (offsets & 255) >> 4;
        int ivOffset = offsets & 15;

        byte[] decoded;
        byte[] encryptedData;
        try {
            encryptedData = Arrays.copyOfRange(protectedData, 33, protectedData.length);
            decoded = this.platformAesDecrypt("AES/CBC/PKCS5Padding", encryptedData, this.getChannelKey(), keyOffset, 16, protectedData, ivOffset, 16);
        } catch (GeneralSecurityException e) {
            Log.e("ci.MicroscopeSecurityUtil", "Unable to remove protection", e);
            decoded = new byte[0];
        }

        return decoded;
    }

    protected abstract String sign(String data, byte[] key) throws NoSuchAlgorithmException, InvalidKeyException;

    /**
     * The returned array must hold at least outputOffset + dataLength + extraLength bytes, because
     * the caller writes the prefix and suffix around the decrypted range.
     */
    protected abstract byte[] platformAesDecrypt(String cipherName, byte[] data, int dataOffset, int dataLength, int outputOffset, int extraLength, byte[] key, int keyOffset, int keyLength, byte[] iv, int ivOffset, int ivLength) throws GeneralSecurityException;

    protected abstract byte[] platformAesDecrypt(String cipherName, byte[] data, byte[] key, int keyOffset, int keyLength, byte[] iv, int ivOffset, int ivLength) throws GeneralSecurityException;

    private static final String TAG = "ci.MicroscopeSecurityUtil";
    protected static final String MICROSCOPE_CIPHER = "AES/CBC/NoPadding";
    protected static final String PARAMETERS_CIPHER = "AES/CBC/PKCS5Padding";
    private static final int MAGIC_ENCRYPTION_TAG = 168430090;
    private static final int BLOCK_SIZE_LENGTH = 4;
    private static final int MARKER_LENGTH = 4;
    private static final int KEY_LENGTH = 16;
    private static final int IV_LENGTH = 16;
    private static final int DATA_OFFSET = 33;
    private static final int OFFSET_OFFSET = 32;
    private static final int IV_OFFSET_MASK = 15;
    private static final int KEY_OFFSET_MASK = 255;
    private static final int KEY_OFFSET_OFFSET = 4;
    private static final String REQUEST_TOKEN_PARAM = "t";
    /**
     * Null until setChannelKey stores a key; decodeProtectedData reads it through getChannelKey.
     */
    private byte[] channelKey;
}
