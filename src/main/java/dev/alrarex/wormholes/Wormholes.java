/*
 * Sets up a NeoForge mod's content and hooks. Static initialisation fills deferred registers with
 * world-gen types, sounds, an entity type, attachment types and game rules. `init` then binds
 * those registers to the mod bus, loads configuration, declares the network payloads and wires
 * game events to the ride, arrival and analyser subsystems. Static initialisers run in source
 * order, so each register field has to sit above the first code that adds entries to it. Server
 * ticks, block breaks, right clicks, entity joins, logouts and server shutdown are each forwarded
 * to the subsystem methods that need them.
 */
package dev.alrarex.wormholes;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;

import dev.alrarex.Packets;
import dev.alrarex.wormholes.boss.Bosses;
import dev.alrarex.wormholes.entity.WormholeEntity;
import dev.alrarex.wormholes.lodestone.Lodestones;
import dev.alrarex.wormholes.modes.HwModes;
import dev.alrarex.wormholes.network.BossHudPayload;
import dev.alrarex.wormholes.network.BossTransitionPayload;
import dev.alrarex.wormholes.network.BurnsSkyPayload;
import dev.alrarex.wormholes.network.BurnsSkyStopPayload;
import dev.alrarex.wormholes.network.NecrozmaScenePayload;
import dev.alrarex.wormholes.network.RideEndPayload;
import dev.alrarex.wormholes.network.RideFollowPayload;
import dev.alrarex.wormholes.network.RideMusicPayload;
import dev.alrarex.wormholes.network.RideStartPayload;
import dev.alrarex.wormholes.network.RideStatePayload;
import dev.alrarex.wormholes.network.RiderEmergeDonePayload;
import dev.alrarex.wormholes.network.RiderEmergePayload;
import dev.alrarex.wormholes.network.RoarPayload;
import dev.alrarex.wormholes.network.RoarRequestPayload;
import dev.alrarex.wormholes.network.UltraBurstPayload;
import dev.alrarex.wormholes.network.WarpFlashPayload;
import dev.alrarex.wormholes.ride.CraterGiants;
import dev.alrarex.wormholes.ride.DuplicatePokemonCleanup;
import dev.alrarex.wormholes.ride.HomePoint;
import dev.alrarex.wormholes.ride.ItemAnalyser;
import dev.alrarex.wormholes.ride.LegendRoar;
import dev.alrarex.wormholes.ride.MegaloKeepOut;
import dev.alrarex.wormholes.ride.Mounts;
import dev.alrarex.wormholes.ride.NecrozmaFight;
import dev.alrarex.wormholes.ride.OwnEncounters;
import dev.alrarex.wormholes.ride.PlantXurkitrees;
import dev.alrarex.wormholes.ride.PokemonArrivals;
import dev.alrarex.wormholes.ride.RiderArrival;
import dev.alrarex.wormholes.ride.RuinGuzzlord;
import dev.alrarex.wormholes.ride.UltraBeastWorlds;
import dev.alrarex.wormholes.ride.UltraDeepSea;
import dev.alrarex.wormholes.ride.UltraDimensions;
import dev.alrarex.wormholes.ride.UltraNoBuilding;
import dev.alrarex.wormholes.ride.UltraPlantLightning;
import dev.alrarex.wormholes.ride.UltraStays;
import dev.alrarex.wormholes.ride.UltraWarpRide;
import dev.alrarex.wormholes.ride.UltraZones;
import dev.alrarex.wormholes.ride.WaysHome;
import dev.alrarex.wormholes.ride.WildsShadows;
import dev.alrarex.wormholes.ride.WormholeOrder;
import dev.alrarex.wormholes.ride.WormholePools;
import dev.alrarex.wormholes.ride.ZoneLeaps;
import dev.alrarex.wormholes.trainers.ZoneTrainers;
import dev.alrarex.wormholes.world.LuminescentIceFeature;
import dev.alrarex.wormholes.world.OffZoneFilter;
import dev.alrarex.wormholes.world.SteamVent;
import dev.alrarex.wormholes.world.UltraCraterFeature;
import dev.alrarex.wormholes.world.UltraDesertFeature;
import dev.alrarex.wormholes.world.UltraDesertSandFeature;
import dev.alrarex.wormholes.world.UltraPlantCanopyFeature;
import dev.alrarex.wormholes.world.UltraPlantFeature;
import dev.alrarex.wormholes.world.ZoneClearing;
import dev.alrarex.wormholes.world.ZoneGround;
import dev.alrarex.wormholes.world.ZoneProcessors;
import dev.alrarex.wormholes.world.ZoneRocksFeature;
import dev.alrarex.wormholes.world.ZoneSpotPlacement;
import dev.alrarex.wormholes.world.ZoneStructure;
import dev.alrarex.wormholes.world.ZoneTilePiece;
import dev.alrarex.wormholes.world.ZoneTreesFeature;
import dev.alrarex.wormholes.zmove.LightThatBurnsTheSky;

