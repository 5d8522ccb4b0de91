/*
 * Tests the trip task board and legendary missions. Each island's board lives in WorldData as a
 * CompoundTag with parallel "kinds" and "progress" int arrays. Catches, quick defeats and battle
 * or hand kills move it forward, rewards go into the player's inventory, and the client sidebar
 * mirrors it in TasksHud's static fields, which the tests read by reflection. The board helper
 * overwrites a rolled board, so a test can choose its task kinds.
 */
package dev.alrarex.hyperspace;

import static dev.alrarex.hyperspace.TripsTest.PLAYER;
import static org.junit.jupiter.api.Assertions.*;

import com.cobblemon.mod.common.api.battles.model.PokemonBattle;
import com.cobblemon.mod.common.api.events.CobblemonEvents;
import com.cobblemon.mod.common.api.events.battles.BattleFaintedEvent;
import com.cobblemon.mod.common.api.events.pokemon.PokemonCapturedEvent;
import com.cobblemon.mod.common.api.pokemon.PokemonSpecies;
import com.cobblemon.mod.common.battles.BattleFormat;
import com.cobblemon.mod.common.battles.BattleSide;
import com.cobblemon.mod.common.battles.actor.PlayerBattleActor;
import com.cobblemon.mod.common.battles.actor.PokemonBattleActor;
import com.cobblemon.mod.common.battles.ai.StrongBattleAI;
import com.cobblemon.mod.common.battles.pokemon.BattlePokemon;
import com.cobblemon.mod.common.entity.pokemon.PokemonEntity;
import com.cobblemon.mod.common.pokemon.Pokemon;
import host.Game;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.core.Holder;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Items;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import org.junit.jupiter.api.Test;

class TasksTest {
    /** What a client-side class holds, as its payload handler left it. */
    static Object field(Class<?> type, String name) throws Exception {
        Field field = type.getDeclaredField(name);
        // setAccessible lets a private field be read, and passing null to get works only because
        // the field is static.
        field.setAccessible(true);
        return field.get(null);
    }

    /** The client sidebar's "tasks" or "missions". */
    @SuppressWarnings("unchecked")
    static List<Tasks.Line> shown(String list) throws Exception {
        return (List<Tasks.Line>) field(TasksHud.class, list);
    }

    static int count(Item item) {
        // Adds up the stack counts over every inventory slot, so a reward split across stacks is
        // still counted in full.
        int n = 0;
        for (int i = 0; i < PLAYER.getInventory().getContainerSize(); i++)
            if (PLAYER.getInventory().getItem(i).is(item)) n += PLAYER.getInventory().getItem(i).getCount();
        return n;
    }

    static CompoundTag board(WorldData.Trip trip, Tasks.Kind... kinds) {
        CompoundTag board = WorldData.get(Game.GAME.server).tasks.get(trip.island);
        // Ordinals of the chosen kinds replace the rolled ones, and progress restarts with one
        // zero per kind. The tag is the one held in WorldData, so later reads of it see what Tasks
        // writes.
        board.putIntArray("kinds", java.util.Arrays.stream(kinds).mapToInt(Enum::ordinal).toArray());
        board.putIntArray("progress", new int[kinds.length]);
        return board;
    }

    static void capture(Pokemon pokemon) {
        // Posting the capture event directly counts as a catch by the player without a ball ever
        // being thrown.
        CobblemonEvents.POKEMON_CAPTURED.post(new PokemonCapturedEvent(pokemon, PLAYER, null));
    }

