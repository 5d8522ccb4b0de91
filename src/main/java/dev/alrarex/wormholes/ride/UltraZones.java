package dev.alrarex.wormholes.ride;

import com.cobblemon.mod.common.api.riding.RidingStyle;
import com.cobblemon.mod.common.api.riding.behaviour.ActiveRidingContext;
import com.cobblemon.mod.common.api.riding.behaviour.RidingController;
import com.cobblemon.mod.common.entity.pokemon.PokemonEntity;

import dev.alrarex.wormholes.Wormholes;
import dev.alrarex.wormholes.world.Zone;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

import org.jetbrains.annotations.Nullable;

/**
 * The zone dimensions and their bounds. Players who leave their zone's bounds are put back where they last
 * stood inside, or at the arrival point.
 */
public final class UltraZones {

    // ----- the zones ---------------------------------------------------------------------------------------

    /**
     * Dimension to zone name, as looked up through {@link Zone#get}.
     */
    private static final Map<ResourceKey<Level>, String> ZONES = Map.ofEntries(
            Map.entry(Wormholes.WILDS_CLIFF, "wilds_289"), Map.entry(Wormholes.WILDS_CRAG, "wilds_290"),
            Map.entry(Wormholes.WILDS_CAVE, "wilds_291"), Map.entry(Wormholes.WILDS_WATER, "wilds_292"),
            Map.entry(Wormholes.ULTRA_JUNGLE, "jungle_286"), Map.entry(Wormholes.ULTRA_DEEP_SEA, "deep_sea_277"),
            Map.entry(Wormholes.ULTRA_CRATER, "crater_283"), Map.entry(Wormholes.ULTRA_PLANT, "plant_282"),
            Map.entry(Wormholes.ULTRA_DESERT, "desert_284"), Map.entry(Wormholes.ULTRA_MEGALOPOLIS, "megalo_281"),
            Map.entry(Wormholes.ULTRA_RUIN, "ruin_288"), Map.entry(Wormholes.ULTRA_FOREST, "forest_285"));

    /** The four Wilds zones. */
    public static final List<ResourceKey<Level>> WILDS = List.of(Wormholes.WILDS_CLIFF, Wormholes.WILDS_CRAG,
            Wormholes.WILDS_CAVE, Wormholes.WILDS_WATER);

    /** The Wilds zones plus the deep sea, megalopolis, ruin and forest. */
    public static final List<ResourceKey<Level>> ZONE_ONLY = List.of(
            Wormholes.WILDS_CLIFF, Wormholes.WILDS_CRAG, Wormholes.WILDS_CAVE, Wormholes.WILDS_WATER,
            Wormholes.ULTRA_DEEP_SEA, Wormholes.ULTRA_MEGALOPOLIS, Wormholes.ULTRA_RUIN, Wormholes.ULTRA_FOREST);

    /**
     * Where each player was last found inside their zone's bounds - where {@link #putBack} returns them.
     */
    private static final Map<UUID, Stood> LAST_INSIDE = new HashMap<>();

    /** Where someone last stood inside, and in which dimension. */
    record Stood(ResourceKey<Level> dimension, Vec3 pos) {}

    private UltraZones() {}

    public static void register() {
        NeoForge.EVENT_BUS.addListener((ServerTickEvent.Post event) -> tick(event.getServer()));
    }

    /** Is {@code level} the Wilds cliff. */
    public static boolean isSky(Level level) {
        return level.dimension() == Wormholes.WILDS_CLIFF;
    }

    /** Is this dimension one of the Ultra Space zones (the warp dimension is not).*/
    public static boolean isZone(Level level) {
        // Only the twelve dimensions in ZONES count, so the warp and hyperspace dimensions are not
        // zones.
        return ZONES.containsKey(level.dimension());
    }

    /** One of the zones, or the warp dimension. */
    public static boolean isUltraSpace(Level level) {
        return isZone(level) || level.dimension() == Wormholes.ULTRA_WARP;
    }

    /**
     * Should this entity be kept inside the walls: a non-spectator player, or anything carrying one.
     */
    public static boolean walled(Entity entity) {
        if (entity instanceof Player player) return !player.isSpectator();
        return entity.hasPassenger(p -> p instanceof Player rider && !rider.isSpectator());
    }

