/** Stand-in for Cobblemon's PokemonEntity: the entity of a Pokémon in the world, holding its Pokemon. */
package com.cobblemon.mod.common.entity.pokemon;

import com.bedrockk.molang.runtime.struct.QueryStruct;
import com.cobblemon.mod.common.api.drop.DropTable;
import com.cobblemon.mod.common.api.entity.Despawner;
import com.cobblemon.mod.common.api.events.CobblemonEvents;
import com.cobblemon.mod.common.api.events.riding.SelectDriverEvent;
import com.cobblemon.mod.common.api.entity.EntitySideDelegate;
import com.cobblemon.mod.common.api.riding.RidingStyle;
import com.cobblemon.mod.common.api.riding.behaviour.RidingController;
import com.cobblemon.mod.common.entity.PosableEntity;
import com.cobblemon.mod.common.entity.PoseType;
import com.cobblemon.mod.common.net.messages.client.animation.PlayPosableAnimationPacket;
import com.cobblemon.mod.common.pokemon.FormData;
import com.cobblemon.mod.common.pokemon.Pokemon;
import com.cobblemon.mod.common.pokemon.activestate.SentOutState;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.function.Function;
import net.minecraft.network.chat.Component;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.protocol.game.ClientboundAddEntityPacket;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializer;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityDimensions;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.entity.TamableAnimal;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

public class PokemonEntity extends TamableAnimal implements PosableEntity {
    private static final EntityDataSerializer<Set<String>> STRING_SET = EntityDataSerializer.forValueType(
            ByteBufCodecs.STRING_UTF8.apply(ByteBufCodecs.list()).map(HashSet::new, ArrayList::new));
    private static final EntityDataAccessor<Set<String>> ASPECTS = SynchedEntityData.defineId(PokemonEntity.class, STRING_SET);
    private static final EntityDataAccessor<Boolean> HIDE_LABEL = SynchedEntityData.defineId(PokemonEntity.class, EntityDataSerializers.BOOLEAN);
    private static final EntityDataAccessor<Float> SPAWN_DIRECTION = SynchedEntityData.defineId(PokemonEntity.class, EntityDataSerializers.FLOAT);
    private static final EntityDataAccessor<Boolean> UNBATTLEABLE = SynchedEntityData.defineId(PokemonEntity.class, EntityDataSerializers.BOOLEAN);
    private static final EntityDataAccessor<Integer> BEAM_MODE = SynchedEntityData.defineId(PokemonEntity.class, EntityDataSerializers.INT);

    /** Makes the client-side delegate (a posable state) for a Pokémon entity; the server uses PokemonServerDelegate. */
    public static Function<PokemonEntity, EntitySideDelegate<PokemonEntity>> clientDelegate;

    private Pokemon pokemon;
    private UUID battleId;
    private final List<Object> busyLocks = new ArrayList<>();
    private Despawner<PokemonEntity> despawner;
    private DropTable drops;
    private boolean countsTowardsSpawnCap = true;
    private int phasingTargetId = -1;
    private EntitySideDelegate<PokemonEntity> delegate;
    private QueryStruct struct;
    private final RidingController ridingController = new RidingController(this);

    public PokemonEntity(Level level, Pokemon pokemon, EntityType<? extends PokemonEntity> type) {
        super(type, level);
        setPokemon(pokemon == null ? new Pokemon() : pokemon);
    }

    public static EntityDataAccessor<Set<String>> getASPECTS() {
        return ASPECTS;
    }

    public static EntityDataAccessor<Boolean> getHIDE_LABEL() {
        return HIDE_LABEL;
    }

    public static EntityDataAccessor<Float> getSPAWN_DIRECTION() {
        return SPAWN_DIRECTION;
    }

