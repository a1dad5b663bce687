package app.safecookie.core;

import java.lang.foreign.Arena;
import java.lang.foreign.MemorySegment;
import java.lang.foreign.ValueLayout;
import java.util.Arrays;

/**
 * Holds {@link #N} keys of {@link #LEN} bytes each in off-heap memory from an
 * {@code Arena.ofShared()}, XOR-masked with a random pad. A background thread
 * re-rolls the pad every two seconds.
 */
final class SealedKeys {
    static final int N = 3;       // number of keys
    static final int LEN = 32;

    private final Arena arena = Arena.ofShared();
    private final MemorySegment pad = arena.allocate(N * LEN, 16L);
    private final MemorySegment masked = arena.allocate(N * LEN, 16L);
    private final Object lock = new Object();
    private volatile boolean set;
    private Thread rot;

    SealedKeys() {
        Win.virtualLock(pad);
        Win.virtualLock(masked);
    }

    /**
     * Needs at least N arrays, each of at least LEN bytes. Masked and pad change together under
     * the lock, so get() never pairs a new mask with an old pad.
     */
    void set(byte[]... shares) {
        synchronized (lock) {
            byte[] pads = Crypto.random(N * LEN);
            for (int s = 0; s < N; s++) {
                for (int i = 0; i < LEN; i++) masked.set(ValueLayout.JAVA_BYTE, s * LEN + i, (byte) (shares[s][i] ^ pads[s * LEN + i]));
            }
            MemorySegment.copy(MemorySegment.ofArray(pads), 0, pad, 0, pads.length);
            Arrays.fill(pads, (byte) 0);
            set = true;
            // One rotation thread per instance, started again only if it has died. It is a daemon,
            // so it does not keep the JVM running.
            if (rot == null || !rot.isAlive()) {
                rot = new Thread(this::rotate, "KeyMask");
                rot.setDaemon(true);
                rot.start();
            }
        }
    }

    /**
     * Return an unmasked copy of key {@code nth}, or null when no keys are set.
     * The caller should zero the returned array once done with it.
     */
    byte[] get(int nth) {
        synchronized (lock) {
            if (!set) return null;
            byte[] out = new byte[LEN];
            // nth must be 0..N-1, otherwise the segment access throws IndexOutOfBoundsException.
            for (int i = 0; i < LEN; i++) out[i] = (byte) (masked.get(ValueLayout.JAVA_BYTE, nth * LEN + i) ^ pad.get(ValueLayout.JAVA_BYTE, nth * LEN + i));
            return out;
        }
    }

    /**
     * Read without the lock, so it can trail a concurrent set() or clear().
     */
    boolean isSet() { return set; }

    void clear() {
        synchronized (lock) {
            // The rotation thread keeps running after clear() but does nothing while set is false.
            set = false;
            for (long i = 0; i < N * LEN; i++) {
                masked.set(ValueLayout.JAVA_BYTE, i, (byte) 0);
                pad.set(ValueLayout.JAVA_BYTE, i, (byte) 0);
            }
        }
    }

    /** Re-mask: pick a fresh RNG pad and rewrite {@code masked} so an
     *  attacker can't correlate snapshots against a single static pad. */
    private void rotate() {
        while (true) {
            // An interrupt ends the rotation thread.
            try { Thread.sleep(2000); } catch (InterruptedException e) { return; }
            synchronized (lock) {
                if (!set) continue;
                byte[] pads = Crypto.random(N * LEN);
                for (int i = 0; i < N * LEN; i++) {
                    byte oldPad = pad.get(ValueLayout.JAVA_BYTE, i);
                    // masked ^ oldPad ^ newPad leaves masked ^ pad, the key, unchanged.
                    masked.set(ValueLayout.JAVA_BYTE, i, (byte) (masked.get(ValueLayout.JAVA_BYTE, i) ^ oldPad ^ pads[i]));
                    pad.set(ValueLayout.JAVA_BYTE, i, pads[i]);
                }
                Arrays.fill(pads, (byte) 0);
            }
        }
    }
}
