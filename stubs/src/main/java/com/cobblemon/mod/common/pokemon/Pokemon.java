/** Stand-in for Cobblemon's Pokemon: one Pokémon's species, form, level, stats, ability, moves, aspects and data. */
package com.cobblemon.mod.common.pokemon;

import com.cobblemon.mod.common.CobblemonEntities;
import com.cobblemon.mod.common.api.abilities.Ability;
import com.cobblemon.mod.common.api.events.CobblemonEvents;
import com.cobblemon.mod.common.api.events.pokemon.ExperienceGainedEvent;
import com.cobblemon.mod.common.api.events.pokemon.LevelUpEvent;
import com.cobblemon.mod.common.api.moves.MoveSet;
import com.cobblemon.mod.common.api.moves.Moves;
import com.cobblemon.mod.common.api.pokemon.PokemonSpecies;
import com.cobblemon.mod.common.api.pokemon.experience.ExperienceGroup;
import com.cobblemon.mod.common.api.pokemon.stats.Stat;
import com.cobblemon.mod.common.api.pokemon.stats.Stats;
import com.cobblemon.mod.common.api.riding.RidingProperties;
import com.cobblemon.mod.common.api.riding.RidingStyle;
import com.cobblemon.mod.common.api.riding.behaviour.RidingBehaviourSettings;
import com.cobblemon.mod.common.api.storage.PokemonStore;
import com.cobblemon.mod.common.api.storage.pc.PCStore;
import com.cobblemon.mod.common.api.storage.party.PlayerPartyStore;
import com.cobblemon.mod.common.api.types.ElementalType;
import com.cobblemon.mod.common.entity.pokemon.PokemonEntity;
import com.cobblemon.mod.common.entity.pokemon.effects.IllusionEffect;
import com.cobblemon.mod.common.pokemon.activestate.ActivePokemonState;
import com.cobblemon.mod.common.pokemon.activestate.InactivePokemonState;
import com.cobblemon.mod.common.pokemon.activestate.PokemonState;
import com.cobblemon.mod.common.pokemon.activestate.SentOutState;
import com.cobblemon.mod.common.pokemon.status.PersistentStatusContainer;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import net.minecraft.core.RegistryAccess;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;

public class Pokemon {
    private static final Random RANDOM = new Random();
    /** How each species feature's value turns into an aspect. */
    private static final Map<String, String> FEATURE_ASPECTS = Map.of("prism_fusion", "%s-fusion");

    private UUID uuid = UUID.randomUUID();
    private Species species;
    private int level = 1;
    private int experience;
    private boolean shiny;
    private boolean alpha;
    private MutableComponent nickname;
    private Set<String> forcedAspects = new LinkedHashSet<>();
    private final Map<String, String> features = new LinkedHashMap<>();
    private CompoundTag persistentData = new CompoundTag();
    private Ability ability;
    private MoveSet moveSet = new MoveSet();
    private final Map<Stat, Integer> ivs = new HashMap<>();
    private final Map<Stat, Integer> evs = new HashMap<>();
    private int currentHealth = -1;
    private float scaleModifier = 1f;
    private float intrinsicScale = 1f;
    private ItemStack heldItem = ItemStack.EMPTY;
    private PokemonState state = new InactivePokemonState();
    private PersistentStatusContainer status;
    private PokemonStore store;

    public Pokemon() {
        this.species = PokemonSpecies.getByName("eevee");
        for (Stats stat : Stats.PERMANENT) {
            ivs.put(stat, RANDOM.nextInt(32));
            evs.put(stat, 0);
        }
        this.ability = rollAbility();
    }

    public UUID getUuid() {
        return uuid;
    }

    public Species getSpecies() {
        return species;
    }

    public void setSpecies(Species species) {
        this.species = species;
        this.ability = rollAbility();
        this.currentHealth = -1;
        onChange(null);
    }

    public FormData getForm() {
        return species.getForm(getAspects());
    }

    public void setForm(FormData form) {
        for (FormData other : species.getForms()) forcedAspects.removeAll(other.getAspects());
        forcedAspects.addAll(form.getAspects());
        updateAspects();
    }

