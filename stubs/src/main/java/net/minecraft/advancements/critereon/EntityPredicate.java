/** Stand-in for Minecraft's EntityPredicate: only its advancement codec is named. */
package net.minecraft.advancements.critereon;

import com.mojang.serialization.Codec;
import net.minecraft.nbt.CompoundTag;

public final class EntityPredicate {
    /**
     * Conditions in the compound are dropped, unlike Minecraft's codec.
     */
    public static final Codec<ContextAwarePredicate> ADVANCEMENT_CODEC = CompoundTag.CODEC.xmap(t -> new ContextAwarePredicate(), p -> new CompoundTag());

    private EntityPredicate() {}
}
