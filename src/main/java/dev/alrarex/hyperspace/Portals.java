/*
 * Runs the timed portals that carry players from their current level to islands in the hyperspace
 * dimension, and the return portals that bring them back. The public open and splice methods fill
 * an Entry with the trip's rolls, reserve an island through Zones.build, spawn a Rift and a
 * countdown text display, and add the entry to the static list. Each server tick counts every
 * entry down, lets players in through Trips.enter, and closes the entry once its time runs out.
 * The same tick then matches return portals to the islands that hold players and sends a player
 * standing in one back through Trips.exit. A shared per-player cooldown stops a player from
 * passing through another portal for 40 ticks after entering or leaving.
 */
package dev.alrarex.hyperspace;

import com.cobblemon.mod.common.pokemon.Species;

import dev.alrarex.hyperspace.mixin.DisplayAccessor;
import dev.alrarex.wormholes.mixin.TextDisplayAccessor;
import dev.alrarex.wormholes.Wormholes;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Display;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

public class Portals {
    /**
     * At 20 ticks a second this keeps a portal open for 15 seconds.
     */
    private static final int OPEN_TICKS = 300;
    /**
     * Used both as the portal's height and as the distance in front of the player where the portal
     * is placed.
     */
    private static final double HEIGHT = 2.5;
    private static final double WIDTH = 2.2;
    /**
     * Raises the portal's collision box, label and sound above its base point.
     */
    private static final double LIFT = 0.25;
    /**
     * Marks spawned entities so that stale copies can be found and discarded when they load.
     */
    private static final String TAG = "hyperspace_wormholes_portal";

    /**
     * One open portal in the player's level, holding the rolls that Trips.enter hands on to the
     * trip.
     */
    public static class Entry {
        ServerLevel level;
        Vec3 base, normal;
        int ticksLeft = OPEN_TICKS, stars, rarity, shiny, seconds, island;
        List<String> types;
        String legendary, mega;
        float legendaryChance, alphaChance, legendaryShiny, legendaryAlpha;
        DonutPowers powers = DonutPowers.NONE;
        long poolSeed;
        int endsAt = -1;
        boolean splice, hoopa;
        UUID opener;
        Rift rift;
        Display.TextDisplay label;
        /**
         * Players who have already gone through this portal, so each one enters it at most once.
         */
        final Set<UUID> entered = new HashSet<>();
    }

    /**
     * A return portal in hyperspace, stored in returns under its island number.
     */
    private record Return(Vec3 base, Vec3 normal, Rift rift) {}

    private static final List<Entry> entries = new ArrayList<>();
    private static final Map<Integer, Return> returns = new HashMap<>();
    /**
     * Ticks left per player, counted down each tick and dropped at zero.
     */
    private static final Map<UUID, Integer> cooldowns = new HashMap<>();
    /**
     * UUIDs of the tagged entities spawned by add in this session, which the load hook keeps.
     */
    private static final Set<UUID> ours = new HashSet<>();
    /**
     * Counts server ticks so portal hums play every 80 ticks, with return portals offset by 40.
     */
    private static int age;

    public static void register() {
        NeoForge.EVENT_BUS.addListener((ServerTickEvent.Post e) -> tick(e.getServer()));
        // Tagged portal entities that this session did not spawn are leftovers and get removed on load.
        Wormholes.onEntityLoad((entity, level) -> {
            if (entity.getTags().contains(TAG) && !ours.contains(entity.getUUID()))
                entity.discard();
        });
    }

    /**
     * When the player looks almost straight up or down, the flattened look vector is near zero, so
     * the yaw-based direction is used instead.
     */
    private static Vec3 facing(ServerPlayer player) {
        Vec3 look = player.getLookAngle();
        Vec3 flat = new Vec3(look.x, 0, look.z);
        return flat.lengthSqr() < 1.0E-4 ? Vec3.directionFromRotation(0, player.getYRot()) : flat.normalize();
    }

    public static boolean grounded(ServerPlayer player) {
        return grounded(player.level(), player.position().add(facing(player).scale(HEIGHT)));
    }

    public static boolean grounded(Level level, Vec3 base) {
        // A 0.6-wide box reaching one block below the base and stopping just under it, so only
        // blocks beneath the base count as ground.
        net.minecraft.world.phys.AABB floor = new net.minecraft.world.phys.AABB(
            base.x - 0.3, base.y - 1.0, base.z - 0.3, base.x + 0.3, base.y - 0.001, base.z + 0.3);
        return !level.noCollision(floor);
    }

