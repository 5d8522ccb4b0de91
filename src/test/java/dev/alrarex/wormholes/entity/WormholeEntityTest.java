/*
 * Checks two behaviours of the wormhole entity in a running server. A timed gate first enters a
 * closing state, in which it is no longer saved, and is removed some ticks later; if no one is
 * close enough to watch, close removes it at once. A save-and-load round trip keeps its rings,
 * colour, single-use flag and remaining lifetime. Both tests place gates through open, each at its
 * own x position.
 */
package dev.alrarex.wormholes.entity;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.alrarex.wormholes.Wormholes;
import dev.alrarex.wormholes.ride.WormholeType;
import host.Game;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import org.junit.jupiter.api.Test;

class WormholeEntityTest {
    /**
     * Creates a gate at height 100 and z 7000.5 and adds it to the level, so it ticks with the
     * server.
     */
    private static WormholeEntity open(ServerLevel level, double x) {
        WormholeEntity gate = Wormholes.WORMHOLE.get().create(level);
        gate.moveTo(x, 100, 7000.5, 0, 0);
        level.addFreshEntity(gate);
        return gate;
    }

    @Test
    void aGateClosesWhenItsLifetimeIsUpAndIsGoneAfterTheClosing() {
        ServerLevel level = Game.GAME.server.overworld();
        // The player stands 20 blocks south of the first gate, close enough to count as watching
        // it close.
        Game.GAME.player.teleportTo(level, 7000.5, 100, 6980.5, 0, 0);
        WormholeEntity seen = open(level, 7000.5);
        seen.setLifetime(10);
        // One tick past the lifetime of 10 is enough to start the closing.
        Game.GAME.tick(11);
        assertTrue(seen.isClosing());
        assertFalse(seen.shouldBeSaved());
        // The closing takes at most 34 more ticks before the gate is removed.
        Game.GAME.tick(34);
        assertTrue(seen.isRemoved());

        // Nobody near enough to see it close: it goes at once.
        WormholeEntity unseen = open(level, 7400.5);
        // This gate is 400 blocks along x from where the player stands.
        unseen.close();
        assertTrue(unseen.isRemoved());
    }

    @Test
    void aSavedGateKeepsItsRingsColourUseAndTheTimeItHasLeft() {
        ServerLevel level = Game.GAME.server.overworld();
        WormholeEntity gate = open(level, 7800.5);
        gate.setRings(3);
        gate.setWormholeType(WormholeType.GOLD);
        gate.setSingleUse(true);
        gate.setLifetime(200);
        Game.GAME.tick(50);
        CompoundTag saved = gate.saveWithoutId(new CompoundTag());
        // Discarding first leaves the loaded copy as the only gate; the copy is only loaded from
        // the tag and never added to the level.
        gate.discard();

        WormholeEntity loaded = Wormholes.WORMHOLE.get().create(level);
        loaded.load(saved);
        assertEquals(3, loaded.getRings());
        assertEquals(WormholeType.GOLD, loaded.getWormholeType());
        // After 50 of 200 ticks, 150 should remain; the delta of 1 allows a one-tick difference in
        // when counting starts.
        assertEquals(150, loaded.getLifetime(), 1);
        // Read from the raw tag, so this checks the key the save writes rather than a getter.
        assertTrue(saved.getBoolean("SingleUse"));
    }
}
