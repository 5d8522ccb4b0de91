/** Stand-in for Cobblemon's CobblemonEvents: the event observables the host posts and mods subscribe to. */
package com.cobblemon.mod.common.api.events;

import com.cobblemon.mod.common.api.events.battles.BattleFaintedEvent;
import com.cobblemon.mod.common.api.events.battles.BattleStartedEvent;
import com.cobblemon.mod.common.api.events.battles.instruction.ZMoveUsedEvent;
import com.cobblemon.mod.common.api.events.entity.SpawnEvent;
import com.cobblemon.mod.common.api.events.pokeball.PokeBallCaptureCalculatedEvent;
import com.cobblemon.mod.common.api.events.pokeball.ThrownPokeballHitEvent;
import com.cobblemon.mod.common.api.events.pokemon.ExperienceGainedEvent;
import com.cobblemon.mod.common.api.events.pokemon.LevelUpEvent;
import com.cobblemon.mod.common.api.events.pokemon.PokemonCapturedEvent;
import com.cobblemon.mod.common.api.events.pokemon.ShinyChanceCalculationEvent;
import com.cobblemon.mod.common.api.events.pokemon.interaction.ExperienceCandyUseEvent;
import com.cobblemon.mod.common.api.events.riding.SelectDriverEvent;
import com.cobblemon.mod.common.api.reactive.CancelableObservable;
import com.cobblemon.mod.common.api.reactive.EventObservable;
import com.cobblemon.mod.common.entity.pokemon.PokemonEntity;
import net.minecraft.world.entity.Entity;

/**
 * Only the observables listed here exist in this stub, while Cobblemon defines many more events.
 */
public final class CobblemonEvents {
    public static final CobblemonEvents INSTANCE = new CobblemonEvents();
    public static final CancelableObservable<BattleStartedEvent.Pre> BATTLE_STARTED_PRE = new CancelableObservable<>();
    public static final EventObservable<BattleStartedEvent.Post> BATTLE_STARTED_POST = new EventObservable<>();
    public static final EventObservable<BattleFaintedEvent> BATTLE_FAINTED = new EventObservable<>();
    public static final EventObservable<ZMoveUsedEvent> ZPOWER_USED = new EventObservable<>();
    public static final CancelableObservable<SpawnEvent<Entity>> ENTITY_SPAWN = new CancelableObservable<>();
    public static final CancelableObservable<SpawnEvent<PokemonEntity>> POKEMON_ENTITY_SPAWN = new CancelableObservable<>();
    public static final CancelableObservable<ThrownPokeballHitEvent> THROWN_POKEBALL_HIT = new CancelableObservable<>();
    public static final EventObservable<PokeBallCaptureCalculatedEvent> POKE_BALL_CAPTURE_CALCULATED = new EventObservable<>();
    public static final EventObservable<PokemonCapturedEvent> POKEMON_CAPTURED = new EventObservable<>();
    public static final CancelableObservable<ExperienceGainedEvent.Pre> EXPERIENCE_GAINED_EVENT_PRE = new CancelableObservable<>();
    public static final CancelableObservable<ExperienceCandyUseEvent.Pre> EXPERIENCE_CANDY_USE_PRE = new CancelableObservable<>();
    public static final EventObservable<LevelUpEvent> LEVEL_UP_EVENT = new EventObservable<>();
    public static final EventObservable<ShinyChanceCalculationEvent> SHINY_CHANCE_CALCULATION = new EventObservable<>();
    public static final EventObservable<SelectDriverEvent> SELECT_DRIVER = new EventObservable<>();

    private CobblemonEvents() {
    }
}
