/** Stand-in for Cobblemon's ShowdownMoveset: the moves (and gimmick moves) an active Pokémon may pick. */
package com.cobblemon.mod.common.battles;

import java.util.List;

public class ShowdownMoveset {
    private final List<InBattleMove> moves;
    private final List<InBattleGimmickMove> canZMove;

    public ShowdownMoveset(List<InBattleMove> moves, List<InBattleGimmickMove> canZMove) {
        this.moves = moves;
        this.canZMove = canZMove;
    }

    public List<InBattleMove> getMoves() { return moves; }
    public List<InBattleGimmickMove> getCanZMove() { return canZMove; }

    public enum Gimmick {
        Z_POWER("zmove");

        private final String id;

        Gimmick(String id) { this.id = id; }

        public String getId() { return id; }
    }
}
