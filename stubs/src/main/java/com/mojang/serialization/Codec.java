/** Stand-in for DataFixerUpper's Codec: encodes values to and decodes them from any DynamicOps format. */
package com.mojang.serialization;

import com.mojang.datafixers.util.Pair;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.function.Function;

public interface Codec<A> {
    <T> DataResult<Pair<A, T>> decode(DynamicOps<T> ops, T input);
    <T> DataResult<T> encode(A input, DynamicOps<T> ops, T prefix);

    default <T> DataResult<A> parse(DynamicOps<T> ops, T input) { return decode(ops, input).map(Pair::getFirst); }
    default <T> DataResult<T> encodeStart(DynamicOps<T> ops, A input) { return encode(input, ops, ops.empty()); }

    default MapCodec<A> fieldOf(String name) { return MapCodec.field(name, this, false, null); }
    default MapCodec<A> optionalFieldOf(String name, A defaultValue) { return MapCodec.field(name, this, true, defaultValue); }
    default MapCodec<Optional<A>> optionalFieldOf(String name) {
        return MapCodec.field(name, this, true, null).xmap(Optional::ofNullable, o -> o.orElse(null));
    }

    default <S> Codec<S> xmap(Function<? super A, ? extends S> to, Function<? super S, ? extends A> from) {
        return flatXmap(a -> DataResult.success(to.apply(a)), s -> DataResult.success(from.apply(s)));
    }
    default <S> Codec<S> comapFlatMap(Function<? super A, ? extends DataResult<? extends S>> to, Function<? super S, ? extends A> from) {
        return flatXmap(to, s -> DataResult.success(from.apply(s)));
    }
    default <S> Codec<S> flatXmap(Function<? super A, ? extends DataResult<? extends S>> to, Function<? super S, ? extends DataResult<? extends A>> from) {
        Codec<A> self = this;
        return new Codec<>() {
            public <T> DataResult<Pair<S, T>> decode(DynamicOps<T> ops, T input) {
                return self.decode(ops, input).flatMap(p -> to.apply(p.getFirst()).map(s -> Pair.of((S) s, p.getSecond())));
            }
            public <T> DataResult<T> encode(S input, DynamicOps<T> ops, T prefix) {
                return from.apply(input).flatMap(a -> self.encode(a, ops, prefix));
            }
        };
    }

    default Codec<List<A>> listOf() {
        Codec<A> self = this;
        return new Codec<>() {
            public <T> DataResult<Pair<List<A>, T>> decode(DynamicOps<T> ops, T input) {
                return ops.getStream(input).flatMap(stream -> {
                    List<A> out = new ArrayList<>();
                    // Decoding stops at the first element that fails and keeps nothing;
                    // DataFixerUpper's list codec goes on and returns the partial list with the
                    // error.
                    for (T element : (Iterable<T>) stream::iterator) {
                        DataResult<A> a = self.parse(ops, element);
                        if (a.isError()) return DataResult.error(() -> "List element: " + a.errorMessage().orElse(""));
                        out.add(a.getOrThrow());
                    }
                    return DataResult.success(Pair.of(List.copyOf(out), ops.empty()));
                });
            }
            public <T> DataResult<T> encode(List<A> input, DynamicOps<T> ops, T prefix) {
                List<T> out = new ArrayList<>();
                for (A a : input) {
                    DataResult<T> t = self.encodeStart(ops, a);
                    if (t.isError()) return t;
                    out.add(t.getOrThrow());
                }
                return ops.mergeInto(prefix, ops.createList(out.stream()));
            }
        };
    }

