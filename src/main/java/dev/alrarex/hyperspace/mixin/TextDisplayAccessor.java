package dev.alrarex.hyperspace.mixin;

import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.Display;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Invoker;

/** Lets callers update an existing text display's text — {@code Display.TextDisplay.setText} is
 *  private. */
@Mixin(Display.TextDisplay.class)
public interface TextDisplayAccessor {
    /**
     * The name must match the private setText. Callers cast an existing Display.TextDisplay to
     * this interface to change its text.
     */
    @Invoker("setText")
    void hyperspace_wormholes$setText(Component text);
}
