/** Stand-in for Minecraft's RegistryFileCodec: an entry named by its id (resolved through RegistryOps), or written inline. */
package net.minecraft.resources;

import com.mojang.datafixers.util.Pair;
import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;
import net.minecraft.core.Holder;
import net.minecraft.core.Registry;

public final class RegistryFileCodec<E> implements Codec<Holder<E>> {
    private final ResourceKey<? extends Registry<E>> registryKey;
    private final Codec<E> elementCodec;

    private RegistryFileCodec(ResourceKey<? extends Registry<E>> registryKey, Codec<E> elementCodec) { this.registryKey = registryKey; this.elementCodec = elementCodec; }

    public static <E> RegistryFileCodec<E> create(ResourceKey<? extends Registry<E>> registryKey, Codec<E> elementCodec) { return new RegistryFileCodec<>(registryKey, elementCodec); }

    @Override public <T> DataResult<Pair<Holder<E>, T>> decode(DynamicOps<T> ops, T input) {
        DataResult<String> id = ops.getStringValue(input);
        if (id.isError()) return elementCodec.decode(ops, input).map(p -> Pair.of(Holder.direct(p.getFirst()), p.getSecond()));
        // Without RegistryOps this fails, where Minecraft's codec decodes the input inline with
        // the element codec.
        if (!(ops instanceof RegistryOps<T> registryOps)) return DataResult.error(() -> "Can't find registry " + registryKey + " for " + id.getOrThrow());
        // A malformed id throws ResourceLocationException here instead of giving an error
        // DataResult.
        ResourceLocation at = ResourceLocation.parse(id.getOrThrow());
        return registryOps.<E>registry(registryKey).getHolder(at).<DataResult<Pair<Holder<E>, T>>>map(h -> DataResult.success(Pair.of(h, ops.empty())))
                .orElseGet(() -> DataResult.error(() -> "Unknown " + registryKey.location() + " " + at));
    }

    @Override public <T> DataResult<T> encode(Holder<E> input, DynamicOps<T> ops, T prefix) {
        return input.unwrapKey().map(k -> ops.mergeInto(prefix, ops.createString(k.location().toString()))).orElseGet(() -> elementCodec.encode(input.value(), ops, prefix));
    }
}
