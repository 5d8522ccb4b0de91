/*
 * Reports each entity added to the client level to LateSpawns, together with that level.
 */
package dev.alrarex.wormholes.mixin;

import dev.alrarex.wormholes.client.LateSpawns;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.world.entity.Entity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Tells LateSpawns whenever an entity is added to the client level. */
@Mixin(ClientLevel.class)
public abstract class LateSpawnLevelMixin {

    @Inject(method = "addEntity", at = @At("TAIL"))
    private void hyperspace_wormholes$late(Entity entity, CallbackInfo ci) {
        // At TAIL, so the entity is already part of the level by the time LateSpawns sees it.
        LateSpawns.added((ClientLevel) (Object) this, entity);
    }
}
