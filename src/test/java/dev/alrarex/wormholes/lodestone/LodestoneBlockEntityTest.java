package dev.alrarex.wormholes.lodestone;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import host.Game;
import net.minecraft.core.BlockPos;
import net.minecraft.core.component.DataComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;
import org.junit.jupiter.api.Test;

class LodestoneBlockEntityTest {
    @Test
    void aNamedLodestoneEntersTheIndexAndLeavesItWhenBroken() {
        MinecraftServer server = Game.GAME.server;
        ServerLevel level = server.overworld();
        BlockPos pos = new BlockPos(40, 70, 40);
        level.setBlockAndUpdate(pos, Blocks.LODESTONE.defaultBlockState());
        // The host's lodestone gets its block entity from the mod's mixin, which isn't applied here.
        LodestoneBlockEntity lodestone = new LodestoneBlockEntity(pos, Blocks.LODESTONE.defaultBlockState());
        level.setBlockEntity(lodestone);
        assertTrue(LodestoneIndex.of(server).existing(server).isEmpty(), "an unnamed lodestone isn't listed");

        ItemStack named = new ItemStack(Blocks.LODESTONE.asItem());
        named.set(DataComponents.CUSTOM_NAME, Component.literal("Home"));
        lodestone.applyComponentsFromItemStack(named);
        assertEquals("Home", LodestoneIndex.of(server).existing(server).getFirst().name());

        level.removeBlock(pos, false);
        assertTrue(LodestoneIndex.of(server).existing(server).isEmpty());
    }
}
