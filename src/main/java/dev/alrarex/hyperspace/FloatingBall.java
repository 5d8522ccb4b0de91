package dev.alrarex.hyperspace;

import com.bedrockk.molang.runtime.struct.QueryStruct;
import com.cobblemon.mod.common.api.entity.EntitySideDelegate;
import com.cobblemon.mod.common.entity.PosableEntity;
import com.cobblemon.mod.common.entity.PoseType;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Optional;
import java.util.UUID;
import java.util.function.Function;
import java.util.function.Predicate;

import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.loot.LootParams;
import net.minecraft.world.level.storage.loot.LootTable;
import net.minecraft.world.level.storage.loot.parameters.LootContextParamSets;
import net.minecraft.world.level.storage.loot.parameters.LootContextParams;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/*
 * An ambient floating ball: no physics and no gravity, immune to damage. pop() turns it into
 * loot; it despawns once its zone is left behind (Zones.leftover).
 */
public class FloatingBall extends Entity implements PosableEntity {

    /**
     * Synced so the client can tell whose ball this is and skip drawing other players' balls.
     */
    private static final EntityDataAccessor<Optional<UUID>> OWNER = SynchedEntityData.defineId(FloatingBall.class,
            EntityDataSerializers.OPTIONAL_UUID);

    /** Supplies the client-side delegate; set on the client. */
    public static Function<FloatingBall, EntitySideDelegate<FloatingBall>> clientDelegate;

    /** Decides whether the client draws the sparkle particles for a ball. */
    public static Predicate<FloatingBall> seen = ball -> true;

    private EntitySideDelegate<FloatingBall> delegate;
    private QueryStruct struct;

    public static final float SIZE = 0.75F;

    /** Loot table rolled when a plain ball pops. */
    public static final ResourceKey<LootTable> LOOT =
            ResourceKey.create(Registries.LOOT_TABLE, Hyperspace.id("gameplay/floating_poke_ball"));

    /** Size factor of golden balls. */
    public static final float GOLDEN_SCALE = 1.5F;

    /** Base money for popping a ball; scaled by the payer's hoopa-star count. */
    public static final long MONEY = 2500L;
    public static final long GOLDEN_MONEY = 10000L;

    /** Loot table for golden balls, and for plain ones on a lucky roll. */
    public static final ResourceKey<LootTable> GOLDEN_LOOT =
            ResourceKey.create(Registries.LOOT_TABLE, Hyperspace.id("gameplay/golden_floating_poke_ball"));

    private long born = -1L; // game time of the first tick; -1 until then

    public FloatingBall(EntityType<? extends FloatingBall> type, Level level) {
        super(type, level);
        this.noPhysics = true;
        this.setNoGravity(true);
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        builder.define(OWNER, Optional.empty());
    }

    public Optional<UUID> owner() {
        return this.entityData.get(OWNER);
    }

    public void setOwner(UUID owner) {
        this.entityData.set(OWNER, Optional.of(owner));
    }

    /** Whether the ball belongs to the entity; a ball without an owner belongs to everyone. */
    public boolean belongsTo(Entity entity) {
        // A ball without an owner belongs to anyone, even a null entity. An owned ball never
        // belongs to null.
        return owner().map(id -> entity != null && id.equals(entity.getUUID())).orElse(true);
    }

    @Override
    public boolean isPickable() {
        return !this.isRemoved();
    }

    @Override
    public boolean isAttackable() {
        return false;
    }

    @Override
    public boolean hurt(DamageSource source, float amount) {
        return false; // immune to damage
    }

    /** The pop: drop the loot, play the effects, remove the ball. */
    public void pop(ServerLevel level) {
        // A removed ball does not pop again, so a second call drops no second load of loot.
        if (this.isRemoved()) return;
        // The loot origin and the effects sit at the ball's middle, half its size above its base
        // position.
        Vec3 center = this.position().add(0.0, this.size() / 2, 0.0);
        LootParams params = new LootParams.Builder(level)
                .withParameter(LootContextParams.ORIGIN, center)
                .withOptionalParameter(LootContextParams.THIS_ENTITY, looter())
                .create(LootContextParamSets.CHEST);
        // A chance to roll golden-table loot even from a plain ball; golden balls always use it.
        var powers = FloatingBalls.powers(level, looter());
        // A golden ball always uses the golden table. nextFloat is in [0, 1), so an itemChance of
        // 0 or less never upgrades a plain ball and 1 or more always does.
        boolean golden = this.golden() || this.random.nextFloat() < powers.itemChance();
        var lootTables = level.getServer().reloadableRegistries();

        LootTable table = lootTables.getLootTable(golden ? GOLDEN_LOOT : LOOT);
        List<ItemStack> loot = new ArrayList<>(table.getRandomItems(params));
        // A bigHaul of 0 or less adds nothing. Each extra roll adds at most one item, and an empty
        // roll adds none.
        for (int r = 0; r < powers.bigHaul(); r++) { // extra rolls, each adding its first item
            List<ItemStack> extra = table.getRandomItems(params);
            if (!extra.isEmpty()) loot.add(extra.get(0));
        }

        for (var item : loot) if (!item.isEmpty()) this.spawnAtLocation(item, this.size() / 2);
        level.playSound(null, center.x, center.y, center.z, SoundEvents.FIREWORK_ROCKET_BLAST,
                SoundSource.NEUTRAL, 1.5F, 1.4F);
        level.sendParticles(ParticleTypes.POOF, center.x, center.y, center.z, 12, 0.4, 0.4, 0.4, 0.05);
        level.sendParticles(new DustParticleOptions(new Vector3f(0.93F, 0.20F, 0.20F), 1.5F),
                center.x, center.y + 0.3, center.z, 16, 0.5, 0.3, 0.5, 0.0);
        level.sendParticles(new DustParticleOptions(new Vector3f(1.0F, 1.0F, 1.0F), 1.5F),
                center.x, center.y - 0.3, center.z, 16, 0.5, 0.3, 0.5, 0.0);
        // The owner passed here is null when the owner is offline or the ball has none; this runs
        // before discard(), while the ball is still in the level.
        FloatingBalls.popped(this, onlineOwner());
        this.discard();
    }

