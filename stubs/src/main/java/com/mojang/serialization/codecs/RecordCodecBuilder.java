/** Stand-in for DataFixerUpper's RecordCodecBuilder: builds a record codec from fields with getters. */
package com.mojang.serialization.codecs;

import com.mojang.datafixers.Products;
import com.mojang.datafixers.kinds.App;
import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;
import com.mojang.serialization.MapCodec;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

public final class RecordCodecBuilder<O, F> implements App<RecordCodecBuilder.Mu<O>, F> {
    public static final class Mu<O> {
    }

    private final Function<O, F> getter;
    private final MapCodec<F> codec;

    private RecordCodecBuilder(Function<O, F> getter, MapCodec<F> codec) { this.getter = getter; this.codec = codec; }

    public static <O, F> RecordCodecBuilder<O, F> of(Function<O, F> getter, MapCodec<F> codec) { return new RecordCodecBuilder<>(getter, codec); }

    public static <O> Codec<O> create(Function<Instance<O>, ? extends App<Mu<O>, O>> builder) { return mapCodec(builder).codec(); }

    public static <O> MapCodec<O> mapCodec(Function<Instance<O>, ? extends App<Mu<O>, O>> builder) {
        return ((RecordCodecBuilder<O, O>) builder.apply(new Instance<>())).codec;
    }

    /** The record made of the given fields: decoding reads each field in turn, encoding writes each from its getter. */
    @SuppressWarnings("unchecked")
    public static <F, R> App<F, R> combine(List<? extends App<F, ?>> parts, Function<Object[], R> make) {
        List<RecordCodecBuilder<Object, Object>> fields = (List<RecordCodecBuilder<Object, Object>>) (List<?>) parts;
        MapCodec<R> codec = new MapCodec<>() {
            public <T> DataResult<R> decode(DynamicOps<T> ops, Map<String, T> input) {
                Object[] values = new Object[fields.size()];
                for (int i = 0; i < values.length; i++) {
                    DataResult<Object> value = fields.get(i).codec.decode(ops, input);
                    // Stops at the first field that fails, where DataFixerUpper's builder decodes
                    // every field and joins their errors.
                    if (value.isError()) return DataResult.error(() -> value.errorMessage().orElse(""));
                    values[i] = value.getOrThrow();
                }
                return DataResult.success(make.apply(values));
            }
            public <T> DataResult<Map<String, T>> encode(R input, DynamicOps<T> ops, Map<String, T> out) {
                for (RecordCodecBuilder<Object, Object> field : fields) {
                    DataResult<Map<String, T>> written = field.codec.encode(field.getter.apply(input), ops, out);
                    if (written.isError()) return written;
                }
                return DataResult.success(out);
            }
        };
        return (App<F, R>) (App<?, ?>) new RecordCodecBuilder<Object, R>(o -> (R) o, codec);
    }

    /**
     * group takes at most five fields here; DataFixerUpper's Instance goes up to sixteen.
     */
    public static final class Instance<O> {
        public <T1> Products.P1<Mu<O>, T1> group(App<Mu<O>, T1> t1) { return new Products.P1<>(List.of(t1)); }
        public <T1, T2> Products.P2<Mu<O>, T1, T2> group(App<Mu<O>, T1> t1, App<Mu<O>, T2> t2) { return new Products.P2<>(List.of(t1, t2)); }
        public <T1, T2, T3> Products.P3<Mu<O>, T1, T2, T3> group(App<Mu<O>, T1> t1, App<Mu<O>, T2> t2, App<Mu<O>, T3> t3) {
            return new Products.P3<>(List.of(t1, t2, t3));
        }
        public <T1, T2, T3, T4> Products.P4<Mu<O>, T1, T2, T3, T4> group(App<Mu<O>, T1> t1, App<Mu<O>, T2> t2, App<Mu<O>, T3> t3, App<Mu<O>, T4> t4) {
            return new Products.P4<>(List.of(t1, t2, t3, t4));
        }
        public <T1, T2, T3, T4, T5> Products.P5<Mu<O>, T1, T2, T3, T4, T5> group(App<Mu<O>, T1> t1, App<Mu<O>, T2> t2, App<Mu<O>, T3> t3, App<Mu<O>, T4> t4, App<Mu<O>, T5> t5) {
            return new Products.P5<>(List.of(t1, t2, t3, t4, t5));
        }
    }
}
