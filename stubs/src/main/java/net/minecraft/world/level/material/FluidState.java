/** Stand-in for Minecraft's FluidState: a fluid, whether it is a source, and its amount. */
package net.minecraft.world.level.material;

import net.minecraft.core.BlockPos;
import net.minecraft.tags.FluidTags;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

public class FluidState {
    private final Fluid fluid;
    private final boolean source;

    public FluidState(Fluid fluid, boolean source) { this.fluid = fluid; this.source = source; }

    public Fluid getType() { return fluid; }
    public boolean isEmpty() { return fluid == Fluids.EMPTY; }
    public boolean isSource() { return source; }
    /**
     * Level and pos are ignored and flowing is always 7, while Minecraft reads the state's level
     * and gives height 1 under the same fluid.
     */
    public float getHeight(BlockGetter level, BlockPos pos) { return isEmpty() ? 0 : getAmount() / 9.0F; }
    public int getAmount() { return isEmpty() ? 0 : source ? 8 : 7; }
    public BlockState createLegacyBlock() { return (fluid.is(FluidTags.WATER) ? Blocks.WATER : fluid.is(FluidTags.LAVA) ? Blocks.LAVA : Blocks.AIR).defaultBlockState(); }
    public boolean is(Fluid other) { return fluid == other; }
    public boolean is(TagKey<Fluid> tag) { return fluid.is(tag); }
}
