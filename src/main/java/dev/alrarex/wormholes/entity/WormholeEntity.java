package dev.alrarex.wormholes.entity;

import com.cobblemon.mod.common.entity.pokemon.PokemonEntity;

import dev.alrarex.wormholes.ride.HomePoint;
import dev.alrarex.wormholes.ride.Mounts;
import dev.alrarex.wormholes.ride.RideLegend;
import dev.alrarex.wormholes.ride.UltraDimensions;
import dev.alrarex.wormholes.ride.UltraWarpRide;
import dev.alrarex.wormholes.ride.WaysHome;
import dev.alrarex.wormholes.ride.WormholeDestinations;
import dev.alrarex.wormholes.ride.WormholeOrder;
import dev.alrarex.wormholes.ride.WormholeType;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;
import org.joml.Vector3f;

/**
 * A stationary swirling gate. Players touching it are carried into the Ultra worlds
 * or to the gate's ordered destination; a home gate instead sends players who step
 * into its mouth back to where they came from.
 */
public class WormholeEntity extends Entity {
  public static final float SIZE = 7.0f;

  public static final float RADIUS = 2.6f;

  public static final float RIM = 4.42f;

  /** Ticks a decorative gate starts closing before its lifetime runs out. */
  public static final int CLOSE_TICKS = 20;

  /** What {@code closingFor} counts to before the gate is removed. */
  private static final int CLOSING_TICKS = CLOSE_TICKS + 14;

  /** {@code closingFor} tick at which the closing sound plays. */
  private static final int BURST_TICKS = 9;

  /** Ticks between closing syncs. */
  private static final int CLOSING_SENT_EVERY = 5;

  /** How near a player has to be for the closing to be played out rather than skipped. */
  private static final double CLOSE_SEEN_FROM = 192.0;

  private static final EntityDataAccessor<Integer> RINGS =
      SynchedEntityData.defineId(WormholeEntity.class, EntityDataSerializers.INT);
  private static final EntityDataAccessor<Integer> TYPE =
      SynchedEntityData.defineId(WormholeEntity.class, EntityDataSerializers.INT);
  private static final EntityDataAccessor<Integer> LIFETIME =
      SynchedEntityData.defineId(WormholeEntity.class, EntityDataSerializers.INT);
  private static final EntityDataAccessor<Boolean> RAINBOW =
      SynchedEntityData.defineId(WormholeEntity.class, EntityDataSerializers.BOOLEAN);
  private static final EntityDataAccessor<Float> SCALE =
      SynchedEntityData.defineId(WormholeEntity.class, EntityDataSerializers.FLOAT);
  /** {@code closingFor + 1} once it starts closing, or 0 while it stands open. */
  private static final EntityDataAccessor<Integer> CLOSING =
      SynchedEntityData.defineId(WormholeEntity.class, EntityDataSerializers.INT);
  /** {@link RideLegend} ordinal of whatever carried the rider in last. */
  private static final EntityDataAccessor<Integer> ENTERED_BY =
      SynchedEntityData.defineId(WormholeEntity.class, EntityDataSerializers.INT);

  /** The mouth's radius at scale 1. */
  private static final double MOUTH_RADIUS = 3.5360000610351565;

  /** How deep the well behind the mouth reaches at scale 1. */
  private static final double WELL_DEPTH = 2.8079998970031737;

  /** How far in front of the mouth's plane an entity may be and still count as in it. */
  private static final double MOUTH_REACH = 0.80;

  /**
   * Non-null makes this a home gate. pullInRiders then takes only the mouth path, and the gate is
   * never saved.
   */
  @Nullable
  private HomePoint returnTo;
  /** Where each rider goes home to, when there is more than one. */
  private final Map<UUID, HomePoint> returns = new HashMap<>();
  /** Where along the axis everyone stood at the last check, to tell a crossing from a graze. */
  private final Map<UUID, Double> lastAlong = new HashMap<>();
  private boolean singleUse;
  private boolean decorative;
  private boolean commanded;
  /** Tick to close on, set after it has carried someone in. */
  private int closesAt;
  /** Ticks since it started closing; -1 while it still stands. */
  private int closingFor = -1;

  @Nullable
  private WormholeOrder order;

