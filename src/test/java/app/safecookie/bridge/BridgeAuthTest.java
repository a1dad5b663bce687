/*
 * Tests the bridge's refusals through the shared rig: an unpaired client gets 401, a signed
 * request with a reused nonce or a two-minute-old time gets 401, a foreign Origin gets 403,
 * plaintext routes get 426 while encryption is required, and a repeated tunnel frame gets 401.
 */
package app.safecookie.bridge;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import app.safecookie.core.Crypto;
import app.safecookie.stubs.BrowserExtension;

import org.junit.jupiter.api.Test;

class BridgeAuthTest extends BridgeRig {
    @Test void signedRequestsAreRefusedOnBadSignatureReplayStaleTimeOrForeignOrigin() throws Exception {
        // This client is keyed with a random code that the bridge never issued, so both its plain
        // request and its handshake fail.
        BrowserExtension.Client stranger = new BrowserExtension.Client(Crypto.b32(Crypto.random(20)), bridge.port);
        assertEquals(401, stranger.plain("GET", "/services", null).status());
        assertThrows(Exception.class, stranger::hello);

        long now = System.currentTimeMillis();
        String nonce = Crypto.hex(Crypto.random(16));
        // a good signature gets past verify() to the encryption rule, its replay does not
        assertEquals(426, ext.signed("GET", "/services", null, now, nonce).status());
        assertEquals(401, ext.signed("GET", "/services", null, now, nonce).status());
        // The nonce is fresh, so this 401 comes from the timestamp being 120 000 ms old, not from
        // replay.
        assertEquals(401, ext.signed("GET", "/services", null, now - 120_000, Crypto.hex(Crypto.random(16))).status());

        ext.origin = "https://evil.example";
        try { assertEquals(403, ext.plain("GET", "/services", null).status()); }
        finally { ext.origin = "chrome-extension://safecookie-stand-in"; }
    }

    @Test void plaintextRoutesAnswer426UntilEncryptionIsOptional() throws Exception {
        assertEquals(426, ext.plain("POST", "/vault", "{\"id\":\"shop\",\"cookies\":[{\"name\":\"a\"}]}").status());
        // bridge.cfg is read on each request, so the change applies at once; the finally removes
        // the flag so later tests in the shared rig again require encryption.
        bridge.cfg.put("bridge_require_enc", false);
        try {
            assertEquals(200, ext.plain("POST", "/vault", "{\"id\":\"shop\",\"cookies\":[{\"name\":\"a\"}]}").status());
            assertEquals(200, ext.plain("GET", "/match?host=shop.example", null).status());
        } finally { bridge.cfg.remove("bridge_require_enc"); }
    }

    @Test void tunnelRefusesAReplayedFrame() throws Exception {
        ext.hello();
        byte[] frame = ext.frame("GET", "/services", null);
        assertEquals(200, ext.post(frame).status());
        assertEquals(401, ext.post(frame).status());
    }
}
