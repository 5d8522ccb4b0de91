/*
 * Gives CobbleNavSpawns the first say in CobbleNav's player spawn check for a given player and
 * bucket name, and @Pseudo keeps the mixin from failing when CobbleNav's class is absent.
 */
package dev.alrarex.hyperspace.mixin;

import com.metacontent.cobblenav.spawndata.CheckedSpawnData;
import com.metacontent.cobblenav.utils.WeightedBucket;

import dev.alrarex.hyperspace.CobbleNavSpawns;

import java.util.List;

import kotlin.Pair;

import net.minecraft.server.level.ServerPlayer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/** Replaces the result of {@code SpawnDataHelper.checkPlayerSpawns} whenever
 *  {@link CobbleNavSpawns#check} supplies one. */
@Pseudo
@Mixin(targets = "com.metacontent.cobblenav.spawndata.SpawnDataHelper", remap = false)
public class SpawnDataHelperMixin {
    /**
     * Runs before the original body, and setting a return value here cancels that body.
     */
    @Inject(method = "checkPlayerSpawns", at = @At("HEAD"), cancellable = true)
    private void hyperspace_wormholes$hyperspaceSpawns(
            ServerPlayer player, String bucketName,
            CallbackInfoReturnable<Pair<WeightedBucket, List<CheckedSpawnData>>> cir) {
        var result = CobbleNavSpawns.check(player, bucketName);
        // A null result means no override, so the original check runs as usual.
        if (result != null) cir.setReturnValue(result);
    }
}
