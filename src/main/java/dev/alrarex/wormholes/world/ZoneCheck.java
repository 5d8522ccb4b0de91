package dev.alrarex.wormholes.world;

import dev.alrarex.wormholes.Wormholes;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.security.DigestOutputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.LongAdder;

/**
 * Optional debug trace of zone building, switched on with
 * `-Dhyperspace_wormholes.zoneCheck`: logs how long tile placement takes and
 * a digest of each built piece's encoded form.
 */
final class ZoneCheck {
    /**
     * Read once when the class loads, so the property has to be set at JVM start; setting it later
     * has no effect.
     */
    private static final boolean ON = Boolean.getBoolean("hyperspace_wormholes.zoneCheck");
    private static final int PLACED_EVERY = 256;

    private static final LongAdder PLACED_NANOS = new LongAdder();
    private static final AtomicLong PLACED = new AtomicLong();

    private ZoneCheck() {
    }

    /** Adds one placement's time; every PLACED_EVERY placements logs the running count and total. */
    static void placed(long began) {
        if (!ON) {
            return;
        }
        // The adder and counter allow several world generation threads to record placements at
        // once. The count and the total are read separately, so one logged line may pair values
        // from slightly different moments.
        PLACED_NANOS.add(System.nanoTime() - began);
        long count = PLACED.incrementAndGet();
        if (count % PLACED_EVERY == 0) {
            Wormholes.LOGGER.debug("zoneCheck placed {} tiles into chunks in {} ms", count,
                    PLACED_NANOS.sum() / 1_000_000);
        }
    }

    /** Writes the content whose digest is logged. */
    interface Content {
        void write(DataOutputStream stream) throws IOException;
    }

    static void log(String kind, String name, long began, Content content) {
        if (!ON) {
            return;
        }
        // The time is taken before hashing, so the digest work is not counted in the logged
        // milliseconds.
        long millis = (System.nanoTime() - began) / 1_000_000;
        try {
            MessageDigest sha = MessageDigest.getInstance("SHA-256");
            // The bytes go only into the digest. The stream is closed before digest() is called,
            // so everything written is included.
            try (DataOutputStream out = new DataOutputStream(new DigestOutputStream(OutputStream.nullOutputStream(), sha))) {
                content.write(out);
            }
            // Only the first 8 of the 32 digest bytes are logged, as 16 hex characters.
            Wormholes.LOGGER.debug("zoneCheck {} {} {} ({} ms)", kind, name,
                    HexFormat.of().formatHex(sha.digest(), 0, 8), millis);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        } catch (NoSuchAlgorithmException e) {
            // Every Java platform must provide SHA-256, so this is not expected to happen.
            throw new IllegalStateException(e);
        }
    }
}
