package dev.alrarex.wormholes.ride;

import com.cobblemon.mod.common.Cobblemon;
import com.cobblemon.mod.common.api.events.CobblemonEvents;
import com.cobblemon.mod.common.api.events.pokemon.ShinyChanceCalculationEvent;
import com.cobblemon.mod.common.api.pokedex.PokedexEntryProgress;
import com.cobblemon.mod.common.api.pokemon.PokemonSpecies;
import com.cobblemon.mod.common.api.types.ElementalType;
import com.cobblemon.mod.common.pokemon.FormData;
import com.cobblemon.mod.common.pokemon.Pokemon;
import com.cobblemon.mod.common.pokemon.Species;

import dev.alrarex.wormholes.GameplayConfig;
import dev.alrarex.wormholes.PokemonTags;
import dev.alrarex.wormholes.WormholeConfig;
import dev.alrarex.wormholes.Wormholes;
import dev.alrarex.wormholes.modes.HwModes;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.Level;

import org.jetbrains.annotations.Nullable;

/** Picks the Pokemon behind each destination as a properties string, grouped by Cobblemon label. */
public final class WormholePokemon {

    /** Every group the debug command understands: the labels plus "regular". */
    public static final List<String> CATEGORIES = List.of("regular", "legendary", "mythical", "ultra_beast", "paradox");

    private static final Set<String> SPECIAL = Set.of("legendary", "mythical", "ultra_beast", "paradox");

    /** Added to the base shiny percentage for each ring, up to three rings. */
    private static final int SHINY_BOOST_PER_RING = 3;

    /** Per ring count, the percent at which the shiny chance reaches that ring's configured odds. */
    private static final double[] GAME_TOP_PERCENT = {1.0, 10.0, 19.0, 36.0};

    /** Base alpha chance and the factor each ring adds on top of it. */
    private static final float ALPHA_BASE = 0.02F;
    private static final float ALPHA_BOOST_PER_RING = 1.5F;

    /** Level of the regular Pokemon, per wormhole difficulty 1-3. */
    private static final int[] LEVELS = {45, 65, 80};

    private static final int LEGENDARY_LEVEL = 75;
    private static final int GAME_LEVEL = 60;
    private static final float ANALYSER_SHINY_RATE = 16.0F;

    /** Ultra Beasts left out of the Ultra Beast pool. */
    private static final Set<String> EVOLVED_ULTRA_BEASTS = Set.of("naganadel");

    /** Rings needed for a legend when the wilds don't use the game's colours. */
    private static final int WILDS_LEGEND_RINGS = 3;

    /** Weight factor for species the player already owns. */
    private static final double OWNED_LEGEND_WEIGHT = 0.25;

    private static final double VISIT_LIGHT_YEARS = 5000.0;

    /** Legends never served from the pools or the gold wormhole. */
    private static final Set<String> CLONED_LEGENDS = Set.of("cosmog", "cosmoem", "solgaleo", "lunala");

    /** Per-world Ultra Beast weights, indexed by ring count (0-3). */
    private static final List<WorldOdds> ULTRA_BEAST_WORLD_ODDS = List.of(
            new WorldOdds("nihilego",     60, 2,  1,  1),
            new WorldOdds("buzzwole",     18, 3,  1,  1),
            new WorldOdds("pheromosa",    17, 3,  1,  1),
            new WorldOdds("xurkitree",     2, 71, 20,  5),
            new WorldOdds("kartana",       1, 10, 25, 15),
            new WorldOdds("celesteela",    1, 10, 25, 15),
            new WorldOdds("guzzlord",      1,  1, 15, 50),
            new WorldOdds("necrozma",      1,  1,  1,  1),
            new WorldOdds("stakataka",     1,  4, 10,  8),
            new WorldOdds("blacephalon",   1,  4, 10,  8),
            new WorldOdds("poipole",       1,  3,  6,  4));

    /**
     * byRings is indexed by ring tier 0-3 and must hold four values.
     */
    private record WorldOdds(String species, int... byRings) {}

    /** A resolved species plus the properties string that spawns it. */
    private record Candidate(String properties, List<String> types) {}

    private WormholePokemon() {}

