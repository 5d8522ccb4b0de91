/*
 * Starts the one Singleplayer every test shares when the class is first touched, and sends all it
 * prints into an in-memory buffer; printed() returns only the text added since its last call by
 * keeping in read how many characters it already handed out, and type() pairs a typed command with
 * that fresh text.
 */
package host;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;

/** The one game the tests share: the mod's registers are static, so it is started once per JVM. */
public final class Game {
    private static final ByteArrayOutputStream OUT = new ByteArrayOutputStream();
    /**
     * Static fields are initialised in source order, so OUT must stay above GAME or start() would
     * wrap a null buffer.
     */
    public static final Singleplayer GAME = start();
    private static int read;

    private static Singleplayer start() {
        // The mod's own test commands (/hyperspace summon, ...) are registered under this property.
        System.setProperty("horizons.autotest", "true");
        try {
            return new Singleplayer(new PrintStream(OUT, true, StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** Types a command as the player and returns what the player was shown. */
    public static String type(String command) {
        GAME.type(command);
        return printed();
    }

    /** What was printed since the last call. */
    public static String printed() {
        String all = OUT.toString(StandardCharsets.UTF_8);
        String fresh = all.substring(read);
        read = all.length();
        return fresh;
    }

    private Game() {}
}
