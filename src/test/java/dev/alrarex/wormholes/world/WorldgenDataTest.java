/*
 * Reads the JSON under the mod's worldgen and dimension data folders and checks it against the
 * game's registries and the files in the source tree. ids() walks every file and reports each
 * namespaced string, and each zone name, with the field it sits in. The tests use those reports to
 * find registered ids that no data names, ids that resolve nowhere, and dimension generators that
 * point at missing files. FILES maps a field to the path of the file it names, which file() fills
 * in from an id.
 */
package dev.alrarex.wormholes.world;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import host.Game;
import java.io.IOException;
import java.io.Reader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BiConsumer;
import java.util.stream.Stream;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import org.junit.jupiter.api.Test;

/** The world-generation data (worldgen/ and dimension/) against what the mod registers and ships. */
class WorldgenDataTest {
    /**
     * Relative to the working directory, so the tests expect to run from the project root.
     */
    private static final Path DATA = Path.of("src/main/resources/data");
    private static final String MOD = "hyperspace_wormholes";
    /** The fields that name a data file, and where that file sits; every other id names a registry entry. */
    private static final Map<String, String> FILES = Map.of(
            "dimension_type", "dimension_type/%s.json", "settings", "worldgen/noise_settings/%s.json",
            "biome", "worldgen/biome/%s.json", "biomes", "worldgen/biome/%s.json",
            "features", "worldgen/placed_feature/%s.json", "feature", "worldgen/configured_feature/%s.json",
            "structure", "worldgen/structure/%s.json", "structure_overrides", "worldgen/structure_set/%s.json",
            "processors", "worldgen/processor_list/%s.json", "zone", "zones/%s.dat");

    @Test
    void theDataNamesEveryWorldGenerationIdTheModRegisters() throws IOException {
        // Reading GAME runs Game's static initialisation before any registry is consulted.
        Game.GAME.getClass();
        Set<String> named = new HashSet<>();
        ids((key, id) -> named.add(id));
        // Structure pieces (zone_tile) are left out: a piece's type is written only into saved chunks.
        List<String> registered = new ArrayList<>();
        for (Registry<?> registry : List.of(BuiltInRegistries.FEATURE, BuiltInRegistries.DENSITY_FUNCTION_TYPE,
                BuiltInRegistries.PLACEMENT_MODIFIER_TYPE, BuiltInRegistries.STRUCTURE_TYPE,
                BuiltInRegistries.STRUCTURE_PLACEMENT, BuiltInRegistries.STRUCTURE_PROCESSOR)) {
            registry.keySet().stream().filter(id -> id.getNamespace().equals(MOD)).forEach(id -> registered.add(id.toString()));
        }
        // The worlds' themes, music.<world>, which only a biome's background music reaches.
        BuiltInRegistries.SOUND_EVENT.keySet().stream()
                .filter(id -> id.getNamespace().equals(MOD) && id.getPath().startsWith("music.ultra_"))
                .forEach(id -> registered.add(id.toString()));
        // Guards against an empty list: if the filters found none of these known ids, the
        // comparison below would pass with nothing checked.
        assertTrue(registered.containsAll(List.of(MOD + ":off_zone", MOD + ":zone_spot", MOD + ":music.ultra_space_wilds")));
        // Lists, sorted, every registered id that no data file names; only an empty list passes.
        assertEquals(List.of(), registered.stream().filter(id -> !named.contains(id)).sorted().toList());
    }

    @Test
    void everyIdTheDataNamesResolves() throws IOException {
        Game.GAME.getClass();
        List<String> unresolved = new ArrayList<>();
        ids((key, id) -> {
            if (!resolves(key, id)) unresolved.add(key + " " + id);
        });
        assertEquals(List.of(), unresolved);
    }

    @Test
    void eachDimensionsGeneratorAndBiomeSourceNameOnlyFilesThatShip() throws IOException {
        for (Path file : files("dimension")) {
            List<String> named = new ArrayList<>();
            walk(json(file).get("generator"), "generator", (key, id) -> {
                if (FILES.containsKey(key)) named.add(key + " " + id);
            });
            // Each dimension must name at least one file-backed id, and every one must be in the
            // mod's namespace with its file present; each entry is split back into key and id at
            // the space.
            assertTrue(!named.isEmpty() && named.stream().allMatch(entry -> entry.contains(" " + MOD + ":")
                    && Files.exists(file(entry.split(" ")[0], entry.split(" ")[1]))), file + ": " + named);
        }
    }

    /** An id resolves to a file the mod ships, to an entry of the game's registries (the mod's or the
     * vanilla ones the stand-ins hold), or is the game's own. */
    private static boolean resolves(String key, String id) {
        // Zone names carry no namespace; parsed alone they would fall into minecraft and be
        // accepted below, so they are looked up as mod files first.
        if (key.equals("zone")) return Files.exists(file(key, MOD + ":" + id));
        ResourceLocation at = ResourceLocation.parse(id);
        // Ids of the game itself are accepted without a lookup.
        if (at.getNamespace().equals("minecraft")) return true;
        // A field listed in FILES must name a shipped file, even when some registry holds the same
        // id.
        if (FILES.containsKey(key)) return Files.exists(file(key, id));
        // Any other id passes if a registry of any kind contains it.
        for (Registry<?> registry : BuiltInRegistries.REGISTRY) {
            if (registry.containsKey(at)) return true;
        }
        return false;
    }

    private static Path file(String key, String id) {
        ResourceLocation at = ResourceLocation.parse(id);
        // For example, key biome and id hyperspace_wormholes:x give
        // src/main/resources/data/hyperspace_wormholes/worldgen/biome/x.json.
        return DATA.resolve(at.getNamespace()).resolve(FILES.get(key).formatted(at.getPath()));
    }

    /** Every id in the world-generation data with the field naming it; a dimension's "type" names its dimension type. */
    private static void ids(BiConsumer<String, String> found) throws IOException {
        for (Path file : files("worldgen")) walk(json(file), "", found);
        for (Path file : files("dimension")) {
            JsonObject dimension = json(file);
            found.accept("dimension_type", dimension.get("type").getAsString());
            walk(dimension.get("generator"), "generator", found);
        }
    }

    /** Strings with a namespace, and zone names; an array's items are named by the array's field. */
    private static void walk(JsonElement element, String key, BiConsumer<String, String> found) {
        if (element.isJsonObject()) {
            element.getAsJsonObject().entrySet().forEach(entry -> walk(entry.getValue(), entry.getKey(), found));
        } else if (element.isJsonArray()) {
            element.getAsJsonArray().forEach(item -> walk(item, key, found));
        } else if (element.isJsonPrimitive() && element.getAsJsonPrimitive().isString()
                && (key.equals("zone") || element.getAsString().contains(":"))) {
            // A string counts as an id only when it holds a colon, except under a zone field,
            // whose values are bare names.
            found.accept(key, element.getAsString());
        }
    }

    private static List<Path> files(String folder) throws IOException {
        try (Stream<Path> walk = Files.walk(DATA.resolve(MOD).resolve(folder))) {
            // Only .json files are taken, sorted so they are walked in a stable order; the try
            // closes the directory stream.
            return walk.filter(path -> path.toString().endsWith(".json")).sorted().toList();
        }
    }

    private static JsonObject json(Path file) throws IOException {
        try (Reader reader = Files.newBufferedReader(file)) {
            // Fails if a file's top level is not a JSON object.
            return JsonParser.parseReader(reader).getAsJsonObject();
        }
    }
}
