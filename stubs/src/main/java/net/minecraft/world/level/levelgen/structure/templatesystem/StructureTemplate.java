/** Stand-in for Minecraft's StructureTemplate: a list of blocks placed at an offset through the settings' processors. */
package net.minecraft.world.level.levelgen.structure.templatesystem;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtOps;
import net.minecraft.nbt.Tag;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.ServerLevelAccessor;
import net.minecraft.world.level.block.state.BlockState;

public class StructureTemplate {
    // Blocks relative to the template's corner.
    public final List<StructureBlockInfo> blocks = new ArrayList<>();

    // Reads a structure file: its palette of states and its blocks, each a position and a palette index (block entity data kept as is).
    public void load(CompoundTag tag) {
        // Only a single "palette" list is read, while Minecraft also reads the "palettes" form,
        // entities and size, and upgrades old data versions.
        ListTag palette = tag.getList("palette", Tag.TAG_COMPOUND);
        List<BlockState> states = new ArrayList<>();
        for (int i = 0; i < palette.size(); i++) states.add(BlockState.CODEC.parse(NbtOps.INSTANCE, palette.getCompound(i)).getOrThrow());
        ListTag list = tag.getList("blocks", Tag.TAG_COMPOUND);
        blocks.clear();
        for (int i = 0; i < list.size(); i++) {
            CompoundTag block = list.getCompound(i);
            ListTag pos = block.getList("pos", Tag.TAG_INT);
            blocks.add(new StructureBlockInfo(new BlockPos(pos.getInt(0), pos.getInt(1), pos.getInt(2)), states.get(block.getInt("state")),
                    block.contains("nbt") ? block.getCompound("nbt") : null));
        }
    }

    public boolean placeInWorld(ServerLevelAccessor level, BlockPos offset, BlockPos pivot, StructurePlaceSettings settings, RandomSource random, int flags) {
        if (blocks.isEmpty()) return false;
        List<StructureBlockInfo> raw = new ArrayList<>(), processed = new ArrayList<>();
        for (StructureBlockInfo block : blocks) {
            StructureBlockInfo info = new StructureBlockInfo(block.pos().offset(offset), block.state(), block.nbt());
            for (StructureProcessor p : settings.getProcessors()) if (info != null) info = p.processBlock(level, offset, pivot, block, info, settings);
            if (info != null) { raw.add(block); processed.add(info); }
        }
        for (StructureProcessor p : settings.getProcessors()) processed = p.finalizeProcessing(level, offset, pivot, raw, processed, settings);
        for (StructureBlockInfo info : processed)
            if (settings.getBoundingBox() == null || settings.getBoundingBox().isInside(info.pos())) level.setBlock(info.pos(), info.state(), flags);
        return true;
    }

    public record StructureBlockInfo(BlockPos pos, BlockState state, CompoundTag nbt) {}
}
