/** Stand-in for Minecraft's ColoredFallingBlock: a falling block with a dust colour. */
package net.minecraft.world.level.block;

import com.mojang.serialization.MapCodec;
import net.minecraft.util.ColorRGBA;

/**
 * Dust colour comes from this instance; Minecraft's codec decodes it from data.
 */
public class ColoredFallingBlock extends FallingBlock {
    protected final ColorRGBA dustColor;

    public ColoredFallingBlock(ColorRGBA dustColor, Properties properties) { super(properties); this.dustColor = dustColor; }

    @Override protected MapCodec<? extends ColoredFallingBlock> codec() { return simpleCodec(p -> new ColoredFallingBlock(dustColor, p)); }
}
