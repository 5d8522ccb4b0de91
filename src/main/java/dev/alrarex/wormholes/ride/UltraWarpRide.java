/*
 * Runs a server-side ride through the warp dimension, from the entry checks through to landing the
 * riders somewhere else. canEnter gates a player, enter queues a delayed Entry, and each server
 * tick startEntries calls start, which puts mounts away, claims a free slot, teleports the driver
 * and passengers to that slot's anchor and records a Session. The client then reports progress
 * through onState, which clamps it, collects gold rings and, via travelWithFlash, picks the
 * wormhole taken and plans a destination. tick waits for that choice to ripen, then either ends
 * the ride at the return point or hands it to one of the arrive methods. All state lives in static
 * maps and a BitSet keyed by player UUID, and every path that drops a session frees its slot and
 * passenger links.
 */
package dev.alrarex.wormholes.ride;

import com.cobblemon.mod.common.Cobblemon;
import com.cobblemon.mod.common.entity.pokemon.PokemonEntity;
import com.cobblemon.mod.common.net.messages.client.effect.SpawnSnowstormEntityParticlePacket;
import com.cobblemon.mod.common.pokemon.Pokemon;

import dev.alrarex.wormholes.CosmicJar;
import dev.alrarex.wormholes.WormholeConfig;
import dev.alrarex.wormholes.Wormholes;
import dev.alrarex.wormholes.WormholesAdvancements;
import dev.alrarex.wormholes.compat.WaystoneLinks;
import dev.alrarex.wormholes.entity.WormholeEntity;
import dev.alrarex.wormholes.network.RideEndPayload;
import dev.alrarex.wormholes.network.RideFollowPayload;
import dev.alrarex.wormholes.network.RideMusicPayload;
import dev.alrarex.wormholes.network.RideStartPayload;
import dev.alrarex.wormholes.network.RideStatePayload;
import dev.alrarex.wormholes.network.WarpFlashPayload;
import dev.alrarex.wormholes.world.Zone;

import java.util.ArrayList;
import java.util.BitSet;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ClientboundSetPassengersPacket;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.PacketDistributor;

import org.jetbrains.annotations.Nullable;

public final class UltraWarpRide {
   /**
    * Distance along x between ride anchors: slot n sits at x = n * 2048 + 8.5, so slot 0 is at 8.5
    * and slot 3 at 6152.5, which keeps rides sharing the warp level apart.
    */
   private static final double ANCHOR_SPACING = 2048.0;
   private static final double ANCHOR_Y = 100.0;
   /**
    * Consecutive server ticks a player may stay in the warp without a ride before tick sends them
    * home.
    */
   private static final int STRAY_GRACE_TICKS = 20;
   /**
    * Inflation of the rider's box when removeStrays looks for a session's mount that is not
    * currently being ridden.
    */
   private static final double STRAY_RADIUS = 64.0;
   /**
    * After landing, onCooldown blocks canEnter for this many game ticks.
    */
   private static final int REENTRY_COOLDOWN_TICKS = 100;
   private static final int UNCHARTED_EXIT_TICKS = 60;
   /**
    * Flash length and return delay when stamina runs out with no wormhole left ahead.
    */
   private static final int FLASH_TICKS = 15;
   /**
    * Ticks between touching a wormhole and arriving, also used as the flash length so the screen
    * stays white until the teleport.
    */
   private static final int CLOSE_TICKS = 34;
   /**
    * After entering is called, justEntered blocks canEnter for this many server ticks.
    */
   private static final int ENTRY_GAP_TICKS = 40;
   private static final int ENTRY_FLASH_TICKS = 8;
   /**
    * Server ticks between enter queuing a ride and startEntries starting it.
    */
   public static final int ENTRY_DELAY_TICKS = 10;
   /**
    * The stamina clock starts at the first client state report or, failing that, once a session
    * has lasted this many ticks.
    */
   private static final int CLOCK_WAIT_TICKS = 200;
   /**
    * Active rides keyed by the driver's UUID, added by start and removed by leaveRide,
    * onDisconnect or tick.
    */
   private static final Map<UUID, UltraWarpRide.Session> SESSIONS = new HashMap<>();
   /**
    * Per-player count of consecutive ticks spent in the warp without a ride.
    */
   private static final Map<UUID, Integer> STRAY_TICKS = new HashMap<>();
   /**
    * Tagged ride mounts seen loading since the last tick; dropLeftoverMounts checks and empties
    * this list.
    */
   private static final List<PokemonEntity> LOADED_TEMPORARY = new ArrayList<>();
   /**
    * Game time until which each player's re-entry cooldown lasts.
    */
   private static final Map<UUID, Long> COOLDOWN_UNTIL = new HashMap<>();
   /**
    * Maps each passenger's UUID to the UUID of the driver whose session carries them.
    */
   private static final Map<UUID, UUID> PASSENGER_OF = new HashMap<>();
   /**
    * Bit n is set while anchor slot n belongs to a session.
    */
   private static final BitSet USED_SLOTS = new BitSet();
   /**
    * Server tick count at which each player last called entering.
    */
   private static final Map<UUID, Integer> ENTERED = new HashMap<>();
   /**
    * Rides waiting for their start tick, keyed by driver; insertion order keeps the due ones
    * starting in the order they were queued.
    */
   private static final Map<UUID, UltraWarpRide.Entry> ENTRIES = new LinkedHashMap();

   private UltraWarpRide() {
   }

   /**
    * True for a driver with a session and for a passenger linked to a driver's session.
    */
   public static boolean isRiding(ServerPlayer player) {
      return SESSIONS.containsKey(player.getUUID()) || PASSENGER_OF.containsKey(player.getUUID());
   }

   /**
    * True on foot or when controlling the vehicle; a player seated behind another rider fails this
    * check.
    */
   private static boolean isDriving(ServerPlayer player) {
      Entity vehicle = player.getVehicle();
      return vehicle == null || vehicle.getControllingPassenger() == player;
   }

   private static boolean ridesAllowedMount(ServerPlayer player) {
      Pokemon ridden = Mounts.pokemonOf(player.getVehicle());
      return ridden != null && Mounts.isAllowed(ridden);
   }