    public FormData getExposedForm() {
        return getForm();
    }

    public Iterable<ElementalType> getTypes() {
        return getForm().getTypes();
    }

    public ElementalType getPrimaryType() {
        return getForm().getPrimaryType();
    }

    /**
     * This stub builds the riding styles from the walk and fly flags and a Water type, each at 1f.
     * Cobblemon reads riding settings from species and form data.
     */
    public RidingProperties getRiding() {
        Map<RidingStyle, RidingBehaviourSettings> behaviours = new EnumMap<>(RidingStyle.class);
        var moving = species.getBehaviour().getMoving();
        if (moving.getWalk().getCanWalk()) behaviours.put(RidingStyle.LAND, new RidingBehaviourSettings(RidingStyle.LAND, 1f));
        if (moving.getFly().getCanFly()) behaviours.put(RidingStyle.AIR, new RidingBehaviourSettings(RidingStyle.AIR, 1f));
        for (ElementalType type : getTypes()) if (type.getName().equals("Water")) behaviours.put(RidingStyle.LIQUID, new RidingBehaviourSettings(RidingStyle.LIQUID, 1f));
        return new RidingProperties(behaviours);
    }

    public int getLevel() {
        return level;
    }

    public void setLevel(int level) {
        int old = this.level;
        this.level = Math.max(1, level);
        experience = getExperienceGroup().getExperience(this.level);
        if (old != this.level) healthFollowsMax(old);
        onChange(null);
    }

    public int getExperience() {
        return experience;
    }

    public ExperienceGroup getExperienceGroup() {
        return species.getExperienceGroup();
    }

    /** Sets the total experience and the level it reaches, posting a level-up handlers may change. */
    public void setExperienceAndUpdateLevel(int experience) {
        this.experience = Math.max(0, experience);
        int reached = getExperienceGroup().getLevel(this.experience);
        if (reached > level) {
            LevelUpEvent event = new LevelUpEvent(this, level, reached);
            CobblemonEvents.LEVEL_UP_EVENT.post(event);
            reached = event.getNewLevel();
        }
        if (reached != level) {
            int old = level;
            level = Math.max(1, reached);
            healthFollowsMax(old);
        }
        onChange(null);
    }

    /** Gains experience as battles and candies give it; handlers of the pre-gain event may cancel or change the amount. */
    public void addExperience(int gained) {
        // Unlike Cobblemon's addExperience, this stub posts no post-gain event and teaches no new
        // level-up moves when the level rises.
        ExperienceGainedEvent.Pre event = new ExperienceGainedEvent.Pre(this, gained);
        CobblemonEvents.EXPERIENCE_GAINED_EVENT_PRE.post(event);
        if (!event.isCanceled()) setExperienceAndUpdateLevel(experience + event.getExperience());
    }

    private void healthFollowsMax(int oldLevel) {
        if (currentHealth < 0) return;
        int newLevel = level;
        level = oldLevel;
        int oldMax = getMaxHealth();
        level = newLevel;
        currentHealth = Math.max(0, Math.min(getMaxHealth(), currentHealth + getMaxHealth() - oldMax));
    }

    public boolean getShiny() {
        return shiny;
    }

    public void setShiny(boolean shiny) {
        this.shiny = shiny;
        updateAspects();
    }

    public boolean getAlpha() {
        return alpha;
    }

    public void setAlpha(boolean alpha) {
        this.alpha = alpha;
        onChange(null);
    }

    public MutableComponent getNickname() {
        return nickname;
    }

    public void setNickname(MutableComponent nickname) {
        this.nickname = nickname;
        onChange(null);
    }

    public MutableComponent getDisplayName(boolean showTitle) {
        return nickname != null ? nickname.copy() : species.getTranslatedName();
    }

    public Set<String> getAspects() {
        Set<String> aspects = new LinkedHashSet<>(forcedAspects);
        features.forEach((name, value) -> {
            String template = FEATURE_ASPECTS.get(name);
            if (template != null) aspects.add(template.formatted(value));
            else if (value.equals("true")) aspects.add(name);
            else if (!value.equals("none") && !value.equals("false")) aspects.add(value);
        });
        if (shiny) aspects.add("shiny");
        return aspects;
    }

