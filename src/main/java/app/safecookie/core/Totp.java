/*
 * Computes six-digit time-based codes from a base32 secret: now reads the clock and hands off to
 * at, which HMACs the 30-second step counter and truncates the result.
 */
package app.safecookie.core;

import java.nio.ByteBuffer;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/** RFC 6238 time-based codes: HMAC-SHA1, 6 digits, 30-second steps. */
public final class Totp {

    private Totp() {}

    public record Code(String code, int secondsLeft) {}

    /** The current code for a base32 secret; a bad secret gives "------" instead of throwing. */
    public static Code now(String base32Secret) {
        return at(base32Secret, System.currentTimeMillis() / 1000);
    }

    static Code at(String base32Secret, long unixSeconds) {
        // The counter and secondsLeft share one step: at 61 seconds, 30 - 61 % 30 = 29 seconds are
        // left, and the counter is 61 / 30 = 2.
        int left = (int) (30 - unixSeconds % 30);
        try {
            byte[] key = Crypto.b32d(base32Secret);
            Mac mac = Mac.getInstance("HmacSHA1");
            mac.init(new SecretKeySpec(key, "HmacSHA1"));
            byte[] h = mac.doFinal(ByteBuffer.allocate(8).putLong(unixSeconds / 30).array());
            Crypto.wipe(key);
            // The low nibble picks an offset of at most 15, so o + 3 stays within the 20-byte
            // SHA-1 output.
            int o = h[h.length - 1] & 0x0f;
            // Masking the top bit keeps bin non-negative, so the modulo gives 0 to 999999.
            int bin = ((h[o] & 0x7f) << 24) | ((h[o + 1] & 0xff) << 16) | ((h[o + 2] & 0xff) << 8) | (h[o + 3] & 0xff);
            return new Code(String.format("%06d", bin % 1_000_000), left);
        } catch (Exception e) {
            return new Code("------", left);
        }
    }
}
