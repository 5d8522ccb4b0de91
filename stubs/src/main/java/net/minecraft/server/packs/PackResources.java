/** Stand-in for Minecraft's PackResources: the files of one pack. */
package net.minecraft.server.packs;

import java.io.IOException;
import java.io.InputStream;
import java.util.Set;
import java.util.function.BiConsumer;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.metadata.MetadataSectionSerializer;
import net.minecraft.server.packs.resources.IoSupplier;

public interface PackResources extends AutoCloseable {
    IoSupplier<InputStream> getRootResource(String... path);
    IoSupplier<InputStream> getResource(PackType type, ResourceLocation id);
    void listResources(PackType type, String namespace, String path, ResourceOutput output);
    Set<String> getNamespaces(PackType type);
    <T> T getMetadataSection(MetadataSectionSerializer<T> serializer) throws IOException;
    PackLocationInfo location();
    @Override void close();

    default String packId() { return location().id(); }

    interface ResourceOutput extends BiConsumer<ResourceLocation, IoSupplier<InputStream>> {}
}
