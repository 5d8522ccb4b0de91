/*
 * Checks the fossil-analyser machine that summons Pokémon. Two items are loaded into the analyser
 * by right-clicking it, and ItemAnalyser.struck charges the monitor above. A click on the monitor
 * then runs the machine, after which a Pokémon appears nearby. Clicks go through the NeoForge
 * right-click event rather than the block itself, so the result read is what the mod's handler
 * set. Tests turn the MOVE_BREAKS_MONITOR rule off, and the after-each hook turns it back on and
 * empties the player's hand.
 */
package dev.alrarex.wormholes.ride;

import static dev.alrarex.wormholes.ride.UltraWarpRideTest.PLAYER;
import static dev.alrarex.wormholes.ride.UltraWarpRideTest.SERVER;
import static dev.alrarex.wormholes.ride.UltraWarpRideTest.near;
import static dev.alrarex.wormholes.ride.UltraWarpRideTest.tick;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cobblemon.mod.common.CobblemonBlocks;
import com.cobblemon.mod.common.block.MonitorBlock;
import com.cobblemon.mod.common.entity.pokemon.PokemonEntity;
import dev.alrarex.wormholes.CosmicJar;
import dev.alrarex.wormholes.Wormholes;
import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.event.level.BlockEvent;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class ItemAnalyserTest {
    private static final ServerLevel LEVEL = SERVER.overworld();

    /** The player right-clicks the block holding {@code held}, as the host posts it; returns the click's result. */
    private static InteractionResult use(BlockPos pos, ItemStack held) {
        PLAYER.setItemInHand(InteractionHand.MAIN_HAND, held);
        var click = new PlayerInteractEvent.RightClickBlock(PLAYER, InteractionHand.MAIN_HAND, pos,
                new BlockHitResult(Vec3.atCenterOf(pos), Direction.UP, pos, false));
        NeoForge.EVENT_BUS.post(click);
        // A click the handler left alone counts as PASS; a cancelled one gives the result the
        // handler chose.
        return click.isCanceled() ? click.getCancellationResult() : InteractionResult.PASS;
    }

    /** A fossil analyser with a monitor on top, facing north, on a stone floor; returns the analyser. */
    private static BlockPos machine(int x) {
        // A 17 by 17 stone floor at y 69, centred on the analyser at x and z 0.
        for (int dx = -8; dx <= 8; dx++) for (int dz = -8; dz <= 8; dz++)
            LEVEL.setBlockAndUpdate(new BlockPos(x + dx, 69, dz), Blocks.STONE.defaultBlockState());
        BlockPos analyser = new BlockPos(x, 70, 0);
        LEVEL.setBlockAndUpdate(analyser, CobblemonBlocks.FOSSIL_ANALYZER.defaultBlockState());
        LEVEL.setBlockAndUpdate(analyser.above(), CobblemonBlocks.MONITOR.defaultBlockState());
        // The player stands three blocks south of the analyser, facing north at yaw 180.
        PLAYER.teleportTo(LEVEL, x + 0.5, 70, 3.5, 180, 0);
        return analyser;
    }

    private static MonitorBlock.MonitorScreen screen(BlockPos analyser) {
        // The monitor's SCREEN property shows what the machine currently displays.
        return LEVEL.getBlockState(analyser.above()).getValue(MonitorBlock.Companion.getSCREEN());
    }

    @AfterEach
    void gameRuleBack() {
        // Restores the game rule to true even after a failure, since the tests set it to false.
        SERVER.getGameRules().getRule(Wormholes.MOVE_BREAKS_MONITOR).set(true, SERVER);
        PLAYER.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
    }

    @Test
    void aGemAndBlazePowderOnAChargedMachineSummonAPokemonOfTheGemsType() {
        SERVER.getGameRules().getRule(Wormholes.MOVE_BREAKS_MONITOR).set(false, SERVER);
        BlockPos analyser = machine(98000);
        LEVEL.setBlockAndUpdate(new BlockPos(98000, 69, -5), Blocks.AIR.defaultBlockState()); // no floor under the first spot
        ItemStack gem = new ItemStack(BuiltInRegistries.ITEM.get(ResourceLocation.fromNamespaceAndPath("cobblemon", "fire_gem")));
        // The gem is taken and the click is consumed.
        assertEquals(InteractionResult.CONSUME, use(analyser, gem));
        assertEquals(InteractionResult.CONSUME, use(analyser, new ItemStack(Items.BLAZE_POWDER)));
        assertTrue(PLAYER.getItemInHand(InteractionHand.MAIN_HAND).isEmpty(), "one item goes in");
        // A third item in a full machine is refused yet still returns CONSUME, so the result alone
        // doesn't show acceptance; the count left in hand does.
        assertEquals(InteractionResult.CONSUME, use(analyser, new ItemStack(Items.BLAZE_POWDER)), "refused: the slot is full");
        assertEquals(1, PLAYER.getItemInHand(InteractionHand.MAIN_HAND).getCount());
        // An empty hand takes the last item back and returns SUCCESS.
        assertEquals(InteractionResult.SUCCESS, use(analyser, ItemStack.EMPTY));
        assertTrue(PLAYER.getItemInHand(InteractionHand.MAIN_HAND).is(Items.BLAZE_POWDER), "the last one in comes back first");
        // Puts the blaze powder back, so the gem and the powder are both loaded.
        use(analyser, new ItemStack(Items.BLAZE_POWDER));

        // Clicking the monitor before it is charged still returns CONSUME.
        assertEquals(InteractionResult.CONSUME, use(analyser.above(), ItemStack.EMPTY));
        tick(60);
        assertTrue(near(PokemonEntity.class, LEVEL, Vec3.atCenterOf(analyser), 16).isEmpty(), "an uncharged monitor runs nothing");

        // Charging the monitor switches its screen to the loaded gem's type.
        ItemAnalyser.struck(LEVEL, analyser.above(), true, 60);
        assertEquals(MonitorBlock.MonitorScreen.TM_FIRE, screen(analyser), "charged, showing the loaded type");
        assertEquals(InteractionResult.CONSUME, use(analyser.above(), ItemStack.EMPTY));
        var breaking = new BlockEvent.BreakEvent(LEVEL, analyser, LEVEL.getBlockState(analyser), PLAYER);
        NeoForge.EVENT_BUS.post(breaking);
        assertTrue(breaking.isCanceled(), "the machine holds while a run shows");
        // 120 ticks is enough for the run to finish and the Pokémon to appear within 16 blocks.
        tick(120);

        PokemonEntity summoned = near(PokemonEntity.class, LEVEL, Vec3.atCenterOf(analyser), 16).getFirst();
        assertTrue(summoned.getPokemon().getSpecies().getResourceIdentifier().getPath().equals("charmander"), "the fire pool's only fire type");
        // Five blocks behind the screen is z 0 minus 5, or -5; the floor at x 98000 was removed,
        // so the Pokémon stands at x 98002.5.
        assertEquals(new Vec3(98002.5, 70, -4.5), summoned.position(), "five blocks behind the screen, on the first spot with a floor");
        assertEquals(InteractionResult.PASS, use(analyser, ItemStack.EMPTY), "both items were used up");
    }

    @Test
    void aFullCosmicJarAndAGoldenAppleBringCosmogAndTheJarBack() {
        SERVER.getGameRules().getRule(Wormholes.MOVE_BREAKS_MONITOR).set(false, SERVER);
        BlockPos analyser = machine(99000);
        assertEquals(InteractionResult.CONSUME, use(analyser, new ItemStack(CosmicJar.ITEM.get())));
        // The empty jar's click was consumed but nothing went in, so an empty-handed click finds
        // nothing to take back.
        assertEquals(InteractionResult.PASS, use(analyser, ItemStack.EMPTY), "an empty jar is refused");
        use(analyser, CosmicJar.full());
        use(analyser, new ItemStack(Items.GOLDEN_APPLE));
        // Charged as in the gem test; the jar and apple bring up the psychic screen.
        ItemAnalyser.struck(LEVEL, analyser.above(), true, 60);
        assertEquals(MonitorBlock.MonitorScreen.TM_PSYCHIC, screen(analyser));
        use(analyser.above(), ItemStack.EMPTY);
        tick(120);

        PokemonEntity cosmog = near(PokemonEntity.class, LEVEL, Vec3.atCenterOf(analyser), 16).getFirst();
        assertEquals("cosmog", cosmog.getPokemon().getSpecies().getResourceIdentifier().getPath());
        // Cosmog is summoned at level 5.
        assertEquals(5, cosmog.getPokemon().getLevel());
        List<ItemEntity> dropped = near(ItemEntity.class, LEVEL, Vec3.atCenterOf(analyser), 4);
        // The jar is given back as an item within 4 blocks of the analyser.
        assertTrue(dropped.stream().anyMatch(item -> item.getItem().is(CosmicJar.ITEM.get())), "the jar comes back");
    }
}
