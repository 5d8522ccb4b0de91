/** Stand-in for Minecraft's Registry: maps ids to values (and back), with holders and tags. */
package net.minecraft.core;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import java.util.*;
import java.util.stream.Stream;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;

public class Registry<T> implements Iterable<T> {
    private final ResourceKey<? extends Registry<T>> key;
    private final ResourceLocation defaultId;
    private final Map<ResourceLocation, Holder.Reference<T>> byId = new LinkedHashMap<>();
    private final Map<T, Holder.Reference<T>> byValue = new IdentityHashMap<>();
    private final Map<TagKey<T>, List<Holder<T>>> tags = new HashMap<>();

    public Registry(ResourceKey<? extends Registry<T>> key) { this(key, null); }
    public Registry(ResourceKey<? extends Registry<T>> key, ResourceLocation defaultId) { this.key = key; this.defaultId = defaultId; }

    public static <V, T extends V> T register(Registry<V> registry, ResourceLocation id, T value) {
        registry.add(id, value);
        return value;
    }

    public static <T> Holder.Reference<T> registerForHolder(Registry<T> registry, ResourceLocation id, T value) { return registry.add(id, value); }

    /**
     * Re-adding an id replaces its entry here, while Minecraft's registry rejects a duplicate id
     * or value and refuses any add once frozen.
     */
    public synchronized Holder.Reference<T> add(ResourceLocation id, T value) {
        Holder.Reference<T> old = byId.get(id);
        if (old != null) byValue.remove(old.value());
        Holder.Reference<T> ref = new Holder.Reference<>(this, ResourceKey.create(key, id), value);
        byId.put(id, ref);
        byValue.put(value, ref);
        return ref;
    }

    public ResourceKey<? extends Registry<T>> key() { return key; }
    /** Values by their id; an id nothing is registered under is an error. */
    public Codec<T> byNameCodec() {
        return ResourceLocation.CODEC.flatXmap(
                id -> byId.containsKey(id) ? DataResult.success(get(id)) : DataResult.error(() -> "Unknown registry key in " + key + ": " + id),
                value -> byValue.containsKey(value) ? DataResult.success(getKey(value)) : DataResult.error(() -> "Unknown registry element in " + key + ": " + value));
    }
    public T get(ResourceLocation id) {
        Holder.Reference<T> r = id == null ? null : byId.get(id);
        if (r == null && defaultId != null) r = byId.get(defaultId);
        return r == null ? null : r.value();
    }
    public T get(ResourceKey<T> k) { return k == null ? null : get(k.location()); }
    public T getOrThrow(ResourceKey<T> k) {
        Holder.Reference<T> r = byId.get(k.location());
        if (r == null) throw new IllegalStateException("Missing key in " + key + ": " + k);
        return r.value();
    }
    public ResourceLocation getKey(T value) {
        Holder.Reference<T> r = byValue.get(value);
        return r != null ? r.key().location() : defaultId;
    }
    public boolean containsKey(ResourceLocation id) { return byId.containsKey(id); }
    public boolean containsKey(ResourceKey<T> k) { return byId.containsKey(k.location()); }
    public Set<ResourceLocation> keySet() { return Collections.unmodifiableSet(byId.keySet()); }
    public Optional<Holder.Reference<T>> getHolder(ResourceLocation id) { return Optional.ofNullable(byId.get(id)); }
    public Optional<Holder.Reference<T>> getHolder(ResourceKey<T> k) { return getHolder(k.location()); }
    public Holder<T> wrapAsHolder(T value) {
        Holder.Reference<T> r = byValue.get(value);
        return r != null ? r : Holder.direct(value);
    }
    public Stream<T> stream() { return byId.values().stream().map(Holder.Reference::value); }
    public Stream<Holder.Reference<T>> holders() { return byId.values().stream(); }
    public int size() { return byId.size(); }
    @Override public Iterator<T> iterator() { return stream().iterator(); }

    /**
     * Merges into tags already bound, so repeat calls accumulate and can repeat members, whereas
     * Minecraft's bindTags replaces the whole tag set.
     */
    public void bindTags(Map<TagKey<T>, List<Holder<T>>> add) { add.forEach((t, l) -> tags.computeIfAbsent(t, x -> new ArrayList<>()).addAll(l)); }
    public Iterable<Holder<T>> getTagOrEmpty(TagKey<T> tag) { return tags.getOrDefault(tag, List.of()); }
    public Stream<TagKey<T>> getTagNames() { return tags.keySet().stream(); }
    boolean inTag(TagKey<T> tag, Holder<T> h) {
        for (Holder<T> m : tags.getOrDefault(tag, List.of())) if (m.value() == h.value()) return true;
        return false;
    }

    public HolderLookup.RegistryLookup<T> asLookup() {
        return new HolderLookup.RegistryLookup<>() {
            public ResourceKey<? extends Registry<? extends T>> key() { return key; }
            public Optional<Holder.Reference<T>> get(ResourceKey<T> k) { return getHolder(k); }
            public Stream<Holder.Reference<T>> listElements() { return holders(); }
        };
    }
}
