/** Stand-in for Minecraft's StructureTemplateManager: templates by id, read from the data packs' structure/<path>.nbt (one that doesn't ship is empty). */
package net.minecraft.world.level.levelgen.structure.templatesystem;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import net.minecraft.nbt.NbtAccounter;
import net.minecraft.nbt.NbtIo;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceManager;

public class StructureTemplateManager {
    private final Map<ResourceLocation, StructureTemplate> templates = new HashMap<>();
    private final ResourceManager resources;

    public StructureTemplateManager(ResourceManager resources) { this.resources = resources; }

    public StructureTemplate getOrCreate(ResourceLocation id) { return templates.computeIfAbsent(id, this::load); }

    private StructureTemplate load(ResourceLocation id) {
        StructureTemplate template = new StructureTemplate();
        Optional<Resource> file = resources.getResource(id.withPath("structure/" + id.getPath() + ".nbt"));
        if (file.isEmpty()) return template;
        try (InputStream in = file.get().open()) {
            template.load(NbtIo.readCompressed(in, NbtAccounter.unlimitedHeap()));
            return template;
        } catch (IOException e) {
            // A read error is thrown here, while Minecraft's manager logs it and carries on with
            // an empty template.
            throw new UncheckedIOException(e);
        }
    }
}