import java.util.List;
import java.util.UUID;
import java.util.function.BiConsumer;
import java.util.function.Supplier;
import java.util.stream.IntStream;

import net.minecraft.commands.synchronization.ArgumentTypeInfo;
import net.minecraft.commands.synchronization.ArgumentTypeInfos;
import net.minecraft.commands.synchronization.SingletonArgumentInfo;
import net.minecraft.core.UUIDUtil;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.packs.PackType;
import net.minecraft.server.packs.repository.Pack;
import net.minecraft.server.packs.repository.PackSource;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.levelgen.DensityFunction;
import net.minecraft.world.level.levelgen.feature.Feature;
import net.minecraft.world.level.levelgen.placement.PlacementModifierType;
import net.minecraft.world.level.levelgen.structure.StructureType;
import net.minecraft.world.level.levelgen.structure.pieces.StructurePieceType;
import net.minecraft.world.level.levelgen.structure.placement.StructurePlacementType;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureProcessorType;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.neoforge.attachment.AttachmentType;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.AddPackFindersEvent;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.event.level.BlockEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;
import net.neoforged.neoforge.registries.NeoForgeRegistries;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The entry point: registers the mod's content, game rules, attachments,
 * packets and event hooks.
 */
public class Wormholes {

    /**
     * The namespace for every registry entry, dimension key and network id made through `id`, and
     * also the logger name.
     */
    public static final String MOD_ID = "hyperspace_wormholes";

    /**
     * Whether the {@code horizons.autotest} system property is set, which
     * enables test-only commands.
     */
    public static final boolean TEST_COMMANDS = Boolean.getBoolean("horizons.autotest");

    /**
     * Builds an id in the mod's namespace; for example `id("ultra_warp")` yields
     * `hyperspace_wormholes:ultra_warp`, which is exactly the key behind `ULTRA_WARP`.
     */
    public static ResourceLocation id(String path) {
        return ResourceLocation.fromNamespaceAndPath(MOD_ID, path);
    }

    /**
     * Named after the mod id, so log lines from this mod carry `hyperspace_wormholes` as their
     * logger name.
     */
    public static final Logger LOGGER = LoggerFactory.getLogger(MOD_ID);

    // ── Content: holders in the vanilla registries ────────────────────────