    public Set<String> getForcedAspects() {
        return forcedAspects;
    }

    public void setForcedAspects(Set<String> forcedAspects) {
        this.forcedAspects = new LinkedHashSet<>(forcedAspects);
        updateAspects();
    }

    /** Sets a species feature (for example prism_fusion=dusk), which decides aspects and so the form. */
    public void setFeature(String name, String value) {
        features.put(name, value);
        updateAspects();
    }

    public void updateAspects() {
        onChange(null);
    }

    public CompoundTag getPersistentData() {
        return persistentData;
    }

    public UUID getOwnerUUID() {
        return store instanceof PlayerPartyStore party ? party.getPlayerUUID() : store instanceof PCStore pc ? pc.getUuid() : null;
    }

    public ServerPlayer getOwnerPlayer() {
        return store instanceof PlayerPartyStore party ? party.getPlayer() : null;
    }

    public boolean isPlayerOwned() {
        return getOwnerUUID() != null;
    }

    public boolean isWild() {
        return store == null;
    }

    public PokemonStore getStore() {
        return store;
    }

    public void setStore(PokemonStore store) {
        this.store = store;
    }

    public Ability getAbility() {
        return ability;
    }

    public void setAbility(Ability ability) {
        this.ability = ability;
    }

    public void updateAbility(Ability ability) {
        setAbility(ability);
        onChange(null);
    }

    /**
     * This stub picks uniformly from the species' abilities. Cobblemon's roll goes through the
     * form's ability pool by priority, so common abilities come before hidden ones.
     */
    public Ability rollAbility() {
        return new Ability(species.getAbilities().get(RANDOM.nextInt(species.getAbilities().size())), false);
    }

    /** As Cobblemon sets up a new Pokémon's moves: the latest four of its species' level-up moves at or below its level. */
    public void initializeMoveset() {
        List<Species.LevelUpMove> known = species.getLevelUpMoves().stream().filter(m -> m.level() <= level).toList();
        moveSet.clear();
        List<Species.LevelUpMove> last = known.subList(Math.max(0, known.size() - 4), known.size());
        for (int i = 0; i < last.size(); i++) moveSet.setMove(i, Moves.getByName(last.get(i).move()).create());
    }

    public MoveSet getMoveSet() {
        return moveSet;
    }

    public int getStat(Stat stat) {
        int base = getForm().getBaseStats().getOrDefault(stat, 50);
        int core = (2 * base + ivs.getOrDefault(stat, 0) + evs.getOrDefault(stat, 0) / 4) * level / 100;
        // This stub applies no nature, and a stat with no base value counts as 50. In Cobblemon
        // the nature scales the non-HP stats up or down.
        return stat == Stats.HP ? core + level + 10 : core + 5;
    }

    public int getMaxHealth() {
        return getStat(Stats.HP);
    }

    public int getCurrentHealth() {
        return currentHealth < 0 ? getMaxHealth() : currentHealth;
    }

    public void setCurrentHealth(int health) {
        this.currentHealth = Math.max(0, Math.min(getMaxHealth(), health));
        onChange(null);
    }

    public boolean isFainted() {
        return getCurrentHealth() <= 0;
    }

    public void heal() {
        currentHealth = getMaxHealth();
        status = null;
        onChange(null);
    }

    public PersistentStatusContainer getStatus() {
        return status;
    }

    public void setStatus(PersistentStatusContainer status) {
        this.status = status;
    }

    public float getScaleModifier() {
        return scaleModifier;
    }

    public void setScaleModifier(float scaleModifier) {
        this.scaleModifier = scaleModifier;
        PokemonEntity entity = getEntity();
        if (entity != null) entity.refreshDimensions();
        onChange(null);
    }

    private void setIntrinsicScale(float intrinsicScale) {
        this.intrinsicScale = intrinsicScale;
    }

    /** The size the Pokémon is shown at: its own scale modifier (the form's base scale comes on top). */
    public float getEffectiveScale() {
        return scaleModifier;
    }

