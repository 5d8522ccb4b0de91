/*
 * Checks that a vanilla lodestone placed the way the game places a block item gets the mod's block
 * entity. Its custom item name is entered in the server-wide lodestone index, and breaking the
 * block removes the entry. The test builds a stone floor and gives the player a named lodestone.
 * It then runs the item's use on the floor's top face and reads the index before and after
 * removing the block.
 */
package dev.alrarex.wormholes.lodestone;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import host.Game;
import java.util.Set;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.component.DataComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import org.junit.jupiter.api.Test;

class LodestoneBlockEntityTest {
    @Test
    void aNamedLodestonePlacedEntersTheIndexAndLeavesItWhenBroken() {
        MinecraftServer server = Game.GAME.server;
        ServerLevel level = server.overworld();
        ServerPlayer player = Game.GAME.player;
        BlockPos floor = new BlockPos(40, 69, 40);
        level.setBlockAndUpdate(floor, Blocks.STONE.defaultBlockState());
        // The player stands two blocks east of the target block, out of the space the placed block
        // will take.
        player.teleportTo(level, 42.5, 70, 40.5, Set.of(), 0, 0);
        ItemStack named = new ItemStack(Blocks.LODESTONE.asItem());
        named.set(DataComponents.CUSTOM_NAME, Component.literal("Home"));
        player.setItemInHand(InteractionHand.MAIN_HAND, named);
        // The player places it on the floor's top face, as the game runs a block item's use.
        named.useOn(new UseOnContext(player, InteractionHand.MAIN_HAND,
                new BlockHitResult(Vec3.atCenterOf(floor), Direction.UP, floor, false)));

        BlockPos pos = floor.above();
        assertInstanceOf(LodestoneBlockEntity.class, level.getBlockEntity(pos), "the vanilla lodestone gets the mod's block entity");
        // getFirst assumes the index holds no other lodestone; the stored name comes from the
        // item's custom name component.
        assertEquals("Home", LodestoneIndex.of(server).existing(server).getFirst().name());

        // Removing the block without drops is enough for the entry to leave the index; no player
        // break is needed.
        level.removeBlock(pos, false);
        assertTrue(LodestoneIndex.of(server).existing(server).isEmpty());
    }
}