    /** An Ultra Beast of the given elemental type, weighted by the config's Ultra Beast weights. */
    @Nullable
    public static String ultraBeastOfType(String type, RandomSource random) {
        String wanted = type.toLowerCase(Locale.ROOT);
        // Types are compared lowercase, matching typeNames. An empty pool yields null from
        // byUltraBeastWeight.
        List<Candidate> pool = ultraBeasts().stream().filter(c -> c.types().contains(wanted)).toList();
        Candidate chosen = byUltraBeastWeight(pool, random);
        return chosen == null ? null : spawn(chosen, LEGENDARY_LEVEL, wildShiny(chosen, random));
    }

    /** A wilds-pool Pokemon of the given elemental type (any type if none match), weighted by the pool entries. */
    @Nullable
    public static String regularOfType(String type, RandomSource random) {
        String wanted = type.toLowerCase(Locale.ROOT);
        List<Pooled> all = new ArrayList<>();
        for (WormholePools.Pool pool : WormholePools.wilds()) all.addAll(pooled(pool.pokemon()));
        List<Pooled> matching = all.stream().filter(p -> p.candidate().types().contains(wanted)).toList();
        // When no entry matches the type, the whole wilds pool is used. Null is returned only when
        // the wilds have no rollable entries at all.
        List<Pooled> pool = matching.isEmpty() ? all : matching;
        if (pool.isEmpty()) return null;
        Pooled chosen = weighted(pool, null, random);
        return spawn(chosen.candidate(), chosen.entry().level(GAME_LEVEL, random), wildShiny(chosen.candidate(), random));
    }

    /** The named species at legendary level, if the name resolves. */
    @Nullable
    public static String ultraBeastNamed(String species, RandomSource random) {
        Candidate chosen = candidate(species);
        return chosen == null ? null : spawn(chosen, LEGENDARY_LEVEL, wildShiny(chosen, random));
    }

    /** A resolved candidate at a level and shininess, as a properties string. */
    private static String spawn(Candidate c, int level, boolean shiny) {
        return c.properties() + " level=" + level + " shiny=" + shiny;
    }

    /** Shiny roll at the species' tiered rate. */
    private static boolean wildShiny(Candidate c, RandomSource random) {
        // The rate is 1-in-N, so a rate of 8192 means a 1/8192 chance.
        return random.nextFloat() < 1f / shinyRate(find(speciesOf(c)));
    }

    /** 1 in rate shiny: Ultra Beasts and other legends use their own config odds, regulars the base rate. */
    private static float shinyRate(@Nullable Species species) {
        Set<String> labels = species == null ? Set.of() : species.getLabels();
        GameplayConfig config = GameplayConfig.get();
        // The Ultra Beast check comes first because an Ultra Beast label would also match the
        // wider legend check below.
        if (labels.contains("ultra_beast")) return GameplayConfig.specialShinyRate(config.wormholeUltraBeastShinyOneIn);
        if (labels.stream().anyMatch(SPECIAL::contains)) return GameplayConfig.specialShinyRate(config.wormholeLegendaryShinyOneIn);
        return GameplayConfig.specialShinyRate(0);
    }

    /** Legends and Ultra Beasts roll their tiered rate; everything else uses the zero-ring wilds chance. */
    public static boolean analyserShiny(Pokemon pokemon, @Nullable ServerPlayer player, RandomSource random) {
        if (pokemon.getSpecies().getLabels().stream().anyMatch(SPECIAL::contains))
            return random.nextFloat() < 1f / shinyRate(pokemon.getSpecies());
        return random.nextDouble() < shinyChance(0, 1);
    }

    /** A shiny roll with Cobblemon's per-player event applied against the given base chance. */
    private static boolean shiny(float baseRate, Pokemon pokemon, @Nullable ServerPlayer player, RandomSource random) {
        float rate = baseRate;
        if (player != null) {
            ShinyChanceCalculationEvent event = new ShinyChanceCalculationEvent(baseRate, pokemon);
            CobblemonEvents.SHINY_CHANCE_CALCULATION.post(event);
            rate = event.calculate(player);
        }
        return random.nextFloat() < 1f / Math.max(1f, rate);
    }

