/*
 * Registers the mod's forest blocks in the "hyperspace_wormholes" namespace through one deferred
 * register, which only creates them once register has been called with the mod event bus. Two tint
 * helpers turn a block position into one of three colours through a weighted coordinate sum.
 * Branch and Blossom build their outline shapes from block-state properties and share the stick
 * helper, and Branch caches each shape it builds. Hidden and SkyLeaves change how light and
 * rendering treat them, while Raked and Litter mostly carry a variant number in their state.
 */
package dev.alrarex.wormholes;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.util.StringRepresentable;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.PipeBlock;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.block.state.properties.DirectionProperty;
import net.minecraft.world.level.block.state.properties.EnumProperty;
import net.minecraft.world.level.block.state.properties.IntegerProperty;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.level.material.MapColor;
import net.minecraft.world.level.material.PushReaction;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.registries.DeferredBlock;
import net.neoforged.neoforge.registries.DeferredRegister;

/** Blocks of the ultra forest: branches, blossoms, raked sand, leaf litter,
 *  an invisible helper block and sky leaves, plus their tint helpers. */
public final class ForestBlocks {

    /**
     * Each entry below is a supplier, so no block object exists until this register fires on the
     * bus passed to register.
     */
    private static final DeferredRegister.Blocks BLOCKS =
            DeferredRegister.createBlocks("hyperspace_wormholes");

    // Tints picked per position; index 0 is the neutral fallback.
    public static final int[] LEAF_TINTS = {0xFFFFFF, 0xF2FFEC, 0xFFFCEC};
    public static final int[] LITTER_TINTS = {0xFFFFFF, 0xF2FFE6, 0xFFF4D8};

    /**
     * The Y coordinate is ignored, so a whole column shares one colour. For example, (1, y, 2)
     * gives 7 + 26 = 33, and 33 mod 3 = 0, which is white. floorMod keeps negative sums in range:
     * (-1, y, 0) gives -7 mod 3 = 2, which is 0xFFF4D8.
     */
    public static int litterTint(BlockPos pos) {
        if (pos == null) return LITTER_TINTS[0];
        return LITTER_TINTS[Math.floorMod(pos.getX() * 7 + pos.getZ() * 13,
                LITTER_TINTS.length)];
    }

    /**
     * tintIndex is only checked for being negative and does not affect which colour is chosen. For
     * example, (1, 2, 3) gives 5 + 22 + 9 = 36, and 36 mod 3 = 0, while (0, 1, 0) gives 11 mod 3 =
     * 2.
     */
    public static int leafTint(BlockPos pos, int tintIndex) {
        if (pos == null || tintIndex < 0) return LEAF_TINTS[0];
        return LEAF_TINTS[Math.floorMod(
                pos.getX() * 5 + pos.getY() * 11 + pos.getZ() * 3, LEAF_TINTS.length)];
    }

    /**
     * PushReaction.DESTROY makes a piston break the branch instead of moving it.
     */
    public static final DeferredBlock<Block> BRANCH = BLOCKS.register("ultra_forest_branch",
            () -> new Branch(BlockBehaviour.Properties.of().mapColor(MapColor.COLOR_BROWN)
                    .strength(2.0f).sound(SoundType.WOOD).noOcclusion().pushReaction(PushReaction.DESTROY)));

    // No collision; the player passes through them.
    public static final DeferredBlock<Block> BLOSSOM = BLOCKS.register("ultra_forest_blossom",
            () -> new Blossom(BlockBehaviour.Properties.of().mapColor(MapColor.COLOR_LIGHT_GREEN)
                    .strength(0.2f).sound(SoundType.AZALEA_LEAVES).noOcclusion().noCollission()
                    .pushReaction(PushReaction.DESTROY)));