    @Test
    void aBoardIsRolledOnArrivalFilledByCatchesAndSentToTheSidebar() throws Exception {
        try {
            WorldData.Trip trip = TripsTest.enter(TripsTest.portal(5000, 3000, 60));
            List<Tasks.Line> lines = shown("tasks");
            // A fresh board has three different tasks, each at zero and paying one of the player's
            // HoopaStars candies.
            assertEquals(3, lines.size());
            assertEquals(3, lines.stream().map(Tasks.Line::text).distinct().count());
            assertTrue(lines.stream().allMatch(line -> line.progress() == 0 && line.reward().equals(HoopaStars.candyName(PLAYER) + " x1")));
            CompoundTag board = board(trip, Tasks.Kind.CATCH, Tasks.Kind.QUICK, Tasks.Kind.DEFEAT);
            Item candy = HoopaStars.candy(PLAYER);
            int candies = count(candy);
            // Four catches against a catch-three task: it finishes at 3 of 3 and pays one candy
            // once, and the fourth catch adds nothing.
            for (int i = 0; i < 4; i++) capture(PokemonSpecies.getByName("eevee").create(5));
            assertEquals(candies + 1, count(candy));
            assertEquals(new Tasks.Line("Catch 3 Pokémon.", HoopaStars.candyName(PLAYER) + " x1", 3, 3), shown("tasks").getFirst());
            // Five quick wins finish the other two; the finished board places a golden ball for the player.
            for (int i = 0; i < 5; i++) Tasks.quickDefeat(PLAYER);
            // One candy for each of the two remaining tasks brings the total gained to three.
            assertEquals(candies + 3, count(candy));
            assertTrue(shown("tasks").stream().allMatch(Tasks.Line::done));
            // The "golden" list, read as tag type 11 (int arrays), holds one entry for the
            // finished board.
            assertEquals(1, board.getList("golden", 11).size());
            // A player logging in is sent the board again (here outside Hyperspace, which would send them out).
            Tasks.left(PLAYER);
            // Tasks.left clears the sidebar but keeps the board, which the login event below sends
            // again.
            assertTrue(shown("tasks").isEmpty());
            PLAYER.teleportTo(Game.GAME.server.overworld(), 5000.5, 101, 3000.5, java.util.Set.of(), 0f, 0f);
            NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedInEvent(PLAYER));
            assertEquals(3, shown("tasks").size());
            // Leaving clears the sidebar and forgets the board.
            Trips.leave(PLAYER, false);
            assertTrue(shown("tasks").isEmpty());
            // Once the trip ends, the island's board entry is gone from WorldData.
            assertFalse(WorldData.get(Game.GAME.server).tasks.containsKey(trip.island));
        } finally {
            TripsTest.home();
        }
    }

    @Test
    void wildPokemonDefeatedInBattleOrByHandCountOnce() throws Exception {
        try {
            WorldData.Trip trip = TripsTest.enter(TripsTest.portal(5200, 3000, 60));
            CompoundTag board = board(trip, Tasks.Kind.DEFEAT, Tasks.Kind.BALLS, Tasks.Kind.QUICK);
            // The wild Pokémon is never added to the level, because the events below only need it
            // as their subject.
            PokemonEntity wild = SpawnsTest.wild(TripsTest.hyperspace(), "eevee", 5, PLAYER.getX(), PLAYER.getY(), PLAYER.getZ());
            BattlePokemon fainted = new BattlePokemon(wild.getPokemon(), wild.getPokemon(), new ArrayList<>(), new ArrayList<>());
            PokemonBattle battle = new PokemonBattle(BattleFormat.Companion.getGEN_9_SINGLES(),
                    new BattleSide(new PlayerBattleActor(PLAYER.getUUID(), new ArrayList<>())),
                    new BattleSide(new PokemonBattleActor(wild.getPokemon().getUuid(), fainted, 0f, new StrongBattleAI(5))));
            // The faint in battle counts once toward DEFEAT, the board's first kind.
            CobblemonEvents.BATTLE_FAINTED.post(new BattleFaintedEvent(battle, fainted));
            DamageSource attack = new DamageSource(Holder.direct(new DamageType("player")), PLAYER, PLAYER);
            // The same Pokémon then dying does not count again; another one killed by the player does.
            NeoForge.EVENT_BUS.post(new LivingDeathEvent(wild, attack));
            // The hand kill of the same Pokémon still leaves progress[0] at 1; DEFEAT sits at
            // index 0 because it was passed first to board.
            assertEquals(1, board.getIntArray("progress")[0]);
            PokemonEntity other = SpawnsTest.wild(TripsTest.hyperspace(), "eevee", 5, PLAYER.getX(), PLAYER.getY(), PLAYER.getZ());
            NeoForge.EVENT_BUS.post(new LivingDeathEvent(other, attack));
            assertEquals(2, board.getIntArray("progress")[0]);
            // The sidebar's first line shows the same count of 2.
            assertEquals(2, shown("tasks").getFirst().progress());
        } finally {
            TripsTest.home();
        }
    }

    @Test
    void aLegendaryTripsMissionIsRewardedForTheBoss() throws Exception {
        try {
            Portals.Entry e = TripsTest.portal(5400, 3000, 60);
            e.legendary = "zapdos";
            TripsTest.enter(e);
            // A legendary trip shows no ordinary tasks. It has only the boss mission, at 0 of 1,
            // paying an Enchanted Golden Apple and three candies.
            assertTrue(shown("tasks").isEmpty());
            assertEquals(List.of(new Tasks.Line("Catch or defeat the legendary Pokémon.",
                    "Enchanted Golden Apple x1, " + HoopaStars.candyName(PLAYER) + " x3", 0, 1)), shown("missions"));
            // 20 ticks let the boss spawn before it is looked up.
            Game.GAME.tick(20);
            Pokemon boss = Spawns.wild(TripsTest.hyperspace()).stream().map(PokemonEntity::getPokemon)
                    .filter(Spawns::isBoss).findFirst().orElseThrow();
            int apples = count(Items.ENCHANTED_GOLDEN_APPLE);
            int candies = count(HoopaStars.candy(PLAYER));
            // Capturing the boss completes the mission and pays both rewards at once.
            capture(boss);
            assertEquals(apples + 1, count(Items.ENCHANTED_GOLDEN_APPLE));
            assertEquals(candies + 3, count(HoopaStars.candy(PLAYER)));
            assertTrue(shown("missions").getFirst().done());
        } finally {
            TripsTest.home();
        }
    }
}
