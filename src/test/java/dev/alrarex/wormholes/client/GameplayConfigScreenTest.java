/*
 * Drives the gameplay config screen that the Mods list opens, as a player would: scrolling,
 * clicking, typing, Done, Reset and Cancel. It then checks what GameplayConfig holds and what its
 * file contains. Rows are found by their translated label, read through reflection. Buttons are
 * found by their shown text. Every test first keeps a deep copy of the local config and the file's
 * text, and restores both afterwards, so edits never reach other tests.
 */
package dev.alrarex.wormholes.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.Gson;
import dev.alrarex.wormholes.GameplayConfig;
import host.Game;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractSelectionList;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.events.ContainerEventHandler;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.CommonComponents;
import net.minecraft.network.chat.Component;
import net.neoforged.fml.loading.FMLPaths;
import net.neoforged.neoforge.client.gui.IConfigScreenFactory;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class GameplayConfigScreenTest {
    private static final Minecraft MC = Game.GAME.client;
    /**
     * The own config file that Done writes to and Cancel must leave untouched.
     */
    private static final Path FILE = FMLPaths.CONFIGDIR.get().resolve("hyperspace_wormholes_gameplay.json");
    /**
     * Stands in for the Mods list screen, so returning to it can be checked by identity.
     */
    private final Screen modList = new Screen(Component.literal("Mods")) {};
    private GameplayConfig kept;
    private String keptFile;

    @BeforeEach
    void keep() throws Exception {
        // A Gson round trip gives a detached copy that later saves cannot change.
        kept = new Gson().fromJson(new Gson().toJson(GameplayConfig.local()), GameplayConfig.class);
        keptFile = Files.readString(FILE);
    }

    @AfterEach
    void restore() throws Exception {
        MC.setScreen(null);
        // Restores the in-memory settings, then writes back the exact file text, since saving may
        // reformat it.
        GameplayConfig.save(kept, true);
        Files.writeString(FILE, keptFile);
    }

    /** The screen the Mods list's Config button opens. */
    private Screen open() {
        // Opens the screen the same way the Mods list's Config button does, with modList as the
        // parent.
        MC.setScreen(Game.GAME.container.getCustomExtension(IConfigScreenFactory.class).orElseThrow()
                .createScreen(Game.GAME.container, modList));
        return MC.screen;
    }

    /** The widget of the row labelled by {@code key}. */
    private static AbstractWidget row(Screen screen, String key) throws Exception {
        String label = Component.translatable("config.hyperspace_wormholes." + key).getString();
        // The screen's first child is the scrolling list, and each entry keeps its label in a
        // private field named label.
        for (Object row : ((AbstractSelectionList<?>) screen.children().getFirst()).children()) {
            Field field = row.getClass().getDeclaredField("label");
            field.setAccessible(true);
            if (((Component) field.get(row)).getString().equals(label)) {
                // The row's first child is the widget that edits its value.
                return (AbstractWidget) ((ContainerEventHandler) row).children().getFirst();
            }
        }
        throw new AssertionError("no row " + key);
    }

    private static void press(Screen screen, String message) {
        // Only buttons placed directly on the screen are searched, not the ones inside rows.
        screen.children().stream().filter(w -> w instanceof Button b && b.getMessage().getString().equals(message))
                .map(Button.class::cast).findFirst().orElseThrow().onPress();
    }

    @Test
    void doneSavesEveryEditedRowToTheOwnFile() throws Exception {
        // Kept so the toggle below can be checked as flipped, whatever value it started from.
        boolean catches = GameplayConfig.local().bossCatches;
        Screen screen = open();
        // The player scrolls the list, clicks into the drawn box, clears it and types.
        GuiGraphics graphics = new GuiGraphics(MC, MC.renderBuffers().bufferSource());
        // Rendering lays out the list, so the rows have positions before they are read or
        // scrolled.
        screen.render(graphics, 0, 0, 0);
        EditBox hoopaPity = (EditBox) row(screen, "hoopaPity");
        int top = hoopaPity.getY();
        // Scrolling with the mouse over the list moves the rows up.
        assertTrue(screen.mouseScrolled(hoopaPity.getX() + 2, top + 2, 0, -1));
        screen.render(graphics, 0, 0, 0);
        assertTrue(hoopaPity.getY() < top, "the list under the mouse scrolls");
        // Clicking inside the drawn box focuses it, so the key presses and typing below go to it.
        assertTrue(screen.mouseClicked(hoopaPity.getX() + 2, hoopaPity.getY() + 2, 0));
        while (!hoopaPity.getValue().isEmpty()) screen.keyPressed(259, 0, 0);
        screen.charTyped('5', 0);
        ((EditBox) row(screen, "legendaryChance")).setValue("2.5");
        ((EditBox) row(screen, "colour.gold")).setValue("4");
        ((Button) row(screen, "bossCatches")).onPress();
        ((Button) row(screen, "monuments")).onPress();
        // Done saves every edited row and returns to the parent screen.
        press(screen, CommonComponents.GUI_DONE.getString());

        assertSame(modList, MC.screen);
        GameplayConfig saved = GameplayConfig.local();
        assertEquals(5, saved.hoopaPity);
        assertEquals(2.5, saved.wormholeLegendaryChanceMultiplier);
        assertEquals(4.0, saved.colourWeight("gold"));
        assertEquals(!catches, saved.bossCatches);
        // The monuments button cycles through values, so the check is only that the value changed.
        assertNotEquals(kept.legendaryMonuments, saved.legendaryMonuments);
        // In one's own world the own settings are the ones in use at once.
        assertSame(saved, GameplayConfig.get());
        // The file is written pretty-printed, with a space after the colon.
        assertTrue(Files.readString(FILE).contains("\"hoopaPity\": 5"));
    }

    @Test
    void doneWithoutEditsKeepsEverySetting() throws Exception {
        // Nothing at its default, and decimals the boxes show rounded.
        GameplayConfig.save(new Gson().fromJson("""
                {"hoopaPity": 3, "necrozmaPity": 4,
                 "wormholeShinyOneIn": {"noRings": 90.125, "oneRing": 9, "twoRings": 4.5, "threeRings": 2},
                 "wormholeRingWeights": [1.5, 2.25, 0.125, 3], "wormholeColourWeights": {"gold": 2.5, "red": 0.3333},
                 "wormholeLegendaryChanceMultiplier": 1.75, "ultraBeastWorldWeights": {"nihilego": 0.125},
                 "progressionBeatenUltraBeastWeight": 0.5, "wormholeLegendaryShinyOneIn": 4096,
                 "wormholeUltraBeastShinyOneIn": 512.5, "hyperspaceLegendaryShinyOneIn": 100,
                 "sparklingPowerMultiplier": 1.1, "alphaPowerMultiplier": 1.2, "humungoPowerMultiplier": 1.3,
                 "teensyPowerMultiplier": 1.4, "itemPowerMultiplier": 1.5, "bigHaulPowerMultiplier": 1.6,
                 "encounterPowerMultiplier": 1.7, "catchingPowerMultiplier": 0.001,
                 "distortionStarWeights": [1, 2, 3, 4, 5], "standardDistortionStarWeights": [5, 4, 3, 2, 1],
                 "bossCatches": false, "cosmogSummon": false, "legendaryMonuments": "both", "showModeScreen": false}
                """, GameplayConfig.class), true);
        // The setting as loaded, compared after a Done that changes nothing.
        String before = new Gson().toJson(GameplayConfig.local());
        Screen screen = open();
        // The box shows two decimals: 90.125 appears as 90.13. Done must not write that rounded
        // text back over the exact value.
        assertEquals("90.13", ((EditBox) row(screen, "shiny0")).getValue());
        press(screen, CommonComponents.GUI_DONE.getString());
        assertEquals(before, new Gson().toJson(GameplayConfig.local()));
    }

    @Test
    void rowsRefuseWrongTextAndSkipWhatDoesNotParse() throws Exception {
        Screen screen = open();
        EditBox pity = (EditBox) row(screen, "necrozmaPity");
        // The integer box refuses negative and decimal text, so neither is taken in.
        pity.setValue("-3");
        pity.setValue("1.5");
        assertEquals(String.valueOf(kept.necrozmaPity), pity.getValue());
        // An emptied box fails to parse and changes nothing.
        pity.setValue("");
        EditBox alpha = (EditBox) row(screen, "alpha");
        // 5. is accepted and parses as 5.0. The lone dot below is accepted as text but fails to
        // parse, so sparkling keeps its old value.
        alpha.setValue("1.2.3");
        alpha.setValue("5.");
        EditBox sparkling = (EditBox) row(screen, "sparkling");
        sparkling.setValue(".");
        press(screen, CommonComponents.GUI_DONE.getString());

        assertEquals(kept.necrozmaPity, GameplayConfig.local().necrozmaPity);
        assertEquals(5.0, GameplayConfig.local().alphaPowerMultiplier);
        assertEquals(kept.sparklingPowerMultiplier, GameplayConfig.local().sparklingPowerMultiplier);
    }

    @Test
    void resetShowsDefaultsAndCancelKeepsTheFileAsItWas() throws Exception {
        GameplayConfig before = GameplayConfig.local();
        Screen screen = open();
        ((EditBox) row(screen, "hoopaPity")).setValue("99");
        ((EditBox) row(screen, "shiny0")).setValue("3");
        // Reset only refills the boxes with defaults. shiny0's default shows as 100.
        press(screen, Component.translatable("config.hyperspace_wormholes.reset").getString());
        assertEquals(String.valueOf(GameplayConfig.defaults().hoopaPity), ((EditBox) row(screen, "hoopaPity")).getValue());
        assertEquals("100", ((EditBox) row(screen, "shiny0")).getValue());
        // Cancel drops the edits and the reset: the same config object stays in use and the file
        // is left byte for byte as it was.
        press(screen, CommonComponents.GUI_CANCEL.getString());

        assertSame(modList, MC.screen);
        assertSame(before, GameplayConfig.local());
        assertEquals(kept.hoopaPity, before.hoopaPity);
        assertEquals(keptFile, Files.readString(FILE));
    }
}
