/** Stand-in for Minecraft's StructureProcessorType: a processor's codec. */
package net.minecraft.world.level.levelgen.structure.templatesystem;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import java.util.Optional;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;

public interface StructureProcessorType<P extends StructureProcessor> {
    // A processor list named by id; the holder carries the key, its value is looked up in the registry by whoever places it.
    Codec<Holder<StructureProcessorList>> LIST_CODEC = ResourceLocation.CODEC.xmap(id -> new Holder<StructureProcessorList>() {
        private final ResourceKey<StructureProcessorList> key = ResourceKey.create(Registries.PROCESSOR_LIST, id);
        // value() always throws here. Minecraft's codec binds the holder to the registry and also
        // takes an inline list, which this codec rejects.
        @Override public StructureProcessorList value() { throw new IllegalStateException("Unbound processor list " + id); }
        @Override public Optional<ResourceKey<StructureProcessorList>> unwrapKey() { return Optional.of(key); }
        @Override public boolean is(TagKey<StructureProcessorList> tag) { return false; }
    }, holder -> holder.unwrapKey().orElseThrow().location());

    MapCodec<P> codec();
}
