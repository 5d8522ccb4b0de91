/** Stand-in for Cobblemon's Moves object: the move templates by name. */
package com.cobblemon.mod.common.api.moves;

import java.util.LinkedHashMap;
import java.util.Map;

public final class Moves {
    public static final Moves INSTANCE = new Moves();
    private static final Map<String, MoveTemplate> templates = new LinkedHashMap<>();

    private Moves() {}

    public static MoveTemplate getByName(String name) {
        return templates.get(name.toLowerCase(java.util.Locale.ROOT));
    }

    public static void register(MoveTemplate template) {
        templates.put(template.getName(), template);
    }
}
