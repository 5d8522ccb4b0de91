/** Stand-in for Minecraft's Nameable: something with a name that may be a custom one. */
package net.minecraft.world;

import net.minecraft.network.chat.Component;

public interface Nameable {
    Component getName();

    default Component getCustomName() { return null; }
    default boolean hasCustomName() { return getCustomName() != null; }
    default Component getDisplayName() { return getName(); }
}