    private static final DeferredRegister<Feature<?>> FEATURES =
        DeferredRegister.create(Registries.FEATURE, MOD_ID);
    /**
     * Entries here are map codecs, not function instances; data files select them by the name they
     * are registered under, such as `hyperspace_wormholes:zone_clearing`.
     */
    private static final DeferredRegister<MapCodec<? extends DensityFunction>> DENSITY_FUNCTION_TYPES =
        DeferredRegister.create(Registries.DENSITY_FUNCTION_TYPE, MOD_ID);
    /**
     * Holds the placement modifier types that feature placements in data can reference by name.
     */
    private static final DeferredRegister<PlacementModifierType<?>> PLACEMENT_MODIFIER_TYPES =
        DeferredRegister.create(Registries.PLACEMENT_MODIFIER_TYPE, MOD_ID);
    /**
     * This register and the three below it hold the structure side: structure types, placement
     * types, piece types and processors.
     */
    private static final DeferredRegister<StructureType<?>> STRUCTURE_TYPES =
        DeferredRegister.create(Registries.STRUCTURE_TYPE, MOD_ID);
    private static final DeferredRegister<StructurePlacementType<?>> STRUCTURE_PLACEMENTS =
        DeferredRegister.create(Registries.STRUCTURE_PLACEMENT, MOD_ID);
    private static final DeferredRegister<StructurePieceType> STRUCTURE_PIECES =
        DeferredRegister.create(Registries.STRUCTURE_PIECE, MOD_ID);
    private static final DeferredRegister<StructureProcessorType<?>> STRUCTURE_PROCESSORS =
        DeferredRegister.create(Registries.STRUCTURE_PROCESSOR, MOD_ID);
    /**
     * Filled both from the static block and from the `ULTRA_WORMHOLE_MUSIC` initialiser, so it has
     * to be declared above both.
     */
    private static final DeferredRegister<SoundEvent> SOUND_EVENTS =
        DeferredRegister.create(Registries.SOUND_EVENT, MOD_ID);
    private static final DeferredRegister<EntityType<?>> ENTITY_TYPES =
        DeferredRegister.create(Registries.ENTITY_TYPE, MOD_ID);

    /**
     * Unlike the registers above, this one targets NeoForge's own attachment registry rather than
     * a vanilla one.
     */
    private static final DeferredRegister<AttachmentType<?>> ATTACHMENT_TYPES =
        DeferredRegister.create(NeoForgeRegistries.Keys.ATTACHMENT_TYPES, MOD_ID);
    /**
     * Its only entry is added inside `init`, after the register is bound to the bus; a deferred
     * register still accepts entries at that point, as long as registry events haven't fired yet.
     */
    private static final DeferredRegister<ArgumentTypeInfo<?, ?>> ARGUMENT_TYPES =
        DeferredRegister.create(Registries.COMMAND_ARGUMENT_TYPE, MOD_ID);

    /**
     * Creating these keys does not create any levels; they only name entries in the dimension
     * registry, and the levels themselves must come from data.
     */
    public static final ResourceKey<Level> ULTRA_WARP = dimension("ultra_warp");
    public static final ResourceKey<Level> ULTRA_DEEP_SEA = dimension("ultra_deep_sea");
    public static final ResourceKey<Level> ULTRA_JUNGLE = dimension("ultra_jungle");
    public static final ResourceKey<Level> ULTRA_PLANT = dimension("ultra_plant");
    public static final ResourceKey<Level> ULTRA_DESERT = dimension("ultra_desert");
    public static final ResourceKey<Level> ULTRA_CRATER = dimension("ultra_crater");
    public static final ResourceKey<Level> ULTRA_MEGALOPOLIS = dimension("ultra_megalopolis");
    public static final ResourceKey<Level> ULTRA_RUIN = dimension("ultra_ruin");
    public static final ResourceKey<Level> ULTRA_FOREST = dimension("ultra_forest");
    /**
     * The four Wilds keys use paths that start with `ultra_wilds_`, so `WILDS_CLIFF` resolves to
     * `hyperspace_wormholes:ultra_wilds_cliff`.
     */
    public static final ResourceKey<Level> WILDS_CLIFF = dimension("ultra_wilds_cliff");
    public static final ResourceKey<Level> WILDS_CRAG = dimension("ultra_wilds_crag");
    public static final ResourceKey<Level> WILDS_CAVE = dimension("ultra_wilds_cave");
    public static final ResourceKey<Level> WILDS_WATER = dimension("ultra_wilds_water");

    /**
     * Builds a key in the dimension registry from the mod-namespaced path.
     */
    private static ResourceKey<Level> dimension(String path) {
        return ResourceKey.create(Registries.DIMENSION, id(path));
    }

