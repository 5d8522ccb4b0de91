/** Stand-in for Minecraft's Player: profile, inventory and abilities in memory. */
package net.minecraft.world.entity.player;

import com.mojang.authlib.GameProfile;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public abstract class Player extends LivingEntity {
    private static final Holder<DamageType> PLAYER_ATTACK = Holder.direct(new DamageType("player"));
    private final GameProfile gameProfile;
    private final Inventory inventory = new Inventory(this);
    private final Abilities abilities = new Abilities();

    public Player(Level level, BlockPos pos, float yRot, GameProfile profile) {
        super(EntityType.PLAYER, level);
        this.gameProfile = profile;
        setUUID(profile.getId());
        moveTo(pos.getX() + 0.5, pos.getY(), pos.getZ() + 0.5, yRot, 0);
    }

    public GameProfile getGameProfile() { return gameProfile; }
    public Inventory getInventory() { return inventory; }
    public Abilities getAbilities() { return abilities; }
    /**
     * Taken from instabuild in this stub, while the real player reads its game mode.
     */
    public boolean isCreative() { return abilities.instabuild; }
    public boolean isSecondaryUseActive() { return isShiftKeyDown(); }
    /**
     * Does nothing in this stub, while the real player shows the message in chat or on the action
     * bar.
     */
    public void displayClientMessage(Component message, boolean actionBar) {}

    /** Fluids don't carry a flying player. */
    @Override public boolean isAffectedByFluids() { return !abilities.flying; }

    /** A sneaking player gets off what it rides. */
    protected boolean wantsToStopRiding() { return isShiftKeyDown(); }

    /** On the server, a player that wants to stop riding gets off instead of riding along. */
    @Override public void rideTick() {
        if (!level().isClientSide && wantsToStopRiding() && isPassenger()) {
            stopRiding();
            setShiftKeyDown(false);
            return;
        }
        super.rideTick();
    }

    /**
     * A sneaking player on the ground walking by itself doesn't step off an edge: each horizontal
     * part of the move that would leave nothing under its feet is dropped.
     */
    @Override protected Vec3 maybeBackOffFromEdge(Vec3 by, MoverType type) {
        if (abilities.flying || !isShiftKeyDown() || !onGround() || by.y > 0 || (type != MoverType.SELF && type != MoverType.PLAYER)) return by;
        double dx = by.x, dz = by.z;
        AABB box = getBoundingBox();
        // Each axis is zeroed whole here, unlike the real check, which shrinks it in 0.05 steps
        // and probes down by the step height rather than a fixed 1.
        if (dx != 0 && level().noCollision(this, box.move(dx, -1, 0))) dx = 0;
        if (dz != 0 && level().noCollision(this, box.move(dx, -1, dz))) dz = 0;
        return new Vec3(dx, by.y, dz);
    }

    /** Hits the target with a bare-handed blow. */
    public void attack(Entity target) {
        // A flat 1 damage in this stub, while the real attack scales by attack damage, charge and
        // enchantments and can crit, sweep and knock back.
        if (target.isAttackable()) target.hurt(new DamageSource(PLAYER_ATTACK, this, this), 1.0F);
    }

    @Override public Component getName() { return Component.literal(gameProfile.getName()); }
    @Override public String getScoreboardName() { return gameProfile.getName(); }

    @Override public ItemStack getItemBySlot(EquipmentSlot slot) {
        return switch (slot) {
            case MAINHAND -> inventory.getSelected();
            case OFFHAND -> inventory.getItem(Inventory.OFFHAND_SLOT);
            default -> inventory.getItem(Inventory.MAIN + slot.ordinal() - EquipmentSlot.FEET.ordinal());
        };
    }

    @Override public void setItemSlot(EquipmentSlot slot, ItemStack stack) {
        inventory.setItem(switch (slot) {
            case MAINHAND -> inventory.selected;
            case OFFHAND -> Inventory.OFFHAND_SLOT;
            default -> Inventory.MAIN + slot.ordinal() - EquipmentSlot.FEET.ordinal();
        }, stack);
    }

    /** Throws the stack into the world in front of the player. */
    public ItemEntity drop(ItemStack stack, boolean throwRandomly) {
        // throwRandomly is ignored and no pickup delay is set here, while the real drop uses a
        // 40-tick delay and random spread.
        if (stack.isEmpty()) return null;
        ItemEntity item = new ItemEntity(level(), getX(), getEyeY() - 0.3, getZ(), stack);
        item.setDeltaMovement(getLookAngle().scale(0.3));
        if (!level().isClientSide) level().addFreshEntity(item);
        return item;
    }

    @Override protected void readAdditionalSaveData(CompoundTag tag) {
        super.readAdditionalSaveData(tag);
        inventory.selected = tag.getInt("SelectedItemSlot");
    }

    @Override protected void addAdditionalSaveData(CompoundTag tag) {
        super.addAdditionalSaveData(tag);
        tag.putInt("SelectedItemSlot", inventory.selected);
    }
}
