/*
 * Mixin implements this interface on Display, turning its private setters into public invoker
 * methods; callers cast a Display to DisplayAccessor and call these to change its transformation,
 * easing timing, brightness, view range and billboard mode.
 */
package dev.alrarex.hyperspace.mixin;

import com.mojang.math.Transformation;

import net.minecraft.util.Brightness;
import net.minecraft.world.entity.Display;

import org.jetbrains.annotations.Nullable;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Invoker;

/** Lets callers set up an existing display entity — {@code Display}'s setters are private. */
@Mixin(Display.class)
public interface DisplayAccessor {
    /**
     * Sets the display's translation, rotation and scale; how clients blend into it depends on the
     * duration and delay set below.
     */
    @Invoker("setTransformation")
    void hyperspace_wormholes$setTransformation(Transformation transformation);

    /**
     * How many ticks clients take to ease into the next transformation; 0 applies it at once.
     */
    @Invoker("setTransformationInterpolationDuration")
    void hyperspace_wormholes$setDuration(int ticks);

    /** Ticks before that easing starts. */
    @Invoker("setTransformationInterpolationDelay")
    void hyperspace_wormholes$setDelay(int ticks);

    /** A fixed light level for the display; null lights it from the world again. */
    @Invoker("setBrightnessOverride")
    void hyperspace_wormholes$setBrightness(@Nullable Brightness brightness);

    /** A multiplier on the distance the display is drawn from. */
    @Invoker("setViewRange")
    void hyperspace_wormholes$setViewRange(float range);

    /**
     * Chooses which axes, if any, turn the display to face each viewer.
     */
    @Invoker("setBillboardConstraints")
    void hyperspace_wormholes$setBillboard(Display.BillboardConstraints billboard);
}
