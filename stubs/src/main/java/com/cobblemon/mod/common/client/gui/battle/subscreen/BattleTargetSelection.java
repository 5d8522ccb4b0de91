/** Stand-in for Cobblemon's BattleTargetSelection: picks the target of a move, one tile per selectable foe. */
package com.cobblemon.mod.common.client.gui.battle.subscreen;

import com.cobblemon.mod.common.battles.InBattleMove;
import com.cobblemon.mod.common.battles.Targetable;
import com.cobblemon.mod.common.client.battle.ActiveClientBattlePokemon;
import com.cobblemon.mod.common.client.battle.SingleActionRequest;
import com.cobblemon.mod.common.client.gui.battle.BattleGUI;
import com.cobblemon.mod.common.client.render.RenderHelperKt;
import java.util.ArrayList;
import java.util.List;
import kotlin.collections.CollectionsKt;
import net.minecraft.client.gui.GuiGraphics;

public class BattleTargetSelection extends BattleActionSelection {
    private final InBattleMove move;
    private final String gimmickID;
    private final List<Targetable> selectableTargetList = new ArrayList<>();
    private List<TargetTile> targetTiles = new ArrayList<>();
    private final int sideSize;

    public BattleTargetSelection(BattleGUI battleGUI, SingleActionRequest request, InBattleMove move, String gimmickID) {
        super(battleGUI, request);
        this.move = move;
        this.gimmickID = gimmickID;
        ActiveClientBattlePokemon own = request.getActivePokemon();
        // the screen is laid out for as many tiles a side as the own side has
        this.sideSize = CollectionsKt.count(own.getSidePokemon());
        for (ActiveClientBattlePokemon slot : own.getAllActivePokemon()) {
            if (slot.isAllied(own)) continue;
            selectableTargetList.add(slot);
            targetTiles.add(new TargetTile(this, slot));
        }
    }

    public InBattleMove getMove() { return move; }
    public String getGimmickID() { return gimmickID; }
    public List<Targetable> getSelectableTargetList() { return selectableTargetList; }
    public List<TargetTile> getTargetTiles() { return targetTiles; }
    public void setTargetTiles(List<TargetTile> targetTiles) { this.targetTiles = targetTiles; }

    public static class TargetTile {
        private final BattleTargetSelection selection;
        private final ActiveClientBattlePokemon target;

        public TargetTile(BattleTargetSelection selection, ActiveClientBattlePokemon target) {
            this.selection = selection;
            this.target = target;
        }

        public BattleTargetSelection getSelection() { return selection; }
        public ActiveClientBattlePokemon getTarget() { return target; }

        public void render(GuiGraphics context, int mouseX, int mouseY, float delta) {
            // Only passes the name to drawScaledText, which is empty here, unlike Cobblemon, which
            // draws the whole target tile.
            RenderHelperKt.drawScaledText(context, null, target.getActor().getDisplayName(), 0, 0, 1F, 1F,
                    Integer.MAX_VALUE, 0xFFFFFF, false, true, null, null);
        }
    }
}