  public WormholeEntity(EntityType<? extends WormholeEntity> type, Level level) {
    super(type, level);
    this.noPhysics = true;
    this.noCulling = true;
  }

  @Override
  protected void defineSynchedData(SynchedEntityData.Builder builder) {
    builder.define(RINGS, 0);
    builder.define(TYPE, 0);
    builder.define(LIFETIME, 0);
    builder.define(RAINBOW, false);
    builder.define(SCALE, 1f);
    builder.define(CLOSING, 0);
    builder.define(ENTERED_BY, RideLegend.NONE.ordinal());
  }

  /** Whether it is on its way out. A closing gate takes no more riders. */
  public boolean isClosing() {
    return closingFor >= 0;
  }

  /** Ticks into the closing for the renderer, -1 while it stands. */
  public float closingFor(float partialTick) {
    return closingFor < 0 ? -1f : closingFor + partialTick;
  }

  /** What the last rider came in on, synced from the server. */
  public RideLegend enteredBy() {
    return RideLegend.byId(entityData.get(ENTERED_BY));
  }

  @Override
  public void onSyncedDataUpdated(EntityDataAccessor<?> key) {
    super.onSyncedDataUpdated(key);
    // The server resends the closing tick every few ticks. Take it when this client
    // has not started closing yet or has drifted too far; otherwise keep counting.
    if (CLOSING.equals(key) && this.level().isClientSide) {
      // CLOSING holds closingFor + 1, so a sent 0 becomes -1 and is ignored. Example: the server
      // sends 16, so sent is 15. A client at 12 (3 off) keeps counting, while a client at 8 (7
      // off) jumps to 15.
      int sent = this.entityData.get(CLOSING) - 1;
      if (sent >= 0 && (closingFor < 0 || Math.abs(sent - closingFor) > CLOSING_SENT_EVERY)) {
        closingFor = sent;
      }
    }
  }

  public float getScale() {
    return this.entityData.get(SCALE);
  }

  public void setScale(float scale) {
    this.entityData.set(SCALE, scale);
  }

  public boolean isRainbow() {
    return this.entityData.get(RAINBOW);
  }

  public void setRainbow(boolean rainbow) {
    this.entityData.set(RAINBOW, rainbow);
  }

  public int getLifetime() {
    return this.entityData.get(LIFETIME);
  }

  public void setLifetime(int ticks) {
    // Negative lifetimes become 0, which tick treats as no limit.
    this.entityData.set(LIFETIME, Math.max(0, ticks));
  }

  public int getRings() {
    return this.entityData.get(RINGS);
  }

  public void setRings(int rings) {
    // Rings are kept within 0 to 3.
    this.entityData.set(RINGS, Mth.clamp(rings, 0, 3));
  }

  public WormholeType getWormholeType() {
    return WormholeType.byId(this.entityData.get(TYPE));
  }

  public void setWormholeType(WormholeType type) {
    this.entityData.set(TYPE, type.ordinal());
  }

  /** Closes after carrying someone, instead of taking everyone. */
  public void setSingleUse(boolean singleUse) {
    this.singleUse = singleUse;
  }

  /** Marks the gate as commanded, with an optional order for where it sends riders. */
  public void setCommanded(@Nullable WormholeOrder order) {
    this.commanded = true;
    this.order = order;
  }

  /** Where this gate sends riders. */
  public void setOrder(@Nullable WormholeOrder order) {
    this.order = order;
  }

  /** A decorative gate pulls nobody in and is never written to a save. */
  public void setDecorative(boolean decorative) {
    this.decorative = decorative;
  }

  /**
   * Records where this rider goes home to; the first one given also becomes the
   * gate's own.
   */
  public void addReturn(UUID owner, HomePoint home) {
    // A later call for the same owner replaces that owner's home, but returnTo stays the first
    // home given.
    returns.put(owner, home);
    if (returnTo == null) {
      returnTo = home;
    }
  }

  public boolean isDecorative() {
    return decorative;
  }

  public void setReturnTo(@Nullable HomePoint returnTo) {
    this.returnTo = returnTo;
  }

  @Override
  public boolean shouldBeSaved() {
    // Home, decorative and closing gates are not saved.
    return this.returnTo == null && !this.decorative && !isClosing() && super.shouldBeSaved();
  }

