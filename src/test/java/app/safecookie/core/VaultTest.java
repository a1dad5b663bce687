package app.safecookie.core;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/** The vault's life: setup, unlock, recovery, password change, new recovery key, upgrade, the store. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class VaultTest {
    static {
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
        Vault.VaultError weak = assertThrows(Vault.VaultError.class, () -> Vault.setup("short"));
        assertEquals(Vault.passwordProblem("short"), weak.getMessage());
        assertFalse(Vault.exists());

        recovery = Vault.setup(PW);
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
        IllegalStateException locked = assertThrows(IllegalStateException.class, () -> Store.all("config"));
        assertTrue(locked.getMessage().contains("locked"));

        assertThrows(Vault.BadSecret.class, () -> Vault.unlock("wrong password!", null));
        assertFalse(Vault.unlocked());
        Vault.unlock(PW, null);
        assertEquals("light", Repo.loadCfg().get("theme_base"));

        Vault.lock();
        Vault.unlock((String) null, recovery.toLowerCase());
        assertEquals("light", Repo.loadCfg().get("theme_base"));
        assertThrows(Vault.BadSecret.class, () -> Vault.dekFrom(AppPaths.VAULT_FILE, null, "AAAA-BBBB"));
    }

    @Test @Order(3)
    void changePasswordAndNewRecoveryKeyReplaceTheOldOnes() throws Exception {
        assertThrows(Vault.BadSecret.class, () -> Vault.changePassword("not the password", "another good phrase"));
        Vault.changePassword(PW, "another good phrase");
        assertFalse(Vault.verifyPassword(PW));
        assertTrue(Vault.verifyPassword("another good phrase"));

        String fresh = Vault.newRecovery("another good phrase");
        Vault.lock();
        assertThrows(Vault.BadSecret.class, () -> Vault.unlock((String) null, recovery));
        Vault.unlock((String) null, fresh);
        assertEquals("light", Repo.loadCfg().get("theme_base"));
    }

    @Test @Order(4)
    void upgradeToStrongKeepsTheData() throws Exception {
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
        Path table = AppPaths.STORE.resolve("config.enc");
        byte[] raw = Files.readAllBytes(table);
        raw[raw.length - 1] ^= 1;
        Files.write(table, raw);
        assertThrows(Vault.VaultError.class, () -> Vault.unlock("another good phrase", null));
        assertFalse(Vault.unlocked());
    }

    @Test @Order(6)
    void withoutTheDeviceKeyOnlyTheRecoveryKeyOpens() throws Exception {
        Files.delete(AppPaths.DATA.resolve("device.key"));
        Vault.VaultError e = assertThrows(Vault.VaultError.class, () -> Vault.unlock("another good phrase", null));
        assertTrue(e.getMessage().contains("recovery key"));
    }
}
