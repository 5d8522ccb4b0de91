/*
 * Runs the zone trainers in a live game: the Ultra Ruin's one trainer post stands where its file
 * puts it and starts a battle with a player who comes into view, while no zone's trainer reacts to
 * a player standing on that zone's arrival. Each test starts and ends with TrainerPosts cleared
 * and any battle stopped, so a battle or a beaten trainer left by one test can't decide another.
 */
package dev.alrarex.wormholes.trainers.rct;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.cobblemon.mod.common.battles.BattleRegistry;
import com.cobblemon.mod.common.entity.npc.NPCEntity;
import dev.alrarex.wormholes.Wormholes;
import dev.alrarex.wormholes.ride.UltraZones;
import host.Game;
import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.AABB;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class ZoneTrainersTest {
    static final ServerPlayer PLAYER = Game.GAME.player;

    /** A player with a Pokémon to battle with, whom no trainer has beaten, rested or engaged yet. */
    @BeforeEach
    void ready() {
        TrainerPosts.clear(true);
        Game.type("/givepokemon pikachu level=50");
    }

    @AfterEach
    void home() {
        var battle = BattleRegistry.getBattleByParticipatingPlayer(PLAYER);
        // Stopped before the player is moved, so no battle carries over into the next test.
        if (battle != null) battle.stop();
        PLAYER.teleportTo(Game.GAME.server.overworld(), 0.5, 64, 0.5, 0, 0);
        Game.GAME.tick(21);
        TrainerPosts.clear(true);
    }

    @Test
    void aZoneTrainerStandsAtItsPostAndBattlesAPlayerWhoWalksIntoItsSight() {
        ServerLevel ruin = Game.GAME.server.getLevel(Wormholes.ULTRA_RUIN);
        PLAYER.teleportTo(ruin, 0.5, 64, 0.5, 0, 0);
        Game.GAME.tick(21);
        List<NPCEntity> trainers = ruin.getEntitiesOfClass(NPCEntity.class, new AABB(-8, 56, -10, 12, 80, 8),
                npc -> TrainerPosts.isPost(npc));
        assertEquals(1, trainers.size(), "the ruin's trainer file gives it one trainer");
        assertEquals(2.5, trainers.getFirst().getX(), 1e-6);
        assertEquals(-1.5, trainers.getFirst().getZ(), 1e-6);
        // Four blocks ahead of it: noticed, walked up to, talked to, then battled.
        PLAYER.teleportTo(ruin, 2.5, 64, 2.5, 0, 0);
        // The trainer is at (2.5, -1.5) and the player at (2.5, 2.5); 120 ticks leave time for the
        // whole approach before the battle is looked for.
        Game.GAME.tick(120);
        assertNotNull(BattleRegistry.getBattleByParticipatingPlayer(PLAYER));
    }

    @Test
    void noZoneTrainerSeesItsZonesArrival() {
        for (ServerLevel level : Game.GAME.server.getAllLevels()) {
            var zone = UltraZones.of(level);
            if (zone == null) continue;
            BlockPos arrival = zone.arrival();
            PLAYER.teleportTo(level, arrival.getX() + 0.5, arrival.getY(), arrival.getZ() + 0.5, 0, 0);
            Game.GAME.tick(120);
            // Exactly one post near the arrival makes the missing battle mean the trainer did not
            // see the player, not that no trainer was there.
            assertEquals(1, level.getEntitiesOfClass(NPCEntity.class, new AABB(arrival).inflate(8), npc -> TrainerPosts.isPost(npc)).size());
            // The dimension key in the message names the failing zone.
            assertNull(BattleRegistry.getBattleByParticipatingPlayer(PLAYER), level.dimension().toString());
        }
    }
}
