package jp.dorravel.loc.torsania.app.util;

import java.security.InvalidKeyException;

import com.torsania.util.HmacSigner;

/**
 * Keyed hash and hash as lower-case hex: HMAC-SHA256 and SHA-256, the same as the newer
 * HmacSigner, so both generations sign alike.
 */
public class Digest {

    private Digest() {
    }

    public static String hmac(String key, String value) throws InvalidKeyException {
        return HmacSigner.INSTANCE.hmac(key, value);
    }

    public static String hash(String value) {
        return HmacSigner.INSTANCE.digest(value);
    }
}