    /**
     * {@code level}'s zone, or null anywhere outside.
     */
    @Nullable
    public static Zone of(@Nullable Level level) {
        // A null level, or any dimension not in ZONES, gives null.
        String id = level == null ? null : ZONES.get(level.dimension());
        return id == null ? null : Zone.get(id);
    }

    /**
     * The ruin's no-fly band, measured from the {@linkplain Zone#arrival arrival} point of the nearest
     * copy of the zone. Everywhere else flying is allowed.
     */
    public static boolean noFlying(Level level, double x, double z) {
        if (level.dimension() != Wormholes.ULTRA_RUIN) return false;
        // of can't be null here, since the ruin is in ZONES.
        Zone zone = of(level).near(x, z);
        double dx = x - zone.arrival().getX() + 68;
        double dz = z - zone.arrival().getZ() + 210;
        // The band is relative to the arrival point. It spans z from 106 to 33 blocks before it
        // where x is at least 17 blocks before it, and from 106 to 87 before it elsewhere.
        // Example: at the arrival's x and 100 blocks lower z, dx is 68 and dz is 110, so flying is
        // refused.
        return dz >= 104 && dz < (dx >= 51 ? 177 : 123);
    }

    /**
     * {@link Zone#allows} and the ruin's flight wall together: flying mounts are also kept out of the
     * no-fly band.
     */
    public static boolean allows(Zone zone, Entity entity, double x, double y, double z) {
        // Flight is checked first, so noFlying runs only for mounts ridden in the air.
        return zone.allows(x, y, z) && !(flown(entity) && noFlying(entity.level(), x, z));
    }

    /**
     * Is this a Pokémon being ridden in {@link RidingStyle#AIR}.
     */
    private static boolean flown(Entity entity) {
        if (!(entity instanceof PokemonEntity pokemon)) return false;
        RidingController controller = pokemon.getRidingController();
        ActiveRidingContext context = controller == null ? null : controller.getContext();
        return context != null && context.getStyle() == RidingStyle.AIR;
    }

    // ----- the edge -----------------------------------------------------------------------------------------

    private static void tick(MinecraftServer server) {
        for (var entry : ZONES.entrySet()) {
            ServerLevel level = server.getLevel(entry.getKey());
            // Only loaded dimensions with players in them.
            if (level == null || level.players().isEmpty()) continue;
            Zone zone = Zone.get(entry.getValue());
            for (ServerPlayer player : level.players()) {
                // Spectators go anywhere.
                if (player.isSpectator()) continue;
                // The root vehicle is checked, so a rider is judged by where their mount is.
                Entity body = player.getRootVehicle();
                Vec3 pos = body.position();
                if (zone.allows(pos.x, pos.y, pos.z)) {
                    // The spot is refreshed every tick inside, so putBack returns them about one
                    // tick's movement back.
                    LAST_INSIDE.put(player.getUUID(), new Stood(level.dimension(), pos));
                    continue;
                }
                // With nothing stored yet, putBack falls back to the arrival point.
                putBack(level, player, body, zone, LAST_INSIDE.get(player.getUUID()));
            }
        }
    }

    /**
     * Moves what the player rides (or the player) back to where they last stood inside this dimension,
     * or onto the arrival point of the nearest copy of the zone.
     */
    static void putBack(ServerLevel level, ServerPlayer player, Entity body, Zone zone, @Nullable Stood last) {
        Vec3 pos = body.position();
        Zone nearest = zone.near(pos.x, pos.z);
        // A spot stored in another dimension is ignored, since the map keeps only one entry per
        // player.
        Vec3 anchor = last != null && last.dimension() == level.dimension()
                ? last.pos() : nearest.standOn(nearest.arrival());
        // Velocity is cleared so momentum doesn't carry the body straight back over the edge.
        body.setDeltaMovement(Vec3.ZERO);
        if (body == player) {
            // A player's position is reported by their client, so they're moved through the connection.
            player.connection.teleport(anchor.x, anchor.y, anchor.z, player.getYRot(), player.getXRot());
        } else {
            body.teleportTo(anchor.x, anchor.y, anchor.z);
        }
        // Makes the server send the zeroed velocity to clients.
        body.hurtMarked = true;
    }
}
