/*
 * Derives a key with scrypt. A first PBKDF2-HMAC-SHA256 pass expands password and salt into p
 * blocks of 128·r bytes. Each block is mixed in place by romix. A second pass uses the mixed bytes
 * as salt to produce dkLen bytes. romix keeps n snapshots of a block and reads them back in a
 * data-dependent order, so memory grows as n·128·r bytes. blockMix and salsa8 supply the per-block
 * hash over 32-bit words.
 */
package app.safecookie.core;

/**
 * scrypt (RFC 7914) key derivation. It composes {@link Crypto#pbkdf2Sha256}
 * for the two bookend PBKDF2 calls.
 */
public final class Scrypt {
    private Scrypt() {}

    /**
     * @param password PBKDF2 password input
     * @param salt PBKDF2 salt
     * @param n CPU/memory cost (power of 2)
     * @param r block size
     * @param p parallelism
     * @param dkLen derived-key length in bytes
     */
    public static byte[] scrypt(byte[] password, byte[] salt, int n, int r, int p, int dkLen) {
        // romix picks table rows with & (n − 1), which covers every row only when n is a power of
        // two. For n = 1024 the mask is 1023.
        if (n < 2 || (n & (n - 1)) != 0) throw new IllegalArgumentException("N must be a power of two");
        byte[] b = Crypto.pbkdf2Sha256(password, salt, 1, p * 128 * r);
        for (int block = 0; block < p; block++) {
            int[] x = new int[32 * r];
            for (int j = 0; j < x.length; j++) {
                int off = block * 128 * r + 4 * j;
                // Bytes are read as little-endian words, so 01 00 00 00 gives 1. The write-back
                // below uses the same order.
                x[j] = (b[off] & 0xFF) | ((b[off + 1] & 0xFF) << 8)
                        | ((b[off + 2] & 0xFF) << 16) | ((b[off + 3] & 0xFF) << 24);
            }
            romix(x, n, r);
            for (int j = 0; j < x.length; j++) {
                int off = block * 128 * r + 4 * j;
                b[off] = (byte) x[j];
                b[off + 1] = (byte) (x[j] >>> 8);
                b[off + 2] = (byte) (x[j] >>> 16);
                b[off + 3] = (byte) (x[j] >>> 24);
            }
        }
        return Crypto.pbkdf2Sha256(password, b, 1, dkLen);
    }

    // ── RFC 7914 primitives ──────────────────────────────────────────────
    private static void romix(int[] x, int n, int r) {
        int len = 32 * r;
        int[][] v = new int[n][];
        int[] tmp = new int[len];
        for (int k = 0; k < n; k++) {
            // Each row is a copy taken before mixing, because x keeps changing in place.
            v[k] = x.clone();
            blockMix(x, tmp, r);
        }
        for (int k = 0; k < n; k++) {
            // The index comes from the first word of the last 16-word sub-block, masked to a row
            // number.
            int j = x[(2 * r - 1) * 16] & (n - 1);
            for (int t = 0; t < len; t++) x[t] ^= v[j][t];
            blockMix(x, tmp, r);
        }
    }

    /**
     * Chains salsa8 across the 2r sub-blocks, starting from the last one, and stores each output
     * in scratch. It then writes the even outputs to the first half and the odd outputs to the
     * second half. For r = 2, outputs Y0 Y1 Y2 Y3 end up as Y0 Y2 Y1 Y3.
     */
    private static void blockMix(int[] block, int[] scratch, int r) {
        int[] x = new int[16];
        System.arraycopy(block, (2 * r - 1) * 16, x, 0, 16);
        for (int i = 0; i < 2 * r; i++) {
            for (int j = 0; j < 16; j++) x[j] ^= block[i * 16 + j];
            salsa8(x);
            System.arraycopy(x, 0, scratch, i * 16, 16);
        }
        for (int i = 0; i < r; i++) {
            System.arraycopy(scratch, 2 * i * 16, block, i * 16, 16);
        }
        for (int i = 0; i < r; i++) {
            System.arraycopy(scratch, (2 * i + 1) * 16, block, (i + r) * 16, 16);
        }
    }

    /**
     * Rotates left by n bits; the callers pass only 7, 9, 13 or 18.
     */
    private static int rl(int x, int n) { return (x << n) | (x >>> (32 - n)); }

    /**
     * Each loop pass runs a column round and then a row round, so four passes make eight rounds.
     * The mixed words are then added back onto the input words with 32-bit wraparound.
     */
    private static void salsa8(int[] block) {
        int[] x = block.clone();
        for (int round = 0; round < 8; round += 2) {
            x[4] ^= rl(x[0] + x[12], 7);
            x[8] ^= rl(x[4] + x[0], 9);
            x[12] ^= rl(x[8] + x[4], 13);
            x[0] ^= rl(x[12] + x[8], 18);
            x[9] ^= rl(x[5] + x[1], 7);
            x[13] ^= rl(x[9] + x[5], 9);
            x[1] ^= rl(x[13] + x[9], 13);
            x[5] ^= rl(x[1] + x[13], 18);
            x[14] ^= rl(x[10] + x[6], 7);
            x[2] ^= rl(x[14] + x[10], 9);
            x[6] ^= rl(x[2] + x[14], 13);
            x[10] ^= rl(x[6] + x[2], 18);
            x[3] ^= rl(x[15] + x[11], 7);
            x[7] ^= rl(x[3] + x[15], 9);
            x[11] ^= rl(x[7] + x[3], 13);
            x[15] ^= rl(x[11] + x[7], 18);
            x[1] ^= rl(x[0] + x[3], 7);
            x[2] ^= rl(x[1] + x[0], 9);
            x[3] ^= rl(x[2] + x[1], 13);
            x[0] ^= rl(x[3] + x[2], 18);
            x[6] ^= rl(x[5] + x[4], 7);
            x[7] ^= rl(x[6] + x[5], 9);
            x[4] ^= rl(x[7] + x[6], 13);
            x[5] ^= rl(x[4] + x[7], 18);
            x[11] ^= rl(x[10] + x[9], 7);
            x[8] ^= rl(x[11] + x[10], 9);
            x[9] ^= rl(x[8] + x[11], 13);
            x[10] ^= rl(x[9] + x[8], 18);
            x[12] ^= rl(x[15] + x[14], 7);
            x[13] ^= rl(x[12] + x[15], 9);
            x[14] ^= rl(x[13] + x[12], 13);
            x[15] ^= rl(x[14] + x[13], 18);
        }
        for (int i = 0; i < 16; i++) block[i] += x[i];
    }
}
