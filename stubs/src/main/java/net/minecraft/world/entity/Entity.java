/** Stand-in for Minecraft's Entity: position, motion, tags, data, attachments and riders held in memory. */
package net.minecraft.world.entity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Predicate;
import java.util.function.Supplier;
import it.unimi.dsi.fastutil.objects.Object2DoubleArrayMap;
import it.unimi.dsi.fastutil.objects.Object2DoubleMap;
import net.minecraft.core.BlockPos;
import net.minecraft.core.RegistryAccess;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.DoubleTag;
import net.minecraft.nbt.FloatTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ClientboundAddEntityPacket;
import net.minecraft.network.protocol.game.VecDeltaCodec;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.SyncedDataHolder;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.FluidTags;
import net.minecraft.tags.TagKey;
import net.minecraft.util.RandomSource;
import net.minecraft.world.Nameable;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageSources;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Explosion;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.entity.EntityInLevelCallback;
import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.attachment.AttachmentType;
import net.neoforged.neoforge.common.NeoForgeMod;
import net.neoforged.neoforge.fluids.FluidType;

public abstract class Entity implements SyncedDataHolder, Nameable {
    private static final AtomicInteger NEXT_ID = new AtomicInteger();

    public enum RemovalReason {
        KILLED(true), DISCARDED(true), UNLOADED_TO_CHUNK(false), UNLOADED_WITH_PLAYER(false), CHANGED_DIMENSION(false);
        private final boolean destroy;
        RemovalReason(boolean destroy) { this.destroy = destroy; }
        public boolean shouldDestroy() { return destroy; }
    }

    private final EntityType<?> type;
    private Level level;
    private int id = NEXT_ID.incrementAndGet();
    protected UUID uuid = UUID.randomUUID();
    protected final SynchedEntityData entityData;
    protected final RandomSource random = RandomSource.create();
    private EntityInLevelCallback levelCallback = EntityInLevelCallback.NULL;
    private RemovalReason removalReason;

    private double x, y, z;
    private float yRot, xRot;
    public double xo, yo, zo, xOld, yOld, zOld;
    public float yRotO, xRotO;
    private Vec3 deltaMovement = Vec3.ZERO;
    private EntityDimensions dimensions;
    private final VecDeltaCodec positionCodec = new VecDeltaCodec();
    private AABB bb = new AABB(0, 0, 0, 0, 0, 0);

    public int tickCount;
    public boolean noPhysics, noCulling, hurtMarked, horizontalCollision, verticalCollision;
    public float fallDistance;
    private boolean onGround, invisible, glowing, silent, noGravity, swimming, sprinting, shiftKeyDown, invulnerable;
    private int airSupply = 300;
    private Component customName;

    private final Set<String> tags = new HashSet<>();
    private CompoundTag persistentData;
    private final Map<AttachmentType<?>, Object> attachments = new HashMap<>();
    private final List<Entity> passengers = new ArrayList<>();
    private Entity vehicle;
    /** How deep the entity stands in each fluid type, as last recorded by updateFluidHeightAndDoFluidPushing. */
    protected Object2DoubleMap<FluidType> forgeFluidTypeHeight = new Object2DoubleArrayMap<>();

    public Entity(EntityType<?> type, Level level) {
        this.type = type;
        this.level = level;
        this.dimensions = type.getDimensions();
        // Only the subclass's entries go into the synched data here; Minecraft's constructor also
        // defines the shared flags, air, custom name, silent, no-gravity and pose entries, which
        // this stub holds in plain fields.
        SynchedEntityData.Builder builder = new SynchedEntityData.Builder(this);
        defineSynchedData(builder);
        this.entityData = builder.build();
        setPos(0, 0, 0);
    }

    protected abstract void defineSynchedData(SynchedEntityData.Builder builder);
    protected abstract void readAdditionalSaveData(CompoundTag tag);
    protected abstract void addAdditionalSaveData(CompoundTag tag);