   /**
    * During a session, reads the recorded passenger list and skips offline or dead players;
    * otherwise reads the live vehicle, but only if this player controls it. Gives an empty list in
    * every other case.
    */
   private static List<ServerPlayer> passengersOf(ServerPlayer player) {
      List<ServerPlayer> passengers = new ArrayList<>();
      UltraWarpRide.Session s = SESSIONS.get(player.getUUID());
      if (s != null) {
         for (UUID id : s.passengers) {
            ServerPlayer p = player.server.getPlayerList().getPlayer(id);
            if (p != null && p.isAlive()) {
               passengers.add(p);
            }
         }

         return passengers;
      } else {
         Entity vehicle = player.getVehicle();
         if (vehicle != null && vehicle.getControllingPassenger() == player) {
            for (Entity e : vehicle.getPassengers()) {
               if (e instanceof ServerPlayer p && p != player && p.isAlive()) {
                  passengers.add(p);
               }
            }

            return passengers;
         } else {
            return passengers;
         }
      }
   }

   /**
    * Compares the stored end time with the game time of the player's current level.
    */
   public static boolean onCooldown(ServerPlayer player) {
      Long until = COOLDOWN_UNTIL.get(player.getUUID());
      return until != null && player.serverLevel().getGameTime() < until;
   }

   /**
    * Reads the NEXT_RUN attachment and caps the wait at the current gamerule length, so lowering
    * the rule shortens waits already running. Example: next 1000, now 400, rule 10 s gives
    * min(600, 200) = 200 ticks.
    */
   public static long runCooldownLeft(ServerPlayer player) {
      Long next = player.getExistingDataOrNull(Wormholes.NEXT_RUN);
      if (next == null) {
         return 0L;
      } else {
         long left = next - player.serverLevel().getGameTime();
         return left <= 0L ? 0L : Math.min(left, runCooldownTicks(player.server));
      }
   }

   /**
    * The gamerule is in seconds; times 20 gives ticks.
    */
   public static long runCooldownTicks(MinecraftServer server) {
      return server.getGameRules().getInt(Wormholes.WORMHOLE_COOLDOWN) * 20L;
   }

   public static void clearRunCooldown(ServerPlayer player) {
      player.removeData(Wormholes.NEXT_RUN);
   }

   /**
    * Returns true and shows the wait in the action bar while a run cooldown is left. Ticks round
    * up to whole seconds: 1201 ticks gives 61 s, shown as "1m 01s", and 19 ticks gives "1s".
    */
   public static boolean tellRunCooldown(ServerPlayer player) {
      long left = runCooldownLeft(player);
      if (left <= 0L) {
         return false;
      } else {
         long seconds = (left + 19L) / 20L;
         String time = seconds >= 60L
            ? String.format("%dm %02ds", seconds / 60L, seconds % 60L)
            : seconds + "s";
         player.displayClientMessage(
            Component.translatable("hyperspace_wormholes.msg.run_cooldown", time).withStyle(ChatFormatting.RED), true
         );
         return true;
      }
   }

   /**
    * Every check must pass. Short-circuiting means the cooldown message is sent only once all the
    * earlier checks pass, and commanded entries skip both the run cooldown and the mount
    * requirement.
    */
   public static boolean canEnter(ServerPlayer player, boolean commanded) {
      if (!isRiding(player)
         && !justEntered(player)
         && !RiderArrival.isEmerging(player)
         && !onCooldown(player)
         && !UltraWarpRules.inWarp(player)
         && !UltraWarpRules.inHyperspace(player)
         && isDriving(player)
         && (commanded || !tellRunCooldown(player))) {
         return commanded ? true : !WormholeConfig.get().requireMount || ridesAllowedMount(player);
      } else {
         return false;
      }
   }

   /**
    * Stamps the current server tick so justEntered can block a second entry right after this one.
    */
   public static void entering(ServerPlayer player) {
      ENTERED.put(player.getUUID(), player.server.getTickCount());
   }

   /**
    * Gives the driver and their current passengers the music and a short flash, then queues an
    * Entry due ENTRY_DELAY_TICKS later. The whitened list records who got these effects, so
    * clearWhite can end them for anyone who does not end up riding. A second call for the same
    * driver replaces the queued entry.
    */
   public static void enter(ServerPlayer player, Vec3 returnPos, float returnYaw, @Nullable WormholeOrder order, boolean commanded) {
      List<UUID> whitened = new ArrayList<>(List.of(player.getUUID()));
      PacketDistributor.sendToPlayer(player, RideMusicPayload.INSTANCE);

      for (ServerPlayer p : passengersOf(player)) {
         whitened.add(p.getUUID());
         PacketDistributor.sendToPlayer(p, RideMusicPayload.INSTANCE);
      }

      flash(player, ENTRY_FLASH_TICKS);
      ENTRIES.put(
         player.getUUID(),
         new UltraWarpRide.Entry(returnPos, returnYaw, order, commanded, player.level().dimension(), whitened, player.level().getServer().getTickCount() + ENTRY_DELAY_TICKS)
      );
   }

   private static void startEntries(MinecraftServer server) {
      // The due ids are collected before any removal so the map is not changed while it is being
      // streamed.
      List<UUID> due = ENTRIES.entrySet().stream().filter(e -> server.getTickCount() >= e.getValue().at()).map(Map.Entry::getKey).toList();

      for (UUID id : due) {
         UltraWarpRide.Entry entry = ENTRIES.remove(id);
         ServerPlayer player = server.getPlayerList().getPlayer(id);
         // The queued ride is dropped if the driver is offline, dead, already riding, no longer
         // driving or in another dimension than when queued.
         if (player != null && player.isAlive() && !isRiding(player) && isDriving(player) && player.level().dimension() == entry.from()) {
            start(player, entry.returnPos(), entry.returnYaw(), entry.order(), entry.commanded());
         }

         // Runs whether or not the ride started; riders who did start are skipped inside
         // clearWhite, so their effects stay.
         clearWhite(server, entry, null);
      }
   }

   /**
    * Sends the end payload to each whitened player who is online and not riding. The leaving
    * player is excluded because they are disconnecting.
    */
   private static void clearWhite(MinecraftServer server, UltraWarpRide.Entry entry, @Nullable ServerPlayer leaving) {
      for (UUID whitened : entry.whitened()) {
         ServerPlayer p = server.getPlayerList().getPlayer(whitened);
         if (p != null && p != leaving && !isRiding(p)) {
            PacketDistributor.sendToPlayer(p, RideEndPayload.INSTANCE);
         }
      }
   }

   /**
    * Example: entering at tick 1000 blocks entry through tick 1039 and allows it again at 1040.
    */
   private static boolean justEntered(ServerPlayer player) {
      Integer at = ENTERED.get(player.getUUID());
      return at != null && player.server.getTickCount() - at < ENTRY_GAP_TICKS;
   }

