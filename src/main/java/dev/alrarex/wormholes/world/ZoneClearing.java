/*
 * Density function mapping a block column's distance from the named zone's centre through a
 * clamped smoothstep; y never enters the result, and codec() returns the same CODEC that reads the
 * three fields from data.
 */
package dev.alrarex.wormholes.world;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import net.minecraft.util.KeyDispatchDataCodec;
import net.minecraft.util.Mth;
import net.minecraft.world.level.levelgen.DensityFunction;

/**
 * 1 within {@code inner} blocks of a zone's centre, easing smoothly to 0 at
 * {@code outer} blocks.
 */
public record ZoneClearing(String zone, double inner, double outer) implements DensityFunction.SimpleFunction {
    public static final MapCodec<ZoneClearing> CODEC = RecordCodecBuilder.mapCodec(i -> i.group(
            Codec.STRING.fieldOf("zone").forGetter(ZoneClearing::zone),
            Codec.DOUBLE.fieldOf("inner").forGetter(ZoneClearing::inner),
            Codec.DOUBLE.fieldOf("outer").forGetter(ZoneClearing::outer)
    ).apply(i, ZoneClearing::new));

    @Override
    public double compute(DensityFunction.FunctionContext context) {
        double d = Zone.get(zone).fromCentre(context.blockX(), context.blockZ());
        // t falls from 1 at inner to 0 at outer and is clamped beyond both; inner 10, outer 30 and
        // d 20 give t 0.5.
        double t = Mth.clamp((outer - d) / (outer - inner), 0D, 1D);
        // Smoothstep 3t² − 2t³ flattens both ends of the fade; t 0.25 gives 0.15625.
        return t * t * (3D - 2D * t);
    }

    @Override
    public double minValue() {
        return 0D;
    }

    @Override
    public double maxValue() {
        return 1D;
    }

    @Override
    public KeyDispatchDataCodec<? extends DensityFunction> codec() {
        return KeyDispatchDataCodec.of(CODEC);
    }
}
