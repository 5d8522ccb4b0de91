/** Stand-in for Minecraft's ItemEntity: an item stack lying in the world. */
package net.minecraft.world.entity.item;

import java.util.UUID;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public class ItemEntity extends Entity {
    private ItemStack item = ItemStack.EMPTY;
    private UUID target;
    private boolean unlimitedLifetime;

    public ItemEntity(EntityType<? extends ItemEntity> type, Level level) { super(type, level); }
    public ItemEntity(Level level, double x, double y, double z, ItemStack stack) {
        this(EntityType.ITEM, level);
        // This stub gives the item no motion, while the real constructor sets a small random push.
        setPos(x, y, z);
        this.item = stack;
    }

    @Override protected void defineSynchedData(SynchedEntityData.Builder builder) {}

    public ItemStack getItem() { return item; }
    public void setItem(ItemStack stack) { this.item = stack; }
    /** Whose pickup this is: only that player may pick it up. */
    public void setTarget(UUID target) { this.target = target; }
    public UUID getTarget() { return target; }
    public void setUnlimitedLifetime() { unlimitedLifetime = true; }

    /**
     * Only the item and target are kept here, while the real entity also saves its age, health,
     * pickup delay and thrower.
     */
    @Override protected void readAdditionalSaveData(CompoundTag tag) {
        if (tag.contains("Item")) item = ItemStack.parseOptional(registryAccess(), tag.getCompound("Item"));
        target = tag.hasUUID("Owner") ? tag.getUUID("Owner") : null;
    }

    @Override protected void addAdditionalSaveData(CompoundTag tag) {
        if (!item.isEmpty()) tag.put("Item", item.save(registryAccess()));
        if (target != null) tag.putUUID("Owner", target);
    }
}
