/*
 * Loads each Wilds colour's Pokémon pool from datapack JSON on every resource reload and serves it
 * through static lookups. On reload, each stack of same-named files is read in stack order, and
 * each file either replaces or merges into the entries gathered so far, keyed by cleaned Pokémon
 * name. The result is filtered by weight and published by swapping the static map in one
 * assignment. Lookups fall back to an empty pool for any colour with no file, and a warning is
 * logged if the old pool tags still have members.
 */
package dev.alrarex.wormholes.ride;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import dev.alrarex.wormholes.PokemonTags;
import dev.alrarex.wormholes.Wormholes;

import java.io.IOException;
import java.io.Reader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.server.packs.resources.ResourceManagerReloadListener;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.Level;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.AddReloadListenerEvent;

import org.jetbrains.annotations.Nullable;

/**
 * The Wilds' Pokémon are data. Each destination has a pool, and each pool is a datapack file:
 *
 * <pre>data/hyperspace_wormholes/wormhole_pools/&lt;colour&gt;.json</pre>
 *
 * where {@code colour} is {@link #colourName}: {@code red}, {@code green}, {@code yellow}, {@code blue}.
 *
 * <ul>
 *   <li>{@code replace} - false to <i>add</i> to a pool another data pack declared. Default true.</li>
 *   <li>{@code pokemon}, {@code legendaries} - entries. An entry is just a name, or an object:
 *       {@code {"pokemon": "charizard", "weight": 4, "level": "70-75", "party": ["golem"]}}.
 *       The level is a single number or a range.</li>
 * </ul>
 */
public final class WormholePools implements ResourceManagerReloadListener {

    private static final String DIRECTORY = "wormhole_pools";

    /**
     * Replaced as a whole on each reload rather than edited; before the first reload every lookup
     * gets Pool.EMPTY.
     */
    private static Map<String, Pool> pools = Map.of();

    /** One Pokémon in a pool. */
    public record Entry(String pokemon, double weight, int minLevel, int maxLevel, List<String> party) {
        /** The configured level, or a random one within the configured range; the fallback when none is set. */
        public int level(int fallback, RandomSource random) {
            // A minLevel of 0 means no level was configured; entry() only builds levels of 1 or
            // more, or 0 when the key is absent.
            if (minLevel <= 0) {
                return fallback;
            }
            // Example: "70-75" gives 70 + nextInt(6), so 70 to 75 inclusive; a single level has
            // maxLevel equal to minLevel and returns it directly.
            return maxLevel > minLevel ? minLevel + random.nextInt(maxLevel - minLevel + 1) : minLevel;
        }
    }

    /** Everything one destination's Pokémon come from. */
    public record Pool(List<Entry> pokemon, List<Entry> legendaries) {
        static final Pool EMPTY = new Pool(List.of(), List.of());
    }

    public static void register() {
        NeoForge.EVENT_BUS.addListener((AddReloadListenerEvent event) -> event.addListener(new WormholePools()));
    }

    /** What the pool files are called for each Wilds colour. */
    public static String colourName(WormholeType type) {
        return switch (type) {
            case RED -> "red";
            case GREEN -> "green";
            case YELLOW -> "yellow";
            case WATER -> "blue";
            // Colours outside the four Wilds ones use their lower-case enum name, so GOLD looks up
            // a pool called gold.
            default -> type.name().toLowerCase(Locale.ROOT);
        };
    }

    /** The four, in menu order. */
    public static List<Pool> wilds() {
        // Colours with no loaded file appear as Pool.EMPTY, so the list always holds four pools in
        // this order.
        return List.of(WormholeType.RED, WormholeType.GREEN, WormholeType.YELLOW, WormholeType.WATER).stream()
                .map(type -> pools.getOrDefault(colourName(type), Pool.EMPTY))
                .toList();
    }

    public static Pool of(ResourceKey<Level> wildsWorld) {
        // ofWilds returns GREEN for an unrecognised world, so such a world gets the green pool.
        return pools.getOrDefault(colourName(WormholeType.ofWilds(wildsWorld)), Pool.EMPTY);
    }

