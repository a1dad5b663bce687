package app.safecookie.core;

import org.bouncycastle.crypto.generators.Argon2BytesGenerator;
import org.bouncycastle.crypto.params.Argon2Parameters;

/** Argon2id key derivation (RFC 9106) through BouncyCastle. */
public final class Argon2 {

    private Argon2() {}

    /** @param mKiB memory in KiB; returns {@code len} bytes. */
    public static byte[] argon2id(byte[] pw, byte[] salt, int t, int mKiB, int p, int len) {
        Argon2BytesGenerator gen = new Argon2BytesGenerator();
        gen.init(new Argon2Parameters.Builder(Argon2Parameters.ARGON2_id)
                .withVersion(Argon2Parameters.ARGON2_VERSION_13)
                .withSalt(salt).withIterations(t).withMemoryAsKB(mKiB).withParallelism(p).build());
        byte[] out = new byte[len];
        gen.generateBytes(pw, out);
        return out;
    }
}
