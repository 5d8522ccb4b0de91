/** Stand-in for Minecraft's HeightmapPlacement (minecraft:heightmap): moves a position up or down to the top of its column by a heightmap. */
package net.minecraft.world.level.levelgen.placement;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import java.util.Locale;
import java.util.stream.Stream;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.levelgen.Heightmap;

public class HeightmapPlacement extends PlacementModifier {
    /**
     * Any case is upper-cased and an unknown name throws from valueOf; the game's codec takes only
     * the exact names and reports a codec error.
     */
    public static final MapCodec<HeightmapPlacement> CODEC = Codec.STRING.<Heightmap.Types>xmap(s -> Heightmap.Types.valueOf(s.toUpperCase(Locale.ROOT)), Enum::name)
            .fieldOf("heightmap").xmap(HeightmapPlacement::new, p -> p.heightmap);
    public static final PlacementModifierType<HeightmapPlacement> TYPE = () -> CODEC;

    private final Heightmap.Types heightmap;

    private HeightmapPlacement(Heightmap.Types heightmap) { this.heightmap = heightmap; }

    // The vanilla placement modifier types the shipped data names.
    public static void bootstrap(Registry<PlacementModifierType<?>> registry) {
        Registry.register(registry, ResourceLocation.withDefaultNamespace("heightmap"), TYPE);
    }

    @Override public Stream<BlockPos> getPositions(PlacementContext context, RandomSource random, BlockPos pos) {
        int y = context.getHeight(heightmap, pos.getX(), pos.getZ());
        // A column with nothing in it gives no position.
        return y > context.getMinBuildHeight() ? Stream.of(new BlockPos(pos.getX(), y, pos.getZ())) : Stream.of();
    }

    @Override public PlacementModifierType<?> type() { return TYPE; }
}
