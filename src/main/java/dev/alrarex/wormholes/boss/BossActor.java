package dev.alrarex.wormholes.boss;

import com.cobblemon.mod.common.api.battles.model.PokemonBattle;
import com.cobblemon.mod.common.api.battles.model.actor.BattleActor;
import com.cobblemon.mod.common.api.battles.model.ai.BattleAI;
import com.cobblemon.mod.common.battles.ActiveBattlePokemon;
import com.cobblemon.mod.common.battles.DefaultActionResponse;
import com.cobblemon.mod.common.battles.MoveActionResponse;
import com.cobblemon.mod.common.battles.PassActionResponse;
import com.cobblemon.mod.common.battles.ShowdownActionResponse;
import com.cobblemon.mod.common.battles.ShowdownMoveset;
import com.cobblemon.mod.common.battles.actor.PokemonBattleActor;
import com.cobblemon.mod.common.battles.pokemon.BattlePokemon;
import com.cobblemon.mod.common.entity.pokemon.PokemonEntity;
import com.cobblemon.mod.common.exception.IllegalActionChoiceException;

import dev.alrarex.wormholes.Wormholes;

import java.util.List;

import kotlin.Pair;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/**
 * Battle actor for a boss: parks its prompts for scripted decisions, lets a gym AI drive every
 * prompt in wave slots, and trims active slots when the sides are lopsided.
 */
public final class BossActor extends PokemonBattleActor {

    private final BattleAI ai;

    /** The boss is parked out of its trainer's prompts and waits for our word. */
    boolean waiting;

    /** Wave slot: the gym AI drives every prompt. */
    boolean wave;

    /** The sides hold unequal slot counts; see {@link #fitSlots} and {@link #opposite}. */
    boolean lopsided;

    /** How many trainer slots a lopsided boss opposes. */
    int trainerSlots = 1;

    /** The battle's configured gym brain, if it has one. */
    @Nullable BattleAI waveAi;

    BossActor(BattlePokemon pokemon, float fleeDistance, BattleAI ai) {
        super(pokemon.getUuid(), pokemon, fleeDistance, ai);
        this.ai = ai;
    }

    /**
     * Outside a wave slot nothing is answered here; the prompt stays open until decide() sends the
     * scripted action.
     */
    public void onChoiceRequested() {
        if (!this.wave) {
            this.waiting = true;
            return;
        }
        // Wave slot: drive every prompt through the gym AI instead of waiting.
        var request = this.getRequest();
        var gymAi = this.waveAi;
        // With no request or no gym AI, no response is sent and the prompt stays open.
        if (request == null || gymAi == null) return;
        List<ShowdownActionResponse> responses;
        try {
            responses = request.iterate(this.getActivePokemon(),
                (active, choices, forced) -> gymAi.choose(active, this.getBattle(), this.getSide(), choices, forced));
        }
        catch (RuntimeException exception) {
            // Fall back to the default action for every prompt.
            Wormholes.LOGGER.warn("[wave] the AI failed to choose: {}", exception.toString());
            // The retry still walks every active slot, so each slot gets an answer even after the
            // AI throws.
            responses = request.iterate(this.getActivePokemon(), (active, choices, forced) -> new DefaultActionResponse());
        }
        this.setActionResponses(responses);
    }

    /** In a wave slot, reports no entity while any active slot holds a battler. */
    @Override
    public @Nullable PokemonEntity getEntity() {
        // Only a wave slot can hide the entity; when every slot is empty the superclass decides.
        if (this.wave) {
            for (var active : this.getActivePokemon()) {
                if (active.getBattlePokemon() != null) return null;
            }
        }
        return super.getEntity();
    }

    /** The world and position of the boss's own entity, if it has one. */
    public @Nullable Pair<ServerLevel, Vec3> getWorldAndPosition() {
        var entity = this.getPokemon().getEntity();
        return entity == null ? null : new Pair<>((ServerLevel) entity.level(), entity.position());
    }

    /**
     * Trims each lopsided boss to one active slot and every trainer on the other side to the
     * boss's trainer slot count.
     *
     * @param battle the battle to trim.
     */
    public static void fitSlots(PokemonBattle battle) {
        for (BattleActor actor : battle.getSide2().getActors()) {
            // Each lopsided boss trims side 1 again, so with several lopsided bosses the last
            // one's trainerSlots wins.
            if (!(actor instanceof BossActor boss) || !boss.lopsided) continue;
            slots(boss, 1);
            for (BattleActor trainer : battle.getSide1().getActors()) {
                slots(trainer, boss.trainerSlots);
            }
        }
    }

    /** @return the first occupied slot across from the given one if any boss is lopsided, else its first slot. */
    public static @Nullable ActiveBattlePokemon opposite(ActiveBattlePokemon active) {
        var foe = active.getActor().getSide().getOppositeSide().getActivePokemon();
        for (var actor : active.getActor().getBattle().getSide2().getActors()) {
            // Any lopsided boss on side 2 switches this on, whichever side the given slot is on;
            // with none, the result is null.
            if (actor instanceof BossActor boss && boss.lopsided && !foe.isEmpty()) {
                for (var candidate : foe) {
                    if (candidate.getBattlePokemon() != null) return candidate;
                }
                return foe.getFirst();
            }
        }
        return null;
    }