    /**
     * Picks from the wormhole's pool: Ultra Beasts for white, legends for gold, the difficulty tag otherwise.
     * {@code null} if the pool is empty.
     */
    @Nullable
    public static String pick(WormholeType type, int rings, RandomSource random) {
        // Difficulty is at least 1, so the level index and the "wormhole_lv" tag never go below
        // their first entry.
        int difficulty = Math.max(1, type.difficulty());
        List<Candidate> pool = switch (type) {
            case WHITE -> ultraBeasts();
            case GOLD -> withoutClonedLegends(legendaries());
            default -> regular(difficulty);
        };
        // White pools use the Ultra Beast weights; everything else rolls uniform.
        Candidate chosen = type == WormholeType.WHITE ? byUltraBeastWeight(pool, random)
                : pool.isEmpty() ? null : pool.get(random.nextInt(pool.size()));
        if (chosen == null) return null;
        int level = switch (type) {
            case WHITE, GOLD -> LEGENDARY_LEVEL;
            default -> LEVELS[difficulty - 1];
        };
        return spawn(chosen, level, ringShiny(chosen, rings, random));
    }

    /** Wilds: a legend if the ring's chance hits, otherwise the world's wormhole pool. */
    @Nullable
    public static String wilds(MinecraftServer server, ResourceKey<Level> world, WormholeType type, int rings, double lightYears, RandomSource random, @Nullable ServerPlayer player) {
        WormholePools.Pool pool = WormholePools.of(world);
        boolean game = WormholeConfig.get().gameWormholeColours;
        int band = WarpTunnel.band(lightYears);
        double multiplier = GameplayConfig.get().wormholeLegendaryChanceMultiplier;
        // Game colours roll the ring/band chance; otherwise a legend needs enough rings and the multiplier.
        boolean legend = server.getGameRules().getBoolean(Wormholes.ENABLE_LEGENDARY_WORMHOLE)
                && (game ? random.nextDouble() < legendChance(rings, band) * multiplier
                : rings >= WILDS_LEGEND_RINGS && (multiplier >= 1.0 || random.nextDouble() < multiplier));
        // Only legends whose party requirement is met and that are available to the player.
        List<Pooled> legends = !legend ? List.of() : pooled(pool.legendaries()).stream()
                .filter(p -> partyHas(player, p.entry().party()) && HwModes.legendaryAvailable(player, speciesOf(p.candidate())))
                .toList();
        // A legend hit with no legend passing the party and availability checks falls back to the
        // world's regular pool.
        List<Pooled> ok = legends.isEmpty() ? pooled(pool.pokemon()) : legends;
        // When the world's pool resolves to nothing either, the tag-based pools take over, so the
        // ride still has a Pokemon unless those are empty too.
        if (ok.isEmpty()) return pick(type, rings, random);
        // With game colours, legends the player already owns are less likely; regular pools roll flat.
        Pooled chosen = weighted(ok, !legends.isEmpty() && game ? player : null, random);
        if (game)
            return spawn(chosen.candidate(), chosen.entry().level(GAME_LEVEL, random), legends.isEmpty()
                    ? random.nextDouble() < shinyChance(rings, band) // the game's stepped wilds curve
                    : wildShiny(chosen.candidate(), random)); // legend rolls use the tiered config
        int level = legends.isEmpty() ? LEVELS[Math.max(1, type.difficulty()) - 1] : LEGENDARY_LEVEL; // legends spawn at legendary level
        return spawn(chosen.candidate(), chosen.entry().level(level, random), ringShiny(chosen.candidate(), rings, random));
    }

    /** A candidate plus the pool entry it came from, so the spawn can use that entry's level. */
    private record Pooled(Candidate candidate, WormholePools.Entry entry) {}

    /** A pool's entries that resolve to rollable, unlocked species. */
    private static List<Pooled> pooled(List<WormholePools.Entry> entries) {
        List<Pooled> found = new ArrayList<>();
        for (WormholePools.Entry entry : entries) {
            Candidate c = candidate(entry.pokemon());
            if (c != null && !locked(c)) found.add(new Pooled(c, entry));
        }
        return found;
    }

    /** Whether the species behind a properties string is a legend or Ultra Beast. */
    public static boolean isLegendOrUltraBeast(String properties) {
        // Only the first species= word decides the result. A string with none is not a legend.
        for (String part : properties.trim().split("\\s+")) {
            if (part.startsWith("species=")) {
                Species species = find(part.substring("species=".length()));
                return species != null && species.getLabels().stream().anyMatch(SPECIAL::contains);
            }
        }
        return false;
    }

