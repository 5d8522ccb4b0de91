/*
 * Checks that a player who joins while standing in the Ultra Warp is moved to the HomePoint saved
 * in RETURN_POINT, with its x, z and yaw, and that the point is then removed. A second
 * ServerPlayer with a random UUID is placed through the player list as a login would place it. It
 * is removed in finally so it does not stay on the server.
 */
package dev.alrarex.wormholes.ride;

import static dev.alrarex.wormholes.ride.UltraWarpRideTest.SERVER;
import static dev.alrarex.wormholes.ride.UltraWarpRideTest.tick;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.mojang.authlib.GameProfile;
import dev.alrarex.wormholes.Wormholes;
import java.util.UUID;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import org.junit.jupiter.api.Test;

class UltraDimensionsTest {
    @Test
    void aPlayerWhoLogsInInsideAnUltraWorldIsSentToTheirReturnPoint() {
        ServerLevel warp = SERVER.getLevel(Wormholes.ULTRA_WARP);
        ServerPlayer visitor = new ServerPlayer(SERVER, warp, new GameProfile(UUID.randomUUID(), "Visitor"));
        visitor.moveTo(30000, 100, 8);
        // The saved point: Overworld at (97000.5, 70, 0.5), yaw 90.
        visitor.setData(Wormholes.RETURN_POINT, new HomePoint(Level.OVERWORLD, new Vec3(97000.5, 70, 0.5), 90));
        SERVER.getPlayerList().placeNewPlayer(visitor);
        try {
            // The visitor is still in the warp after ten ticks and is moved on the eleventh.
            tick(10);
            assertEquals(warp, visitor.level());
            tick(1);
            assertEquals(SERVER.overworld(), visitor.level());
            assertEquals(97000.5, visitor.getX());
            assertEquals(0.5, visitor.getZ());
            assertEquals(90, visitor.getYRot());
            assertNull(visitor.getExistingDataOrNull(Wormholes.RETURN_POINT), "the return point is used up");
        } finally {
            SERVER.getPlayerList().remove(visitor);
        }
    }
}
