/*
 * Spawns bosses through typed commands and follows one shared HP pool across every trainer's
 * separate battle. Each trainer who joins adds a fixed amount to the max HP and keeps the fraction
 * already lost. Hooks on balls, health packets and battle messages route back to the same Boss.
 * Ending a battle removes that trainer. Fields set by a test are undone in cleanUp, so each test
 * starts with only the Pikachu that aTeam gives.
 */
package dev.alrarex.wormholes.boss;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cobblemon.mod.common.api.battles.model.PokemonBattle;
import com.cobblemon.mod.common.api.pokemon.PokemonProperties;
import com.cobblemon.mod.common.battles.BattleRegistry;
import com.cobblemon.mod.common.battles.SuccessfulBattleStart;
import com.cobblemon.mod.common.entity.pokeball.EmptyPokeBallEntity;
import com.cobblemon.mod.common.net.messages.client.battle.BattleHealthChangePacket;
import com.cobblemon.mod.common.pokemon.Pokemon;
import com.cobblemon.mod.common.util.PlayerExtensionsKt;
import com.mojang.authlib.GameProfile;
import dev.alrarex.wormholes.Wormholes;
import host.Game;
import java.util.List;
import java.util.UUID;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.Vec3;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Boss battles, through the Showdown runner's script context, where the boss hook keeps the shared HP pools; no turns run. */
class BossTest {
    /**
     * The Pikachu that aTeam gave, removed again after each test.
     */
    private Pokemon lead;
    /**
     * Set by tests that spawn a boss, so cleanUp can discard its entity.
     */
    private Boss boss;
    /**
     * A second player added to the server, removed after the test.
     */
    private ServerPlayer second;

    @BeforeEach
    void aTeam() {
        // Snapshot of the party before the gift, used to tell the new Pikachu apart from Pokémon
        // already held.
        List<Pokemon> had = PlayerExtensionsKt.party(Game.GAME.player).getSlots();
        assertEquals("[chat] Gave Pikachu to Player.\n", Game.type("/givepokemon pikachu level=50"));
        lead = PlayerExtensionsKt.party(Game.GAME.player).getSlots().stream().filter(p -> p != null && !had.contains(p)).findFirst().orElseThrow();
    }

    @AfterEach
    void cleanUp() {
        // Discarding the entity also drops it from Bosses on the next tick.
        if (boss != null) boss.entity().discard();
        if (second != null) Game.GAME.server.getPlayerList().remove(second);
        // One tick lets the discard and the player removal take effect before the party is edited.
        Game.GAME.tick(1);
        PlayerExtensionsKt.party(Game.GAME.player).remove(lead);
    }

    /** Spawns a boss with the typed command 4 blocks ahead of the player, placed at x. */
    static Boss spawn(String command, double x) {
        ServerPlayer player = Game.GAME.player;
        // Yaw 0 faces positive z, so a boss placed 4 blocks ahead lands at (x, 64, 4).
        player.moveTo(x, 64, 0, 0, 0);
        String shown = Game.type(command);
        assertTrue(shown.contains("Spawned boss"), shown);
        // Matches the boss by its home position, which is why each test spawns at a different x.
        return Bosses.all().stream().filter(b -> b.home.x == x && b.home.z == 4).findFirst().orElseThrow();
    }

    @Test
    void trainersJoinAndShareOneHpPool() {
        boss = spawn("/boss spawnProperties pikachu level=50 2 1", 3000);
        ServerPlayer player = Game.GAME.player;
        int base = boss.base;
        // The reply counts how many trainers joined.
        assertEquals("[chat] 1 joined a boss fight.\n", Game.type("/boss join"));
        PokemonBattle battle = BattleRegistry.getBattleByParticipatingPlayer(player);
        assertTrue(boss.fighting(player) && boss.owns(battle));
        // One trainer makes the max twice base. Each trainer adds the same share, so two trainers
        // give 4 × base.
        assertEquals(2 * base, boss.max());
        // A second join by a player already fighting is refused.
        assertTrue(Game.type("/boss join").contains("already in a battle"));

        // Sets the pool to 50 percent of its current max.
        Game.type("/boss hp 50");
        second = new ServerPlayer(Game.GAME.server, Game.GAME.server.overworld(), new GameProfile(UUID.randomUUID(), "Second"));
        Game.GAME.server.getPlayerList().placeNewPlayer(second);
        second.moveTo(3000, 64, 0, 0, 0);
        // Second has an empty party, so the join adds nobody and Second is told why.
        assertTrue(Game.type("/boss join Second").contains("0 joined"));
        assertTrue(second.messages.getLast().text().getString().contains("no Pokémon able to battle"), second.messages.toString());
        PlayerExtensionsKt.party(second).add(PokemonProperties.Companion.parse("eevee level=50").create());
        assertTrue(Game.type("/boss join Second").contains("1 joined"));
        // Two trainers double the max; the share of HP already lost is kept.
        assertEquals(4 * base, boss.max());
        // Example: with base 100 the max goes from 200 to 400, and the HP goes from 100 to 200. A
        // delta of 1 allows for rounding.
        assertEquals(Math.round(0.5 * 4 * base), boss.hp(), 1);

        // What the mixins hand over: the battle a ball counts for, the copies' max HP.
        EmptyPokeBallEntity ball = new EmptyPokeBallEntity(player.level(), player);
        // A ball thrown at the boss entity counts for this trainer's battle.
        assertSame(battle, Bosses.ballBattle(boss.entity(), ball, null));
        Pokemon copy = battle.getSide2().getActors()[0].getPokemonList().getFirst().getEffectedPokemon();
        // The copy fighting in the battle reports the shared pool's max as its max HP.
        assertEquals(boss.max(), Bosses.maxHealth(copy));
        // A Pokémon that is not a boss copy gets null, so its own max HP is left alone.
        assertNull(Bosses.maxHealth(lead));
        // The health a battle shows for the boss becomes that trainer's bar.
        Bosses.healthChange(battle, battle.getSide2().getActors()[0], new BattleHealthChangePacket("p2a", 50f, 200f), null);
        assertEquals(0.25f, boss.trainers.getFirst().bar);

        // A line heard in one battle is echoed to the other battles, once.
        int before = second.messages.size();
        Bosses.forward(battle, Component.literal("Pikachu used Thunderbolt!"));
        // Forty ticks let the echo reach the other battle. Counting exactly one match shows it was
        // not sent twice.
        Game.GAME.tick(40);
        assertEquals(1, second.messages.stream().skip(before).filter(m -> m.text().getString().equals("Pikachu used Thunderbolt!")).count());

        // A trainer whose battle ends leaves, and the max falls back.
        BattleRegistry.getBattleByParticipatingPlayer(second).stop();
        Game.GAME.tick(1);
        // With one trainer left the max drops back to 2 × base.
        assertEquals(2 * base, boss.max());
        assertFalse(boss.fighting(second));
    }

