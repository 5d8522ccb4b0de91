/** Stand-in for Cobblemon's BattleGUI: the battle screen, holding the action selection shown and the choices made (draws nothing). */
package com.cobblemon.mod.common.client.gui.battle;

import com.cobblemon.mod.common.battles.ShowdownActionResponse;
import com.cobblemon.mod.common.client.battle.SingleActionRequest;
import com.cobblemon.mod.common.client.gui.battle.subscreen.BattleActionSelection;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

public class BattleGUI extends Screen {
    private BattleActionSelection currentActionSelection;
    private float opacity = 1F;

    public BattleGUI() {
        super(Component.translatable("cobblemon.ui.battle"));
    }

    public BattleActionSelection getCurrentActionSelection() { return currentActionSelection; }
    public float getOpacity() { return opacity; }
    public void setOpacity(float opacity) { this.opacity = opacity; }

    @Override
    public void render(GuiGraphics context, int mouseX, int mouseY, float delta) {
        // Only the base screen is rendered here, unlike Cobblemon, which also draws the battle
        // interface.
        super.render(context, mouseX, mouseY, delta);
    }

    @Override
    public void renderBackground(GuiGraphics context, int mouseX, int mouseY, float delta) {
        super.renderBackground(context, mouseX, mouseY, delta);
    }

    public void changeActionSelection(BattleActionSelection newSelection) {
        currentActionSelection = newSelection;
    }

    public void selectAction(SingleActionRequest request, ShowdownActionResponse response) {
        request.setResponse(response);
        changeActionSelection(null);
    }
}
