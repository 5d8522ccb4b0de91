/** Stand-in for Blaze3D's InputConstants: key codes, keys by type and value, and a settable key-down table. */
package com.mojang.blaze3d.platform;

import java.util.HashSet;
import java.util.Set;

public class InputConstants {
    public static final int KEY_V = 86;
    public static final Set<Integer> down = new HashSet<>();

    /**
     * The window handle is ignored here, while Blaze3D asks GLFW for that window's key state.
     */
    public static boolean isKeyDown(long window, int key) { return down.contains(key); }

    public enum Type {
        KEYSYM("key.keyboard."), MOUSE("key.mouse.");
        private final String prefix;

        Type(String prefix) { this.prefix = prefix; }

        public Key getOrCreate(int value) { return new Key(prefix + value, this, value); }
    }

    public static final class Key {
        private final String name;
        private final Type type;
        private final int value;

        Key(String name, Type type, int value) { this.name = name; this.type = type; this.value = value; }

        public Type getType() { return type; }

        public int getValue() { return value; }

        public String getName() { return name; }

        @Override public boolean equals(Object o) { return o instanceof Key k && k.type == type && k.value == value; }

        @Override public int hashCode() { return type.hashCode() * 31 + value; }
    }
}