   /**
    * The mount requirement is waived in ultra beast home levels and zone levels; a passenger who
    * is not driving is always refused.
    */
   public static boolean canUseWayHome(ServerPlayer player) {
      if (RiderArrival.isEmerging(player)) {
         return false;
      } else if (!isDriving(player)) {
         return false;
      } else {
         return !WormholeConfig.get().requireMount
            ? true
            : UltraBeastWorlds.isHome(player.level()) || UltraZones.isZone(player.level()) || ridesAllowedMount(player);
      }
   }

   public static void start(ServerPlayer player, Vec3 returnPos, float returnYaw, @Nullable WormholeOrder order, boolean commanded) {
      ServerLevel warp = player.server.getLevel(Wormholes.ULTRA_WARP);
      // Without the warp level nothing is changed and the ride does not start.
      if (warp == null) {
         Wormholes.LOGGER.error("Ultra Warp dimension is missing; is the mod's datapack loaded?");
      } else {
         Entity vehicle = player.getVehicle();
         Pokemon ridden = Mounts.pokemonOf(vehicle);
         // Commanded rides take a random mount, or a temporary one if there is none; otherwise
         // findMount picks one.
         Pokemon carried = commanded ? Mounts.randomMount(player) : Mounts.findMount(player);
         if (commanded && carried == null) {
            carried = Mounts.temporaryMount(player);
         }

         WaysHome.closeFor(player);
         RideLegend kind = Mounts.kindOf(carried);
         // Passengers come along only when the player rides a Pokemon that is also the carried
         // mount, or on a commanded ride with any mount; otherwise they stay behind.
         List<ServerPlayer> passengers = ridden != null && (ridden == carried || commanded && carried != null) ? passengersOf(player) : List.of();
         // When starting from an ultra dimension, the return point falls back to the last regular
         // home or the world spawn.
         HomePoint start = regularReturnPoint(player, new HomePoint(player.level().dimension(), returnPos, returnYaw));
         PacketDistributor.sendToPlayer(player, RideMusicPayload.INSTANCE);
         // Every rider gets the same return point, so later arrivals and ends all lead back to the
         // same place.
         player.setData(Wormholes.RETURN_POINT, start);

         for (ServerPlayer p : passengers) {
            WaysHome.closeFor(p);
            PacketDistributor.sendToPlayer(p, RideMusicPayload.INSTANCE);
            p.setData(Wormholes.RETURN_POINT, start);
            Mounts.dismount(p);
         }

         if (vehicle != null) {
            Mounts.dismount(player);
         }

         // The ridden Pokemon and a different carried one are both put away before the mount is
         // respawned inside the warp.
         if (ridden != null) {
            Mounts.putAway(ridden, player);
         }

         if (carried != null && carried != ridden) {
            Mounts.putAway(carried, player);
         }

         // Each ride gets its own stretch of the warp dimension, spaced apart by slot.
         int slot = USED_SLOTS.nextClearBit(0);
         // Takes the lowest free slot. With slots 0 and 2 taken, slot 1 is used and its anchor is
         // at x = 2056.5. The slot is released by leaveRide or free.
         USED_SLOTS.set(slot);
         Vec3 anchor = new Vec3(slot * ANCHOR_SPACING + 8.5, ANCHOR_Y, 8.5);
         // Loads the anchor chunk before anyone is teleported there.
         warp.getChunk(BlockPos.containing(anchor));
         place(player, warp, anchor, 0.0F);
         passengers.forEach(p -> place(p, warp, anchor, 0.0F));
         // The mount is spawned at the anchor after the riders arrive, and passengers are seated
         // on it.
         PokemonEntity mountEntity = carried != null ? Mounts.mount(player, carried, warp, anchor, 0.0F) : null;
         if (mountEntity != null) {
            Mounts.seatPassengers(passengers, mountEntity);
         }

         long seed = warp.getRandom().nextLong();
         List<WaystoneLinks.Target> waystones = List.of();
         // A waystone order becomes a list of waystone targets and the order is cleared; an empty
         // list falls through to a random layout.
         if (order == WormholeOrder.WAYSTONES) {
            waystones = WaystoneWormholes.destinations(player);
            order = null;
         }

         List<RideStartPayload.WaystoneHole> holes = new ArrayList<>();
         boolean legendaries = player.server.getGameRules().getBoolean(Wormholes.ENABLE_LEGENDARY_WORMHOLE);
         TunnelLayout layout;
         // Three layouts: an ordered ride aims at its world's colour and ring count, no waystones
         // gives a random seeded tunnel, and waystones give fixed wormholes.
         if (order != null) {
            layout = TunnelLayout.seeded(seed, WormholeConfig.get().gameWormholeColours, legendaries, WormholeDestinations.colourOf(order.world()), order.rings());
         } else if (waystones.isEmpty()) {
            layout = TunnelLayout.seeded(seed, WormholeConfig.get().gameWormholeColours, legendaries);
         } else {
            waystones = WaystoneWormholes.sortByDistance(waystones, returnPos);
            List<WarpTunnel.Wormhole> wormholes = WaystoneWormholes.layout(seed, waystones, returnPos);
            List<String> names = waystones.stream().map(WaystoneLinks.Target::name).toList();
            layout = TunnelLayout.fixed(seed, wormholes, names);

            // Holes are index-aligned with the sorted waystones and names; they are only filled on
            // waystone rides.
            for (int i = 0; i < wormholes.size(); i++) {
               WarpTunnel.Wormhole w = wormholes.get(i);
               holes.add(new RideStartPayload.WaystoneHole(w.distance(), w.x(), w.y(), w.type().ordinal(), names.get(i)));
            }
         }

         UltraWarpRide.Session session = new UltraWarpRide.Session(seed, slot, anchor, carried, layout, waystones, order);
         // -1 tells the client that the layout does not restrict wormholes to a single type.
         int only = layout.only() == null ? -1 : layout.only().ordinal();
         SESSIONS.put(player.getUUID(), session);
         WormholesAdvancements.ride(player);
         // The run cooldown is stamped when the ride starts, using the warp level's game time, and
         // passengers get the same value below.
         long nextRun = warp.getGameTime() + runCooldownTicks(player.server);
         player.setData(Wormholes.NEXT_RUN, nextRun);
         STRAY_TICKS.remove(player.getUUID());
         // The boolean in the start payload is false for the driver and true for each passenger.
         PacketDistributor.sendToPlayer(
            player, new RideStartPayload(seed, kind.ordinal(), holes, false, layout.gameColours(), layout.legendaries(), only, layout.onlyRings())
         );
         CosmicJar.maybeCharge(player);

         // Passengers are linked both ways, in the session list and in PASSENGER_OF, so isRiding
         // and leaveDriver see them.
         for (ServerPlayer p : passengers) {
            p.setData(Wormholes.NEXT_RUN, nextRun);
            CosmicJar.maybeCharge(p);
            session.passengers.add(p.getUUID());
            PASSENGER_OF.put(p.getUUID(), player.getUUID());
            STRAY_TICKS.remove(p.getUUID());
            PacketDistributor.sendToPlayer(
               p, new RideStartPayload(seed, kind.ordinal(), holes, true, layout.gameColours(), layout.legendaries(), only, layout.onlyRings())
            );
         }
      }
   }

