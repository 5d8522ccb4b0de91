/** Stand-in for Cobblemon's Move: a move a Pokémon knows, with its current PP. */
package com.cobblemon.mod.common.api.moves;

import com.cobblemon.mod.common.api.types.ElementalType;
import net.minecraft.network.chat.MutableComponent;

public class Move {
    private final MoveTemplate template;
    private int currentPp;
    private final int raisedPpStages;

    public Move(MoveTemplate template, int currentPp, int raisedPpStages) {
        this.template = template;
        this.currentPp = currentPp;
        this.raisedPpStages = raisedPpStages;
    }

    public MoveTemplate getTemplate() { return template; }
    public String getName() { return template.getName(); }
    public ElementalType getType() { return template.getElementalType(); }
    public MutableComponent getDisplayName() { return template.getDisplayName(); }
    public int getCurrentPp() { return currentPp; }
    public void setCurrentPp(int currentPp) { this.currentPp = Math.max(0, Math.min(currentPp, getMaxPp())); }
    public int getMaxPp() { return template.getPp() + template.getPp() * raisedPpStages / 5; }
}
