/** Stand-in for Minecraft's RandomState: a generator's noise state (opaque here). */
package net.minecraft.world.level.levelgen;

public final class RandomState {}
