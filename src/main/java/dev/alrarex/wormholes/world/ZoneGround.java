/*
 * Density function that evaluates the wrapped argument at a block and passes that value, with the
 * block's x and z, to the named zone's ground method, returning its result; mapAll rebuilds it
 * around the visited argument so visitors reach the inner function too.
 */
package dev.alrarex.wormholes.world;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import net.minecraft.util.KeyDispatchDataCodec;
import net.minecraft.world.level.levelgen.DensityFunction;

/**
 * Ground height under a zone: the wrapped function's value, adjusted by the
 * zone for each column.
 */
public record ZoneGround(String zone, DensityFunction argument) implements DensityFunction {
    public static final MapCodec<ZoneGround> CODEC = RecordCodecBuilder.mapCodec(i -> i.group(
            Codec.STRING.fieldOf("zone").forGetter(ZoneGround::zone),
            DensityFunction.HOLDER_HELPER_CODEC.fieldOf("argument").forGetter(ZoneGround::argument)
    ).apply(i, ZoneGround::new));

    @Override
    public double compute(DensityFunction.FunctionContext context) {
        return Zone.get(zone).ground(context.blockX(), context.blockZ(), argument.compute(context));
    }

    @Override
    public void fillArray(double[] array, DensityFunction.ContextProvider provider) {
        // Each slot goes through compute one at a time instead of argument.fillArray, so every
        // position gets the zone's per-column adjustment.
        provider.fillAllDirectly(array, this);
    }

    @Override
    public DensityFunction mapAll(DensityFunction.Visitor visitor) {
        return visitor.apply(new ZoneGround(zone, argument.mapAll(visitor)));
    }

    @Override
    public double minValue() {
        // The reported range is the argument's own, widened to include at least -64 to 320.
        return Math.min(argument.minValue(), -64D);
    }

    @Override
    public double maxValue() {
        return Math.max(argument.maxValue(), 320D);
    }

    @Override
    public KeyDispatchDataCodec<? extends DensityFunction> codec() {
        return KeyDispatchDataCodec.of(CODEC);
    }
}
