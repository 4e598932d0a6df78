package jp.dorravel.loc.torsania.app.util;

import android.util.Base64;

import java.nio.charset.Charset;
import java.security.GeneralSecurityException;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.AEADBadTagException;
import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * 端末に保存するデータの暗号化.
 * <p>
 * AES-256/GCM with the SHA-256 of the key text as the key. The result is Base64 text of a random
 * 12-byte IV followed by the cipher text, so it fits in SharedPreferences; the same plain text
 * gives a different result each time.
 */
public class Crypto {
    private static final String TRANSFORMATION = "AES/GCM/NoPadding";
    private static final int IV_LENGTH = 12;
    private static final int TAG_BITS = 128;
    private static final Charset UTF8 = Charset.forName("UTF-8");

    private Crypto() {
    }

    public static String encrypt(String key, String plain) throws InvalidKeyException {
        byte[] iv = new byte[IV_LENGTH];
        new SecureRandom().nextBytes(iv);
        byte[] body = run(Cipher.ENCRYPT_MODE, key, iv, plain.getBytes(UTF8));
        byte[] data = Arrays.copyOf(iv, IV_LENGTH + body.length);
        System.arraycopy(body, 0, data, IV_LENGTH, body.length);
        return Base64.encodeToString(data, Base64.NO_WRAP);
    }

    /**
     * Data that was written with another key, or was altered, throws InvalidKeyException.
     */
    public static String decrypt(String key, String data) throws InvalidKeyException {
        byte[] bytes;
        try {
            bytes = Base64.decode(data, Base64.NO_WRAP);
        } catch (IllegalArgumentException e) {
            throw new InvalidKeyException("not encrypted data", e);
        }
        if (bytes.length < IV_LENGTH) {
            throw new InvalidKeyException("not encrypted data");
        }
        byte[] iv = Arrays.copyOf(bytes, IV_LENGTH);
        byte[] body = Arrays.copyOfRange(bytes, IV_LENGTH, bytes.length);
        return new String(run(Cipher.DECRYPT_MODE, key, iv, body), UTF8);
    }

    private static byte[] run(int mode, String key, byte[] iv, byte[] input) throws InvalidKeyException {
        try {
            byte[] keyBytes = MessageDigest.getInstance("SHA-256").digest(key.getBytes(UTF8));
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            cipher.init(mode, new SecretKeySpec(keyBytes, "AES"), new GCMParameterSpec(TAG_BITS, iv));
            return cipher.doFinal(input);
        } catch (InvalidKeyException | AEADBadTagException e) {
            throw new InvalidKeyException(e.getMessage(), e);
        } catch (GeneralSecurityException e) {
            // AES/GCM and SHA-256 are on every Android device; a failure here is not the data's.
            throw new IllegalStateException(e);
        }
    }
}
