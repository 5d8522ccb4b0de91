/** Stand-in for Cobblemon's PlayerExtensions.kt top-level functions. */
package com.cobblemon.mod.common.util;

import com.cobblemon.mod.common.Cobblemon;
import com.cobblemon.mod.common.api.storage.party.PlayerPartyStore;
import com.cobblemon.mod.common.pokemon.Pokemon;
import java.util.UUID;
import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

public final class PlayerExtensionsKt {
    private PlayerExtensionsKt() {
    }

    public static PlayerPartyStore party(ServerPlayer player) {
        return Cobblemon.INSTANCE.getStorage().getParty(player);
    }

    /** The online player with this UUID: from the running server, else as last seen by their party store; null if none. */
    public static ServerPlayer getPlayer(UUID uuid) {
        MinecraftServer server = MiscUtilsKt.server();
        if (server != null) return server.getPlayerList().getPlayer(uuid);
        ServerPlayer player = Cobblemon.INSTANCE.getStorage().getParty(uuid).getPlayer();
        return player != null && !player.isRemoved() ? player : null;
    }

    public static boolean canInteractWith(ServerPlayer player, LivingEntity target, float maxDistance) {
        return player.level() == target.level() && player.distanceToSqr(target) <= maxDistance * maxDistance;
    }

    /** Where the player's aim meets a block within reach, dropped to the ground below by at most dropHeight; null if none. */
    public static Vec3 raycastSafeSendout(ServerPlayer player, Pokemon pokemon, double maxDistance, double dropHeight, ClipContext.Fluid fluid) {
        Vec3 eye = player.getEyePosition();
        Vec3 end = eye.add(player.getLookAngle().scale(maxDistance));
        BlockHitResult hit = player.level().clip(new ClipContext(eye, end, ClipContext.Block.COLLIDER, fluid, player));
        if (hit.getType() == HitResult.Type.MISS) return null;
        BlockPos pos = hit.getBlockPos().relative(hit.getDirection());
        for (int i = 0; i <= dropHeight; i++, pos = pos.below()) {
            if (!player.level().getBlockState(pos.below()).isAir()) return Vec3.atBottomCenterOf(pos);
        }
        return null;
    }
}
