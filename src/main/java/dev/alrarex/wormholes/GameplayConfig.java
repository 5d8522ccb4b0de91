package dev.alrarex.wormholes;

import com.cobblemon.mod.common.Cobblemon;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import dev.alrarex.Packets;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.level.GameRules;
import net.neoforged.fml.loading.FMLPaths;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStartedEvent;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Gameplay tuning kept in its own JSON file, {@code hyperspace_wormholes_gameplay.json}, in the
 * config folder. The file is written back on every load.
 */
public final class GameplayConfig {
    /** Wormhole colours that have their own weight. */
    public static final List<String> COLOURS = List.of(
            "red", "green", "yellow", "blue", "white", "purple", "orange", "gold");

    /** Ultra Beasts that have their own world weight. */
    public static final List<String> ULTRA_BEASTS = List.of(
            "nihilego", "buzzwole", "pheromosa", "xurkitree", "kartana", "celesteela",
            "guzzlord", "necrozma", "stakataka", "blacephalon", "poipole");

    /** Ring counts a wormhole can show, 0 to 3. */
    public static final int RING_TIERS = 4;
    /** Star tiers a distortion can have. */
    public static final int STARS = 5;
    public static final String MONUMENTS = "monuments";
    public static final String BOTH = "both";

    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    private static final String FILE = "hyperspace_wormholes_gameplay.json";

    public int hoopaPity = 12;
    public int necrozmaPity = 12;

    /** One in how many shine, by rings shown (0 to 3). */
    public ShinyOdds wormholeShinyOneIn = new ShinyOdds();

    // Shiny settings from before 2.1.0, only read to convert them.
    public Double wormholeBaseShinyChance;
    public Double wormholeShinyMultiplierPerRing;

    // Weight of each ring count, 0 to 3.
    public double[] wormholeRingWeights = {1.0, 1.0, 1.0, 1.0};

    // Weight of each wormhole colour.
    public Map<String, Double> wormholeColourWeights = ones(COLOURS);
    public double wormholeLegendaryChanceMultiplier = 1.0;

    // Weight of each Ultra Beast.
    public Map<String, Double> ultraBeastWorldWeights = ones(ULTRA_BEASTS);
    public double progressionBeatenUltraBeastWeight = 0.25;

    // One in how many of these shine; 0 leaves it to Cobblemon's shiny rate.
    public double wormholeLegendaryShinyOneIn = 0.0;
    public double wormholeUltraBeastShinyOneIn = 0.0;
    public double hyperspaceLegendaryShinyOneIn = 0.0;

    // Multipliers for each power.
    public double sparklingPowerMultiplier = 1.0;
    public double alphaPowerMultiplier = 1.0;
    public double humungoPowerMultiplier = 1.0;
    public double teensyPowerMultiplier = 1.0;
    public double itemPowerMultiplier = 1.0;
    public double bigHaulPowerMultiplier = 1.0;
    public double encounterPowerMultiplier = 1.0;
    public double catchingPowerMultiplier = 1.0;

    // Weights of one to five stars for a distortion, and for a standard one.
    public int[] distortionStarWeights = {35, 28, 20, 12, 5};
    public int[] standardDistortionStarWeights = {28, 26, 22, 16, 8};

    public boolean bossCatches = true;
    public boolean cosmogSummon = true;

    /**
     * Either {@code "monuments"} or {@code "both"}; anything else is read as {@code "monuments"}.
     */
    public String legendaryMonuments = "monuments";
    public boolean showModeScreen = true;

    /**
     *  Old settings that now live in each world's gamerules, kept only until they are moved over.
     */
    private Integer maxDistortionsPerPlayer;
    private Integer distortionMinutes;
    private Integer distortionBaseDistance;
    private Boolean distortionsAvoidBases;
    private Boolean bossHardModeAlwaysOn;

    private Boolean monitorBreaksFromElectricMoves;
    private Boolean monitorBreaksFromOtherMoves;

    private Boolean hyperspaceLegendaries;
    private Boolean wormholeLegendaries;