    @Override public void onSyncedDataUpdated(EntityDataAccessor<?> key) {}
    @Override public void onSyncedDataUpdated(List<SynchedEntityData.DataValue<?>> values) {}

    /** A client's copy takes the ids, place and facing of the entity the packet came from. */
    public void recreateFromPacket(ClientboundAddEntityPacket packet) {
        setId(packet.getId());
        setUUID(packet.getUUID());
        moveTo(packet.getX(), packet.getY(), packet.getZ(), packet.getYRot(), packet.getXRot());
    }

    /** What this entity's spawn packet carries beside the vanilla fields; none for plain entities. */
    public Object getSpawnData() { return null; }

    public int getId() { return id; }
    public void setId(int id) { this.id = id; }
    public UUID getUUID() { return uuid; }
    public void setUUID(UUID uuid) { this.uuid = uuid; }
    public String getStringUUID() { return uuid.toString(); }
    public EntityType<?> getType() { return type; }
    public Level level() { return level; }
    public void setLevel(Level level) { this.level = level; }
    public MinecraftServer getServer() { return level.getServer(); }
    public RegistryAccess registryAccess() { return level.registryAccess(); }
    public RandomSource getRandom() { return random; }
    public SynchedEntityData getEntityData() { return entityData; }
    public void setLevelCallback(EntityInLevelCallback callback) { this.levelCallback = callback; }

    public void tick() { baseTick(); }
    /**
     * This does nothing here; Minecraft's base tick updates water and lava contact, swimming, fire
     * and portals every tick.
     */
    public void baseTick() {}

    /** Moves a rider along with its vehicle for one tick; the level calls this for passengers. */
    public void rideTick() {
        setDeltaMovement(Vec3.ZERO);
        tick();
        if (vehicle != null) vehicle.positionRider(this);
    }

    public void setOldPosAndRot() {
        xo = xOld = x; yo = yOld = y; zo = zOld = z;
        yRotO = yRot; xRotO = xRot;
    }

    // Position and rotation
    public Vec3 position() { return new Vec3(x, y, z); }
    public double getX() { return x; }
    public double getY() { return y; }
    public double getZ() { return z; }
    public int getBlockX() { return (int) Math.floor(x); }
    public int getBlockY() { return (int) Math.floor(y); }
    public int getBlockZ() { return (int) Math.floor(z); }
    public BlockPos blockPosition() { return new BlockPos(getBlockX(), getBlockY(), getBlockZ()); }
    public ChunkPos chunkPosition() { return new ChunkPos(getBlockX() >> 4, getBlockZ() >> 4); }
    /** The last synced position; here, where the entity was last put. */
    public VecDeltaCodec getPositionCodec() { return positionCodec; }
    public Vec3 getPosition(float partial) { return new Vec3(xo + (x - xo) * partial, yo + (y - yo) * partial, zo + (z - zo) * partial); }
    public float getEyeHeight() { return dimensions.eyeHeight(); }
    public double getEyeY() { return y + getEyeHeight(); }
    public Vec3 getEyePosition() { return new Vec3(x, getEyeY(), z); }
    public Vec3 getEyePosition(float partial) { return getPosition(partial).add(0, getEyeHeight(), 0); }

    public void setPos(double x, double y, double z) {
        // The level callback hears nothing of the move here; Minecraft's setPosRaw calls its
        // onMove whenever the position changes, which keeps the entity in the right section.
        this.x = x; this.y = y; this.z = z;
        this.bb = makeBoundingBox();
        positionCodec.setBase(new Vec3(x, y, z));
    }
    public void setPos(Vec3 pos) { setPos(pos.x, pos.y, pos.z); }
    public void moveTo(double x, double y, double z, float yRot, float xRot) {
        setPos(x, y, z);
        setYRot(yRot); setXRot(xRot);
        setOldPosAndRot();
    }
    public void moveTo(double x, double y, double z) { moveTo(x, y, z, yRot, xRot); }
    public void moveTo(Vec3 pos) { moveTo(pos.x, pos.y, pos.z, yRot, xRot); }
    public void teleportTo(double x, double y, double z) { moveTo(x, y, z, yRot, xRot); }

