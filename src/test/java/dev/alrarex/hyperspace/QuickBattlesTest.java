/*
 * Drives quick battles from the client side: payloads sent to the server order a sent-out Pokémon
 * to use a move on a wild Pokémon or a block. The tests check PP spent, the targeting state held
 * in QuickBattleTargeting, and the action-bar messages that follow. The helpers place the player,
 * send out a Charmander of a chosen level with Ember in slot 0 and Growl in slot 1, and undo that
 * in each finally block. Each test works at its own x (6000, 6200, 6400) so their Pokémon stay
 * apart.
 */
package dev.alrarex.hyperspace;

import static dev.alrarex.hyperspace.TripsTest.PLAYER;
import static org.junit.jupiter.api.Assertions.*;

import com.cobblemon.mod.common.CobblemonBlocks;
import com.cobblemon.mod.common.api.moves.Move;
import com.cobblemon.mod.common.api.moves.MoveTemplate;
import com.cobblemon.mod.common.api.moves.categories.DamageCategories;
import com.cobblemon.mod.common.api.types.ElementalTypes;
import com.cobblemon.mod.common.entity.pokemon.PokemonEntity;
import com.cobblemon.mod.common.pokemon.Pokemon;
import dev.alrarex.wormholes.Wormholes;
import host.Game;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.level.ChunkEvent;
import net.neoforged.neoforge.network.PacketDistributor;
import org.junit.jupiter.api.Test;

class QuickBattlesTest {
    /**
     * The PP values here (25 for Ember, 40 for Growl) are the full PP the assertions expect before
     * any order.
     */
    static final MoveTemplate EMBER = new MoveTemplate("ember", ElementalTypes.FIRE, DamageCategories.INSTANCE.getSPECIAL(), 40, 25, "normal");
    static final MoveTemplate GROWL = new MoveTemplate("growl", ElementalTypes.NORMAL, DamageCategories.INSTANCE.getSTATUS(), 0, 40, "allAdjacentFoes");

    /** The player at (x, 101, 3000) with a sent-out Pokémon of the given level knowing Ember and Growl. */
    static PokemonEntity sentOut(int x, int level) {
        ServerLevel overworld = Game.GAME.server.overworld();
        // The player stands at x + 0.5 and the Pokémon appears two blocks east at x + 2.5, both on
        // z 3000.5.
        PLAYER.teleportTo(overworld, x + 0.5, 101, 3000.5, Set.of(), 0f, 0f);
        Pokemon mine = LevelScalingTest.inParty("charmander", level);
        mine.getMoveSet().setMove(0, EMBER.create());
        mine.getMoveSet().setMove(1, GROWL.create());
        return mine.sendOut(overworld, new Vec3(x + 2.5, 101, 3000.5), null, null);
    }

    /**
     * Returns the Pokémon to its ball, removes the entity, then takes it back out of the party.
     */
    static void recall(PokemonEntity mine) {
        mine.getPokemon().recall();
        mine.discard();
        LevelScalingTest.outOfParty(mine.getPokemon());
    }

    /**
     * Reads a named field of QuickBattleTargeting, the client-side state the aiming screen fills.
     */
    static Object shown(String name) throws Exception {
        return TasksTest.field(QuickBattleTargeting.class, name);
    }

    /**
     * Orders the move in the given slot against the entity with the given id; the remaining
     * payload values stay fixed at -1, empty and false.
     */
    static void order(int target, int slot) {
        PacketDistributor.sendToServer(new QuickBattles.Payload(target, slot, -1, Optional.empty(), false));
    }

    @Test
    void aimingShowsTheMovesAndAnOrderedMoveHitsTheWildPokemon() throws Exception {
        PokemonEntity mine = sentOut(6000, 30);
        PokemonEntity wild = SpawnsTest.wild(Game.GAME.server.overworld(), "eevee", 30, 6000.5, 101, 3005.5);
        try {
            Game.GAME.server.overworld().addFreshEntity(wild);
            // Aiming with no target fills the move list; the last MoveInfo value is 0 before any
            // order.
            PacketDistributor.sendToServer(new QuickBattles.Aim(Optional.empty()));
            assertEquals(List.of(new QuickBattles.MoveInfo("ember", 25, 25, 0), new QuickBattles.MoveInfo("growl", 40, 40, 0)),
                    shown("moves"));
            order(wild.getId(), 0);
            Move ember = mine.getPokemon().getMoveSet().getMoves().getFirst();
            // PP has already dropped from 25 to 24 right after the order is sent.
            assertEquals(24, ember.getCurrentPp());
            assertEquals(true, shown("busy"));
            // While the order is busy, Ember's entry shows 24 of 25 PP and its last value reads
            // 100.
            assertEquals(new QuickBattles.MoveInfo("ember", 24, 25, 100), ((List<?>) shown("moves")).getFirst());
            int health = wild.getPokemon().getCurrentHealth();
            // Typing a command returns the text shown so far; by then the hit has landed, and the
            // damage line must match the exact health lost.
            String seen = Game.type("/help");
            assertTrue(wild.getPokemon().getCurrentHealth() < health);
            assertTrue(seen.contains("[action bar] Eevee took " + (health - wild.getPokemon().getCurrentHealth()) + " damage!"), seen);
            assertEquals(false, shown("busy"));
        } finally {
            wild.discard();
            recall(mine);
        }
    }

