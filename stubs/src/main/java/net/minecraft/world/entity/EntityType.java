/** Stand-in for Minecraft's EntityType: the factory, size and id of one kind of entity; vanilla kinds register themselves. */
package net.minecraft.world.entity;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.entity.EntityTypeTest;

public class EntityType<T extends Entity> implements EntityTypeTest<Entity, T> {
    public static final EntityType<Display.ItemDisplay> ITEM_DISPLAY = vanilla("item_display", Builder.of(Display.ItemDisplay::new, MobCategory.MISC).sized(0, 0));
    public static final EntityType<Display.TextDisplay> TEXT_DISPLAY = vanilla("text_display", Builder.of(Display.TextDisplay::new, MobCategory.MISC).sized(0, 0));
    /**
     * Minecraft tracks items at range 6 and updates them every 20 ticks; here they keep the
     * builder's 5 and 3.
     */
    public static final EntityType<ItemEntity> ITEM = vanilla("item", Builder.<ItemEntity>of(ItemEntity::new, MobCategory.MISC).sized(0.25f, 0.25f));
    public static final EntityType<LightningBolt> LIGHTNING_BOLT = vanilla("lightning_bolt", Builder.of(LightningBolt::new, MobCategory.MISC).sized(0, 0).noSave());
    /**
     * Minecraft's player also sets eye height 1.62, tracking range 32 and interval 2; here it
     * keeps 1.8 × 0.85 = 1.53, 5 and 3.
     */
    public static final EntityType<Player> PLAYER = vanilla("player", Builder.<Player>createNothing(MobCategory.MISC).sized(0.6f, 1.8f).noSave().noSummon());

    public interface EntityFactory<T extends Entity> {
        T create(EntityType<T> type, Level level);
    }

    private final EntityFactory<T> factory;
    private final MobCategory category;
    private final EntityDimensions dimensions;
    private final boolean serialize, summon, fireImmune;
    private final int trackingRange, updateInterval;

    private EntityType(Builder<T> b) {
        factory = b.factory; category = b.category; dimensions = b.dimensions; serialize = b.serialize; summon = b.summon;
        fireImmune = b.fireImmune; trackingRange = b.trackingRange; updateInterval = b.updateInterval;
    }

    private static <T extends Entity> EntityType<T> vanilla(String id, Builder<T> builder) {
        return Registry.register(BuiltInRegistries.ENTITY_TYPE, ResourceLocation.withDefaultNamespace(id), builder.build(id));
    }

    public static ResourceLocation getKey(EntityType<?> type) { return BuiltInRegistries.ENTITY_TYPE.getKey(type); }

    /**
     * Unlike Minecraft, no feature-flag check is made before the factory runs.
     */
    public T create(Level level) { return factory == null ? null : factory.create(this, level); }
    @SuppressWarnings("unchecked")
    @Override public T tryCast(Entity entity) { return entity.getType() == this ? (T) entity : null; }
    @Override public Class<? extends Entity> getBaseClass() { return Entity.class; }
    public EntityDimensions getDimensions() { return dimensions; }
    public float getWidth() { return dimensions.width(); }
    public float getHeight() { return dimensions.height(); }
    public boolean canSerialize() { return serialize; }
    public boolean fireImmune() { return fireImmune; }
    public int clientTrackingRange() { return trackingRange; }
    public int updateInterval() { return updateInterval; }
    public String getDescriptionId() {
        ResourceLocation id = getKey(this);
        return id == null ? "entity.unregistered" : "entity." + id.getNamespace() + "." + id.getPath();
    }
    public Component getDescription() { return Component.translatable(getDescriptionId()); }
    @Override public String toString() { return getDescriptionId(); }

    public static class Builder<T extends Entity> {
        private final EntityFactory<T> factory;
        private final MobCategory category;
        private EntityDimensions dimensions = EntityDimensions.scalable(0.6f, 1.8f);
        private boolean serialize = true, summon = true, fireImmune;
        private int trackingRange = 5, updateInterval = 3;

        private Builder(EntityFactory<T> factory, MobCategory category) { this.factory = factory; this.category = category; }

        public static <T extends Entity> Builder<T> of(EntityFactory<T> factory, MobCategory category) { return new Builder<>(factory, category); }
        public static <T extends Entity> Builder<T> createNothing(MobCategory category) { return new Builder<>(null, category); }

        public Builder<T> sized(float width, float height) { dimensions = EntityDimensions.scalable(width, height); return this; }
        public Builder<T> noSave() { serialize = false; return this; }
        public Builder<T> noSummon() { summon = false; return this; }
        public Builder<T> fireImmune() { fireImmune = true; return this; }
        public Builder<T> clientTrackingRange(int range) { trackingRange = range; return this; }
        public Builder<T> updateInterval(int interval) { updateInterval = interval; return this; }
        /**
         * The id is ignored here; Minecraft's builder uses it to fetch the data-fixer type of
         * entities that save.
         */
        public EntityType<T> build(String id) { return new EntityType<>(this); }
    }
}
