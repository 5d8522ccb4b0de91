/** Stand-in for Minecraft's DimensionType: a dimension's ceiling and build heights. */
package net.minecraft.world.level.dimension;

/**
 * The game's record holds many more fields.
 */
public record DimensionType(boolean hasCeiling, int minY, int height, int logicalHeight) {}
