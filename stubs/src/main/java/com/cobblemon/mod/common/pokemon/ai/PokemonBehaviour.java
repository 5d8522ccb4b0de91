/** Stand-in for Cobblemon's form behaviour: how a species moves. */
package com.cobblemon.mod.common.pokemon.ai;

public record PokemonBehaviour(Moving moving) {
    public PokemonBehaviour(boolean canWalk, boolean canFly) {
        this(new Moving(new Walk(canWalk), new Fly(canFly)));
    }

    public Moving getMoving() {
        return moving;
    }

    public record Moving(Walk walk, Fly fly) {
        public Walk getWalk() {
            return walk;
        }

        public Fly getFly() {
            return fly;
        }
    }

    public record Walk(boolean canWalk) {
        public boolean getCanWalk() {
            return canWalk;
        }
    }

    public record Fly(boolean canFly) {
        public boolean getCanFly() {
            return canFly;
        }
    }
}