   /**
    * True for the warp itself and for every ultra beast home dimension.
    */
   private static boolean isUltra(ResourceKey<Level> dimension) {
      return dimension == Wormholes.ULTRA_WARP || UltraBeastWorlds.HOMES.containsValue(dimension);
   }

   /**
    * Keeps return points out of ultra dimensions. A regular point is saved as ULTRA_HOME and
    * returned; an ultra point is replaced by the saved home, or the world spawn if that is missing
    * or is itself ultra.
    */
   private static HomePoint regularReturnPoint(ServerPlayer player, HomePoint point) {
      if (!isUltra(point.dimension())) {
         player.setData(Wormholes.ULTRA_HOME, point);
         return point;
      } else {
         HomePoint last = player.getExistingDataOrNull(Wormholes.ULTRA_HOME);
         return last != null && !isUltra(last.dimension()) ? last : HomePoint.worldSpawn(player.server);
      }
   }

   /**
    * Clearing motion and fall distance stops speed or falling from carrying over into the
    * destination.
    */
   private static void place(ServerPlayer player, ServerLevel level, Vec3 pos, float yaw) {
      player.teleportTo(level, pos.x, pos.y, pos.z, yaw, 0.0F);
      player.setDeltaMovement(Vec3.ZERO);
      player.fallDistance = 0.0F;
   }

   /**
    * A landing also starts the re-entry cooldown and ends the ride effects on that client.
    */
   private static void landed(ServerPlayer player, ServerLevel level, Vec3 pos, float yaw) {
      place(player, level, pos, yaw);
      COOLDOWN_UNTIL.put(player.getUUID(), level.getGameTime() + REENTRY_COOLDOWN_TICKS);
      PacketDistributor.sendToPlayer(player, RideEndPayload.INSTANCE);
   }

   /**
    * Callers use spot 0 for the driver and spot i + 1 for passenger i, so the result needs at
    * least passengers + 1 entries.
    */
   private static List<Vec3> landings(
      ServerPlayer driver, List<ServerPlayer> passengers, ServerLevel level, Vec3 pos, float yaw, @Nullable WormholeEntity exit, boolean hold
   ) {
      List<ServerPlayer> ours = new ArrayList<>(passengers);
      ours.add(driver);
      return PassengerLandings.around(level, pos, yaw, ours.size(), ours, exit, hold);
   }

   /**
    * Each passenger's return point is cleared because they have now arrived.
    */
   private static void landPassengers(List<ServerPlayer> passengers, ServerLevel level, List<Vec3> spots, float yaw) {
      for (int i = 0; i < passengers.size(); i++) {
         ServerPlayer p = passengers.get(i);
         p.removeData(Wormholes.RETURN_POINT);
         landed(p, level, spots.get(i + 1), yaw);
         CosmicJar.maybeCharge(p);
      }
   }

   /**
    * Sends the same flash to the driver and to everyone passengersOf finds.
    */
   static void flash(ServerPlayer player, int ticks) {
      WarpFlashPayload payload = new WarpFlashPayload(ticks);
      PacketDistributor.sendToPlayer(player, payload);

      for (ServerPlayer p : passengersOf(player)) {
         PacketDistributor.sendToPlayer(p, payload);
      }
   }

   public static void end(ServerPlayer player) {
      end(player, true);
   }

   /**
    * Consumes the return point; a missing one makes sendHome use the world spawn.
    */
   private static void end(ServerPlayer player, boolean remount) {
      HomePoint point = player.getExistingDataOrNull(Wormholes.RETURN_POINT);
      player.removeData(Wormholes.RETURN_POINT);
      sendHome(player, point, remount);
   }

   /**
    * Only acts for a rider or someone in the warp. A passenger is detached from their driver's
    * session and dismounted, and the player is then sent home without being remounted.
    */
   public static boolean unstick(ServerPlayer player) {
      if (!isRiding(player) && !UltraWarpRules.inWarp(player)) {
         return false;
      } else {
         if (leaveDriver(player) && player.getVehicle() != null) {
            Mounts.dismount(player);
         }

         STRAY_TICKS.remove(player.getUUID());
         end(player, false);
         return true;
      }
   }

   static void sendHome(ServerPlayer player, @Nullable HomePoint point) {
      sendHome(player, point, true);
   }

   /**
    * Passengers are read before leaveRide removes the session and unseats them, after which
    * passengersOf would find no one.
    */
   private static void sendHome(ServerPlayer player, @Nullable HomePoint point, boolean remount) {
      if (point != null) {
         point = regularReturnPoint(player, point);
      }

      List<ServerPlayer> passengers = passengersOf(player);
      Pokemon carried = leaveRide(player);
      MinecraftServer server = player.server;
      ServerLevel dest = point == null ? null : server.getLevel(point.dimension());
      // A missing dimension, or no point at all, sends everyone to the overworld world spawn.
      if (dest == null) {
         point = HomePoint.worldSpawn(server);
         dest = server.overworld();
      }

      // The chunk is loaded so groundBelow and landings can read blocks there.
      dest.getChunk(BlockPos.containing(point.pos()));
      List<Vec3> spots = landings(player, passengers, dest, WormholeDestinations.groundBelow(dest, point.pos()), point.yRot(), null, false);
      Vec3 pos = spots.getFirst();
      place(player, dest, pos, point.yRot());
      landPassengers(passengers, dest, spots, point.yRot());
      CosmicJar.maybeCharge(player);
      // Temporary mounts are never brought back, and a remount of false (from unstick) leaves the
      // player on foot.
      PokemonEntity entity = carried != null && remount && !Mounts.isTemporary(carried)
         ? Mounts.mount(player, carried, dest, pos, point.yRot())
         : null;
      if (entity != null) {
         Mounts.seatPassengers(passengers, entity);
      }

      COOLDOWN_UNTIL.put(player.getUUID(), dest.getGameTime() + REENTRY_COOLDOWN_TICKS);
      PacketDistributor.sendToPlayer(player, RideEndPayload.INSTANCE);
   }