    public float getIntrinsicScale() {
        return intrinsicScale;
    }

    public ItemStack heldItem() {
        return heldItem;
    }

    /**
     * This stub ignores playSound and plays no sound, unlike Cobblemon.
     */
    public ItemStack swapHeldItem(ItemStack stack, boolean decrement, boolean playSound) {
        ItemStack old = heldItem;
        heldItem = decrement ? stack.split(1) : stack;
        onChange(null);
        return old;
    }

    public ItemStack removeHeldItem() {
        return swapHeldItem(ItemStack.EMPTY, false, false);
    }

    public PokemonState getState() {
        return state;
    }

    public void setState(PokemonState state) {
        this.state = state;
    }

    public PokemonEntity getEntity() {
        return state instanceof ActivePokemonState active ? active.getEntity() : null;
    }

    /**
     * This stub ignores illusion, so the entity always shows its own Pokémon. In Cobblemon an
     * illusion can disguise the sent-out entity.
     */
    public PokemonEntity sendOut(ServerLevel level, Vec3 position, IllusionEffect illusion, Function1<? super PokemonEntity, Unit> mutation) {
        PokemonEntity entity = new PokemonEntity(level, this, CobblemonEntities.POKEMON);
        entity.moveTo(position.x, position.y, position.z, entity.getYRot(), entity.getXRot());
        if (mutation != null) mutation.invoke(entity);
        if (!level.addFreshEntity(entity)) {
            state = new InactivePokemonState();
            return null;
        }
        state = new SentOutState(entity);
        return entity;
    }

    /**
     * This stub ignores source and doCry, and the future is already complete when returned. In
     * Cobblemon it completes only after the send-out animation has played.
     */
    public CompletableFuture<PokemonEntity> sendOutWithAnimation(LivingEntity source, ServerLevel level, Vec3 position, UUID battleId,
                                                                 boolean doCry, IllusionEffect illusion, Function1<? super PokemonEntity, Unit> mutation) {
        PokemonEntity entity = sendOut(level, position, illusion, e -> {
            e.setBattleId(battleId);
            return mutation == null ? Unit.INSTANCE : mutation.invoke(e);
        });
        return entity == null ? CompletableFuture.failedFuture(new IllegalStateException("not added")) : CompletableFuture.completedFuture(entity);
    }

    public boolean tryRecallWithAnimation() {
        PokemonEntity entity = getEntity();
        if (entity == null) return false;
        entity.recallWithAnimation();
        return true;
    }

    public void recall() {
        if (state instanceof ActivePokemonState active) active.recall();
        state = new InactivePokemonState();
    }

    /** A copy with its own UUID; nothing of the original's place in the world or in a store comes along. */
    public Pokemon clone(boolean useJSON, RegistryAccess registryAccess) {
        // This stub ignores useJSON and registryAccess and copies fields directly. Cobblemon's
        // clone saves the Pokémon and loads the copy from that saved data.
        Pokemon copy = new Pokemon();
        copy.species = species;
        copy.level = level;
        copy.experience = experience;
        copy.shiny = shiny;
        copy.alpha = alpha;
        copy.nickname = nickname == null ? null : nickname.copy();
        copy.forcedAspects = new LinkedHashSet<>(forcedAspects);
        copy.features.putAll(features);
        copy.persistentData = persistentData.copy();
        copy.ability = ability;
        copy.moveSet = moveSet.copy();
        copy.ivs.putAll(ivs);
        copy.evs.putAll(evs);
        copy.currentHealth = currentHealth;
        copy.scaleModifier = scaleModifier;
        copy.intrinsicScale = intrinsicScale;
        copy.heldItem = heldItem.copy();
        copy.status = status;
        return copy;
    }

    /** Tells whoever keeps this Pokémon that it changed; here it keeps its entity's synced data current. */
    public void onChange(Object packet) {
        PokemonEntity entity = getEntity();
        if (entity != null && entity.getPokemon() == this) entity.getEntityData().set(PokemonEntity.getASPECTS(), new HashSet<>(getAspects()));
    }

    @Override
    public String toString() {
        return species.getName() + " Lv." + level + " " + uuid;
    }
}
