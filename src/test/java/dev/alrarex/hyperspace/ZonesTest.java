/*
 * Tests hyperspace zones, the numbered islands built in the hyperspace dimension. The first test
 * makes a portal through TripsTest and checks the island's copied ground, its bounds, height,
 * types and saved entry. It then releases the island and sees the blocks and the zone gone, and
 * TripsTest.home runs in finally whatever fails. The second test writes small files named like
 * region files and runs the private wipe, checking that one row of them is deleted and the rest
 * kept.
 */
package dev.alrarex.hyperspace;

import static org.junit.jupiter.api.Assertions.*;

import host.Game;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.storage.LevelResource;
import org.junit.jupiter.api.Test;

class ZonesTest {
    @Test
    void anIslandCopiesTheGroundAroundThePortalUntilReleased() {
        try {
            Portals.Entry e = TripsTest.portal(4400, 3000, 60);
            // The zone's slot is its island id minus Zones.BASE; centre and the saved zones map
            // are keyed by slot, not by island id.
            int slot = e.island - Zones.BASE;
            ServerLevel hyperspace = TripsTest.hyperspace();
            BlockPos centre = Zones.centre(slot);
            // The portal's block column sits at the slot's centre: grass on top, rock below, a rounded underside.
            assertTrue(hyperspace.getBlockState(centre.atY(100)).is(Blocks.GRASS_BLOCK));
            assertTrue(hyperspace.getBlockState(centre.atY(90)).is(Blocks.STONE));
            assertTrue(hyperspace.getBlockState(centre.atY(70)).isAir());
            // The y offset 100 - 64 lifts the centre's height to the grass layer at 100; grass 19
            // blocks east but air 21 blocks east puts the island's edge between them at that z.
            assertTrue(hyperspace.getBlockState(centre.offset(19, 100 - 64, -3)).is(Blocks.GRASS_BLOCK));
            assertTrue(hyperspace.getBlockState(centre.offset(21, 100 - 64, -3)).isAir());
            // islandAt maps any position inside the slot's area back to the island id, here one
            // 100 blocks off the centre in both x and z.
            assertEquals(e.island, Zones.islandAt(centre.offset(100, 0, 100)));
            // middle gives the spot just above the island's top; its y less one is the grass layer
            // at 100.
            assertEquals(100, Zones.middle(e.island).getY() - 1);
            assertEquals(List.of("normal", "grass"), Zones.get(e.island).types);
            // Zones are kept in the saved data, under their slot.
            assertTrue(WorldData.get(Game.GAME.server).zones.containsKey(slot));
            // Releasing removes the zone's registration and clears its blocks, so the grass at the
            // centre becomes air.
            Zones.release(hyperspace, e.island);
            assertFalse(Zones.isZone(e.island));
            assertTrue(hyperspace.getBlockState(centre.atY(100)).isAir());
        } finally {
            TripsTest.home();
        }
    }

    @Test
    void startingWipesTheRegionFilesOfTheZoneRowOnly() throws Exception {
        MinecraftServer server = Game.GAME.server;
        // The dimension's files sit under the world root at
        // dimensions/hyperspace_wormholes/hyperspace, holding the region, entities and poi
        // folders.
        Path dimension = server.getWorldPath(LevelResource.ROOT).resolve("dimensions/hyperspace_wormholes/hyperspace");
        // The first three files are in region rows 38 and 39 across all three folders. The rest
        // must survive: rows 37 and 40, a .mcc file in row 38, and a file not named as a region at
        // all.
        List<String> files = List.of("region/r.0.38.mca", "entities/r.-3.39.mca", "poi/r.5.39.mca",
                "region/r.0.37.mca", "region/r.0.40.mca", "region/r.0.38.mcc", "poi/notes.txt");
        for (String file : files) {
            Files.createDirectories(dimension.resolve(file).getParent());
            Files.writeString(dimension.resolve(file), "x");
        }
        // What the ServerAboutToStartEvent listener runs.
        Method wipe = Zones.class.getDeclaredMethod("wipe", MinecraftServer.class);
        wipe.setAccessible(true);
        wipe.invoke(null, server);
        // The expected list follows the order of files: the first three deleted, the other four
        // kept.
        assertEquals(List.of(false, false, false, true, true, true, true),
                files.stream().map(file -> Files.exists(dimension.resolve(file))).toList());
    }
}
