/** Stand-in for CobbleNav's BlockConditions: blocks a spawn needs nearby. */
package com.metacontent.cobblenav.spawndata;

import java.util.Set;
import net.minecraft.resources.ResourceLocation;

public class BlockConditions {
    private final Set<ResourceLocation> blocks;

    public BlockConditions(Set<ResourceLocation> blocks) {
        this.blocks = blocks;
    }

    public Set<ResourceLocation> getBlocks() { return blocks; }
}
