/** Stand-in for Cobblemon's PokeBallCaptureCalculatedEvent: the capture roll, which handlers may replace. */
package com.cobblemon.mod.common.api.events.pokeball;

import com.cobblemon.mod.common.api.pokeball.catching.CaptureContext;
import com.cobblemon.mod.common.entity.pokeball.EmptyPokeBallEntity;
import com.cobblemon.mod.common.entity.pokemon.PokemonEntity;
import net.minecraft.world.entity.LivingEntity;

public class PokeBallCaptureCalculatedEvent {
    private final LivingEntity thrower;
    private final PokemonEntity pokemonEntity;
    private final EmptyPokeBallEntity pokeBallEntity;
    private CaptureContext captureResult;

    public PokeBallCaptureCalculatedEvent(LivingEntity thrower, PokemonEntity pokemonEntity, EmptyPokeBallEntity pokeBallEntity, CaptureContext captureResult) {
        this.thrower = thrower;
        this.pokemonEntity = pokemonEntity;
        this.pokeBallEntity = pokeBallEntity;
        this.captureResult = captureResult;
    }

    public LivingEntity getThrower() {
        return thrower;
    }

    public PokemonEntity getPokemonEntity() {
        return pokemonEntity;
    }

    public EmptyPokeBallEntity getPokeBallEntity() {
        return pokeBallEntity;
    }

    public CaptureContext getCaptureResult() {
        return captureResult;
    }

    public void setCaptureResult(CaptureContext captureResult) {
        this.captureResult = captureResult;
    }
}
