/** Stand-in for Minecraft's MenuProvider: something that opens a container menu. */
package net.minecraft.world;

public interface MenuProvider {}
