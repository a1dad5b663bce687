/*
 * Checks that Fernet opens a fixed token under a fixed key, refuses a token with one flipped bit
 * or invalid base64, and round-trips its own output. It also checks that Totp reproduces the RFC
 * 6238 SHA-1 test codes for the standard 20-byte seed.
 */
package app.safecookie.core;

import static org.junit.jupiter.api.Assertions.*;

import java.util.Base64;

import org.junit.jupiter.api.Test;

/** Formats shared with other programs: Fernet tokens and RFC 6238 codes. */
class TokenFormatsTest {

    @Test
    void fernetOpensTheSpecTokenAndRefusesATamperedOne() throws Exception {
        Fernet f = new Fernet(Base64.getUrlDecoder().decode("cw_0x689RpI-jtRR7oE8h_eQsKImvJapLeSbXpwF4e4="));
        String token = "gAAAAAAdwJ6wAAECAwQFBgcICQoLDA0ODy021cpGVWKZ_eEwCGM4BLLF_5CV9dOPmrhuVUPgJobwOz7JcbmrR64jVmpU4IwqDA==";
        assertEquals("hello", f.decryptString(token));
        byte[] raw = Base64.getUrlDecoder().decode(token);
        // Byte 30 lies past Fernet's 25-byte header of version, timestamp and IV, inside the
        // ciphertext, so the HMAC check must reject it.
        raw[30] ^= 1;
        assertThrows(Fernet.InvalidToken.class, () -> f.decrypt(Base64.getUrlEncoder().encodeToString(raw)));
        assertThrows(Fernet.InvalidToken.class, () -> f.decrypt("%%%"));
        assertEquals("hello again", f.decryptString(f.encrypt("hello again")));
    }

    @Test
    void totpMatchesRfc6238() {
        // The RFC's ASCII seed is base32 encoded, the form Totp expects.
        String secret = Crypto.b32("12345678901234567890".getBytes());
        assertEquals("287082", Totp.at(secret, 59).code());
        // With 30-second steps, t=59 is 29 seconds into its step, leaving 1.
        assertEquals(1, Totp.at(secret, 59).secondsLeft());
        assertEquals("081804", Totp.at(secret, 1111111109).code());
        assertEquals("005924", Totp.at(secret, 1234567890).code());
        assertEquals("279037", Totp.at(secret, 2000000000).code());
        // A secret that isn't base32 gives the dash placeholder instead of an exception.
        assertEquals("------", Totp.now("not base32!").code());
    }
}
