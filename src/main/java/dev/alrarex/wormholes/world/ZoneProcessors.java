/*
 * Three structure processors for zone structures, each exposed through a StructureProcessorType
 * whose codec rebuilds it from data. Shading and Waterlogging rewrite one block at a time in
 * processBlock, while Carving runs in finalizeProcessing over the whole processed list and appends
 * air entries above blocks that top their column. The processors share no state; each reads only
 * its own fields, the level and the block info handed in.
 */
package dev.alrarex.wormholes.world;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.tags.FluidTags;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.ServerLevelAccessor;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructurePlaceSettings;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureProcessor;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureProcessorType;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate;

/**
 * Structure processors used by zone structures.
 */
public final class ZoneProcessors {
    /**
     * Each type is a lambda returning the nested class's codec, and getType returns the matching
     * constant so the processor encodes back to the same form.
     */
    public static final StructureProcessorType<Shading> SHADING = () -> Shading.CODEC;
    public static final StructureProcessorType<Waterlogging> WATERLOGGING = () -> Waterlogging.CODEC;
    public static final StructureProcessorType<Carving> CARVING = () -> Carving.CODEC;

    private ZoneProcessors() {
    }

    /**
     * Replaces each block with the blend variant picked for its position and
     * its relative height between {@code floor} and {@code top}.
     */
    public static final class Shading extends StructureProcessor {
        static final MapCodec<Shading> CODEC = RecordCodecBuilder.mapCodec(i -> i.group(
                Codec.INT.fieldOf("floor").forGetter(p -> p.floor),
                Codec.INT.fieldOf("top").forGetter(p -> p.top)
        ).apply(i, Shading::new));

        private final int floor;
        private final int top;

        private Shading(int floor, int top) {
            this.floor = floor;
            this.top = top;
        }

        @Override
        public StructureTemplate.StructureBlockInfo processBlock(LevelReader level,
                                                                 BlockPos origin,
                                                                 BlockPos pivot,
                                                                 StructureTemplate.StructureBlockInfo raw,
                                                                 StructureTemplate.StructureBlockInfo info,
                                                                 StructurePlaceSettings settings) {
            BlockPos pos = info.pos();
            // The cast to double comes before the division so the ratio is not cut to a whole
            // number; floor 60, top 100 and y 80 give 0.5, and blocks below floor or above top
            // pass values under 0 or over 1 unclamped.
            BlockState state = Blends.pick(info.state(), pos.getX(), pos.getY(), pos.getZ(),
                    (double) (pos.getY() - floor) / (top - floor));
            // Reference comparison keeps the original info when pick hands back the same state,
            // and any new info keeps the block's nbt.
            return state == info.state() ? info : new StructureTemplate.StructureBlockInfo(pos, state, info.nbt());
        }

        @Override
        protected StructureProcessorType<?> getType() {
            return SHADING;
        }
    }

    /**
     * Waterlogs blocks that can hold water wherever the level already has
     * water at their position.
     */
    public static final class Waterlogging extends StructureProcessor {
        /**
         * No fields, so the codec just builds a fresh instance.
         */
        static final MapCodec<Waterlogging> CODEC = MapCodec.unit(Waterlogging::new);

        @Override
        public StructureTemplate.StructureBlockInfo processBlock(LevelReader level,
                                                                 BlockPos origin,
                                                                 BlockPos pivot,
                                                                 StructureTemplate.StructureBlockInfo raw,
                                                                 StructureTemplate.StructureBlockInfo info,
                                                                 StructurePlaceSettings settings) {
            // hasProperty guards setValue, which rejects a state lacking the property; only
            // water-tagged fluid already in the level at the block's position triggers
            // waterlogging, and other blocks pass through unchanged.
            if (info.state().hasProperty(BlockStateProperties.WATERLOGGED) && level.getFluidState(info.pos()).is(FluidTags.WATER)) {
                return new StructureTemplate.StructureBlockInfo(info.pos(),
                        info.state().setValue(BlockStateProperties.WATERLOGGED, true), info.nbt());
            }
            return info;
        }

        @Override
        protected StructureProcessorType<?> getType() {
            return WATERLOGGING;
        }
    }

    /**
     * Clears up to {@code depth} non-air blocks above every placed block that
     * is the top of its column in the nearest copy of the zone.
     */
    public static final class Carving extends StructureProcessor {
        static final MapCodec<Carving> CODEC = RecordCodecBuilder.mapCodec(i -> i.group(
                Codec.STRING.fieldOf("zone").forGetter(p -> p.zone),
                Codec.INT.fieldOf("depth").forGetter(p -> p.depth)
        ).apply(i, Carving::new));

        private final String zone;
        private final int depth;

        private Carving(String zone, int depth) {
            this.zone = zone;
            this.depth = depth;
        }

        @Override
        public List<StructureTemplate.StructureBlockInfo> finalizeProcessing(ServerLevelAccessor level,
                                                                             BlockPos origin,
                                                                             BlockPos pivot,
                                                                             List<StructureTemplate.StructureBlockInfo> raw,
                                                                             List<StructureTemplate.StructureBlockInfo> processed,
                                                                             StructurePlaceSettings settings) {
            // The nearest zone copy is looked up once from the structure's origin and used for
            // every block.
            Zone copy = Zone.get(zone).near(origin.getX(), origin.getZ());
            // Working on a copy leaves the processed list intact while air entries are appended
            // after all of its entries.
            List<StructureTemplate.StructureBlockInfo> carved = new ArrayList<>(processed);
            for (StructureTemplate.StructureBlockInfo info : processed) {
                BlockPos pos = info.pos();
                // A block counts as a column top when columnTop reports the height just above it,
                // e.g. a block at y 63 qualifies when columnTop gives 64.
                if (copy.columnTop(pos.getX(), pos.getZ()) != pos.getY() + 1) {
                    continue;
                }
                // A depth of 0 or less adds nothing.
                for (int up = 1; up <= depth; up++) {
                    BlockPos above = pos.above(up);
                    // The level, not the template, is read, so only positions already holding
                    // blocks get an air entry; air entries carry no nbt.
                    if (!level.getBlockState(above).isAir()) {
                        carved.add(new StructureTemplate.StructureBlockInfo(above, Blocks.AIR.defaultBlockState(), null));
                    }
                }
            }
            return carved;
        }

        @Override
        protected StructureProcessorType<?> getType() {
            return CARVING;
        }
    }
}
