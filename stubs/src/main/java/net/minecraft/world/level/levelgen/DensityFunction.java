/** Stand-in for Minecraft's DensityFunction: a value per block position, with bounds and a codec. */
package net.minecraft.world.level.levelgen;

import com.mojang.datafixers.util.Pair;
import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.util.KeyDispatchDataCodec;

public interface DensityFunction {
    // A function inline: a number is a constant, a map names its type (registered in DENSITY_FUNCTION_TYPE) under "type".
    Codec<DensityFunction> DIRECT_CODEC = new Codec<>() {
        private final Codec<DensityFunction> typed = BuiltInRegistries.DENSITY_FUNCTION_TYPE.byNameCodec()
                .dispatch("type", f -> f.codec().codec(), c -> c);
        public <T> DataResult<Pair<DensityFunction, T>> decode(DynamicOps<T> ops, T input) {
            DataResult<Number> number = ops.getNumberValue(input);
            return number.isSuccess() ? DataResult.success(Pair.of(new Constant(number.getOrThrow().doubleValue()), ops.empty())) : typed.decode(ops, input);
        }
        public <T> DataResult<T> encode(DensityFunction input, DynamicOps<T> ops, T prefix) {
            return input instanceof Constant c ? ops.mergeInto(prefix, ops.createDouble(c.value())) : typed.encode(input, ops, prefix);
        }
    };
    // Here a holder is written inline (the shipped data names no registered density function by id).
    Codec<DensityFunction> HOLDER_HELPER_CODEC = DIRECT_CODEC;

    double compute(FunctionContext context);
    void fillArray(double[] array, ContextProvider provider);
    DensityFunction mapAll(Visitor visitor);
    double minValue();
    double maxValue();
    KeyDispatchDataCodec<? extends DensityFunction> codec();

    /**
     * The game's context also gives a blender, which none of these have.
     */
    interface FunctionContext {
        int blockX();
        int blockY();
        int blockZ();
    }

    record SinglePointContext(int blockX, int blockY, int blockZ) implements FunctionContext {}

    interface ContextProvider {
        FunctionContext forIndex(int index);

        default void fillAllDirectly(double[] array, DensityFunction function) {
            for (int i = 0; i < array.length; i++) array[i] = function.compute(forIndex(i));
        }
    }

    interface Visitor { DensityFunction apply(DensityFunction function); }

    interface SimpleFunction extends DensityFunction {
        @Override default void fillArray(double[] array, ContextProvider provider) { provider.fillAllDirectly(array, this); }
        @Override default DensityFunction mapAll(Visitor visitor) { return visitor.apply(this); }
    }

    record Constant(double value) implements SimpleFunction {
        @Override public double compute(FunctionContext context) { return value; }
        @Override public double minValue() { return value; }
        @Override public double maxValue() { return value; }
        static final KeyDispatchDataCodec<Constant> CODEC = KeyDispatchDataCodec.of(Codec.DOUBLE.fieldOf("argument").xmap(Constant::new, Constant::value));
        @Override public KeyDispatchDataCodec<? extends DensityFunction> codec() { return CODEC; }
    }
}
