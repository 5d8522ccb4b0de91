package dev.alrarex.hyperspace.mixin;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;

import dev.alrarex.hyperspace.HyperspaceAdvancements;

import java.util.function.Predicate;

import net.minecraft.advancements.AdvancementHolder;
import net.minecraft.advancements.AdvancementNode;
import net.minecraft.server.PlayerAdvancements;
import net.minecraft.server.ServerAdvancementManager;
import net.minecraft.server.advancements.AdvancementVisibilityEvaluator;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Makes the Hyperspace advancement tab show up, both through {@link HyperspaceAdvancements}:
 * <ul>
 *   <li><b>Visibility</b> — the visibility evaluation of the Hyperspace tree is routed to
 *       {@link HyperspaceAdvancements#visibility}; every other tree keeps the vanilla evaluator.</li>
 *   <li><b>Push on load</b> — right after advancements load, the root is marked for a visibility
 *       update so the next pass recomputes and sends the tab.</li>
 * </ul>
 */
@Mixin(PlayerAdvancements.class)
public class PlayerAdvancementsMixin {

    /**
     * Bound to the private PlayerAdvancements method of the same name and signature. The empty
     * body is never run; calls go to the real method.
     */
    @Shadow
    private void markForVisibilityUpdate(AdvancementHolder advancement) {
    }

    /**
     * Runs at TAIL so the manager's advancements are already loaded. If the Hyperspace root is not
     * registered, get returns null and nothing is marked.
     */
    @Inject(method = "load", at = @At("TAIL"))
    private void hyperspace_wormholes$showRoot(ServerAdvancementManager manager, CallbackInfo ci) {
        AdvancementHolder root = manager.get(HyperspaceAdvancements.ROOT);
        if (root != null) markForVisibilityUpdate(root);
    }

    @WrapOperation(method = "updateTreeVisibility",
            at = @At(value = "INVOKE",
                    target = "Lnet/minecraft/server/advancements/AdvancementVisibilityEvaluator;evaluateVisibility"
                            + "(Lnet/minecraft/advancements/AdvancementNode;Ljava/util/function/Predicate;"
                            + "Lnet/minecraft/server/advancements/AdvancementVisibilityEvaluator$Output;)V"))
    private void hyperspace_wormholes$tabVisibility(
            AdvancementNode root, Predicate<AdvancementNode> isDone,
            AdvancementVisibilityEvaluator.Output output, Operation<Void> original) {
        // Only the Hyperspace tree bypasses the evaluator. Every other root goes through
        // original.call, so vanilla and any other wrappers of this call still run.
        if (HyperspaceAdvancements.ours(root)) {
            HyperspaceAdvancements.visibility(root, isDone, output);
        } else {
            original.call(root, isDone, output);
        }
    }
}
