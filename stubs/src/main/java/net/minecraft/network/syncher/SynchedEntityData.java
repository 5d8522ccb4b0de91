/** Stand-in for Minecraft's SynchedEntityData: an entity's synced values, by id, with the ones changed since they were last sent. */
package net.minecraft.network.syncher;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

public class SynchedEntityData {
    private static final Map<Class<?>, Integer> LAST_IDS = new HashMap<>();
    private final SyncedDataHolder entity;
    private final DataItem<?>[] items;

    private SynchedEntityData(SyncedDataHolder entity, DataItem<?>[] items) { this.entity = entity; this.items = items; }

    public static synchronized <T> EntityDataAccessor<T> defineId(Class<? extends SyncedDataHolder> owner, EntityDataSerializer<T> serializer) {
        int id;
        if (LAST_IDS.containsKey(owner)) id = LAST_IDS.get(owner) + 1;
        else {
            id = 0;
            for (Class<?> c = owner.getSuperclass(); c != null; c = c.getSuperclass())
                if (LAST_IDS.containsKey(c)) { id = LAST_IDS.get(c) + 1; break; }
        }
        if (id > 254) throw new IllegalArgumentException("Data value id is too big with " + id + "! (Max is 254)");
        LAST_IDS.put(owner, id);
        return new EntityDataAccessor<>(id, serializer);
    }

    @SuppressWarnings("unchecked")
    private <T> DataItem<T> item(EntityDataAccessor<T> key) { return (DataItem<T>) items[key.id()]; }

    public <T> T get(EntityDataAccessor<T> key) { return item(key).value; }
    public <T> void set(EntityDataAccessor<T> key, T value) {
        DataItem<T> item = item(key);
        if (!Objects.equals(value, item.value)) {
            item.value = value;
            item.dirty = true;
            entity.onSyncedDataUpdated(key);
        }
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    public void assignValues(List<DataValue<?>> values) {
        for (DataValue<?> v : values) {
            DataItem item = items[v.id()];
            // Takes the value without checking that its serializer matches the accessor's, where
            // Minecraft throws an IllegalStateException on a mismatch.
            item.value = item.accessor.serializer().copy(v.value());
            entity.onSyncedDataUpdated(item.accessor);
        }
        entity.onSyncedDataUpdated(values);
    }

    /** The values changed since the last call, for the players tracking the entity; null when none changed. */
    public List<DataValue<?>> packDirty() {
        List<DataValue<?>> dirty = null;
        for (DataItem<?> item : items) {
            if (!item.dirty) continue;
            item.dirty = false;
            if (dirty == null) dirty = new java.util.ArrayList<>();
            dirty.add(item.value());
        }
        return dirty;
    }

    /** Every value, for a player who starts tracking the entity. */
    public List<DataValue<?>> getAll() {
        // Returns every value, where Minecraft sends a new tracker only the values that differ
        // from their defaults.
        return java.util.Arrays.stream(items).<DataValue<?>>map(DataItem::value).toList();
    }

    private static final class DataItem<T> {
        final EntityDataAccessor<T> accessor;
        T value;
        boolean dirty;

        DataValue<T> value() { return new DataValue<>(accessor.id(), accessor.serializer(), value); }

        DataItem(EntityDataAccessor<T> accessor, T value) { this.accessor = accessor; this.value = value; }
    }

    public record DataValue<T>(int id, EntityDataSerializer<T> serializer, T value) {}

    public static class Builder {
        private final SyncedDataHolder entity;
        private final DataItem<?>[] items = new DataItem<?>[255];

        public Builder(SyncedDataHolder entity) { this.entity = entity; }

        public <T> Builder define(EntityDataAccessor<T> key, T value) {
            if (items[key.id()] != null) throw new IllegalStateException("Duplicate id value for " + key.id() + "!");
            items[key.id()] = new DataItem<>(key, value);
            return this;
        }

        public SynchedEntityData build() {
            // The size comes from the defined prefix, so undefined trailing ids go unnoticed,
            // where Minecraft sizes the array by the ids defineId gave the class and throws for
            // any that are missing.
            int n = 0;
            while (n < items.length && items[n] != null) n++;
            for (int i = n; i < items.length; i++) if (items[i] != null) throw new IllegalStateException("Entity " + entity.getClass() + " has not defined synched data value " + n);
            return new SynchedEntityData(entity, java.util.Arrays.copyOf(items, n));
        }
    }
}
