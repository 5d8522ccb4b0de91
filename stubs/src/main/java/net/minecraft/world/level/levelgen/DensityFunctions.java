/** Stand-in for Minecraft's DensityFunctions: the vanilla density function types the shipped data names (add, mul, y_clamped_gradient, constant). */
package net.minecraft.world.level.levelgen;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.KeyDispatchDataCodec;
import net.minecraft.util.Mth;

public final class DensityFunctions {
    private DensityFunctions() {}

    /**
     * Registers only these four; the game's bootstrap also registers noise, clamp, abs, spline and
     * many other types.
     */
    public static void bootstrap(Registry<MapCodec<? extends DensityFunction>> registry) {
        Registry.register(registry, ResourceLocation.withDefaultNamespace("constant"), DensityFunction.Constant.CODEC.codec());
        Registry.register(registry, ResourceLocation.withDefaultNamespace("y_clamped_gradient"), YClampedGradient.CODEC.codec());
        for (Ap2.Type type : Ap2.Type.values()) Registry.register(registry, ResourceLocation.withDefaultNamespace(type.name), type.codec.codec());
    }

    /** from_value at from_y, to_value at to_y, straight between and held beyond. */
    public record YClampedGradient(int fromY, int toY, double fromValue, double toValue) implements DensityFunction.SimpleFunction {
        static final KeyDispatchDataCodec<YClampedGradient> CODEC = KeyDispatchDataCodec.of(RecordCodecBuilder.mapCodec(i -> i.group(
                Codec.INT.fieldOf("from_y").forGetter(YClampedGradient::fromY),
                Codec.INT.fieldOf("to_y").forGetter(YClampedGradient::toY),
                Codec.DOUBLE.fieldOf("from_value").forGetter(YClampedGradient::fromValue),
                Codec.DOUBLE.fieldOf("to_value").forGetter(YClampedGradient::toValue)
        ).apply(i, YClampedGradient::new)));

        @Override public double compute(FunctionContext context) { return Mth.clampedMap(context.blockY(), fromY, toY, fromValue, toValue); }
        @Override public double minValue() { return Math.min(fromValue, toValue); }
        @Override public double maxValue() { return Math.max(fromValue, toValue); }
        @Override public KeyDispatchDataCodec<? extends DensityFunction> codec() { return CODEC; }
    }

    /** Two functions combined point by point: their sum or product. */
    public record Ap2(Type type, DensityFunction argument1, DensityFunction argument2, double minValue, double maxValue) implements DensityFunction {
        public enum Type {
            /**
             * Only add and mul; the game's type also has min and max.
             */
            ADD("add"), MUL("mul");

            final String name;
            final KeyDispatchDataCodec<Ap2> codec;

            Type(String name) {
                this.name = name;
                this.codec = KeyDispatchDataCodec.of(RecordCodecBuilder.mapCodec(i -> i.group(
                        DensityFunction.HOLDER_HELPER_CODEC.fieldOf("argument1").forGetter(Ap2::argument1),
                        DensityFunction.HOLDER_HELPER_CODEC.fieldOf("argument2").forGetter(Ap2::argument2)
                ).apply(i, (a, b) -> create(this, a, b))));
            }
        }

        /**
         * Always returns an Ap2; the game's create gives a MulOrAdd for a sum or product with a
         * constant argument.
         */
        static Ap2 create(Type type, DensityFunction a, DensityFunction b) {
            double min, max;
            if (type == Type.ADD) {
                min = a.minValue() + b.minValue();
                max = a.maxValue() + b.maxValue();
            } else {
                double[] corners = {a.minValue() * b.minValue(), a.minValue() * b.maxValue(), a.maxValue() * b.minValue(), a.maxValue() * b.maxValue()};
                min = Math.min(Math.min(corners[0], corners[1]), Math.min(corners[2], corners[3]));
                max = Math.max(Math.max(corners[0], corners[1]), Math.max(corners[2], corners[3]));
            }
            return new Ap2(type, a, b, min, max);
        }

        @Override public double compute(FunctionContext context) {
            double a = argument1.compute(context);
            // A product with zero skips the second argument, as the game's does.
            if (type == Type.MUL) return a == 0 ? 0 : a * argument2.compute(context);
            return a + argument2.compute(context);
        }

        @Override public void fillArray(double[] array, ContextProvider provider) {
            for (int i = 0; i < array.length; i++) array[i] = compute(provider.forIndex(i));
        }

        @Override public DensityFunction mapAll(Visitor visitor) { return visitor.apply(create(type, argument1.mapAll(visitor), argument2.mapAll(visitor))); }
        @Override public KeyDispatchDataCodec<? extends DensityFunction> codec() { return type.codec; }
    }
}
