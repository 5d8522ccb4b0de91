/** Stand-in for Minecraft's RegistryAccess: the registries of a world, by key. */
package net.minecraft.core;

import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceKey;

public interface RegistryAccess extends HolderLookup.Provider {
    <E> Optional<Registry<E>> registry(ResourceKey<? extends Registry<? extends E>> key);

    default <E> Registry<E> registryOrThrow(ResourceKey<? extends Registry<? extends E>> key) {
        return this.<E>registry(key).orElseThrow(() -> new IllegalStateException("Missing registry: " + key));
    }

    @Override default <T> Optional<HolderLookup.RegistryLookup<T>> lookup(ResourceKey<? extends Registry<? extends T>> key) {
        return this.<T>registry(key).map(Registry::asLookup);
    }

    interface Frozen extends RegistryAccess {}

    /** Built-in registries plus the world's own ones, created empty on first use so the host can fill them. */
    final class ImmutableRegistryAccess implements Frozen {
        private final Map<ResourceKey<?>, Registry<?>> own = new ConcurrentHashMap<>();

        @SuppressWarnings({"unchecked", "rawtypes"})
        public <E> Optional<Registry<E>> registry(ResourceKey<? extends Registry<? extends E>> key) {
            Registry<?> r = BuiltInRegistries.REGISTRY.get(key.location());
            // Never empty here: an unknown key gets a new empty registry, where Minecraft returns
            // Optional.empty and registryOrThrow then throws.
            if (r == null) r = own.computeIfAbsent(key, k -> new Registry((ResourceKey) k));
            return Optional.of((Registry<E>) r);
        }
    }
}
