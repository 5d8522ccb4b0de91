/*
 * Takes over the start of a player-versus-wild battle. Progression is asked first for a miniboss
 * battle, then Bosses for a boss, and either result replaces the normal pve outcome. When both
 * decline, the usual battle setup runs.
 */
package dev.alrarex.wormholes.boss.mixin;

import com.cobblemon.mod.common.api.storage.party.PartyStore;
import com.cobblemon.mod.common.battles.BattleBuilder;
import com.cobblemon.mod.common.battles.BattleFormat;
import com.cobblemon.mod.common.battles.BattleStartResult;
import com.cobblemon.mod.common.entity.pokemon.PokemonEntity;

import dev.alrarex.wormholes.boss.Boss;
import dev.alrarex.wormholes.boss.Bosses;
import dev.alrarex.wormholes.modes.Progression;

import java.util.UUID;

import net.minecraft.server.level.ServerPlayer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/** Starting a wild battle with a miniboss or a boss starts or joins their own battle instead. */
@Mixin(BattleBuilder.class)
public abstract class BossJoinMixin {

    @Inject(method = "pve", at = @At("HEAD"), cancellable = true, remap = false)
    private void hyperspace_wormholes$joinBoss(
        ServerPlayer player, PokemonEntity entity, UUID lead, BattleFormat format,
        boolean clone, boolean heal, float flee, PartyStore party,
        CallbackInfoReturnable<BattleStartResult> cir
    ) {
        BattleStartResult miniboss = Progression.minibossBattle(player, entity, lead);
        // The miniboss check wins over the boss check; returning here keeps a miniboss entity from
        // also being joined as a boss.
        if (miniboss != null) { cir.setReturnValue(miniboss); return; }
        Boss boss = Bosses.of(entity);
        // Only the player and the lead UUID reach the boss; format, clone, heal, flee and party
        // are not passed on by this path.
        if (boss != null) cir.setReturnValue(boss.join(player, lead));
    }
}
