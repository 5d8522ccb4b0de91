/** Stand-in for Cobblemon's ContextManager: the battle contexts (volatiles, ...) held by a Pokémon or side. */
package com.cobblemon.mod.common.battles.interpreter;

import com.cobblemon.mod.common.api.battles.interpreter.BattleContext;
import java.util.ArrayList;
import java.util.Collection;
import java.util.EnumMap;
import java.util.Map;

public class ContextManager {
    private final Map<BattleContext.Type, Collection<BattleContext>> contexts = new EnumMap<>(BattleContext.Type.class);

    public Collection<BattleContext> get(BattleContext.Type type) {
        return contexts.get(type);
    }

    public void add(BattleContext... added) {
        for (BattleContext context : added) contexts.computeIfAbsent(context.getType(), t -> new ArrayList<>()).add(context);
    }
}
