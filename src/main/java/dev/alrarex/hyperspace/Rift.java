package dev.alrarex.hyperspace;

import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.level.Explosion;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

/**
 * A transient in-world rift. No collision, no save data; its state lives
 * in synced entity data only.
 *
 * <p>Two modes, one class: a rift is either a {@link #distortion}
 * anchor (no portal) or a {@link #portal} (full opening sequence).
 */
public class Rift extends Entity {
    /**
     * Must be declared before TYPE: static fields initialize in order, and the register helper
     * reads ENTITIES while TYPE is being built.
     */
    private static final DeferredRegister<EntityType<?>> ENTITIES =
            DeferredRegister.create(Registries.ENTITY_TYPE, "hyperspace_wormholes");
    public static final DeferredHolder<EntityType<?>, EntityType<Rift>> TYPE =
            register("rift", EntityType.Builder.of(Rift::new, MobCategory.MISC)
                    .sized(0.5F, 0.5F).fireImmune().noSave().noSummon()
                    .clientTrackingRange(10).updateInterval(20));

    /** Height above the base point at which a rift is placed. */
    public static final double HEIGHT = 1.5;

    /** Ignition → core fully bright. */
    public static final int APPEAR = 67;
    /** Fade-out length of a closed non-portal rift. */
    public static final int FADE = 100;
    /** Ignition → fully open. */
    public static final int OPENING = APPEAR - APPEAR / 10;
    /** Ignition → gate opens. */
    public static final int GATE = APPEAR - 22;
    /** Closing length of a portal after ends(). */
    public static final int CLOSING = 20;
    /** How long the stir wake lingers after an entity pass. */
    public static final int STIR = 200;
    /** Lock transition length. */
    public static final int LOCK_TIME = 20;

    private static final EntityDataAccessor<Boolean> PORTAL =
            SynchedEntityData.defineId(Rift.class, EntityDataSerializers.BOOLEAN);
    private static final EntityDataAccessor<Long> SINCE =
            SynchedEntityData.defineId(Rift.class, EntityDataSerializers.LONG);
    private static final EntityDataAccessor<Long> ENDS =
            SynchedEntityData.defineId(Rift.class, EntityDataSerializers.LONG);
    private static final EntityDataAccessor<Long> STIRRED =
            SynchedEntityData.defineId(Rift.class, EntityDataSerializers.LONG);
    private static final EntityDataAccessor<Boolean> UNSTABLE =
            SynchedEntityData.defineId(Rift.class, EntityDataSerializers.BOOLEAN);
    private static final EntityDataAccessor<Boolean> LOCKED =
            SynchedEntityData.defineId(Rift.class, EntityDataSerializers.BOOLEAN);
    private static final EntityDataAccessor<Long> LOCKED_AT =
            SynchedEntityData.defineId(Rift.class, EntityDataSerializers.LONG);
    // Label shown with the rift; empty for portals.
    private static final EntityDataAccessor<Component> LABEL =
            SynchedEntityData.defineId(Rift.class, EntityDataSerializers.COMPONENT);

    // render-side label fade state
    float labelFade;
    double labelAt;

    public Rift(EntityType<? extends Rift> type, Level level) {
        super(type, level);
        noPhysics = true;
        setNoGravity(true);
    }

    /** Bus hook. */
    public static void register(IEventBus bus) {
        ENTITIES.register(bus);
    }

    private static DeferredHolder<EntityType<?>, EntityType<Rift>> register(
            String id, EntityType.Builder<Rift> type) {
        // The supplier defers building the type until the registry fires, so the type is only
        // built once the bus has been hooked.
        return ENTITIES.register(id, () -> type.build(id));
    }

    /** A distortion anchor without a portal. */
    public static Rift distortion(ServerLevel level, Vec3 ring, Vec3 face,
                                  long since, Component label) {
        return spawn(level, ring, face, false, since, false, label);
    }

    /** A portal played from the start; unstable ones start {@link #SPLICE_HEAD_START} ticks in. */
    public static Rift portal(ServerLevel level, Vec3 ring, Vec3 face, boolean unstable) {
        // An unstable portal's clock reads 30 at spawn, so the gate sound at 45 comes 15 ticks
        // later.
        return spawn(level, ring, face, true,
                level.getGameTime() - (unstable ? SPLICE_HEAD_START : 0), unstable, Component.empty());
    }

    /** The same portal, already opened. */
    public static Rift opened(ServerLevel level, Vec3 ring, Vec3 face, boolean unstable) {
        // Backdating by OPENING makes open() true on the first tick; the clock is already past
        // GATE, so the gate sound never plays for it.
        return spawn(level, ring, face, true, level.getGameTime() - OPENING, unstable, Component.empty());
    }

    public static final int SPLICE_HEAD_START = 30;

