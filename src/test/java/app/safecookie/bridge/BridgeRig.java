/*
 * Sets up one real bridge for each test class on a temporary home. The static block points
 * safecookie.home at a new temp folder before anything else runs. up() then creates the vault,
 * starts the bridge on a free port and builds a client from the vault's pairing code.
 */
package app.safecookie.bridge;

import app.safecookie.core.ActivityLog;
import app.safecookie.core.Repo;
import app.safecookie.core.Vault;
import app.safecookie.stubs.BrowserExtension;

import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;

/** A set-up vault, a real bridge on a free port and the extension stand-in's client, paired. */
abstract class BridgeRig {
    static final Path HOME;
    static {
        try { HOME = Files.createTempDirectory("sc-bridge"); } catch (Exception e) { throw new ExceptionInInitializerError(e); }
        System.setProperty("safecookie.home", HOME.toString());
    }

    static CookieBridge bridge;
    static ActivityLog log = new ActivityLog();
    static BrowserExtension.Client ext;

    @BeforeAll static void up() throws Exception {
        Vault.setup("a quiet river at dawn".toCharArray(), Vault.Preset.STANDARD);
        int port;
        // Port 0 makes the system choose a free port, and the probe socket is closed before the
        // bridge binds that same port.
        try (ServerSocket s = new ServerSocket(0)) { port = s.getLocalPort(); }
        bridge = new CookieBridge(port);
        bridge.cfg = Repo.loadCfg();
        bridge.logger = log;
        ext = new BrowserExtension.Client(Repo.pairCode(), port);
    }

    @AfterAll static void down() { bridge.stop(); }
}
