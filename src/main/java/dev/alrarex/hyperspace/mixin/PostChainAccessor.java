/*
 * Accessor mixin that reads the private pass list of a post-processing chain from outside the
 * class.
 */
package dev.alrarex.hyperspace.mixin;

import java.util.List;

import net.minecraft.client.renderer.PostChain;
import net.minecraft.client.renderer.PostPass;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/** Exposes the passes of a post-processing chain. */
@Mixin(PostChain.class)
public interface PostChainAccessor {
    /**
     * Mixin generates the body; call it on a PostChain cast to this interface.
     */
    @Accessor("passes")
    List<PostPass> hyperspace_wormholes$passes();
}
