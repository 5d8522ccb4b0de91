/*
 * When a packet that spawns an entity-attached particle effect is handled, this first asks
 * HitCheck to ensure body locators on the source entity. It does the same for the target entity
 * when the packet names one.
 */
package dev.alrarex.usum.mixin;

import com.cobblemon.mod.common.client.net.effect.SpawnSnowstormEntityParticleHandler;
import com.cobblemon.mod.common.net.messages.client.effect.SpawnSnowstormEntityParticlePacket;

import dev.alrarex.usum.client.HitCheck;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(value = SpawnSnowstormEntityParticleHandler.class, remap = false)
public abstract class LocatorFallbackMixin {

    /**
     * HEAD runs this before the handler spawns anything, so the locators exist when the particles
     * look them up.
     */
    @Inject(method = "handle", at = @At("HEAD"), require = 0)
    private void horizons_movefx$bodyLocators(SpawnSnowstormEntityParticlePacket packet, Minecraft client,
                                              CallbackInfo ci) {
        ClientLevel level = client.level;
        // Without a client level there are no entities to look up.
        if (level == null) {
            return;
        }
        // Make sure the source and, if any, the target have body locators
        // before the handler spawns the particles.
        HitCheck.ensureBodyLocators(level.getEntity(packet.getSourceEntityId()));
        // The target id is a boxed Integer and is null when the packet has no target; unboxing it
        // unchecked would throw.
        Integer target = packet.getTargetedEntityId();
        if (target != null) {
            HitCheck.ensureBodyLocators(level.getEntity(target));
        }
    }
}
