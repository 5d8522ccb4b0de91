/*
 * Hooks the end of TreeNodePosition's static run and passes the same root node to
 * AdvancementLayout.place, so the mod's placement runs after the game's computed layout and
 * overrides it.
 */
package dev.alrarex.hyperspace.mixin;

import dev.alrarex.hyperspace.AdvancementLayout;

import net.minecraft.advancements.AdvancementNode;
import net.minecraft.advancements.TreeNodePosition;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Puts the mod's advancements on their {@link AdvancementLayout} spots once the game has laid out
 * each tree, before the positions are sent.
 */
@Mixin(TreeNodePosition.class)
public abstract class AdvancementLayoutMixin {

    /**
     * TAIL fires just before run returns; an earlier point would let the game's own positioning
     * overwrite the mod's spots.
     */
    @Inject(method = "run", at = @At("TAIL"))
    private static void hyperspace_wormholes$place(AdvancementNode root, CallbackInfo ci) {
        AdvancementLayout.place(root);
    }
}