    /** Moves the entity, into another level if need be. */
    public boolean teleportTo(ServerLevel to, double x, double y, double z, Set<RelativeMovement> relative, float yRot, float xRot) {
        // Across levels, this same object moves here, and riders are never carried along;
        // Minecraft copies the entity into a new one of its type in the target level, and within a
        // level it clamps pitch to ±90 and repositions every passenger.
        if (to != level) changeLevel(to);
        moveTo(x, y, z, yRot, xRot);
        return true;
    }

    protected void changeLevel(ServerLevel to) {
        setRemoved(RemovalReason.CHANGED_DIMENSION);
        removalReason = null;
        levelCallback = EntityInLevelCallback.NULL;
        level = to;
        to.addDuringTeleport(this);
    }

    public float getYRot() { return yRot; }
    public void setYRot(float yRot) { this.yRot = yRot; }
    public float getXRot() { return xRot; }
    public void setXRot(float xRot) { this.xRot = xRot; }
    public float getYHeadRot() { return 0; }
    public float lerpTargetYRot() { return yRot; }
    public void setYHeadRot(float rot) {}
    public void setYBodyRot(float rot) {}
    public float getViewYRot(float partial) { return partial == 1 ? yRot : yRotO + (yRot - yRotO) * partial; }
    public float getViewXRot(float partial) { return partial == 1 ? xRot : xRotO + (xRot - xRotO) * partial; }
    public Vec3 getViewVector(float partial) { return Vec3.directionFromRotation(getViewXRot(partial), getViewYRot(partial)); }
    public Vec3 getLookAngle() { return getViewVector(1); }

    // Motion
    public Vec3 getDeltaMovement() { return deltaMovement; }
    public void setDeltaMovement(Vec3 v) { this.deltaMovement = v; }
    public void setDeltaMovement(double x, double y, double z) { setDeltaMovement(new Vec3(x, y, z)); }

    /** Moves by the given amount, first backed off from edges, then resolved by collide. */
    public void move(MoverType type, Vec3 by) {
        by = maybeBackOffFromEdge(by, type);
        Vec3 to = position().add(collide(by));
        setPos(to.x, to.y, to.z);
    }
    /** Only players back off from edges; other entities move as asked. */
    protected Vec3 maybeBackOffFromEdge(Vec3 by, MoverType type) { return by; }
    /** The part of a move the entity can make; there are no collisions here. */
    protected Vec3 collide(Vec3 by) { return by; }
    /** Pushes this entity and the other apart along the line between them, each if it can be pushed. */
    public void push(Entity other) {
        if (getRootVehicle() == other.getRootVehicle() || noPhysics || other.noPhysics) return;
        double dx = other.x - x, dz = other.z - z;
        double far = Math.max(Math.abs(dx), Math.abs(dz));
        if (far < 0.01) return;
        // Each axis gap is divided by the larger one, so the larger axis always gets 0.05 here;
        // Minecraft also scales by the square root of that gap when it is under one block, so for
        // a 0.25 gap it pushes 0.025.
        dx = dx / far * 0.05;
        dz = dz / far * 0.05;
        if (!isVehicle() && isPushable()) push(-dx, 0, -dz);
        if (!other.isVehicle() && other.isPushable()) other.push(dx, 0, dz);
    }
    public void push(double dx, double dy, double dz) { setDeltaMovement(deltaMovement.add(dx, dy, dz)); }
    /** Whether other entities bump into this one as into a block (boats, shulkers); not plain entities. */
    public boolean canBeCollidedWith() { return false; }
    /** Whether this entity bumps into the other when moving; never into what it rides with. */
    public boolean canCollideWith(Entity other) { return other.canBeCollidedWith() && getRootVehicle() != other.getRootVehicle(); }
    public boolean onGround() { return onGround; }
    public void setOnGround(boolean onGround) { this.onGround = onGround; }
    public void resetFallDistance() { fallDistance = 0; }
    public boolean isNoGravity() { return noGravity; }
    public void setNoGravity(boolean noGravity) { this.noGravity = noGravity; }