    /**
     * One-in-X shiny odds for each ring count (0 to 3, higher counts use 3); 0 or less means never.
     */
    public static final class ShinyOdds {
        public double noRings = 100.0;
        public double oneRing = 10.0;
        public double twoRings = 5.0;
        public double threeRings = 3.0;

        public double get(int rings) {
            return switch (Math.min(rings, 3)) {
                case 0 -> noRings;
                case 1 -> oneRing;
                case 2 -> twoRings;
                default -> threeRings;
            };
        }

        public void set(int rings, double oneIn) {
            switch (Math.min(rings, 3)) {
                case 0 -> noRings = oneIn;
                case 1 -> oneRing = oneIn;
                case 2 -> twoRings = oneIn;
                default -> threeRings = oneIn;
            }
        }

        /** The chance for this ring count: zero if off, otherwise one in the value, as a fraction. */
        public double chance(int rings) {
            double oneIn = get(rings);
            // Capped at 1 for any value that tidy() has not brought up to 1 yet.
            return oneIn <= 0.0 ? 0.0 : Math.min(1.0, 1.0 / oneIn);
        }

        public ShinyOdds copy() {
            ShinyOdds to = new ShinyOdds();
            for (int rings = 0; rings < RING_TIERS; rings++) {
                to.set(rings, get(rings));
            }
            return to;
        }
    }

    /** The server's settings as JSON, sent to a joining client. */
    public record Sync(String json) implements CustomPacketPayload {
        public static final Type<Sync> TYPE = new Type<>(
                ResourceLocation.fromNamespaceAndPath("hyperspace_wormholes", "gameplay_config"));
        public static final StreamCodec<FriendlyByteBuf, Sync> CODEC = StreamCodec.of(
                (buf, sync) -> buf.writeUtf(sync.json(), 32767),
                buf -> new Sync(buf.readUtf(32767)));

        @Override
        public Type<Sync> type() {
            return TYPE;
        }
    }

    /** Our own settings, and the server's while connected to one. */
    private static GameplayConfig instance = new GameplayConfig();
    private static volatile GameplayConfig synced;

    /** What the rest of the mod reads: the server's if one was received, otherwise ours. */
    public static GameplayConfig get() {
        // Read the volatile once, so the null check and the return see the same value if
        // forgetServer() runs between them.
        GameplayConfig from = synced;
        return from != null ? from : instance;
    }

    /** Always our own, even where a server's is in use, for anything that edits the file itself. */
    public static GameplayConfig local() {
        return instance;
    }

    public static void register() {
        load();
        Packets.toClient(Sync.TYPE, Sync.CODEC);
        // A joining client that has the channel is sent our settings.
        NeoForge.EVENT_BUS.addListener((PlayerEvent.PlayerLoggedInEvent event) -> {
            // Clients without this channel are skipped, so a client without the mod can still
            // join.
            if (event.getEntity() instanceof ServerPlayer player
                    && player.connection.hasChannel(Sync.TYPE)) {
                // Sends our own file's settings, never a synced copy.
                PacketDistributor.sendToPlayer(player, new Sync(GSON.toJson(instance)));
            }
        });
        // Gamerules belong to the loaded world, so moving waits for the server to start rather
        // than happening at register().
        NeoForge.EVENT_BUS.addListener(
                (ServerStartedEvent event) -> moveToGameRules(event.getServer()));
    }