    /**
     * Slots are dropped from the end, keeping the first ones: 3 slots with keep 1 leaves slot 1.
     * keep 0 empties the list, and a keep at or above the size changes nothing.
     */
    private static void slots(BattleActor actor, int keep) {
        var slots = actor.getActivePokemon();
        while (slots.size() > keep) slots.removeLast();
    }

    /** @return whether the boss is waiting on a move prompt it can answer. */
    boolean ready() {
        var request = this.getRequest();
        // A wait request, an empty active list or any forced switch cannot be answered with a
        // move, so each of these reports not ready.
        return this.waiting
            && request != null
            && !request.getWait()
            && request.getActive() != null
            && !request.getActive().isEmpty()
            && !this.getActivePokemon().isEmpty()
            && request.getForceSwitch().stream().noneMatch(slot -> slot);
    }

    /** @return the moveset of the request's first active slot, if it has one. */
    @Nullable ShowdownMoveset moveset() {
        var request = this.getRequest();
        return request == null || request.getActive() == null || request.getActive().isEmpty()
            ? null : request.getActive().getFirst();
    }

    /** @return the pnx of the first living foe, else of the first foe slot. */
    @Nullable String foe() {
        var sides = this.getSide().getOppositeSide().getActivePokemon();
        for (var slot : sides) {
            // A fainted or empty slot is skipped, but when no foe is alive the first slot is still
            // named. The result is null only when the other side has no slots.
            if (slot.getBattlePokemon() != null && slot.getBattlePokemon().getHealth() > 0) return slot.getPNX();
        }
        return sides.isEmpty() ? null : sides.getFirst().getPNX();
    }

    /** @return what the boss AI wants to do about the waiting request. */
    ShowdownActionResponse plan() {
        var moveset = this.moveset();
        if (moveset == null) return PassActionResponse.INSTANCE;
        ShowdownActionResponse choice;
        try {
            choice = this.ai.choose(this.getActivePokemon().getFirst(), this.getBattle(), this.getSide(), moveset, false);
        }
        catch (RuntimeException exception) {
            Wormholes.LOGGER.warn("[boss] the boss AI failed to choose, using its first usable move", exception);
            choice = null;
        }
        if (choice instanceof MoveActionResponse move) {
            // The AI's gimmick is dropped, so Z-power comes only through ultimate().
            if (move.getGimmickID() != null) {
                return new MoveActionResponse(move.getMoveName(), move.getTargetPnx(), null);
            }
            return move;
        }
        // A non-move choice from the AI, such as a switch, is replaced by the first usable move
        // aimed at the first living foe. The AI's own choice or a pass is kept only when no move
        // can be used.
        for (var move : moveset.getMoves()) {
            if (move.canBeUsed()) return new MoveActionResponse(move.getId(), this.foe(), null);
        }
        return choice != null ? choice : PassActionResponse.INSTANCE;
    }

    /**
     * @param move  the move the scripts asked about.
     * @param zMove whether to throw a Z-Move for it.
     * @return the move if the boss knows it and can use it, Z-powered when asked and available.
     */
    @Nullable ShowdownActionResponse ultimate(String move, boolean zMove) {
        var moveset = this.moveset();
        if (moveset == null) return null;
        var moves = moveset.getMoves();
        var gimmicks = moveset.getCanZMove();
        for (int index = 0; index < moves.size(); index++) {
            if (moves.get(index).getId().equals(move)) {
                // canZMove is read by the same index as the moves, and a null or disabled entry
                // means no Z-Move. A Z-Move request never falls back to the plain move; it returns
                // null.
                if (zMove && gimmicks != null && index < gimmicks.size() && gimmicks.get(index) != null && !gimmicks.get(index).getDisabled()) {
                    return new MoveActionResponse(move, this.foe(), ShowdownMoveset.Gimmick.Z_POWER.getId());
                }
                if (!zMove && moves.get(index).canBeUsed()) return new MoveActionResponse(move, this.foe(), null);
            }
        }
        return null;
    }

    /** @return the move, without a target, if the boss knows it and can use it now. */
    @Nullable ShowdownActionResponse use(String move) {
        var moveset = this.moveset();
        if (moveset == null) return null;
        for (var known : moveset.getMoves()) {
            if (known.getId().equals(move) && known.canBeUsed()) return new MoveActionResponse(move, null, null);
        }
        return null;
    }

    /** Delivers a scripted action; a choice Showdown refuses becomes a pass. */
    void decide(ShowdownActionResponse response) {
        // waiting is cleared first, so the boss is no longer parked even when the choice is
        // refused and a pass goes instead.
        this.waiting = false;
        try {
            this.setActionResponses(List.of(response));
        }
        catch (IllegalActionChoiceException exception) {
            Wormholes.LOGGER.warn("[boss] Showdown would refuse {}, passing instead", response);
            this.setActionResponses(List.of(PassActionResponse.INSTANCE));
        }
    }
}
