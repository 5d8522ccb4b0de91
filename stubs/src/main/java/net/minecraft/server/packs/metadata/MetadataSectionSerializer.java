/** Stand-in for Minecraft's MetadataSectionSerializer: reads one section of pack.mcmeta. */
package net.minecraft.server.packs.metadata;

/**
 * Empty here; Minecraft's names and parses a section.
 */
public interface MetadataSectionSerializer<T> {}