    /**
     * Moves the old settings into this world's gamerules, each only while its gamerule still sits
     * at its default, then clears them from the file.
     */
    private static void moveToGameRules(MinecraftServer server) {
        GameplayConfig c = instance;
        // Nothing left to move: return before touching gamerules or rewriting the file, which is
        // the usual case after the first start.
        if (c.maxDistortionsPerPlayer == null && c.distortionMinutes == null
                && c.distortionBaseDistance == null && c.distortionsAvoidBases == null
                && c.bossHardModeAlwaysOn == null && c.monitorBreaksFromElectricMoves == null
                && c.monitorBreaksFromOtherMoves == null && c.hyperspaceLegendaries == null
                && c.wormholeLegendaries == null) {
            return;
        }
        GameRules rules = server.getGameRules();
        whole(server, rules, Wormholes.MAX_DISTORTIONS_PER_PLAYER, c.maxDistortionsPerPlayer,
                2, 0, 16);
        whole(server, rules, Wormholes.DISTORTION_LIFE_TIME, c.distortionMinutes,
                60, 1, 10080);
        whole(server, rules, Wormholes.DISTORTION_BASE_DISTANCE, c.distortionBaseDistance,
                128, 0, 1000);
        toggle(server, rules, Wormholes.DISTORTION_AVOID_BASES, c.distortionsAvoidBases, false);
        toggle(server, rules, Wormholes.ENABLE_HARD_BOSS_MODE, c.bossHardModeAlwaysOn, false);
        toggle(server, rules, Wormholes.ENABLE_LEGENDARY_HYPERSPACE, c.hyperspaceLegendaries, true);
        toggle(server, rules, Wormholes.ENABLE_LEGENDARY_WORMHOLE, c.wormholeLegendaries, true);
        // The two old monitor settings become one gamerule, on if either was.
        boolean electric = c.monitorBreaksFromElectricMoves == null
                || c.monitorBreaksFromElectricMoves;
        boolean other = c.monitorBreaksFromOtherMoves == null
                || c.monitorBreaksFromOtherMoves;
        if (electric != other) {
            Wormholes.LOGGER.debug("Old Data Monitor settings were mixed (electric {}, other moves {}); moveBreaksMonitor stays on", electric, other);
        }
        // With default true, this only writes when both old settings were off. "Either on" then
        // equals the default and is skipped.
        toggle(server, rules, Wormholes.MOVE_BREAKS_MONITOR, electric || other, true);
        // Cleared only after every rule is handled, and then written. A later start sees all nulls
        // and returns early, so a world's gamerule is never reset from the file twice.
        c.distortionBaseDistance = null;
        c.distortionMinutes = null;
        c.maxDistortionsPerPlayer = null;
        c.monitorBreaksFromOtherMoves = null;
        c.monitorBreaksFromElectricMoves = null;
        c.bossHardModeAlwaysOn = null;
        c.distortionsAvoidBases = null;
        c.wormholeLegendaries = null;
        c.hyperspaceLegendaries = null;
        write();
    }

    /** Moves an old whole-number setting into its gamerule, clamped to the given range. */
    private static void whole(MinecraftServer server, GameRules rules,
            GameRules.Key<GameRules.IntegerValue> key, Integer old, int fresh, int low, int high) {
        // Moves a value only when the old file held something other than the old default and the
        // world's gamerule still sits at its default. A gamerule someone already changed is never
        // overwritten, and a default old value moves nothing. The result is clamped, so an old 40
        // for max distortions lands as 16.
        if (old == null || old == fresh || rules.getInt(key) != fresh) {
            return;
        }
        int value = Mth.clamp(old, low, high);
        rules.getRule(key).set(value, server);
        Wormholes.LOGGER.debug("Moved the old {} setting into this world's gamerule {} = {}",
                FILE, key.getId(), value);
    }

    /** As {@link #whole}, for the yes/no settings. */
    private static void toggle(MinecraftServer server, GameRules rules,
            GameRules.Key<GameRules.BooleanValue> key, Boolean old, boolean fresh) {
        // Same rule as whole(). The old value is only ever the opposite of the default, so that is
        // what gets written.
        if (old == null || old == fresh || rules.getBoolean(key) != fresh) {
            return;
        }
        rules.getRule(key).set(old, server);
        Wormholes.LOGGER.debug("Moved the old {} setting into this world's gamerule {} = {}",
                FILE, key.getId(), old);
    }

