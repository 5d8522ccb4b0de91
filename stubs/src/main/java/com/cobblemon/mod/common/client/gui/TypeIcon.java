/** Stand-in for Cobblemon's TypeIcon: an elemental type icon at a screen position (draws nothing). */
package com.cobblemon.mod.common.client.gui;

import com.cobblemon.mod.common.api.types.ElementalType;
import net.minecraft.client.gui.GuiGraphics;

public class TypeIcon {
    private final ElementalType type;

    public TypeIcon(Number x, Number y, ElementalType type, ElementalType secondaryType, boolean centeredX, boolean small,
                    float secondaryOffset, float doubleCenteredOffset, float opacity) {
        this.type = type;
    }

    public ElementalType getType() { return type; }

    /**
     * Draws nothing here, unlike Cobblemon, which draws the type icon.
     */
    public void render(GuiGraphics context) {}
}
