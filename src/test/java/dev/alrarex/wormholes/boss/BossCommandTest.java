/*
 * Tests the /boss commands through Game.type, checking their chat replies and the bosses they
 * create or change. BossTest.spawn runs a spawn command at a given x and returns the Boss, and
 * each test discards or removes what it spawned. A boss's state lives on the entity (tags, AI,
 * scale) and in the Pokémon's persistent data under Boss.DATA, which holds the definition id, HP
 * per trainer and HP fraction. Static switches on Boss and ShowdownPool are set and cleared by
 * their commands.
 */
package dev.alrarex.wormholes.boss;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cobblemon.mod.common.api.moves.Move;
import com.cobblemon.mod.common.api.pokemon.PokemonProperties;
import com.cobblemon.mod.common.entity.pokemon.PokemonEntity;
import com.cobblemon.mod.common.pokemon.Pokemon;
import com.cobblemon.mod.common.util.PlayerExtensionsKt;
import host.Game;
import net.minecraft.nbt.CompoundTag;
import org.junit.jupiter.api.Test;

class BossCommandTest {
    @Test
    void spawnPlacesTheNamedBossFacingThePlayer() {
        Boss boss = BossTest.spawn("/boss spawn ultra_beast", 3400);
        PokemonEntity entity = boss.entity();
        try {
            // The boss stands at x 3400, z 4, with yaw 180, facing towards -z.
            assertEquals(3400, entity.getX(), 1e-6);
            assertEquals(4, entity.getZ(), 1e-6);
            assertEquals(180, entity.getYRot(), 1e-3);
            // A boss carries Boss.TAG, has no AI, cannot be hurt and is kept from despawning.
            assertTrue(entity.getTags().contains(Boss.TAG) && entity.isNoAi() && entity.isInvulnerable() && entity.isPersistenceRequired());
            assertEquals(60, entity.getPokemon().getLevel());
            assertEquals(1.25f, entity.getPokemon().getScaleModifier());
            // ultra_beast's hp_per_trainer is 3.
            assertEquals(3 * boss.base, boss.max());
            CompoundTag saved = entity.getPokemon().getPersistentData().getCompound(Boss.DATA);
            assertEquals("hyperspace_wormholes:ultra_beast", saved.getString("def"));
            assertEquals(3.0, saved.getDouble("perTrainer"));

            // Missing and unknown names are refused with a chat reply.
            assertEquals("[chat] A boss name is required.\n", Game.type("/boss spawn"));
            assertEquals("[chat] Could not find a boss that fit that title.\n", Game.type("/boss spawn drake"));
        } finally {
            entity.discard();
        }
    }

    @Test
    void setHpAndDespawnTakeTheBossBySelector() {
        Boss boss = BossTest.spawn("/boss spawnProperties eevee level=20", 3500);
        String uuid = boss.entity().getUUID().toString();
        // setHP takes a percentage from 0 to 100 and refuses a UUID that is not a boss or cannot
        // be found.
        assertEquals("[chat] Cannot set HP above 100 percent.\n", Game.type("/boss setHP " + uuid + " 150"));
        assertEquals("[chat] Cannot set HP to a negative percentage.\n", Game.type("/boss setHP " + uuid + " -5"));
        assertEquals("[chat] That entity is not a boss.\n", Game.type("/boss setHP " + Game.GAME.player.getUUID() + " 50"));
        assertEquals("[chat] Could not find that entity.\n", Game.type("/boss despawn 00000000-0000-0000-0000-000000000001"));

        assertEquals("[chat] Set the boss's HP to 25.0%.\n", Game.type("/boss setHP " + uuid + " 25"));
        // At 25 percent, hp is a quarter of max, rounded, and the persistent fraction stores 0.25.
        assertEquals(Math.round(0.25 * boss.max()), boss.hp());
        assertEquals(0.25, boss.entity().getPokemon().getPersistentData().getCompound(Boss.DATA).getDouble("fraction"), 0.01);

        assertEquals("[chat] Despawned the boss.\n", Game.type("/boss despawn " + uuid));
        // Despawning removes the entity and also drops the boss from Bosses.all.
        assertTrue(boss.entity().isRemoved());
        assertFalse(Bosses.all().contains(boss));
    }

