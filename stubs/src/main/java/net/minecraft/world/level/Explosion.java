/** Stand-in for Minecraft's Explosion: explosions are not simulated here. */
package net.minecraft.world.level;

public class Explosion {}