    @Test
    void aLopsidedBattleIsTrimmedToTheSlotsEachSideHolds() {
        ServerPlayer player = Game.GAME.player;
        Pokemon partner = PokemonProperties.Companion.parse("eevee level=50").create();
        PlayerExtensionsKt.party(player).add(partner);
        try {
            player.moveTo(3400, 64, 0, 0, 0);
            // Doubles against a boss whose rules give the trainer one lead.
            Boss.Rules rules = new Boss.Rules() {
                @Override public boolean lopsided() { return true; }
            };
            // Spawns through Bosses directly with an empty custom definition, bypassing the
            // command.
            boss = Bosses.of(Bosses.spawn(player.serverLevel(), BossDef.empty(Wormholes.id("custom")), "pikachu level=50",
                    new Vec3(3400, 64, 4), 180f, 2, 1f, rules));
            assertTrue(boss.join(player, null) instanceof SuccessfulBattleStart);
            PokemonBattle battle = BattleRegistry.getBattleByParticipatingPlayer(player);
            // Both sides end with one active slot, even though the format is doubles.
            assertEquals(1, battle.getSide2().getActors()[0].getActivePokemon().size());
            assertEquals(1, battle.getSide1().getActors()[0].getActivePokemon().size());
        } finally {
            PlayerExtensionsKt.party(player).remove(partner);
        }
    }

    @Test
    void aFormChangePausesTheBossForItsPowerUp() {
        boss = spawn("/boss spawn hoopa_unbound", 3100);
        Game.type("/boss join");
        Game.type("/boss hp 40");
        String shown = Game.type("/boss list");
        // Dropping to 40 percent makes Hoopa change form, and the list shows both the new form and
        // the pause.
        assertTrue(shown.contains("form Hoopa Unbound") && shown.contains(", paused"), shown);
        assertTrue(boss.entity().getPokemon().getAspects().contains("unbound"));
        // The definition's power_up_ticks (80 by default) holds the boss.
        Game.GAME.tick(60);
        assertFalse(boss.paused());
    }

    @Test
    void aBeatenBossIsCatchableUntilItsTrainersLeave() {
        boss = spawn("/boss spawn ultra_beast", 3200);
        Game.type("/boss join");
        assertTrue(boss.entity().isUncatchable());
        // At zero HP the boss enters the catch phase, becomes catchable and saves a catching flag
        // in its data.
        Game.type("/boss hp 0");
        assertEquals(Boss.Phase.CATCH, boss.phase());
        assertFalse(boss.entity().isUncatchable());
        assertTrue(boss.entity().getPokemon().getPersistentData().getCompound(Boss.DATA).getBoolean("catching"));

        BattleRegistry.getBattleByParticipatingPlayer(Game.GAME.player).stop();
        // Once the last trainer's battle ends, two ticks are enough for the boss to be removed and
        // unregistered.
        Game.GAME.tick(2);
        assertTrue(boss.entity().isRemoved());
        assertNull(Bosses.of(boss.entity()));
        assertNull(BattleRegistry.getBattleByParticipatingPlayer(Game.GAME.player));
    }

    @Test
    void aBossLeftAloneHealsFully() {
        // The config comes from the shared BossConfig instance, so the change below is seen by the
        // boss and must be undone.
        Game.GAME.getClass(); // the config is loaded at start
        int heal = BossConfig.get().emptyHealSeconds;
        BossConfig.get().emptyHealSeconds = 3;
        try {
            boss = spawn("/boss spawnProperties pikachu level=50", 3300);
            // No trainer ever joins, so the boss is left alone with 10 percent HP.
            Game.type("/boss hp 10");
            assertTrue(boss.hp() < boss.max());
            Game.GAME.tick(40);
            assertEquals(boss.max(), boss.hp());
        } finally {
            // Restores the shared setting even if an assertion fails.
            BossConfig.get().emptyHealSeconds = heal;
        }
    }
}
