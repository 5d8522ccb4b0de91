/** Stand-in for DataFixerUpper's Products: groups of record fields that apply() turns into the record. */
package com.mojang.datafixers;

import com.mojang.datafixers.kinds.App;
import com.mojang.datafixers.util.Function3;
import com.mojang.datafixers.util.Function4;
import com.mojang.datafixers.util.Function5;
import com.mojang.datafixers.util.Function8;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BiFunction;
import java.util.function.Function;

@SuppressWarnings("unchecked")
public interface Products {
    record P1<F, T1>(List<App<F, ?>> parts) {
        /**
         * The instance argument is ignored and the fields are joined by
         * RecordCodecBuilder.combine, while DataFixerUpper's apply runs them through the
         * Applicative it is given; it also has P1 to P16, not just these.
         */
        public <R> App<F, R> apply(RecordCodecBuilder.Instance<?> instance, Function<T1, R> f) {
            return RecordCodecBuilder.combine(parts, v -> f.apply((T1) v[0]));
        }
    }

    record P2<F, T1, T2>(List<App<F, ?>> parts) {
        public <R> App<F, R> apply(RecordCodecBuilder.Instance<?> instance, BiFunction<T1, T2, R> f) {
            return RecordCodecBuilder.combine(parts, v -> f.apply((T1) v[0], (T2) v[1]));
        }
    }

    record P3<F, T1, T2, T3>(List<App<F, ?>> parts) {
        public <R> App<F, R> apply(RecordCodecBuilder.Instance<?> instance, Function3<T1, T2, T3, R> f) {
            return RecordCodecBuilder.combine(parts, v -> f.apply((T1) v[0], (T2) v[1], (T3) v[2]));
        }
    }

    record P4<F, T1, T2, T3, T4>(List<App<F, ?>> parts) {
        public <R> App<F, R> apply(RecordCodecBuilder.Instance<?> instance, Function4<T1, T2, T3, T4, R> f) {
            return RecordCodecBuilder.combine(parts, v -> f.apply((T1) v[0], (T2) v[1], (T3) v[2], (T4) v[3]));
        }
    }

    record P5<F, T1, T2, T3, T4, T5>(List<App<F, ?>> parts) {
        public <R> App<F, R> apply(RecordCodecBuilder.Instance<?> instance, Function5<T1, T2, T3, T4, T5, R> f) {
            return RecordCodecBuilder.combine(parts, v -> f.apply((T1) v[0], (T2) v[1], (T3) v[2], (T4) v[3], (T5) v[4]));
        }

        public <T6, T7, T8> P8<F, T1, T2, T3, T4, T5, T6, T7, T8> and(P3<F, T6, T7, T8> p) {
            List<App<F, ?>> all = new ArrayList<>(parts);
            all.addAll(p.parts());
            return new P8<>(all);
        }
    }

    record P8<F, T1, T2, T3, T4, T5, T6, T7, T8>(List<App<F, ?>> parts) {
        public <R> App<F, R> apply(RecordCodecBuilder.Instance<?> instance, Function8<T1, T2, T3, T4, T5, T6, T7, T8, R> f) {
            return RecordCodecBuilder.combine(parts, v -> f.apply((T1) v[0], (T2) v[1], (T3) v[2], (T4) v[3], (T5) v[4], (T6) v[5], (T7) v[6], (T8) v[7]));
        }
    }
}
