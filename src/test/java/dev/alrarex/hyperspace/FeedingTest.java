/*
 * Checks how a donut reaches Hoopa at a distortion. Using a donut with no distortion nearby
 * succeeds but only gives a message. At a distortion without a Hoopa, the use fails with an
 * action-bar note and keeps the stack. Right-clicking a wild Hoopa with a donut is handled through
 * the entity-interact event: it is refused when the distortion lacks ground, and a repeat click
 * soon after is swallowed silently. Stack counts are checked so that no refusal uses up a donut.
 */
package dev.alrarex.hyperspace;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cobblemon.mod.common.api.pokemon.PokemonProperties;
import com.cobblemon.mod.common.entity.pokemon.PokemonEntity;
import host.Game;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import org.junit.jupiter.api.Test;

class FeedingTest {
    private static final ServerPlayer PLAYER = Game.GAME.player;
    private static final ServerLevel OVERWORLD = Game.GAME.server.overworld();
    /**
     * Looked up by id from the item registry because the berry belongs to Cobblemon.
     */
    private static final Item OCCA = BuiltInRegistries.ITEM.get(ResourceLocation.parse("cobblemon:occa_berry"));

    /**
     * Posts only the event and never runs the entity's own interaction, so the caller sees just
     * whether a listener cancelled it.
     */
    private static PlayerInteractEvent.EntityInteract click(PokemonEntity target) {
        return NeoForge.EVENT_BUS.post(new PlayerInteractEvent.EntityInteract(PLAYER, InteractionHand.MAIN_HAND, target));
    }

    /**
     * The entity is spawned into the overworld at the given spot with no owner.
     */
    private static PokemonEntity wild(String species, double x, double y, double z) {
        PokemonEntity entity = PokemonProperties.Companion.parse(species).createEntity(OVERWORLD);
        entity.moveTo(x, y, z);
        OVERWORLD.addFreshEntity(entity);
        return entity;
    }

    @Test
    void aDonutNeedsADistortionAndAHoopa() {
        ItemStack donut = DonutItem.withBerry(OCCA, 3);
        HyperspaceCommandTest.stand(-59000, 80, -59100);
        // Unlike the splicer, a donut use with no distortion nearby still returns SUCCESS.
        assertEquals(InteractionResult.SUCCESS, DistortionSplicerTest.use(donut));
        assertEquals("No distortion is nearby.", DistortionSplicerTest.said());

        HyperspaceCommandTest.wall(-59000, 80, -59000);
        HyperspaceCommandTest.stand(-59000, 80, -59000);
        Game.type("/hyperspace createDistortion");
        assertEquals(InteractionResult.FAIL, DistortionSplicerTest.use(donut));
        assertEquals("Hoopa isn't here to take the donut.", DistortionSplicerTest.said());
        // The Hoopa refusal goes to the action bar, not to chat.
        assertTrue(PLAYER.messages.getLast().actionBar());
        assertEquals(3, donut.getCount());
        Game.type("/hyperspace clearDistortions 20");
        HyperspaceCommandTest.settle();
    }

    @Test
    void aHoopaClickedWithADonutIsRefusedWithoutGroundAndOnlyOnce() {
        HyperspaceCommandTest.wall(-58000, 80, -58000);
        HyperspaceCommandTest.stand(-58000, 80, -58000);
        Game.type("/hyperspace createDistortion");
        // The distortion lies two blocks along z, at -57998; removing the block under it leaves it
        // without ground.
        OVERWORLD.setBlockAndUpdate(new BlockPos(-58000, 79, -57998), Blocks.AIR.defaultBlockState());
        PokemonEntity hoopa = wild("hoopa", -57998.5, 80, -57998.5);
        // A second wild Pokémon shows that a donut click on anything but Hoopa is not cancelled.
        PokemonEntity other = wild("pikachu", -58000.5, 80, -57998.5);
        ItemStack donut = DonutItem.withBerry(OCCA, 2);
        PLAYER.setItemInHand(InteractionHand.MAIN_HAND, donut);
        // The message count before the clicks lets the test prove that only one refusal was sent.
        int before = PLAYER.messages.size();

        assertFalse(click(other).isCanceled());
        PlayerInteractEvent.EntityInteract first = click(hoopa);
        assertTrue(first.isCanceled());
        // The event is cancelled with SUCCESS even though the feeding was refused.
        assertEquals(InteractionResult.SUCCESS, first.getCancellationResult());
        // A click within five ticks of the last is swallowed without a second refusal.
        Game.GAME.tick(3);
        assertTrue(click(hoopa).isCanceled());
        assertEquals(before + 1, PLAYER.messages.size());
        assertEquals("The splicer needs solid ground to open a distortion.", DistortionSplicerTest.said());
        // The donut is kept because the refusal takes nothing.
        assertEquals(2, donut.getCount());
        hoopa.discard();
        other.discard();
        Game.type("/hyperspace clearDistortions 20");
        HyperspaceCommandTest.settle();
    }
}
