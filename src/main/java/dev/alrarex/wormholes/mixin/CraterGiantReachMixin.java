/*
 * When the party-send key is pressed and the player is not riding, challenges the crater giant the
 * player is looking at. If that giant can be battled, the challenge is sent and Cobblemon's own
 * target check is skipped.
 */
package dev.alrarex.wormholes.mixin;

import com.cobblemon.mod.common.battles.BattleFormat;
import com.cobblemon.mod.common.client.keybind.keybinds.PartySendBinding;
import com.cobblemon.mod.common.entity.pokemon.PokemonEntity;
import com.cobblemon.mod.common.net.messages.server.BattleChallengePacket;
import com.cobblemon.mod.common.pokemon.Pokemon;

import dev.alrarex.wormholes.ride.CraterGiants;

import net.minecraft.client.player.LocalPlayer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Lets the party-send key challenge the crater giant the player is looking at.
 */
@Mixin(value = PartySendBinding.class, remap = false)
public abstract class CraterGiantReachMixin {

    @Inject(method = "checkForTargetInteractions", at = @At("HEAD"), cancellable = true)
    private void hyperspace_wormholes$craterReach(LocalPlayer player, Pokemon pokemon, CallbackInfo ci) {
        // Not while riding
        if (player.getVehicle() != null) {
            return;
        }
        // A null result means no crater giant is in view, so Cobblemon's normal targeting runs.
        PokemonEntity giant = CraterGiants.lookedAt(player);
        if (giant == null || !giant.canBattle(player)) {
            return;
        }
        // The packet carries the giant's entity id, the UUID of the Pokémon being sent and a Gen 9
        // singles format.
        new BattleChallengePacket(giant.getId(), pokemon.getUuid(),
                BattleFormat.Companion.getGEN_9_SINGLES()).sendToServer();
        // Cancelling here stops Cobblemon from also trying its own interaction with the same key
        // press.
        ci.cancel();
    }
}
