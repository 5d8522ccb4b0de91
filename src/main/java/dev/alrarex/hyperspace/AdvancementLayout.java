/*
 * Lays out the mod's advancement tabs by walking an advancement tree and overwriting each display
 * location with a fixed coordinate taken from a table keyed by advancement path. Only ids in this
 * mod's namespace are looked up. Other ids, and paths missing from the table, keep their location,
 * but their children are still visited.
 */
package dev.alrarex.hyperspace;

import dev.alrarex.AlraRex;

import java.util.Map;

import net.minecraft.advancements.AdvancementNode;
import net.minecraft.resources.ResourceLocation;

public final class AdvancementLayout {

    /**
     * Each value is {x, y}. The two trees can share one table because each key starts with its tab
     * folder, and both roots sit at {0, 0}.
     */
    private static final Map<String, float[]> SPOTS = Map.ofEntries(
        Map.entry("hyperspace/root", new float[] {0, 0}),
        Map.entry("hyperspace/enter_hyperspace", new float[] {1.5f, 0}),
        Map.entry("hyperspace/legendary_encounter", new float[] {2.9f, -2.2f}),
        Map.entry("hyperspace/hoopa_unbound", new float[] {4.5f, -2.6f}),
        Map.entry("hyperspace/untapped_power", new float[] {3.7f, -1.1f}),
        Map.entry("hyperspace/taskmaster", new float[] {4.1f, 0}),
        Map.entry("hyperspace/quite_dazzling", new float[] {3.7f, 1.1f}),
        Map.entry("hyperspace/poppin_time", new float[] {2.9f, 2.2f}),
        Map.entry("hyperspace/golden_glow", new float[] {4.5f, 2.3f}),
        Map.entry("hyperspace/professional_popper", new float[] {4.1f, 3.4f}),
        Map.entry("wormholes/root", new float[] {0, 0}),
        Map.entry("wormholes/magical_summoner", new float[] {1.6f, -1.4f}),
        Map.entry("wormholes/cosmic_filling", new float[] {3.2f, 0}),
        Map.entry("wormholes/sun_and_moon", new float[] {4.8f, -1.4f}),
        Map.entry("wormholes/ride_of_your_life", new float[] {6.4f, 0}),
        Map.entry("wormholes/maximum_rings", new float[] {8.0f, -1.4f}),
        Map.entry("wormholes/no_location_untouched", new float[] {8.4f, 0}),
        Map.entry("wormholes/light_recaptured", new float[] {8.0f, 1.4f})
    );

    private AdvancementLayout() {}

    public static void place(AdvancementNode node) {
        ResourceLocation id = node.holder().id();
        float[] spot = id.getNamespace().equals(AlraRex.MOD_ID) ? SPOTS.get(id.getPath()) : null;
        if (spot != null) {
            // Advancements without a display are left alone, because ifPresent only runs the
            // setter when a display exists.
            node.advancement().display().ifPresent(display -> display.setLocation(spot[0], spot[1]));
        }
        // Recursion goes one level per tree depth and visits every descendant once.
        for (AdvancementNode child : node.children()) place(child);
    }
}