    // Size
    public EntityDimensions getDimensions(Pose pose) { return type.getDimensions(); }
    public void refreshDimensions() { dimensions = getDimensions(Pose.STANDING); bb = makeBoundingBox(); }
    protected AABB makeBoundingBox() { return dimensions.makeBoundingBox(x, y, z); }
    public AABB getBoundingBox() { return bb; }
    public void setBoundingBox(AABB bb) { this.bb = bb; }
    public float getBbWidth() { return dimensions.width(); }
    public float getBbHeight() { return dimensions.height(); }
    public AABB getBoundingBoxForCulling() { return bb; }

    public double distanceToSqr(double px, double py, double pz) { double a = x - px, b = y - py, c = z - pz; return a * a + b * b + c * c; }
    public double distanceToSqr(Vec3 v) { return distanceToSqr(v.x, v.y, v.z); }
    public double distanceToSqr(Entity e) { return distanceToSqr(e.position()); }
    public float distanceTo(Entity e) { return (float) Math.sqrt(distanceToSqr(e)); }

    public HitResult pick(double range, float partial, boolean fluids) {
        Vec3 eye = getEyePosition(partial);
        Vec3 end = eye.add(getViewVector(partial).scale(range));
        return level.clip(new ClipContext(eye, end, ClipContext.Block.OUTLINE, fluids ? ClipContext.Fluid.ANY : ClipContext.Fluid.NONE, this));
    }

    // Tags and data
    public Set<String> getTags() { return tags; }
    public boolean addTag(String tag) { return tags.size() < 1024 && tags.add(tag); }
    public boolean removeTag(String tag) { return tags.remove(tag); }
    public CompoundTag getPersistentData() { if (persistentData == null) persistentData = new CompoundTag(); return persistentData; }

    @SuppressWarnings("unchecked")
    public <T> T getData(AttachmentType<T> type) {
        return (T) attachments.computeIfAbsent(type, t -> type.defaultValue());
    }
    public <T> T getData(Supplier<AttachmentType<T>> type) { return getData(type.get()); }
    @SuppressWarnings("unchecked")
    public <T> T setData(AttachmentType<T> type, T value) { return (T) attachments.put(type, value); }
    public <T> T setData(Supplier<AttachmentType<T>> type, T value) { return setData(type.get(), value); }
    public boolean hasData(AttachmentType<?> type) { return attachments.containsKey(type); }
    public <T> boolean hasData(Supplier<AttachmentType<T>> type) { return hasData(type.get()); }
    @SuppressWarnings("unchecked")
    public <T> T removeData(AttachmentType<T> type) { return (T) attachments.remove(type); }
    public <T> T removeData(Supplier<AttachmentType<T>> type) { return removeData(type.get()); }
    @SuppressWarnings("unchecked")
    public <T> T getExistingDataOrNull(AttachmentType<T> type) { return (T) attachments.get(type); }
    public <T> T getExistingDataOrNull(Supplier<AttachmentType<T>> type) { return getExistingDataOrNull(type.get()); }
    public <T> Optional<T> getExistingData(AttachmentType<T> type) { return Optional.ofNullable(getExistingDataOrNull(type)); }
    public <T> Optional<T> getExistingData(Supplier<AttachmentType<T>> type) { return getExistingData(type.get()); }

