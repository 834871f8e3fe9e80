/*
 * Encrypts and decrypts text with AES under one fixed key, for the licence state kept in settings.
 * Each call builds its own Cipher, so one Crypto can be shared.
 */
package text2barcode.utils;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/** AES (ECB, PKCS5 padding) under the program's own key, for the licence state it stores. */
public class Crypto {
  private static final String TRANSFORMATION = "AES/ECB/PKCS5Padding";
  private final SecretKeySpec key;

  private Crypto(SecretKeySpec key) {
    this.key = key;
  }

  public static Crypto createAES() throws Exception {
    // SHA-256 of a fixed phrase gives 32 bytes, and the first 16 become an AES-128 key. Every
    // instance therefore holds the same key and can decrypt what another encrypted.
    byte[] digest = MessageDigest.getInstance("SHA-256").digest("text2barcode licence state".getBytes(StandardCharsets.UTF_8));
    return new Crypto(new SecretKeySpec(Arrays.copyOf(digest, 16), "AES"));
  }

  public String encrypt(String text) throws Exception {
    Cipher cipher = Cipher.getInstance(TRANSFORMATION);
    cipher.init(Cipher.ENCRYPT_MODE, key);
    // The ciphertext is returned as Base64 text so it can be stored in a JSON string.
    return Base64.getEncoder().encodeToString(cipher.doFinal(text.getBytes(StandardCharsets.UTF_8)));
  }

  public String decrypt(String base64Cipher) throws Exception {
    Cipher cipher = Cipher.getInstance(TRANSFORMATION);
    cipher.init(Cipher.DECRYPT_MODE, key);
    // Input not produced by encrypt makes decode or doFinal throw; AppTrial treats that as no
    // trial.
    return new String(cipher.doFinal(Base64.getDecoder().decode(base64Cipher)), StandardCharsets.UTF_8);
  }
}
