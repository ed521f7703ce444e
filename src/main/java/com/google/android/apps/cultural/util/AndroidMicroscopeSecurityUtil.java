package com.google.android.apps.cultural.util;

import com.google.common.base.Preconditions;
import com.google.common.io.BaseEncoding;

import java.security.GeneralSecurityException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Cultural Institute version of the microscope security util (decryption and HMAC-SHA1
 * signatures). This is implemented using Android APIs.
 */
public class AndroidMicroscopeSecurityUtil extends MicroscopeSecurityUtil {
    /**
     * Decrypts exactly inSize bytes from in at inOffset into a new array that keeps outOffset
     * leading bytes before the plaintext and outPaddingSize trailing bytes after it.
     */
    @Override
    protected byte[] platformAesDecrypt(String cipherName, byte[] in, int inOffset, int inSize,
            int outOffset, int outPaddingSize, byte[] key, int keyOffset, int keySize,
            byte[] iv, int ivOffset, int ivSize)
            throws GeneralSecurityException {
        Cipher cipher = prepareAesDecrypt(cipherName, key, keyOffset, keySize, iv, ivOffset, ivSize);

        int outSize = cipher.getOutputSize(inSize);
        // The output array is sized from inSize, so only ciphers whose output length equals the
        // input length can be used here; any other cipher fails this check before anything is
        // decrypted.
        Preconditions.checkArgument(inSize == outSize, String.format(
                "The caller assumed that the input length = %d is the same as the output size = %d",
                inSize, outSize));
        // For example, outOffset 4, inSize 32 and outPaddingSize 8 give a 44-byte array, with
        // plaintext in bytes 4 to 35 and the rest left zero.
        byte[] out = new byte[outOffset + outSize + outPaddingSize];
        cipher.doFinal(in, inOffset, inSize, out, outOffset);
        return out;
    }

    @Override
    protected byte[] platformAesDecrypt(String cipherName, byte[] in, byte[] key, int keyOffset,
            int keySize, byte[] iv, int ivOffset, int ivSize) throws GeneralSecurityException {
        Cipher cipher = prepareAesDecrypt(cipherName, key, keyOffset, keySize, iv, ivOffset, ivSize);
        // Here the output length is whatever the cipher produces, so padded modes can be used.
        return cipher.doFinal(in);
    }

    /**
     * Configure a {@link Cipher} instance for decryption.
     *
     * @param cipherName Name of the cipher.
     * @param key Cipher key to initialize in {@link SecretKeySpec}.
     * @param keyOffset Offset of the key bytes.
     * @param keySize Number of key bytes starting at {@code keyOffset}.
     * @param iv Cipher IV to initialize in {@link IvParameterSpec}.
     * @param ivOffset Offset of the IV bytes.
     * @param ivSize Number of IV bytes starting at {@code ivOffset}.
     * @return An initialized cipher that's ready to be used for decryption.
     * @throws GeneralSecurityException Mostly the Java API problems.
     */
    private Cipher prepareAesDecrypt(String cipherName, byte[] key, int keyOffset, int keySize,
            byte[] iv, int ivOffset, int ivSize) throws GeneralSecurityException {
        Cipher cipher = Cipher.getInstance(cipherName);
        // The full cipherName string is also used as the key's algorithm name.
        SecretKey inkChunkKey = new SecretKeySpec(key, keyOffset, keySize, cipherName);
        cipher.init(Cipher.DECRYPT_MODE, inkChunkKey, new IvParameterSpec(iv, ivOffset, ivSize));
        return cipher;
    }

    @Override
    protected String sign(String pathAndQuery, byte[] key) throws NoSuchAlgorithmException,
            InvalidKeyException {
        Mac hmac = Mac.getInstance("HmacSHA1");
        SecretKeySpec signingKey = new SecretKeySpec(key, "HmacSHA1");
        hmac.init(signingKey);

        // Signs the bytes of pathAndQuery in the platform default charset, then encodes them as
        // URL-safe base64 without '=' padding, so a 20-byte SHA-1 MAC becomes 27 characters.
        return BaseEncoding.base64Url().omitPadding().encode((hmac.doFinal(pathAndQuery.getBytes())));
    }
}
