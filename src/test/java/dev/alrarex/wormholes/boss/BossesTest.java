/*
 * Checks the Cobblemon event hooks and the world-load path in Bosses. Balls from players not
 * fighting the boss are cancelled with a hint. A successful catch swaps the boss for a plain
 * catchable copy. A tagged entity loaded with boss data is rebuilt into a Boss, or removed if the
 * data is missing or says it was being caught. Hard mode raises the boss to level 100 and gives it
 * a held item that matches its type.
 */
package dev.alrarex.wormholes.boss;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cobblemon.mod.common.api.events.CobblemonEvents;
import com.cobblemon.mod.common.api.events.pokeball.PokeBallCaptureCalculatedEvent;
import com.cobblemon.mod.common.api.events.pokeball.ThrownPokeballHitEvent;
import com.cobblemon.mod.common.api.pokeball.catching.CaptureContext;
import com.cobblemon.mod.common.api.pokemon.PokemonProperties;
import com.cobblemon.mod.common.entity.pokeball.EmptyPokeBallEntity;
import com.cobblemon.mod.common.entity.pokemon.PokemonEntity;
import com.cobblemon.mod.common.pokemon.Pokemon;
import host.Game;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import org.junit.jupiter.api.Test;

class BossesTest {
    @Test
    void aBallFromSomeoneNotFightingTheBossIsCancelled() {
        // Nobody has joined, so the player throwing the ball is not fighting the boss.
        Boss boss = BossTest.spawn("/boss spawnProperties eevee level=20", 3800);
        ServerPlayer player = Game.GAME.player;
        EmptyPokeBallEntity ball = new EmptyPokeBallEntity(player.level(), player);
        ThrownPokeballHitEvent hit = new ThrownPokeballHitEvent(ball, boss.entity());
        CobblemonEvents.THROWN_POKEBALL_HIT.post(hit);
        assertTrue(hit.isCanceled());
        // Cancelling the hit also sends the thrower a message naming the species to battle.
        assertEquals("Battle Eevee to catch it.", player.messages.getLast().text().getString());

        // An ordinary wild Eevee without the boss tag is left to the normal ball rules.
        PokemonEntity wild = PokemonProperties.Companion.parse("eevee").createEntity(player.level());
        ThrownPokeballHitEvent other = new ThrownPokeballHitEvent(ball, wild);
        CobblemonEvents.THROWN_POKEBALL_HIT.post(other);
        assertFalse(other.isCanceled());
        boss.entity().discard();
    }

    @Test
    void aSuccessfulCatchCapturesACatchableCopyInsteadOfTheBoss() {
        Boss boss = BossTest.spawn("/boss spawnProperties eevee level=20 2 2", 3900);
        Game.type("/boss hp 10");
        ServerPlayer player = Game.GAME.player;
        EmptyPokeBallEntity ball = new EmptyPokeBallEntity(player.level(), player);
        ball.setCapturingPokemon(boss.entity());
        // A CaptureContext that is not successful leaves the ball still holding the boss.
        CobblemonEvents.POKE_BALL_CAPTURE_CALCULATED.post(new PokeBallCaptureCalculatedEvent(player, boss.entity(), ball, new CaptureContext(4, false, false)));
        assertSame(boss.entity(), ball.getCapturingPokemon());

        // On a successful capture the ball's target is replaced by a fresh copy.
        CobblemonEvents.POKE_BALL_CAPTURE_CALCULATED.post(new PokeBallCaptureCalculatedEvent(player, boss.entity(), ball, new CaptureContext(4, true, false)));
        PokemonEntity prize = ball.getCapturingPokemon();
        assertNotSame(boss.entity(), prize);
        Pokemon caught = prize.getPokemon();
        assertEquals("eevee", caught.getSpecies().getName().toLowerCase());
        assertFalse(prize.isUncatchable());
        // The copy carries no boss data, boss scale or lowered HP: it is caught as a normal, fully
        // healed Eevee.
        assertFalse(caught.getPersistentData().contains(Boss.DATA));
        assertEquals(1f, caught.getScaleModifier());
        assertEquals(caught.getMaxHealth(), caught.getCurrentHealth());
        // The boss itself stays registered and in the world.
        assertSame(boss, Bosses.of(boss.entity()));
        boss.entity().discard();
    }

