/** Stand-in for Minecraft's HalfTransparentBlock. */
package net.minecraft.world.level.block;

/**
 * Adds nothing to Block, while Minecraft's class hides faces shared with the same block.
 */
public class HalfTransparentBlock extends Block {
    public HalfTransparentBlock(Properties properties) { super(properties); }
}
