/** Stand-in for Cobblemon's BattleContext: an effect in force in a battle, by id and type. */
package com.cobblemon.mod.common.api.battles.interpreter;

public interface BattleContext {
    String getId();

    Type getType();

    enum Type {
        VOLATILE
    }
}
