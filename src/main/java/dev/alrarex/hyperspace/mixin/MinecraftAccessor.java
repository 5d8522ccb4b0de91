package dev.alrarex.hyperspace.mixin;

import net.minecraft.client.Minecraft;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Invoker;

/** Lets callers run the game's own middle-click pick-block, which is private. */
@Mixin(Minecraft.class)
public interface MinecraftAccessor {
    /**
     * Picks the block or entity under the crosshair as a middle click does, so a click the mod
     * did not use still does its usual thing.
     */
    @Invoker("pickBlock")
    void hyperspace_wormholes$pickBlock();
}
