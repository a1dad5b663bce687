package app.safecookie.sync;

import java.util.Locale;

/**
 * Identifier-key derivation for sync rows: normalized account keys and keyed HMAC tags
 * for passwords and TOTP secrets.
 */
public final class SyncKeys {
    private SyncKeys() {}

    /** Host part of a site: lowercased, without scheme, path, query, fragment, user info, port,
     *  edge dots or a leading "www.". */
    public static String siteNorm(String site) {
        String s = site == null ? "" : site.trim().toLowerCase(Locale.ROOT);
        int i = s.indexOf("://");
        if (i >= 0) s = s.substring(i + 3);
        int end = s.length();
        for (char sep : new char[]{'/', '?', '#'}) {
            int j = s.indexOf(sep);
            if (j >= 0) end = Math.min(end, j);
        }
        s = s.substring(0, end);
        // lastIndexOf, so user info that itself contains '@' is fully removed.
        int at = s.lastIndexOf('@');
        if (at >= 0) s = s.substring(at + 1);
        int colon = s.indexOf(':');
        if (colon >= 0) s = s.substring(0, colon);
        while (s.startsWith(".")) s = s.substring(1);
        while (s.endsWith(".")) s = s.substring(0, s.length() - 1);
        if (s.startsWith("www.")) s = s.substring(4);
        return s;
    }

    /** Row key: "s:<site>|<user>", or "n:<name>|<user>" when the site normalizes to empty. */
    public static String accountKey(String site, String name, String username) {
        String key = siteNorm(site);
        // The name is used only when the site is empty, so rows with the same site and user share
        // a key whatever their names.
        String kind = key.isEmpty()
                ? "n:" + (name == null ? "" : name.trim().toLowerCase(Locale.ROOT)) : "s:" + key;
        String user = username == null ? "" : username.trim().toLowerCase(Locale.ROOT);
        return kind + "|" + user;
    }

    /** Canonical TOTP-secret form — uppercase, no spaces/dashes/padding. */
    public static String normSecret(String secret) {
        return (secret == null ? "" : secret).toUpperCase(Locale.ROOT)
                .replace(" ", "").replace("-", "").replace("=", "");
    }

    /** Keyed HMAC tag of a password, hex-encoded. */
    public static String pwTag(byte[] indexKey, String password) {
        // The index key is derived from each handshake's fresh ECDH secret, so tags from different
        // sessions don't match.
        return SyncCrypto.hex(SyncCrypto.hmac(indexKey, SyncCrypto.utf8("pw|" + (password == null ? "" : password))));
    }

    public static String totpTag(byte[] indexKey, String secretRaw) {
        // Normalizing first makes "abcd efgh" and "ABCD-EFGH==" produce the same tag.
        return SyncCrypto.hex(SyncCrypto.hmac(indexKey, SyncCrypto.utf8("totp|" + normSecret(secretRaw))));
    }
}
