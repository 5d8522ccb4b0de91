/*
 * Checks which distortions the client's map icons learn of. Test distortions go straight into the
 * server's live list from Distortions.all. The server is ticked so an update is sent, and MapIcons
 * is read per dimension. finally takes both distortions back out whatever happens.
 */
package dev.alrarex.hyperspace;

import static org.junit.jupiter.api.Assertions.*;

import host.Game;
import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.Level;
import org.junit.jupiter.api.Test;

class MapDistortionsTest {
    @Test
    void theClientsMapIsToldOfLiveDistortionsOnly() {
        List<Distortions.Distortion> all = Distortions.all(Game.GAME.server);
        // Both end 100000 ticks from now, so neither expires during the test.
        long now = Game.GAME.server.overworld().getGameTime();
        Distortions.Distortion live = distortion(-40000, 3, now + 100000);
        Distortions.Distortion fading = distortion(-40100, 2, now + 100000);
        fading.fading = true;
        MapDistortions.Mark mark = new MapDistortions.Mark(new BlockPos(-40000, 70, -40000), 3, List.of("fire", "ice"));
        try {
            all.add(live);
            all.add(fading);
            Game.GAME.tick(20);
            // The live distortion shows as a mark with its position, stars and types; the fading
            // one at x=-40100 does not, and Hyperspace gets no marks.
            assertTrue(MapIcons.marks(Level.OVERWORLD).contains(mark));
            assertFalse(MapIcons.marks(Level.OVERWORLD).stream().anyMatch(m -> m.pos().getX() == -40100));
            assertTrue(MapIcons.marks(Hyperspace.HYPERSPACE).isEmpty());
            all.remove(live);
            // Removing the distortion drops its mark after the next update.
            Game.GAME.tick(20);
            assertFalse(MapIcons.marks(Level.OVERWORLD).contains(mark));
        } finally {
            all.remove(live);
            all.remove(fading);
        }
    }

    /**
     * Builds a distortion at y=70, z=-40000 facing north with fire and ice types; only x, stars
     * and end time vary.
     */
    static Distortions.Distortion distortion(int x, int stars, long ends) {
        Distortions.Distortion d = new Distortions.Distortion();
        d.x = x;
        d.y = 70;
        d.z = -40000;
        d.stars = stars;
        d.facing = Direction.NORTH;
        d.ends = ends;
        d.types = List.of("fire", "ice");
        return d;
    }
}
