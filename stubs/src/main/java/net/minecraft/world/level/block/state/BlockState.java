/** Stand-in for Minecraft's BlockState: a block with one value per property, interned by its StateDefinition. */
package net.minecraft.world.level.block.state;

import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.datafixers.util.Pair;
import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;
import java.util.HashMap;
import java.util.Map;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.commands.arguments.blocks.BlockStateParser;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.tags.TagKey;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.material.Fluids;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

public class BlockState {
    // A state as data writes it: {"Name": id, "Properties": {name: value}}. Read only.
    public static final Codec<BlockState> CODEC = new Codec<>() {
        public <T> DataResult<Pair<BlockState, T>> decode(DynamicOps<T> ops, T input) {
            return ops.getStringMap(input).flatMap(map -> {
                if (!map.containsKey("Name")) return DataResult.error(() -> "No key Name in " + map.keySet());
                StringBuilder state = new StringBuilder(ops.getStringValue(map.get("Name")).getOrThrow());
                if (map.containsKey("Properties")) {
                    Map<String, T> properties = ops.getStringMap(map.get("Properties")).getOrThrow();
                    state.append('[');
                    properties.forEach((k, v) -> state.append(state.charAt(state.length() - 1) == '[' ? "" : ",").append(k).append('=').append(ops.getStringValue(v).getOrThrow()));
                    state.append(']');
                }
                try {
                    return DataResult.success(Pair.of(BlockStateParser.parseForBlock(BuiltInRegistries.BLOCK.asLookup(), state.toString(), false).blockState(), ops.empty()));
                } catch (CommandSyntaxException e) {
                    return DataResult.error(e::getMessage);
                }
            });
        }
        // Always fails here, unlike Minecraft's BlockState codec, which writes a state back as its
        // name and properties.
        public <T> DataResult<T> encode(BlockState input, DynamicOps<T> ops, T prefix) { return DataResult.error(() -> "Block states are not written here"); }
    };

    private final Block owner;
    private final Map<Property<?>, Comparable<?>> values;
    private final StateDefinition<Block, BlockState> definition;

    public BlockState(Block owner, Map<Property<?>, Comparable<?>> values, StateDefinition<Block, BlockState> definition) {
        this.owner = owner; this.values = values; this.definition = definition;
    }

    public Block getBlock() { return owner; }
    public boolean is(Block block) { return owner == block; }
    public boolean is(TagKey<Block> tag) { return BuiltInRegistries.BLOCK.wrapAsHolder(owner).is(tag); }
    public boolean isAir() { return owner.properties.isAir; }
    public boolean liquid() { return owner.properties.liquid; }
    public boolean canBeReplaced() { return owner.canBeReplaced(this); }
    /**
     * Here a state blocks motion when its block has collision and is not air, whereas Minecraft
     * uses the state's solid flag and also excludes cobwebs and bamboo saplings.
     */
    public boolean blocksMotion() { return owner.hasCollision && !owner.properties.isAir; }
    public int getLightEmission() { return owner.properties.lightEmission.applyAsInt(this); }

    public VoxelShape getShape(BlockGetter level, BlockPos pos, CollisionContext context) { return owner.getShape(this, level, pos, context); }
    public VoxelShape getCollisionShape(BlockGetter level, BlockPos pos) { return owner.getCollisionShape(this, level, pos, CollisionContext.empty()); }
    public VoxelShape getCollisionShape(BlockGetter level, BlockPos pos, CollisionContext context) { return owner.getCollisionShape(this, level, pos, context); }
    public VoxelShape getVisualShape(BlockGetter level, BlockPos pos, CollisionContext context) { return owner.getVisualShape(this, level, pos, context); }
    public boolean canSurvive(LevelReader level, BlockPos pos) { return owner.canSurvive(this, level, pos); }
    public boolean hasBlockEntity() { return owner instanceof EntityBlock; }
    /**
     * Always null here, unlike Minecraft, where the call goes to the block and container blocks
     * return a provider.
     */
    public MenuProvider getMenuProvider(Level level, BlockPos pos) { return null; }
    public boolean isCollisionShapeFullBlock(BlockGetter level, BlockPos pos) { return getCollisionShape(level, pos).toAabbs().equals(Shapes.block().toAabbs()); }

    // Whether the face is a full square: the shape reaches that side over the whole face.
    public boolean isFaceSturdy(BlockGetter level, BlockPos pos, Direction face) {
        // Each box is tested on its own, so a face covered only by several boxes together is not
        // sturdy here, whereas Minecraft takes the face of the shape as a whole and tests that.
        for (AABB b : getCollisionShape(level, pos).toAabbs()) {
            boolean covers = switch (face.getAxis()) {
                case X -> b.minY <= 0 && b.maxY >= 1 && b.minZ <= 0 && b.maxZ >= 1 && (face == Direction.EAST ? b.maxX >= 1 : b.minX <= 0);
                case Y -> b.minX <= 0 && b.maxX >= 1 && b.minZ <= 0 && b.maxZ >= 1 && (face == Direction.UP ? b.maxY >= 1 : b.minY <= 0);
                case Z -> b.minX <= 0 && b.maxX >= 1 && b.minY <= 0 && b.maxY >= 1 && (face == Direction.SOUTH ? b.maxZ >= 1 : b.minZ <= 0);
            };
            if (covers) return true;
        }
        return false;
    }

    public BlockState rotate(Rotation rotation) { return owner.rotate(this, rotation); }

    public FluidState getFluidState() {
        if (hasProperty(BlockStateProperties.WATERLOGGED) && getValue(BlockStateProperties.WATERLOGGED)) return Fluids.WATER.defaultFluidState();
        return owner.getFluidState(this);
    }

    public Map<Property<?>, Comparable<?>> getValues() { return values; }
    public boolean hasProperty(Property<?> property) { return values.containsKey(property); }

    public <T extends Comparable<T>> T getValue(Property<T> property) {
        Comparable<?> value = values.get(property);
        if (value == null) throw new IllegalArgumentException("Cannot get property " + property + " as it does not exist in " + owner);
        return property.getValueClass().cast(value);
    }


    public <T extends Comparable<T>, V extends T> BlockState setValue(Property<T> property, V value) {
        if (!values.containsKey(property)) throw new IllegalArgumentException("Cannot set property " + property + " as it does not exist in " + owner);
        if (!property.getPossibleValues().contains(value)) throw new IllegalArgumentException("Cannot set property " + property + " to " + value + " on " + owner);
        if (value.equals(values.get(property))) return this;
        Map<Property<?>, Comparable<?>> next = new HashMap<>(values);
        next.put(property, value);
        return definition.get(next);
    }


    @Override public String toString() {
        String id = String.valueOf(BuiltInRegistries.BLOCK.getKey(owner));
        if (values.isEmpty()) return "Block{" + id + "}";
        StringBuilder b = new StringBuilder("Block{" + id + "}[");
        // Values are printed with their own toString here, where Minecraft prints the property's
        // name for the value.
        values.forEach((p, v) -> b.append(b.charAt(b.length() - 1) == '[' ? "" : ",").append(p.getName()).append('=').append(v));
        return b.append(']').toString();
    }
}
