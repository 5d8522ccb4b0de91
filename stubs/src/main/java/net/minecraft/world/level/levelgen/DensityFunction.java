/** Stand-in for Minecraft's DensityFunction: a value per block position, with bounds and a codec. */
package net.minecraft.world.level.levelgen;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import net.minecraft.util.KeyDispatchDataCodec;

public interface DensityFunction {
    // Here a holder is written as a plain number: a constant function.
    Codec<DensityFunction> HOLDER_HELPER_CODEC = Codec.DOUBLE.xmap(Constant::new, f -> f.minValue());

    double compute(FunctionContext context);
    void fillArray(double[] array, ContextProvider provider);
    DensityFunction mapAll(Visitor visitor);
    double minValue();
    double maxValue();
    KeyDispatchDataCodec<? extends DensityFunction> codec();

    interface FunctionContext {
        int blockX();
        int blockY();
        int blockZ();
    }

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
        @Override public KeyDispatchDataCodec<? extends DensityFunction> codec() { return KeyDispatchDataCodec.of(MapCodec.unit(this)); }
    }
}
