/** Stand-in for Cobblemon's ElementalTypes: the registry of the eighteen types. */
package com.cobblemon.mod.common.api.types;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public final class ElementalTypes {
    public static final ElementalTypes INSTANCE = new ElementalTypes();
    private static final List<ElementalType> ALL = new ArrayList<>();
    public static final ElementalType NORMAL = add("Normal", 0xDDDDCF);
    public static final ElementalType FIRE = add("Fire", 0xFF6E3D);
    public static final ElementalType WATER = add("Water", 0x59A9FF);
    public static final ElementalType GRASS = add("Grass", 0x7AC74C);
    public static final ElementalType ELECTRIC = add("Electric", 0xFFD135);
    public static final ElementalType ICE = add("Ice", 0x96D9D6);
    public static final ElementalType FIGHTING = add("Fighting", 0xC22E28);
    public static final ElementalType POISON = add("Poison", 0xA33EA1);
    public static final ElementalType GROUND = add("Ground", 0xE2BF65);
    public static final ElementalType FLYING = add("Flying", 0xA98FF3);
    public static final ElementalType PSYCHIC = add("Psychic", 0xF95587);
    public static final ElementalType BUG = add("Bug", 0xA6B91A);
    public static final ElementalType ROCK = add("Rock", 0xB6A136);
    public static final ElementalType GHOST = add("Ghost", 0x735797);
    public static final ElementalType DRAGON = add("Dragon", 0x6F35FC);
    public static final ElementalType DARK = add("Dark", 0x705746);
    public static final ElementalType STEEL = add("Steel", 0xB7B7CE);
    public static final ElementalType FAIRY = add("Fairy", 0xD685AD);

    private ElementalTypes() {
    }

    private static ElementalType add(String name, int hue) {
        ElementalType type = new ElementalType(name, hue);
        ALL.add(type);
        return type;
    }

    public static ElementalType get(String name) {
        for (ElementalType type : ALL) if (type.getName().equalsIgnoreCase(name)) return type;
        return null;
    }

    public static Collection<ElementalType> all() {
        return List.copyOf(ALL);
    }
}
