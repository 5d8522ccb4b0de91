/** Stand-in for Minecraft's StructureProcessorList. */
package net.minecraft.world.level.levelgen.structure.templatesystem;

import com.mojang.serialization.Codec;
import java.util.List;
import net.minecraft.core.registries.BuiltInRegistries;

public class StructureProcessorList {
    // Each processor names its type under "processor_type".
    public static final Codec<StructureProcessorList> DIRECT_CODEC = BuiltInRegistries.STRUCTURE_PROCESSOR.byNameCodec()
            .<StructureProcessor>dispatch("processor_type", StructureProcessor::getType, StructureProcessorType::codec)
            .listOf().fieldOf("processors").xmap(StructureProcessorList::new, StructureProcessorList::list).codec();

    private final List<StructureProcessor> list;

    public StructureProcessorList(List<StructureProcessor> list) { this.list = list; }

    public List<StructureProcessor> list() { return list; }
}
