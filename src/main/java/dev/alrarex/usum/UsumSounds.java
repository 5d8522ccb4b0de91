package dev.alrarex.usum;

import com.google.gson.JsonParser;

import java.io.Reader;
import java.nio.file.Files;
import java.util.HashSet;
import java.util.Optional;
import java.util.Set;

import net.neoforged.fml.ModList;

import org.slf4j.LoggerFactory;

/**
 * Discovers which of Ultra Sun's move sounds this build has, by reading the
 * {@code horizons_movefx_usum} sounds.json from this mod's own file.
 *
 * <p>When none are found, the stand-in keyframes play in their place.
 */
public final class UsumSounds {

    /** The namespace Ultra Sun's sounds are registered under. */
    public static final String NAMESPACE = "horizons_movefx_usum";

    private static Set<String> events;

    private UsumSounds() {}

    /** The sound ids under {@code horizons_movefx_usum}, read from sounds.json. */
    public static synchronized Set<String> events() {
        if (events == null) {
            Set<String> found = new HashSet<>();
            // Our own sounds.json lists the namespace's sounds, so it names the set
            // this build registers.
            Optional.ofNullable(ModList.get().getModFileById(MoveFx.MOD_ID))
                    .map(mod -> mod.getFile().findResource("assets", NAMESPACE, "sounds.json"))
                    .filter(Files::exists)
                    .ifPresent(file -> {
                        try (Reader reader = Files.newBufferedReader(file)) {
                            // Only top-level keys are taken as sound names. addAll runs after a
                            // full parse, so a failed or non-object read adds nothing.
                            found.addAll(JsonParser.parseReader(reader)
                                    .getAsJsonObject().keySet());
                        } catch (Exception e) {
                            LoggerFactory.getLogger(MoveFx.NAMESPACE).warn(
                                    "[movefx] unreadable {} sounds.json", NAMESPACE, e);
                        }
                    });

            LoggerFactory.getLogger(MoveFx.NAMESPACE).info(
                    "[movefx] Ultra Sun move sounds: {} events{}",
                    found.size(), found.isEmpty() ? " (plain build, stand-in sounds)" : "");
            events = found;
        }
        return events;
    }

    /** Whether any Ultra Sun move sounds were found. */
    public static boolean available() {
        return !events().isEmpty();
    }
}
