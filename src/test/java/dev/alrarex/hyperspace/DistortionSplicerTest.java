/*
 * Drives the distortion splicer through the game host the way a player would, using the one shared
 * host player. use() equips the stack, posts the right-click event, lets the item run only when
 * nothing cancelled it, then ticks so that messages and world changes land before the caller reads
 * them. The tests cover refusals and their messages: away from a distortion, at one without
 * ground, and inside Hyperspace. They also cover a splice that opens a portal which starts a trip
 * when walked into, and the pity counter that forces Hoopa. Each test moves the player home or
 * puts back the data it changed, because later tests reuse the same player.
 */
package dev.alrarex.hyperspace;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.alrarex.wormholes.Wormholes;
import dev.alrarex.wormholes.modes.HwModes;
import host.Game;
import java.util.List;
import java.util.Set;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Display;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import org.junit.jupiter.api.Test;

class DistortionSplicerTest {
    /**
     * Every test here and in the other files that borrow use() and said() acts on this one player,
     * so positions and attached data carry over between tests.
     */
    private static final ServerPlayer PLAYER = Game.GAME.player;

    /** A right click with the stack in the main hand, as the host runs it: the event, then the item. */
    static InteractionResult use(ItemStack stack) {
        PLAYER.setItemInHand(InteractionHand.MAIN_HAND, stack);
        PlayerInteractEvent.RightClickItem event = NeoForge.EVENT_BUS.post(new PlayerInteractEvent.RightClickItem(PLAYER, InteractionHand.MAIN_HAND));
        // A cancelled event's result replaces the item's own, so a listener that refuses the click
        // decides the outcome without Item.use being called.
        InteractionResult result = event.isCanceled() ? event.getCancellationResult()
                : stack.getItem().use(PLAYER.level(), PLAYER, InteractionHand.MAIN_HAND).getResult();
        // Ten ticks let delayed effects and messages arrive before the caller checks said() or
        // world state.
        Game.GAME.tick(10);
        return result;
    }

    /** The last message the player was shown. */
    static String said() {
        // Reads only the newest message, so it must be called straight after the action being
        // checked.
        return PLAYER.messages.getLast().text().getString();
    }

    @Test
    void aSplicerOnlyWorksAtAnOpenableDistortion() {
        ItemStack splicer = new ItemStack(ModItems.DISTORTION_SPLICER.get());
        // Standing 100 blocks along z from where the distortion is made later, so none is near.
        HyperspaceCommandTest.stand(-60000, 80, -60100);
        assertEquals(InteractionResult.FAIL, use(splicer));
        assertEquals("No distortion is nearby.", said());

        HyperspaceCommandTest.wall(-60000, 80, -60000);
        HyperspaceCommandTest.stand(-60000, 80, -60000);
        Game.type("/hyperspace createDistortion");
        // A distortion made from this spot lies two blocks along z, at -59998 (DistortionsTest
        // finds it there). Clearing the block under it leaves the splice without ground.
        Game.GAME.server.overworld().setBlockAndUpdate(new BlockPos(-60000, 79, -59998), Blocks.AIR.defaultBlockState());
        // Zeroing the pity count first lets the next asserts show that the refusal left it
        // untouched.
        PLAYER.setData(Wormholes.SPLICES_WITHOUT_HOOPA, 0);
        assertEquals(InteractionResult.FAIL, use(splicer));
        assertEquals("The splicer needs solid ground to open a distortion.", said());
        // A refused splice costs nothing: no durability, no pity, and the distortion stays.
        assertEquals(0, splicer.getDamageValue());
        assertEquals(0, PLAYER.getData(Wormholes.SPLICES_WITHOUT_HOOPA));
        assertNotNull(Distortions.near(PLAYER));
        Game.type("/hyperspace clearDistortions 20");

        // Inside the Hyperspace dimension the splicer refuses even with a distortion nearby.
        PLAYER.teleportTo(Game.GAME.server.getLevel(Hyperspace.HYPERSPACE), 0.5, 100, 0.5, Set.of(), 0, 0);
        assertEquals(InteractionResult.FAIL, use(splicer));
        assertTrue(said().contains("You cant go to Hyperspace Hyperspace"));
        HyperspaceCommandTest.stand(0, 64, 0);
        HyperspaceCommandTest.settle();
    }

