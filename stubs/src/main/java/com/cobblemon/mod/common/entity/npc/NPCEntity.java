/** Stand-in for Cobblemon's NPCEntity: a Cobblemon NPC of some class, with its behaviours and level. */
package com.cobblemon.mod.common.entity.npc;

import com.cobblemon.mod.common.CobblemonEntities;
import com.cobblemon.mod.common.api.npc.NPCClass;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.level.Level;

public class NPCEntity extends PathfinderMob {
    private NPCClass npc;
    private boolean behavioursAreCustom;
    private final List<ResourceLocation> behaviours = new ArrayList<>();
    private int level = 1;

    public NPCEntity(Level world) {
        this(CobblemonEntities.NPC, world);
    }

    public NPCEntity(EntityType<? extends NPCEntity> type, Level world) {
        super(type, world);
    }

    public NPCClass getNpc() {
        return npc;
    }

    public void setNpc(NPCClass npc) {
        this.npc = npc;
    }

    public boolean getBehavioursAreCustom() {
        return behavioursAreCustom;
    }

    public void setBehavioursAreCustom(boolean behavioursAreCustom) {
        this.behavioursAreCustom = behavioursAreCustom;
    }

    public List<ResourceLocation> getBehaviours() {
        return behaviours;
    }

    public void initialize(int level) {
        this.level = level;
    }

    public int getLevel() {
        return level;
    }
}
