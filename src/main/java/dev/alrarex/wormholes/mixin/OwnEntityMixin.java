/*
 * Applies OwnEncounters to basic entity behaviour. Sounds an entity plays run inside
 * OwnEncounters.only for that entity. Pushing and collision between a pair that
 * OwnEncounters.apart reports are turned off, and damage that unhurt accepts makes the entity
 * invulnerable to it.
 */
package dev.alrarex.wormholes.mixin;

import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;

import dev.alrarex.wormholes.ride.OwnEncounters;

import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(Entity.class)
public abstract class OwnEntityMixin {

    /**
     * Only the three-argument playSound overload is wrapped.
     */
    @WrapMethod(method = "playSound(Lnet/minecraft/sounds/SoundEvent;FF)V")
    private void hyperspace_wormholes$heard(SoundEvent sound, float volume, float pitch, Operation<Void> original) {
        OwnEncounters.only((Entity) (Object) this, () -> original.call(sound, volume, pitch));
    }

    @Inject(method = "push(Lnet/minecraft/world/entity/Entity;)V", at = @At("HEAD"), cancellable = true)
    private void hyperspace_wormholes$noPush(Entity other, CallbackInfo ci) {
        // Cancelling at HEAD skips the whole push, so neither entity of the pair is moved.
        if (OwnEncounters.apart((Entity) (Object) this, other)) ci.cancel();
    }

    @Inject(method = "canCollideWith", at = @At("HEAD"), cancellable = true)
    private void hyperspace_wormholes$noCollision(Entity other, CallbackInfoReturnable<Boolean> cir) {
        // A false result lets the pair pass through each other wherever vanilla asks
        // canCollideWith.
        if (OwnEncounters.apart((Entity) (Object) this, other)) cir.setReturnValue(false);
    }

    /**
     * Damage that OwnEncounters.unhurt refuses (from across a claim, or a sourceless explosion on a
     * claimed entity) never lands.
     */
    @Inject(method = "isInvulnerableTo", at = @At("HEAD"), cancellable = true)
    private void hyperspace_wormholes$unhurt(DamageSource source, CallbackInfoReturnable<Boolean> cir) {
        if (OwnEncounters.unhurt((Entity) (Object) this, source)) cir.setReturnValue(true);
    }
}
