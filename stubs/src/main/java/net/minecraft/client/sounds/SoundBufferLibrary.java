/** Stand-in for Minecraft's SoundBufferLibrary: opens sound files from the resources as audio streams. */
package net.minecraft.client.sounds;

import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceProvider;

public class SoundBufferLibrary {
    private final ResourceProvider resourceManager;

    public SoundBufferLibrary(ResourceProvider resourceManager) { this.resourceManager = resourceManager; }

    public CompletableFuture<AudioStream> getStream(ResourceLocation location, boolean looping) {
        // The task runs on the common fork-join pool here, whereas Minecraft passes its own
        // background executor.
        return CompletableFuture.supplyAsync(() -> {
            try {
                InputStream in = resourceManager.open(location);
                return looping ? new LoopingAudioStream(JOrbisAudioStream::new, in) : new JOrbisAudioStream(in);
            } catch (IOException e) {
                throw new CompletionException(e);
            }
        });
    }
}
