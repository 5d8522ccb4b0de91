/** Stand-in for Minecraft's LevelChunkSection: a 16x16x16 cube of block states, stored once the first non-air block is set. */
package net.minecraft.world.level.chunk;

import java.util.function.Predicate;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

public class LevelChunkSection {
    private BlockState[] states;
    private int nonAir;

    public BlockState getBlockState(int x, int y, int z) {
        BlockState s = states == null ? null : states[(y & 15) << 8 | (z & 15) << 4 | (x & 15)];
        return s == null ? Blocks.AIR.defaultBlockState() : s;
    }

    public BlockState setBlockState(int x, int y, int z, BlockState state) { return setBlockState(x, y, z, state, true); }

    /**
     * useLocks is ignored; the game's section locks its block container when it is true.
     */
    public BlockState setBlockState(int x, int y, int z, BlockState state, boolean useLocks) {
        int i = (y & 15) << 8 | (z & 15) << 4 | (x & 15);
        BlockState old = getBlockState(x, y, z);
        if (states == null) {
            if (state.isAir()) return old;
            states = new BlockState[4096];
        }
        if (!old.isAir()) nonAir--;
        if (!state.isAir()) nonAir++;
        states[i] = state;
        return old;
    }

    public boolean hasOnlyAir() { return nonAir == 0; }

    public boolean maybeHas(Predicate<BlockState> predicate) {
        if (states == null) return predicate.test(Blocks.AIR.defaultBlockState());
        for (BlockState s : states) if (predicate.test(s == null ? Blocks.AIR.defaultBlockState() : s)) return true;
        return false;
    }
}