    static {
        // This block runs once, during class initialisation, after the register fields above it.
        // Moving it above those declarations would make it call `register` on null fields.
        feature("ultra_plant_towers", UltraPlantFeature::new);
        feature("ultra_plant_canopy", UltraPlantCanopyFeature::new);
        feature("ultra_desert_formations", UltraDesertFeature::new);
        feature("ultra_desert_sands", UltraDesertSandFeature::new);
        feature("ultra_crater_formations", UltraCraterFeature::new);
        feature("luminescent_ice", LuminescentIceFeature::new);

        // Rock templates wilds_290_rock1 .. wilds_290_rock20.
        feature("wilds_290_rocks", () -> new ZoneRocksFeature("wilds_290", IntStream.rangeClosed(1, 20)
            .mapToObj(i -> "wilds_290_rock" + i).toList()));
        // Gives the jungle tree feature a fixed list of three template names under the
        // `jungle_286` prefix.
        feature("jungle_286_trees", () -> new ZoneTreesFeature("jungle_286",
            java.util.List.of("jungle_286_tree1", "jungle_286_tree2", "jungle_286_tree3")));

        // Each supplier hands back an instance that already exists as a static field in its class.
        // Registration only attaches a name to that instance; it doesn't construct anything.
        DENSITY_FUNCTION_TYPES.register("zone_clearing", () -> ZoneClearing.CODEC);
        DENSITY_FUNCTION_TYPES.register("zone_ground", () -> ZoneGround.CODEC);
        PLACEMENT_MODIFIER_TYPES.register("off_zone", () -> OffZoneFilter.TYPE);

        // The zone structure pieces share the `zone` naming: the structure type, its spot
        // placement, its tile piece and the three processors below.
        STRUCTURE_TYPES.register("zone", () -> ZoneStructure.TYPE);
        STRUCTURE_PLACEMENTS.register("zone_spot", () -> ZoneSpotPlacement.TYPE);
        STRUCTURE_PIECES.register("zone_tile", () -> ZoneTilePiece.TYPE);
        STRUCTURE_PROCESSORS.register("zone_shading", () -> ZoneProcessors.SHADING);
        STRUCTURE_PROCESSORS.register("waterlog_in_water", () -> ZoneProcessors.WATERLOGGING);
        STRUCTURE_PROCESSORS.register("zone_carve", () -> ZoneProcessors.CARVING);

        // Registers one music sound per name in this list. For example, `ultra_jungle` becomes the
        // event `hyperspace_wormholes:music.ultra_jungle`. The list is separate from the dimension
        // keys: it includes `ultra_space_wilds` and leaves out `ultra_warp`.
        for (String world : List.of("ultra_jungle", "ultra_deep_sea", "ultra_space_wilds",
                "ultra_crater", "ultra_desert", "ultra_plant", "ultra_megalopolis", "ultra_ruin",
                "ultra_forest")) {
            // The returned event is discarded, so these sounds are reachable only through the
            // sound registry under their names.
            sound("music." + world);
        }
    }

    /** The return point of a ride. */
    public static final Supplier<AttachmentType<HomePoint>> RETURN_POINT =
        attachment("return_point", HomePoint.CODEC);

    /** The player's home point, stored under the key {@code deep_sea_home}. */
    public static final Supplier<AttachmentType<HomePoint>> ULTRA_HOME =
        attachment("deep_sea_home", HomePoint.CODEC);

    /**
     * A long value attached to the player. Like every attachment made by `attachment`, it starts
     * as null, is saved with its codec and survives death.
     */
    public static final Supplier<AttachmentType<Long>> NEXT_RUN =
        attachment("next_run", Codec.LONG);

    /** Wormhole cooldown, 0 or more. */
    public static final GameRules.Key<GameRules.IntegerValue> WORMHOLE_COOLDOWN =
        intRule("wormholeCooldown", GameRules.Category.PLAYER, 150, 0, Integer.MAX_VALUE);

