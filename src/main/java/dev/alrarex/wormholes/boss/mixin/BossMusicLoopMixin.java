/*
 * Replaces the client's audio stream lookup for looping sounds that SeamlessLoopStream has loop
 * data for. The resource is opened on an IO pool and wrapped in a SeamlessLoopStream built with
 * that loop. Non-looping sounds and sounds without loop data fall through to the normal getStream.
 */
package dev.alrarex.wormholes.boss.mixin;

import dev.alrarex.wormholes.client.SeamlessLoopStream;

import java.io.IOException;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;

import net.minecraft.Util;
import net.minecraft.client.sounds.AudioStream;
import net.minecraft.client.sounds.SoundBufferLibrary;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceProvider;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(SoundBufferLibrary.class)
public abstract class BossMusicLoopMixin {

    /**
     * Shadowed so the replacement stream opens the resource through the same provider the library
     * uses.
     */
    @Shadow @Final private ResourceProvider resourceManager;

    // Looping sounds that have loop points are streamed through our wrapper;
    // all other sounds pass untouched.
    @Inject(method = "getStream", at = @At("HEAD"), cancellable = true)
    private void hyperspace_wormholes$loopAtLoopPoints(
        ResourceLocation location, boolean looping, CallbackInfoReturnable<CompletableFuture<AudioStream>> cir
    ) {
        if (!looping) return;
        SeamlessLoopStream.Loop loop = SeamlessLoopStream.loopFor(location);
        if (loop == null) return;
        // The open runs on Minecraft's non-critical IO pool, off the calling thread.
        cir.setReturnValue(CompletableFuture.supplyAsync(() -> {
            try {
                return new SeamlessLoopStream(this.resourceManager.open(location), loop);
            } catch (IOException e) {
                // The supplier cannot throw the checked IOException, so it is wrapped and
                // completes the future exceptionally.
                throw new CompletionException(e);
            }
        }, Util.nonCriticalIoPool()));
    }
}