    private static Rift spawn(ServerLevel level, Vec3 ring, Vec3 face, boolean portal,
                              long since, boolean unstable, Component label) {
        var rift = TYPE.get().create(level);
        rift.setPos(ring.x, ring.y + HEIGHT, ring.z);
        // turn the rift to face along the given normal
        rift.setYRot((float) Math.toDegrees(Math.atan2(-face.x, face.z)));
        // Set before addFreshEntity so the values are already in place when the entity is first
        // tracked.
        rift.entityData.set(PORTAL, portal);
        rift.entityData.set(SINCE, since);
        rift.entityData.set(UNSTABLE, unstable);
        rift.entityData.set(LABEL, label);
        level.addFreshEntity(rift);
        return rift;
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder b) {
        // A value of 0 for ENDS means not closing; end(), open() and tick() all test for that.
        b.define(PORTAL, false);
        b.define(SINCE, 0L);
        b.define(ENDS, 0L);
        b.define(STIRRED, 0L);
        b.define(UNSTABLE, false);
        b.define(LOCKED, false);
        b.define(LOCKED_AT, 0L);
        b.define(LABEL, Component.empty());
    }

    private long shownSince;
    private float shownTime;

    /**
     * High-water mark of the render time: restarts when since() changes,
     * otherwise never goes backwards.
     */
    float steady(float now) {
        // Restarting lets a rift replayed with a new since() run from zero instead of staying
        // pinned at the old high mark.
        if (since() != shownSince) {   // since changed: restart the mark
            shownSince = since();
            shownTime = now;
        }
        shownTime = Math.max(shownTime, now);
        return shownTime;
    }

    public boolean portal() { return entityData.get(PORTAL); }
    public long since() { return entityData.get(SINCE); }
    public long ends() { return entityData.get(ENDS); }
    public long stirred() { return entityData.get(STIRRED); }
    public boolean unstable() { return entityData.get(UNSTABLE); }
    public boolean locked() { return entityData.get(LOCKED); }
    public long lockedAt() { return entityData.get(LOCKED_AT); }
    public Component label() { return entityData.get(LABEL); }

    /** Sets the lock state and records when it changed. */
    public void lock(boolean locked) {
        // Returning early keeps LOCKED_AT at the first change, so repeated calls do not restart
        // the lock transition.
        if (locked == locked()) return;
        entityData.set(LOCKED, locked);
        entityData.set(LOCKED_AT, level().getGameTime());
    }

    /** A portal that has fully opened and is not closing. */
    public boolean open() {
        return portal() && ends() == 0
                && level().getGameTime() - since() >= OPENING;
    }

    /** Starts closing; portals play the deactivate sound. */
    public void end() {
        // Only the first call counts; later calls keep the original close time and play no second
        // sound.
        if (ends() != 0) return;
        entityData.set(ENDS, level().getGameTime());
        if (portal()) level().playSound(null, getX(), getY(), getZ(),
                SoundEvents.BEACON_DEACTIVATE, SoundSource.BLOCKS, 0.8F, 1.6F);
    }

    // ---- stir: entities passing through leave a wake (pure fx) ----

    /** Server: marks the rift as just stirred. */
    public void stir() {
        // Stores the tick of the latest pass; each pass overwrites the earlier one.
        entityData.set(STIRRED, level().getGameTime());
    }

    @Override
    public void tick() {
        super.tick();
        if (level().isClientSide) return;
        long now = level().getGameTime();

        // Equality fires on exactly one tick, so the sounds play at most once per since() value.
        if (portal() && ends() == 0 && now - since() == GATE) {
            // the gate opens: beacon activation under a chime
            level().playSound(null, getX(), getY(), getZ(),
                    SoundEvents.BEACON_ACTIVATE, SoundSource.BLOCKS, 1f, 1.5f);
            level().playSound(null, getX(), getY(), getZ(),
                    SoundEvents.AMETHYST_BLOCK_CHIME, SoundSource.BLOCKS, 1.5f, 0.7f);
        }

        // reap after every phase has played out
        if (ends() != 0 && now - ends() > (portal() ? CLOSING : FADE) + 2) {
            // The discard lands on the first tick where elapsed exceeds the phase plus 2: 23 ticks
            // after end() for a portal and 103 for a distortion.
            discard();
        }
    }

    @Override
    public boolean shouldRenderAtSqrDistance(double d) {
        // The render limit is 192 blocks, compared as a squared distance: 192 * 192 = 36864.
        return d < 192 * 192;
    }

    @Override public boolean hurt(DamageSource s, float a) { return false; }
    @Override public boolean isPickable() { return false; }
    @Override public boolean isPushable() { return false; }
    @Override public boolean isAttackable() { return false; }
    @Override public boolean canBeHitByProjectile() { return false; }
    @Override public boolean ignoreExplosion(Explosion e) { return true; }

    /**
     * Both methods are empty because the type is noSave; all state lives in synced data and is not
     * written to disk.
     */
    @Override protected void readAdditionalSaveData(CompoundTag t) {}
    @Override protected void addAdditionalSaveData(CompoundTag t) {}
}