  /** The centre of the gate, 3.5 blocks above its position. */
  public Vec3 center() {
    return position().add(0, 3.5, 0);
  }

  @Override
  public void tick() {
    super.tick();
    // The client only counts the closing and draws particles. All carrying is decided on the
    // server.
    if (this.level().isClientSide) {
      if (isClosing()) {
        closingFor++;
      } else {
        spawnSwirlParticles();
      }
      return;
    }

    if (isClosing()) {
      closingFor++;
      if (closingFor == BURST_TICKS) {
        playClosed();
      }
      // Removed at closingFor 34 (CLOSE_TICKS + 14). The closing sound played at 9.
      if (closingFor >= CLOSING_TICKS) {
        discard();
      } else if (closingFor % CLOSING_SENT_EVERY == 0) {
        // Resend the closing tick so clients keep in step.
        this.entityData.set(CLOSING, closingFor + 1);
      }
      return;
    }

    int lifetime = getLifetime();
    // A decorative gate starts closing CLOSE_TICKS early. Example: with lifetime 200 it starts
    // closing at tick 180; any other gate starts at 200.
    if (lifetime > 0 && this.tickCount >= (this.decorative ? lifetime - CLOSE_TICKS : lifetime)) {
      close();
      return;
    }

    // Once closesAt is set, the gate takes no more riders and only waits to close.
    if (closesAt > 0) {
      if (this.tickCount >= closesAt) {
        close();
      }
      return;
    }

    // Riders are checked on even ticks only.
    if (this.decorative || this.tickCount % 2 != 0) {
      return;
    }
    pullInRiders();
  }

  /**
   * Whether {@code entity} has stepped into the mouth from the front: it was in
   * front of the opening at the last check, is now between {@link #MOUTH_REACH} in
   * front of it and the bottom of the well behind it, and close enough to the axis.
   */
  private boolean inMouth(Entity entity) {
    float yaw = getYRot() * Mth.DEG_TO_RAD;
    float pitch = getXRot() * Mth.DEG_TO_RAD;
    // Facing direction from yaw and pitch.
    Vec3 facing = new Vec3(
        -Mth.sin(yaw) * Mth.cos(pitch),
        -Mth.sin(pitch),
        Mth.cos(yaw) * Mth.cos(pitch));

    Vec3 offset = entity.getBoundingBox().getCenter().subtract(center());
    double along = offset.dot(facing);
    // The position is recorded before any check, so every call updates it. An entity last seen
    // behind the opening (previous < 0) does not count, which keeps entries from the back from
    // registering.
    Double previous = this.lastAlong.put(entity.getUUID(), along);
    // Nothing counts until the entity has been seen in front of the opening.
    if (previous == null || previous < 0) {
      return false;
    }
    // Example at scale 1: along must lie between -2.808 and 0.80.
    if (along > MOUTH_REACH || along < -WELL_DEPTH * getScale()) {
      return false;
    }
    // Distance from the gate's axis. Example at scale 1 with a 0.6-wide player: it must be at most
    // 3.536 + 0.3 = 3.836.
    double across = offset.subtract(facing.scale(along)).length();

    // The mouth scales with the gate; the entity's own half width is added on top.
    return across <= MOUTH_RADIUS * getScale() + entity.getBbWidth() / 2f;
  }

