/** Stand-in for FML's FMLClientSetupEvent: mod-bus event for client setup; queued work runs right away. */
package net.neoforged.fml.event.lifecycle;

import java.util.concurrent.CompletableFuture;
import net.neoforged.bus.api.Event;

public class FMLClientSetupEvent extends Event {
    public CompletableFuture<Void> enqueueWork(Runnable work) {
        // Runs the work at once on the calling thread, unlike FML, which defers it to the main
        // thread.
        work.run();
        return CompletableFuture.completedFuture(null);
    }
}
