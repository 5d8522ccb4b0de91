/** Stand-in for Minecraft's MultiPackResourceManager: a resource manager over packs, later packs on top. */
package net.minecraft.server.packs.resources;

import java.util.*;
import java.util.function.Predicate;
import java.util.stream.Stream;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.PackResources;
import net.minecraft.server.packs.PackType;

public class MultiPackResourceManager implements ResourceManager, AutoCloseable {
    private final PackType type;
    private final List<PackResources> packs;

    public MultiPackResourceManager(PackType type, List<PackResources> packs) { this.type = type; this.packs = List.copyOf(packs); }

    @Override public Set<String> getNamespaces() {
        Set<String> out = new TreeSet<>();
        packs.forEach(p -> out.addAll(p.getNamespaces(type)));
        return out;
    }

    /**
     * No pack's filter hides files of packs below it, unlike Minecraft, which applies each pack's
     * pack.mcmeta filter section.
     */
    @Override public Optional<Resource> getResource(ResourceLocation id) {
        for (int i = packs.size() - 1; i >= 0; i--) {
            IoSupplier<java.io.InputStream> s = packs.get(i).getResource(type, id);
            if (s != null) return Optional.of(new Resource(packs.get(i), s));
        }
        return Optional.empty();
    }

    @Override public List<Resource> getResourceStack(ResourceLocation id) {
        List<Resource> out = new ArrayList<>();
        for (PackResources p : packs) {
            IoSupplier<java.io.InputStream> s = p.getResource(type, id);
            if (s != null) out.add(new Resource(p, s));
        }
        return out;
    }

    @Override public Map<ResourceLocation, Resource> listResources(String path, Predicate<ResourceLocation> filter) {
        Map<ResourceLocation, Resource> out = new TreeMap<>();
        listResourceStacks(path, filter).forEach((id, stack) -> out.put(id, stack.getLast()));
        return out;
    }

    @Override public Map<ResourceLocation, List<Resource>> listResourceStacks(String path, Predicate<ResourceLocation> filter) {
        Map<ResourceLocation, List<Resource>> out = new TreeMap<>();
        for (PackResources p : packs)
            for (String ns : p.getNamespaces(type))
                p.listResources(type, ns, path, (id, s) -> { if (filter.test(id)) out.computeIfAbsent(id, k -> new ArrayList<>()).add(new Resource(p, s)); });
        return out;
    }

    @Override public Stream<PackResources> listPacks() { return packs.stream(); }
    @Override public void close() { packs.forEach(PackResources::close); }
}