    /** Whether the species behind a properties string is an Ultra Beast. */
    public static boolean isUltraBeast(String properties) {
        for (String part : properties.trim().split("\\s+")) {
            if (part.startsWith("species=")) {
                Species species = find(part.substring("species=".length()));
                return species != null && species.getLabels().contains("ultra_beast");
            }
        }
        return false;
    }

    /** Pools never serve the cloned legends, Necrozma or Ultra Beasts. */
    private static boolean locked(Candidate c) {
        String species = speciesOf(c);
        // Ultra Beasts are recognised by label, so they reach rides only through the dedicated
        // Ultra Beast spawners, never through the pools.
        if (CLONED_LEGENDS.contains(species) || species.equals("necrozma")) return true;
        Species s = find(species);
        return s != null && s.getLabels().contains("ultra_beast");
    }

    /** Roll weighted by the pool entries; owned species are weighted down unless the player owns them all. */
    private static Pooled weighted(List<Pooled> pool, @Nullable ServerPlayer player, RandomSource random) {
        double[] weights = new double[pool.size()];
        double total = 0;
        // When every entry is owned, nothing is scaled down. Example: two entries of weight 4 with
        // one owned become 1 and 4, giving 20% and 80%.
        boolean ownsAll = player != null && pool.stream().allMatch(p -> owns(player, p.candidate()));
        for (int i = 0; i < weights.length; i++) {
            weights[i] = pool.get(i).entry().weight()
                    * (player != null && !ownsAll && owns(player, pool.get(i).candidate()) ? OWNED_LEGEND_WEIGHT : 1.0);
            total += weights[i];
        }
        // The pool must not be empty, because the last index is returned unconditionally. Callers
        // check for emptiness first. The final entry also absorbs any leftover from floating-point
        // rounding.
        double roll = random.nextDouble() * total;
        int i = 0;
        while (i < weights.length - 1 && roll >= weights[i]) roll -= weights[i++];
        return pool.get(i);
    }

    /** Whether an id/name resolves to an implemented species. */
    public static boolean known(String species) {
        return candidate(species) != null;
    }

    /** Every implemented species name, sorted. */
    public static List<String> speciesNames() {
        // Only the path is kept, so species with the same path from different namespaces are
        // listed under one name.
        return PokemonSpecies.getImplemented().stream()
                .map(s -> s.getResourceIdentifier().getPath())
                .sorted()
                .toList();
    }

    /** The debug command's ride words: the generic categories plus every wilds name. */
    public static List<String> categories() {
        List<String> all = new ArrayList<>(CATEGORIES);
        all.addAll(WormholeDestinations.wildsNames());
        return all;
    }

    /**
     * The debug command's target: a wilds name rolls that world's wilds, a species name spawns that species, and a
     * category picks from the current world's pool, falling back to every implemented species.
     */
    @Nullable
    public static String chosen(MinecraftServer server, ResourceKey<Level> world, @Nullable String category, @Nullable String species, int rings, RandomSource random, @Nullable ServerPlayer player) {
        // A species name takes precedence over the category. A category naming a wilds world rolls
        // that world at a fixed distance of 5000 light years.
        ResourceKey<Level> poolOf = species == null ? WormholeDestinations.named(category) : null;
        if (poolOf != null && WormholeDestinations.isWilds(poolOf))
            return wilds(server, poolOf, WormholeDestinations.colourOf(poolOf), rings, VISIT_LIGHT_YEARS, random, player);
        Candidate chosen = species != null ? candidate(species) : null;
        if (species == null && category != null) {
            // Prefer the species the current world can actually roll.
            List<Candidate> here = new ArrayList<>();
            if (WormholeDestinations.isWilds(world)) {
                WormholePools.Pool pool = WormholePools.of(world);
                for (Pooled p : pooled(pool.pokemon())) here.add(p.candidate());
                for (Pooled p : pooled(pool.legendaries())) here.add(p.candidate());
            }
            // The current world's own Ultra Beast also counts as rollable here.
            String beast = UltraBeastWorlds.beastOf(world);
            Candidate own = beast == null ? null : candidate(beast);
            if (own != null) here.add(own);
            List<Candidate> fits = here.stream().filter(c -> is(c, category)).toList();
            if (fits.isEmpty()) { // empty pools fall back to everything - never a dead command
                fits = new ArrayList<>();
                for (Species s : PokemonSpecies.getImplemented()) {
                    // The full namespaced identifier is used so that candidate() resolves it
                    // directly.
                    Candidate c = candidate(s.getResourceIdentifier().toString());
                    if (c != null && is(c, category)) fits.add(c);
                }
            }
            if (!fits.isEmpty()) chosen = fits.get(random.nextInt(fits.size()));
        }
        if (chosen == null) return null;
        // Regulars use the wilds band curve, legends and Ultra Beasts the tiered config.
        return spawn(chosen, GAME_LEVEL, is(chosen, "regular")
                ? random.nextDouble() < shinyChance(rings, WarpTunnel.band(VISIT_LIGHT_YEARS))
                : wildShiny(chosen, random));
    }

