/** Stand-in for Minecraft's WorldGenLevel: what world generation writes to. */
package net.minecraft.world.level;

public interface WorldGenLevel extends ServerLevelAccessor {
    long getSeed();
}
