/*
 * Places a level-70 Necrozma and a level-5 Charmander ten blocks apart near the player, posts a
 * Z-power use for the Necrozma, then plays a one-keyframe action-effect timeline built from the
 * keyframe type registered as LightThatBurnsTheSky.TYPE. The shared game is then stepped by exact
 * tick counts, each relative to the previous step. The move must not start before the Z-power
 * activation runs out, must hold one busy lock and no gravity once BurnsSkyClient has a run for
 * the user, must have backed off and risen by RETREAT_TO, must complete its future by END, and
 * must restore position, locks and gravity just after RETURN_TO.
 */
package dev.alrarex.wormholes.zmove;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.bedrockk.molang.runtime.MoLangRuntime;
import com.cobblemon.mod.common.api.events.CobblemonEvents;
import com.cobblemon.mod.common.api.events.battles.instruction.ZMoveUsedEvent;
import com.cobblemon.mod.common.api.moves.animations.ActionEffectContext;
import com.cobblemon.mod.common.api.moves.animations.ActionEffectTimeline;
import com.cobblemon.mod.common.api.moves.animations.TargetsProvider;
import com.cobblemon.mod.common.api.moves.animations.UsersProvider;
import com.cobblemon.mod.common.api.moves.animations.keyframes.ActionEffectKeyframe;
import com.cobblemon.mod.common.api.pokemon.PokemonProperties;
import com.cobblemon.mod.common.battles.pokemon.BattlePokemon;
import com.cobblemon.mod.common.entity.pokemon.PokemonEntity;
import dev.alrarex.wormholes.client.BurnsSkyClient;
import host.Game;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.phys.Vec3;
import org.junit.jupiter.api.Test;

class LightThatBurnsTheSkyTest {
    @Test
    void theMoveWaitsForTheZPowerThenIsDrawnAndItsUserComesHome() throws Exception {
        ServerLevel level = Game.GAME.server.overworld();
        Game.GAME.player.teleportTo(level, 10000.5, 100, 9990.5, 0, 0);
        PokemonEntity user = PokemonProperties.Companion.parse("necrozma level=70").createEntity(level);
        user.moveTo(10000.5, 100, 10000.5, 0, 0);
        level.addFreshEntity(user);
        PokemonEntity target = PokemonProperties.Companion.parse("charmander level=5").createEntity(level);
        // The target sits 10 blocks along +x from the user at 10000.5, so backing away from it
        // shows as x falling below 10000.
        target.moveTo(10010.5, 100, 10000.5, 0, 0);
        level.addFreshEntity(target);
        try {
            // The Z-power was used 150 ticks ago, so 10 of the 160 ticks of its activation are left.
            CobblemonEvents.ZPOWER_USED.post(new ZMoveUsedEvent(null, new BattlePokemon(user.getPokemon(), user.getPokemon(), List.of(), List.of())));
            Game.GAME.tick(150);
            ActionEffectKeyframe move = ActionEffectKeyframe.Companion.getTypes().get(LightThatBurnsTheSky.TYPE).getDeclaredConstructor().newInstance();
            ActionEffectTimeline timeline = new ActionEffectTimeline(List.of(move));
            CompletableFuture<?> played = timeline.run(new ActionEffectContext(timeline, new HashSet<>(),
                    List.of(new UsersProvider(user), new TargetsProvider(target)), new MoLangRuntime(), false, false, new ArrayList<>(), level));
            // 150 ticks plus these 9 are one short of the 160-tick activation, so no client run
            // may exist yet; the next tick ends the activation and must start the move.
            Game.GAME.tick(9);
            assertFalse(BurnsSkyClient.runs().containsKey(user.getId()));
            Game.GAME.tick(1);
            assertTrue(BurnsSkyClient.runs().containsKey(user.getId()));
            assertTrue(user.getBusyLocks().size() == 1 && user.isNoGravity());

            Game.GAME.tick(BurnsSkyTimeline.RETREAT_TO);
            // Backed off away from the target and risen.
            assertTrue(user.getX() < 10000 && user.getY() > 100, user.position().toString());
            Game.GAME.tick(BurnsSkyTimeline.END - BurnsSkyTimeline.RETREAT_TO);
            assertTrue(played.isDone());
            // One tick past RETURN_TO; the Vec3 compare is exact, so the user must land on the
            // very coordinates it started from, not just near them.
            Game.GAME.tick(BurnsSkyTimeline.RETURN_TO - BurnsSkyTimeline.END + 1);
            assertEquals(new Vec3(10000.5, 100, 10000.5), user.position());
            assertTrue(user.getBusyLocks().isEmpty());
            assertFalse(user.isNoGravity());
        } finally {
            user.discard();
            target.discard();
            // One more tick lets the level process both removals before another test uses the
            // shared game.
            Game.GAME.tick(1);
        }
    }
}