   @Nullable
   private static Pokemon leaveRide(ServerPlayer player) {
      // Ends the ride state: frees the slot, unlinks and unseats recorded passengers, also unseats
      // any other players on the same vehicle, unseats the driver and puts the mount away. The
      // session's mount wins over the vehicle's Pokemon, and it is returned so callers can remount
      // it. This still works when there is no session.
      UltraWarpRide.Session session = SESSIONS.remove(player.getUUID());
      if (session != null) {
         USED_SLOTS.clear(session.slot);

         for (UUID id : session.passengers) {
            PASSENGER_OF.remove(id);
            ServerPlayer p = player.server.getPlayerList().getPlayer(id);
            if (p != null && p.getVehicle() != null) {
               Mounts.dismount(p);
            }
         }
      }

      Entity vehicle = player.getVehicle();
      if (vehicle != null) {
         // The list is copied because dismounting changes the vehicle's passenger list while it is
         // being looped over.
         for (Entity e : List.copyOf(vehicle.getPassengers())) {
            if (e instanceof ServerPlayer rider && rider != player) {
               Mounts.dismount(rider);
            }
         }
      }

      Pokemon carried = session != null && session.mount != null ? session.mount : Mounts.pokemonOf(vehicle);
      if (vehicle != null) {
         Mounts.dismount(player);
      }

      if (carried != null) {
         Mounts.putAway(carried, player);
      }

      return carried;
   }

   private static void arriveThroughWormhole(ServerPlayer player, UltraWarpRide.Session s) {
      // Through an uncharted wormhole only a short-lived wormhole opens behind the riders; a
      // charted one opens a return wormhole to home, takes the wormhole's rainbow flag and spawns
      // wild Pokemon.
      HomePoint home = takeReturnPoint(player);
      WormholeDestinations.Arrival arrival = LandingClearing.clear(landingFor(player, s.destination, s.search));
      boolean uncharted = s.layout.isUncharted(s.through.index());
      WormholeType type = s.through.type();
      WormholeEntity exit = uncharted ? WormholeDestinations.openBehind(arrival, type, 80, true) : WormholeDestinations.openReturnWormhole(arrival, home, type, WormholeDestinations.RETURN_WORMHOLE_TICKS, player);
      List<ServerPlayer> passengers = land(player, arrival, exit);
      if (!uncharted) {
         exit.setRainbow(s.through.rainbow());
         WormholeDestinations.spawnWild(arrival, s.through.rainbow(), player, passengers);
      }
   }

   private static void arriveAtWaystone(ServerPlayer player, WaystoneLinks.Target target) {
      HomePoint home = takeReturnPoint(player);
      // Falls back to the ground just above the waystone block when no landing is found for the
      // target.
      WormholeDestinations.Arrival arrival = WaystoneWormholes.landing(player.server, target)
         .map(l -> WormholeDestinations.arrivalAt(l.level(), l.pos(), l.yaw()))
         .orElseGet(() -> {
            ServerLevel level = WormholeDestinations.levelOr(player.server, target.dimension());
            Vec3 near = WormholeDestinations.groundBelow(level, Vec3.atBottomCenterOf(target.pos().above()));
            return WormholeDestinations.arrivalAt(level, near, player.getYRot());
         });
      // Waystone arrivals always open a blue return wormhole with the waystone lifetime.
      WormholeEntity exit = WormholeDestinations.openReturnWormhole(arrival, home, WormholeType.BLUE, WormholeDestinations.WAYSTONE_RETURN_WORMHOLE_TICKS, player);
      land(player, arrival, exit);
   }

   private static void arriveNearStructure(ServerPlayer player, UltraWarpRide.Session s) {
      // Riders are read before leaveRide clears the session. A temporary mount is dropped, and the
      // whole party is recalled before landing.
      StructureWormholes.Target target = s.structureDestination;
      HomePoint home = takeReturnPoint(player);
      ServerLevel level = WormholeDestinations.levelOr(player.server, target.dimension());
      StructureWormholes.SkySpot spot = StructureWormholes.skyNear(level, target.pos(), level.getRandom());
      List<ServerPlayer> riders = passengersOf(player);
      Pokemon carried = leaveRide(player);
      if (Mounts.isTemporary(carried)) {
         carried = null;
      }

      recallAll(player);
      Vec3 pos = spot.pos();
      // A flying mount lands at the sky spot and the arrival sequence is started; any other mount
      // or no mount drops the riders to the ground below.
      boolean flying = carried != null && Mounts.canFly(carried);
      if (!flying) {
         pos = WormholeDestinations.groundBelow(level, pos);
      }

      WormholeEntity exit = StructureWormholes.openWayHome(level, spot, home, player);
      List<Vec3> spots = landings(player, riders, level, pos, spot.yaw(), exit, flying);
      pos = spots.getFirst();
      landed(player, level, pos, spot.yaw());
      landPassengers(riders, level, spots, spot.yaw());
      CosmicJar.maybeCharge(player);
      if (carried != null) {
         PokemonEntity ridden = Mounts.mount(player, carried, level, pos, spot.yaw());
         if (ridden != null) {
            Mounts.seatPassengers(riders, ridden);
         }

         if (exit != null && flying) {
            RiderArrival.start(player, riders, ridden, exit.center(), pos, true);
         }
      }
   }

   public static Component dimensionName(ServerLevel level) {
      // Uses the translation key for the dimension path, or a name derived from the location when
      // no translation exists.
      return Component.translatableWithFallback(
         "hyperspace_wormholes.dimension." + level.dimension().location().getPath(),
         StructureWormholes.displayName(level.dimension().location())
      );
   }

   /**
    * Consumes the return point so it cannot be reused, falling back to the world spawn.
    */
   private static HomePoint takeReturnPoint(ServerPlayer player) {
      HomePoint home = player.getExistingDataOrNull(Wormholes.RETURN_POINT);
      player.removeData(Wormholes.RETURN_POINT);
      return home != null ? home : HomePoint.worldSpawn(player.server);
   }

   /**
    * Lets other code land a ride at an arrival with its own exit wormhole.
    */
   public static List<ServerPlayer> travel(ServerPlayer player, WormholeDestinations.Arrival arrival, WormholeEntity exit) {
      return land(player, arrival, exit);
   }

   private static List<ServerPlayer> land(ServerPlayer player, WormholeDestinations.Arrival arrival, WormholeEntity exit) {
      List<ServerPlayer> passengers = passengersOf(player);
      leaveRide(player);
      recallAll(player);
      // Zone arrivals keep their own yaw; otherwise the riders face the way the exit wormhole
      // faces.
      float yaw = PassengerLandings.atZoneArrival(arrival.level(), arrival.pos()) ? arrival.yaw() : exit.getYRot();
      List<Vec3> spots = landings(player, passengers, arrival.level(), arrival.pos(), yaw, exit, false);
      landed(player, arrival.level(), spots.getFirst(), yaw);
      landPassengers(passengers, arrival.level(), spots, yaw);
      CosmicJar.maybeCharge(player);
      return passengers;
   }