    @Test
    void ordersFailingAnyCheckSpendNothingAndFarWeakerPokemonFaintOutright() {
        PokemonEntity mine = sentOut(6200, 60);
        ServerLevel overworld = Game.GAME.server.overworld();
        PokemonEntity weak = SpawnsTest.wild(overworld, "eevee", 5, 6200.5, 101, 3005.5);
        PokemonEntity far = SpawnsTest.wild(overworld, "eevee", 60, 6200.5, 101, 3020.5);
        PokemonEntity shiny = SpawnsTest.wild(overworld, "eevee", 60, 6198.5, 101, 3004.5);
        try {
            shiny.getPokemon().setShiny(true);
            for (PokemonEntity wild : List.of(weak, far, shiny)) overworld.addFreshEntity(wild);
            // Four orders that should be refused: Growl in slot 1, empty slot 5, a target 20
            // blocks south at z 3020.5, and a shiny target.
            order(weak.getId(), 1);
            order(weak.getId(), 5);
            order(far.getId(), 0);
            order(shiny.getId(), 0);
            List<Move> moves = mine.getPokemon().getMoveSet().getMoves();
            // None of the refused orders spent PP, so both moves are still full.
            assertEquals(25, moves.get(0).getCurrentPp());
            assertEquals(40, moves.get(1).getCurrentPp());
            // Forty levels apart, the weaker side faints without damage being rolled.
            order(weak.getId(), 0);
            // The second order hits an already fainted Eevee, so PP stays at 24 rather than 23.
            order(weak.getId(), 0);
            assertEquals(24, moves.get(0).getCurrentPp());
            assertTrue(Game.type("/help").contains("[action bar] Eevee fainted!"));
            assertTrue(weak.getPokemon().isFainted());
        } finally {
            for (PokemonEntity wild : List.of(weak, far, shiny)) wild.discard();
            recall(mine);
        }
    }

    @Test
    void aMoveAimedAtAMonitorSmashesIt() {
        PokemonEntity mine = sentOut(6400, 30);
        ServerLevel overworld = Game.GAME.server.overworld();
        BlockPos monitor = new BlockPos(6400, 101, 3004);
        try {
            // Flag 3 both notifies neighbours and sends the change to clients.
            overworld.setBlock(monitor, CobblemonBlocks.MONITOR.defaultBlockState(), 3);
            // A strike names a block instead of an entity; PP is spent at once, but the monitor
            // only shows damage after 20 ticks.
            PacketDistributor.sendToServer(new QuickBattles.Strike(monitor, 0, -1, Optional.empty(), false));
            assertEquals(24, mine.getPokemon().getMoveSet().getMoves().getFirst().getCurrentPp());
            Game.GAME.tick(20);
            assertTrue(overworld.getBlockState(monitor).is(CobblemonBlocks.DAMAGED_MONITOR));
            // A strike out of reach reads nothing at its block, so no chunk is generated there.
            PLAYER.teleportTo(Game.GAME.server.getLevel(Wormholes.ULTRA_DESERT), 6400.5, 101, 3000.5, Set.of(), 0f, 0f);
            List<ChunkPos> loaded = new ArrayList<>();
            // Chunk x 1000 is where the far strike lands: 16008 / 16 = 1000.5, which floors to
            // 1000.
            NeoForge.EVENT_BUS.addListener((ChunkEvent.Load event) -> {
                if (event.getChunk().getPos().x == 1000) loaded.add(event.getChunk().getPos());
            });
            // The player is now in another dimension, about 10,000 blocks from this spot, so the
            // strike is out of reach.
            PacketDistributor.sendToServer(new QuickBattles.Strike(new BlockPos(16008, 64, 16008), 0, -1, Optional.empty(), false));
            assertEquals(List.of(), loaded);
        } finally {
            recall(mine);
        }
    }
}
