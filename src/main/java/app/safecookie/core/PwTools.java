/*
 * Groups stateless helpers around passwords and hostnames. assess checks a password against fixed
 * word, keyboard-row and pattern tables and returns user-facing reasons. generate draws characters
 * from CHARS with Crypto.rng until every character class is present. hostMatches, baseDomain and
 * isSharedSuffix compare hostnames so saved logins can be paired with pages. normPin maps
 * Arabic-Indic and Persian digits to ASCII. Every table is a fixed static set or pattern, so calls
 * share no mutable state.
 */
package app.safecookie.core;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Pattern;

/**
 * Password helpers outside the heavy crypto core: a weakness checker, a
 * random generator, and hostname helpers for URL↔login account matching.
 */
public final class PwTools {
    private PwTools() {}

    // ── weakness check ───────────────────────────────────────────────────
    private static final Set<String> COMMON = new HashSet<>(Arrays.asList((
            "123456 password 12345678 qwerty 123456789 12345 1234 111111 1234567 dragon " +
            "123123 baseball abc123 football monkey letmein shadow master 666666 qwertyuiop " +
            "123321 mustang 1234567890 michael 654321 superman 1qaz2wsx 7777777 121212 000000 " +
            "qazwsx 123qwe killer trustno1 jordan jennifer zxcvbnm asdfgh hunter buster soccer " +
            "harley batman andrew tigger sunshine iloveyou charlie robert thomas hockey ranger " +
            "daniel starwars 112233 george computer michelle jessica pepper zxcvbn 555555 " +
            "11111111 131313 freedom 777777 pass maggie 159753 aaaaaa ginger princess joshua " +
            "cheese amanda summer love ashley nicole chelsea biteme matthew access yankees " +
            "987654321 dallas austin thunder taylor matrix admin welcome login passw0rd " +
            "p@ssw0rd password1 password123 qwerty123 admin123 welcome1 changeme secret " +
            "root test guest user default letmein1 abcd1234 iloveyou1 0987654321 admin1234 " +
            "pass1234 azerty qwertz"
    ).split("\\s+")));

    /**
     * assess flags a password of four or more characters that is a contiguous run of one of these
     * strings, read forwards or backwards, such as "asdf" or "fdsa".
     */
    private static final String[] KEYROWS =
            {"qwertyuiop", "asdfghjkl", "zxcvbnm", "1qaz2wsx", "1234567890", "abcdefghij"};

    /**
     * Maps characters by position in from to the same position in to: '@' becomes 'a', '$' 's',
     * '0' 'o', '1' 'l', '3' 'e', '4' and '!' 'i', '5' 's' and '7' 't'. So "p@$$w0rd" becomes
     * "password".
     */
    private static String leet(String s) {
        StringBuilder out = new StringBuilder();
        String from = "@$0134!57", to = "asoleiist";
        for (char c : s.toCharArray()) {
            int idx = from.indexOf(c);
            out.append(idx >= 0 ? to.charAt(idx) : c);
        }
        return out.toString();
    }

    /** Return a list of human-readable weakness reasons (empty = looks OK). */
    public static List<String> assess(String pw, List<String> userTerms) {
        // pw must not be null. User terms are matched against the lower-cased password exactly as
        // given, so a term containing upper-case letters never matches.
        List<String> issues = new ArrayList<>();
        String pl = pw.toLowerCase();
        if (pw.length() < 8) issues.add("Too short (under 8 characters)");
        // Strips a trailing run of digits, symbols and underscores: "Monkey123!" lowers to
        // "monkey123!" and leaves base "monkey", which is in COMMON. Stems shorter than four
        // characters are not checked.
        String base = TRAIL.matcher(pl).replaceAll("");
        if (COMMON.contains(pl) || COMMON.contains(leet(pl)) || (COMMON.contains(base) && base.length() >= 4)) {
            issues.add("A very common password");
        }
        // Excludes the empty string because allMatch is true on an empty stream.
        if (!pw.isEmpty() && pw.chars().allMatch(Character::isDigit)) issues.add("Digits only");
        // Distinct characters are counted in the original case, so "aAaA" has two and counts as
        // repeated. The keyboard-row check runs only when the password is not repeated.
        long uniq = pw.chars().distinct().count();
        if (pw.length() >= 4 && uniq <= 2) {
            issues.add("Mostly repeated characters");
        } else if (pw.length() >= 4) {
            String rev = new StringBuilder(pl).reverse().toString();
            for (String r : KEYROWS) {
                if (r.contains(pl) || r.contains(rev)) { issues.add("A simple sequence / keyboard pattern"); break; }
            }
        }
        // Only the first matching term is reported, and terms shorter than four characters are
        // ignored.
        for (String term : userTerms) {
            if (term.length() >= 4 && pl.contains(term)) { issues.add("Contains your username or the site name"); break; }
        }
        // Estimates the character pool from the classes present (26, 26, 10 and 33) and multiplies
        // the password length by log2 of that pool. Eight lowercase letters give 8 × 4.70 ≈ 37.6
        // bits and are flagged, while nine give about 42.3 and pass. This reason is added only
        // when no other issue was found.
        int alphabet = (LOWER.matcher(pw).find() ? 26 : 0) + (UPPER.matcher(pw).find() ? 26 : 0)
                + (DIGIT.matcher(pw).find() ? 10 : 0) + (OTHER.matcher(pw).find() ? 33 : 0);
        if (alphabet > 0 && pw.length() >= 8) {
            double bits = pw.length() * (Math.log(alphabet) / Math.log(2));
            if (bits < 40 && issues.isEmpty()) issues.add("Not enough variety for its length");
        }
        return issues;
    }

