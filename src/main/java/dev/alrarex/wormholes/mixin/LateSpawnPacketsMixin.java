/*
 * Holds back client packets that name an entity id the client level does not yet contain, and
 * hands them to LateSpawns keyed by that id. Entity data is kept as a callback that assigns the
 * packed values to the entity later. A passenger packet for an absent vehicle is cancelled and
 * replayed through the shadowed handler later. A removal naming an absent id is passed to
 * LateSpawns.removed.
 */
package dev.alrarex.wormholes.mixin;

import dev.alrarex.wormholes.client.LateSpawns;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.network.protocol.game.ClientboundRemoveEntitiesPacket;
import net.minecraft.network.protocol.game.ClientboundSetEntityDataPacket;
import net.minecraft.network.protocol.game.ClientboundSetPassengersPacket;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Entities arriving by packet can describe themselves before they exist to be described. */
@Mixin(ClientPacketListener.class)
public abstract class LateSpawnPacketsMixin {

    @Shadow private ClientLevel level;

    @Shadow
    public abstract void handleSetEntityPassengersPacket(ClientboundSetPassengersPacket packet);

    @Inject(method = "handleSetEntityData", at = @At("TAIL"))
    private void hyperspace_wormholes$keepData(ClientboundSetEntityDataPacket packet, CallbackInfo ci) {
        // This runs at TAIL, after vanilla has handled the packet; a null lookup means vanilla
        // found no entity to apply the values to.
        if (level.getEntity(packet.id()) == null) {
            LateSpawns.later(packet.id(), entity -> entity.getEntityData().assignValues(packet.packedItems()));
        }
    }

    @Inject(method = "handleSetEntityPassengersPacket", at = @At("HEAD"), cancellable = true)
    private void hyperspace_wormholes$keepRiders(ClientboundSetPassengersPacket packet, CallbackInfo ci) {
        // Vanilla first enters this handler on the network thread and reschedules it onto the
        // client thread, so only the client-thread pass is checked.
        if (!Minecraft.getInstance().isSameThread()) return;
        if (level.getEntity(packet.getVehicle()) == null) {
            // The replay goes through this same injection again, so it reaches vanilla only if the
            // vehicle is then present.
            LateSpawns.later(packet.getVehicle(), vehicle -> handleSetEntityPassengersPacket(packet));
            ci.cancel();
        }
    }

    @Inject(method = "handleRemoveEntities", at = @At("HEAD"))
    private void hyperspace_wormholes$keepRemovals(ClientboundRemoveEntitiesPacket packet, CallbackInfo ci) {
        // Same thread guard as above; the removal itself is never cancelled, so vanilla still
        // runs.
        if (!Minecraft.getInstance().isSameThread()) return;
        packet.getEntityIds().forEach(id -> {
            if (level.getEntity(id) == null) LateSpawns.removed(id);
        });
    }
}
