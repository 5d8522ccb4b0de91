/** Stand-in for Minecraft's ResourceManagerReloadListener: a reload listener done in one step on the main thread. */
package net.minecraft.server.packs.resources;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;

public interface ResourceManagerReloadListener extends PreparableReloadListener {
    void onResourceManagerReload(ResourceManager manager);

    @Override default CompletableFuture<Void> reload(PreparationBarrier barrier, ResourceManager manager, Executor background, Executor main) {
        return barrier.wait(null).thenRunAsync(() -> onResourceManagerReload(manager), main);
    }
}