    /** Takes a server's settings, tidying them exactly as ours are. */
    public static void receive(Sync sync) {
        try {
            // Gson gives null for empty input, which leaves whatever was synced before in place.
            GameplayConfig read = GSON.fromJson(sync.json(), GameplayConfig.class);
            if (read != null) {
                read.tidy();
                synced = read;
            }
        } catch (RuntimeException e) {
            // A payload that fails to parse leaves the previous settings in use rather than
            // half-applying.
            Wormholes.LOGGER.error("Couldn't read the server's gameplay settings", e);
        }
    }

    /** Leaving the server means its settings run out. */
    public static void forgetServer() {
        synced = null;
    }

    /** Everything at its defaults. */
    public static GameplayConfig defaults() {
        return new GameplayConfig();
    }

    private static Path path() {
        return FMLPaths.CONFIGDIR.get().resolve(FILE);
    }

    private static void load() {
        Path path = path();
        try {
            if (Files.exists(path)) {
                GameplayConfig loaded = GSON.fromJson(Files.readString(path), GameplayConfig.class);
                if (loaded != null) {
                    // An empty file gives null from Gson, so the defaults already in instance are
                    // kept.
                    instance = loaded;
                }
            }
            instance.tidy();
        } catch (IOException | RuntimeException e) {
            Wormholes.LOGGER.error("Failed to read {}, using defaults", path, e);
            // A file that fails to parse or tidy is left untouched, and the defaults are used.
            instance = new GameplayConfig();
            return;
        }
        // Written back even when nothing was read, so the options file always exists (and so
        // a freshly added setting shows up in the user's file straight away).
        write();
    }

    /** Writes our settings to the file. */
    private static void write() {
        Path path = path();
        try {
            Files.writeString(path, GSON.toJson(instance));
        } catch (IOException e) {
            Wormholes.LOGGER.error("Failed to write {}", path, e);
        }
    }

    /** Takes edited settings as our own and writes them. */
    public static void save(GameplayConfig edited, boolean ownWorld) {
        edited.tidy();
        // Old settings not yet moved into gamerules survive the edit.
        edited.keepOld(instance);
        instance = edited;
        // In our own world, our settings are the ones in use.
        if (ownWorld) {
            synced = null;
        }
        write();
    }

    private void keepOld(GameplayConfig from) {
        maxDistortionsPerPlayer = from.maxDistortionsPerPlayer;
        distortionMinutes = from.distortionMinutes;
        distortionBaseDistance = from.distortionBaseDistance;
        distortionsAvoidBases = from.distortionsAvoidBases;
        bossHardModeAlwaysOn = from.bossHardModeAlwaysOn;
        monitorBreaksFromElectricMoves = from.monitorBreaksFromElectricMoves;
        monitorBreaksFromOtherMoves = from.monitorBreaksFromOtherMoves;
        hyperspaceLegendaries = from.hyperspaceLegendaries;
        wormholeLegendaries = from.wormholeLegendaries;
    }