    public static final DeferredBlock<Block> RAKED_SAND = BLOCKS.register("ultra_forest_raked_sand",
            () -> new Raked(BlockBehaviour.Properties.of().mapColor(MapColor.SNOW).strength(0.5f)
                    .sound(SoundType.SAND)));
    /**
     * replaceable lets a placed block take the litter's spot, as it does with grass.
     */
    public static final DeferredBlock<Block> LEAF_LITTER = BLOCKS.register("ultra_forest_leaf_litter",
            () -> new Litter(BlockBehaviour.Properties.of().mapColor(MapColor.PLANT).instabreak()
                    .sound(SoundType.AZALEA_LEAVES).noOcclusion().noCollission().replaceable()
                    .pushReaction(PushReaction.DESTROY)));
    /**
     * A strength of -1 makes the block impossible to break by mining, and the huge resistance
     * stops explosions. PushReaction.BLOCK stops pistons, and with all three predicates false the
     * block never blocks view, never suffocates and never conducts redstone.
     */
    public static final DeferredBlock<Block> HIDDEN = BLOCKS.register("ultra_forest_hidden",
            () -> new Hidden(BlockBehaviour.Properties.of().mapColor(MapColor.NONE)
                    .strength(-1.0f, 3_600_000f).noLootTable().noCollission()
                    .isViewBlocking((s, l, p) -> false).isSuffocating((s, l, p) -> false)
                    .isRedstoneConductor((s, l, p) -> false).pushReaction(PushReaction.BLOCK)));

    /** Dark oak leaf copy without loot; see SkyLeaves. */
    public static final DeferredBlock<Block> SKY_LEAVES = BLOCKS.register("ultra_forest_sky_leaves",
            () -> new SkyLeaves(BlockBehaviour.Properties.ofFullCopy(Blocks.DARK_OAK_LEAVES).noLootTable()));

    private ForestBlocks() {}

    /**
     * This must be given the mod event bus during mod construction, or none of the DeferredBlock
     * handles above will resolve.
     */
    public static void register(IEventBus modBus) {
        BLOCKS.register(modBus);
    }

    /**
     * Builds the centred core cube of the given half-width, then stretches one face out to the
     * block edge. For example, with EAST and half 2 the result is (6,6,6) to (16,10,10).
     */
    private static VoxelShape stick(Direction d, double half) {
        double x0 = 8 - half, x1 = 8 + half, y0 = 8 - half, y1 = 8 + half, z0 = 8 - half, z1 = 8 + half;
        switch (d) {
            case WEST -> x0 = 0;
            case EAST -> x1 = 16;
            case DOWN -> y0 = 0;
            case UP -> y1 = 16;
            case NORTH -> z0 = 0;
            case SOUTH -> z1 = 16;
        }
        return Block.box(x0, y0, z0, x1, y1, z1);
    }

    /** Two boxes stepping up and outward from the core toward the given side,
     *  4 pixels per step, clamped to the block. */
    private static VoxelShape stair(Direction d, double half) {
        VoxelShape shape = Shapes.empty();
        for (int i = 1; i <= 2; i++) {
            // The steps sit 4 and 8 pixels out and just as many up. For NORTH with half 2, step 1
            // is x 6-10, y 10-14, z 2-6, and step 2 is y 14-16, z 0-2 after clamping. The lower
            // edges stay in range by themselves because cy - half is at least 6.
            double reach = 4.0 * i;
            double cx = 8.0 + d.getStepX() * reach;
            double cz = 8.0 + d.getStepZ() * reach;
            double cy = 8.0 + reach;
            shape = Shapes.or(shape, Block.box(
                    Math.max(0, cx - half), cy - half, Math.max(0, cz - half),
                    Math.min(16, cx + half), Math.min(16, cy + half), Math.min(16, cz + half)));
        }
        return shape;
    }

    /** Pipe-like branch: a core cube whose half-width is WIDTH pixels, arms
     *  toward any of the six faces and rising stairs toward the four
     *  horizontal sides. */
    static final class Branch extends Block {

        /**
         * This is the core's half-width in pixels, so width 6 gives a 12-pixel core from 2 to 14.
         */
        static final IntegerProperty WIDTH = IntegerProperty.create("width", 1, 6);
        static final BooleanProperty UP_NORTH = BooleanProperty.create("up_north");
        static final BooleanProperty UP_EAST = BooleanProperty.create("up_east");
        static final BooleanProperty UP_SOUTH = BooleanProperty.create("up_south");
        static final BooleanProperty UP_WEST = BooleanProperty.create("up_west");