    /** The most distortions per player, from 0 to 16. */
    public static final GameRules.Key<GameRules.IntegerValue> MAX_DISTORTIONS_PER_PLAYER =
        intRule("maxDistortionsPerPlayer", GameRules.Category.SPAWNING, 2, 0, 16);

    /** How long a distortion lasts, from 1 to 10080. */
    public static final GameRules.Key<GameRules.IntegerValue> DISTORTION_LIFE_TIME =
        intRule("distortionLifeTime", GameRules.Category.SPAWNING, 60, 1, 10080);

    /** Whether distortions keep away from bases; off by default. */
    public static final GameRules.Key<GameRules.BooleanValue> DISTORTION_AVOID_BASES =
        GameRules.register("distortionAvoidBases", GameRules.Category.SPAWNING,
            GameRules.BooleanValue.create(false));

    /** The distance that counts as being near a base. */
    public static final GameRules.Key<GameRules.IntegerValue> DISTORTION_BASE_DISTANCE =
        intRule("distortionBaseDistance", GameRules.Category.SPAWNING, 128, 0, 1000);

    /** Harder boss fights; off by default. */
    public static final GameRules.Key<GameRules.BooleanValue> ENABLE_HARD_BOSS_MODE =
        GameRules.register("enableHardBossMode", GameRules.Category.MOBS, GameRules.BooleanValue.create(false));

    /**
     * A boolean rule in the spawning category, on by default. It is stored under the name given
     * here, which is the name players use with the gamerule command.
     */
    public static final GameRules.Key<GameRules.BooleanValue> ENABLE_LEGENDARY_HYPERSPACE =
        GameRules.register("enableLegendaryHyperspace", GameRules.Category.SPAWNING,
            GameRules.BooleanValue.create(true));

    /**
     * Another spawning-category boolean, also on by default, registered separately from
     * `ENABLE_LEGENDARY_HYPERSPACE`, so each can be switched on its own.
     */
    public static final GameRules.Key<GameRules.BooleanValue> ENABLE_LEGENDARY_WORMHOLE =
        GameRules.register("enableLegendaryWormhole", GameRules.Category.SPAWNING,
            GameRules.BooleanValue.create(true));

    /**
     * A mobs-category boolean that defaults to on.
     */
    public static final GameRules.Key<GameRules.BooleanValue> MOVE_BREAKS_MONITOR =
        GameRules.register("moveBreaksMonitor", GameRules.Category.MOBS,
            GameRules.BooleanValue.create(true));

    /** Per-player Necrozma and Hoopa progression, kept on the player. */
    public static final Supplier<AttachmentType<Integer>> WHITE_WITHOUT_NECROZMA =
        attachment("white_without_necrozma", Codec.INT);

    /**
     * Boolean and int progress flags stored on the player, each under the name passed here.
     * Because `attachment` sets copyOnDeath, the flags carry over to the respawned player.
     */
    public static final Supplier<AttachmentType<Boolean>> NECROZMA_BEATEN =
        attachment("necrozma_beaten", Codec.BOOL);
    public static final Supplier<AttachmentType<Boolean>> HOOPA_BEATEN =
        attachment("hoopa_beaten", Codec.BOOL);
    public static final Supplier<AttachmentType<Integer>> SPLICES_WITHOUT_HOOPA =
        attachment("splices_without_hoopa", Codec.INT);
    public static final Supplier<AttachmentType<Boolean>> PRISON_BOTTLE_TAKEN =
        attachment("prison_bottle_taken", Codec.BOOL);

    /** The player's HW mode, stored as the mode's id — see {@link HwModes}. */
    public static final Supplier<AttachmentType<String>> HW_MODE =
        attachment("hw_mode", Codec.STRING);

    /** The id of the owning player. */
    public static final Supplier<AttachmentType<UUID>> OWN_PLAYER =
        attachment("own_player", UUIDUtil.CODEC);

