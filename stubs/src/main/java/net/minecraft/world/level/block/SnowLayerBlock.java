/** Stand-in for Minecraft's SnowLayerBlock: 1 to 8 layers of snow. */
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.IntegerProperty;

public class SnowLayerBlock extends Block {
    public static final IntegerProperty LAYERS = IntegerProperty.create("layers", 1, 8);

    public SnowLayerBlock(Properties properties) {
        super(properties);
        registerDefaultState(stateDefinition.any().setValue(LAYERS, 1));
    }

    @Override protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) { builder.add(LAYERS); }
    /**
     * Only single-layer snow is replaceable here; Minecraft's also lets snow layers stack onto
     * fewer than eight.
     */
    @Override protected boolean canBeReplaced(BlockState state) { return state.getValue(LAYERS) == 1; }
}
