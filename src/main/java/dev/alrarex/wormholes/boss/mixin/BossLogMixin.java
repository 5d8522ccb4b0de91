/*
 * Hooks the end of a battle's chat broadcast so that Bosses.forward receives each broadcast line
 * together with its battle.
 */
package dev.alrarex.wormholes.boss.mixin;

import com.cobblemon.mod.common.api.battles.model.PokemonBattle;

import dev.alrarex.wormholes.boss.Bosses;

import net.minecraft.network.chat.Component;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Forward battle chat lines to the boss logic. */
@Mixin(value = PokemonBattle.class, remap = false)
public abstract class BossLogMixin {

    /**
     * At TAIL, the battle has already sent the line itself before it is forwarded.
     */
    @Inject(method = "broadcastChatMessage", at = @At("TAIL"))
    private void hyperspace_wormholes$shareLine(Component component, CallbackInfo ci) {
        Bosses.forward((PokemonBattle)(Object) this, component);
    }
}
