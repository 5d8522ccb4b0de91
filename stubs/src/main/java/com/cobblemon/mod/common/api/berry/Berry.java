/** Stand-in for Cobblemon's Berry: a berry and its flavour values. */
package com.cobblemon.mod.common.api.berry;

import com.cobblemon.mod.common.api.cooking.Flavour;
import java.util.Map;
import net.minecraft.resources.ResourceLocation;

public record Berry(ResourceLocation identifier, Map<Flavour, Integer> flavours) {

    public int flavor(Flavour flavour) {
        return flavours.getOrDefault(flavour, 0);
    }
}
