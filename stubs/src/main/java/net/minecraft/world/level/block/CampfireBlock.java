/** Stand-in for Minecraft's CampfireBlock: only its smoke particles (not rendered here). */
package net.minecraft.world.level.block;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;

public class CampfireBlock extends Block {
    public CampfireBlock(Properties properties) { super(properties); }

    public static void makeParticles(Level level, BlockPos pos, boolean isSignalFire, boolean spawnExtraSmoke) {}
}
