/*
 * Turns a scanned 2FA link into a list of Entry records, each holding a display name, an issuer
 * and a Base32 secret. parse trims the input and sends migration links to migration, which
 * Base64-decodes the data parameter and walks it with the small protobuf reader made of fields and
 * varint. Every other link goes through URI parsing and query into plain, which also requires a
 * 30-second period. Both paths keep only time-based, SHA1, six-digit accounts and report each
 * rejection as a BadLink whose message is worded for the user. No state is kept between calls.
 */
package app.safecookie.core;

import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Parses 2FA / TOTP QR codes: a plain {@code otpauth://totp/...} link and Google
 * Authenticator's {@code otpauth-migration://} export (protobuf).
 */
public final class Otpauth {
    private Otpauth() {}

    /**
     * secret is Base32 text: migration builds it with Crypto.b32 from raw bytes, while plain keeps
     * the query value upper-cased with spaces and dashes removed.
     */
    public record Entry(String name, String issuer, String secret) {}

    /**
     * Checked exception whose message is user-facing text, not a technical detail.
     */
    public static final class BadLink extends Exception {
        public BadLink(String message) { super(message); }
    }

    // ── protobuf (minimal varint + length-delimited) ─────────────────────
    private record Field(int no, long num, byte[] bytes) { }   // v0=int, v2=bytes

    /**
     * Splits one protobuf message into a flat list of its top-level fields. The field number comes
     * from key >>> 3 and the wire type from the low three bits, so a key byte 0x0A gives field 1,
     * wire type 2. Varint fields keep their value in num with null bytes. Length-delimited fields
     * copy their payload into bytes with num 0. Fixed 64-bit and 32-bit fields are skipped and not
     * recorded.
     */
    private static List<Field> fields(byte[] data) throws BadLink {
        List<Field> out = new ArrayList<>();
        // A one-element array lets varint advance the shared cursor.
        int[] pos = {0};
        while (pos[0] < data.length) {
            long key = varint(data, pos);
            int no = (int) (key >>> 3);
            int wire = (int) (key & 0x7);
            if (wire == 0) {
                out.add(new Field(no, varint(data, pos), null));
            } else if (wire == 2) {
                int length = (int) varint(data, pos);
                // The int cast can turn a huge length negative, so both a negative length and one
                // reaching past the end are rejected.
                if (length < 0 || pos[0] + length > data.length) throw new BadLink("bad migration data");
                out.add(new Field(no, 0, Arrays.copyOfRange(data, pos[0], pos[0] + length)));
                pos[0] += length;
            } else if (wire == 1) {
                pos[0] += 8;
            } else if (wire == 5) {
                pos[0] += 4;
            } else {
                throw new BadLink("bad migration data");
            }
        }
        return out;
    }

    /**
     * Reads a little-endian base-128 number: each byte adds its low 7 bits, and a set high bit
     * means another byte follows. For bytes 0x96 0x01 the result is 0x16 | (1 << 7) = 150. It
     * throws if the data ends mid-number or a continuation bit is still set after ten bytes.
     */
    private static long varint(byte[] data, int[] pos) throws BadLink {
        long shift = 0, value = 0;
        while (true) {
            if (pos[0] >= data.length) throw new BadLink("bad migration data");
            int b = data[pos[0]++] & 0xFF;
            value |= (long) (b & 0x7F) << shift;
            if ((b & 0x80) == 0) return value;
            shift += 7;
            if (shift > 63) throw new BadLink("bad migration data");
        }
    }

    // ── parsing ──────────────────────────────────────────────────────────
    private static Map<String, String> query(String query) {
        // Splits on '&', and a pair without '=' gets an empty value. In values, '+' is escaped to
        // %2B so it survives decoding as a literal plus rather than a space. putIfAbsent keeps the
        // first occurrence of a repeated key, and a pair with a malformed % escape is dropped.
        Map<String, String> out = new LinkedHashMap<>();
        // URI.getRawQuery returns null when there is no query, and this yields an empty map.
        if (query == null) return out;
        for (String pair : query.split("&")) {
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq);
            String v = eq < 0 ? "" : pair.substring(eq + 1);
            try {
                String key = URLDecoder.decode(k, StandardCharsets.UTF_8);
                String value = URLDecoder.decode(v.replace("+", "%2B"), StandardCharsets.UTF_8);
                out.putIfAbsent(key, value);
            } catch (Exception ignored) { /* skip malformed pair */ }
        }
        return out;
    }

    public static List<Entry> parse(String link) throws BadLink {
        // A null link becomes empty and falls through to plain, which rejects it because the
        // scheme is blank.
        String l = link == null ? "" : link.trim();
        if (l.toLowerCase().startsWith("otpauth-migration:")) return migration(l);
        URI uri;
        try {
            // Spaces are escaped because the URI constructor refuses raw spaces, which often
            // appear in labels.
            uri = new URI(l.replace(" ", "%20"));
        } catch (Exception e) {
            throw new BadLink(l.toLowerCase().startsWith("otpauth-migration:")
                    ? "That migration QR code is damaged."
                    : "That isn't a 2FA QR code (it doesn't start with otpauth://).");
        }
        String scheme = uri.getScheme() == null ? "" : uri.getScheme();
        return plain(uri, scheme, query(uri.getRawQuery()));
    }

    /** Google Authenticator migration export: base64 protobuf of OTP parameters. */
    private static List<Entry> migration(String link) throws BadLink {
        // Reads the data parameter from the text after the first '?', without URI parsing. Spaces
        // are read as '+'. Every character except ASCII letters, digits, '+' and '/' is dropped,
        // which also drops any '=' padding. Padding is then re-added up to a multiple of four: 10
        // characters get (4 − 2) % 4 = 2 '=' signs, and 12 get none.
        int qmark = link.indexOf('?');
        Map<String, String> query = query(qmark < 0 ? "" : link.substring(qmark + 1));
        String data = query.getOrDefault("data", "");
        StringBuilder clean = new StringBuilder();
        for (char c : data.replace(" ", "+").toCharArray()) {
            if ((Character.isLetterOrDigit(c) && c < 128) || c == '+' || c == '/') clean.append(c);
        }
        byte[] raw;
        try {
            String c = clean.toString();
            c += "=".repeat((4 - c.length() % 4) % 4);
            raw = Base64.getDecoder().decode(c);
        } catch (Exception e) {
            throw new BadLink("That migration QR code is damaged.");
        }
        List<Entry> entries = new ArrayList<>();
        for (Field p : fields(raw)) {
            if (p.no() != 1 || p.bytes() == null) continue;        // MigrationPayload.otp_parameters
            // Inner fields 1 to 3 are byte strings and 4 to 6 are numbers. A value of 0 for
            // algorithm or digits means unset and is accepted like 1. A later field with the same
            // number overwrites an earlier one. A bytes field that arrives as a varint leaves the
            // earlier value in place.
            byte[] secret = new byte[0], name = new byte[0], issuer = new byte[0];
            long algo = 0, digits = 0, type = 0;
            for (Field op : fields(p.bytes())) {
                switch (op.no()) {
                    case 1 -> secret = op.bytes() == null ? secret : op.bytes();
                    case 2 -> name = op.bytes() == null ? name : op.bytes();
                    case 3 -> issuer = op.bytes() == null ? issuer : op.bytes();
                    case 4 -> algo = op.num();
                    case 5 -> digits = op.num();
                    case 6 -> type = op.num();
                    default -> { /* unknown field */ }
                }
            }
            if (type == 1) continue;                                              // HOTP — not supported
            if (algo != 0 && algo != 1) continue;                                  // only SHA1
            if (digits != 0 && digits != 1) continue;                              // only 6 digits
            // An account without secret bytes cannot produce codes, so it is skipped.
            if (secret.length == 0) continue;
            entries.add(new Entry(new String(name, StandardCharsets.UTF_8),
                    new String(issuer, StandardCharsets.UTF_8), Crypto.b32(secret)));
        }
        // The message also covers an empty or missing data parameter, since that gives no fields.
        if (entries.isEmpty()) throw new BadLink("No supported time-based (TOTP) accounts in that QR code.");
        return entries;
    }

    private static List<Entry> plain(URI uri, String scheme, Map<String, String> query) throws BadLink {
        // The scheme must be exactly lower-case "otpauth", while the host is compared ignoring
        // case.
        if (!scheme.equals("otpauth")) {
            throw new BadLink("That isn't a 2FA QR code (it doesn't start with otpauth://).");
        }
        String host = uri.getHost();
        if (!"totp".equalsIgnoreCase(host == null ? "" : host)) {
            throw new BadLink("Only time-based (TOTP) codes are supported.");
        }
        String secret = query.getOrDefault("secret", "").replace(" ", "").replace("-", "").toUpperCase(Locale.ROOT);
        if (secret.isEmpty()) throw new BadLink("The QR code has no secret key.");
        try {
            // The decoded value is discarded; the call only checks that the secret is valid
            // Base32.
            Crypto.b32d(secret);
        } catch (IllegalArgumentException e) {
            throw new BadLink("The secret key in the QR code is invalid.");
        }
        // Values are compared as text, so "digits=06" or "period=030" are rejected even though
        // they are numerically equal. Only the algorithm name ignores case.
        if (!query.getOrDefault("algorithm", "SHA1").equalsIgnoreCase("SHA1")
                || !query.getOrDefault("digits", "6").equals("6")
                || !query.getOrDefault("period", "30").equals("30")) {
            throw new BadLink("This account uses non-standard code settings (not SHA1 / 6 digits / 30 s) "
                    + "that SafeCookie can't generate yet.");
        }
        String path = uri.getRawPath() == null ? "" : uri.getRawPath();
        // Leading slashes are stripped and a literal '+' is kept, matching query. For
        // "/Shop:alice" with no issuer parameter, the issuer becomes "Shop" and the name "alice".
        String label = java.net.URLDecoder.decode(path.replaceFirst("^/+", "").replace("+", "%2B"),
                StandardCharsets.UTF_8);
        String issuer = query.getOrDefault("issuer", "");
        if (label.indexOf(':') >= 0) {
            String prefix = label.substring(0, label.indexOf(':')).trim();
            label = label.substring(label.indexOf(':') + 1);
            // A non-empty issuer parameter wins over the label prefix, and the prefix is then
            // discarded.
            if (issuer.isEmpty()) issuer = prefix;
        }
        String name = label.trim();
        // An empty label falls back to the issuer as the display name.
        return List.of(new Entry(name.isEmpty() ? issuer : name, issuer.trim(), secret));
    }
}
