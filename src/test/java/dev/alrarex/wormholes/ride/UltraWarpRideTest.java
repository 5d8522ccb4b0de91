/*
 * Holds the server, player and helpers that every ride test imports, and tests the Ultra Warp
 * ride. It covers entering a commanded gate, the rules gates and the warp keep, stamina drawing a
 * rider into a hole, holes to Ultra worlds, and landing with a way home. A test opens a gate with
 * enterGate, then acts as the client by sending RideStatePayload through fly, since tick runs only
 * the server. leaveTheRide unsticks the player after each test, restores the config flags, clears
 * NEXT_RUN and waits out the re-entry cooldown, so the next test's gate is not refused.
 */
package dev.alrarex.wormholes.ride;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cobblemon.mod.common.entity.pokemon.PokemonEntity;
import dev.alrarex.wormholes.WormholeConfig;
import dev.alrarex.wormholes.Wormholes;
import dev.alrarex.wormholes.client.RideClient;
import dev.alrarex.wormholes.entity.WormholeEntity;
import dev.alrarex.wormholes.network.RideStatePayload;
import host.Game;
import java.util.List;
import java.util.Random;
import net.minecraft.client.Minecraft;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.PacketDistributor;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class UltraWarpRideTest {
    /**
     * A single server and player are shared by every ride test class. Tests leave the player at
     * (0.5, 70, 0.5) in the Overworld so others can start from there.
     */
    static final MinecraftServer SERVER = Game.GAME.server;
    static final ServerPlayer PLAYER = Game.GAME.player;

    /**
     * Server ticks only. Payloads still reach the client's handlers, but the client is not ticked:
     * these tests fly the ride by hand as the client would (fly), and a ticking client would fly it too.
     */
    static void tick(int ticks) {
        // The supplier always reports time to spare, so every call runs a full tick.
        for (int i = 0; i < ticks; i++) SERVER.tickServer(() -> true);
    }

    /** Runs a command as the player, then one server tick; returns the lines they were shown. */
    static String type(String command) {
        // Marks where the message list ends, so only lines shown from this command on are
        // returned, each followed by a newline.
        int from = PLAYER.messages.size();
        SERVER.getCommands().performPrefixedCommand(new CommandSourceStack(PLAYER), command);
        tick(1);
        StringBuilder shown = new StringBuilder();
        for (var m : PLAYER.messages.subList(from, PLAYER.messages.size())) shown.append(m.text().getString()).append('\n');
        return shown.toString();
    }

    static <T extends Entity> List<T> near(Class<T> type, ServerLevel level, Vec3 at, double range) {
        // A box of zero size at the point, grown by range in every direction. That makes a cube
        // with sides of 2 × range centred on at.
        return level.getEntitiesOfClass(type, new AABB(at, at).inflate(range));
    }

    /** Stands on foot at (x, 70, -20.5) facing +Z, opens a gate with the command 12 blocks ahead, and steps into it. */
    static WormholeEntity enterGate(double x, String command) {
        ServerLevel overworld = SERVER.overworld();
        PLAYER.teleportTo(overworld, x, 70, -20.5, 0, 0);
        type(command);
        // getFirst throws NoSuchElementException if the command opened no gate within 16 blocks.
        WormholeEntity gate = near(WormholeEntity.class, overworld, PLAYER.position(), 16).getFirst();
        // The return point is 8.5 out from the gate on the rider's side: (x, 70, 0).
        PLAYER.teleportTo(overworld, gate.getX(), 70, gate.getZ() - 0.01, 0, 0);
        // Fourteen ticks let the gate take the player; the callers then find them in the warp.
        tick(14);
        return gate;
    }

    /** Stone along z = 0 from x to x + length, for landing searches. */
    static void strip(int x, int length) {
        // Covers x to x + length - 1, and z from -4 to 4, at y 69, so a landing stands at y 70.
        // Flag 3 updates neighbours and tells clients.
        for (int dx = 0; dx < length; dx++) for (int z = -4; z <= 4; z++)
            SERVER.overworld().setBlock(new BlockPos(x + dx, 69, z), Blocks.STONE.defaultBlockState(), 3);
    }

    /** Flies to hole {@code target} as the client would, steering clear of the holes before it, and through it or past it. */
    static void fly(int target, boolean through) {
        TunnelLayout layout = RideClient.layout();
        // Waits for the distance divided by 3.3, rounded up, less 38 ticks. For a hole 330 away
        // that is 100 - 38 = 62 ticks. For a near hole the count can be negative, and then the
        // loop runs no ticks.
        tick((int) Math.ceil(layout.wormhole(target).distance() / 3.3) - 38);
        // Every hole up to the target is reported at its distance. The target, when going through,
        // is reported at its own x and y. Every other hole is reported 20 blocks to the side
        // opposite its x, at y 0 (an x of 0 gives 0), so none before the target is touched.
        for (int i = 0; i <= target; i++) {
            WarpTunnel.Wormhole w = layout.wormhole(i);
            boolean in = through && i == target;
            PacketDistributor.sendToServer(new RideStatePayload(w.distance(), in ? w.x() : -Math.signum(w.x()) * 20, in ? w.y() : 0));
        }
    }

    /** The first hole whose plan stays in the Overworld, so the ride lands where the test can read it. */
    static int overworldHole(int from) {
        // Steps from from until the draw seeded by the ride's seed and the hole index is at least
        // 0.25. Draws under 0.25 are the holes leading to Ultra worlds, as the loop in
        // aHoleToAnUltraWorld shows.
        long seed = RideClient.seed();
        for (int i = from; ; i++) {
            if (new Random(seed ^ i * -7046029254386353131L ^ 0x3A1D5L).nextDouble() >= 0.25) return i;
        }
    }

    @AfterEach
    void leaveTheRide() {
        // unstick is called whether the player is riding or only standing in the warp, so neither
        // state carries into the next test.
        if (UltraWarpRide.isRiding(PLAYER) || UltraWarpRules.inWarp(PLAYER)) UltraWarpRide.unstick(PLAYER);
        RideClient.reset();
        // Some tests switch these off; true is what the other tests expect.
        WormholeConfig.get().gameWormholeColours = true;
        WormholeConfig.get().requireMount = true;
        PLAYER.removeData(Wormholes.NEXT_RUN);
        PLAYER.teleportTo(SERVER.overworld(), 0.5, 70, 0.5, 0, 0);
        // Past the 100-tick re-entry cooldown a landing starts; the last tick with the client, which must tick cleanly.
        tick(100);
        Game.GAME.tick(1);
    }

    @Test
    void aCommandedGateTakesAPlayerOnFootIntoTheWarpAndUnstuckBringsThemBack() {
        // The gate opens at (40000.5, 70, -8.5), and the player steps in on foot.
        WormholeEntity gate = enterGate(40000.5, "/wormhole create");

        assertEquals(Wormholes.ULTRA_WARP, PLAYER.level().dimension());
        assertTrue(UltraWarpRide.isRiding(PLAYER));
        PokemonEntity mount = (PokemonEntity) PLAYER.getVehicle();
        PLAYER.stopRiding();
        assertSame(mount, PLAYER.getVehicle(), "only the mod's own dismounts take a rider off");
        assertTrue(mount.getTags().contains(Mounts.TEMPORARY));
        // The return point is the gate's x at z 0, with the yaw the player had.
        assertEquals(new HomePoint(Level.OVERWORLD, new Vec3(40000.5, 70, 0), 0), PLAYER.getExistingDataOrNull(Wormholes.RETURN_POINT));
        // The run cooldown is 150 × 20 = 3000 ticks less 4, checked to within 4 ticks either way.
        assertEquals(PLAYER.serverLevel().getGameTime() + 150 * 20 - 4, PLAYER.getExistingDataOrNull(Wormholes.NEXT_RUN), 4);
        assertTrue(RideClient.isActive());
        // The client's mount kind matches the server's, and it is one of the legends.
        assertEquals(Mounts.kindOf(mount.getPokemon()), RideClient.mount());
        assertNotEquals(RideLegend.NONE, RideClient.mount());
        assertTrue(gate.isRemoved() || gate.isClosing(), "a gate outside the Ultra worlds closes once used");

        // Lines from type end in a newline, hence the trailing \n.
        assertEquals("You have been freed.\n", type("/wormhole unstuck"));
        assertEquals(Level.OVERWORLD, PLAYER.level().dimension());
        assertEquals(new Vec3(40000.5, 70, 0), PLAYER.position());
        assertFalse(UltraWarpRide.isRiding(PLAYER));
        assertTrue(mount.isRemoved());
        assertNull(PLAYER.getExistingDataOrNull(Wormholes.RETURN_POINT));
        // A second unstick has nothing to undo.
        assertEquals("You are not riding through a wormhole.\n", type("/wormhole unstuck"));
    }

    @Test
    void gatesAndTheWarpHoldRidersToTheRules() {
        ServerLevel overworld = SERVER.overworld();
        // A gate spawned directly, with no command behind it.
        WormholeEntity gate = Wormholes.WORMHOLE.get().create(overworld);
        gate.moveTo(41000.5, 70, 0.5, 0, 0);
        overworld.addFreshEntity(gate);
        PLAYER.teleportTo(overworld, 41000.5, 70, 0.5, 0, 0);
        // The player stands on foot in it with requireMount on, so ten ticks pass and nothing
        // happens.
        tick(10);
        assertEquals(overworld, PLAYER.level(), "an uncommanded gate wants an allowed mount");

        WormholeConfig.get().requireMount = false;
        // NEXT_RUN is 1500 ticks ahead. Four ticks later 1496 remain, which is 74.8 s and is shown
        // rounded up as 1m 15s.
        PLAYER.setData(Wormholes.NEXT_RUN, overworld.getGameTime() + 1500);
        int from = PLAYER.messages.size();
        tick(4);
        assertEquals(overworld, PLAYER.level());
        ServerPlayer.SentMessage told = PLAYER.messages.get(from);
        assertTrue(told.actionBar());
        assertEquals("The wormholes are quiet. Try again in 1m 15s.", told.text().getString());

        PLAYER.removeData(Wormholes.NEXT_RUN);
        tick(20);
        assertTrue(UltraWarpRide.isRiding(PLAYER), "off the run cooldown the same gate takes them");
        // The server holds the client's progress to what the ride allows so far.
        PacketDistributor.sendToServer(new RideStatePayload(RideClient.layout().wormhole(5).distance(), 0, 0));
        tick(40);
        assertTrue(UltraWarpRide.isRiding(PLAYER));
        assertTrue(UltraWarpRules.inWarp(PLAYER));

        // The player is put back in the warp by hand, off any ride. They are still there after 19
        // ticks and are sent back within two more.
        UltraWarpRide.unstick(PLAYER);
        PLAYER.teleportTo(SERVER.getLevel(Wormholes.ULTRA_WARP), 20000, 100, 8, 0, 0);
        tick(19);
        assertTrue(UltraWarpRules.inWarp(PLAYER));
        tick(2);
        assertEquals(overworld, PLAYER.level(), "anyone in the warp off a ride is sent back");
    }

    @Test
    void onceStaminaIsSpentTheRiderIsDrawnIntoTheNextHole() {
        WormholeConfig.get().gameWormholeColours = false;
        // A 3000-block strip gives the ride's landing ground at y 70.
        strip(60000, 3000);
        enterGate(60000.5, "/wormhole create");
        // Hole 0 is skipped; the target is the first Overworld hole from 1 on.
        int target = overworldHole(1);
        // Flown past the holes before the target without touching them: no hole taken.
        fly(target - 1, false);
        tick(1700);
        assertTrue(UltraWarpRide.isRiding(PLAYER), "18 drain steps of 100 ticks start after 141 flown");
        // A gold ring touched on the way gives back a section: 100 ticks more each.
        tick(500);
        // The target's distance is reported once stamina has run out. The rider ends up on the
        // strip past x 60064, back in the Overworld.
        PacketDistributor.sendToServer(new RideStatePayload(RideClient.layout().wormhole(target).distance(), 20, 20));
        tick(40);
        assertEquals(SERVER.overworld(), PLAYER.level());
        assertTrue(PLAYER.getX() > 60064, PLAYER.position().toString());
    }

    @Test
    void aHoleToAnUltraWorldTakesTheClientThereWithTheWormholeInSight() {
        WormholeConfig.get().gameWormholeColours = false;
        WormholeConfig.get().requireMount = false;
        enterGate(55000.5, "/wormhole create");
        long seed = RideClient.seed();
        int hole = 0;
        while (new Random(seed ^ hole * -7046029254386353131L ^ 0x3A1D5L).nextDouble() >= 0.25) hole++;
        fly(hole, true);
        tick(40);

        ServerLevel arrived = PLAYER.serverLevel();
        assertTrue(UltraDimensions.isUltra(arrived), arrived.dimension().toString());
        // One client tick lets the client take in the change of dimension.
        Game.GAME.tick(1);
        Minecraft client = Minecraft.getInstance();
        assertEquals(arrived.dimension(), client.level.dimension());
        assertSame(client.level, client.player.level());
        WormholeEntity wormhole = near(WormholeEntity.class, arrived, PLAYER.position(), 48).getFirst();
        // The client holds its own copy of the wormhole under the same id, a separate object from
        // the server's entity.
        assertTrue(client.level.getEntity(wormhole.getId()) instanceof WormholeEntity seen && seen != wormhole);
    }

    @Test
    void flyingThroughAHoleLandsBeyondItWithAWayHomeAndAWildPokemon() {
        WormholeConfig.get().gameWormholeColours = false;
        WormholeConfig.get().requireMount = false;
        strip(50000, 3000);
        enterGate(50000.5, "/wormhole create");
        // Through the first Overworld hole from 0, reported at the hole's own x and y.
        fly(overworldHole(0), true);
        tick(40);

        ServerLevel overworld = SERVER.overworld();
        assertEquals(overworld, PLAYER.level());
        assertFalse(UltraWarpRide.isRiding(PLAYER));
        // Landed more than 64 blocks past the start along x, within 40 of z 0, and standing on the
        // strip at y 70.
        assertTrue(PLAYER.getX() > 50000.5 + 64 && Math.abs(PLAYER.getZ()) < 40, PLAYER.position().toString());
        assertEquals(70, PLAYER.getY());
        // The return point is used up on landing; the way home carries the rider back instead.
        assertNull(PLAYER.getExistingDataOrNull(Wormholes.RETURN_POINT));
        WormholeEntity wayHome = near(WormholeEntity.class, overworld, PLAYER.position(), 20).stream()
                .filter(w -> !w.isDecorative()).findFirst().orElseThrow();
        // The way home lasts 9600 ticks.
        assertEquals(9600, wayHome.getLifetime());
        // After 80 more ticks a wild Pokémon has come out, tagged as from a wormhole and owned by
        // no one.
        tick(80);
        PokemonEntity wild = near(PokemonEntity.class, overworld, PLAYER.position(), 30).getFirst();
        assertTrue(wild.getTags().contains("hyperspace_wormholes.from_wormhole"));
        assertNull(wild.getOwnerUUID());

        // Into the way home's mouth from the front: home after the 15-tick flash.
        float yaw = wayHome.getYRot() * (float) Math.PI / 180, pitch = wayHome.getXRot() * (float) Math.PI / 180;
        // Unit vector along the gate's yaw and pitch in the game's convention: yaw 0 faces +Z, and
        // positive yaw turns toward -X.
        Vec3 facing = new Vec3(-Math.sin(yaw) * Math.cos(pitch), -Math.sin(pitch), Math.cos(yaw) * Math.cos(pitch));
        // Feet are set half the player's height below the centre, so the player's middle meets the
        // gate's centre.
        Vec3 feet = wayHome.center().subtract(0, PLAYER.getBbHeight() / 2, 0);
        // Two blocks out along the facing first, then into the centre, so the player enters from
        // the front.
        PLAYER.teleportTo(overworld, feet.x + facing.x * 2, feet.y + facing.y * 2, feet.z + facing.z * 2, 0, 0);
        tick(2);
        PLAYER.teleportTo(overworld, feet.x, feet.y, feet.z, 0, 0);
        tick(20);
        assertEquals(overworld, PLAYER.level());
        // Home is the return point set on entry, (50000.5, 70, 0).
        assertTrue(PLAYER.position().distanceTo(new Vec3(50000.5, 70, 0)) < 2, PLAYER.position().toString());
        assertTrue(wayHome.isRemoved() || wayHome.isClosing());
    }
}
