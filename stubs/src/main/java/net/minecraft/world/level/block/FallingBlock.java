/** Stand-in for Minecraft's FallingBlock: a block that falls when nothing holds it up. */
package net.minecraft.world.level.block;

import com.mojang.serialization.MapCodec;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.level.block.state.BlockState;

public abstract class FallingBlock extends Block {
    /**
     * Never falls here, unlike Minecraft, which schedules a fall when unsupported.
     */
    public FallingBlock(Properties properties) { super(properties); }

    @Override protected abstract MapCodec<? extends FallingBlock> codec();

    public static boolean isFree(BlockState state) { return state.isAir() || state.is(BlockTags.FIRE) || state.liquid() || state.canBeReplaced(); }
}
