/*
 * Cross-checks two lists of mixin class names: those in the four
 * hyperspace_wormholes.*.mixins.json configs, each of which must be named in neoforge.mods.toml,
 * and those of source files in the four mixin folders that carry a @Mixin annotation, minus
 * NOT_LISTED. Paths are relative, so the test must run from the project root.
 */
package host;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.stream.Stream;
import org.junit.jupiter.api.Test;

class MixinConfigTest {
    /** Left out of the build (README), and the copies whose fuller twin in wormholes/mixin is listed. */
    private static final Set<String> NOT_LISTED = Set.of("dev.alrarex.hyperspace.mixin.KeyMappingMixin",
            "dev.alrarex.hyperspace.mixin.KeyMappingKeyAccessor", "dev.alrarex.hyperspace.mixin.SoundEngineAccessor",
            "dev.alrarex.hyperspace.mixin.SoundManagerAccessor", "dev.alrarex.hyperspace.mixin.TextDisplayAccessor");

    @Test
    void everyMixinIsListedOnceInTheConfigTheModsTomlNames() throws IOException {
        String toml = Files.readString(Path.of("src/main/resources/META-INF/neoforge.mods.toml"));
        List<String> listed = new ArrayList<>();
        for (String config : List.of("hyperspace", "usum", "wormholes", "boss")) {
            String file = "hyperspace_wormholes." + config + ".mixins.json";
            assertTrue(toml.contains("config = \"" + file + "\""), file);
            JsonObject json = JsonParser.parseString(Files.readString(Path.of("src/main/resources", file))).getAsJsonObject();
            for (String side : List.of("mixins", "client")) {
                // Names from both the mixins and the client arrays get the config's package
                // prefixed; a config lacking either array gives null here and fails with a
                // NullPointerException.
                for (JsonElement name : json.getAsJsonArray(side)) listed.add(json.get("package").getAsString() + "." + name.getAsString());
            }
        }
        List<String> written = new ArrayList<>();
        for (String pkg : List.of("hyperspace/mixin", "usum/mixin", "wormholes/mixin", "wormholes/boss/mixin")) {
            try (Stream<Path> files = Files.list(Path.of("src/main/java/dev/alrarex", pkg))) {
                // (?s) lets .* cross newlines, so the annotation may sit anywhere in the file,
                // written plain or fully qualified; Files.list does not descend into subfolders,
                // which is why wormholes/boss/mixin is named on its own.
                files.filter(file -> read(file).matches("(?s).*@(org\\.spongepowered\\.asm\\.mixin\\.)?Mixin\\(.*")).map(file -> "dev.alrarex." + pkg.replace('/', '.') + "."
                        + file.getFileName().toString().replace(".java", "")).filter(name -> !NOT_LISTED.contains(name)).forEach(written::add);
            }
        }
        // Sorted lists rather than sets, so a class listed twice, in two configs or on both sides,
        // makes the two lists differ.
        assertEquals(written.stream().sorted().toList(), listed.stream().sorted().toList());
    }

    private static String read(Path file) {
        try {
            return Files.readString(file);
        } catch (IOException e) {
            throw new java.io.UncheckedIOException(e);
        }
    }
}