    /** A value whose map names its kind under {@code typeKey}; the kind, read with this codec, gives the map codec of the rest. */
    default <E> Codec<E> dispatch(String typeKey, Function<? super E, ? extends A> type, Function<? super A, ? extends MapCodec<? extends E>> codec) {
        Codec<A> self = this;
        return new Codec<>() {
            public <T> DataResult<Pair<E, T>> decode(DynamicOps<T> ops, T input) {
                return ops.getStringMap(input).flatMap(map -> {
                    T kind = map.get(typeKey);
                    if (kind == null) return DataResult.error(() -> "No key " + typeKey + " in " + map.keySet());
                    return self.parse(ops, kind).flatMap(a -> {
                        MapCodec<? extends E> c = codec.apply(a);
                        if (c == null) return DataResult.error(() -> "Unknown " + typeKey + ": " + a);
                        return c.decode(ops, map).map(e -> Pair.of((E) e, ops.empty()));
                    });
                });
            }
            @SuppressWarnings("unchecked")
            public <T> DataResult<T> encode(E input, DynamicOps<T> ops, T prefix) {
                A a = type.apply(input);
                MapCodec<E> c = a == null ? null : (MapCodec<E>) codec.apply(a);
                if (c == null) return DataResult.error(() -> "Unknown " + typeKey + " of " + input);
                return self.encodeStart(ops, a).flatMap(kind -> c.encode(input, ops, new java.util.LinkedHashMap<>()).flatMap(map -> {
                    map.put(typeKey, kind);
                    return ops.mergeInto(prefix, ops.createMap(map.entrySet().stream().map(e -> Pair.of(ops.createString(e.getKey()), e.getValue()))));
                }));
            }
        };
    }

    Codec<Boolean> BOOL = new Primitive<>() {
        <T> T write(DynamicOps<T> ops, Boolean v) { return ops.createBoolean(v); }
        <T> DataResult<Boolean> read(DynamicOps<T> ops, T t) { return ops.getBooleanValue(t); }
    };
    Codec<Integer> INT = new Primitive<>() {
        <T> T write(DynamicOps<T> ops, Integer v) { return ops.createInt(v); }
        <T> DataResult<Integer> read(DynamicOps<T> ops, T t) { return ops.getNumberValue(t).map(Number::intValue); }
    };
    Codec<Long> LONG = new Primitive<>() {
        <T> T write(DynamicOps<T> ops, Long v) { return ops.createLong(v); }
        <T> DataResult<Long> read(DynamicOps<T> ops, T t) { return ops.getNumberValue(t).map(Number::longValue); }
    };
    Codec<Float> FLOAT = new Primitive<>() {
        <T> T write(DynamicOps<T> ops, Float v) { return ops.createFloat(v); }
        <T> DataResult<Float> read(DynamicOps<T> ops, T t) { return ops.getNumberValue(t).map(Number::floatValue); }
    };
    Codec<Double> DOUBLE = new Primitive<>() {
        <T> T write(DynamicOps<T> ops, Double v) { return ops.createDouble(v); }
        <T> DataResult<Double> read(DynamicOps<T> ops, T t) { return ops.getNumberValue(t).map(Number::doubleValue); }
    };
    Codec<String> STRING = new Primitive<>() {
        <T> T write(DynamicOps<T> ops, String v) { return ops.createString(v); }
        <T> DataResult<String> read(DynamicOps<T> ops, T t) { return ops.getStringValue(t); }
    };

    static Codec<Integer> intRange(int min, int max) {
        return INT.flatXmap(i -> check(i, min, max), i -> check(i, min, max));
    }
    private static DataResult<Integer> check(int value, int min, int max) {
        return value >= min && value <= max ? DataResult.success(value)
                : DataResult.error(() -> "Value " + value + " outside of range [" + min + ":" + max + "]");
    }

    /** A codec over one primitive value: how to write it and how to read it. */
    abstract class Primitive<A> implements Codec<A> {
        abstract <T> T write(DynamicOps<T> ops, A value);
        abstract <T> DataResult<A> read(DynamicOps<T> ops, T input);
        public <T> DataResult<Pair<A, T>> decode(DynamicOps<T> ops, T input) { return read(ops, input).map(a -> Pair.of(a, ops.empty())); }
        public <T> DataResult<T> encode(A input, DynamicOps<T> ops, T prefix) { return ops.mergeInto(prefix, write(ops, input)); }
    }
}
