/*
 * After a posable model updates its locators, this adds or refreshes extra locator matrices, but
 * only for a Pokémon entity that is in battle. It takes the root locator's matrix and the model's
 * joint part, plus a motion matrix from ModelMotion when one is reported. BodyLocators.compute
 * turns these into named matrices. Each one is written into the state's locator map with the root
 * locator's position.
 */
package dev.alrarex.usum.mixin;

import com.cobblemon.mod.common.client.render.MatrixWrapper;
import com.cobblemon.mod.common.client.render.models.blockbench.LocatorAccess;
import com.cobblemon.mod.common.client.render.models.blockbench.PosableModel;
import com.cobblemon.mod.common.client.render.models.blockbench.PosableState;
import com.cobblemon.mod.common.entity.pokemon.PokemonEntity;

import dev.alrarex.usum.client.BodyLocators;
import dev.alrarex.usum.client.ModelMotion;

import java.util.Map;

import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.world.entity.Entity;

import org.joml.Matrix4f;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(value = PosableModel.class, remap = false)
public abstract class BodyLocatorMixin {

    /**
     * RETURN runs after the original method has filled the locator states, so the root matrix read
     * below is the current one. With require = 0, a missing target method does not fail loading.
     */
    @Inject(method = "updateLocators", at = @At("RETURN"), require = 0)
    private void horizons_movefx$bodyLocators(Entity entity, PosableState state, CallbackInfo ci) {
        if (!(entity instanceof PokemonEntity pokemon) || !pokemon.isBattling()) {
            return;
        }
        Map<String, MatrixWrapper> states = state.getLocatorStates();
        // Every computed locator is built from root, so without it there is nothing to derive.
        MatrixWrapper root = states.get("root");
        if (root == null) {
            return;
        }
        Object joint;
        try {
            LocatorAccess access = ((PosableModel) (Object) this).getLocatorAccess();
            joint = access == null ? null : access.getJoint();
        } catch (RuntimeException notReady) {
            // Locator access isn't available yet; try again next update.
            return;
        }
        // A null joint also fails this instanceof check, so a null access and a non-ModelPart
        // joint both end here.
        if (!(joint instanceof ModelPart part)) {
            return;
        }
        // Build the body locators from the root matrix, with the model's
        // current motion applied when there is any.
        Matrix4f motion = new Matrix4f();
        // The boolean tells whether motion was written; when it is false, compute gets null rather
        // than the untouched identity matrix.
        boolean moved = ModelMotion.matrix(pokemon, state.getPartialTicks(), motion);
        final Map<String, Matrix4f> made =
                BodyLocators.compute(part, root.getMatrix(), moved ? motion : null, entity.getBbHeight());
        for (Map.Entry<String, Matrix4f> e : made.entrySet()) {
            // Existing wrappers are reused and overwritten, so repeated updates keep the same map
            // entries.
            MatrixWrapper wrapper = states.get(e.getKey());
            if (wrapper == null) {
                wrapper = new MatrixWrapper();
                try {
                    // If the map rejects a new entry, entries already updated in this pass keep
                    // their new values and the rest are skipped.
                    states.put(e.getKey(), wrapper);
                } catch (UnsupportedOperationException notWeOwnThisMap) {
                    // The locator map is immutable, so no new locators can be added.
                    return;
                }
            }
            wrapper.updateMatrix(e.getValue());
            // Every produced locator takes root's position; only the matrix differs between them.
            wrapper.updatePosition(root.getPosition());
        }
    }
}
