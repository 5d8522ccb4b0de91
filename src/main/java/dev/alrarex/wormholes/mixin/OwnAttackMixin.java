/*
 * Runs every player attack inside OwnEncounters.only for the target, passing the vanilla attack as
 * the action.
 */
package dev.alrarex.wormholes.mixin;

import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;

import dev.alrarex.wormholes.ride.OwnEncounters;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;

import org.spongepowered.asm.mixin.Mixin;

@Mixin(Player.class)
public abstract class OwnAttackMixin {

    @WrapMethod(method = "attack")
    private void hyperspace_wormholes$onlyTheirs(Entity target, Operation<Void> original) {
        OwnEncounters.only(target, () -> original.call(target));
    }
}
