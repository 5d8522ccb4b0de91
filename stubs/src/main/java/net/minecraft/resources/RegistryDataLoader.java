/** Stand-in for Minecraft's RegistryDataLoader: fills the world-generation registries from the data packs' worldgen/ files, each read with its codec. */
package net.minecraft.resources;

import com.google.gson.JsonParser;
import com.mojang.serialization.Codec;
import java.io.IOException;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.util.List;
import net.minecraft.core.Registry;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.NbtOps;
import net.minecraft.nbt.Tag;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.levelgen.NoiseGeneratorSettings;
import net.minecraft.world.level.levelgen.feature.ConfiguredFeature;
import net.minecraft.world.level.levelgen.placement.PlacedFeature;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructureSet;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureProcessorList;

public final class RegistryDataLoader {
    public record RegistryData<T>(ResourceKey<? extends Registry<T>> key, Codec<T> elementCodec) {}

    // In an order where each registry names only entries of those before it.
    public static final List<RegistryData<?>> WORLDGEN_REGISTRIES = List.of(
            new RegistryData<>(Registries.PROCESSOR_LIST, StructureProcessorList.DIRECT_CODEC),
            new RegistryData<>(Registries.CONFIGURED_FEATURE, ConfiguredFeature.DIRECT_CODEC),
            new RegistryData<>(Registries.PLACED_FEATURE, PlacedFeature.DIRECT_CODEC),
            new RegistryData<>(Registries.BIOME, Biome.DIRECT_CODEC),
            new RegistryData<>(Registries.STRUCTURE, Structure.DIRECT_CODEC),
            new RegistryData<>(Registries.STRUCTURE_SET, StructureSet.DIRECT_CODEC),
            new RegistryData<>(Registries.NOISE_SETTINGS, NoiseGeneratorSettings.DIRECT_CODEC));

    private RegistryDataLoader() {}

    /** Each file data/<ns>/<registry path>/<name>.json becomes the entry <ns>:<name>; one that doesn't decode stops the load. */
    public static void load(ResourceManager resources, RegistryAccess registries) {
        RegistryOps<Tag> ops = RegistryOps.create(NbtOps.INSTANCE, registries);
        for (RegistryData<?> data : WORLDGEN_REGISTRIES) load(resources, registries, ops, data);
    }

    private static <T> void load(ResourceManager resources, RegistryAccess registries, RegistryOps<Tag> ops, RegistryData<T> data) {
        Registry<T> registry = registries.registryOrThrow(data.key());
        String dir = data.key().location().getPath();
        resources.listResources(dir, id -> id.getPath().endsWith(".json")).forEach((file, resource) -> {
            String path = file.getPath();
            ResourceLocation id = ResourceLocation.fromNamespaceAndPath(file.getNamespace(), path.substring(dir.length() + 1, path.length() - 5));
            try (Reader in = resource.openAsReader()) {
                // Parses JSON turned into NBT through NbtOps, where Minecraft uses JsonOps. A
                // reference to an entry not yet added fails here, whereas Minecraft binds forward
                // references after every file is read and reports all failures together.
                registry.add(id, data.elementCodec().parse(ops, net.minecraft.server.ServerAdvancementManager.nbt(JsonParser.parseReader(in)))
                        .getOrThrow(e -> new IllegalStateException("Couldn't parse " + dir + " " + id + ": " + e)));
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        });
    }
}
