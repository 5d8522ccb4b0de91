/** Stand-in for Cobblemon's NPCClass: a kind of NPC, by id. */
package com.cobblemon.mod.common.api.npc;

import net.minecraft.resources.ResourceLocation;

public record NPCClass(ResourceLocation resourceIdentifier) {
    public ResourceLocation getResourceIdentifier() {
        return resourceIdentifier;
    }
}
