/** Stand-in for Cobblemon's MoveSet: a Pokémon's four move slots. */
package com.cobblemon.mod.common.api.moves;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;

public class MoveSet {
    private final Move[] moves = new Move[4];

    public List<Move> getMoves() {
        return new ArrayList<>(Arrays.stream(moves).filter(Objects::nonNull).toList());
    }

    public void setMove(int pos, Move move) {
        moves[pos] = move;
    }

    public void clear() {
        Arrays.fill(moves, null);
    }

    public MoveSet copy() {
        MoveSet copy = new MoveSet();
        for (int i = 0; i < moves.length; i++) {
            if (moves[i] != null) copy.moves[i] = new Move(moves[i].getTemplate(), moves[i].getCurrentPp(), 0);
        }
        return copy;
    }
}