    public static EntityDataAccessor<Boolean> getUNBATTLEABLE() {
        return UNBATTLEABLE;
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        super.defineSynchedData(builder);
        builder.define(ASPECTS, Set.of());
        builder.define(HIDE_LABEL, false);
        builder.define(SPAWN_DIRECTION, 0f);
        builder.define(UNBATTLEABLE, false);
        builder.define(BEAM_MODE, 0);
    }

    public Pokemon getPokemon() {
        return pokemon;
    }

    /** Cobblemon's spawn packet carries the Pokémon; in this one process the client's copy shows the same one. */
    @Override
    public Object getSpawnData() {
        return pokemon;
    }

    @Override
    public void recreateFromPacket(ClientboundAddEntityPacket packet) {
        super.recreateFromPacket(packet);
        if (packet.getData() instanceof Pokemon shown) setPokemon(shown);
    }

    public void setPokemon(Pokemon pokemon) {
        this.pokemon = pokemon;
        PokemonEntity shown = pokemon.getEntity();
        if (shown == null || shown == this || shown.isRemoved()) pokemon.setState(new SentOutState(this));
        entityData.set(ASPECTS, new HashSet<>(pokemon.getAspects()));
        refreshDimensions();
    }

    @Override
    public void onSyncedDataUpdated(EntityDataAccessor<?> key) {
        super.onSyncedDataUpdated(key);
    }

    @Override
    public UUID getOwnerUUID() {
        return pokemon == null ? super.getOwnerUUID() : pokemon.getOwnerUUID();
    }

    @Override
    public EntityDimensions getDimensions(Pose pose) {
        if (pokemon == null) return super.getDimensions(pose);
        return pokemon.getForm().getHitbox().scale(pokemon.getForm().getBaseScale() * pokemon.getScaleModifier());
    }

    @Override
    public void move(MoverType type, Vec3 by) {
        super.move(type, by);
    }

    /** Applies one tick of movement: the entity moves by its velocity (there is no steering or friction here). */
    public void travel(Vec3 input) {
        move(MoverType.SELF, getDeltaMovement());
    }

    @Override
    public boolean shouldRenderAtSqrDistance(double distance) {
        return super.shouldRenderAtSqrDistance(distance);
    }

    /** Drops the Pokémon's death loot; its drop table holds no items here, so nothing drops. */
    protected void dropAllDeathLoot(ServerLevel level, DamageSource source) {
    }

    @Override
    public Component getName() {
        return hasCustomName() ? getCustomName() : pokemon.getDisplayName(false);
    }

    public Set<String> getAspects() {
        return entityData.get(ASPECTS);
    }

    public FormData getExposedForm() {
        return pokemon.getForm();
    }

    public boolean canBattle(Player player) {
        return !isBattling() && !isBusy() && !entityData.get(UNBATTLEABLE) && !pokemon.isFainted() && isAlive()
                && !player.getUUID().equals(getOwnerUUID());
    }

    /**
     * This plays the cry sound straight from the server, unlike Cobblemon, which sends a cry
     * animation packet so that clients play the cry with the model.
     */
    public void cry() {
        ResourceLocation id = pokemon.getSpecies().getResourceIdentifier();
        level().playSound(null, getX(), getY(), getZ(),
                SoundEvent.createVariableRangeEvent(ResourceLocation.fromNamespaceAndPath(id.getNamespace(), "pokemon." + id.getPath() + ".cry")),
                SoundSource.NEUTRAL, 1f, 1f);
    }

    /**
     * The packet goes to every player in the level in this stub, unlike Cobblemon, which sends it
     * only to players within range of the entity.
     */
    public void playAnimation(String animation, List<String> expressions) {
        PlayPosableAnimationPacket packet = new PlayPosableAnimationPacket(getId(), Set.of(animation), expressions);
        if (level() instanceof ServerLevel server) packet.sendToPlayers(server.players());
    }

    /**
     * This is always the default battle theme in this stub, unlike Cobblemon, which takes the
     * theme from the Pokémon's form.
     */
    public ResourceLocation getBattleTheme() {
        return ResourceLocation.fromNamespaceAndPath("cobblemon", "battle.pvw.default");
    }