    @Test
    void theSplicerAtADistortionOpensAPortalAndWalkingInBeginsTheTrip() {
        // The finally block sends the player home even if an assert fails mid-trip, so later tests
        // don't start in Hyperspace.
        try {
            HyperspaceCommandTest.wall(-61000, 80, -61000);
            HyperspaceCommandTest.stand(-61000, 80, -61000);
            Game.type("/hyperspace createDistortion");
            assertEquals(InteractionResult.SUCCESS, use(new ItemStack(ModItems.DISTORTION_SPLICER.get())));
            // The splice leaves its rift at this spot, and the first rift found is expected to be
            // the portal.
            Rift portal = HyperspaceCommandTest.rifts(-61000, 80, -61000).getFirst();
            assertTrue(portal.portal());
            // Finds the countdown label by its tag among text displays within four blocks of the
            // portal.
            List<Display.TextDisplay> labels = Game.GAME.server.overworld().getEntitiesOfClass(Display.TextDisplay.class,
                    portal.getBoundingBox().inflate(4), label -> label.getTags().contains("hyperspace_wormholes_portal"));
            assertTrue(labels.getFirst().getText().getString().startsWith("Closes in "));
            // Waits out the opening time so the portal accepts the player.
            Game.GAME.tick(Rift.OPENING);
            // Puts the player at the portal's x and z, HEIGHT below the portal's y.
            PLAYER.teleportTo(Game.GAME.server.overworld(), portal.getX(), portal.getY() - Rift.HEIGHT, portal.getZ(), Set.of(), 0, 0);
            Game.GAME.tick(2);
            assertNotNull(TripsTest.trip());
            assertEquals(Hyperspace.HYPERSPACE, PLAYER.level().dimension());
        } finally {
            TripsTest.home();
        }
    }

    @Test
    void pityForcesHoopaUntilBeatenAndResetsOnHoopa() {
        // The pity threshold comes from the active mode, so the test reads it rather than fixing a
        // number.
        int pity = HwModes.hoopaPity(PLAYER);
        PLAYER.setData(Wormholes.HOOPA_BEATEN, false);
        PLAYER.setData(Wormholes.SPLICES_WITHOUT_HOOPA, pity);
        // With the count at the threshold and Hoopa unbeaten, both rolls must come up Hoopa when
        // the threshold is positive. When the threshold is zero, the test expects that the two
        // rolls are not both Hoopa.
        assertEquals(pity > 0, DistortionSplicer.rollHoopa(PLAYER, false) && DistortionSplicer.rollHoopa(PLAYER, false));
        PLAYER.setData(Wormholes.HOOPA_BEATEN, true);
        int hoopas = 0;
        // Once Hoopa is beaten, pity no longer forces it, so the plain chance must give fewer than
        // 60 Hoopas in 400 rolls (15%).
        for (int i = 0; i < 400; i++) if (DistortionSplicer.rollHoopa(PLAYER, false)) hoopas++;
        assertTrue(hoopas < 60, hoopas + " of 400");
        // A true second argument forces Hoopa whatever the counter or the beaten flag say.
        assertTrue(DistortionSplicer.rollHoopa(PLAYER, true));
        // counted(false) adds one to the splice count and counted(true) resets it to zero.
        DistortionSplicer.counted(PLAYER, false);
        assertEquals(pity + 1, PLAYER.getData(Wormholes.SPLICES_WITHOUT_HOOPA));
        DistortionSplicer.counted(PLAYER, true);
        assertEquals(0, PLAYER.getData(Wormholes.SPLICES_WITHOUT_HOOPA));
        // Puts the beaten flag back so the other tests see an unbeaten player.
        PLAYER.setData(Wormholes.HOOPA_BEATEN, false);
    }
}
