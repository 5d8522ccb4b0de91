/** Stand-in for Minecraft's GameType: the game modes. */
package net.minecraft.world.level;

public enum GameType { SURVIVAL, CREATIVE, ADVENTURE, SPECTATOR }