    private static boolean is(Candidate c, String category) {
        Species s = find(speciesOf(c));
        Set<String> labels = s == null ? Set.of() : s.getLabels();
        // "regular" means no special label at all. A species that doesn't resolve has no labels,
        // so it counts as regular.
        return category.equals("regular") ? labels.stream().noneMatch(SPECIAL::contains) : labels.contains(category);
    }

    /** A per-world Ultra Beast by the ring's odds and the {@code ultra_beast_weights} config. */
    @Nullable
    public static String ultraBeastWorld(int rings, RandomSource random) {
        return ultraBeastWorld(rings, random, species -> 1.0);
    }

    /** Every Ultra Beast species the per-world spawner could roll, without Necrozma and config-zeroed ones. */
    public static List<String> ultraBeastWorldSpecies() {
        List<String> out = new ArrayList<>();
        GameplayConfig config = GameplayConfig.get();
        for (WorldOdds odds : ULTRA_BEAST_WORLD_ODDS) {
            // A species is listed only if it resolves, has a positive config weight and has a
            // positive table weight in at least one ring column. The caller's factor is not
            // applied here.
            if (odds.species().equals("necrozma") || candidate(odds.species()) == null) continue;
            if (config.ultraBeastWeight(odds.species()) <= 0) continue;
            for (int weight : odds.byRings()) if (weight > 0) { out.add(odds.species()); break; }
        }
        return out;
    }

    /** A per-world Ultra Beast with an extra per-species weight factor from the caller. */
    @Nullable
    public static String ultraBeastWorld(int rings, RandomSource random, java.util.function.ToDoubleFunction<String> factor) {
        // Rings above 3 use the 3-ring column, so each byRings array needs four entries.
        int tier = Math.min(3, rings);
        List<Candidate> found = new ArrayList<>();
        List<Double> weights = new ArrayList<>();
        double total = 0;
        GameplayConfig config = GameplayConfig.get();
        for (WorldOdds odds : ULTRA_BEAST_WORLD_ODDS) {
            Candidate c = candidate(odds.species());
            // Weight is the ring's table value times the config weight times the caller's factor.
            // A zero from any of the three drops the species, as does a name that doesn't resolve.
            double weight = odds.byRings()[tier] * config.ultraBeastWeight(odds.species()) * factor.applyAsDouble(odds.species());
            if (c == null || weight <= 0) continue;
            found.add(c);
            weights.add(weight);
            total += weight;
        }
        // Every weight kept is positive, so a positive total means the scan below always lands on
        // a kept species.
        if (total <= 0) return null;
        double roll = random.nextDouble() * total;
        int i = 0;
        while (i < weights.size() - 1 && roll >= weights.get(i)) roll -= weights.get(i++);
        return spawn(found.get(i), GAME_LEVEL, wildShiny(found.get(i), random));
    }

    /** Weighted by the config's Ultra Beast weights; a zero total rolls no one. */
    @Nullable
    private static Candidate byUltraBeastWeight(List<Candidate> pool, RandomSource random) {
        GameplayConfig config = GameplayConfig.get();
        double total = 0;
        for (Candidate c : pool) total += config.ultraBeastWeight(speciesOf(c));
        if (total <= 0) return null;
        double roll = random.nextDouble() * total;
        for (Candidate c : pool) {
            double weight = config.ultraBeastWeight(speciesOf(c));
            // Zero or negative config weights are skipped so they can never be chosen, even when
            // the roll is 0.
            if (weight <= 0) continue;
            if (roll < weight) return c;
            roll -= weight;
        }
        // Float crumbs at the very edge: the last weighted candidate takes it.
        for (int i = pool.size() - 1; i >= 0; i--) if (config.ultraBeastWeight(speciesOf(pool.get(i))) > 0) return pool.get(i);
        return null;
    }

