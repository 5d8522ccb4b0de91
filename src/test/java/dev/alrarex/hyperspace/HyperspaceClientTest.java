/*
 * Checks client-side item presentation. It covers berry tooltip lines, the donut's model
 * properties and tint layers read from its ingredient component, and the sky effects registered
 * for Hyperspace. donut() builds a donut stack with the given ingredient ids. tooltip() runs the
 * tooltip event and then Cobblemon's tooltip manager over a list seeded with a "Name" line, and
 * returns the lines as plain text.
 */
package dev.alrarex.hyperspace;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cobblemon.mod.common.CobblemonItemComponents;
import com.cobblemon.mod.common.client.tooltips.TooltipManager;
import com.cobblemon.mod.common.item.components.IngredientComponent;
import host.Game;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.client.color.item.ItemColors;
import net.minecraft.client.renderer.item.ItemProperties;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.ItemTooltipEvent;
import org.junit.jupiter.api.Test;

class HyperspaceClientTest {
    private static final host.Singleplayer GAME = Game.GAME;

    private static ItemStack donut(String... ingredients) {
        ItemStack stack = new ItemStack(ModItems.DONUT.get());
        stack.set(CobblemonItemComponents.INGREDIENT, new IngredientComponent(
                java.util.Arrays.stream(ingredients).map(ResourceLocation::parse).toList()));
        return stack;
    }

    private static List<String> tooltip(ItemStack stack) {
        List<Component> lines = new ArrayList<>(List.of(Component.literal("Name")));
        // The event runs before the tooltip manager, so lines from the event come first.
        NeoForge.EVENT_BUS.post(new ItemTooltipEvent(stack, GAME.client.player, lines));
        TooltipManager.INSTANCE.generateTooltip(stack, lines);
        return lines.stream().map(Component::getString).toList();
    }

    @Test
    void berryTooltipsGetTheirLines() {
        List<String> hyper = tooltip(new ItemStack(ModItems.HYPERSPACE_BERRIES.get("fire")));
        // The fire Hyperspace berry reuses the Occa berry tooltip key, which comes back as raw
        // text because the test has no translation for it.
        assertEquals("item.cobblemon.occa_berry.tooltip", hyper.get(1));
        List<String> occa = tooltip(new ItemStack(BuiltInRegistries.ITEM.get(ResourceLocation.parse("cobblemon:occa_berry"))));
        assertEquals("Name", occa.get(0));
        assertEquals(Component.translatable("tooltip.hyperspace_wormholes.berry.header").getString(), occa.get(1));
        // A donut without ingredients gets no extra lines.
        assertEquals(List.of("Name"), tooltip(new ItemStack(ModItems.DONUT.get())));
    }

    @Test
    void donutModelsReadTheirIcingAndSprinkles() {
        ItemStack plain = donut();
        ItemStack sprinkled = donut("cobblemon:occa_berry", "minecraft:gold_ingot", "minecraft:diamond");
        var icing = ItemProperties.getProperty(ModItems.DONUT.get(), Hyperspace.id("icing"));
        var sprinkles = ItemProperties.getProperty(ModItems.DONUT.get(), Hyperspace.id("sprinkles"));
        // The icing property is the icing value divided by 100, so a plain donut reads 0.
        assertEquals(0f, icing.unclampedCall(plain, null, null, 0));
        assertEquals(DonutItem.icing(sprinkled) / 100f, icing.unclampedCall(sprinkled, null, null, 0));
        assertTrue(DonutItem.icing(sprinkled) > 0);
        assertEquals(0f, sprinkles.unclampedCall(plain, null, null, 0));
        // Sprinkles read 1 once any metal is among the ingredients.
        assertEquals(1f, sprinkles.unclampedCall(sprinkled, null, null, 0));

        ItemColors colours = GAME.registered.itemColors;
        // With icing the sprinkles sit on layer 2, in the first metal's colour (diamond before gold).
        assertEquals(0xFF4AEDD9, colours.getColor(sprinkled, 2));
        // -1 means a layer is not tinted.
        assertEquals(-1, colours.getColor(sprinkled, 1));
        // Without icing, a lone gold ingot tints layer 1 instead of layer 2.
        assertEquals(0xFFFDF55F, colours.getColor(donut("minecraft:gold_ingot"), 1));
        assertEquals(-1, colours.getColor(plain, 1));
    }

    @Test
    void hyperspaceHasItsOwnSky() {
        assertTrue(GAME.registered.skies.get(Hyperspace.id("hyperspace")) instanceof net.minecraft.client.renderer.DimensionSpecialEffects.EndEffects);
    }
}