    // ── generator ────────────────────────────────────────────────────────
    private static final String CHARS =
            "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789!@#$%^&*-_=+?.:";

    /** Return a random password that contains upper, lower, digit and symbol. */
    public static String generate(int length) {
        // Lengths under 20 are raised to 20. The whole string is redrawn until it has an
        // upper-case letter, a lower-case letter, a digit and a non-alphanumeric character.
        int len = Math.max(20, length);
        while (true) {
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < len; i++) sb.append(CHARS.charAt(Crypto.rng().nextInt(CHARS.length())));
            String pw = sb.toString();
            if (pw.chars().anyMatch(Character::isUpperCase) && pw.chars().anyMatch(Character::isLowerCase)
                    && pw.chars().anyMatch(Character::isDigit)
                    && pw.chars().anyMatch(ch -> !Character.isLetterOrDigit(ch))) {
                return pw;
            }
        }
    }

    /**
     * Anchored at the end of the string, so only a trailing run is removed.
     */
    private static final Pattern TRAIL = Pattern.compile("[\\d\\W_]+$");
    private static final Pattern LOWER = Pattern.compile("[a-z]");
    private static final Pattern UPPER = Pattern.compile("[A-Z]");
    private static final Pattern DIGIT = Pattern.compile("\\d");
    private static final Pattern OTHER = Pattern.compile("[^A-Za-z0-9]");

    // ── account matching ─────────────────────────────────────────────────
    private static final Set<String> SHARED = Set.of(
            "github.io", "gitlab.io", "blogspot.com", "wordpress.com", "herokuapp.com",
            "vercel.app", "netlify.app", "pages.dev", "workers.dev", "web.app", "firebaseapp.com",
            "azurewebsites.net", "appspot.com", "onrender.com", "fly.dev", "glitch.me", "repl.co",
            "weebly.com", "wixsite.com", "s3.amazonaws.com", "cloudfront.net", "ngrok.io",
            "myshopify.com");
    /**
     * Under a two-letter top-level label, these second-level labels make the last three labels the
     * registrable part.
     */
    private static final Set<String> SECOND = Set.of(
            "com", "co", "org", "net", "gov", "edu", "ac", "or", "ne", "go", "sch", "mil");

    /** True if `host` is `domain` or one of its subdomains. */
    public static boolean hostMatches(String host, String domain) {
        // host keeps its leading dots while domain loses them at both ends, and a trailing dot is
        // ignored on both. "mail.x.org." against ".x.org" matches. "badx.org" does not, because
        // the match needs an exact value or a "." boundary.
        host = stripDots((host == null ? "" : host.toLowerCase().trim()), true);
        domain = stripDots((domain == null ? "" : domain.toLowerCase().trim()), false);
        return !host.isEmpty() && !domain.isEmpty()
                && (host.equals(domain) || host.endsWith("." + domain));
    }

    /** Strip trailing dots, and leading ones too unless {@code trailingOnly}. */
    private static String stripDots(String s, boolean trailingOnly) {
        // Trailing dots are stripped first, so an all-dot string ends up empty.
        int end = s.length();
        while (end > 0 && s.charAt(end - 1) == '.') end--;
        int start = 0;
        if (!trailingOnly) {
            while (start < end && s.charAt(start) == '.') start++;
        }
        return s.substring(start, end);
    }

    /** Registrable domain, handling country-code second levels (so `shop.co.uk`
     *  stays `shop.co.uk`, not `co.uk`). */
    public static String baseDomain(String host) {
        // Empty labels are dropped, so repeated or edge dots collapse. A host with two or fewer
        // labels is returned joined as-is, and a null host gives "". "a.shop.co.uk" gives
        // "shop.co.uk", because "uk" has two letters and "co" is in SECOND. "a.b.x.com" gives
        // "x.com".
        List<String> labels = new ArrayList<>();
        for (String l : (host == null ? "" : host.toLowerCase().trim()).split("\\.")) {
            if (!l.isEmpty()) labels.add(l);
        }
        int n = labels.size();
        if (n <= 2) return String.join(".", labels);
        if (labels.get(n - 1).length() == 2 && SECOND.contains(labels.get(n - 2))) {
            return String.join(".", labels.subList(n - 3, n));
        }
        return String.join(".", labels.subList(n - 2, n));
    }

    /** True for shared multi-tenant hosting suffixes. */
    public static boolean isSharedSuffix(String suffix) { return SHARED.contains(suffix); }

    /** Translate Arabic / Persian digit glyphs to ASCII (passthrough for others). */
    public static String normPin(Object value) {
        // Accepts any object through String.valueOf; null becomes "" and the text is trimmed. A
        // character's index in either digit string is its value, so '٣' at index 3 becomes '3'.
        // All other characters pass through unchanged.
        String s = value == null ? "" : String.valueOf(value).trim();
        StringBuilder sb = new StringBuilder();
        String arabic = "٠١٢٣٤٥٦٧٨٩", persian = "۰۱۲۳۴۵۶۷۸۹";
        for (char c : s.toCharArray()) {
            int idx = arabic.indexOf(c);
            if (idx < 0) idx = persian.indexOf(c);
            sb.append(idx >= 0 ? (char) ('0' + idx) : c);
        }
        return sb.toString();
    }
}