    /** The player the pop is for: the current popper if there is one, else the online owner. */
    private ServerPlayer looter() {
        // Whoever is popping takes priority over the owner, so loot context and powers follow the
        // popper.
        ServerPlayer clicking = FloatingBalls.popper();
        return clicking != null ? clicking : onlineOwner();
    }

    /** The owner as an online player; null when there is none. */
    private ServerPlayer onlineOwner() {
        var server = this.getServer();
        return server == null ? null
                : owner().map(server.getPlayerList()::getPlayer).orElse(null);
    }

    /** Whether this ball is of the golden type. */
    public boolean golden() {
        return this.getType() == FloatingBalls.GOLDEN.get();
    }

    /** Visible size; golden balls are larger. */
    public float size() {
        // Golden balls are 0.75 × 1.5 = 1.125 across.
        return this.golden() ? SIZE * GOLDEN_SCALE : SIZE;
    }

    public long money(ServerPlayer player) {
        long base = golden() ? GOLDEN_MONEY : MONEY;
        // The rounded result scales the base, e.g. 2500 with a factor of 1.2 gives 3000. A null
        // player falls back to the online owner, which may itself be null.
        return Math.round(base * HoopaStarsCount.factor(
                HoopaStars.of(player != null ? player : onlineOwner())));
    }

    @Override
    public PoseType getCurrentPoseType() {
        return PoseType.STAND;
    }

    @Override
    public EntitySideDelegate<FloatingBall> getDelegate() {
        if (this.delegate == null) {
            // Built once and cached. On the server, or while clientDelegate is unset, a do-nothing
            // delegate is used, and setting clientDelegate later does not replace it.
            this.delegate = this.level().isClientSide() && clientDelegate != null
                    ? clientDelegate.apply(this)
                    : new EntitySideDelegate<>() {};
        }
        return this.delegate;
    }

    @Override
    public QueryStruct getStruct() {
        if (this.struct == null) {
            this.struct = new QueryStruct(new HashMap<>());
        }
        return this.struct;
    }

    @Override
    public void tick() {
        super.tick();
        // A tag loaded without "born" reads as 0, which counts as set. A ball saved before its
        // first tick stores -1 and gets stamped again on the next tick.
        if (this.born < 0L) this.born = this.level().getGameTime();
        // The zone check runs on the server only, once every 20 ticks.
        if (!this.level().isClientSide() && this.tickCount % 20 == 0
                && Zones.leftover(this.blockPosition(), this.born)) {
            this.discard(); // its zone was left behind
        }
        // Everything below runs only on the client.
        if (!this.level().isClientSide()) {
            return;
        }
        this.sparkle();
        this.getDelegate().tick(this);
    }

    /** Sparkle particles around the ball: gold tints for golden balls, random hues otherwise. Client only. */
    private void sparkle() {
        // Sparkles on roughly one tick in four, and only when seen allows it.
        if (this.random.nextInt(4) != 0 || !seen.test(this)) return;
        double angle = this.random.nextDouble() * Math.PI * 2;
        // Radius runs from 0.7 to 1.2 times the size, e.g. 0.525 to 0.9 for a plain ball.
        double radius = this.size() * (0.7 + this.random.nextDouble() * 0.5);
        double x = this.getX() + Math.cos(angle) * radius;
        // Height is centred on the ball's middle, within ±0.7 of its size.
        double y = this.getY() + this.size() / 2 + (this.random.nextDouble() - 0.5) * this.size() * 1.4;
        double z = this.getZ() + Math.sin(angle) * radius;
        if (this.random.nextInt(3) == 0) {
            this.level().addParticle(ParticleTypes.END_ROD, x, y, z, 0, 0.01, 0);
        } else {
            // Golden hues stay in 0.10 to 0.16; plain balls take any hue at lower saturation.
            int rgb = this.golden()
                    ? Mth.hsvToRgb(0.10F + this.random.nextFloat() * 0.06F, 0.60F, 1.0F)
                    : Mth.hsvToRgb(this.random.nextFloat(), 0.45F, 1.0F);
            // Unpacks the packed RGB into 0 to 1 channels.
            this.level().addParticle(new DustParticleOptions(new Vector3f(
                    ((rgb >> 16) & 0xFF) / 255F, ((rgb >> 8) & 0xFF) / 255F, (rgb & 0xFF) / 255F), 0.6F),
                    x, y, z, 0, 0, 0);
        }
    }

    @Override
    protected void readAdditionalSaveData(CompoundTag tag) {
        this.born = tag.getLong("born");
        if (tag.hasUUID("owner")) this.setOwner(tag.getUUID("owner"));
    }

    @Override
    protected void addAdditionalSaveData(CompoundTag tag) {
        tag.putLong("born", this.born);
        // The owner is written only when present, and reading restores it only if the key exists.
        this.owner().ifPresent(id -> tag.putUUID("owner", id));
    }
}
