/*
 * Checks how hyperspace bosses, Pokemon marked by the hyperspace_boss and hyperspace_owner
 * persistent tags, are guarded and then released on capture. battles and caught post real
 * Cobblemon battle and ball-hit actions and report whether they were let through, so the tests
 * only flip tags between calls. The capture test posts a captured event, then ticks the server to
 * see the stored revert applied again later.
 */
package dev.alrarex.hyperspace;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cobblemon.mod.common.api.events.CobblemonEvents;
import com.cobblemon.mod.common.api.events.pokeball.ThrownPokeballHitEvent;
import com.cobblemon.mod.common.api.events.pokemon.PokemonCapturedEvent;
import com.cobblemon.mod.common.api.pokemon.PokemonProperties;
import com.cobblemon.mod.common.battles.BattleFormat;
import com.cobblemon.mod.common.battles.BattleRegistry;
import com.cobblemon.mod.common.battles.BattleSide;
import com.cobblemon.mod.common.battles.actor.PlayerBattleActor;
import com.cobblemon.mod.common.battles.actor.PokemonBattleActor;
import com.cobblemon.mod.common.battles.pokemon.BattlePokemon;
import com.cobblemon.mod.common.entity.pokeball.EmptyPokeBallEntity;
import com.cobblemon.mod.common.entity.pokemon.PokemonEntity;
import com.cobblemon.mod.common.pokemon.Pokemon;
import host.Game;
import java.util.List;
import java.util.UUID;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import org.junit.jupiter.api.Test;

class HyperspaceLegendariesTest {
    private static final ServerPlayer PLAYER = Game.GAME.player;
    private static final ServerLevel OVERWORLD = Game.GAME.server.overworld();

    /**
     * Pits a copied level 50 Pikachu against the boss in a gen 9 singles battle. Success means a
     * battle now lists the player, and it is closed at once so no battle carries into later
     * checks.
     */
    private static boolean battles(PokemonEntity boss) {
        Pokemon mine = PokemonProperties.Companion.parse("pikachu level=50").create();
        PlayerBattleActor me = new PlayerBattleActor(PLAYER.getUUID(), List.of(BattlePokemon.Companion.safeCopyOf(mine)));
        PokemonBattleActor wild = new PokemonBattleActor(boss.getPokemon().getUuid(),
                new BattlePokemon(boss.getPokemon(), boss.getPokemon(), List.of(), List.of()), 20f, null);
        BattleRegistry.startBattle(BattleFormat.Companion.getGEN_9_SINGLES(), new BattleSide(me), new BattleSide(wild), false);
        var battle = BattleRegistry.getBattleByParticipatingPlayer(PLAYER);
        if (battle != null) BattleRegistry.closeBattle(battle);
        return battle != null;
    }

    private static boolean caught(PokemonEntity boss) {
        // Posts a hit from an empty ball; a cancelled event means the throw was refused, so the
        // result only says the hit was let through, not that a capture happened.
        ThrownPokeballHitEvent hit = new ThrownPokeballHitEvent(new EmptyPokeBallEntity(OVERWORLD, PLAYER), boss);
        CobblemonEvents.THROWN_POKEBALL_HIT.post(hit);
        return !hit.isCanceled();
    }

    @Test
    void anOwnedBossIsBattledAndCaughtOnlyByItsOwner() {
        PokemonEntity boss = PokemonProperties.Companion.parse("mewtwo level=70").createEntity(OVERWORLD);
        boss.moveTo(PLAYER.position().add(4, 0, 0));
        OVERWORLD.addFreshEntity(boss);
        CompoundTag data = boss.getPokemon().getPersistentData();
        data.putBoolean("hyperspace_boss", true);
        data.putUUID("hyperspace_owner", UUID.randomUUID());
        // A boss owned by some other UUID refuses both the battle, with a chat message, and the
        // ball.
        assertFalse(battles(boss));
        assertEquals("That Pokemon belongs to someone else!", PLAYER.messages.getLast().text().getString());
        assertFalse(caught(boss));

        data.putUUID("hyperspace_owner", PLAYER.getUUID());
        assertTrue(battles(boss));
        assertTrue(caught(boss));
        // With the boss tag off, a foreign owner no longer blocks a battle.
        data.putBoolean("hyperspace_boss", false);
        data.putUUID("hyperspace_owner", UUID.randomUUID());
        assertTrue(battles(boss));
        boss.discard();
        // Drains the refusal message so the next test's chat starts empty.
        HyperspaceCommandTest.settle();
    }

    @Test
    void aCaughtBossStopsBeingOneAndItsRevertHolds() {
        Pokemon boss = PokemonProperties.Companion.parse("mewtwo level=70").create();
        CompoundTag data = boss.getPersistentData();
        data.putBoolean("hyperspace_boss", true);
        data.putUUID("hyperspace_owner", PLAYER.getUUID());
        // The revert is a property string applied on capture; here it sets the level back to 5.
        data.putString("hyperspace_revert", "level=5");
        boss.setScaleModifier(2.5f);
        CobblemonEvents.POKEMON_CAPTURED.post(new PokemonCapturedEvent(boss, PLAYER, new EmptyPokeBallEntity(OVERWORLD, PLAYER)));
        assertEquals(5, boss.getLevel());
        assertFalse(Spawns.isBoss(boss));
        assertNull(Spawns.owner(boss));
        // The 2.5 scale goes back to 1.0, and health is kept within the new, lower maximum.
        assertEquals(1.0f, boss.getScaleModifier());
        assertTrue(boss.getCurrentHealth() <= boss.getMaxHealth());
        // The revert is applied again a second and five seconds later.
        boss.setLevel(30);
        // At 20 ticks a second, 21 ticks pass the one-second mark; 80 more bring the total to 101,
        // past five seconds.
        Game.GAME.tick(21);
        assertEquals(5, boss.getLevel());
        boss.setLevel(30);
        Game.GAME.tick(80);
        assertEquals(5, boss.getLevel());
    }
}