    /** Legend chance per ring count: 0 rings 3/100, 1 ring (band+2)/100, 2 rings (3*band+4)/100, 3 rings certain. */
    private static double legendChance(int rings, int band) {
        return switch (rings) {
            case 0 -> 0.03;
            case 1 -> (band + 2) / 100.0;
            case 2 -> (3 * band + 4) / 100.0;
            default -> 1.0;
        };
    }

    /**
     * Stepped shiny curve: the chance climbs from the zero-ring odds toward the ring's configured odds as the band
     * grows, reaching them at the ring's top percent.
     */
    private static double shinyChance(int rings, int band) {
        GameplayConfig.ShinyOdds odds = GameplayConfig.get().wormholeShinyOneIn;
        // Rings above 3 use the 3-ring odds and top percent.
        int tier = Math.min(rings, GAME_TOP_PERCENT.length - 1);
        double none = odds.chance(0); // the zero-ring odds
        if (tier == 0) return none;
        // Each tier climbs at its own slope per band: 1, 2 or 4 percent.
        double percent = switch (tier) {
            case 1 -> band;
            case 2 -> 2 * band - 1;
            default -> 4 * band - 4;
        };
        // Worked example: with 1 ring and band 5, share is (5-1)/(10-1) = 4/9 of the way to the
        // ring's odds. With 2 rings, band 10 gives percent 19 and share 1. A percent of 1 or less
        // leaves share at 0. Share itself is not capped, so only the final result is held to 0..1.
        double share = (Math.max(1, percent) - 1) / (GAME_TOP_PERCENT[tier] - 1);
        return Math.max(0, Math.min(1, none + (odds.chance(tier) - none) * share));
    }

    /** Whether the player's dex already owns this species - drives the weighting, not a lockout. */
    private static boolean owns(@Nullable ServerPlayer player, Candidate c) {
        Species species = player == null ? null : find(speciesOf(c));
        // Only full ownership counts. A species that has merely been seen keeps its full weight.
        return species != null && Cobblemon.INSTANCE.getPlayerDataManager().getPokedexData(player)
                .getHighestKnowledgeForSpecies(species.getResourceIdentifier()) == PokedexEntryProgress.OWNED;
    }

    /** Shiny roll with the base percentage raised for each ring (up to three), over the species' tiered rate. */
    private static boolean ringShiny(Candidate c, int rings, RandomSource random) {
        float shinyRate = shinyRate(find(speciesOf(c)));
        double base = GameplayConfig.get().wormholeShinyOneIn.chance(0) * 100.0;
        // The zero-ring chance is turned into a percent and 3 is added per ring, up to 3 rings.
        // The sum is then divided by the species' 1-in-N rate. Example: a base of 1 with 2 rings
        // against 1 in 4096 gives 7/4096.
        return random.nextFloat() < (base + SHINY_BOOST_PER_RING * Math.min(rings, 3)) / shinyRate;
    }

    /** Whether the player's party holds every required species; no requirement is always met. */
    private static boolean partyHas(@Nullable ServerPlayer player, List<String> species) {
        // Requirements are matched by species path, and every listed species must be present. A
        // requirement with no player always fails.
        if (species.isEmpty()) return true;
        if (player == null) return false;
        java.util.Set<String> party = new java.util.HashSet<>();
        for (Pokemon pokemon : Cobblemon.INSTANCE.getStorage().getParty(player))
            party.add(pokemon.getSpecies().getResourceIdentifier().getPath());
        return party.containsAll(species);
    }

    /** Alpha chance for a ride: the base chance raised by each ring. */
    public static float alphaChance(int rings) {
        // Example: 2 rings give 0.02 * (1 + 3) = 0.08. The ring count is not capped here.
        return ALPHA_BASE * (1 + ALPHA_BOOST_PER_RING * rings);
    }

