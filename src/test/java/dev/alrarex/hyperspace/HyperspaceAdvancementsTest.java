/*
 * Checks the mod's advancements. Play grants the root, going to Hyperspace grants
 * enter_hyperspace, both trees sit on fixed display positions, and popping balls fires the custom
 * trigger. The visibility walk decides which nodes of a tree show. earnedBy() builds an
 * advancement with one criterion on the hyperspace trigger for a named event and attaches a
 * listener for it to the player's progress. When the trigger fires that event, the advancement
 * completes, and tests read this through PlayerAdvancements.
 */
package dev.alrarex.hyperspace;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import host.Game;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import net.minecraft.advancements.Advancement;
import net.minecraft.advancements.AdvancementHolder;
import net.minecraft.advancements.AdvancementNode;
import net.minecraft.advancements.AdvancementTree;
import net.minecraft.advancements.Criterion;
import net.minecraft.advancements.CriterionTrigger;
import net.minecraft.advancements.DisplayInfo;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.PlayerAdvancements;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import org.junit.jupiter.api.Test;

class HyperspaceAdvancementsTest {
    private static final ServerPlayer PLAYER = Game.GAME.player;

    private static PlayerAdvancements advancements() {
        return Game.GAME.server.getPlayerList().getPlayerAdvancements(PLAYER);
    }

    /** An advancement earned by the hyperspace trigger's {@code event}, listened for on the player. */
    @SuppressWarnings("unchecked")
    private static AdvancementHolder earnedBy(String event) {
        // The registry holds triggers of unknown type, hence the unchecked cast to the hyperspace
        // trigger.
        var trigger = (CriterionTrigger<HyperspaceAdvancements.Event>) BuiltInRegistries.TRIGGER_TYPES.get(Hyperspace.id("hyperspace"));
        var instance = new HyperspaceAdvancements.Event(Optional.empty(), event);
        AdvancementHolder holder = new AdvancementHolder(Hyperspace.id("test/" + event),
                new Advancement(Optional.empty(), Optional.empty(), Map.of(event, new Criterion<>(trigger, instance))));
        // The listener must be in place before the event fires, or the criterion is never granted.
        trigger.addPlayerListener(advancements(), new CriterionTrigger.Listener<>(instance, holder, event));
        return holder;
    }

    @Test
    void theRootIsEarnedByPlayingAndEnterHyperspaceByGoingThere() {
        AdvancementHolder root = Game.GAME.server.getAdvancements().get(HyperspaceAdvancements.ROOT);
        AdvancementHolder enter = Game.GAME.server.getAdvancements().get(Hyperspace.id("hyperspace/enter_hyperspace"));
        // One tick lets the server grant the root.
        Game.GAME.tick(1);
        assertTrue(advancements().getOrStartProgress(root).isDone());
        // Entering Hyperspace and coming home is enough to grant enter_hyperspace.
        PLAYER.teleportTo(TripsTest.hyperspace(), 0.5, 100, 0.5, java.util.Set.of(), 0, 0);
        TripsTest.home();
        assertTrue(advancements().getOrStartProgress(enter).isDone());
    }

    @Test
    void bothTreesAreLaidOutOnTheirSpots() {
        AdvancementTree tree = Game.GAME.server.getAdvancements().tree();
        DisplayInfo sunAndMoon = tree.get(Hyperspace.id("wormholes/sun_and_moon")).advancement().display().orElseThrow();
        DisplayInfo golden = tree.get(Hyperspace.id("hyperspace/golden_glow")).advancement().display().orElseThrow();
        assertEquals(List.of(4.8f, -1.4f, 4.5f, 2.3f), List.of(sunAndMoon.getX(), sunAndMoon.getY(), golden.getX(), golden.getY()));
    }

    @Test
    void poppingBallsFiresTheTrigger() {
        AdvancementHolder popped = earnedBy("popped"), golden = earnedBy("golden");
        ServerLevel level = Game.GAME.server.overworld();
        HyperspaceCommandTest.stand(-57000, 80, -57000);
        FloatingBall ball = FloatingBalls.TYPE.get().create(level);
        ball.moveTo(-57000, 81, -56996);
        level.addFreshEntity(ball);
        // The poptest command pops the plain ball, so popped completes while golden stays open.
        Game.type("/hyperspace poptest");
        assertTrue(advancements().getOrStartProgress(popped).isDone());
        assertFalse(advancements().getOrStartProgress(golden).isDone());
        // A golden ball pops for its owner when nobody is popping it.
        FloatingBall gold = FloatingBalls.GOLDEN.get().create(level);
        gold.setOwner(PLAYER.getUUID());
        gold.moveTo(-57000, 81, -56996);
        level.addFreshEntity(gold);
        gold.pop(level);
        assertTrue(advancements().getOrStartProgress(golden).isDone());
    }

    @Test
    void aHiddenNodeShowsOnlyThroughWhatIsDoneBelowIt() {
        Map<String, AdvancementHolder> holders = new HashMap<>();
        // Each row gives a name, its parent, and whether its display is shown or hidden; null
        // means no parent or no display.
        for (String[] n : new String[][] {{"root", null, "shown"}, {"a", "root", "hidden"}, {"b", "a", "shown"},
                {"c", "root", "hidden"}, {"d", "root", "shown"}, {"e", "d", null}}) {
            Optional<ResourceLocation> parent = Optional.ofNullable(n[1]).map(p -> Hyperspace.id("hyperspace/" + p));
            Optional<DisplayInfo> display = Optional.ofNullable(n[2]).map(h -> new DisplayInfo(h.equals("hidden")));
            holders.put(n[0], new AdvancementHolder(Hyperspace.id("hyperspace/" + n[0]), new Advancement(parent, display, Map.of())));
        }
        AdvancementTree tree = new AdvancementTree();
        tree.addAll(holders.values());
        AdvancementNode root = tree.get(HyperspaceAdvancements.ROOT);
        assertTrue(HyperspaceAdvancements.ours(root));
        Map<String, Boolean> shown = new HashMap<>();
        List<String> done = List.of("b", "d");
        // substring(11) strips the "hyperspace/" prefix, leaving the bare node name.
        boolean any = HyperspaceAdvancements.visibility(root, node -> done.contains(node.holder().id().getPath().substring(11)),
                (node, visible) -> shown.put(node.holder().id().getPath().substring(11), visible));
        assertTrue(any);
        // Node a is hidden but shows because b below it is done. Node c is hidden with nothing
        // done below, so it stays hidden. Node e has no display and does not show.
        assertEquals(Map.of("root", true, "a", true, "b", true, "c", false, "d", true, "e", false), shown);
    }
}