    /**
     * The wormhole entity type, in the MISC category. It has a 7 by 7 block hitbox, clients track
     * it within 32 chunks, position updates go out every 20 ticks, and fire does not damage it.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<WormholeEntity>> WORMHOLE =
        ENTITY_TYPES.register("wormhole", () -> EntityType.Builder.<WormholeEntity>of(
                WormholeEntity::new, MobCategory.MISC)
            .sized(7.0F, 7.0F)
            .clientTrackingRange(32)
            .updateInterval(20)
            .fireImmune()
            .build(MOD_ID + ":wormhole"));

    /**
     * Runs after the static block, in source order. It uses the same `sound` helper, so this field
     * and the registry share one instance.
     */
    public static final SoundEvent ULTRA_WORMHOLE_MUSIC = sound("music_disc.ultra_wormhole");

    /**
     * Queues a feature under `path` and drops the returned holder, so the features above are
     * reachable only through the feature registry.
     */
    private static void feature(String path, Supplier<net.minecraft.world.level.levelgen.feature.Feature<?>> feature) {
        FEATURES.register(path, feature);
    }

    /** Creates a variable-range sound event in the mod's namespace and registers it. */
    private static SoundEvent sound(String path) {
        // The event is built eagerly, and the supplier returns this same object. That lets the
        // caller keep a direct reference that is identical to the registered entry.
        SoundEvent sound = SoundEvent.createVariableRangeEvent(id(path));
        SOUND_EVENTS.register(path, () -> sound);
        return sound;
    }

    /**
     * Shared by every attachment here and public for other classes. Each attachment starts with a
     * supplier that yields null, is serialised with the given codec, and is copied onto the new
     * player entity on respawn. Callers have to run before attachment registration fires, or their
     * entry cannot be queued.
     */
    public static <T> Supplier<AttachmentType<T>> attachment(String path, Codec<T> codec) {
        return ATTACHMENT_TYPES.register(path, () -> AttachmentType.<T>builder(() -> null)
            .serialize(codec)
            // Kept across death.
            .copyOnDeath()
            .build());
    }

    /**
     * Registers an integer rule with a default and a min/max range. For example,
     * `maxDistortionsPerPlayer` defaults to 2 within 0..16. The change callback is empty, so a new
     * value only takes effect where code reads the rule.
     */
    private static GameRules.Key<GameRules.IntegerValue> intRule(
        String name, GameRules.Category category, int value, int min, int max) {

        return GameRules.register(name, category, GameRules.IntegerValue.create(
            value, min, max, (server, rule) -> {
            }));
    }

    /** Registers a hook for entities joining a server level. */
    public static void onEntityLoad(BiConsumer<Entity, ServerLevel> handler) {
        // Each call adds its own listener on the game bus, so several handlers can coexist and
        // each runs for every join.
        NeoForge.EVENT_BUS.addListener((EntityJoinLevelEvent event) -> {
            // Client-side levels are skipped, which guarantees the handler always receives a
            // `ServerLevel`.
            if (!(event.getLevel() instanceof ServerLevel level)) return;
            handler.accept(event.getEntity(), level);
            // An entity the handler removed doesn't join.
            if (event.getEntity().isRemoved()) event.setCanceled(true);
        });
    }

