/*
 * Keeps a lodestone's custom name on its block entity and keeps LodestoneIndex in step with it.
 * The name arrives from the placed item's component, is saved as JSON under CustomName, reaches
 * clients through the update tag and goes back onto the dropped item. index() writes the entry
 * whenever a name is applied or the entity loads. setRemoved drops the entry unless the unloaded
 * flag, set by onChunkUnloaded, shows only the chunk went away. The two label fields are public
 * for the renderer and never saved.
 */
package dev.alrarex.wormholes.lodestone;

import net.minecraft.core.BlockPos;
import net.minecraft.core.GlobalPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.component.DataComponentMap;
import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.Nameable;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

import org.jetbrains.annotations.Nullable;

/**
 * The vanilla lodestone's block entity: the name it was placed with, kept with the block, sent to
 * clients for the label and listed in {@link LodestoneIndex} while the lodestone stands.
 */
public class LodestoneBlockEntity extends BlockEntity implements Nameable {
    /**
     * The one tag key that loadAdditional, saveAdditional and removeComponentsFromTag must agree
     * on.
     */
    private static final String NAME = "CustomName";

    /** The label's fade, 0 to 1, and the game time it was last eased at; kept by the renderer. */
    public float labelFade;
    public double labelAt;

    @Nullable
    private Component name;
    /**
     * Set when the chunk unloads, so the removal that follows is not taken for the lodestone
     * being broken.
     */
    private boolean unloaded;

    public LodestoneBlockEntity(BlockPos pos, BlockState state) {
        super(Lodestones.BLOCK_ENTITY.get(), pos, state);
    }

    @Override
    public Component getName() {
        // Falls back to the block's own name, so getName never returns null.
        return name != null ? name : getBlockState().getBlock().getName();
    }

    @Override
    @Nullable
    public Component getCustomName() {
        return name;
    }

    @Override
    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.loadAdditional(tag, registries);
        // A missing name clears it, so an update from the server can take a name away.
        name = tag.contains(NAME, Tag.TAG_STRING) ? parseCustomNameSafe(tag.getString(NAME), registries) : null;
    }

    @Override
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.saveAdditional(tag, registries);
        // No name writes no key, which loadAdditional reads back as no name.
        if (name != null) {
            tag.putString(NAME, Component.Serializer.toJson(name, registries));
        }
    }

    /** The name of the placed item. */
    @Override
    protected void applyImplicitComponents(BlockEntity.DataComponentInput components) {
        super.applyImplicitComponents(components);
        // components.get yields null when the item has no custom name, which clears any earlier
        // name before index() runs.
        name = components.get(DataComponents.CUSTOM_NAME);
        index();
        // Only the server sends the update, and UPDATE_CLIENTS passes the new name on so client
        // labels show it.
        if (level != null && !level.isClientSide) {
            level.sendBlockUpdated(worldPosition, getBlockState(), getBlockState(), Block.UPDATE_CLIENTS);
        }
    }

    /** The name goes back onto the item, so a broken lodestone drops named. */
    @Override
    protected void collectImplicitComponents(DataComponentMap.Builder components) {
        super.collectImplicitComponents(components);
        components.set(DataComponents.CUSTOM_NAME, name);
    }

    /** The name travels as the item's component, not in its block entity data. */
    @Override
    public void removeComponentsFromTag(CompoundTag tag) {
        tag.remove(NAME);
    }

    @Override
    public CompoundTag getUpdateTag(HolderLookup.Provider registries) {
        // The update tag carries only what saveAdditional writes: the name, or no key. The
        // client's loadAdditional then sets or clears it.
        return saveCustomOnly(registries);
    }

    @Override
    public Packet<ClientGamePacketListener> getUpdatePacket() {
        // The packet is filled from getUpdateTag, so clients get the same name-only data.
        return ClientboundBlockEntityDataPacket.create(this);
    }

    /** Loaded into the level: the index learns of it, in case it was missed or renamed. */
    @Override
    public void onLoad() {
        super.onLoad();
        // Cleared so an entity loaded again after an unload counts as standing when it is later
        // removed.
        unloaded = false;
        index();
    }

    @Override
    public void onChunkUnloaded() {
        super.onChunkUnloaded();
        unloaded = true;
    }

    /** Removed other than by unloading: the lodestone is gone, and so is its entry. */
    @Override
    public void setRemoved() {
        super.setRemoved();
        // Only a server level has the index. Client copies and unloads leave the entry alone.
        if (!unloaded && level instanceof ServerLevel serverLevel) {
            LodestoneIndex.of(serverLevel.getServer()).remove(GlobalPos.of(serverLevel.dimension(), worldPosition));
        }
    }

    /** Lists it under its name, or drops it when it has none. Server side only. */
    private void index() {
        if (level instanceof ServerLevel serverLevel) {
            // Runs on load as well as on placement, so an entry missed or out of date is
            // rewritten.
            LodestoneIndex.of(serverLevel.getServer()).set(GlobalPos.of(serverLevel.dimension(), worldPosition), name);
        }
    }
}
