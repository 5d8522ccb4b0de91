/*
 * Checks the life of the distortions kept in the server's distortion list. A distortion whose rift
 * entity is lost gets a new rift while it lasts, fades once its end time nears, and leaves the
 * list with its rift removed. The spawner places new distortions around a player against walls on
 * generated terrain. at() finds a distortion by its block x and z in that list and returns null
 * once it is gone.
 */
package dev.alrarex.hyperspace;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import host.Game;
import java.util.List;
import java.util.UUID;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;
import org.junit.jupiter.api.Test;

class DistortionsTest {
    private static final ServerLevel OVERWORLD = Game.GAME.server.overworld();

    /**
     * Matches on exact block x and z, so the caller must know where the distortion was placed.
     */
    private static Distortions.Distortion at(int x, int z) {
        return Distortions.all(Game.GAME.server).stream().filter(d -> d.x == x && d.z == z).findFirst().orElse(null);
    }

    @Test
    void aWatchedDistortionIsReshownThenFadesAndGoesAtItsEnd() {
        HyperspaceCommandTest.wall(-62000, 80, -62000);
        HyperspaceCommandTest.stand(-62000, 80, -62000);
        // A distortion made at the player sits two blocks along z, which is why the test looks it
        // up at -61998.
        Game.type("/hyperspace createDistortion star=1 type=ice");
        Distortions.Distortion made = at(-62000, -61998);
        UUID first = made.rift;
        // Discarding the rift entity, then waiting 100 ticks, must leave the distortion holding a
        // rift with a new id.
        OVERWORLD.getEntity(first).discard();
        Game.GAME.tick(100);
        assertNotEquals(first, made.rift);
        Rift rift = (Rift) OVERWORLD.getEntity(made.rift);
        // An end of zero means the rift has no closing time while its distortion is still live.
        assertEquals(0, rift.ends());

        // Moving the end 60 ticks ahead puts the distortion in its fading window. Two ticks later
        // it is marked fading and its rift gets a closing time.
        made.ends = OVERWORLD.getGameTime() + 60;
        Game.GAME.tick(2);
        assertTrue(made.fading);
        assertNotEquals(0, rift.ends());
        // Sixty more ticks pass the end, so the distortion leaves the list and its rift is
        // removed.
        Game.GAME.tick(60);
        assertNull(at(-62000, -61998));
        assertTrue(rift.isRemoved());
        // A label left in the world by an older version is dropped as it loads.
        Rift label = Rift.TYPE.get().create(OVERWORLD);
        label.addTag("hyperspace_wormholes_distortion");
        assertFalse(OVERWORLD.addFreshEntity(label));
    }

    @Test
    void distortionsAppearAtWallsAroundAPlayer() {
        // Flat ground at y 70 with 4 high walls every 12 blocks both ways, reaching past where
        // distortions are looked for (64 to 160 blocks out, sampled 24 blocks around).
        int cx = -61000, cz = -61000, reach = 190;
        for (int x = cx - reach; x <= cx + reach; x++) {
            for (int z = cz - reach; z <= cz + reach; z++) {
                OVERWORLD.setBlock(new BlockPos(x, 69, z), Blocks.STONE.defaultBlockState(), 3);
                // floorMod keeps the 12-block wall grid even across the negative coordinates used
                // here.
                if (Math.floorMod(x, 12) == 0 || Math.floorMod(z, 12) == 0) {
                    for (int y = 70; y < 74; y++) OVERWORLD.setBlock(new BlockPos(x, y, z), Blocks.STONE.defaultBlockState(), 3);
                }
            }
        }
        // Six blocks in from the walls puts the player mid-cell between them.
        HyperspaceCommandTest.stand(cx + 6, 70, cz + 6);
        Vec3 me = Game.GAME.player.position();
        Game.GAME.tick(60);
        HyperspaceCommandTest.stand(0, 64, 0);
        // Counts only distortions within 300 blocks of the centre, so any made elsewhere by other
        // tests are left out.
        List<Distortions.Distortion> near = Distortions.all(Game.GAME.server).stream().filter(d -> Math.hypot(d.x - cx, d.z - cz) < 300).toList();
        // On this square of the 256-block checkerboard a player wants (2 + 1) / 2 = 1.
        assertEquals(1, near.size());
        Distortions.Distortion found = near.getFirst();
        // Measured from the block centre. The bounds are looser than the 64 to 160 search ring to
        // allow for the sampling spread.
        double away = Math.hypot(found.x + 0.5 - me.x, found.z + 0.5 - me.z);
        assertTrue(away > 45 && away < 180, "at " + away);
        assertEquals(70, found.y);
        assertTrue(found.stars >= 1 && found.stars <= 5);
        assertFalse(found.types.isEmpty());
        // The wall is right behind the spot.
        BlockPos behind = new BlockPos(found.x, found.y, found.z).relative(found.facing.getOpposite());
        assertTrue(OVERWORLD.getBlockState(behind).is(Blocks.STONE));
        // The lifetime is 72000 ticks, which is 60 minutes at 1200 ticks a minute.
        assertEquals(60 * 1200L, found.ends - found.born);
        Distortions.clear(OVERWORLD, new Vec3(cx, 70, cz), 300);
    }
}
