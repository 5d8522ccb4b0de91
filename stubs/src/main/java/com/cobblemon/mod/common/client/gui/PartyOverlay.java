/** Stand-in for Cobblemon's PartyOverlay: the party HUD (draws nothing). */
package com.cobblemon.mod.common.client.gui;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.gui.GuiGraphics;

public class PartyOverlay {
    /**
     * Draws nothing in this stub, unlike Cobblemon, which draws the party HUD.
     */
    public void render(GuiGraphics graphics, DeltaTracker delta) {}
}