    /**
     * Matches a live portal in the same level within one block of base whose rift reports ends()
     * of zero.
     */
    public static boolean openAt(ServerLevel level, Vec3 base) {
        for (Entry e : entries)
            if (e.level == level && e.base.distanceToSqr(base) < 1.0 && !e.rift.isRemoved() && e.rift.ends() == 0L)
                return true;
        return false;
    }

    public static boolean opening(int island) {
        for (Entry e : entries)
            if (e.island == island) return true;
        return false;
    }

    public static boolean fits(ServerPlayer player) {
        Vec3 normal = facing(player);
        return fits(player.level(), player.position().add(normal.scale(HEIGHT)), normal);
    }

    public static boolean fits(Level level, Vec3 portalBase, Vec3 normal) {
        Vec3 base = portalBase.add(0, LIFT, 0);
        // The normal turned 90 degrees in the horizontal plane, scaled to half the width; a normal
        // of (1,0,0) gives (0,0,1.1).
        Vec3 side = new Vec3(-normal.z, 0, normal.x).scale(WIDTH / 2);
        // The box is 2.2 wide, 0.4 deep along the normal and HEIGHT tall, starting LIFT above the
        // base; AABB sorts each axis, so the corners can be given in any order.
        net.minecraft.world.phys.AABB footprint = new net.minecraft.world.phys.AABB(
            base.add(side).add(normal.scale(0.2)), base.subtract(side).subtract(normal.scale(0.2)).add(0, HEIGHT, 0));
        return level.noCollision(footprint);
    }

    public static boolean open(ServerPlayer player, ItemStack stack) {
        Vec3 normal = facing(player);
        return open(player, stack, player.position().add(normal.scale(HEIGHT)), normal,
            DonutBoosts.stars(stack), DonutBoosts.types(stack), DonutBoosts.seconds(stack), null, null);
    }

    public static boolean open(ServerPlayer player, ItemStack stack, Vec3 base, Vec3 normal, int stars, List<String> types, int seconds, String legendary, String mega) {
        return open(player, stack, base, normal, stars, types, seconds, legendary, mega, false, false);
    }

    /**
     * Spliced portals carry no item, so every stack-based roll reads from ItemStack.EMPTY.
     */
    public static boolean splice(ServerPlayer player, Vec3 base, Vec3 normal, int stars, List<String> types, int seconds, boolean hoopa, String legendary, String mega) {
        return open(player, ItemStack.EMPTY, base, normal, stars, types, seconds, legendary, mega, true, hoopa);
    }