    /** Entry point: registrations, configuration and event hooks. */
    public static void init(IEventBus modBus, ModContainer container) {
        // Binding each register to the mod bus is what makes its queued entries actually register.
        // Entries were queued during class initialisation, which finished before this method could
        // run.
        FEATURES.register(modBus);
        DENSITY_FUNCTION_TYPES.register(modBus);
        PLACEMENT_MODIFIER_TYPES.register(modBus);
        STRUCTURE_TYPES.register(modBus);
        STRUCTURE_PLACEMENTS.register(modBus);
        STRUCTURE_PIECES.register(modBus);
        STRUCTURE_PROCESSORS.register(modBus);
        SOUND_EVENTS.register(modBus);
        ENTITY_TYPES.register(modBus);
        ATTACHMENT_TYPES.register(modBus);
        ARGUMENT_TYPES.register(modBus);
        // Configuration and the data registries below are set up after all the bindings. The pack
        // finder that follows adds the built-in mipmap pack as a client resource pack at the top
        // position.
        WormholeConfig.load();
        GameplayConfig.register();
        HwModes.register();
        PokemonTags.register();
        WormholePools.register();

        // Built-in client resource pack with full mipmaps.
        modBus.addListener((AddPackFindersEvent event) -> event.addPackFinders(
            id("resourcepacks/full_mipmaps"), PackType.CLIENT_RESOURCES,
            Component.literal("Full Mipmaps"), PackSource.BUILT_IN,
            true, Pack.Position.TOP));

        // These block modules take the mod bus, unlike the packet calls below, so they can hook
        // registration events of their own.
        DesertBlocks.register(modBus);
        ForestBlocks.register(modBus);
        // Server-to-client payloads are declared with only a type and codec; the three
        // client-to-server ones below also take a handler that receives the payload and the
        // sending player.
        Packets.toClient(RideStartPayload.TYPE, RideStartPayload.CODEC);
        Packets.toClient(RideEndPayload.TYPE, RideEndPayload.CODEC);
        Packets.toClient(RideFollowPayload.TYPE, RideFollowPayload.CODEC);
        Packets.toClient(WarpFlashPayload.TYPE, WarpFlashPayload.CODEC);
        Packets.toClient(RoarPayload.TYPE, RoarPayload.CODEC);
        Packets.toClient(RideMusicPayload.TYPE, RideMusicPayload.CODEC);
        Packets.toClient(RiderEmergePayload.TYPE, RiderEmergePayload.CODEC);
        // The handler ignores the payload's content; the sender alone tells `RiderArrival` which
        // player's emergence has finished.
        Packets.toServer(RiderEmergeDonePayload.TYPE, RiderEmergeDonePayload.CODEC,
            (payload, player) -> RiderArrival.onDone(player));
        // Only the payload's `waystones` value is passed on, together with the requesting player.
        Packets.toServer(RoarRequestPayload.TYPE, RoarRequestPayload.CODEC,
            (payload, player) -> LegendRoar.request(player, payload.waystones()));
        // The whole payload goes to the ride, which reads the client's reported state from it.
        Packets.toServer(RideStatePayload.TYPE, RideStatePayload.CODEC,
            (payload, player) -> UltraWarpRide.onState(player, payload));
        Packets.toClient(UltraBurstPayload.TYPE, UltraBurstPayload.CODEC);
        Packets.toClient(BossTransitionPayload.TYPE, BossTransitionPayload.CODEC);
        Packets.toClient(BossHudPayload.TYPE, BossHudPayload.CODEC);
        Packets.toClient(NecrozmaScenePayload.TYPE, NecrozmaScenePayload.CODEC);
        Packets.toClient(BurnsSkyPayload.TYPE, BurnsSkyPayload.CODEC);
        Packets.toClient(BurnsSkyStopPayload.TYPE, BurnsSkyStopPayload.CODEC);

        // Command argument type and commands.
        ARGUMENT_TYPES.register("wormhole_order", () -> ArgumentTypeInfos.registerByClass(
            WormholeOrder.Argument.class, SingletonArgumentInfo.contextFree(WormholeOrder.Argument::new)));
        // Commands are added to the dispatcher each time `RegisterCommandsEvent` fires, not once
        // at startup, so they come back whenever commands are rebuilt.
        NeoForge.EVENT_BUS.addListener((RegisterCommandsEvent event) -> WormholeCommand.register(event.getDispatcher()));
        // Subsystem setup. Calls that take `modBus` can hook mod-bus events; the others receive no
        // bus argument from here.
        UltraBeastSpawns.register();
        LuminescentIce.register(modBus);
        MegaloLights.register(modBus);
        NaturalShapes.register(modBus);
        UltraSpaceTab.register(modBus);
        ItemAnalyser.register(modBus);
        SteamVent.register(modBus);
        DuplicatePokemonCleanup.register();
        Mounts.register();
        UltraDeepSea.register();
        UltraBeastWorlds.register();
        UltraDimensions.register();
        UltraNoBuilding.register();
        UltraZones.register();
        MegaloKeepOut.register();
        OwnEncounters.register();
        WildsShadows.register();
        ZoneLeaps.register();
        CraterGiants.register();
        RuinGuzzlord.register();
        PlantXurkitrees.register();
        NecrozmaFight.register();
        Bosses.register();
        LightThatBurnsTheSky.register();
        UltraStays.register();
        UltraPlantLightning.register();
        WormholesAdvancements.register(modBus);
        Lodestones.register(modBus);
        ZoneTrainers.register();

        // Item analyser use; anything but PASS cancels the click with that result.
        NeoForge.EVENT_BUS.addListener((PlayerInteractEvent.RightClickBlock event) -> {
            var result = ItemAnalyser.onUse(event.getEntity(), event.getLevel(), event.getHand(), event.getHitVec());
            // A PASS result leaves the event untouched, so normal right-click handling continues.
            if (result == InteractionResult.PASS) return;
            event.setCanceled(true);
            event.setCancellationResult(result);
        });

        // `Post` fires after the server's own tick work, so the analyser sees that tick's finished
        // state.
        NeoForge.EVENT_BUS.addListener((ServerTickEvent.Post event) -> ItemAnalyser.tick(event.getServer()));

        // The analyser decides which blocks can't be broken and hears of those that are.
        NeoForge.EVENT_BUS.addListener((BlockEvent.BreakEvent event) -> {
            // The event only exposes a level accessor, and this cast assumes it is a full `Level`.
            // Cancelling the event stops the block from breaking.
            if (!ItemAnalyser.canBreak((Level) event.getLevel(), event.getPos())) event.setCanceled(true);
        });
        // This listener runs at lowest priority and, by default, isn't given cancelled events. So
        // `onBroken` only hears about breaks that survived the `canBreak` check above and every
        // other listener.
        NeoForge.EVENT_BUS.addListener(EventPriority.LOWEST, (BlockEvent.BreakEvent event) ->
            ItemAnalyser.onBroken((Level) event.getLevel(), event.getPos(), event.getState()));

        // Each subsystem gets its own post-tick listener. Within a tick they run in the order they
        // are added here: ride, roar, ways home, Pokémon arrivals, rider arrivals.
        NeoForge.EVENT_BUS.addListener((ServerTickEvent.Post event) -> UltraWarpRide.tick(event.getServer()));
        NeoForge.EVENT_BUS.addListener((ServerTickEvent.Post event) -> LegendRoar.tick(event.getServer()));
        NeoForge.EVENT_BUS.addListener((ServerTickEvent.Post event) -> WaysHome.tick(event.getServer()));
        NeoForge.EVENT_BUS.addListener((ServerTickEvent.Post event) -> PokemonArrivals.tick(event.getServer()));
        NeoForge.EVENT_BUS.addListener((ServerTickEvent.Post event) -> RiderArrival.tick(event.getServer()));
        // Every entity joining a server level passes through the ride's join hook. If the hook
        // removes the entity, `onEntityLoad` cancels the join.
        onEntityLoad((entity, level) -> UltraWarpRide.onEntityLoad(entity));
        // Pending arrivals are finished when the server stops.
        NeoForge.EVENT_BUS.addListener((net.neoforged.neoforge.event.server.ServerStoppingEvent event) -> {
            // Pokémon arrivals are finished before rider arrivals, so neither is left pending when
            // the server shuts down.
            PokemonArrivals.finishAll();
            RiderArrival.finishAll();
        });
        NeoForge.EVENT_BUS.addListener((PlayerEvent.PlayerLoggedOutEvent event) -> {
            // The cast assumes a server-side player, which the logout event provides. The ride,
            // ways home and rider arrival are then told about the disconnect, in that order.
            var player = (net.minecraft.server.level.ServerPlayer) event.getEntity();
            UltraWarpRide.onDisconnect(player);
            WaysHome.onDisconnect(player);
            RiderArrival.onDisconnect(player);
        });
    }
}