    /**
     * Pulls every number into a safe range. Gson takes any JSON for these fields, including
     * NaN, negatives, and hand-deleted entries, so nothing downstream may trust what it finds.
     */
    private void tidy() {
        // A fresh default object supplies the fallback for every field that fails a check.
        GameplayConfig fresh = new GameplayConfig();
        hoopaPity = Math.max(0, hoopaPity);
        necrozmaPity = Math.max(0, necrozmaPity);
        if (wormholeShinyOneIn == null) {
            wormholeShinyOneIn = fresh.wormholeShinyOneIn;
        }
        // A settings file from before 2.1.0 carries percentages, not rarities.
        if (wormholeBaseShinyChance != null || wormholeShinyMultiplierPerRing != null) {
            // Must run before the clamping loop below, so converted rarities are clamped like any
            // others.
            migrate();
        }
        for (int rings = 0; rings < RING_TIERS; rings++) {
            wormholeShinyOneIn.set(rings, oneIn(wormholeShinyOneIn.get(rings),
                    fresh.wormholeShinyOneIn.get(rings)));
        }
        wormholeRingWeights = list(wormholeRingWeights, fresh.wormholeRingWeights);
        // All-zero weights would leave no ring count able to be picked, so the defaults return.
        if (Arrays.stream(wormholeRingWeights).sum() <= 0.0) {
            wormholeRingWeights = fresh.wormholeRingWeights;
        }
        wormholeColourWeights = weights(wormholeColourWeights, COLOURS);
        wormholeLegendaryChanceMultiplier = number(wormholeLegendaryChanceMultiplier);
        ultraBeastWorldWeights = weights(ultraBeastWorldWeights, ULTRA_BEASTS);
        progressionBeatenUltraBeastWeight = number(progressionBeatenUltraBeastWeight);
        wormholeLegendaryShinyOneIn = specialOneIn(wormholeLegendaryShinyOneIn);
        wormholeUltraBeastShinyOneIn = specialOneIn(wormholeUltraBeastShinyOneIn);
        hyperspaceLegendaryShinyOneIn = specialOneIn(hyperspaceLegendaryShinyOneIn);
        sparklingPowerMultiplier = number(sparklingPowerMultiplier);
        alphaPowerMultiplier = number(alphaPowerMultiplier);
        humungoPowerMultiplier = number(humungoPowerMultiplier);
        teensyPowerMultiplier = number(teensyPowerMultiplier);
        itemPowerMultiplier = number(itemPowerMultiplier);
        bigHaulPowerMultiplier = number(bigHaulPowerMultiplier);
        encounterPowerMultiplier = number(encounterPowerMultiplier);
        catchingPowerMultiplier = number(catchingPowerMultiplier);
        distortionStarWeights = stars(distortionStarWeights, fresh.distortionStarWeights);
        standardDistortionStarWeights = stars(standardDistortionStarWeights,
                fresh.standardDistortionStarWeights);
        // Exact, case-sensitive match. "Both" or null become "monuments".
        if (!"both".equals(legendaryMonuments)) {
            legendaryMonuments = "monuments";
        }
    }

    /**
     * Turns the pre-2.1.0 shiny keys (a base percent and a per-ring multiplier) into the four
     * per-ring rarities, using the same ring percentages the old formula used, and clears them.
     */
    private void migrate() {
        double base = wormholeBaseShinyChance == null
                ? 1.0 : Math.min(100.0, number(wormholeBaseShinyChance));
        double perRing = wormholeShinyMultiplierPerRing == null
                ? 1.0 : number(wormholeShinyMultiplierPerRing);
        wormholeBaseShinyChance = null;
        wormholeShinyMultiplierPerRing = null;
        // The old defaults: nothing to convert.
        if (base == 1.0 && perRing == 1.0) {
            return;
        }
        // Extra percent each ring count added in the old formula.
        double[] extraPercent = {0, 9, 18, 35};
        for (int tiers = 0; tiers < RING_TIERS; tiers++) {
            // Percent is capped at 100, so a rarity never drops below 1. With base 2 and ×2 per
            // ring: 2%, 20%, 38% and 72%, which gives 1 in 50, 5, about 2.63 and about 1.39.
            double percent = Math.min(100.0, base + extraPercent[tiers] * perRing);
            // A percent of 0 or below means never, stored as 0.
            wormholeShinyOneIn.set(tiers, percent <= 0.0 ? 0.0 : 100.0 / percent);
        }
        Wormholes.LOGGER.debug("Shiny settings from before 2.1.0 ({}% base, x{} per ring) are now 1 in {}, {}, {} and {}",
                base, perRing, wormholeShinyOneIn.noRings, wormholeShinyOneIn.oneRing,
                wormholeShinyOneIn.twoRings, wormholeShinyOneIn.threeRings);
    }

    /** Keeps a rarity between 1 and 1,000,000, or 0 for never; NaN or infinity falls back. */
    private static double oneIn(double value, double fresh) {
        if (!Double.isFinite(value)) {
            return fresh;
        }
        // 0 or less means never. Anything from 0 to 1 is raised to 1, so 0.5 becomes certain and a
        // rarity never exceeds a whole chance.
        return value <= 0.0 ? 0.0 : Math.max(1.0, Math.min(1_000_000.0, value));
    }

