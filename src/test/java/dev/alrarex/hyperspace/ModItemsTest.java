/*
 * Checks the Hyperspace berry items: one per donut type, each named hyperspace_ plus a Cobblemon
 * berry path and held as that berry, and their order in the mod's creative tab after the splicer
 * and the donut.
 */
package dev.alrarex.hyperspace;

import static org.junit.jupiter.api.Assertions.*;

import com.cobblemon.mod.common.pokemon.helditem.CobblemonHeldItemManager;
import host.Game;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import org.junit.jupiter.api.Test;

class ModItemsTest {
    @Test
    void eachBerryTypeGetsAHyperspaceBerryHeldAsItsCobblemonBerryAndShownInTheTab() {
        // Only reads Game.GAME, so Game's static setup runs before the registries below are read.
        Game.GAME.getClass();
        List<String> berries = new ArrayList<>();
        for (String type : DonutBoosts.TYPES) {
            Item berry = ModItems.HYPERSPACE_BERRIES.get(type);
            String path = BuiltInRegistries.ITEM.getKey(berry).getPath();
            berries.add(path);
            // Stripping the hyperspace_ prefix gives the Cobblemon berry id, which maps back to
            // this type.
            assertEquals(type, DonutBoosts.BERRY_TYPES.get("cobblemon:" + path.substring("hyperspace_".length())));
            // The Showdown id is that path without underscores, so hyperspace_chilan_berry gives
            // chilanberry.
            assertEquals(path.substring("hyperspace_".length()).replace("_", ""),
                    CobblemonHeldItemManager.INSTANCE.showdownId(new ItemStack(berry)));
        }
        // Eighteen distinct berries, listed in TYPES order starting with chilan.
        assertEquals(18, berries.stream().distinct().count());
        assertEquals("hyperspace_chilan_berry", berries.getFirst());
        CreativeModeTab tab = BuiltInRegistries.CREATIVE_MODE_TAB.get(ModItems.TAB.location());
        // The tab is built first so its display list can be read.
        tab.buildContents(new CreativeModeTab.ItemDisplayParameters(null));
        List<String> shown = tab.getDisplayItems().stream().map(s -> BuiltInRegistries.ITEM.getKey(s.getItem()).getPath()).toList();
        List<String> expected = new ArrayList<>(List.of("distortion_splicer", "donut"));
        expected.addAll(berries);
        // The tab shows the splicer, then the donut, then each berry in type order.
        assertEquals(expected, shown);
        assertEquals("Hyperspace", tab.getDisplayName().getString());
    }
}
