/** Stand-in for Minecraft's ItemStack: an item, a count, a damage value and data components. */
package net.minecraft.world.item;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import net.minecraft.core.Holder;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtOps;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.ItemLike;

public final class ItemStack {
    public static final ItemStack EMPTY = new ItemStack((Item) null, 0);

    private final Item item;
    private int count, damage;
    private final Map<DataComponentType<?>, Object> components = new LinkedHashMap<>();

    public ItemStack(ItemLike item) { this(item, 1); }
    public ItemStack(ItemLike item, int count) { this.item = item == null ? null : item.asItem(); this.count = count; }

    public boolean isEmpty() { return item == null || item == Items.AIR || count <= 0; }
    public Item getItem() { return isEmpty() ? Items.AIR : item; }
    public int getCount() { return isEmpty() ? 0 : count; }
    public void setCount(int count) { this.count = count; }
    public void grow(int n) { setCount(count + n); }
    public void shrink(int n) { grow(-n); }
    public int getMaxStackSize() { return getItem().getDefaultMaxStackSize(); }

    public boolean is(Item other) { return getItem() == other; }
    public boolean is(Holder<Item> holder) { return getItem() == holder.value(); }
    public boolean is(TagKey<Item> tag) { return BuiltInRegistries.ITEM.wrapAsHolder(getItem()).is(tag); }

    public ItemStack split(int n) {
        ItemStack part = copyWithCount(Math.min(n, getCount()));
        shrink(part.getCount());
        return part;
    }
    public ItemStack copy() { return copyWithCount(getCount()); }
    public ItemStack copyWithCount(int n) {
        if (isEmpty()) return EMPTY;
        ItemStack copy = new ItemStack(item, n);
        copy.damage = damage;
        copy.components.putAll(components);
        return copy;
    }

    // Durability
    public int getMaxDamage() { return getItem().getMaxDamage(); }
    /**
     * Only max damage decides here; Minecraft also treats a stack with the unbreakable component
     * as not damageable.
     */
    public boolean isDamageableItem() { return getMaxDamage() > 0; }
    public int getDamageValue() { return damage; }
    /**
     * Only clamped below at zero here; Minecraft also caps the damage at the stack's max damage.
     */
    public void setDamageValue(int damage) { this.damage = Math.max(0, damage); }
    /** Wears the stack by amount (not for creative players); it breaks, shrinking by one, at its max damage. */
    public void hurtAndBreak(int amount, LivingEntity entity, EquipmentSlot slot) {
        // Runs on either side and never looks at enchantments here; Minecraft wears stacks only in
        // a server level and lets enchantments lower the amount.
        if (!isDamageableItem() || entity instanceof Player p && p.getAbilities().instabuild) return;
        setDamageValue(damage + amount);
        if (damage >= getMaxDamage()) { shrink(1); damage = 0; }
    }
    /** Uses up n of the stack, unless a creative player uses it. */
    public void consume(int n, LivingEntity entity) {
        if (entity instanceof Player p && p.getAbilities().instabuild) return;
        shrink(n);
    }

    // Components
    @SuppressWarnings("unchecked")
    public <T> T get(DataComponentType<? extends T> type) { return (T) components.get(type); }
    public <T> T getOrDefault(DataComponentType<? extends T> type, T fallback) { T v = get(type); return v != null ? v : fallback; }
    @SuppressWarnings("unchecked")
    public <T> T set(DataComponentType<? super T> type, T value) { return (T) (value == null ? components.remove(type) : components.put(type, value)); }
    @SuppressWarnings("unchecked")
    public <T> T remove(DataComponentType<? extends T> type) { return (T) components.remove(type); }
    public boolean has(DataComponentType<?> type) { return components.containsKey(type); }

    // Uses the stack on a block: nothing happens for a player who may not build, otherwise the item's own useOn runs.
    public InteractionResult useOn(UseOnContext context) {
        Player player = context.getPlayer();
        // The adventure-mode can_place_on component is not checked here, so a player who may not
        // build always passes.
        if (player != null && !player.getAbilities().mayBuild) return InteractionResult.PASS;
        return getItem().useOn(context);
    }

    public Component getHoverName() {
        Component name = get(DataComponents.CUSTOM_NAME);
        return name != null ? name : getItem().getName(this);
    }

    public static boolean isSameItem(ItemStack a, ItemStack b) { return a.getItem() == b.getItem(); }
    public static boolean isSameItemSameComponents(ItemStack a, ItemStack b) {
        return isSameItem(a, b) && a.damage == b.damage && a.components.equals(b.components);
    }
    public static boolean matches(ItemStack a, ItemStack b) { return a.getCount() == b.getCount() && isSameItemSameComponents(a, b); }

    // Saving: {id, count, components} with each component written by its codec.
    public Tag save(HolderLookup.Provider registries) {
        if (isEmpty()) throw new IllegalStateException("Cannot encode empty ItemStack");
        CompoundTag tag = new CompoundTag();
        tag.putString("id", BuiltInRegistries.ITEM.getKey(item).toString());
        tag.putInt("count", count);
        CompoundTag parts = new CompoundTag();
        if (damage > 0) parts.putInt("minecraft:damage", damage);
        components.forEach((type, value) -> encode(parts, type, value));
        if (!parts.isEmpty()) tag.put("components", parts);
        return tag;
    }

    @SuppressWarnings("unchecked")
    private static <T> void encode(CompoundTag parts, DataComponentType<T> type, Object value) {
        ResourceLocation id = BuiltInRegistries.DATA_COMPONENT_TYPE.getKey(type);
        if (id != null && type.codec() != null) type.codec().encodeStart(NbtOps.INSTANCE, (T) value).result().ifPresent(t -> parts.put(id.toString(), t));
    }

    public static ItemStack parseOptional(HolderLookup.Provider registries, CompoundTag tag) {
        if (tag.isEmpty()) return EMPTY;
        Item item = BuiltInRegistries.ITEM.get(ResourceLocation.parse(tag.getString("id")));
        if (item == null) return EMPTY;
        ItemStack stack = new ItemStack(item, tag.contains("count") ? tag.getInt("count") : 1);
        CompoundTag parts = tag.getCompound("components");
        for (String key : parts.getAllKeys()) {
            if (key.equals("minecraft:damage")) { stack.damage = parts.getInt(key); continue; }
            DataComponentType<?> type = BuiltInRegistries.DATA_COMPONENT_TYPE.get(ResourceLocation.parse(key));
            if (type != null) decode(stack, type, parts.get(key));
        }
        return stack;
    }

    private static <T> void decode(ItemStack stack, DataComponentType<T> type, Tag tag) {
        if (type.codec() != null) type.codec().parse(NbtOps.INSTANCE, tag).result().ifPresent(v -> stack.set(type, v));
    }

    @Override public String toString() { return getCount() + " " + getItem(); }
}
