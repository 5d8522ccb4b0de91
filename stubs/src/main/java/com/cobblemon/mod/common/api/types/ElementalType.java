/** Stand-in for Cobblemon's ElementalType: one of the eighteen types, with its name and colour. */
package com.cobblemon.mod.common.api.types;

import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;

public class ElementalType {
    private final String name;
    private final int hue;

    public ElementalType(String name, int hue) {
        this.name = name;
        this.hue = hue;
    }

    public String getName() {
        return name;
    }

    public String getShowdownId() {
        return name.toLowerCase();
    }

    public MutableComponent getDisplayName() {
        return Component.translatable("cobblemon.type." + getShowdownId());
    }

    public int getHue() {
        return hue;
    }

    @Override
    public String toString() {
        return name;
    }
}