    // Riding
    public List<Entity> getPassengers() { return List.copyOf(passengers); }
    public Entity getFirstPassenger() { return passengers.isEmpty() ? null : passengers.getFirst(); }
    public LivingEntity getControllingPassenger() { return null; }
    public boolean hasPassenger(Entity e) { return passengers.contains(e); }
    public boolean hasPassenger(Predicate<Entity> test) { return passengers.stream().anyMatch(test); }
    public boolean isVehicle() { return !passengers.isEmpty(); }
    public boolean isPassenger() { return vehicle != null; }
    public Entity getVehicle() { return vehicle; }
    public Entity getRootVehicle() { Entity e = this; while (e.vehicle != null) e = e.vehicle; return e; }
    public boolean startRiding(Entity vehicle) { return startRiding(vehicle, false); }
    public boolean startRiding(Entity vehicle, boolean force) {
        // Only a vehicle that rides this entity directly is refused here, and force is unused;
        // Minecraft refuses any loop up the vehicle's whole chain and, unless forced, checks
        // canRide and canAddPassenger.
        if (vehicle == this || vehicle.vehicle == this) return false;
        if (isPassenger()) stopRiding();
        this.vehicle = vehicle;
        vehicle.addPassenger(this);
        vehicle.positionRider(this);
        return true;
    }
    public void stopRiding() {
        if (vehicle == null) return;
        Entity old = vehicle;
        vehicle = null;
        old.removePassenger(this);
    }
    public void ejectPassengers() { for (Entity e : getPassengers()) e.stopRiding(); }
    protected void addPassenger(Entity e) { passengers.add(e); }
    protected void removePassenger(Entity e) { passengers.remove(e); }
    /**
     * Riders sit on top of the box here; Minecraft places them at the vehicle's passenger
     * attachment point, which varies by entity type.
     */
    public void positionRider(Entity rider) { rider.setPos(x, y + getBbHeight(), z); }

    // Removal
    public void discard() { remove(RemovalReason.DISCARDED); }
    public void remove(RemovalReason reason) { setRemoved(reason); }
    public void setRemoved(RemovalReason reason) {
        if (removalReason != null) return;
        removalReason = reason;
        ejectPassengers();
        // The vehicle is left on every removal here; Minecraft leaves it only for reasons that
        // destroy the entity, so a rider unloaded with its chunk stays mounted.
        stopRiding();
        levelCallback.onRemove(reason);
    }
    public boolean isRemoved() { return removalReason != null; }
    public boolean isAlive() { return !isRemoved(); }

    // Names
    @Override public Component getCustomName() { return customName; }
    public void setCustomName(Component name) { this.customName = name; }
    @Override public boolean hasCustomName() { return customName != null; }
    @Override public Component getName() { return customName != null ? customName : type.getDescription(); }
    @Override public Component getDisplayName() { return getName(); }
    public void sendSystemMessage(Component message) {}
    public String getScoreboardName() { return getStringUUID(); }

