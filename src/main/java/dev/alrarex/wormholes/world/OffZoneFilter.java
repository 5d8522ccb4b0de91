/*
 * Filters feature placement against a named Zone: a position passes only when that zone's
 * nearHoldsAtOrBelow check is false for its x, y and z. The zone name is the only configured
 * state, and the zone is looked up again on each test.
 */
package dev.alrarex.wormholes.world;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;

import net.minecraft.core.BlockPos;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.levelgen.placement.PlacementContext;
import net.minecraft.world.level.levelgen.placement.PlacementFilter;
import net.minecraft.world.level.levelgen.placement.PlacementModifierType;

/**
 * A {@link PlacementFilter} that drops positions where the named {@link Zone} holds nearby at or below them.
 */
public class OffZoneFilter extends PlacementFilter {

    /**
     * Serialises as a map with one string field, "zone", which maps straight to and from the
     * constructor argument.
     */
    public static final MapCodec<OffZoneFilter> CODEC = Codec.STRING.fieldOf("zone")
            .xmap(OffZoneFilter::new, f -> f.zone);
    public static final PlacementModifierType<OffZoneFilter> TYPE = () -> CODEC;

    private final String zone;

    public OffZoneFilter(String zone) {
        this.zone = zone;
    }

    @Override
    protected boolean shouldPlace(PlacementContext context, RandomSource random, BlockPos pos) {
        // The random source is not used, so the result depends only on the zone and the position.
        return !Zone.get(zone).nearHoldsAtOrBelow(pos.getX(), pos.getY(), pos.getZ());
    }

    @Override
    public PlacementModifierType<?> type() {
        return TYPE;
    }

}
