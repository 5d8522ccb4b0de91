/*
 * Tests waystone roars. Roaring on the player's own Solgaleo opens a ride whose first hole is
 * fixed on a named lodestone. Landing there puts the rider beside it, with a short blue way home.
 * The uncharted hole after it lands near the start, with no way back and no wild Pokémon.
 * namedLodestone builds the lodestone before each test. cleanUp removes it, takes the player off
 * any ride, puts mounts away, and waits 150 ticks so the landing and roar cooldowns have passed.
 */
package dev.alrarex.wormholes.ride;

import static dev.alrarex.wormholes.ride.UltraWarpRideTest.PLAYER;
import static dev.alrarex.wormholes.ride.UltraWarpRideTest.SERVER;
import static dev.alrarex.wormholes.ride.UltraWarpRideTest.fly;
import static dev.alrarex.wormholes.ride.UltraWarpRideTest.near;
import static dev.alrarex.wormholes.ride.UltraWarpRideTest.tick;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cobblemon.mod.common.entity.pokemon.PokemonEntity;
import dev.alrarex.wormholes.Wormholes;
import dev.alrarex.wormholes.client.RideClient;
import dev.alrarex.wormholes.entity.WormholeEntity;
import dev.alrarex.wormholes.lodestone.LodestoneBlockEntity;
import dev.alrarex.wormholes.network.RoarRequestPayload;
import net.minecraft.core.BlockPos;
import net.minecraft.core.component.DataComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.PacketDistributor;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class WaystoneWormholesTest {
    /**
     * The lodestone is 1000 blocks east of where roarAndEnter seats the player at x 89000.5.
     */
    private static final BlockPos LODESTONE = new BlockPos(90000, 70, 0);
    private static final ServerLevel OVERWORLD = SERVER.overworld();

    /** A lodestone named "Camp" with ground on its north side. */
    @BeforeEach
    void namedLodestone() {
        // Stone under the north neighbour gives the landing a floor there.
        OVERWORLD.setBlockAndUpdate(LODESTONE.north().below(), Blocks.STONE.defaultBlockState());
        OVERWORLD.setBlockAndUpdate(LODESTONE, Blocks.LODESTONE.defaultBlockState());
        // The vanilla lodestone gets its block entity from the mod's mixin.
        LodestoneBlockEntity lodestone = (LodestoneBlockEntity) OVERWORLD.getBlockEntity(LODESTONE);
        ItemStack named = new ItemStack(Blocks.LODESTONE.asItem());
        named.set(DataComponents.CUSTOM_NAME, Component.literal("Camp"));
        // The name is applied from an item stack, as placing a named lodestone would apply it, and
        // the ride's hole takes that name.
        lodestone.applyComponentsFromItemStack(named);
    }

    @AfterEach
    void cleanUp() {
        OVERWORLD.removeBlock(LODESTONE, false);
        if (UltraWarpRide.isRiding(PLAYER)) UltraWarpRide.unstick(PLAYER);
        LegendRoarTest.putAwayMounts();
        RideClient.reset();
        PLAYER.removeData(Wormholes.NEXT_RUN);
        // Past the landing cooldown and the roar's.
        tick(150);
        host.Game.GAME.tick(1);
    }

    /** Roars for the waystones on the player's own Solgaleo and flies into the gate it opens. */
    private static PokemonEntity roarAndEnter() {
        PokemonEntity mount = LegendRoarTest.rideOwnSolgaleo(89000.5);
        PacketDistributor.sendToServer(new RoarRequestPayload(true));
        // The gate comes on the sixteenth tick after the request, as in LegendRoarTest.
        tick(16);
        WormholeEntity gate = near(WormholeEntity.class, OVERWORLD, mount.position(), 30).getFirst();
        // The mount, not the player, is moved into the gate, and the rider goes with it.
        mount.setPos(gate.position());
        // Fourteen ticks for the gate to take them, as in enterGate.
        tick(14);
        return mount;
    }

    @Test
    void aWaystoneRoarRidesToANamedLodestone() {
        PokemonEntity mount = roarAndEnter();
        assertTrue(UltraWarpRide.isRiding(PLAYER));
        assertEquals(mount.getPokemon(), ((PokemonEntity) PLAYER.getVehicle()).getPokemon(), "their own mount carries them");
        assertEquals(RideLegend.SOLGALEO, RideClient.mount());
        // The waystones make the layout fixed, and hole 0 carries the lodestone's name.
        assertTrue(RideClient.layout().isFixed());
        assertEquals("Camp", RideClient.layout().name(0));
        fly(0, true);
        tick(40);

        assertEquals(OVERWORLD, PLAYER.level());
        // x at the lodestone's centre, z -0.5 at the middle of the block north of it, and y 70 on
        // the stone at 69.
        assertEquals(new Vec3(90000.5, 70, -0.5), PLAYER.position(), "beside the lodestone, on its north side");
        WormholeEntity wayHome = near(WormholeEntity.class, OVERWORLD, PLAYER.position(), 20).getFirst();
        assertEquals(WormholeType.BLUE, wayHome.getWormholeType());
        // A waystone landing's way home lasts 100 ticks, far shorter than the 9600 of an ordinary
        // landing.
        assertEquals(100, wayHome.getLifetime());
    }

    @Test
    void theUnchartedHolePastTheWaystonesLandsWithoutAWayBack() {
        // A 48 by 48 stone floor at y 69 around x 89000, z 0, so the uncharted landing has ground
        // near where the ride began.
        for (int x = -24; x < 24; x++) for (int z = -24; z < 24; z++)
            OVERWORLD.setBlockAndUpdate(new BlockPos(89000 + x, 69, z), Blocks.STONE.defaultBlockState());
        roarAndEnter();
        // Hole 1 follows the one waystone hole: green, uncharted, taken whether touched or not.
        assertTrue(RideClient.layout().isUncharted(1));
        // Flown past hole 1 without touching it.
        fly(1, false);
        tick(40);

        assertEquals(OVERWORLD, PLAYER.level());
        assertFalse(UltraWarpRide.isRiding(PLAYER));
        // Within 24 blocks of the start on both axes, standing on the floor at y 70.
        assertTrue(Math.abs(PLAYER.getX() - 89000) <= 24 && Math.abs(PLAYER.getZ()) <= 24 && PLAYER.getY() == 70, PLAYER.position().toString());
        assertNull(PLAYER.getExistingDataOrNull(Wormholes.RETURN_POINT));
        // Only decorative gates are near the landing; none is a way back.
        assertTrue(near(WormholeEntity.class, OVERWORLD, PLAYER.position(), 30).stream().allMatch(WormholeEntity::isDecorative));
        tick(60);
        assertTrue(near(PokemonEntity.class, OVERWORLD, PLAYER.position(), 30).isEmpty(), "nothing comes out of an uncharted hole");
    }
}
