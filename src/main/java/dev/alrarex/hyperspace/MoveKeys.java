package dev.alrarex.hyperspace;

import net.minecraft.class_304;

/**
 * The movement keys Hyperspace also listens to.
 * {@link dev.alrarex.hyperspace.mixin.KeyMappingMixin} hands a physical key they
 * share with another mapping back to that mapping.
 */
public final class MoveKeys {
    /**
     * Starts empty, so is() returns false and the reset hook does nothing until this array is
     * assigned.
     */
    public static class_304[] keys = new class_304[0];

    private MoveKeys() {}

    /** Whether this key mapping is one of {@link #keys}. */
    public static boolean is(class_304 mapping) {
        for (class_304 key : keys) {
            // Identity comparison: only these exact instances count, not equal ones.
            if (key == mapping) {
                return true;
            }
        }
        return false;
    }
}
