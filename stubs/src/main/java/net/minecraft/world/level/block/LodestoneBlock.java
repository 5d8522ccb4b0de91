/** Stand-in for Minecraft's LodestoneBlock (the mod's mixin gives it a block entity). */
package net.minecraft.world.level.block;

public class LodestoneBlock extends Block {
    public LodestoneBlock(Properties properties) { super(properties); }
}
