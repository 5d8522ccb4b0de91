/** Stand-in for Minecraft's GameRules: registered rule keys with typed values, kept per server in memory. */
package net.minecraft.world.level;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.BiConsumer;
import java.util.function.Function;
import net.minecraft.server.MinecraftServer;

public class GameRules {
    private static final Map<Key<?>, Type<?>> TYPES = new LinkedHashMap<>();
    private final Map<Key<?>, Value<?>> rules = new HashMap<>();

    public static <T extends Value<T>> Key<T> register(String name, Category category, Type<T> type) {
        Key<T> key = new Key<>(name, category);
        if (TYPES.putIfAbsent(key, type) != null) throw new IllegalStateException("Duplicate game rule registration for " + name);
        return key;
    }

    @SuppressWarnings("unchecked")
    public <T extends Value<T>> T getRule(Key<T> key) {
        // Values are made on first read here, so a rule registered after this object exists still
        // gets one; Minecraft makes them all when the rules are created.
        return (T) rules.computeIfAbsent(key, k -> {
            Type<?> type = TYPES.get(k);
            // An unregistered key throws here; Minecraft's getRule returns null for it.
            if (type == null) throw new IllegalArgumentException("Unknown game rule " + k);
            return type.create();
        });
    }

    public boolean getBoolean(Key<BooleanValue> key) { return getRule(key).get(); }

    public int getInt(Key<IntegerValue> key) { return getRule(key).get(); }

    public enum Category { PLAYER, MOBS, SPAWNING, DROPS, UPDATES, CHAT, MISC }

    public static final class Key<T extends Value<T>> {
        private final String id;
        private final Category category;

        public Key(String id, Category category) { this.id = id; this.category = category; }
        public String getId() { return id; }
        @Override public boolean equals(Object o) { return o instanceof Key<?> k && k.id.equals(id); }
        @Override public int hashCode() { return id.hashCode(); }
        @Override public String toString() { return id; }
    }

    public static class Type<T extends Value<T>> {
        private final Function<Type<T>, T> constructor;

        Type(Function<Type<T>, T> constructor) { this.constructor = constructor; }
        public T create() { return constructor.apply(this); }
    }

    public abstract static class Value<T extends Value<T>> {
        protected final Type<T> type;
        protected final BiConsumer<MinecraftServer, T> onChanged;

        protected Value(Type<T> type, BiConsumer<MinecraftServer, T> onChanged) { this.type = type; this.onChanged = onChanged; }

        @SuppressWarnings("unchecked")
        protected void onChanged(MinecraftServer server) { if (server != null) onChanged.accept(server, (T) this); }
    }

    public static class BooleanValue extends Value<BooleanValue> {
        private boolean value;

        public BooleanValue(Type<BooleanValue> type, boolean value, BiConsumer<MinecraftServer, BooleanValue> onChanged) { super(type, onChanged); this.value = value; }

        public static Type<BooleanValue> create(boolean value) { return new Type<>(t -> new BooleanValue(t, value, (s, v) -> {})); }

        public boolean get() { return value; }
        public void set(boolean value, MinecraftServer server) { this.value = value; onChanged(server); }
    }

    public static class IntegerValue extends Value<IntegerValue> {
        private int value;

        public IntegerValue(Type<IntegerValue> type, int value, BiConsumer<MinecraftServer, IntegerValue> onChanged) { super(type, onChanged); this.value = value; }

        public static Type<IntegerValue> create(int value, int min, int max, BiConsumer<MinecraftServer, IntegerValue> onChanged) {
            // min and max are dropped here; in Minecraft they bound what the gamerule command
            // accepts.
            return new Type<>(t -> new IntegerValue(t, value, onChanged));
        }

        public int get() { return value; }
        public void set(int value, MinecraftServer server) { this.value = value; onChanged(server); }
    }
}
