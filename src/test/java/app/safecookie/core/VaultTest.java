/*
 * Walks one vault through its life in @Order order, each test starting from the state the previous
 * one left. The order is setup, lock and unlock with password or recovery key, password change and
 * a new recovery key, upgrade to STRONG, a damaged table, a missing device key, and the Swing
 * setup screen. Test 1 writes theme_base=light, and later tests read it back after reopening to
 * show the data survived. recovery keeps the key from setup so later tests can use it and then see
 * it replaced.
 */
package app.safecookie.core;

import static org.junit.jupiter.api.Assertions.*;

import app.safecookie.ui.App;
import app.safecookie.ui.Gate;

import java.awt.Component;
import java.awt.Container;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import javax.swing.JPasswordField;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/** The vault's life: setup, unlock, recovery, password change, new recovery key, upgrade, the store, the setup screen. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class VaultTest {
    static {
        // The static block runs at class load so safecookie.home names a fresh temporary directory
        // before the first Vault call.
        try {
            System.setProperty("safecookie.home", Files.createTempDirectory("sc-vault").toString());
        } catch (Exception e) {
            throw new ExceptionInInitializerError(e);
        }
    }

    static final String PW = "correct horse battery";
    static String recovery;

    @Test @Order(1)
    void setupRefusesAWeakPasswordThenCreatesTheVault() throws Exception {
        // The error text is exactly passwordProblem's text for the same input, and no vault is
        // left behind.
        Vault.VaultError weak = assertThrows(Vault.VaultError.class, () -> Vault.setup("short"));
        assertEquals(Vault.passwordProblem("short"), weak.getMessage());
        assertFalse(Vault.exists());

        recovery = Vault.setup(PW);
        // A recovery key is eight groups of four base32 characters joined by hyphens.
        assertTrue(recovery.matches("([A-Z2-7]{4}-){7}[A-Z2-7]{4}"));
        assertTrue(Vault.unlocked());
        assertTrue(Files.exists(AppPaths.VAULT_FILE));
        assertTrue(Files.exists(AppPaths.DATA.resolve("device.key")));
        // off Windows DPAPI answers null, so the wrapped key is stored unsealed
        assertTrue(Vault.encryptionStatus()[1].contains("no DPAPI seal"));
        Repo.saveCfg(Json.obj("theme_base", "light"));
    }

    @Test @Order(2)
    void lockClosesTheStoreAndUnlockNeedsTheRightSecret() throws Exception {
        Vault.lock();
        // While the vault is locked, reading a store table fails with a message that mentions
        // locked.
        IllegalStateException locked = assertThrows(IllegalStateException.class, () -> Store.all("config"));
        assertTrue(locked.getMessage().contains("locked"));

        // A wrong password leaves the vault locked.
        assertThrows(Vault.BadSecret.class, () -> Vault.unlock("wrong password!", null));
        assertFalse(Vault.unlocked());
        Vault.unlock(PW, null);
        assertEquals("light", Repo.loadCfg().get("theme_base"));

        Vault.lock();
        // The recovery key is accepted in lowercase.
        Vault.unlock((String) null, recovery.toLowerCase());
        assertEquals("light", Repo.loadCfg().get("theme_base"));
        // A malformed recovery key is refused by dekFrom as BadSecret.
        assertThrows(Vault.BadSecret.class, () -> Vault.dekFrom(AppPaths.VAULT_FILE, null, "AAAA-BBBB"));
    }

    @Test @Order(3)
    void changePasswordAndNewRecoveryKeyReplaceTheOldOnes() throws Exception {
        // Changing the password requires the current one.
        assertThrows(Vault.BadSecret.class, () -> Vault.changePassword("not the password", "another good phrase"));
        Vault.changePassword(PW, "another good phrase");
        assertFalse(Vault.verifyPassword(PW));
        assertTrue(Vault.verifyPassword("another good phrase"));

        // A new recovery key makes the one from setup stop working.
        String fresh = Vault.newRecovery("another good phrase");
        Vault.lock();
        assertThrows(Vault.BadSecret.class, () -> Vault.unlock((String) null, recovery));
        Vault.unlock((String) null, fresh);
        assertEquals("light", Repo.loadCfg().get("theme_base"));
    }

    @Test @Order(4)
    void upgradeToStrongKeepsTheData() throws Exception {
        // A vault made by setup(String) starts out not strong.
        assertFalse(Vault.isStrong());
        Vault.upgrade("another good phrase".toCharArray(), Vault.Preset.STRONG);
        assertTrue(Vault.isStrong());
        Vault.lock();
        Vault.unlock("another good phrase", null);
        assertEquals("light", Repo.loadCfg().get("theme_base"));
    }

    @Test @Order(5)
    void aDamagedTableIsRefusedAtUnlock() throws Exception {
        Vault.lock();
        // Flipping the last byte of config.enc damages it. Unlock must detect this and stay
        // locked.
        Path table = AppPaths.STORE.resolve("config.enc");
        byte[] raw = Files.readAllBytes(table);
        raw[raw.length - 1] ^= 1;
        Files.write(table, raw);
        assertThrows(Vault.VaultError.class, () -> Vault.unlock("another good phrase", null));
        assertFalse(Vault.unlocked());
    }

    @Test @Order(6)
    void withoutTheDeviceKeyOnlyTheRecoveryKeyOpens() throws Exception {
        // Without device.key, password unlock fails with a message that points to the recovery
        // key.
        Files.delete(AppPaths.DATA.resolve("device.key"));
        Vault.VaultError e = assertThrows(Vault.VaultError.class, () -> Vault.unlock("another good phrase", null));
        assertTrue(e.getMessage().contains("recovery key"));
    }

    @Test @Order(7)
    void theSetupScreenCreatesOneVaultWhenEnterIsPressedTwice() throws Exception {
        // The vault file and all tables are removed, so the setup screen creates a new vault.
        Files.delete(AppPaths.VAULT_FILE);
        try (var f = Files.list(AppPaths.STORE)) {
            for (Path p : f.toList()) Files.delete(p);
        }
        App app = new App();
        BlockingQueue<String> shown = new LinkedBlockingQueue<>();
        // On the Swing event thread, every password field is filled with PW and Enter is fired
        // twice in the second field, back to back within one event task.
        SwingUtilities.invokeAndWait(() -> {
            List<JPasswordField> fields = new ArrayList<>();
            collect(Gate.setup(app, shown::add), fields);
            fields.forEach(p -> p.setText(PW));
            fields.get(1).postActionEvent();
            fields.get(1).postActionEvent();
        });
        // The setup screen reports the new recovery key through the callback, and the test waits
        // up to a minute for it.
        String key = shown.poll(60, TimeUnit.SECONDS);
        app.bg.shutdown();
        // Shutting down and awaiting the executor ensures every submitted task is counted before
        // getTaskCount is read.
        assertTrue(app.bg.awaitTermination(60, TimeUnit.SECONDS));
        assertEquals(1, ((ThreadPoolExecutor) app.bg).getTaskCount());   // one vault setup, not two
        Vault.lock();
        // The reported key opens the vault that was created.
        Vault.unlock((String) null, key);
    }

    /**
     * Walks the component tree depth first, so the field order follows the screen's layout.
     */
    private static void collect(Container c, List<JPasswordField> out) {
        for (Component k : c.getComponents()) {
            if (k instanceof JPasswordField p) out.add(p);
            else if (k instanceof Container in) collect(in, out);
        }
    }
}
