/*
 * Tests how a boss Pokémon turns during a battle. Two bosses, one also tagged stays_put, fight a
 * foe in a wild double battle, and after some ticks the free boss has swung towards the foe while
 * the pinned one has kept its yaw. Each side is built from wild actors that wrap the spawned
 * entities. The finally block stops the battle and discards all three, so later tests start
 * without them.
 */
package dev.alrarex.usum.battle;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.cobblemon.mod.common.api.battles.model.PokemonBattle;
import com.cobblemon.mod.common.api.pokemon.PokemonProperties;
import com.cobblemon.mod.common.battles.BattleFormat;
import com.cobblemon.mod.common.battles.BattleRegistry;
import com.cobblemon.mod.common.battles.BattleSide;
import com.cobblemon.mod.common.battles.SuccessfulBattleStart;
import com.cobblemon.mod.common.battles.actor.PokemonBattleActor;
import com.cobblemon.mod.common.battles.pokemon.BattlePokemon;
import com.cobblemon.mod.common.entity.pokemon.PokemonEntity;
import host.Game;
import java.util.List;
import java.util.UUID;
import net.minecraft.server.level.ServerLevel;
import org.junit.jupiter.api.Test;

class BattleSpacingTest {
    /**
     * Spawns a level-50 Buzzwole at the given spot facing yaw 0, tagging it after it has joined
     * the level.
     */
    private static PokemonEntity spawn(String tag, double x, double z) {
        ServerLevel level = Game.GAME.server.overworld();
        PokemonEntity entity = PokemonProperties.Companion.parse("buzzwole level=50").createEntity(level);
        entity.moveTo(x, 100, z, 0, 0);
        level.addFreshEntity(entity);
        // Tagged once in the world, as a boss is (a boss tag loaded without its boss is cleaned away).
        if (tag != null) entity.addTag(tag);
        return entity;
    }

    private static PokemonBattleActor wild(PokemonEntity entity) {
        // The entity's own Pokémon serves as both the original and the effected Pokémon of an
        // actor with a random id, so the battle acts on the spawned entities.
        return new PokemonBattleActor(UUID.randomUUID(), new BattlePokemon(entity.getPokemon(), entity.getPokemon(), List.of(), List.of()), 0, null);
    }

    @Test
    void aBossTurnsTowardsItsFoeAFewDegreesATickUnlessPinned() {
        PokemonEntity boss = spawn("hyperspace_wormholes.boss", 8000.5, 8000.5);
        PokemonEntity pinned = spawn("hyperspace_wormholes.stays_put", 8000.5, 8010.5);
        // pinned also gets the boss tag, making it a boss that is expected not to turn.
        pinned.addTag("hyperspace_wormholes.boss");
        PokemonEntity foe = spawn(null, 8010.5, 8005.5);
        // Boss and pinned share one side of a Gen 9 doubles battle, and the foe stands alone on
        // the other.
        PokemonBattle battle = ((SuccessfulBattleStart) BattleRegistry.startBattle(BattleFormat.Companion.getGEN_9_DOUBLES(),
                new BattleSide(wild(boss), wild(pinned)), new BattleSide(wild(foe)), true)).getBattle();
        try {
            Game.GAME.tick(2);
            // After two ticks the boss is at yaw -28, only part of the way round, so the turn is
            // spread over ticks rather than instant.
            assertEquals(-28, boss.getYRot(), 1e-3);
            Game.GAME.tick(10);
            // Facing the foe: atan2(5, 10) from +Z towards +X.
            assertEquals(-90 + Math.toDegrees(Math.atan2(5, 10)), boss.getYRot(), 1e-3);
            // The pinned boss is still at its spawn yaw of 0.
            assertEquals(0, pinned.getYRot());
        } finally {
            battle.stop();
            boss.discard();
            pinned.discard();
            foe.discard();
        }
    }
}