    // Flags
    public boolean isInvisible() { return invisible; }
    public void setInvisible(boolean invisible) { this.invisible = invisible; }
    public void setGlowingTag(boolean glowing) { this.glowing = glowing; }
    public boolean hasGlowingTag() { return glowing; }
    public boolean isSilent() { return silent; }
    public void setSilent(boolean silent) { this.silent = silent; }
    public boolean isSwimming() { return swimming; }
    public void setSwimming(boolean swimming) { this.swimming = swimming; }
    /** Keeps swimming only while sprinting in water and riding nothing. */
    public void updateSwimming() { setSwimming(isSprinting() && isInWater() && !isPassenger()); }
    public boolean isSprinting() { return sprinting; }
    public void setSprinting(boolean sprinting) { this.sprinting = sprinting; }
    public boolean isShiftKeyDown() { return shiftKeyDown; }
    public void setShiftKeyDown(boolean down) { this.shiftKeyDown = down; }
    public boolean isInvulnerable() { return invulnerable; }
    /**
     * Invulnerable blocks every source here; Minecraft lets through sources tagged to bypass
     * invulnerability and creative players, and also blocks fire for fire-immune types and falls
     * for fall-immune ones.
     */
    public boolean isInvulnerableTo(DamageSource source) { return isRemoved() || invulnerable; }
    public void setInvulnerable(boolean invulnerable) { this.invulnerable = invulnerable; }
    public boolean isSpectator() { return false; }
    /**
     * This is always false here, even after updateFluidHeightAndDoFluidPushing finds water, so
     * unless a subclass overrides it, updateSwimming never turns swimming on; Minecraft returns
     * the water contact its tick records.
     */
    public boolean isInWater() { return false; }
    public boolean isInLava() { return false; }
    /** How deep the entity stood in this fluid at the last update; 0 when not in it. */
    public double getFluidHeight(TagKey<Fluid> fluid) {
        FluidType type = fluidType(fluid);
        return type == null ? 0 : forgeFluidTypeHeight.getDouble(type);
    }
    /**
     * Records how deep the entity stands in the tagged fluid (from its feet to the highest fluid
     * surface over its box) and says whether it is in it; there are no currents here to push with.
     */
    public boolean updateFluidHeightAndDoFluidPushing(TagKey<Fluid> fluid, double scale) {
        AABB box = bb.deflate(0.001);
        double height = 0;
        for (BlockPos pos : BlockPos.betweenClosed((int) Math.floor(box.minX), (int) Math.floor(box.minY), (int) Math.floor(box.minZ),
                (int) Math.ceil(box.maxX) - 1, (int) Math.ceil(box.maxY) - 1, (int) Math.ceil(box.maxZ) - 1)) {
            FluidState state = level.getFluidState(pos);
            if (!state.is(fluid)) continue;
            double top = pos.getY() + state.getHeight(level, pos);
            if (top >= box.minY) height = Math.max(height, top - box.minY);
        }
        FluidType type = fluidType(fluid);
        if (type != null) {
            if (height > 0) forgeFluidTypeHeight.put(type, height);
            else forgeFluidTypeHeight.removeDouble(type);
        }
        return height > 0;
    }
    /** The NeoForge fluid type of a vanilla fluid tag; only water has one among the stand-ins. */
    private static FluidType fluidType(TagKey<Fluid> fluid) { return fluid == FluidTags.WATER ? NeoForgeMod.WATER_TYPE.value() : null; }
    public int getAirSupply() { return airSupply; }
    public void setAirSupply(int air) { this.airSupply = air; }
    public int getMaxAirSupply() { return 300; }

    // Combat and physics
    public DamageSources damageSources() { return level.damageSources(); }
    public boolean hurt(DamageSource source, float amount) { return false; }
    public boolean isPickable() { return false; }
    public boolean isPushable() { return false; }
    public boolean isAttackable() { return true; }
    public boolean canBeHitByProjectile() { return isAlive() && isPickable(); }
    public boolean ignoreExplosion(Explosion explosion) { return false; }
    public SoundSource getSoundSource() { return SoundSource.NEUTRAL; }
    public void playSound(SoundEvent sound, float volume, float pitch) {
        if (!isSilent()) level.playSound(null, x, y, z, sound, getSoundSource(), volume, pitch);
    }

    // Tracking and rendering
    public boolean broadcastToPlayer(ServerPlayer player) { return true; }
    public boolean shouldRender(double cx, double cy, double cz) { return shouldRenderAtSqrDistance(distanceToSqr(cx, cy, cz)); }
    public boolean shouldRenderAtSqrDistance(double distance) {
        double size = bb.getXsize() + bb.getYsize() + bb.getZsize();
        // No view-scale factor is applied here; Minecraft multiplies by the client's entity
        // distance scale. At scale 1, a 0.6 by 1.8 by 0.6 box averages a side of 1, so it renders
        // within 64 blocks.
        double d = (Double.isNaN(size) ? 1 : size / 3) * 64;
        return distance < d * d;
    }

    public ItemEntity spawnAtLocation(ItemStack stack, float yOffset) {
        if (stack.isEmpty() || level.isClientSide) return null;
        // No pickup delay is set here; Minecraft gives a dropped item its default delay of 10
        // ticks.
        ItemEntity item = new ItemEntity(level, x, y + yOffset, z, stack);
        level.addFreshEntity(item);
        return item;
    }

    // Saving
    public boolean shouldBeSaved() { return removalReason == null || !removalReason.shouldDestroy(); }

