/** Stand-in for Minecraft's NoiseGeneratorSettings: only the sea level is kept. */
package net.minecraft.world.level.levelgen;

public record NoiseGeneratorSettings(int seaLevel) {}
