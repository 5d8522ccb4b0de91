package dev.alrarex.wormholes.modes;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import dev.alrarex.wormholes.Wormholes;
import dev.alrarex.wormholes.ride.UltraZones;
import dev.alrarex.wormholes.world.Zone;

import java.io.IOException;
import java.io.Reader;
import java.util.HashMap;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.OnDatapackSyncEvent;
import net.neoforged.neoforge.event.server.ServerStartedEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;

import org.jetbrains.annotations.Nullable;

/**
 * Where a miniboss scene is staged, per dimension, read from
 * {@code data/<namespace>/miniboss_stages/<dimension path>.json}.
 */
public final class MinibossStages {

    /**
     * One stage: where the shown Pokémon stands, where you stand, where the
     * camera stands and where it points.
     *
     * <p>Positions are written as offsets from the spot of the nearest zone
     * space. {@code ultra_beast} is optional.
     */
    public record Stage(@Nullable Vec3 ultraBeast, Vec3 pokemon, Vec3 player, Vec3 camera, Vec3 look, float fov) {

        /** This stage moved by {@code origin}. */
        Stage at(Vec3 origin) {
            // fov is kept as is, and a missing ultraBeast stays null.
            return new Stage(ultraBeast == null ? null : ultraBeast.add(origin), pokemon.add(origin),
                    player.add(origin), camera.add(origin), look.add(origin), fov);
        }

        @Nullable
        public Vec3 ultraBeast() {
            return ultraBeast;
        }
    }

    // ****** Storage ******

    private static final String FOLDER = "miniboss_stages";
    /** Keyed by dimension. */
    private static final Map<ResourceLocation, Stage> STAGES = new HashMap<>();

    private MinibossStages() {}

    /** Hooks the reloads. */
    static void register() {
        NeoForge.EVENT_BUS.addListener((ServerStartedEvent event) -> reload(event.getServer()));
        NeoForge.EVENT_BUS.addListener((OnDatapackSyncEvent event) -> {
            // A null player means a full datapack sync rather than one player joining, so joins
            // don't reread the files.
            if (event.getPlayer() == null) reload(event.getPlayerList().getServer());
        });
        // Cleared so the next server started in the same process doesn't see stages from the last
        // one.
        NeoForge.EVENT_BUS.addListener((ServerStoppedEvent event) -> STAGES.clear());
    }

    /** A broken stage file is logged and skipped. */
    private static void reload(MinecraftServer server) {
        // Clearing first makes deleted files vanish on reload. A file that fails leaves no stage
        // for its dimension.
        STAGES.clear();
        Map<ResourceLocation, Resource> found = server.getResourceManager()
                .listResources(FOLDER, id -> id.getPath().endsWith(".json"));
        for (Map.Entry<ResourceLocation, Resource> entry : found.entrySet()) {
            ResourceLocation file = entry.getKey();
            // Strips the folder and extension: "miniboss_stages/ultra_space.json" in namespace
            // "hw" gives dimension hw:ultra_space. Subfolders stay in the path.
            String path = file.getPath().substring(FOLDER.length() + 1,
                    file.getPath().length() - ".json".length());
            try (Reader reader = entry.getValue().openAsReader()) {
                // A root that isn't an object throws here and is caught below.
                JsonObject json = JsonParser.parseReader(reader).getAsJsonObject();
                ResourceLocation dimension = ResourceLocation.fromNamespaceAndPath(file.getNamespace(), path);
                STAGES.put(dimension, new Stage(
                        vec(json, "ultra_beast"),
                        need(json, "pokemon"), need(json, "player"),
                        need(json, "camera"), need(json, "look"),
                        json.has("fov") ? json.get("fov").getAsFloat() : 60f));
            } catch (IOException | RuntimeException e) {
                // RuntimeException covers malformed JSON, missing keys, wrong types and arrays
                // shorter than three.
                Wormholes.LOGGER.error("[progression] couldn't read miniboss stage {}", file, e);
            }
        }
        Wormholes.LOGGER.info("[progression] loaded {} miniboss stages: {}", STAGES.size(), STAGES.keySet());
    }

    // ****** Lookup ******

    /**
     * The stage of {@code level}, placed at the spot of the zone space nearest
     * {@code (x, z)}; {@code null} where nothing is configured, the level has
     * no zone, or the space has no spot.
     */
    @Nullable
    static Stage at(ServerLevel level, double x, double z) {
        Stage stage = STAGES.get(level.dimension().location());
        if (stage == null) return null;
        Zone zone = UltraZones.of(level);
        if (zone == null) return null;
        BlockPos pillar = zone.near(x, z).spot();
        // Offsets count from the block's lower corner. An offset of (0.5, 0, 0.5) from spot (10,
        // 64, 20) gives (10.5, 64, 20.5), the block's centre.
        return pillar == null ? null : stage.at(Vec3.atLowerCornerOf(pillar));
    }

    // ****** JSON ******

    /** For the coordinates every stage must have; throws when one is missing,
     *  so the stage is logged and skipped. */
    private static Vec3 need(JsonObject json, String key) {
        Vec3 value = vec(json, key);
        if (value == null) throw new IllegalArgumentException("missing " + key);
        return value;
    }

    /** A {@code [x, y, z]} array, or {@code null} when missing or not an array. */
    @Nullable
    private static Vec3 vec(JsonObject json, String key) {
        JsonElement element = json.get(key);
        // A present value that isn't an array counts as missing, so need() rejects it too.
        if (element == null || !element.isJsonArray()) return null;
        JsonArray array = element.getAsJsonArray();
        // Elements after the third are ignored; fewer than three throws.
        return new Vec3(array.get(0).getAsDouble(), array.get(1).getAsDouble(),
                array.get(2).getAsDouble());
    }
}
