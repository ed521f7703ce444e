package com.google.android.apps.cultural.common;

import android.util.Base64;
import android.util.Log;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

/**
 * Crypto functionality used for encrypting/decrypting preferences.
 *
 */
public class CulturalCrypto {
  private static final String TAG = "ci.CulturalCrypto";

  private final Cipher encryptCipher;
  private final Cipher decryptCipher;

  public CulturalCrypto(Cipher encryptCipher, Cipher decryptCipher) {
    this.encryptCipher = encryptCipher;
    this.decryptCipher = decryptCipher;
  }

  /**
   * Tries the primary transformation first and falls back only when its algorithm or padding is
   * unsupported. If the fallback is also unsupported, that exception goes to the caller.
   */
  private static Cipher getCipher(String primaryAlgo, String fallbackAlgo) throws
      NoSuchAlgorithmException, NoSuchPaddingException {
    Cipher cipher;
    try {
      cipher = Cipher.getInstance(primaryAlgo);
    } catch (NoSuchAlgorithmException ex) {
      Log.w(TAG, "Unsupported algorithm. Falling back to " + fallbackAlgo);
      cipher = Cipher.getInstance(fallbackAlgo);
    } catch (NoSuchPaddingException ex) {
      Log.w(TAG, "Unsupported padding. Falling back to " + fallbackAlgo);
      cipher = Cipher.getInstance(fallbackAlgo);
    }
    return cipher;
  }

  /**
   * Never throws on cipher setup. Any failure gives an instance with both ciphers null, so
   * isEnabled() is false and encrypt/decrypt pass data through unchanged. A newly generated key is
   * saved before the ciphers are initialised, so it stays saved even if initialisation then fails.
   */
  public static CulturalCrypto create(AndroidPreferences androidPreferences, boolean enabled) {
    if (!enabled) {
      // Encryption disabled: no ciphers.
      return new CulturalCrypto(null, null);
    }
    Cipher encryptCipher = null;
    Cipher decryptCipher = null;
    try {
      SecretKey key;
      // Get the key from the preferences. If there is none, we generate a new one using
      // generateKey and save it in the preferences.
      String keyStr = androidPreferences.getEncryptionSecretKey();
      if (keyStr != null) {
        // Flags 0 matches the encoding at the save below, so a stored key decodes to the same
        // bytes.
        byte[] rawSecretKey = Base64.decode(keyStr, 0 /* flags */);
        key = new SecretKeySpec(rawSecretKey, androidPreferences.getEncryptionAlg());
      } else {
        key = generateKey(androidPreferences);
        String encodedKey = Base64.encodeToString(key.getEncoded(), 0 /* flags */);
        androidPreferences.setEncryptionSecretKey(encodedKey);
      }
      encryptCipher = getCipher(androidPreferences.getEncryptionAlg(),
          androidPreferences.getEncryptionFallbackAlg());
      encryptCipher.init(Cipher.ENCRYPT_MODE, key);
      decryptCipher = getCipher(androidPreferences.getEncryptionAlg(),
          androidPreferences.getEncryptionFallbackAlg());
      decryptCipher.init(Cipher.DECRYPT_MODE, key);
    } catch (InvalidKeyException ex) {
      Log.e(TAG, "Unable to init cipher", ex);
    } catch (NoSuchAlgorithmException ex) {
      Log.e(TAG, "Unable to init cipher", ex);
    } catch (NoSuchPaddingException ex) {
      Log.e(TAG, "Unable to init cipher", ex);
    }
    // Keeps the rule that both ciphers are set or neither is. Otherwise data could be encrypted
    // with no working decrypt cipher.
    if (encryptCipher == null || decryptCipher == null) {
      encryptCipher = null;
      decryptCipher = null;
    } else {
      Log.i(TAG, "Cipher Provider is: " + decryptCipher.getProvider().getName());
    }
    return new CulturalCrypto(encryptCipher, decryptCipher);
  }

  /**
   * Generate a secret key and returned the initialized SecretKey, don't provide other details.
   */
  private static SecretKey generateKey(AndroidPreferences androidPreferences)
      throws NoSuchAlgorithmException {
    SecureRandom sr = new SecureRandom();
    KeyGenerator kg = KeyGenerator.getInstance(androidPreferences.getEncryptionFallbackAlg());
    // Requests a 256-bit key.
    kg.init(256, sr);
    SecretKey key = kg.generateKey();
    return key;
  }

  /**
   * Returns true if we are able to encrypt
   */
  public boolean isEnabled() {
    return encryptCipher != null && decryptCipher != null;
  }

  /**
   * Encrypt a collection of bytes. Returns the input unchanged if there is no cipher or no data,
   * or null if encryption fails.
   */
  public byte[] encrypt(byte[] plainText) {
    // Null and empty input are returned as they are, not encrypted. decrypt does the same, so
    // these values round-trip.
    if (encryptCipher == null || plainText == null || plainText.length == 0) {
      return plainText;
    }

    byte[] result = null;
    // Note: doFinal() resets the cipher after encryption.
    try {
      result = encryptCipher.doFinal(plainText);
    } catch (IllegalBlockSizeException e) {
      Log.e(TAG, "Unable to encrypt", e);
    } catch (BadPaddingException e) {
      Log.e(TAG, "Unable to encrypt", e);
    }
    // Null here means failure, unlike the pass-through above, which returns the input.
    return result;
  }

  /**
   * Decrypt a collection of bytes. Returns the input unchanged if there is no cipher or no data,
   * or null if decryption fails.
   */
  public byte[] decrypt(byte[] ciphertext) {
    if (decryptCipher == null || ciphertext == null || ciphertext.length == 0) {
      return ciphertext;
    }

    byte[] result = null;
    // Note: doFinal() resets the cipher after decryption.
    try {
      result = decryptCipher.doFinal(ciphertext);
    } catch (IllegalBlockSizeException e) {
      Log.e(TAG, "Unable to decrypt", e);
    } catch (BadPaddingException e) {
      Log.e(TAG, "Unable to decrypt", e);
    }
    return result;
  }
}
