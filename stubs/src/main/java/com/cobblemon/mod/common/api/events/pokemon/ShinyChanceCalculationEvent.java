/** Stand-in for Cobblemon's ShinyChanceCalculationEvent: handlers add modifiers to a shiny 1-in-N rate. */
package com.cobblemon.mod.common.api.events.pokemon;

import com.cobblemon.mod.common.pokemon.Pokemon;
import java.util.ArrayList;
import java.util.List;
import kotlin.jvm.functions.Function3;
import net.minecraft.server.level.ServerPlayer;

public class ShinyChanceCalculationEvent {
    private final float baseChance;
    private final Pokemon pokemon;
    private final List<Function3<Float, ServerPlayer, Pokemon, Float>> modifiers = new ArrayList<>();

    public ShinyChanceCalculationEvent(float baseChance, Pokemon pokemon) {
        this.baseChance = baseChance;
        this.pokemon = pokemon;
    }

    public Pokemon getPokemon() {
        return pokemon;
    }

    public void addModificationFunction(Function3<Float, ServerPlayer, Pokemon, Float> modifier) {
        modifiers.add(modifier);
    }

    public float calculate(ServerPlayer player) {
        float chance = baseChance;
        for (var m : modifiers) chance = m.invoke(chance, player, pokemon);
        return chance;
    }
}