   /**
    * Puts away every non-null party member, not only the mount.
    */
   private static void recallAll(ServerPlayer player) {
      for (Pokemon pokemon : Cobblemon.INSTANCE.getStorage().getParty(player)) {
         if (pokemon != null) {
            Mounts.putAway(pokemon, player);
         }
      }
   }

   /**
    * Every 10 ticks keeps, for each rider in the warp, the Pokemon they ride or else the nearest
    * entity of their session mount within 64 blocks, and discards every other Pokemon entity in
    * the warp level.
    */
   private static void removeStrays(MinecraftServer server, ServerLevel warp) {
      Set<Entity> keep = new HashSet<>();

      for (Map.Entry<UUID, UltraWarpRide.Session> entry : SESSIONS.entrySet()) {
         ServerPlayer rider = server.getPlayerList().getPlayer(entry.getKey());
         if (rider != null && rider.level() == warp) {
            if (rider.getVehicle() instanceof PokemonEntity ridden && !ridden.isRemoved()) {
               keep.add(ridden);
            } else {
               Pokemon mount = entry.getValue().mount;
               if (mount != null) {
                  warp.getEntitiesOfClass(PokemonEntity.class, rider.getBoundingBox().inflate(STRAY_RADIUS), e -> e.getPokemon().getUuid().equals(mount.getUuid()))
                     .stream()
                     .min(Comparator.comparingDouble(e -> e.distanceToSqr(rider)))
                     .ifPresent(keep::add);
               }
            }
         }
      }

      List<PokemonEntity> strays = new ArrayList<>();

      // Strays are gathered first and discarded afterwards, so the level's entity list is not
      // changed while it is iterated.
      for (Entity e : warp.getAllEntities()) {
         if (e instanceof PokemonEntity p && !keep.contains(p)) {
            strays.add(p);
         }
      }

      strays.forEach(Entity::discard);
   }

   public static boolean blocksDismount(ServerPlayer player) {
      // A global switch allows dismounting; otherwise living riders and emerging players cannot
      // get off.
      return Mounts.allowDismount ? false : player.isAlive() && (isRiding(player) || RiderArrival.isEmerging(player));
   }

   private static void statBoost(ServerPlayer player) {
      // Plays the stat-up particle on the vehicle for the driver and each passenger; nothing is
      // sent when on foot.
      if (player.getVehicle() != null) {
         SpawnSnowstormEntityParticlePacket packet = new SpawnSnowstormEntityParticlePacket(
            Wormholes.id("statup_quiet"), player.getVehicle().getId(), List.of("middle", "root"), null, List.of()
         );
         packet.sendToPlayer(player);

         for (ServerPlayer p : passengersOf(player)) {
            packet.sendToPlayer(p);
         }
      }
   }

   public static void onState(ServerPlayer player, RideStatePayload state) {
      UltraWarpRide.Session s = SESSIONS.get(player.getUUID());
      if (s != null) {
         // The first client report starts the stamina clock, unless tick has already started it.
         if (s.clockFrom < 0) {
            s.clockFrom = s.ticks;
         }

         double progress = state.progress();
         if (Double.isFinite(progress)) {
            // The client may not move backwards or faster than the ride allows.
            progress = Mth.clamp(progress, s.progress, (s.ticks + 40) * (double) WarpTunnel.MAX_SPEED * s.stamina.speedFactor());
            // Distance flown builds up only from the accepted step and stops at MAX_WARP_DISTANCE.
            s.warpDistance = Math.min(WarpTunnel.MAX_WARP_DISTANCE, s.warpDistance + s.layout.warpDistance(progress - s.progress));
            // Non-finite offsets count as the tunnel centre.
            float offX = Float.isFinite(state.offX()) ? state.offX() : 0.0F;
            float offY = Float.isFinite(state.offY()) ? state.offY() : 0.0F;
            float len = Mth.sqrt(offX * offX + offY * offY);
            // Offsets outside the circle are scaled back to its edge, keeping their direction.
            if (len > WarpTunnel.MAX_OFFSET) {
               offX *= WarpTunnel.MAX_OFFSET / len;
               offY *= WarpTunnel.MAX_OFFSET / len;
            }

            // Each ring passed since the last report is checked once, all against the current
            // offset, and the index moves on whether or not it was touched.
            while (WarpTunnel.goldRingPassedAt(s.seed, s.nextGoldRing) <= progress) {
               WarpTunnel.GoldRing ring = WarpTunnel.goldRing(s.seed, s.nextGoldRing);
               if (ring != null && WarpTunnel.touches(ring, offX, offY)) {
                  s.stamina.collectRing();
                  statBoost(player);
               }

               s.nextGoldRing++;
            }

            // Stops once an exit is chosen or at the first wormhole still ahead. A wormhole is
            // taken when touched, when uncharted, or from the drag target onward after stamina
            // runs out.
            while (s.returnAt < 0) {
               WarpTunnel.Wormhole w = s.layout.wormhole(s.nextWormhole);
               if (w.distance() > progress) {
                  break;
               }

               boolean dragged = s.dragTarget >= 0 && w.index() >= s.dragTarget;
               if (dragged || s.layout.isUncharted(w.index()) || WarpTunnel.touches(w, offX, offY)) {
                  travelWithFlash(player, s, w);
               }

               s.nextWormhole++;
            }

            s.progress = progress;
            // Passengers get the driver's accepted progress and offset so their view follows
            // along.
            if (!s.passengers.isEmpty()) {
               RideFollowPayload follow = new RideFollowPayload(progress, offX, offY);

               for (ServerPlayer p : passengersOf(player)) {
                  PacketDistributor.sendToPlayer(p, follow);
               }
            }
         }
      }
   }

