/** Stand-in for Minecraft's MobEffects: the vanilla status effects the mod names. */
package net.minecraft.world.effect;

import net.minecraft.core.Holder;

public class MobEffects {
    public static final Holder<MobEffect> BLINDNESS = Holder.direct(new MobEffect("effect.minecraft.blindness"));
    public static final Holder<MobEffect> DARKNESS = Holder.direct(new MobEffect("effect.minecraft.darkness"));
}
