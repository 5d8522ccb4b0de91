/** Stand-in for Minecraft's Attributes: the vanilla attributes the mod names. */
package net.minecraft.world.entity.ai.attributes;

import net.minecraft.core.Holder;

public class Attributes {
    public static final Holder<Attribute> MAX_HEALTH = of("max_health", 20);
    public static final Holder<Attribute> MOVEMENT_SPEED = of("movement_speed", 0.7);
    public static final Holder<Attribute> FLYING_SPEED = of("flying_speed", 0.4);
    public static final Holder<Attribute> GRAVITY = of("gravity", 0.08);
    public static final Holder<Attribute> SUBMERGED_MINING_SPEED = of("submerged_mining_speed", 0.2);

    private static Holder<Attribute> of(String name, double defaultValue) {
        // These holders are direct and unregistered here, while the real attributes are registry
        // references.
        return Holder.direct(new Attribute("attribute.name.generic." + name, defaultValue));
    }
}