    private static boolean open(ServerPlayer player, ItemStack stack, Vec3 base, Vec3 normal, int stars, List<String> types, int seconds, String legendary, String mega, boolean splice, boolean hoopa) {
        ServerLevel level = player.serverLevel();
        Entry e = new Entry();
        e.level = level;
        e.normal = normal;
        e.base = base;
        e.stars = stars;
        e.rarity = DonutBoosts.rarity(stack);
        e.shiny = DonutBoosts.shinyRolls(stack);
        e.seconds = seconds;
        e.splice = splice;
        e.hoopa = hoopa;
        e.opener = player.getUUID();
        boolean legends = player.server.getGameRules().getBoolean(Wormholes.ENABLE_LEGENDARY_HYPERSPACE);
        // Hoopa portals never carry a legendary or mega; otherwise the given name wins over the
        // stack's.
        e.legendary = hoopa ? null : (legendary != null ? legendary : DonutBoosts.legendary(stack));
        e.mega = hoopa ? null : (mega != null ? mega : DonutBoosts.mega(stack));
        // With a chance of 0.1, a nextFloat below 0.1 sets legendary to "random", which is turned
        // into a species once the types are known.
        e.legendaryChance = hoopa || !legends ? 0 : DonutBoosts.legendaryChance(stack, stars);
        if (e.legendary == null && player.getRandom().nextFloat() < e.legendaryChance) e.legendary = "random";
        e.alphaChance = DonutBoosts.alphaChance(stack);
        e.powers = DonutPowers.of(DonutBoosts.ids(stack));
        e.poolSeed = player.getRandom().nextLong();
        e.legendaryShiny = DonutBoosts.legendaryShiny(stack);
        e.legendaryAlpha = DonutBoosts.legendaryAlpha(stack);
        e.types = new ArrayList<>(types);
        // Without requested types, one type is drawn at random from DonutBoosts.TYPES.
        if (e.types.isEmpty()) e.types = List.of(DonutBoosts.TYPES.get(player.getRandom().nextInt(DonutBoosts.TYPES.size())));
        if ("random".equals(e.legendary)) {
            Species chosen = Spawns.pickLegendary(e.types, player.getRandom());
            // When no legendary is picked, the value stays "random".
            if (chosen != null) e.legendary = chosen.getResourceIdentifier().getPath();
        }
        // Islands already used by running trips or other open portals.
        Set<Integer> taken = new HashSet<>();
        // Islands used by trips and open portals are passed to Zones.build so that it picks a
        // different one.
        for (WorldData.Trip t : WorldData.get(player.server).trips.values()) taken.add(t.island);
        for (Entry open : entries) taken.add(open.island);
        ServerLevel hyper = player.server.getLevel(Hyperspace.HYPERSPACE);
        e.island = Zones.build(player, hyper, level, e.base, e.normal, taken, hoopa);
        // A negative island means no zone was built; nothing is spawned and the caller gets false.
        if (e.island < 0) return false;
        e.rift = Rift.portal(level, e.base, e.normal, splice);
        e.label = EntityType.TEXT_DISPLAY.create(level);
        // The label floats 0.35 above the top of the portal.
        e.label.setPos(e.base.x, e.base.y + LIFT + HEIGHT + 0.35, e.base.z);
        ((DisplayAccessor) (Object) e.label).hyperspace_wormholes$setBillboard(Display.BillboardConstraints.CENTER);
        setLabel(e);
        add(level, e.label);
        entries.add(e);
        return true;
    }

    private static void tick(MinecraftServer server) {
        age++;
        // Counting down before pruning means a cooldown of 40 lasts exactly 40 ticks.
        cooldowns.replaceAll((id, time) -> time - 1);
        cooldowns.values().removeIf(time -> time <= 0);
        Iterator<Entry> open = entries.iterator();
        while (open.hasNext()) {
            Entry e = open.next();
            e.ticksLeft--;
            if (age % 80 == 0) hum(e.level, e.base);
            // Refreshed every 20 ticks, which is when the shown whole-second count changes.
            if (e.ticksLeft % 20 == 0) setLabel(e);
            // Copied because the list is sorted and the level's own list must stay untouched.
            List<ServerPlayer> nearby = new ArrayList<>(e.level.players());
            // The player who opened the portal gets the first chance to enter.
            nearby.sort((a, b) -> Boolean.compare(!a.getUUID().equals(e.opener), !b.getUUID().equals(e.opener)));
            for (ServerPlayer player : nearby) {
                if (player.isSpectator() || e.entered.contains(player.getUUID()) || cooldowns.containsKey(player.getUUID()))
                    continue;
                if (e.rift.open() && inside(e.base, e.normal, player)) {
                    // A player is marked and put on cooldown only when Trips.enter succeeds; a
                    // refused player is tried again next tick.
                    if (Trips.enter(player, e)) {
                        e.entered.add(player.getUUID());
                        cooldowns.put(player.getUUID(), 40);
                    }
                }
            }
            // The iterator's remove drops the finished entry without breaking the loop, and
            // Trips.ended is then told the island is free.
            if (e.ticksLeft <= 0) {
                e.rift.end();
                remove(e.label);
                open.remove();
                Trips.ended(server, e.island);
            }
        }
        ServerLevel hyper = server.getLevel(Hyperspace.HYPERSPACE);
        if (hyper == null) return;
        WorldData data = WorldData.get(server);
        Set<Integer> active = new HashSet<>();
        // An island is active when at least one player in hyperspace has a trip to it and it is a
        // zone.
        for (ServerPlayer player : hyper.players()) {
            WorldData.Trip trip = data.trips.get(player.getUUID());
            if (trip != null && Zones.isZone(trip.island)) active.add(trip.island);
        }
        // Return portals exist only while their island has players in it, and stand on its zone's
        // return spot (an arena rebuild moves it).
        returns.entrySet().removeIf(entry -> {
            Zones.Zone zone = Zones.get(entry.getKey());
            // A portal is kept only while its island is active and it still stands on the zone's
            // return spot; a moved spot ends the old rift so that a new one is built below.
            if (active.contains(entry.getKey()) && entry.getValue().base.equals(new Vec3(zone.rx, zone.ry, zone.rz))) return false;
            entry.getValue().rift().end();
            return true;
        });
        for (int island : active)
            returns.computeIfAbsent(island, k -> {
                Zones.Zone zone = Zones.get(k);
                Vec3 base = new Vec3(zone.rx, zone.ry, zone.rz);
                Vec3 normal = new Vec3(zone.nx, 0, zone.nz);
                // A return portal is spliced when any trip to the island is spliced and HoopaEvent
                // is not holding the island.
                boolean splice = !HoopaEvent.held(k) && data.trips.values().stream().anyMatch(trip -> trip.island == k && trip.splice);
                return new Return(base, normal, Rift.portal(hyper, base, normal, splice));
            }).rift().lock(HoopaEvent.locked(island));
        for (Return portal : returns.values())
            if (age % 80 == 40) hum(hyper, portal.base);
        // Copied because Trips.exit can take the player out of this level's player list.
        for (ServerPlayer player : new ArrayList<>(hyper.players())) {
            if (cooldowns.containsKey(player.getUUID())) continue;
            WorldData.Trip trip = data.trips.get(player.getUUID());
            if (trip == null) continue;
            Return portal = returns.get(trip.island);
            // False when the island has no return portal, is locked by HoopaEvent, or the player
            // stands outside the portal.
            boolean inBox = portal != null && !HoopaEvent.locked(trip.island) && inside(portal.base, portal.normal, player);
            // When Trips.fresh returns true, the player is skipped this tick before any exit.
            if (Trips.fresh(player, inBox)) continue;
            if (inBox) {
                cooldowns.put(player.getUUID(), 40);
                Trips.exit(player);
            }
        }
    }