    @Test
    void aBossLoadedWithTheWorldIsTakenBackFromItsData() {
        ServerLevel level = Game.GAME.server.overworld();
        // Mimics a boss saved with the world: tag plus data compound, added as if loaded from
        // disk.
        PokemonEntity saved = stored(level, "hyperspace_wormholes:ultra_beast", false);
        level.addFreshEntity(saved);
        Boss boss = Bosses.of(saved);
        assertNotNull(boss);
        assertEquals("hyperspace_wormholes:ultra_beast", boss.def().id.toString());
        // The saved fraction of 0.5 is applied to the rebuilt max, rounded.
        assertEquals(Math.round(0.5 * boss.max()), boss.hp());
        // Home comes from the saved x/y/z, not from where the entity stands (4000, 70, 10).
        assertEquals(4000, boss.home.x);
        // A rebuilt boss has no AI and cannot be hurt.
        assertTrue(saved.isNoAi() && saved.isInvulnerable());
        saved.discard();

        // One saved while it was being caught, and one without data, are removed.
        PokemonEntity caught = stored(level, "hyperspace_wormholes:ultra_beast", true);
        level.addFreshEntity(caught);
        assertTrue(caught.isRemoved());
        PokemonEntity bare = PokemonProperties.Companion.parse("eevee").createEntity(level);
        // The tag alone, without a data compound, is not enough to rebuild a boss.
        bare.addTag(Boss.TAG);
        level.addFreshEntity(bare);
        assertTrue(bare.isRemoved());
        assertNull(Bosses.of(bare));
        // One tick lets the removals above be applied before the next test.
        Game.GAME.tick(1);
    }

    /**
     * Builds an Eevee entity carrying the boss tag and a data compound with the given definition
     * id and catching flag.
     */
    private static PokemonEntity stored(ServerLevel level, String def, boolean catching) {
        PokemonEntity entity = PokemonProperties.Companion.parse("eevee level=30").createEntity(level);
        entity.moveTo(4000, 70, 10, 0, 0);
        entity.addTag(Boss.TAG);
        CompoundTag data = new CompoundTag();
        data.putString("def", def);
        // Fraction of max HP left and HP per trainer, read back when the boss is rebuilt.
        data.putDouble("fraction", 0.5);
        data.putDouble("perTrainer", 3);
        data.putBoolean("catching", catching);
        // Saved home position, which differs from the entity's own y and z on purpose.
        data.putDouble("x", 4000);
        data.putDouble("y", 64);
        data.putDouble("z", 4);
        entity.getPokemon().getPersistentData().put(Boss.DATA, data);
        return entity;
    }

    @Test
    void hardModeRaisesTheLevelAndHandsTheTypeBooster() {
        Boss boss = BossTest.spawn("/boss spawnProperties charmander level=30", 4100);
        int max = boss.max();
        // Applies hard mode directly, without a command.
        Bosses.harden(boss);
        Pokemon pokemon = boss.entity().getPokemon();
        assertEquals(100, pokemon.getLevel());
        // Charmander is Fire type and receives the Charcoal item as its booster.
        assertEquals("cobblemon:charcoal_stick", BuiltInRegistries.ITEM.getKey(pokemon.heldItem().getItem()).toString());
        assertTrue(boss.hard());
        // The hard flag is saved in the data too, so it survives a reload.
        assertTrue(pokemon.getPersistentData().getCompound(Boss.DATA).getBoolean("hard"));
        assertTrue(boss.max() > max);
        // The level rise lifts the max, and the boss is left at full HP of the new max.
        assertEquals(boss.max(), boss.hp());
        boss.entity().discard();
    }
}