        Branch(BlockBehaviour.Properties properties) {
            super(properties);
            // stateDefinition already exists at this point because the superclass constructor
            // calls createBlockStateDefinition. The default state has width 2 and every arm and
            // stair switched off.
            BlockState defaults = stateDefinition.any().setValue(WIDTH, 2);
            for (var property : PipeBlock.PROPERTY_BY_DIRECTION.values()) {
                defaults = defaults.setValue(property, false);
            }
            for (Direction d : Direction.Plane.HORIZONTAL) {
                defaults = defaults.setValue(diag(d), false);
            }
            registerDefaultState(defaults);
        }

        /**
         * UP and DOWN fall through to UP_WEST, so callers pass only horizontal directions.
         */
        static BooleanProperty diag(Direction d) {
            switch (d) {
                case NORTH: return UP_NORTH;
                case EAST: return UP_EAST;
                case SOUTH: return UP_SOUTH;
                default: return UP_WEST;
            }
        }

        @Override
        protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
            // Every property that the constructor, getShape, rotate and mirror read or set must be
            // listed here, or those calls fail for a property the state does not have.
            builder.add(PipeBlock.NORTH, PipeBlock.EAST, PipeBlock.SOUTH, PipeBlock.WEST,
                    PipeBlock.UP, PipeBlock.DOWN, UP_NORTH, UP_EAST, UP_SOUTH, UP_WEST, WIDTH);
        }

        // Cache indexed by (width - 1) << 10 | connection bits.
        private static final VoxelShape[] SHAPES = new VoxelShape[6 * 1024];