    /**
     * The UUID is recorded before spawning, so the load hook does not discard the entity.
     */
    private static void add(ServerLevel level, Entity entity) {
        entity.addTag(TAG);
        ours.add(entity.getUUID());
        level.addFreshEntity(entity);
    }

    // Returns the entity currently loaded under the same UUID if the given one was already removed.
    @SuppressWarnings("unchecked")
    private static <T extends Entity> T live(T entity) {
        if (entity.isRemoved() && entity.level() instanceof ServerLevel level) {
            Entity copy = level.getEntity(entity.getUUID());
            if (copy != null && copy.getClass() == entity.getClass()) return (T) copy;
        }
        return entity;
    }

    private static void remove(Entity entity) {
        // Both the held instance and any loaded instance with the same UUID are discarded.
        ours.remove(entity.getUUID());
        entity.discard();
        live(entity).discard();
    }

    private static void hum(ServerLevel level, Vec3 base) {
        // Pitch falls between 0.8 and 1.2.
        float pitch = 0.8F + level.getRandom().nextFloat() * 0.4F;
        level.playSound(null, base.x, base.y + LIFT + HEIGHT / 2.0, base.z, SoundEvents.PORTAL_AMBIENT, SoundSource.BLOCKS, 0.5F, pitch);
    }

    private static void setLabel(Entry e) {
        // Rounds up: 281 ticks shows 15s and 280 ticks shows 14s.
        int seconds = (e.ticksLeft + 19) / 20;
        ((TextDisplayAccessor) (Object) e.label).hyperspace_wormholes$setText(
            Component.literal("Closes in " + seconds + "s").withStyle(net.minecraft.ChatFormatting.GOLD));
    }

    // Checks whether the player stands within the portal plane: thin along the normal, wide to the side.
    private static boolean inside(Vec3 base, Vec3 normal, ServerPlayer player) {
        Vec3 d = player.position().subtract(base);
        // The offset along the normal; with normal (1,0,0) and an offset of (0.3,0,0.9), this is
        // 0.3 and side is 0.9, so the player is inside.
        double horizontal = d.x * normal.x + d.z * normal.z;
        double side = -d.x * normal.z + d.z * normal.x;
        // The player's feet must also be between 0.6 below and 2.0 above the base.
        return Math.abs(horizontal) < 0.5 && Math.abs(side) < WIDTH / 2.0 && d.y > -0.6 && d.y < 2.0;
    }
}