   private static void travelWithFlash(ServerPlayer player, UltraWarpRide.Session s, WarpTunnel.Wormhole wormhole) {
      // Only the first qualifying wormhole counts. On fixed layouts only indices inside the
      // waystone list or uncharted ones qualify.
      if (s.returnAt < 0) {
         boolean uncharted = s.layout.isUncharted(wormhole.index());
         if (!s.layout.isFixed() || uncharted || wormhole.index() < s.waystones.size()) {
            s.returnAt = s.ticks + CLOSE_TICKS;
            flash(player, CLOSE_TICKS);
            s.through = wormhole;
            WormholesAdvancements.wormholeEntered(player, wormhole.rings());

            for (ServerPlayer p : passengersOf(player)) {
               WormholesAdvancements.wormholeEntered(p, wormhole.rings());
            }

            // The destination depends on the case: uncharted uses the seed and distance, fixed
            // layouts use the waystone at that index, an order plans toward its world, and
            // everything else plans from the wormhole.
            if (uncharted) {
               s.destination = WormholeDestinations.planUncharted(
                  player.server, player.getExistingDataOrNull(Wormholes.RETURN_POINT), s.warpDistance, s.seed
               );
            } else if (s.layout.isFixed()) {
               s.waystoneDestination = s.waystones.get(wormhole.index());
            } else if (s.order != null) {
               s.destination = WormholeDestinations.orderPlan(
                  player, s.order, player.getExistingDataOrNull(Wormholes.RETURN_POINT), WarpTunnel.lightYears(s.warpDistance)
               );
            } else {
               s.destination = WormholeDestinations.plan(
                  player, wormhole, s.seed, s.warpDistance, player.getExistingDataOrNull(Wormholes.RETURN_POINT)
               );
               if (wormhole.type() == WormholeType.PURPLE) {
                  // Purple wormholes try to find a structure, with a seed mixed per wormhole
                  // index; if one is found, the planned destination is dropped so tick routes to
                  // arriveNearStructure.
                  s.structureDestination = StructureWormholes.find(
                     player.server, wormhole.rings(), s.destination.x(), s.destination.z(), s.seed ^ wormhole.index() * 7146057691288625177L
                  );
                  if (s.structureDestination != null) {
                     s.destination = null;
                  }
               }
            }

            if (s.destination != null) {
               // A flat landing search starts for planned destinations; tick steps it and waits
               // until it is done.
               s.search = FlatLandingSearch.start(player.server, s.destination);
            }
         }
      }
   }

   /**
    * Zone levels use the zone's nearest point. Elsewhere a finished search result is used, or else
    * the plan is resolved directly.
    */
   private static WormholeDestinations.Arrival landingFor(ServerPlayer player, WormholeDestinations.Plan plan, @Nullable FlatLandingSearch search) {
      ServerLevel level = player.server.getLevel(plan.dimension());
      Zone zone = UltraZones.of(level);
      if (zone != null) {
         return WormholeDestinations.zoneArrival(level, zone.near(plan.x(), plan.z()), plan);
      } else {
         return search != null && search.result() != null
            ? WormholeDestinations.arrival(level, search.result(), plan)
            : WormholeDestinations.resolve(player.server, plan);
      }
   }

   public static void onEntityLoad(Entity entity) {
      // Only entities tagged as ride mounts are collected.
      if (entity instanceof PokemonEntity pokemon && pokemon.getTags().contains("hyperspace_wormholes.ride_mount")) {
         LOADED_TEMPORARY.add(pokemon);
      }
   }

   /**
    * Discards each collected tagged mount that no session owns, or that sits outside the warp,
    * after unseating its riders. The list is cleared each tick, so an entity is checked only in
    * the tick after it loads.
    */
   private static void dropLeftoverMounts() {
      if (!LOADED_TEMPORARY.isEmpty()) {
         for (PokemonEntity entity : List.copyOf(LOADED_TEMPORARY)) {
            if (!entity.isRemoved()) {
               UUID id = entity.getPokemon().getUuid();
               boolean live = SESSIONS.values().stream().anyMatch(s -> s.mount != null && s.mount.getUuid().equals(id));
               if (!live || entity.level().dimension() != Wormholes.ULTRA_WARP) {
                  for (Entity rider : List.copyOf(entity.getPassengers())) {
                     if (rider instanceof ServerPlayer p) {
                        Mounts.dismount(p);
                     } else {
                        rider.stopRiding();
                     }
                  }

                  entity.discard();
               }
            }
         }

         LOADED_TEMPORARY.clear();
      }
   }

   public static void tick(MinecraftServer server) {
      // Leftover mounts are dropped first, then due entries start, so a new ride's mount is not
      // caught as a leftover in the same tick.
      dropLeftoverMounts();
      startEntries(server);
      // Sessions that finish are only collected during the loop; end and the arrive methods remove
      // sessions, which would break the iterator.
      List<ServerPlayer> returning = new ArrayList<>();
      Map<ServerPlayer, UltraWarpRide.Session> arriving = new HashMap<>();
      Iterator<Map.Entry<UUID, UltraWarpRide.Session>> it = SESSIONS.entrySet().iterator();

      while (it.hasNext()) {
         Map.Entry<UUID, UltraWarpRide.Session> entry = it.next();
         ServerPlayer player = server.getPlayerList().getPlayer(entry.getKey());
         UltraWarpRide.Session s = entry.getValue();
         if (player != null && UltraWarpRules.inWarp(player)) {
            // Passengers who went offline, died or left the warp are removed from the session and
            // their link is cleared.
            s.passengers.removeIf(id -> {
               ServerPlayer p = server.getPlayerList().getPlayer(id);
               boolean gone = p == null || !p.isAlive() || !UltraWarpRules.inWarp(p);
               if (gone) {
                  PASSENGER_OF.remove(id);
               }

               return gone;
            });
            s.ticks++;
            if (s.clockFrom < 0 && s.ticks >= CLOCK_WAIT_TICKS) {
               s.clockFrom = s.ticks;
            }

            // Stamina drains only after 141 clock ticks. Example: clockFrom 50 and ticks 300 gives
            // flown 250, so stamina ticks with 109.
            int flown = s.clockFrom < 0 ? 0 : s.ticks - s.clockFrom;
            if (flown > 141) {
               s.stamina.tick(flown - 141);
            }

            if (s.stamina.exhausted() && s.dragTarget < 0 && s.returnAt < 0) {
               // Exhaustion drags the ride into the next wormhole ahead; an infinite distance
               // means none is left, so the ride flashes and returns home.
               s.dragTarget = s.layout.firstWormholeAfter(s.progress);
               if (Double.isInfinite(s.layout.wormhole(s.dragTarget).distance())) {
                  s.returnAt = s.ticks + FLASH_TICKS;
                  flash(player, FLASH_TICKS);
               }
            }

            keepMounted(player, s);
            // The search is stepped every tick, even before an exit is chosen, and the arrival
            // waits until it reports done.
            boolean landingReady = s.search == null || s.search.step();
            if (s.returnAt >= 0 && s.ticks >= s.returnAt && landingReady) {
               // With no destination of any kind, for example after exhaustion with nothing ahead,
               // the driver goes back to the return point.
               if (s.destination == null && s.waystoneDestination == null && s.structureDestination == null) {
                  returning.add(player);
               } else {
                  arriving.put(player, s);
               }
            }
         } else {
            // A driver who is offline or out of the warp loses the session, and the slot and
            // passengers are freed.
            it.remove();
            free(s);
            if (player != null) {
               PacketDistributor.sendToPlayer(player, RideEndPayload.INSTANCE);
            }
         }
      }

      returning.forEach(UltraWarpRide::end);
      arriving.forEach((player, s) -> {
         if (s.structureDestination != null) {
            arriveNearStructure(player, s);
         } else if (s.waystoneDestination != null) {
            arriveAtWaystone(player, s.waystoneDestination);
         } else {
            arriveThroughWormhole(player, s);
         }
      });
      ServerLevel warp = server.getLevel(Wormholes.ULTRA_WARP);
      if (warp != null) {
         if (server.getTickCount() % 10 == 0) {
            removeStrays(server, warp);
         }

         // Copied to an array because end teleports players out of the warp while the loop runs.
         for (ServerPlayer player : warp.players().toArray(ServerPlayer[]::new)) {
            // Counts consecutive ticks a player without a ride spends in the warp; start clears
            // this count.
            if (!isRiding(player) && STRAY_TICKS.merge(player.getUUID(), 1, Integer::sum) >= STRAY_GRACE_TICKS) {
               STRAY_TICKS.remove(player.getUUID());
               end(player);
            }
         }
      }
   }

