package dev.alrarex.wormholes.mixin;

import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.Display;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Invoker;

/** Permits changing a display entity's text after spawn. */
@Mixin(Display.TextDisplay.class)
public interface TextDisplayAccessor {

    /**
     * Calls the display's own setText, which is not public.
     */
    @Invoker("setText")
    void hyperspace_wormholes$setText(Component text);
}
