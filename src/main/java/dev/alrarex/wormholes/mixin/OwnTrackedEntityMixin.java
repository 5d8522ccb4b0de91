/*
 * Implements OwnEncounters.Tracked on each ChunkMap tracked-entity entry by forwarding retrack to
 * that entry's updatePlayers. updatePlayers re-checks, for each listed player, whether the player
 * should see the entity.
 */
package dev.alrarex.wormholes.mixin;

import dev.alrarex.wormholes.ride.OwnEncounters;

import java.util.List;

import net.minecraft.server.level.ServerPlayer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;

/** Lets OwnEncounters re-run tracking of an entity for the given players. */
@Mixin(targets = "net.minecraft.server.level.ChunkMap$TrackedEntity")
public abstract class OwnTrackedEntityMixin implements OwnEncounters.Tracked {

    @Shadow public abstract void updatePlayers(List<ServerPlayer> players);

    @Override
    public void hyperspace_wormholes$retrack(List<ServerPlayer> recipients) {
        updatePlayers(recipients);
    }
}