    @Test
    void spawnPropertiesTakesTrailingHpAndScaleNumbers() {
        // The two trailing numbers are the HP multiplier 2 and the scale 3, and the boss gets the
        // custom definition.
        Boss custom = BossTest.spawn("/boss spawnProperties pikachu level=30 2 3", 3600);
        assertEquals("hyperspace_wormholes:custom", custom.def().id.toString());
        assertEquals(30, custom.entity().getPokemon().getLevel());
        assertEquals(3f, custom.entity().getPokemon().getScaleModifier());
        assertEquals(2 * custom.base, custom.max());
        // A zero multiplier is refused.
        assertEquals("[chat] The HP multiplier and scale must be above 0.\n", Game.type("/boss spawnProperties pikachu 0"));

        // A single word naming a definition spawns that boss; /boss remove takes the nearest one.
        Boss named = BossTest.spawn("/boss spawnProperties ultra_beast", 3700);
        assertEquals("hyperspace_wormholes:ultra_beast", named.def().id.toString());
        // remove takes the nearest boss, the one just spawned at 3700, and leaves custom in place.
        assertEquals("[chat] Removed 1 boss.\n", Game.type("/boss remove"));
        assertTrue(named.entity().isRemoved());
        assertFalse(custom.entity().isRemoved());
        custom.entity().discard();
    }

    @Test
    void movesSetsTheTestMovesOfAPartySlot() {
        Pokemon pokemon = PokemonProperties.Companion.parse("pikachu level=50").create();
        // A new Pokémon knows its species' level-up moves, as Cobblemon gives them.
        assertEquals("thundershock", String.join(",", pokemon.getMoveSet().getMoves().stream().map(Move::getName).toList()));
        Pokemon was = PlayerExtensionsKt.party(Game.GAME.player).get(5);
        PlayerExtensionsKt.party(Game.GAME.player).set(5, pokemon);
        try {
            // Slot 6 in the command is party index 5; names are split on commas or spaces,
            // ignoring case, and come back lowercase.
            assertEquals("[chat] Set the moves of Pikachu.\n", Game.type("/boss moves 6 tackle, Ember"));
            assertEquals("tackle,ember", String.join(",", pokemon.getMoveSet().getMoves().stream().map(Move::getName).toList()));
            // Both refused calls leave the two moves set before unchanged.
            assertEquals("[chat] Unknown move nomove.\n", Game.type("/boss moves 6 tackle nomove"));
            assertEquals("[chat] Give 1 to 4 moves.\n", Game.type("/boss moves 6 tackle ember thundershock bide counter"));
            assertEquals(2, pokemon.getMoveSet().getMoves().size());
        } finally {
            PlayerExtensionsKt.party(Game.GAME.player).set(5, was);
        }
    }

    @Test
    void autoplayAndOhkoTestSwitchTheirSettings() {
        // The excepted player is stored by UUID, and turning autoplay off clears it to null.
        assertEquals("[chat] Boss autoplay on except for Player.\n", Game.type("/boss autoplay true Player"));
        assertTrue(Boss.autoplay);
        assertEquals(Game.GAME.player.getUUID(), Boss.autoplayExcept);
        Game.type("/boss autoplay false");
        assertFalse(Boss.autoplay);
        assertNull(Boss.autoplayExcept);

        // The reply notes that one-hit KO moves stay banned but always hit while the switch is on.
        assertTrue(Game.type("/boss ohkotest true").startsWith("[chat] One-hit KO test on (still banned, but always hit)"));
        assertTrue(ShowdownPool.ohkoTest);
        Game.type("/boss ohkotest false");
        assertFalse(ShowdownPool.ohkoTest);
    }
}