    @Override
    public void onResourceManagerReload(ResourceManager manager) {
        // Built apart and swapped in after the whole scan, so lookups never see a half-loaded map.
        Map<String, Pool> loaded = new HashMap<>();

        manager.listResourceStacks(DIRECTORY, file -> file.getPath().endsWith(".json"))
                .forEach((file, stack) -> {
                    // Files in the same directory under other namespaces are ignored.
                    if (!file.getNamespace().equals("hyperspace_wormholes")) {
                        return;
                    }
                    String path = file.getPath();
                    // Example: wormhole_pools/red.json gives "red"; a file in a subfolder keeps
                    // the folder in its key, such as sub/red.
                    String colour = path.substring(DIRECTORY.length() + 1, path.length() - ".json".length());

                    Map<String, Entry> pokemon = new LinkedHashMap<>();
                    Map<String, Entry> legendaries = new LinkedHashMap<>();

                    // Later resources in the stack override or add to earlier ones; a resource
                    // that fails to read is skipped and leaves the gathered entries as they were.
                    for (Resource resource : stack) {
                        // Fresh maps per resource, so a file that fails partway contributes
                        // nothing rather than its first few entries.
                        Map<String, Entry> morePokemon = new LinkedHashMap<>();
                        Map<String, Entry> moreLegendaries = new LinkedHashMap<>();
                        boolean replace;
                        try (Reader reader = resource.openAsReader()) {
                            JsonObject json = JsonParser.parseReader(reader).getAsJsonObject();
                            // A missing replace counts as true.
                            replace = !json.has("replace") || json.get("replace").getAsBoolean();
                            read(json, "pokemon", morePokemon, file);
                            read(json, "legendaries", moreLegendaries, file);
                        } catch (IOException | RuntimeException e) {
                            Wormholes.LOGGER.error("Couldn't read wormhole pool {} from {}", file, resource.sourcePackId(), e);
                            continue;
                        }
                        // Clearing happens only after the file parsed, so a broken replacing file
                        // cannot wipe the pool.
                        if (replace) {
                            pokemon.clear();
                            legendaries.clear();
                        }
                        // A name already present takes the new entry but keeps its original
                        // position in the LinkedHashMap.
                        pokemon.putAll(morePokemon);
                        legendaries.putAll(moreLegendaries);
                    }

                    // A colour whose every file failed still gets a pool, empty.
                    loaded.put(colour, new Pool(weighted(pokemon), weighted(legendaries)));
                });

        pools = loaded;

        for (String tag : OLD_TAGS) {
            if (!PokemonTags.get(Wormholes.id(tag)).isEmpty()
                    || !PokemonTags.get(Wormholes.id(tag + "_legendaries")).isEmpty()) {
                Wormholes.LOGGER.warn(
                        "The Pokémon tag {}:{} isn't used since 2.1.0; the Wilds Pokémon are in data/{}/{}/<colour>.json",
                        "hyperspace_wormholes", tag, "hyperspace_wormholes", DIRECTORY);
            }
        }
    }

    private static void read(JsonObject json, String list, Map<String, Entry> into, ResourceLocation file) {
        if (!json.has(list)) {
            return;
        }
        // A value that isn't an array throws here, which the reload catches, skipping the whole
        // file.
        JsonArray entries = json.getAsJsonArray(list);
        for (JsonElement element : entries) {
            Entry entry = entry(element);
            if (entry == null) {
                Wormholes.LOGGER.warn("Skipping a {} entry in {}: {}", list, file, element);
                continue;
            }
            // Within one list a repeated name keeps its last entry.
            into.put(entry.pokemon(), entry);
        }
    }

    @Nullable
    private static Entry entry(JsonElement element) {
        if (element.isJsonPrimitive()) {
            // A bare name is an entry of weight 1 with no level or party.
            return new Entry(clean(element.getAsString()), 1.0, 0, 0, List.of());
        }
        if (!element.isJsonObject()) {
            return null;
        }
        JsonObject o = element.getAsJsonObject();
        if (!o.has("pokemon")) {
            return null;
        }
        String pokemon = clean(o.get("pokemon").getAsString());
        if (pokemon.isEmpty()) {
            return null;
        }
        // Zero, negative or non-finite weights are kept here and dropped later by weighted().
        double weight = o.has("weight") ? o.get("weight").getAsDouble() : 1.0;

        int min = 0;
        int max = 0;
        if (o.has("level")) {
            String level = o.get("level").getAsString().trim();
            // Example: "70-75" has the dash at 2, giving min 70 and max 75; "70" gives both 70.
            // Text such as "-5" parses an empty string and throws, skipping the whole file.
            int dash = level.indexOf('-');
            min = Integer.parseInt((dash < 0 ? level : level.substring(0, dash)).trim());
            max = dash < 0 ? min : Integer.parseInt(level.substring(dash + 1).trim());
            // A zero or reversed range drops only this entry, which read() logs.
            if (min < 1 || max < min) {
                return null;
            }
        }

        List<String> party = new ArrayList<>();
        if (o.has("party")) {
            for (JsonElement p : o.getAsJsonArray("party")) {
                // Party names are cleaned the same way as the main name.
                party.add(clean(p.getAsString()));
            }
        }
        return new Entry(pokemon, weight, min, max, List.copyOf(party));
    }

    private static String clean(String text) {
        // Example: "  Mr   Mime " becomes "mr mime", so differently typed names merge under one
        // key.
        return text.trim().toLowerCase(Locale.ROOT).replaceAll("\\s+", " ");
    }

    private static List<Entry> weighted(Map<String, Entry> entries) {
        // NaN and infinite weights fail isFinite; order from the map is kept.
        return entries.values().stream()
                .filter(e -> e.weight() > 0.0 && Double.isFinite(e.weight()))
                .toList();
    }

    /** The tags that were the pools before 2.1.0; a warning is logged if any of them still has members. */
    private static final List<String> OLD_TAGS = List.of("wilds_cliff", "wilds_crag", "wilds_cave", "wilds_water");

}
