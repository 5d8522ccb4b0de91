package dev.alrarex.hyperspace.mixin;

import dev.alrarex.hyperspace.MoveKeys;

import java.util.Map;

import net.minecraft.class_304;
import net.minecraft.class_3675;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * After the key map is rebuilt, a physical key held by one of the {@link MoveKeys} is handed
 * to another (non-move) mapping bound to the same key, if there is one.
 */
@Mixin(class_304.class)
public abstract class KeyMappingMixin {
    @Shadow @Final private static Map<String, class_304> field_1657;
    @Shadow @Final private static Map<class_3675.class_306, class_304> field_1658;

    /**
     * At TAIL the map is fully rebuilt, so the rebuild cannot overwrite the handover.
     */
    @Inject(method = "resetMapping", at = @At("TAIL"))
    private static void hyperspace_wormholes$shareMoveKeys(CallbackInfo ci) {
        for (class_304 move : MoveKeys.keys) {
            class_3675.class_306 key = ((KeyMappingKeyAccessor) move).hyperspace_wormholes$key();
            // Leaves this move mapping alone unless it currently holds its key in the map.
            if (field_1658.get(key) != move) continue;
            class_304 other = null;
            for (class_304 mapping : field_1657.values()) {
                // No break, so the last match in the map's iteration order wins.
                if (mapping != move && !MoveKeys.is(mapping) && mapping.method_1435(move)) {
                    other = mapping;
                }
            }
            // With no match the move mapping keeps the key.
            if (other != null) field_1658.put(key, other);
        }
    }
}