    public int getPhasingTargetId() {
        return phasingTargetId;
    }

    public void setPhasingTargetId(int phasingTargetId) {
        this.phasingTargetId = phasingTargetId;
    }

    public UUID getBattleId() {
        return battleId;
    }

    public void setBattleId(UUID battleId) {
        this.battleId = battleId;
    }

    public boolean isBattling() {
        return battleId != null;
    }

    public List<Object> getBusyLocks() {
        return busyLocks;
    }

    public boolean isBusy() {
        return !busyLocks.isEmpty();
    }

    public int getBeamMode() {
        return entityData.get(BEAM_MODE);
    }

    public void setBeamMode(int beamMode) {
        entityData.set(BEAM_MODE, beamMode);
    }

    public Despawner<PokemonEntity> getDespawner() {
        return despawner;
    }

    public void setDespawner(Despawner<PokemonEntity> despawner) {
        this.despawner = despawner;
    }

    public DropTable getDrops() {
        return drops;
    }

    public void setDrops(DropTable drops) {
        this.drops = drops;
    }

    public boolean getCountsTowardsSpawnCap() {
        return countsTowardsSpawnCap;
    }

    public void setCountsTowardsSpawnCap(boolean countsTowardsSpawnCap) {
        this.countsTowardsSpawnCap = countsTowardsSpawnCap;
    }

    /** The passenger that steers: the owner if aboard, unless SELECT_DRIVER handlers suggest someone else. */
    @Override
    public LivingEntity getControllingPassenger() {
        Set<LivingEntity> options = new LinkedHashSet<>();
        for (Entity passenger : getPassengers()) if (passenger instanceof LivingEntity living) options.add(living);
        if (options.isEmpty()) return null;
        SelectDriverEvent event = new SelectDriverEvent(options);
        for (LivingEntity option : options) if (option.getUUID().equals(getOwnerUUID())) event.suggest(option, 1);
        CobblemonEvents.SELECT_DRIVER.post(event);
        return event.getDriver();
    }

    public RidingController getRidingController() {
        return ridingController;
    }

    public boolean isUncatchable() {
        return pokemon.getPersistentData().getBoolean("uncatchable");
    }

    /**
     * The future completes at once, with no recall beam, in this stub, unlike Cobblemon, whose
     * future completes only after the beam animation has played.
     */
    public CompletableFuture<Pokemon> recallWithAnimation() {
        if (pokemon.getEntity() == this) pokemon.recall();
        else if (!isRemoved()) discard();
        return CompletableFuture.completedFuture(pokemon);
    }

    /**
     * The pose is worked out here from water, ground and velocity, unlike Cobblemon, where the
     * pose type is a synced value set by the entity's pose logic.
     */
    @Override
    public PoseType getCurrentPoseType() {
        if (isInWater()) return PoseType.SWIM;
        if (!onGround() && pokemon.getRiding().getBehaviours().containsKey(RidingStyle.AIR)) return PoseType.FLY;
        Vec3 moving = getDeltaMovement();
        return moving.horizontalDistanceSqr() > 1e-4 ? PoseType.WALK : PoseType.STAND;
    }

    @Override
    public EntitySideDelegate<PokemonEntity> getDelegate() {
        if (delegate == null) {
            delegate = level().isClientSide() && clientDelegate != null ? clientDelegate.apply(this) : new PokemonServerDelegate(this);
        }
        return delegate;
    }

    @Override
    public QueryStruct getStruct() {
        if (struct == null) struct = new QueryStruct(new HashMap<>());
        return struct;
    }

    @Override
    public void tick() {
        super.tick();
        getDelegate().tick(this);
        if (getControllingPassenger() instanceof LivingEntity driver) ridingController.tick(driver);
        if (!level().isClientSide() && despawner != null && despawner.shouldDespawn(this)) discard();
    }
}