  /**
   * At a home gate, sends players who step into the mouth home. At any other gate,
   * carries players touching it into the Ultra worlds or to the gate's destination.
   */
  private void pullInRiders() {
    AABB box = getBoundingBox();
    List<ServerPlayer> players = this.level()
        .getEntitiesOfClass(ServerPlayer.class, box.inflate(6));
    for (ServerPlayer player : players) {
      Entity vehicle = player.getVehicle();
      if (this.returnTo != null) {
        // inMouth comes last in the condition, so its position record only updates for players
        // past the earlier checks. A home gate takes nobody during its first 60 ticks.
        if (this.tickCount >= 60
            && UltraWarpRide.canUseWayHome(player)
                // A mounted player counts by their mount.
                && inMouth(vehicle != null ? vehicle : player)) {
          // This rider's own home, or the gate's if none was recorded for them.
          var home = this.returns.getOrDefault(player.getUUID(), this.returnTo);
          WaysHome.send(player, home);
          if (closesOnUse()) {
            enteredOn(vehicle);
            close();
            // The break stops any further players being handled this tick.
            break;
          }
        }
        // Home gates never fall through to the carrying path.
        continue;
      }
      boolean touching = player.getBoundingBox().intersects(box)
          || vehicle != null && vehicle.getBoundingBox().intersects(box);
      if (!touching || !UltraWarpRide.canEnter(player, this.commanded)) {
        continue;
      }

      Vec3 from = (vehicle != null ? vehicle : player).position();
      // The return point lies out from the gate on the rider's side.
      Vec3 away = new Vec3(from.x - getX(), 0, from.z - getZ());
      // A rider right on the axis would give a zero vector, so +Z is used instead of normalizing
      // it.
      away = away.lengthSqr() < 1.0E-4 ? new Vec3(0, 0, 1) : away.normalize();
      // Example: a rider 3 east and 4 south of the gate gives away = (0.6, 0, 0.8), so the return
      // point is 5.1 east and 6.8 south, at the rider's height.
      Vec3 returnPos = new Vec3(getX(), from.y, getZ()).add(away.scale(8.5));
      // Minecraft yaw for this direction, so the returning rider faces away from the gate.
      // Example: away (0, 0, 1) gives yaw 0.
      float yaw = (float) (Mth.atan2(away.z, away.x) * Mth.RAD_TO_DEG) - 90f;

      Vec3 c = center();
      this.level().playSound(
          null, c.x, c.y, c.z,
          SoundEvents.BEACON_ACTIVATE, SoundSource.NEUTRAL, 2.0f, 1.6f);
      this.level().playSound(
          null, c.x, c.y, c.z,
          SoundEvents.PORTAL_TRAVEL, SoundSource.NEUTRAL, 0.35f, 1.8f);

      // Runs before both the direct visit and the ride.
      UltraWarpRide.entering(player);

      // An order that is not a ride sends the player straight to its destination.
      if (this.order != null && !this.order.ride()) {
        WormholeDestinations.visit(player, this.order,
            new HomePoint(this.level().dimension(), returnPos, yaw));
        if (this.singleUse || closesOnUse()) {
          enteredOn(vehicle);
          // A direct visit closes the gate at once, while a ride closes it 10 ticks later.
          close();
          break;
        }
        continue;
      }

      UltraWarpRide.enter(player, returnPos, yaw, this.order, this.commanded);

      // Close shortly after carrying someone in.
      if (this.singleUse || closesOnUse()) {
        enteredOn(vehicle);
        this.closesAt = this.tickCount + 10;
        break;
      }
    }
  }

  /** Records what the rider came through on. */
  private void enteredOn(@Nullable Entity vehicle) {
    // Only a ridden PokemonEntity is recorded. A player on foot or on any other vehicle records
    // NONE.
    RideLegend legend = vehicle instanceof PokemonEntity ridden
        ? Mounts.kindOf(ridden.getPokemon())
        : RideLegend.NONE;
    this.entityData.set(ENTERED_BY, legend.ordinal());
  }

  /** Gates outside the Ultra dimensions close once used. */
  private boolean closesOnUse() {
    return !UltraDimensions.isUltra(this.level());
  }

  /**
   * Starts closing it, which lasts {@link #CLOSING_TICKS}. A gate with no player
   * within {@link #CLOSE_SEEN_FROM}, or whose position is not ticking, is removed at
   * once instead.
   */
  public void close() {
    if (isClosing() || isRemoved()) {
      return;
    }
    boolean seen = this.level().hasNearbyAlivePlayer(getX(), getY(), getZ(), CLOSE_SEEN_FROM);
    // With nobody near enough to see it, or where the position is not entity-ticking, the sound
    // plays and the gate is removed without a closing animation.
    if (!seen
        || !(this.level() instanceof ServerLevel server)
        || !server.isPositionEntityTicking(this.blockPosition())) {
      playClosed();
      discard();
      return;
    }
    this.closingFor = 0;
    // Sends 0 + 1, so clients start their closing count at 0 as well.
    this.entityData.set(CLOSING, 1);
  }

