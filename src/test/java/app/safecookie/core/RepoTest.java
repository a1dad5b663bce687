/*
 * Checks Repo against one vault that vault() creates before the first test and that all four
 * ordered tests share. The steps covered are CSV login import with its added, updated and
 * duplicate counts, PIN lockout, session state from cookie expiry, and backup export and import.
 * In the last step the backup is also re-keyed from an older vault. The tests run in @Order order
 * and build on each other: test 4 exports the two accounts imported in test 1 and expects both
 * back after restoring into a fresh vault.
 */
package app.safecookie.core;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/** Saved logins from CSV, the PIN, and backups (including re-keying with an old vault). */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class RepoTest {
    static Path home;

    static {
        // The static block runs at class load, ahead of @BeforeAll, so safecookie.home already
        // names a fresh temporary directory when Vault.setup runs.
        try {
            home = Files.createTempDirectory("sc-repo");
            System.setProperty("safecookie.home", home.toString());
        } catch (Exception e) {
            // A static initializer cannot throw checked exceptions, so the failure is wrapped.
            throw new ExceptionInInitializerError(e);
        }
    }

    static final String PW = "correct horse battery";

    @BeforeAll
    static void vault() throws Exception {
        // PW must stay the password of this first vault, because test 4 reopens a saved copy of
        // its vault file with it.
        Vault.setup(PW);
    }

    @SuppressWarnings("unchecked")
    @Test @Order(1)
    void csvImportAddsUpdatesAndCountsDuplicates() throws Exception {
        // The input starts with a byte order mark and has a row with an empty name, a row with an
        // empty username and an exact repeat of the first row. Only two rows come back, and
        // parsed[1] reports 2.
        Object[] parsed = Repo.parsePasswordCsv("\ufeffname,url,username,password\n"
                + "Mail,https://mail.example.com/login,ann@example.com,pw-one\n"
                + ",https://shop.example.org,bob,pw-two\n"
                + "No user,https://x.example,,pw\n"
                + "Mail,https://mail.example.com/login,ann@example.com,pw-one\n");
        // parsePasswordCsv returns an Object[] holding the row list first and a count second,
        // hence the unchecked cast.
        List<Map<String, Object>> rows = (List<Map<String, Object>>) parsed[0];
        assertEquals(2, rows.size());
        assertEquals(2, parsed[1]);
        // Both rows are new to the empty store, so the result is added 2.
        assertEquals(Json.obj("added", 2, "updated", 0, "duplicates", 0), Repo.importLoginRows(rows));

        // The shop row is the second one. Giving it a new password makes the re-import count it as
        // updated, and the untouched first row as a duplicate.
        rows.get(1).put("password", "pw-three");
        assertEquals(Json.obj("added", 0, "updated", 1, "duplicates", 1), Repo.importLoginRows(rows));
        Map<String, Object> shop = Repo.findAccountForHost("shop.example.org");
        // The saved password is stored encrypted. Decrypting it shows that the update from the
        // second import was written.
        assertEquals("pw-three", Repo.decrypt2fa(Json.str(shop.get("password_enc"))));

        // A CSV whose header lacks the expected columns is refused with a message that points to a
        // password export.
        Exception notCsv = assertThrows(Exception.class, () -> Repo.parsePasswordCsv("a,b\n1,2\n"));
        assertTrue(notCsv.getMessage().contains("password export"));
    }

    @Test @Order(2)
    void pinLocksOutAfterThreeWrongEntries() {
        // pinSet answers a String[] whose first element is "0" for refused and "1" for accepted.
        // The letters in 12ab56 get it refused.
        assertEquals("0", Repo.pinSet("12ab56")[0]);
        assertEquals("1", Repo.pinSet("123456")[0]);
        assertEquals("ok", Repo.pinCheck("123456").get("status"));
        // Each wrong PIN lowers remaining from three. The first miss leaves 2, the second leaves
        // 1, and the third turns into locked with just_locked set.
        assertEquals(Json.obj("status", "bad", "remaining", 2), Repo.pinCheck("000000"));
        assertEquals("bad", Repo.pinCheck("000000").get("status"));
        Map<String, Object> locked = Repo.pinCheck("000000");
        assertEquals("locked", locked.get("status"));
        assertEquals(true, locked.get("just_locked"));
        // even the right PIN is refused during the cooldown
        assertEquals("locked", Repo.pinCheck("123456").get("status"));
        assertEquals(0, Repo.pinStatus().get("attempts_left"));
    }

    @Test @Order(3)
    void theEarliestDatedLoginCookieDecidesTheSessionState() {
        // Time is in seconds since the epoch, the same unit as the cookies' expires values.
        double now = System.currentTimeMillis() / 1000.0;
        List<Object> cookies = List.of(Json.obj("name", "sessionid", "expires", now - 86_400),
                Json.obj("name", "auth_token", "expires", now + 365 * 86_400.0));
        // sessionid expired a day ago while auth_token lasts a year, and the state is still
        // expired. The earliest-dated login cookie decides.
        assertEquals("expired", Repo.sessionState("shop.example", cookies, null).get("state"));
    }

    @Test @Order(4)
    void backupRoundTripsAndReKeysSecretsFromAnOldVault() throws Exception {
        // The 2FA entry gives the backup a third encrypted secret besides the two account
        // passwords.
        Repo.save2fa(List.of(Json.obj("id", "t1", "name", "Mail", "issuer", "Ex",
                "secret_enc", Repo.encrypt2fa("JBFHX9CSUMMI2IFV"))));
        Path backup = home.resolve("b.scbak");
        // Export with the backup passphrase succeeds, and import with a different passphrase is
        // refused with "0".
        assertEquals("1", Repo.exportBackup("backup pass", backup)[0]);
        assertEquals("0", Repo.importBackup("wrong pass", backup, null)[0]);

        // A new vault on the same PC, the old vault.json kept aside.
        Path old = home.resolve("old-vault.json");
        // The vault file is copied aside before the wipe so that legacyFernet can open it with PW
        // later.
        Files.copy(AppPaths.VAULT_FILE, old);
        // The vault is locked, then its file and every store table are deleted, so Vault.setup
        // sees no vault and creates a new one.
        Vault.lock();
        Files.delete(AppPaths.VAULT_FILE);
        try (var f = Files.list(AppPaths.STORE)) {
            for (Path p : f.toList()) Files.delete(p);
        }
        Vault.setup("a brand new phrase");

        // Under the new vault the import still succeeds. The secrets in the backup were encrypted
        // under the old key, though, so the message names the 2FA accounts as unreadable here.
        String[] lost = Repo.importBackup("backup pass", backup, null);
        assertEquals("1", lost[0]);
        assertTrue(lost[1].contains("2FA accounts"));
        assertTrue(lost[1].contains("can't be read here"));

        // The cipher from the old vault file lets the import decrypt and re-encrypt all three
        // secrets: two passwords and one 2FA secret.
        String[] rekeyed = Repo.importBackup("backup pass", backup, Repo.legacyFernet(old, PW, null));
        assertTrue(rekeyed[1].contains("3 secrets re-encrypted"), rekeyed[1]);
        assertEquals("JBFHX9CSUMMI2IFV", Repo.decrypt2fa(Json.str(Repo.load2fa().get(0).get("secret_enc"))));
        assertEquals(2, Repo.loadAccounts().size());
    }
}
