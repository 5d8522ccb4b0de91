/*
 * Drives the /hyperspace command through Game.type against a live server, then checks the chat
 * text it returns and the world it leaves. The static helpers build each scene: stand moves the
 * player to a block centre, wall lays the floor and wall the distortion commands need, rifts
 * collects rift entities near a spot, and settle empties pending chat. Every test starts from
 * settle, so Game.type returns only the output of its own command. Each test works at its own
 * far-apart coordinates, so one test's blocks and entities stay out of another's search box.
 */
package dev.alrarex.hyperspace;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cobblemon.mod.common.entity.pokemon.PokemonEntity;
import dev.alrarex.wormholes.GameplayConfig;
import dev.alrarex.wormholes.Wormholes;
import host.Game;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Display;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.AABB;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class HyperspaceCommandTest {
    /**
     * The one player every command here is typed as and every check reads from.
     */
    private static final ServerPlayer PLAYER = Game.GAME.player;

    /** Stands the player at (x, y, z) in the Overworld facing +z. */
    static void stand(double x, double y, double z) {
        // The half-block offsets put the player in the middle of block (x, z); yaw 0 faces +z,
        // toward where wall builds.
        PLAYER.teleportTo(Game.GAME.server.overworld(), x + 0.5, y, z + 0.5, Set.of(), 0, 0);
    }

    /** A stone floor under (x, y, z) and a 5 wide, 4 high stone wall 3 blocks ahead (+z). */
    static void wall(int x, int y, int z) {
        ServerLevel level = Game.GAME.server.overworld();
        // The floor spans x-3..x+3 and z-1..z+4 one block below y, so the player's block and the
        // three ahead all stand on stone.
        for (BlockPos pos : BlockPos.betweenClosed(x - 3, y - 1, z - 1, x + 3, y - 1, z + 4)) level.setBlockAndUpdate(pos, Blocks.STONE.defaultBlockState());
        // The wall fills x-2..x+2, y..y+3 at z+3, so a distortion made from (x, y, z) lands at
        // z+2, just in front of it, as the -64998 case shows.
        for (BlockPos pos : BlockPos.betweenClosed(x - 2, y, z + 3, x + 2, y + 3, z + 3)) level.setBlockAndUpdate(pos, Blocks.STONE.defaultBlockState());
    }

    static List<Rift> rifts(int x, int y, int z) {
        // Inflating the single-block box by 8 searches 17 blocks along each axis, centred on the
        // block.
        return Game.GAME.server.overworld().getEntitiesOfClass(Rift.class, new AABB(new BlockPos(x, y, z)).inflate(8));
    }

    /** Shows and forgets what the player was sent outside a typed command. */
    static void settle() {
        // The pity query only reports, so typing it lets printed drain everything queued so far.
        Game.type("/hyperspace pity");
        Game.printed();
    }

    @BeforeEach
    void startQuiet() {
        // Drains chat left by earlier tests, so the exact-string assertions below see only their
        // own command.
        settle();
    }

    @Test
    void pityIsShownSetWithinTheCapAndCleared() {
        Game.type("/hyperspace pity set 3");
        assertEquals(3, PLAYER.getData(Wormholes.SPLICES_WITHOUT_HOOPA));
        assertEquals("[chat] Your pity is 3.\n", Game.type("/hyperspace pity"));
        // The cap is read from the live gameplay config, so the refused value is always one above
        // whatever it is set to.
        int cap = GameplayConfig.get().hoopaPity;
        assertTrue(Game.type("/hyperspace pity set " + (cap + 1)).contains("Cannot set pity above " + cap + "."));
        assertTrue(Game.type("/hyperspace pity set -1").contains("negative"));
        // Both refusals leave the stored pity at its earlier 3.
        assertEquals(3, PLAYER.getData(Wormholes.SPLICES_WITHOUT_HOOPA));
        assertEquals("[chat] Cleared your pity.\n", Game.type("/hyperspace pity clear"));
        assertEquals(0, PLAYER.getData(Wormholes.SPLICES_WITHOUT_HOOPA));
        // Clearing when the pity is zero is reported rather than passing silently.
        assertEquals("[chat] You have no pity to clear.\n", Game.type("/hyperspace pity clear"));
    }

    @Test
    void bossClearedSetsTheFlagForTheCallerOrTheTargets() {
        // With no target the caller, named Player here, gets the flag.
        assertEquals("[chat] Set boss cleared to true for Player.\n", Game.type("/hyperspace bossCleared true"));
        assertTrue(PLAYER.getData(Wormholes.HOOPA_BEATEN));
        Game.type("/hyperspace bossCleared false @a");
        assertFalse(PLAYER.getData(Wormholes.HOOPA_BEATEN));
    }

    @Test
    void aDistortionIsCreatedLocatedAndCleared() {
        // No distortion of the player's own may take the test's wall meanwhile.
        var most = Game.GAME.server.getGameRules().getRule(Wormholes.MAX_DISTORTIONS_PER_PLAYER);
        // The rule's current value is kept so finally can restore it whatever the assertions do.
        int usual = most.get();
        most.set(0, Game.GAME.server);
        try {
            wall(-65000, 80, -65000);
            stand(-65000, 80, -65000);
            // Option and type names match regardless of case, and types may be split by commas or
            // slashes; the repeated fire is dropped, giving "fire / water".
            String made = Game.type("/hyperspace createDistortion Star=3 TYPE=Fire,water/fire");
            assertEquals("[chat] Created a spatial distortion: ★★★ fire / water at -65000 80 -64998, 60m left\n", made);
            assertEquals(1, rifts(-65000, 80, -64998).size());
            // A second one on the same spot replaces the first, rift and all.
            Game.type("/hyperspace createDistortion boss=hoopa_unbound");
            assertTrue(Distortions.nearest(PLAYER).hoopa);
            // Exactly one distortion remains at the spot, so the first was replaced rather than
            // stacked.
            assertEquals(1, Distortions.all(Game.GAME.server).stream().filter(d -> d.x == -65000 && d.z == -64998).count());
            assertEquals(1, rifts(-65000, 80, -64998).size());

            // Standing at z=-64900 puts the distortion at z=-64998 98 blocks away.
            stand(-65000, 80, -64900);
            String located = Game.type("/hyperspace locateDistortion");
            assertEquals("[chat] The nearest distortion is at [-65000, 80, -64998] (98 blocks away)\n", located);
            // The radius is a distance limit: 50 falls short of the 98-block gap and 100 reaches
            // it.
            assertEquals("[chat] There are no distortions nearby.\n", Game.type("/hyperspace clearDistortions 50"));
            assertEquals("[chat] Cleared 1 distortion.\n", Game.type("/hyperspace clearDistortions 100"));
            assertTrue(rifts(-65000, 80, -64998).isEmpty());
            assertTrue(Game.type("/hyperspace locateDistortion").contains("no distortions within 500 blocks"));
        } finally {
            most.set(usual, Game.GAME.server);
        }
    }

    @Test
    void createDistortionRefusesBadOptionsBeforePlacing() {
        wall(-64000, 80, -64000);
        stand(-64000, 80, -64000);
        // Each row pairs an option string with a fragment the refusal must contain; on failure the
        // assert message shows the option and the full output.
        for (String[] bad : new String[][] {
                {"boss=hoopa_unbound star=2", "cannot use any other arguments"},
                {"type=fire legendary=random", "only use one of type/s, legendary or megaPokemon"},
                {"types=fire,water,grass,ice", "up to 3 types"},
                {"type=lava", "do not exist"},
                {"type=,", "do not exist"},
                {"star=6", "from 1 to 5"},
                {"legendary=pikachu", "only use Legendary"},
                {"legendary=nothing_at_all", "does not exist"},
                {"megaPokemon=pikachu", "does not have a Mega"},
                {"boss=necrozma_megalopolis", "cannot be reached through a distortion"},
                {"boss=nobody", "boss provided does not exist"},
                {"colour=red", "That option does not exist"}}) {
            String shown = Game.type("/hyperspace createDistortion " + bad[0]);
            assertTrue(shown.contains(bad[1]), bad[0] + " -> " + shown);
        }
        // None of the refused commands placed a rift at the spot two blocks ahead.
        assertTrue(rifts(-64000, 80, -63998).isEmpty());
        // Ten blocks back the player is past the floor's z-1 edge, so there is no room and the
        // size check refuses.
        stand(-64000, 80, -64010);
        assertTrue(Game.type("/hyperspace createDistortion").contains("Requires 3x3 area"));
    }

    @Test
    void portalOptionsAreCheckedAndAMalformedNameIsAFriendlyError() {
        stand(-63500, 80, -63500);
        // The portal command parses its own option set: unlike createDistortion, type names are
        // case-sensitive, so "Fire" is unknown, and a name with a colon is reported as an unknown
        // Pokemon.
        for (String[] bad : new String[][] {
                {"star=6", "star must be 0 to 5"},
                {"cal=0", "cal must be a whole number"},
                {"type=Fire", "Unknown type: Fire"},
                {"legendary=Bad:Name", "Unknown Pokemon: Bad:Name"},
                {"mega=nothing_at_all", "No Mega for"},
                {"size=2", "Unknown option: size"}}) {
            String shown = Game.type("/hyperspace portal " + bad[0]);
            assertTrue(shown.contains(bad[1]), bad[0] + " -> " + shown);
        }
        // Valid options still fail here because this test built no floor under the player.
        assertTrue(Game.type("/hyperspace portal star=2").contains("needs solid ground"));
    }

    @Test
    void theTestCommandsGiveSplicersAndDonuts() {
        // Every slot is emptied so the given items fill the inventory from slot 0 in order.
        for (int i = 0; i < PLAYER.getInventory().getContainerSize(); i++) PLAYER.getInventory().setItem(i, ItemStack.EMPTY);
        Game.type("/hyperspace splicer");
        Game.type("/hyperspace splicer hoopa");
        Game.type("/hyperspace donuts");
        List<ItemStack> held = new ArrayList<>();
        for (int i = 0; i < PLAYER.getInventory().getContainerSize(); i++) {
            if (!PLAYER.getInventory().getItem(i).isEmpty()) held.add(PLAYER.getInventory().getItem(i));
        }
        // One plain splicer, one hoopa splicer and eighteen donuts make twenty stacks.
        assertEquals(20, held.size());
        // Slot 0 holds the plain splicer, with four uses and no glint; slot 1, the hoopa splicer,
        // has the glint.
        assertEquals(4, held.get(0).getMaxDamage());
        assertFalse(held.get(0).getItem().isFoil(held.get(0)));
        assertTrue(held.get(1).getItem().isFoil(held.get(1)));
        // Donuts follow from slot 2, one berry each: occa first and roseli last, in slot 19.
        assertEquals(List.of(ResourceLocation.parse("cobblemon:occa_berry")), DonutItem.berries(held.get(2)));
        assertTrue(held.get(2).getHoverName().getString().startsWith("Curry Donut ("), held.get(2).getHoverName().getString());
        assertEquals(List.of(ResourceLocation.parse("cobblemon:roseli_berry")), DonutItem.berries(held.get(19)));
        // Clears again so later tests do not find these items.
        for (int i = 0; i < PLAYER.getInventory().getContainerSize(); i++) PLAYER.getInventory().setItem(i, ItemStack.EMPTY);
    }

    @Test
    void poptestPopsTheNearestPlainBall() {
        ServerLevel level = Game.GAME.server.overworld();
        stand(-63000, 80, -63000);
        assertEquals("[chat] no Floating Poke Ball nearby\n", Game.type("/hyperspace poptest"));
        FloatingBall golden = FloatingBalls.GOLDEN.get().create(level);
        golden.moveTo(-62997, 81, -63000);
        level.addFreshEntity(golden);
        // A golden ball three blocks away is not a plain ball and is still skipped.
        assertEquals("[chat] no Floating Poke Ball nearby\n", Game.type("/hyperspace poptest"));
        FloatingBall ball = FloatingBalls.TYPE.get().create(level);
        ball.moveTo(-63000, 81, -62990);
        level.addFreshEntity(ball);
        // No trip counts as five stars, which keeps the whole 2500; one roll of the ball's table drops one item.
        assertEquals("[chat] [poptest] stars=5 money=2500 items=1\n", Game.type("/hyperspace poptest"));
        // Only the plain ball is popped; the golden one is discarded by hand afterwards.
        assertTrue(ball.isRemoved());
        assertFalse(golden.isRemoved());
        golden.discard();
    }

    @Test
    void summonRingsTheLegendInThroughHoopasPortal() {
        wall(-62000, 80, -62000);
        stand(-62000, 80, -62000);
        // The command prints nothing; its effect plays out over the ticks that follow.
        assertEquals("", Game.type("/hyperspace summon mewtwo"));
        ServerLevel level = Game.GAME.server.overworld();
        AABB around = PLAYER.getBoundingBox().inflate(24);
        List<ItemStack> shown = new ArrayList<>();
        List<PokemonEntity> legends = List.of();
        // Ticks one at a time, up to 400, until a Mewtwo is within 24 blocks, collecting every
        // item display seen on each tick, because the ring and portal displays are only checked
        // after the loop.
        for (int tick = 0; tick < 400 && legends.isEmpty(); tick++) {
            Game.GAME.tick(1);
            level.getEntitiesOfClass(Display.ItemDisplay.class, around, display -> true).forEach(d -> shown.add(d.getItemStack()));
            legends = level.getEntitiesOfClass(PokemonEntity.class, around, p -> p.getPokemon().getSpecies().getName().equals("Mewtwo"));
        }
        assertTrue(shown.stream().anyMatch(stack -> stack.is(ModItems.HOOPA_THROWN_RING.get())), "Hoopa throws its ring");
        assertTrue(shown.stream().anyMatch(stack -> stack.is(ModItems.HOOPA_PORTAL_CLOSED.get())), "and it opens as a portal");
        assertEquals(1, legends.size(), "the legend is rung in");
        legends.getFirst().discard();
    }

    @Test
    void summonAndArenaRefuseWhatTheyCannotDo() {
        // An unreadable dist value is refused, with the option echoed back.
        assertEquals("[chat] Bad dist: dist=far\n", Game.type("/hyperspace summon mew dist=far"));
        assertEquals("[chat] Go to Hyperspace first\n", Game.type("/hyperspace arena seat"));
    }
}