  private void playClosed() {
    Vec3 c = center();
    this.level().playSound(null, c.x, c.y, c.z,
        SoundEvents.BEACON_DEACTIVATE, SoundSource.NEUTRAL, 1.5f, 1.4f);
  }

  private void spawnSwirlParticles() {
    RandomSource random = this.level().random;
    Vec3 c = center();

    WormholeType type = getWormholeType();
    Vector3f colour = new Vector3f(type.r, type.g, type.b);
    if (isRainbow()) {
      // A fresh random hue each tick.
      int rgb = Mth.hsvToRgb(random.nextFloat(), 0.75f, 1f);
      colour.set((rgb >> 16 & 255) / 255f, (rgb >> 8 & 255) / 255f, (rgb & 255) / 255f);
    }

    // Particles on a shell around the centre, drawn inward with a slight swirl.
    DustParticleOptions dust = new DustParticleOptions(colour, 1.2f);
    float scale = getScale();
    // Example: 2 rings at scale 1 gives a reach of 5.8, so particles start 5.8 to 7.3 blocks from
    // the centre.
    float reach = (4.6f + getRings() * 0.6f) * scale;
    for (int i = 0; i < 3; i++) {
      // Fewer particles on smaller gates.
      if (random.nextFloat() > scale * scale) {
        continue;
      }
      double theta = random.nextDouble() * Math.PI * 2;
      // acos of a uniform value in [-1, 1] spreads the points evenly over the sphere rather than
      // bunching them at the poles.
      double phi = Math.acos(random.nextDouble() * 2 - 1);
      double r = reach + random.nextDouble() * 1.5 * scale;
      double x = Math.sin(phi) * Math.cos(theta) * r;
      double y = Math.cos(phi) * r;
      double z = Math.sin(phi) * Math.sin(theta) * r;
      double speed = 0.07;
      this.level().addParticle(
          i == 0 ? ParticleTypes.END_ROD : dust,
          c.x + x, c.y + y, c.z + z,
          x * -speed - z * 0.06, y * -speed, z * -speed + x * 0.06);
    }
    // Occasional sparks around the centre.
    if (random.nextInt(6) == 0 && random.nextFloat() <= scale) {
      this.level().addParticle(
          ParticleTypes.ELECTRIC_SPARK,
          c.x + random.triangle(0, 2f * scale),
          c.y + random.triangle(0, 2f * scale),
          c.z + random.triangle(0, 2f * scale),
          0, 0, 0);
    }
  }

  @Override
  public AABB getBoundingBoxForCulling() {
    return getBoundingBox().inflate(3);
  }

  /** Rendered up to 192 blocks away. */
  @Override
  public boolean shouldRenderAtSqrDistance(double distance) {
    // 36864 is 192 squared.
    return distance < 36864.0;
  }

  @Override
  public boolean hurt(DamageSource source, float amount) {
    return false;
  }

  @Override
  public boolean isPickable() {
    return false;
  }

  @Override
  public boolean isPushable() {
    return false;
  }

  @Override
  protected void readAdditionalSaveData(CompoundTag tag) {
    // Missing tags read as 0 or false.
    setRings(tag.getInt("Rings"));
    setWormholeType(WormholeType.byId(tag.getInt("Type")));
    this.singleUse = tag.getBoolean("SingleUse");
    setLifetime(tag.getInt("LifeLeft"));
    // Of the orders, only WAYSTONES is written, so any other order reads back as null.
    if (tag.getBoolean("Waystones")) {
      this.order = WormholeOrder.WAYSTONES;
    }
  }

  @Override
  protected void addAdditionalSaveData(CompoundTag tag) {
    tag.putInt("Rings", getRings());
    tag.putInt("Type", getWormholeType().ordinal());
    if (this.singleUse) {
      tag.putBoolean("SingleUse", true);
    }
    if (this.order == WormholeOrder.WAYSTONES) {
      tag.putBoolean("Waystones", true);
    }
    if (getLifetime() > 0) {
      // tickCount restarts from 0 after a load, so the time left is saved as the new lifetime. The
      // floor of 1 keeps an overdue gate from saving 0, which would mean no limit. Example:
      // lifetime 200 saved at tick 150 stores 50.
      tag.putInt("LifeLeft", Math.max(1, getLifetime() - this.tickCount));
    }
  }
}
