/** Stand-in for Cobblemon's InBattleGimmickMove: a gimmick version of a move, such as its Z-move. */
package com.cobblemon.mod.common.battles;

public class InBattleGimmickMove {
    private final boolean disabled;

    public InBattleGimmickMove(boolean disabled) {
        this.disabled = disabled;
    }

    public boolean getDisabled() { return disabled; }
}
