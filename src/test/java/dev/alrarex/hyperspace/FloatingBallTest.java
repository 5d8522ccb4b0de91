/*
 * Pops floating balls near the player and reads back their drops, checking that each loot pool is
 * gated by the trip's star count. trip() puts a bare trip for the player into the world data.
 * Because ticks end a trip held outside Hyperspace, it is set again right before each pop. loot()
 * collects item entities within four blocks of the ball spot, discards them so the next pop starts
 * clean, and returns them sorted as "count id". The trip entry is removed in the finally block.
 */
package dev.alrarex.hyperspace;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import host.Game;
import java.util.List;
import java.util.UUID;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.phys.AABB;
import org.junit.jupiter.api.Test;

class FloatingBallTest {
    private static final ServerPlayer PLAYER = Game.GAME.player;

    /** What lies around (-51000, 81, -50996) as "count id", taken up. */
    private static List<String> loot(ServerLevel level) {
        // Inflating by 4 covers the scatter of drops around the spot.
        List<ItemEntity> drops = level.getEntitiesOfClass(ItemEntity.class, new AABB(new BlockPos(-51000, 81, -50996)).inflate(4));
        drops.forEach(ItemEntity::discard);
        return drops.stream().map(e -> e.getItem().getCount() + " " + BuiltInRegistries.ITEM.getKey(e.getItem().getItem())).sorted().toList();
    }

    private static FloatingBall ball(ServerLevel level, boolean golden, UUID owner) {
        // Golden and plain balls are separate entity types.
        FloatingBall ball = (golden ? FloatingBalls.GOLDEN : FloatingBalls.TYPE).get().create(level);
        // Only golden balls here are given an owner, which lets pop() credit that player.
        if (owner != null) ball.setOwner(owner);
        // Four blocks along z from where the player stands, close enough for the poptest command
        // to reach.
        ball.moveTo(-51000, 81, -50996);
        level.addFreshEntity(ball);
        return ball;
    }

    /** A trip of that many stars for the player (ticks end a trip held outside Hyperspace, so set before each pop). */
    private static void trip(int stars) {
        WorldData.Trip trip = new WorldData.Trip();
        trip.stars = stars;
        WorldData.get(Game.GAME.server).trips.put(PLAYER.getUUID(), trip);
    }

    @Test
    void aPoppedBallDropsItsTablesLootForThePlayersStars() {
        ServerLevel level = Game.GAME.server.overworld();
        HyperspaceCommandTest.stand(-51000, 80, -51000);
        try {
            // One star: the candy needs three, so the Poké Ball, its count scaled down but never below one.
            trip(1);
            ball(level, false, null);
            // The poptest command pops the ball for the player and prints the star count, money
            // and number of item stacks it gave.
            assertTrue(Game.type("/hyperspace poptest").contains("[chat] [poptest] stars=1 money=500 items=1\n"));
            assertEquals(List.of("1 cobblemon:poke_ball"), loot(level));
            // A golden ball pops for its owner: the L candy; the XL candy's pool needs five stars.
            trip(1);
            // Calling pop() directly runs the owner's pop with no player popping it.
            ball(level, true, PLAYER.getUUID()).pop(level);
            assertEquals(List.of("1 cobblemon:exp_candy_l"), loot(level));
            trip(5);
            ball(level, true, PLAYER.getUUID()).pop(level);
            // At five stars the XL pool is open as well, so both candies drop.
            assertEquals(List.of("1 cobblemon:exp_candy_l", "1 cobblemon:exp_candy_xl"), loot(level));
        } finally {
            WorldData.get(Game.GAME.server).trips.remove(PLAYER.getUUID());
        }
    }
}
