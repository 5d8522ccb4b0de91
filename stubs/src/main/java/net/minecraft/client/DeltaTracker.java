/** Stand-in for Minecraft's DeltaTracker: the frame's partial tick, settable by the host. */
package net.minecraft.client;

public interface DeltaTracker {
    float getGameTimeDeltaPartialTick(boolean runsNormally);

    float getGameTimeDeltaTicks();

    float getRealtimeDeltaTicks();

    class Timer implements DeltaTracker {
        public float partialTick = 1, deltaTicks = 1;

        @Override public float getGameTimeDeltaPartialTick(boolean runsNormally) { return partialTick; }

        @Override public float getGameTimeDeltaTicks() { return deltaTicks; }

        /**
         * Same value as the game-time delta; Minecraft tracks real time apart.
         */
        @Override public float getRealtimeDeltaTicks() { return deltaTicks; }
    }
}