    /** Raises a below-average size to a random size between the average and the configured maximum. */
    public static void atLeastAverageSize(Pokemon pokemon) {
        float min = com.cobblemon.mod.common.Cobblemon.config.getPokemonIntrinsicSizeMin();
        float max = com.cobblemon.mod.common.Cobblemon.config.getPokemonIntrinsicSizeMax();
        if (max <= min) return; // degenerate config - leave the roll alone
        // Example: with min 0.5, max 1.5 and four size categories, the average is 0.5 + 1.0 * 2/4
        // = 1.0.
        float average = min + (max - min) * 2f / com.cobblemon.mod.common.pokemon.PokemonSizeCategory.values().length;
        if (pokemon.getScaleModifier() >= average) return; // already at or above average
        // The new scale falls in [average, max). It uses ThreadLocalRandom, not the ride's
        // RandomSource.
        float scale = average + java.util.concurrent.ThreadLocalRandom.current().nextFloat() * (max - average);
        pokemon.setScaleModifier(scale);
        // The intrinsic scale setter is private, so it's set by reflection.
        try {
            java.lang.reflect.Method setIntrinsic = Pokemon.class.getDeclaredMethod("setIntrinsicScale", float.class);
            setIntrinsic.setAccessible(true);
            setIntrinsic.invoke(pokemon, scale);
        } catch (ReflectiveOperationException | RuntimeException e) {
            dev.alrarex.wormholes.Wormholes.LOGGER.debug("Couldn't set intrinsic scale", e);
        }
    }

    private static List<Candidate> withoutClonedLegends(List<Candidate> pool) {
        return pool.stream().filter(c -> !CLONED_LEGENDS.contains(speciesOf(c))).toList();
    }

    private static String speciesOf(Candidate c) {
        // The first colon in the string is the namespace separator of the identifier, so
        // "species=cobblemon:nihilego level=75" yields "nihilego". The pool checks and lookups
        // therefore work on the bare path, never on the namespace.
        return c.properties().substring(c.properties().indexOf(':') + 1).split(" ")[0];
    }

    private static List<Candidate> ultraBeasts() {
        List<Candidate> pool = new ArrayList<>();
        // getSpecies includes unimplemented species, so the implemented check is required. The
        // candidates carry no extra words and so take the base types.
        for (Species s : PokemonSpecies.getSpecies())
                if (s.getImplemented() && !EVOLVED_ULTRA_BEASTS.contains(s.getResourceIdentifier().getPath())
                        && s.getLabels().contains("ultra_beast"))
                    pool.add(new Candidate("species=" + s.getResourceIdentifier(), typeNames(s.getTypes())));
        return pool;
    }

    private static List<Candidate> legendaries() {
        return tagged(Wormholes.id("legendaries"));
    }

    private static List<Candidate> regular(int difficulty) {
        return tagged(Wormholes.id("wormhole_lv" + difficulty));
    }

    private static List<Candidate> tagged(ResourceLocation tag) {
        List<Candidate> found = new ArrayList<>();
        for (String entry : PokemonTags.get(tag)) {
            Candidate c = candidate(entry);
            if (c != null) found.add(c);
        }
        return found;
    }

    /** Turns a tag entry into a candidate, or null when it doesn't name a real, implemented species. */
    @Nullable
    private static Candidate candidate(String entry) {
        // Empty or blank entries split into a single empty word and are rejected below.
        String[] parts = entry.trim().toLowerCase(Locale.ROOT).split("\\s+");
        if (parts.length == 0 || parts[0].isEmpty()) return null;
        Species species = find(parts[0]);
        if (species == null || !species.getImplemented()) return null;
        // Extra words are passed through to the properties; a word matching a form's aspect takes that form's types.
        Iterable<ElementalType> types = species.getTypes();
        for (int i = 1; i < parts.length; i++)
            for (FormData form : species.getForms())
                if (form.getAspects().contains(parts[i])) types = form.getTypes();
        StringBuilder properties = new StringBuilder("species=").append(species.getResourceIdentifier());
        for (int i = 1; i < parts.length; i++) properties.append(' ').append(parts[i]);
        return new Candidate(properties.toString(), typeNames(types));
    }

    @Nullable
    private static Species find(String id) {
        // Names containing a colon are parsed as-is, and unparsable ones fall back to a name
        // lookup. Bare names are tried under the cobblemon namespace first.
        ResourceLocation location = id.contains(":") ? ResourceLocation.tryParse(id) : ResourceLocation.fromNamespaceAndPath("cobblemon", id);
        Species s = location == null ? null : PokemonSpecies.getByIdentifier(location);
        return s != null ? s : PokemonSpecies.getByName(id);
    }

    private static List<String> typeNames(Iterable<ElementalType> types) {
        List<String> names = new ArrayList<>();
        for (ElementalType t : types) names.add(t.getName().toLowerCase(Locale.ROOT));
        return names;
    }
}
