/** Stand-in for Cobblemon's NPCClasses: the NPC classes by id. */
package com.cobblemon.mod.common.api.npc;

import java.util.HashMap;
import java.util.Map;
import net.minecraft.resources.ResourceLocation;

public final class NPCClasses {
    public static final NPCClasses INSTANCE = new NPCClasses();
    private static final Map<ResourceLocation, NPCClass> CLASSES = new HashMap<>();

    static {
        // Only this one class is registered, once at class load; the real Cobblemon registry is
        // filled from NPC data files.
        register(new NPCClass(ResourceLocation.fromNamespaceAndPath("cobblemon", "standard")));
    }

    private NPCClasses() {
    }

    public static NPCClass register(NPCClass npcClass) {
        CLASSES.put(npcClass.getResourceIdentifier(), npcClass);
        return npcClass;
    }

    public static NPCClass getByIdentifier(ResourceLocation identifier) {
        return CLASSES.get(identifier);
    }
}
