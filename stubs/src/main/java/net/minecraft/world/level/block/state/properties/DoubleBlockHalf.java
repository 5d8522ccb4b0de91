/** Stand-in for Minecraft's DoubleBlockHalf. */
package net.minecraft.world.level.block.state.properties;

import net.minecraft.util.StringRepresentable;

public enum DoubleBlockHalf implements StringRepresentable {
    UPPER, LOWER;

    /**
     * Only the serialized name is overridden, so toString gives UPPER or LOWER, where Minecraft's
     * gives the serialized name.
     */
    @Override public String getSerializedName() { return name().toLowerCase(java.util.Locale.ROOT); }
}
