/*
 * Adds EntityBlock to the vanilla LodestoneBlock, so the game creates a LodestoneBlockEntity at
 * every lodestone, placed or loaded. That entity keeps the lodestone's name and its index entry.
 */
package dev.alrarex.wormholes.mixin;

import dev.alrarex.wormholes.lodestone.LodestoneBlockEntity;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.LodestoneBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

import org.spongepowered.asm.mixin.Mixin;

/**
 * Gives the vanilla lodestone its block entity, which keeps the name it was placed with.
 */
@Mixin(LodestoneBlock.class)
public abstract class LodestoneBlockMixin implements EntityBlock {
    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new LodestoneBlockEntity(pos, state);
    }
}
