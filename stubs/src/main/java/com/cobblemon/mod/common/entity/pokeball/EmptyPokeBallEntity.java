/** Stand-in for Cobblemon's EmptyPokeBallEntity: a thrown Poké Ball that tries to catch the Pokémon it hits. */
package com.cobblemon.mod.common.entity.pokeball;

import com.cobblemon.mod.common.Cobblemon;
import com.cobblemon.mod.common.CobblemonEntities;
import com.cobblemon.mod.common.api.battles.model.PokemonBattle;
import com.cobblemon.mod.common.api.events.CobblemonEvents;
import com.cobblemon.mod.common.api.events.pokeball.PokeBallCaptureCalculatedEvent;
import com.cobblemon.mod.common.api.events.pokeball.ThrownPokeballHitEvent;
import com.cobblemon.mod.common.api.events.pokemon.PokemonCapturedEvent;
import com.cobblemon.mod.common.api.pokeball.catching.CaptureContext;
import com.cobblemon.mod.common.entity.pokemon.PokemonEntity;
import com.cobblemon.mod.common.entity.pokemon.PokemonServerDelegate;
import com.cobblemon.mod.common.pokemon.Pokemon;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.EntityHitResult;

public class EmptyPokeBallEntity extends Projectile {
    private PokemonEntity capturingPokemon;

    public EmptyPokeBallEntity(EntityType<? extends EmptyPokeBallEntity> type, Level level) {
        super(type, level);
    }

    public EmptyPokeBallEntity(Level level, LivingEntity thrower) {
        this(CobblemonEntities.EMPTY_POKEBALL, level);
        setOwner(thrower);
        setPos(thrower.getX(), thrower.getEyeY(), thrower.getZ());
    }

    public PokemonEntity getCapturingPokemon() {
        return capturingPokemon;
    }

    public void setCapturingPokemon(PokemonEntity capturingPokemon) {
        this.capturingPokemon = capturingPokemon;
    }

    /**
     * The ball defines no synced data in this stub, unlike Cobblemon, whose ball syncs its capture
     * state to clients.
     */
    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
    }

    @Override
    protected void readAdditionalSaveData(CompoundTag tag) {
    }

    @Override
    protected void addAdditionalSaveData(CompoundTag tag) {
    }

    /** The ball hits an entity: a Pokémon may be caught at once (no shaking is played). */
    public void onHitEntity(EntityHitResult hit) {
        if (level().isClientSide() || !(hit.getEntity() instanceof PokemonEntity target) || isRemoved()) return;
        Pokemon pokemon = target.getPokemon();
        if (!pokemon.isWild() || target.isUncatchable()) {
            discard();
            return;
        }
        PokemonBattle battle = ((PokemonServerDelegate) target.getDelegate()).getBattle();
        if (target.isBattling() && (battle == null || !(getOwner() instanceof ServerPlayer p) || !battle.getPlayerUUIDs().contains(p.getUUID()))) {
            discard();
            return;
        }
        capturingPokemon = target;
        ThrownPokeballHitEvent hitEvent = new ThrownPokeballHitEvent(this, target);
        CobblemonEvents.THROWN_POKEBALL_HIT.post(hitEvent);
        if (hitEvent.isCanceled()) {
            discard();
            return;
        }
        // The catch chance is worked out inline here from health and the species catch rate,
        // unlike Cobblemon, which asks its configured capture calculator and counts the ball's own
        // bonus.
        int max = pokemon.getMaxHealth();
        float odds = (3f * max - 2f * pokemon.getCurrentHealth()) * pokemon.getSpecies().getCatchRate() / (3f * max) / 255f;
        boolean caught = random.nextFloat() < odds;
        CaptureContext result = new CaptureContext(caught ? 4 : random.nextInt(4), caught, false);
        LivingEntity thrower = getOwner() instanceof LivingEntity living ? living : null;
        PokeBallCaptureCalculatedEvent calculated = new PokeBallCaptureCalculatedEvent(thrower, target, this, result);
        CobblemonEvents.POKE_BALL_CAPTURE_CALCULATED.post(calculated);
        if (calculated.getCaptureResult().isSuccessfulCapture() && thrower instanceof ServerPlayer player) {
            if (capturingPokemon != null && capturingPokemon != target) {
                target = capturingPokemon;
                pokemon = target.getPokemon();
            }
            target.discard();
            pokemon.recall();
            if (!Cobblemon.INSTANCE.getStorage().getParty(player).add(pokemon)) Cobblemon.INSTANCE.getStorage().getPC(player).add(pokemon);
            CobblemonEvents.POKEMON_CAPTURED.post(new PokemonCapturedEvent(pokemon, player, this));
        }
        discard();
    }
}
