/*
 * Runs a portal rift and a distortion rift through their timers. The portal opens after
 * Rift.OPENING ticks, and after end() both close. The portal is removed within Rift.CLOSING ticks,
 * while the distortion, still holding its label, lasts until Rift.FADE.
 */
package dev.alrarex.hyperspace;

import static org.junit.jupiter.api.Assertions.*;

import host.Game;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.phys.Vec3;
import org.junit.jupiter.api.Test;

class RiftTest {
    @Test
    void aPortalOpensThenClosesAndADistortionFadesBeforeGoing() {
        ServerLevel overworld = Game.GAME.server.overworld();
        Rift portal = Rift.portal(overworld, new Vec3(-9000, 100, -9000), new Vec3(1, 0, 0), false);
        Rift anchor = Rift.distortion(overworld, new Vec3(-9010, 100, -9000), new Vec3(0, 0, -1), overworld.getGameTime(),
                Component.literal("3 stars"));
        try {
            // A +x normal gives a yaw of -90 degrees, and the rift sits Rift.HEIGHT above the
            // given point.
            assertEquals(-90f, portal.getYRot());
            assertEquals(new Vec3(-9000, 100 + Rift.HEIGHT, -9000), portal.position());
            assertFalse(portal.open());
            Game.GAME.tick(Rift.OPENING);
            assertTrue(portal.open());
            portal.end();
            anchor.end();
            assertFalse(portal.open());
            // Three ticks beyond CLOSING give slack for removal; the later FADE - CLOSING ticks
            // bring the total since end() to FADE + 3, past the distortion's fade.
            Game.GAME.tick(Rift.CLOSING + 3);
            assertTrue(portal.isRemoved());
            assertFalse(anchor.isRemoved());
            assertEquals("3 stars", anchor.label().getString());
            Game.GAME.tick(Rift.FADE - Rift.CLOSING);
            assertTrue(anchor.isRemoved());
        } finally {
            portal.discard();
            anchor.discard();
        }
    }
}
