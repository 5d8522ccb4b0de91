/*
 * Visits the Ultra zone worlds through the live server. A player who strays off a zone's walkable
 * area or above its ceiling is returned to its arrival, and a wormhole made in the Overworld
 * carries the player to the zone's arrival, with the surroundings generated and a way back open.
 * ride() makes and enters such a wormhole; near() finds wormholes within 24 blocks, both to pick
 * the new gate and to discard gates at the far end. home() sends the player back to the Overworld
 * after each test.
 */
package dev.alrarex.wormholes.world;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cobblemon.mod.common.entity.npc.NPCEntity;
import com.cobblemon.mod.common.entity.pokemon.PokemonEntity;
import dev.alrarex.wormholes.Wormholes;
import dev.alrarex.wormholes.entity.WormholeEntity;
import dev.alrarex.wormholes.ride.UltraZones;
import host.Game;
import java.util.List;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.FluidTags;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class ZoneTest {
    static final MinecraftServer SERVER = Game.GAME.server;
    static final ServerPlayer PLAYER = Game.GAME.player;
    /**
     * Only the worlds in this list get the platform and boundary checks.
     */
    static final List<ResourceKey<Level>> ZONES = List.of(Wormholes.WILDS_CLIFF, Wormholes.WILDS_CRAG, Wormholes.WILDS_CAVE,
            Wormholes.WILDS_WATER, Wormholes.ULTRA_JUNGLE, Wormholes.ULTRA_DEEP_SEA, Wormholes.ULTRA_CRATER, Wormholes.ULTRA_PLANT,
            Wormholes.ULTRA_DESERT, Wormholes.ULTRA_MEGALOPOLIS, Wormholes.ULTRA_RUIN, Wormholes.ULTRA_FOREST);

    static void tick(int ticks) {
        // The always-true supplier tells each tick it has time to spare.
        for (int i = 0; i < ticks; i++) SERVER.tickServer(() -> true);
    }

    @AfterEach
    void home() {
        PLAYER.teleportTo(SERVER.overworld(), 0.5, 70, 0.5, 0, 0);
        tick(1);
    }

    @Test
    void aPlayerLeavingAnyZoneIsPutBackOnItsPlatform() {
        for (ResourceKey<Level> dimension : ZONES) {
            ServerLevel level = SERVER.getLevel(dimension);
            Zone zone = UltraZones.of(level);
            var arrival = zone.arrival();
            assertEquals(Blocks.STONE, level.getBlockState(arrival.below()).getBlock(), dimension.toString());
            PLAYER.teleportTo(level, arrival.getX() + 0.5, arrival.getY(), arrival.getZ() + 0.5, 0, 0);
            // One tick at the arrival makes it the last place the player stood inside, which the
            // returns below go back to.
            tick(1);
            // Off the walkable columns, and then over the ceiling: back where they last stood inside.
            PLAYER.teleportTo(level, arrival.getX() + 30.5, arrival.getY(), arrival.getZ() + 0.5, 0, 0);
            // Thirty blocks along x is off the walkable columns; forty ticks are allowed for that
            // return, while the ceiling case below expects its return within one.
            tick(40);
            assertEquals(Vec3.atBottomCenterOf(arrival), PLAYER.position(), dimension.toString());
            PLAYER.teleportTo(level, arrival.getX() + 0.5, zone.ceiling() + 1, arrival.getZ() + 0.5, 0, 0);
            tick(1);
            // Crossing the ceiling keeps the player in the same world rather than sending them
            // elsewhere.
            assertEquals(level, PLAYER.level());
            assertEquals(Vec3.atBottomCenterOf(arrival), PLAYER.position(), dimension.toString());
        }
    }

    @Test
    void aWormholeToUltraCraterLandsOnTheNearestCopysGeneratedPlatformAmongItsFormationsWithAWayBack() {
        ServerLevel crater = SERVER.getLevel(Wormholes.ULTRA_CRATER);
        // The zone repeats every 10000 blocks: the copy nearest the player's x and z.
        BlockPos arrival = UltraZones.of(crater).near(20000.5, 69988.5).arrival();
        assertEquals(new BlockPos(20130, 64, 70113), arrival);
        ride("ultra_crater", 20000.5, 69988.5);

        assertEquals(crater, PLAYER.level());
        assertEquals(Vec3.atBottomCenterOf(arrival), PLAYER.position());
        // The chunks around were generated as the player came: the zone's platform (a piece of the structure its set
        // starts in this copy's chunk) on the crater's coarse dirt, with the dirt its formations lay over that ground.
        assertEquals(Blocks.STONE, crater.getBlockState(arrival.below()).getBlock());
        // Eight blocks down is the crater's coarse dirt, under the platform's stone.
        assertEquals(Blocks.COARSE_DIRT, crater.getBlockState(arrival.offset(0, -8, 0)).getBlock());
        boolean dirt = false;
        // Scans a 65 by 3 by 65 box reaching two blocks below the arrival for any dirt the
        // formations laid.
        for (BlockPos pos : BlockPos.betweenClosed(arrival.offset(-32, -2, -32), arrival.offset(32, 0, 32))) dirt |= crater.getBlockState(pos).is(Blocks.DIRT);
        assertTrue(dirt);
        // The first NPC within eight blocks of the arrival is taken as the zone's trainer.
        NPCEntity trainer = crater.getEntitiesOfClass(NPCEntity.class, new AABB(arrival).inflate(8)).getFirst();
        assertFalse(crater.getBlockState(trainer.blockPosition().below()).isAir(), "the zone's trainer stands on the ground");
        List<WormholeEntity> back = near(crater, PLAYER.position());
        assertFalse(back.isEmpty(), "a way back opens behind the arrival");
        back.forEach(WormholeEntity::discard);
    }

    @Test
    void aWormholeToTheDeepSeaLandsOnItsSeabedUnderWaterWithItsUltraBeast() {
        ServerLevel sea = SERVER.getLevel(Wormholes.ULTRA_DEEP_SEA);
        ride("ultra_deep_sea", 300.5, 300.5);

        assertEquals(sea, PLAYER.level());
        assertEquals(Vec3.atBottomCenterOf(UltraZones.of(sea).arrival()), PLAYER.position());
        assertEquals(Blocks.STONE, sea.getBlockState(PLAYER.blockPosition().below()).getBlock());
        // The arrival block itself holds water: the player lands on the seabed, not on a dry
        // platform.
        assertTrue(sea.getFluidState(PLAYER.blockPosition()).is(FluidTags.WATER));
        // Its Ultra Beast comes out of a portal ahead of the arrival and settles in the water.
        tick(120);
        // getFirst() fails the test if no Pokémon is within 16 blocks after the 120 ticks.
        PokemonEntity beast = sea.getEntitiesOfClass(PokemonEntity.class, new AABB(PLAYER.blockPosition()).inflate(16)).getFirst();
        assertTrue(sea.getFluidState(beast.blockPosition()).is(FluidTags.WATER));
        near(sea, PLAYER.position()).forEach(WormholeEntity::discard);
        beast.discard();
    }

    @Test
    void theWildsCragsGeneratedChunksHoldTheRocksItsBiomePlaces() {
        ServerLevel crag = SERVER.getLevel(Wormholes.WILDS_CRAG);
        // A chunk away from the zone, generated on its first read: each rock's placeholder lies in the pit it digs.
        boolean rock = false;
        // Reading block states loads the chunk, generating it on first read; any andesite in the
        // 16 by 8 by 16 box counts as a rock.
        for (BlockPos pos : BlockPos.betweenClosed(4600, 56, 600, 4615, 63, 615)) rock |= crag.getBlockState(pos).is(Blocks.ANDESITE);
        assertTrue(rock);
    }

    /** A wormhole to the world made where the player stands in the Overworld, and walked into. */
    static void ride(String world, double x, double z) {
        PLAYER.teleportTo(SERVER.overworld(), x, 70, z, 0, 0);
        // Runs as the player, so the gate opens where the player stands; performPrefixedCommand
        // accepts the leading slash.
        SERVER.getCommands().performPrefixedCommand(new CommandSourceStack(PLAYER), "/wormhole create " + world);
        tick(1);
        WormholeEntity gate = near(SERVER.overworld(), PLAYER.position()).getFirst();
        // Moving the player onto the gate's position enters it; the twenty ticks after give the
        // ride time to finish before the caller checks where the player is.
        PLAYER.teleportTo(SERVER.overworld(), gate.getX(), gate.getY(), gate.getZ(), 0, 0);
        tick(20);
    }

    static List<WormholeEntity> near(ServerLevel level, Vec3 at) {
        // A box 48 blocks across, centred on the point.
        return level.getEntitiesOfClass(WormholeEntity.class, new AABB(at, at).inflate(24));
    }
}
