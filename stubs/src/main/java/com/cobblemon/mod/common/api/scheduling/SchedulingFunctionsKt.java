/** Stand-in for Cobblemon's SchedulingFunctions.kt: delays run on the server's task tracker, one update per server tick. */
package com.cobblemon.mod.common.api.scheduling;

import java.util.concurrent.CompletableFuture;
import kotlin.Unit;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

public final class SchedulingFunctionsKt {
    public static final SchedulingTracker SERVER = new SchedulingTracker();

    static {
        NeoForge.EVENT_BUS.addListener(ServerTickEvent.Post.class, event -> SERVER.update(1 / 20f));
    }

    private SchedulingFunctionsKt() {
    }

    public static CompletableFuture<Unit> delayedFuture(float seconds) {
        CompletableFuture<Unit> future = new CompletableFuture<>();
        if (seconds <= 0) future.complete(Unit.INSTANCE);
        else SERVER.after(seconds, () -> future.complete(Unit.INSTANCE));
        return future;
    }
}
