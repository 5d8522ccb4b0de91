/** Stand-in for Cobblemon's CaptureContext: the result of a capture roll. */
package com.cobblemon.mod.common.api.pokeball.catching;

public record CaptureContext(int numberOfShakes, boolean isSuccessfulCapture, boolean isCriticalCapture) {
    public static final Companion Companion = new Companion();

    public static final class Companion {
        private Companion() {
        }

        public CaptureContext successful(boolean critical) {
            return new CaptureContext(critical ? 1 : 4, true, critical);
        }
    }
}