    public CompoundTag saveWithoutId(CompoundTag tag) {
        tag.put("Pos", doubles(x, y, z));
        tag.put("Motion", doubles(deltaMovement.x, deltaMovement.y, deltaMovement.z));
        ListTag rot = new ListTag();
        rot.add(FloatTag.valueOf(yRot));
        rot.add(FloatTag.valueOf(xRot));
        tag.put("Rotation", rot);
        tag.putUUID("UUID", uuid);
        tag.putBoolean("OnGround", onGround);
        tag.putFloat("FallDistance", fallDistance);
        tag.putInt("Air", airSupply);
        // Only the plain text is written here, and it is read back as a literal; Minecraft stores
        // the component as JSON, so styles and translations survive a reload.
        if (customName != null) tag.putString("CustomName", customName.getString());
        if (invisible) tag.putBoolean("Invisible", true);
        if (silent) tag.putBoolean("Silent", true);
        if (noGravity) tag.putBoolean("NoGravity", true);
        if (glowing) tag.putBoolean("Glowing", true);
        if (invulnerable) tag.putBoolean("Invulnerable", true);
        if (!tags.isEmpty()) {
            ListTag list = new ListTag();
            for (String t : tags) list.add(StringTag.valueOf(t));
            tag.put("Tags", list);
        }
        if (persistentData != null) tag.put("NeoForgeData", persistentData.copy());
        // Riders and attachments are not written here; Minecraft saves riders under Passengers so
        // a loaded vehicle brings them back, and NeoForge writes serializable attachments under
        // neoforge:attachments.
        addAdditionalSaveData(tag);
        return tag;
    }

    public boolean save(CompoundTag tag) {
        if (isPassenger() || !shouldBeSaved() || !type.canSerialize()) return false;
        tag.putString("id", EntityType.getKey(type).toString());
        saveWithoutId(tag);
        return true;
    }

    public void load(CompoundTag tag) {
        if (tag.contains("Pos", Tag.TAG_LIST)) {
            ListTag pos = tag.getList("Pos", Tag.TAG_DOUBLE);
            setPos(pos.getDouble(0), pos.getDouble(1), pos.getDouble(2));
        }
        if (tag.contains("Motion", Tag.TAG_LIST)) {
            ListTag m = tag.getList("Motion", Tag.TAG_DOUBLE);
            // Motion is kept as stored here; Minecraft zeroes any component larger than 10 in
            // size, so a stored 12 becomes 0.
            setDeltaMovement(m.getDouble(0), m.getDouble(1), m.getDouble(2));
        }
        if (tag.contains("Rotation", Tag.TAG_LIST)) {
            ListTag r = tag.getList("Rotation", Tag.TAG_FLOAT);
            setYRot(r.getFloat(0));
            setXRot(r.getFloat(1));
        }
        setOldPosAndRot();
        if (tag.hasUUID("UUID")) uuid = tag.getUUID("UUID");
        onGround = tag.getBoolean("OnGround");
        fallDistance = tag.getFloat("FallDistance");
        if (tag.contains("Air")) airSupply = tag.getInt("Air");
        customName = tag.contains("CustomName") ? Component.literal(tag.getString("CustomName")) : null;
        invisible = tag.getBoolean("Invisible");
        silent = tag.getBoolean("Silent");
        noGravity = tag.getBoolean("NoGravity");
        glowing = tag.getBoolean("Glowing");
        invulnerable = tag.getBoolean("Invulnerable");
        if (tag.contains("Tags", Tag.TAG_LIST)) {
            tags.clear();
            ListTag list = tag.getList("Tags", Tag.TAG_STRING);
            for (int i = 0; i < list.size(); i++) tags.add(list.getString(i));
        }
        if (tag.contains("NeoForgeData", Tag.TAG_COMPOUND)) persistentData = tag.getCompound("NeoForgeData");
        readAdditionalSaveData(tag);
    }

    private static ListTag doubles(double... values) {
        ListTag list = new ListTag();
        for (double v : values) list.add(DoubleTag.valueOf(v));
        return list;
    }

    @Override public String toString() { return getClass().getSimpleName() + "[" + id + " " + position() + "]"; }
}
