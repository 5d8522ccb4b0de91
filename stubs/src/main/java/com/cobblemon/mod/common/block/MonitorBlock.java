/** Stand-in for Cobblemon's MonitorBlock: the fossil machine's monitor, showing one of its screens. */
package com.cobblemon.mod.common.block;

import java.util.Locale;
import net.minecraft.core.Direction;
import net.minecraft.util.StringRepresentable;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.EnumProperty;

public class MonitorBlock extends Block {
    public static final Companion Companion = new Companion();
    private static final EnumProperty<MonitorScreen> SCREEN = EnumProperty.create("screen", MonitorScreen.class);

    public MonitorBlock(Properties properties) {
        super(properties);
        registerDefaultState(stateDefinition.any().setValue(SCREEN, MonitorScreen.OFF).setValue(BlockStateProperties.HORIZONTAL_FACING, Direction.NORTH));
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        // The monitor stands facing a horizontal direction, like the machine under it.
        builder.add(SCREEN, BlockStateProperties.HORIZONTAL_FACING);
    }

    public static final class Companion {
        private Companion() {
        }

        public EnumProperty<MonitorScreen> getSCREEN() {
            return SCREEN;
        }
    }

    public enum MonitorScreen implements StringRepresentable {
        OFF, BLUE_PROGRESS_1, BLUE_PROGRESS_2, BLUE_PROGRESS_3, BLUE_PROGRESS_4, BLUE_PROGRESS_5, BLUE_PROGRESS_6,
        BLUE_PROGRESS_7, BLUE_PROGRESS_8, BLUE_PROGRESS_9, TM_NORMAL, TM_FIRE, TM_WATER, TM_GRASS, TM_ELECTRIC, TM_ICE,
        TM_FIGHTING, TM_POISON, TM_GROUND, TM_FLYING, TM_PSYCHIC, TM_BUG, TM_ROCK, TM_GHOST, TM_DRAGON, TM_DARK,
        TM_STEEL, TM_FAIRY;

        @Override
        public String getSerializedName() {
            return name().toLowerCase(Locale.ROOT);
        }
    }
}
