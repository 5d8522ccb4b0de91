/*
 * Tests the move-animation keyframe types that MoveFx adds, by playing each one as Cobblemon does.
 * A keyframe is parsed with Gson into the class registered under its type name, wrapped in a
 * one-keyframe timeline and run with the given user and target providers. The future the timeline
 * returns tells whether the keyframe has finished. Game.GAME.tick advances server and client, so
 * delayed or timed effects can be seen on MoveFxClient and ModelMotion. Each test works at its own
 * x, so entities from other tests stay out of range.
 */
package dev.alrarex.usum;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.bedrockk.molang.runtime.MoLangRuntime;
import com.cobblemon.mod.common.api.moves.animations.ActionEffectContext;
import com.cobblemon.mod.common.api.moves.animations.ActionEffectTimeline;
import com.cobblemon.mod.common.api.moves.animations.TargetsProvider;
import com.cobblemon.mod.common.api.moves.animations.UsersProvider;
import com.cobblemon.mod.common.api.moves.animations.keyframes.ActionEffectKeyframe;
import com.cobblemon.mod.common.api.pokemon.PokemonProperties;
import com.cobblemon.mod.common.entity.pokemon.PokemonEntity;
import com.google.gson.Gson;
import dev.alrarex.usum.client.ModelMotion;
import dev.alrarex.usum.client.MoveFxClient;
import host.Game;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import net.minecraft.server.level.ServerLevel;
import org.joml.Matrix4f;
import org.junit.jupiter.api.Test;

/** The move-animation keyframes MoveFx registers, read from move data by their type names and played as Cobblemon plays a move. */
class MoveFxTest {
    /**
     * Every Pokémon and player in these tests is placed in the overworld.
     */
    private static final ServerLevel LEVEL = Game.GAME.server.overworld();

    /** A Pokémon at x, and the player (server and client) 5 blocks off it. */
    private static PokemonEntity near(double x) {
        // Both the server player and the client's player are moved: the server decides who
        // receives an effect by distance, and the client plays it.
        Game.GAME.player.teleportTo(LEVEL, x, 100, 9005.5, 0, 0);
        Game.GAME.client.player.moveTo(x, 100, 9005.5, 0, 0);
        return out(x);
    }

    /**
     * Adds a level-5 Charmander at z 9000.5, five blocks from where near puts the player, without
     * moving anyone.
     */
    private static PokemonEntity out(double x) {
        PokemonEntity entity = PokemonProperties.Companion.parse("charmander level=5").createEntity(LEVEL);
        entity.moveTo(x, 100, 9000.5, 0, 0);
        LEVEL.addFreshEntity(entity);
        return entity;
    }

    /**
     * Looks up the keyframe class registered under the type name and lets Gson fill it from the
     * JSON, as move data would be read.
     */
    private static ActionEffectKeyframe keyframe(String type, String json) {
        return new Gson().fromJson(json, ActionEffectKeyframe.Companion.getTypes().get(type));
    }

    /**
     * The providers become the context's provider list, from which keyframes find their users and
     * targets; the other arguments are fresh, empty state for this one run.
     */
    private static CompletableFuture<?> play(ActionEffectKeyframe keyframe, Object... providers) {
        ActionEffectTimeline timeline = new ActionEffectTimeline(List.of(keyframe));
        return timeline.run(new ActionEffectContext(timeline, new HashSet<>(), List.of(providers), new MoLangRuntime(),
                false, false, new ArrayList<>(), LEVEL));
    }

    @Test
    void aCameraShakeShakesNearbyPlayersForItsDurationAfterItsDelay() {
        PokemonEntity user = near(9000.5);
        // With no delay the keyframe's future is done at once, while the shake lasts its
        // one-second duration; 25 ticks later it has ended.
        assertTrue(play(keyframe("horizons_movefx:camera_shake", "{\"duration\": 1, \"from\": 8, \"to\": 2}"),
                new UsersProvider(user)).isDone());
        assertNotNull(MoveFxClient.shake(0));
        Game.GAME.tick(25);
        assertNull(MoveFxClient.shake(0));

        // A 0.5 second delay means nothing shakes yet; 12 ticks passes the 10-tick delay and the
        // shake has begun, and the next 30 ticks let it finish before the distance check.
        play(keyframe("horizons_movefx:camera_shake", "{\"delay\": 0.5, \"duration\": 1}"), new UsersProvider(user));
        assertNull(MoveFxClient.shake(0));
        Game.GAME.tick(12);
        assertNotNull(MoveFxClient.shake(0));
        Game.GAME.tick(30);

        // Too far to be sent.
        play(keyframe("horizons_movefx:camera_shake", "{\"duration\": 1}"), new UsersProvider(out(9060.5)));
        assertNull(MoveFxClient.shake(0));

        // Without Ultra Sun's sounds in this build the sounds play nothing and the stand-ins play instead.
        assertTrue(play(keyframe("horizons_movefx:usum_sound", "{\"sound\": \"move.thunder\"}"), new UsersProvider(user)).isDone());
        // The stand_in keyframe is parsed from empty JSON and its inner keyframes are set
        // directly, so playing it runs the shake inside.
        StandInKeyframe standIn = (StandInKeyframe) keyframe("horizons_movefx:stand_in", "{}");
        standIn.keyframes = List.of(keyframe("horizons_movefx:camera_shake", "{\"duration\": 1}"));
        play(standIn, new UsersProvider(user));
        assertNotNull(MoveFxClient.shake(0));
    }

    @Test
    void aModelMotionReachesTheClientWithTheGapToThePartnerMultipliedIn() {
        PokemonEntity user = near(9100.5);
        // The target sits 4 blocks from the user along x; that gap is what the keyframe multiplies
        // into the offset.
        PokemonEntity target = out(9104.5);
        // Index 10 scales the gap (4 blocks) into the z offset of the target's gait.
        play(keyframe("horizons_movefx:model_motion", "{\"who\": \"target\", \"keys\": [[0, 1, 0, 0, 0, 0, 0, 1, 1, 1, 0.5], [2, 1]]}"),
                new UsersProvider(user), new TargetsProvider(target));
        Game.GAME.tick(10);
        Matrix4f pose = new Matrix4f();
        // Only the entity named by who, the target, gets a motion; m32 is the z translation of the
        // JOML matrix.
        assertFalse(ModelMotion.matrix(user, 0, pose));
        assertTrue(ModelMotion.matrix(target, 0, pose));
        assertEquals(2.5, pose.m32(), 1e-3);
    }

    @Test
    void travelWaitsForTheDistanceAtItsSpeed() {
        PokemonEntity user = near(9200.5);
        PokemonEntity target = out(9210.5);
        // The 10-block gap at speed 10 sets how long the future stays open; the checks at 18 and
        // 22 ticks bracket its end.
        CompletableFuture<?> travel = play(keyframe("horizons_movefx:travel", "{\"speed\": 10}"),
                new UsersProvider(user), new TargetsProvider(target));
        Game.GAME.tick(18);
        assertFalse(travel.isDone());
        Game.GAME.tick(4);
        assertTrue(travel.isDone());
    }
}
