package dev.alrarex.wormholes.trainers.rct;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.cobblemon.mod.common.entity.npc.NPCEntity;
import dev.alrarex.wormholes.Wormholes;
import host.Game;
import java.util.List;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.AABB;
import org.junit.jupiter.api.Test;

class ZoneTrainersTest {
    @Test
    void aZoneTrainerStandsAtItsPostWhenAPlayerComesNear() {
        ServerPlayer player = Game.GAME.player;
        ServerLevel ruin = Game.GAME.server.getLevel(Wormholes.ULTRA_RUIN);
        try {
            player.teleportTo(ruin, 0.5, 64, 0.5, 0, 0);
            Game.GAME.tick(21);
            List<NPCEntity> trainers = ruin.getEntitiesOfClass(NPCEntity.class, new AABB(-8, 56, -10, 12, 80, 8),
                    npc -> TrainerPosts.isPost(npc));
            assertEquals(1, trainers.size(), "the ruin's trainer file gives it one trainer");
            assertEquals(2.0, trainers.getFirst().getX(), 0.51);
            assertEquals(-2.0, trainers.getFirst().getZ(), 0.51);
        } finally {
            player.teleportTo(Game.GAME.server.overworld(), 0.5, 64, 0.5, 0, 0);
            Game.GAME.tick(21);
        }
    }
}
