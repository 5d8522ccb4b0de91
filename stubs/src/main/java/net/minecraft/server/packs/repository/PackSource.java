/** Stand-in for Minecraft's PackSource: where a pack comes from. */
package net.minecraft.server.packs.repository;

public interface PackSource {
    PackSource BUILT_IN = new PackSource() {};
}