        @Override
        protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
            int width = state.getValue(WIDTH);
            int mask = 0;
            for (Direction d : Direction.values()) {
                // Bits 0-5 hold the arms by Direction ordinal: DOWN, UP, NORTH, SOUTH, WEST, EAST.
                // Bits 6-9 hold the stairs by 2D data value: SOUTH, WEST, NORTH, EAST.
                if (state.getValue(PipeBlock.PROPERTY_BY_DIRECTION.get(d))) mask |= 1 << d.ordinal();
                if (d.getAxis().isHorizontal() && state.getValue(diag(d))) mask |= 1 << (6 + d.get2DDataValue());
            }
            // For example, width 2 with a north arm and an east stair gives mask 4 + 512 = 516 and
            // key 1024 + 516 = 1540. The largest key is 5 << 10 | 1023 = 6143, which fits the
            // 6144-slot array.
            int key = ((width - 1) << 10) | mask;
            // The cache is static and shared by every branch state, so each width and connection
            // combination is built once on its first query.
            VoxelShape shape = SHAPES[key];
            if (shape != null) return shape;
            // Width is used directly as the pixel half-width that stick and stair expect.
            double half = width;
            shape = Block.box(8 - half, 8 - half, 8 - half, 8 + half, 8 + half, 8 + half);
            for (Direction d : Direction.values()) {
                if ((mask & (1 << d.ordinal())) != 0) shape = Shapes.or(shape, stick(d, half));
                if (d.getAxis().isHorizontal() && (mask & (1 << (6 + d.get2DDataValue()))) != 0) {
                    shape = Shapes.or(shape, stair(d, half));
                }
            }
            // optimize merges the boxes that were joined above into a simpler shape before it is
            // stored and returned.
            return SHAPES[key] = shape.optimize();
        }

        @Override
        protected BlockState rotate(BlockState state, Rotation rotation) {
            // Values are always read from the original state, not from result, so a side already
            // overwritten in this loop is never read again. For a clockwise turn, north's arm and
            // stair move to east. UP, DOWN and WIDTH are left unchanged.
            BlockState result = state;
            for (Direction d : Direction.Plane.HORIZONTAL) {
                result = result.setValue(PipeBlock.PROPERTY_BY_DIRECTION.get(rotation.rotate(d)),
                        state.getValue(PipeBlock.PROPERTY_BY_DIRECTION.get(d)));
                result = result.setValue(diag(rotation.rotate(d)), state.getValue(diag(d)));
            }
            return result;
        }

        @Override
        protected BlockState mirror(BlockState state, Mirror mirror) {
            // Just as in rotate, values come from the untouched state. Sides that the mirror maps
            // onto themselves keep their values, and the vertical arms are left as they are.
            BlockState result = state;
            for (Direction d : Direction.Plane.HORIZONTAL) {
                result = result.setValue(PipeBlock.PROPERTY_BY_DIRECTION.get(mirror.mirror(d)),
                        state.getValue(PipeBlock.PROPERTY_BY_DIRECTION.get(d)));
                result = result.setValue(diag(mirror.mirror(d)), state.getValue(diag(d)));
            }
            return result;
        }
    }

    enum StarShape implements StringRepresentable {
        /**
         * These serialized names are the values of the blossom's shape property as written in
         * block states.
         */
        FLAT("flat"), FLAT_X("flat_x"), PLUS("plus"), CROSS("cross");

        private final String name;
        StarShape(String name) { this.name = name; }
        @Override public String getSerializedName() { return name; }
    }

    /** Blossom cloud in seven sizes. Facing up it starts at the bottom of the
     *  block; other facings start higher and add a stick toward the support;
     *  fallen ones lie flat on the ground. */
    static final class Blossom extends Block {

        static final DirectionProperty FACING = BlockStateProperties.FACING;
        static final BooleanProperty FALLEN = BooleanProperty.create("fallen");
        /**
         * SIZE indexes WIDE and TALL, and it also picks the pair of boxes in CARDS.
         */
        static final IntegerProperty SIZE = IntegerProperty.create("size", 0, 6);
        static final EnumProperty<StarShape> SHAPE = EnumProperty.create("shape", StarShape.class);

        Blossom(BlockBehaviour.Properties properties) {
            super(properties);
            registerDefaultState(stateDefinition.any()
                    .setValue(FACING, Direction.UP).setValue(FALLEN, false)
                    .setValue(SIZE, 3).setValue(SHAPE, StarShape.PLUS));
        }

        @Override
        protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
            builder.add(FACING, FALLEN, SIZE, SHAPE);
        }

        /**
         * Widths are in pixels and are halved, then clamped to 8. Size 0 is 12 pixels wide, while
         * sizes 1 to 6 all fill the full block width; only their height differs.
         */
        private static final int[] WIDE = {12, 16, 20, 24, 32, 40, 48};
        private static final int[] TALL = {6, 7, 9, 11, 15, 18, 22};
        /**
         * The index is size * 2 + up. Slot up = 1 starts at y 0, for upward blossoms, and slot up
         * = 0 starts at y 7. For example, size 0 raised spans y 7-13, while size 6 reaches the
         * 16-pixel cap in both slots.
         */
        private static final VoxelShape[] CARDS = new VoxelShape[14];
        private static final VoxelShape[] LYING = new VoxelShape[7];

        static {
            for (int s = 0; s < 7; s++) {
                double half = Math.min(8.0, WIDE[s] / 2.0);
                for (int up = 0; up < 2; up++) {
                    double y0 = up == 1 ? 0.0 : 7.0;
                    double y1 = Math.min(16.0, y0 + TALL[s]);
                    CARDS[s * 2 + up] = Block.box(8 - half, y0, 8 - half, 8 + half, y1, 8 + half);
                }
                // Fallen blossoms use a one-pixel slab at the full clamped width.
                LYING[s] = Block.box(8 - half, 0, 8 - half, 8 + half, 1, 8 + half);
            }
        }

        @Override
        protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
            int size = state.getValue(SIZE);
            // FALLEN is checked first, so a fallen blossom's facing has no effect on its shape.
            if (state.getValue(FALLEN)) return LYING[size];
            Direction facing = state.getValue(FACING);
            if (facing == Direction.UP) return CARDS[size * 2 + 1];
            // Other facings use the raised card plus a stick back toward the
            // supporting face, thicker for the larger sizes.
            return Shapes.or(CARDS[size * 2],
                    stick(facing.getOpposite(), size < 3 ? 1.0 : 2.0));
        }

        @Override
        protected BlockState rotate(BlockState state, Rotation rotation) {
            BlockState rotated = state.setValue(FACING, rotation.rotate(state.getValue(FACING)));
            // A quarter turn swaps FLAT and FLAT_X, while a half turn leaves them as they are.
            // PLUS and CROSS stay the same under any rotation.
            if (rotation == Rotation.CLOCKWISE_90 || rotation == Rotation.COUNTERCLOCKWISE_90) {
                StarShape shape = state.getValue(SHAPE);
                if (shape == StarShape.FLAT) rotated = rotated.setValue(SHAPE, StarShape.FLAT_X);
                else if (shape == StarShape.FLAT_X) rotated = rotated.setValue(SHAPE, StarShape.FLAT);
            }
            return rotated;
        }

        @Override
        protected BlockState mirror(BlockState state, Mirror mirror) {
            // Mirroring changes only the facing and leaves the shape property as it is.
            return state.setValue(FACING, mirror.mirror(state.getValue(FACING)));
        }
    }

    /** Invisible block without collision. With SHADE set it blocks a little
     *  light and stops skylight from passing down. */
    static final class Hidden extends Block {

        /**
         * SHADE decides whether the block dims light and cuts skylight; it does not change the
         * empty shape.
         */
        static final BooleanProperty SHADE = BooleanProperty.create("shade");

        Hidden(BlockBehaviour.Properties properties) {
            super(properties);
            registerDefaultState(stateDefinition.any().setValue(SHADE, false));
        }

        @Override
        protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
            builder.add(SHADE);
        }

        @Override
        protected RenderShape getRenderShape(BlockState state) {
            // INVISIBLE means the block draws no model at all.
            return RenderShape.INVISIBLE;
        }

        @Override
        protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
            // An empty outline shape leaves no selection box to aim at.
            return Shapes.empty();
        }

        @Override
        protected VoxelShape getOcclusionShape(BlockState state, BlockGetter level, BlockPos pos) {
            // A full occlusion shape makes neighbours treat this cube as solid when culling their
            // faces, even though nothing is drawn.
            return Shapes.block();
        }

        @Override
        protected int getLightBlock(BlockState state, BlockGetter level, BlockPos pos) {
            // With SHADE set, light loses one extra level passing through. Otherwise it passes as
            // if through air.
            return state.getValue(SHADE) ? 1 : 0;
        }

        @Override
        protected boolean propagatesSkylightDown(BlockState state, BlockGetter level, BlockPos pos) {
            return !state.getValue(SHADE);
        }

        @Override
        protected float getShadeBrightness(BlockState state, BlockGetter level, BlockPos pos) {
            // 1.0 means this block adds no ambient-occlusion darkening to nearby faces.
            return 1.0f;
        }
    }

    /** Leaves that let skylight through, block no light and have no visual
     *  shape, while ambient occlusion shades them dark. */
    static final class SkyLeaves extends Block {
        SkyLeaves(BlockBehaviour.Properties properties) {
            super(properties);
        }

        @Override
        protected boolean propagatesSkylightDown(BlockState state, BlockGetter level, BlockPos pos) {
            return true;
        }

        @Override
        protected int getLightBlock(BlockState state, BlockGetter level, BlockPos pos) {
            // Block light passes through without losing any level, which matches the skylight
            // being let through above.
            return 0;
        }

        @Override
        protected VoxelShape getVisualShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
            return Shapes.empty();
        }

        @Override
        protected float getShadeBrightness(BlockState state, BlockGetter level, BlockPos pos) {
            // Neighbours read this value for ambient occlusion, so faces next to these leaves are
            // shaded dark.
            return 0.2f;
        }
    }

    /**
     * Sand block whose only state is a pattern number. It keeps the default full-cube shape.
     */
    static final class Raked extends Block {

        /**
         * This gives 64 pattern values, and the block's default state uses pattern 0.
         */
        static final IntegerProperty PATTERN = IntegerProperty.create("pattern", 0, 63);

        Raked(BlockBehaviour.Properties properties) {
            super(properties);
            registerDefaultState(stateDefinition.any().setValue(PATTERN, 0));
        }

        @Override
        protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
            builder.add(PATTERN);
        }
    }

    /** Flat leaf litter, one pixel high, with 18 variants. */
    static final class Litter extends Block {

        /**
         * This gives 18 variant values, numbered 0 to 17, and the default state uses variant 0.
         */
        static final IntegerProperty VARIANT = IntegerProperty.create("variant", 0, 17);
        private static final VoxelShape FLAT = Block.box(0, 0, 0, 16, 1, 16);

        Litter(BlockBehaviour.Properties properties) {
            super(properties);
            registerDefaultState(stateDefinition.any().setValue(VARIANT, 0));
        }

        @Override
        protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
            builder.add(VARIANT);
        }

        @Override
        protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
            // Every variant shares this one-pixel slab. There is no collision, because the block's
            // properties set noCollission.
            return FLAT;
        }
    }
}
