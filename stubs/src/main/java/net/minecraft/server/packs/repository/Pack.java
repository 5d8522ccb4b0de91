/** Stand-in for Minecraft's Pack: a pack in the repository; only its position is named. */
package net.minecraft.server.packs.repository;

public class Pack {
    public enum Position { TOP, BOTTOM }
}