    /**
     * As {@link #oneIn}, but zero is kept: it is the special rates' "ask Cobblemon" setting,
     * and must not be raised to a floor it does not have.
     */
    private static double specialOneIn(double value) {
        // NaN, infinity and negatives all become 0 here, meaning Cobblemon's rate, not a fallback
        // value.
        return !Double.isFinite(value) || value <= 0.0
                ? 0.0 : Math.max(1.0, Math.min(1_000_000.0, value));
    }

    /**
     * The 1-in-X for a special-case shiny roll, falling back to Cobblemon's shiny rate (at least 1)
     * when it is 0.
     */
    public static float specialShinyRate(double oneIn) {
        // Cobblemon's rate is floored at 1 as well, so the result is always at least 1.
        return oneIn > 0.0
                ? (float) oneIn
                : Math.max(1.0f, Cobblemon.INSTANCE.getConfig().getShinyRate());
    }

    /** Whether legendaries are left to the monuments. See {@link #legendaryMonuments}. */
    public boolean leaveToMonuments() {
        return !"both".equals(legendaryMonuments);
    }

    /** Five whole tiers, never negative, and at least one able to come up. */
    private static int[] stars(int[] read, int[] fresh) {
        // One bad entry replaces all five with the defaults; entries are never fixed one by one.
        if (read == null || read.length != STARS
                || Arrays.stream(read).anyMatch(w -> w < 0)
                || Arrays.stream(read).sum() <= 0) {
            return fresh;
        }
        return read;
    }

    private static Map<String, Double> ones(List<String> keys) {
        Map<String, Double> map = new LinkedHashMap<>();
        for (String key : keys) {
            map.put(key, 1.0);
        }
        return map;
    }

    /** Reads each known key, a missing one at 1; keys not in the list are dropped. */
    private static Map<String, Double> weights(Map<String, Double> read, List<String> keys) {
        Map<String, Double> map = new LinkedHashMap<>();
        for (String key : keys) {
            Double value = read == null ? null : read.get(key);
            // A key with a JSON null value also becomes 1; present values are clamped by number().
            map.put(key, value == null ? 1.0 : number(value));
        }
        return map;
    }

    /** A copy to edit. */
    public static Map<String, Double> copyWeights(Map<String, Double> from) {
        return new LinkedHashMap<>(from);
    }

    /** How much this colour counts in a colour rate, or 1 for one we have not heard of. */
    public double colourWeight(String colour) {
        // Locale.ROOT keeps lower-casing the same under every system locale, so keys match the
        // list.
        Double value = wormholeColourWeights.get(colour.toLowerCase(java.util.Locale.ROOT));
        return value == null ? 1.0 : value;
    }

    /** The weight of this Ultra Beast, with any namespace stripped, or 1 for one we have not heard of. */
    public double ultraBeastWeight(String species) {
        // indexOf returns -1 without a colon, so substring(0) keeps the whole name.
        String name = species.substring(species.indexOf(':') + 1)
                .toLowerCase(java.util.Locale.ROOT);
        Double value = ultraBeastWorldWeights.get(name);
        return value == null ? 1.0 : value;
    }

    private static double[] list(double[] read, double[] fresh) {
        if (read == null || read.length != RING_TIERS) {
            return fresh;
        }
        double[] out = new double[RING_TIERS];
        for (int tiers = 0; tiers < RING_TIERS; tiers++) {
            // Each entry is clamped on its own; only a wrong length or null array falls back
            // whole.
            out[tiers] = number(read[tiers]);
        }
        return out;
    }

    /** A real weight between 0 and 1000; 1 for NaN or infinity. */
    private static double number(double value) {
        // Clamped to 0 to 1000. NaN and infinity become 1, the neutral weight or multiplier.
        return Double.isFinite(value) ? Math.max(0.0, Math.min(1000.0, value)) : 1.0;
    }

    /** weight of each ring tiers 0 to 3 (tiers >= 3 count as three) */
    public double ringWeight(int rings) {
        return wormholeRingWeights[Math.min(rings, RING_TIERS - 1)];
    }
}
