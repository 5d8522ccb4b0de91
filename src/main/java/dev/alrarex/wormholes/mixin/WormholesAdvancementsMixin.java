package dev.alrarex.wormholes.mixin;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;

import org.spongepowered.asm.mixin.injection.At;

/** Shows the wormholes advancement tab: its root is queued for a visibility update when the
 * player's advancements load, and the visibility of this mod's tree is decided by
 * {@code WormholesAdvancements} instead of the vanilla evaluator. Other trees keep vanilla
 * visibility. */
@org.spongepowered.asm.mixin.Mixin(net.minecraft.server.PlayerAdvancements.class)
public class WormholesAdvancementsMixin {
    /**
     * Shadow of the target's private method; the empty body here is never used.
     */
    @org.spongepowered.asm.mixin.Shadow
    private void markForVisibilityUpdate(net.minecraft.advancements.AdvancementHolder advancement) {
    }

    /**
     * Runs at TAIL, so the queued update follows vanilla's loading.
     */
    @org.spongepowered.asm.mixin.injection.Inject(method = "load", at = @At("TAIL"))
    private void hyperspace_wormholes$showWormholesRoot(net.minecraft.server.ServerAdvancementManager advancementManager, org.spongepowered.asm.mixin.injection.callback.CallbackInfo ci) {
        net.minecraft.advancements.AdvancementHolder root = advancementManager
                .get(dev.alrarex.wormholes.WormholesAdvancements.ROOT);
        // If the manager has no root advancement, nothing is queued.
        if (root != null) {
            markForVisibilityUpdate(root);
        }
    }

    /**
     * This wraps the evaluator call inside updateTreeVisibility; every tree still passes through
     * this hook.
     */
    @WrapOperation(method = "updateTreeVisibility", at = @At(value = "INVOKE", target = "Lnet/minecraft/server/advancements/AdvancementVisibilityEvaluator;evaluateVisibility(Lnet/minecraft/advancements/AdvancementNode;Ljava/util/function/Predicate;Lnet/minecraft/server/advancements/AdvancementVisibilityEvaluator$Output;)V"))
    private void hyperspace_wormholes$wormholesTabVisibility(
            net.minecraft.advancements.AdvancementNode root,
            java.util.function.Predicate<net.minecraft.advancements.AdvancementNode> test,
            net.minecraft.server.advancements.AdvancementVisibilityEvaluator.Output output,
            Operation<Void> original
    ) {
        // For this mod's tree the vanilla evaluator never runs, so
        // WormholesAdvancements.visibility alone must fill the output.
        if (dev.alrarex.wormholes.WormholesAdvancements.ours(root)) {
            dev.alrarex.wormholes.WormholesAdvancements.visibility(root, test, output);
        } else {
            original.call(root, test, output);
        }
    }
}