   /**
    * While seated, re-seats passengers every 10 ticks and resends the passenger packet every 20.
    * If the driver is not seated, every 10 ticks it either moves the mount back to the anchor and
    * re-seats them, or puts the mount away and spawns it again there.
    */
   private static void keepMounted(ServerPlayer player, UltraWarpRide.Session s) {
      if (s.mount != null) {
         PokemonEntity entity = player.getVehicle() instanceof PokemonEntity ridden && !ridden.isRemoved() && ridden.getPokemon().getUuid().equals(s.mount.getUuid())
            ? ridden
            : s.mount.getEntity();
         boolean seated = entity != null && !entity.isRemoved() && entity.level() == player.level() && player.getVehicle() == entity && entity.hasPassenger(player);
         if (seated) {
            List<ServerPlayer> passengers = passengersOf(player);
            if (s.ticks % 10 == 0) {
               Mounts.seatPassengers(passengers, entity);
            }

            if (s.ticks % 20 == 0) {
               ClientboundSetPassengersPacket packet = new ClientboundSetPassengersPacket(entity);
               player.connection.send(packet);

               for (ServerPlayer p : passengers) {
                  p.connection.send(packet);
               }
            }
         } else if (s.ticks % 10 == 0) {
            ServerLevel warp = player.serverLevel();
            if (entity != null && !entity.isRemoved() && entity.level() == warp) {
               entity.setPos(s.anchor);
               entity.setDeltaMovement(Vec3.ZERO);
               Mounts.seat(player, entity);
            } else {
               if (player.getVehicle() != null) {
                  Mounts.dismount(player);
               }

               Mounts.putAway(s.mount, player);
               Mounts.mount(player, s.mount, warp, s.anchor, 0.0F);
            }
         }
      }
   }

   public static void onDisconnect(ServerPlayer player) {
      // Frees the slot and passenger links; only a temporary mount is put away here.
      UltraWarpRide.Session s = SESSIONS.remove(player.getUUID());
      if (s != null) {
         free(s);
      }

      if (s != null && Mounts.isTemporary(s.mount)) {
         if (player.getVehicle() != null) {
            Mounts.dismount(player);
         }

         Mounts.putAway(s.mount, player);
      }

      // A disconnecting passenger is unlinked, and every per-player record and any queued entry
      // are dropped; the other whitened players get their effects ended.
      leaveDriver(player);
      STRAY_TICKS.remove(player.getUUID());
      COOLDOWN_UNTIL.remove(player.getUUID());
      ENTERED.remove(player.getUUID());
      UltraWarpRide.Entry entry = ENTRIES.remove(player.getUUID());
      if (entry != null) {
         clearWhite(player.server, entry, player);
      }
   }

   /**
    * Releases the slot and unlinks the passengers without touching the players themselves.
    */
   private static void free(UltraWarpRide.Session s) {
      USED_SLOTS.clear(s.slot);
      s.passengers.forEach(PASSENGER_OF::remove);
   }

   /**
    * Unlinks a passenger from their driver's session and reports whether they were one.
    */
   private static boolean leaveDriver(ServerPlayer player) {
      UUID driver = PASSENGER_OF.remove(player.getUUID());
      UltraWarpRide.Session driving = driver != null ? SESSIONS.get(driver) : null;
      if (driving != null) {
         driving.passengers.remove(player.getUUID());
      }

      return driver != null;
   }

   /**
    * at is the server tick count at which startEntries may start the ride; whitened lists who got
    * the entry effects.
    */
   private static record Entry(Vec3 returnPos, float returnYaw, @Nullable WormholeOrder order, boolean commanded, ResourceKey<Level> from, List<UUID> whitened, int at) {
   }

   /**
    * ticks counts server ticks in the warp. progress is the furthest distance accepted, and
    * nextWormhole and nextGoldRing index the next items to check. dragTarget, returnAt and
    * clockFrom are -1 until set. Once a wormhole is taken, through holds it and at most one kind
    * of destination is left set.
    */
   private static final class Session {
      final long seed;
      final int slot;
      final Vec3 anchor;
      final TunnelLayout layout;
      final List<WaystoneLinks.Target> waystones;
      @Nullable
      final WormholeOrder order;
      final List<UUID> passengers = new ArrayList<>();
      final Stamina stamina = new Stamina();
      @Nullable
      Pokemon mount;
      int ticks;
      double progress;
      int nextWormhole;
      int nextGoldRing;
      double warpDistance;
      int dragTarget = -1;
      int returnAt = -1;
      int clockFrom = -1;
      WarpTunnel.@Nullable Wormhole through;
      WormholeDestinations.@Nullable Plan destination;
      WaystoneLinks.@Nullable Target waystoneDestination;
      StructureWormholes.@Nullable Target structureDestination;
      @Nullable
      FlatLandingSearch search;

      Session(
         long seed,
         int slot,
         Vec3 anchor,
         @Nullable Pokemon mount,
         TunnelLayout layout,
         List<WaystoneLinks.Target> waystones,
         @Nullable WormholeOrder order
      ) {
         this.seed = seed;
         this.slot = slot;
         this.anchor = anchor;
         this.mount = mount;
         this.layout = layout;
         this.waystones = waystones;
         this.order = order;
      }
   }
}
