/*
 * Builds an editable, scrolling view of the gameplay config that works on a private copy held in
 * shown. Each time init runs, it rebuilds every row from shown. Each editable row also registers a
 * reader in reads that later parses its widget's current state and writes it into shown through a
 * setter lambda. Done runs every reader against shown and then saves it. Reset swaps shown for
 * defaults and rebuilds the rows. Cancel returns to the parent without writing anything back. Row
 * entries place their widget at render time, so the widgets are built at the origin and only
 * positioned once drawn.
 */
package dev.alrarex.wormholes.client;

import dev.alrarex.wormholes.GameplayConfig;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.function.Consumer;
import java.util.function.DoubleConsumer;
import java.util.function.IntConsumer;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.ContainerObjectSelectionList;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.narration.NarratableEntry;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.CommonComponents;
import net.minecraft.network.chat.Component;

import org.jetbrains.annotations.Nullable;

/**
 * Gameplay weights, editable in place. A scrollable column of labelled rows: the per-beast
 * weights and the per-colour bonuses run long.
 */
public final class GameplayConfigScreen extends Screen {

    /** The translation-key stem; rows and headers append sections to it. */
    private static final String KEY = "config.hyperspace_wormholes.";
    /** Height of one row in the list, keeping every widget inside it. */
    private static final int ROW = 24;
    /** Width of the number box in the right-hand column. */
    private static final int BOX_WIDTH = 64;
    /** Space below the list for the button row. */
    private static final int FOOTER = 58;
    /** Space above the list for the title lines. */
    private static final int HEADER = 34;
    /** Width tooltips wrap at. */
    private static final int TIP_WIDTH = 240;

    private final Screen parent;
    /**
     * One reader per editable row, in row order, each bound to the widget that row created; it
     * must be emptied whenever the widgets are rebuilt.
     */
    private final List<Consumer<GameplayConfig>> reads = new ArrayList<>();

    /** What's on screen. A copy, so a cancelled screen touches nothing. */
    private GameplayConfig shown;

    public GameplayConfigScreen(Screen parent) {
        super(Component.translatable(KEY + "title"));
        this.parent = parent;
        // Built once per opening, so values survive resizes and Reset, which rebuild from shown
        // rather than from the live config.
        this.shown = copy(GameplayConfig.local());
    }

    /**
     * Copies into a fresh defaulted config; a field added to the config needs adding here too.
     */
    private static GameplayConfig copy(GameplayConfig from) {
        GameplayConfig to = GameplayConfig.defaults();
        to.hoopaPity = from.hoopaPity;
        to.necrozmaPity = from.necrozmaPity;
        // Cloning these primitive arrays gives independent arrays, so the index-writing setters in
        // init change only shown.
        to.wormholeShinyOneIn = from.wormholeShinyOneIn.copy();
        to.wormholeRingWeights = from.wormholeRingWeights.clone();
        to.wormholeColourWeights = GameplayConfig.copyWeights(from.wormholeColourWeights);
        to.wormholeLegendaryChanceMultiplier = from.wormholeLegendaryChanceMultiplier;
        to.ultraBeastWorldWeights = GameplayConfig.copyWeights(from.ultraBeastWorldWeights);
        to.progressionBeatenUltraBeastWeight = from.progressionBeatenUltraBeastWeight;
        to.wormholeLegendaryShinyOneIn = from.wormholeLegendaryShinyOneIn;
        to.wormholeUltraBeastShinyOneIn = from.wormholeUltraBeastShinyOneIn;
        to.hyperspaceLegendaryShinyOneIn = from.hyperspaceLegendaryShinyOneIn;
        to.sparklingPowerMultiplier = from.sparklingPowerMultiplier;
        to.alphaPowerMultiplier = from.alphaPowerMultiplier;
        to.humungoPowerMultiplier = from.humungoPowerMultiplier;
        to.teensyPowerMultiplier = from.teensyPowerMultiplier;
        to.itemPowerMultiplier = from.itemPowerMultiplier;
        to.bigHaulPowerMultiplier = from.bigHaulPowerMultiplier;
        to.encounterPowerMultiplier = from.encounterPowerMultiplier;
        to.catchingPowerMultiplier = from.catchingPowerMultiplier;
        to.distortionStarWeights = from.distortionStarWeights.clone();
        to.standardDistortionStarWeights = from.standardDistortionStarWeights.clone();
        to.bossCatches = from.bossCatches;
        to.cosmogSummon = from.cosmogSummon;
        to.legendaryMonuments = from.legendaryMonuments;
        to.showModeScreen = from.showModeScreen;
        return to;
    }

    @Override
    protected void init() {
        // Init runs again on resize and on rebuildWidgets; without the clear, Done would also run
        // readers bound to discarded boxes.
        reads.clear();
        this.list = this.addRenderableWidget(
                new Rows(this.minecraft, this.width, this.height - HEADER - FOOTER, HEADER));
        // c only supplies the starting text; every setter dereferences the shown field when it
        // runs, so after Reset the readers write into the new defaults object.
        GameplayConfig c = shown;

        header("modes", null);
        toggle("showModeScreen", c.showModeScreen, v -> shown.showModeScreen = v);

        header("bosses", null);
        whole("hoopaPity", c.hoopaPity, v -> shown.hoopaPity = v);
        whole("necrozmaPity", c.necrozmaPity, v -> shown.necrozmaPity = v);

        header("wormholes", null);
        // Four ring counts, 0 to 3, each with its own shiny row; r is copied because a lambda may
        // capture only an effectively final local.
        for (int rings = 0; rings < 4; rings++) {
            int r = rings;
            decimal("shiny" + r, c.wormholeShinyOneIn.get(r),
                    v -> shown.wormholeShinyOneIn.set(r, v));
        }
        decimal("legendaryShiny", c.wormholeLegendaryShinyOneIn, v -> shown.wormholeLegendaryShinyOneIn = v);
        decimal("ultraBeastShiny", c.wormholeUltraBeastShinyOneIn, v -> shown.wormholeUltraBeastShinyOneIn = v);
        header("rarity", tip("rarity"));
        decimal("legendaryChance", c.wormholeLegendaryChanceMultiplier,
                v -> shown.wormholeLegendaryChanceMultiplier = v);
        // One row per listed colour, starting from colourWeight and written back into the colour
        // map with put.
        for (String colour : GameplayConfig.COLOURS) {
            decimal("colour." + colour, c.colourWeight(colour),
                    v -> shown.wormholeColourWeights.put(colour, v));
        }
        for (int rings = 0; rings < 4; rings++) {
            int r = rings;
            decimal("rings" + r, c.wormholeRingWeights[r],
                    v -> shown.wormholeRingWeights[r] = v);
        }

        header("ultraBeasts", tip("ultraBeasts"));
        for (String beast : GameplayConfig.ULTRA_BEASTS) {
            // The label comes from the species translation key, so it follows the game's language
            // rather than the raw id.
            Component name = Component.translatable("cobblemon.species." + beast + ".name");
            // Labelled by the species' own name, with a shared tip worded around it.
            decimal(name, Component.translatable(KEY + "ultraBeast.tip", name),
                    c.ultraBeastWeight(beast), v -> shown.ultraBeastWorldWeights.put(beast, v));
        }
        decimal("progressionBeatenUltraBeast", c.progressionBeatenUltraBeastWeight,
                v -> shown.progressionBeatenUltraBeastWeight = v);

        header("legendaries", tip("legendaries"));
        toggle("bossCatches", c.bossCatches, v -> shown.bossCatches = v);
        toggle("cosmogSummon", c.cosmogSummon, v -> shown.cosmogSummon = v);
        monuments(c);

        header("hyperspace", null);
        decimal("hyperspaceLegendaryShiny", c.hyperspaceLegendaryShinyOneIn,
                v -> shown.hyperspaceLegendaryShinyOneIn = v);

        // Standard wormholes' star table.
        header("standardStars", tip("standardStars"));
        // Five rows for star indices 0 to 4, labelled one higher, so index 0 reads as star 1.
        for (int s = 0; s < 5; s++) {
            int star = s;
            // One description per row, worded per star.
            whole(Component.translatable(KEY + "star", star + 1),
                    Component.translatable(KEY + "standardStar.tip", star + 1),
                    c.standardDistortionStarWeights[star],
                    v -> shown.standardDistortionStarWeights[star] = v);
        }

        header("stars", tip("stars"));
        for (int s = 0; s < 5; s++) {
            int star = s;
            whole(Component.translatable(KEY + "star", star + 1),
                    Component.translatable(KEY + "star.tip", star + 1),
                    c.distortionStarWeights[star], v -> shown.distortionStarWeights[star] = v);
        }

        header("donuts", tip("donuts"));
        decimal("sparkling", c.sparklingPowerMultiplier, v -> shown.sparklingPowerMultiplier = v);
        decimal("alpha", c.alphaPowerMultiplier, v -> shown.alphaPowerMultiplier = v);
        decimal("humungo", c.humungoPowerMultiplier, v -> shown.humungoPowerMultiplier = v);
        decimal("teensy", c.teensyPowerMultiplier, v -> shown.teensyPowerMultiplier = v);
        decimal("item", c.itemPowerMultiplier, v -> shown.itemPowerMultiplier = v);
        decimal("bigHaul", c.bigHaulPowerMultiplier, v -> shown.bigHaulPowerMultiplier = v);
        decimal("encounter", c.encounterPowerMultiplier, v -> shown.encounterPowerMultiplier = v);
        decimal("catching", c.catchingPowerMultiplier, v -> shown.catchingPowerMultiplier = v);

        // Three 100-wide buttons with 4-pixel gaps span 308, so half is 154. The buttons start at
        // centre−154, centre−50 and centre+54, and the last ends at centre+154.
        int y = this.height - FOOTER + 8;
        int half = (300 + 8) / 2;
        this.addRenderableWidget(Button.builder(Component.translatable(KEY + "reset"), b -> {
            // Only shown is replaced; nothing is saved until Done, and Cancel still discards the
            // defaults.
            shown = GameplayConfig.defaults();
            this.rebuildWidgets();
        }).bounds(this.width / 2 - half, y, 100, 20).build());
        this.addRenderableWidget(Button.builder(CommonComponents.GUI_CANCEL, b -> this.onClose())
                .bounds(this.width / 2 - half + 100 + 4, y, 100, 20).build());
        this.addRenderableWidget(Button.builder(CommonComponents.GUI_DONE, b -> {
            // A box whose text fails to parse leaves its field as it already stood in shown.
            for (Consumer<GameplayConfig> read : reads) read.accept(shown);
            // The second argument is true when there is no connection or the client hosts its own
            // single-player server.
            GameplayConfig.save(shown,
                    this.minecraft.getConnection() == null || this.minecraft.hasSingleplayerServer());
            this.onClose();
        }).bounds(this.width / 2 - half + 200 + 8, y, 100, 20).build());
    }

    /** A row's or section's help line: its key, suffixed. */
    private static Component tip(String name) {
        return Component.translatable(KEY + name + ".tip");
    }

    private void header(String name, @Nullable Component tip) {
        list.add(new Row(
                Component.translatable(KEY + name)
                        .withStyle(ChatFormatting.WHITE, ChatFormatting.BOLD, ChatFormatting.UNDERLINE),
                null, tip));
    }

    /** A whole-number row, keyed for its label and help line. */
    private void whole(String name, int value, IntConsumer set) {
        whole(Component.translatable(KEY + name), tip(name), value, set);
    }

    private void whole(Component label, @Nullable Component tip, int value, IntConsumer set) {
        // Digits only, so no sign is possible. Nine digits at most means the largest entry,
        // 999,999,999, fits in an int and parseInt cannot overflow. An emptied box fails to parse
        // and is skipped.
        EditBox box = box(label, String.valueOf(value), "[0-9]*");
        reads.add(c -> {
            try { set.accept(Integer.parseInt(box.getValue())); }
            catch (NumberFormatException ignored) { }
        });
        list.add(new Row(label, box, tip));
    }

    /** A decimal row, keyed for its label and help line. */
    private void decimal(String name, double value, DoubleConsumer set) {
        decimal(Component.translatable(KEY + name), tip(name), value, set);
    }

    /** A decimal row that keeps its value when untouched: reopening shouldn't round every weight it shows. */
    private void decimal(Component label, @Nullable Component tip, double value, DoubleConsumer set) {
        // 3.0 opens as "3" and 0.125 opens as "0.13".
        String opened = value == Math.rint(value)
                ? String.valueOf((long) value) : String.format(Locale.ROOT, "%.2f", value);
        // The filter admits "5.", ".5" and a lone "."; the first two parse as 5.0 and 0.5, while
        // "." throws and is ignored.
        EditBox box = box(label, opened, "[0-9]*[.]?[0-9]*");
        reads.add(c -> {
            // Text left as it opened is not parsed, so a stored 0.125 is kept rather than
            // overwritten with 0.13.
            if (box.getValue().equals(opened)) return;
            try { set.accept(Double.parseDouble(box.getValue())); }
            catch (NumberFormatException ignored) { }
        });
        list.add(new Row(label, box, tip));
    }

    private EditBox box(Component label, String value, String allowed) {
        EditBox box = new EditBox(this.font, 0, 0, BOX_WIDTH, 18, label);
        box.setMaxLength(9);
        box.setValue(value);
        // String.matches needs the whole text to match, and the filter vetoes any edit whose
        // result fails the pattern.
        box.setFilter(s -> s.matches(allowed));
        return box;
    }

    /** An on/off row; the value is read back when Done is pressed. */
    private void toggle(String name, boolean value, Consumer<Boolean> set) {
        // A one-element array lets the click handler flip the state while the reader added below
        // sees the latest value at Done.
        boolean[] on = { value };
        Button button = Button.builder(CommonComponents.optionStatus(value),
                b -> {
                    on[0] = !on[0];
                    b.setMessage(CommonComponents.optionStatus(on[0]));
                }).size(BOX_WIDTH, 18).build();
        reads.add(c -> set.accept(on[0]));
        list.add(new Row(Component.translatable(KEY + name), button, tip(name)));
    }

    /** The one toggle that writes a string. */
    private void monuments(GameplayConfig c) {
        // both starts true when the config does not leave legendaries to monuments. The reader
        // writes "both" or "monuments" into the config handed to it at Done.
        boolean[] both = { !c.leaveToMonuments() };
        Button button = Button.builder(monumentsLabel(both[0]),
                b -> {
                    both[0] = !both[0];
                    b.setMessage(monumentsLabel(both[0]));
                }).size(BOX_WIDTH, 18).build();
        reads.add(c2 -> c2.legendaryMonuments = both[0] ? "both" : "monuments");
        list.add(new Row(Component.translatable(KEY + "monuments"), button, tip("monuments")));
    }

    private static Component monumentsLabel(boolean both) {
        return Component.translatable(KEY + (both ? "monuments.both" : "monuments.leave"));
    }

    /**
     * Assigned at the top of init, before any header or row adds to it.
     */
    private Rows list;

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        super.render(graphics, mouseX, mouseY, partialTick);
        // Title at y 8 and a grey second line at y 20, both inside the HEADER band above the list.
        graphics.drawCenteredString(this.font, this.title, this.width / 2, 8, 0xFFFFFF);
        graphics.drawCenteredString(this.font,
                Component.translatable(KEY + "server").withStyle(ChatFormatting.GRAY),
                this.width / 2, 20, 0xFFFFFF);
    }

    @Override
    public void onClose() {
        this.minecraft.setScreen(this.parent);
    }

    /** One entry: its label and, under most, one widget held to the right. */
    private final class Row extends ContainerObjectSelectionList.Entry<Row> {

        private final Component label;
        /** Null under the headers. */
        private final AbstractWidget widget;
        /** Null where the name speaks for itself. */
        private final Component tip;

        private Row(Component label, @Nullable AbstractWidget widget,
                    @Nullable Component tip) {
            this.label = label;
            this.widget = widget;
            this.tip = tip;
        }

        @Override
        public void render(GuiGraphics graphics, int index, int top, int left, int width, int height,
                           int mouseX, int mouseY, boolean hovered, float partialTick) {
            // Drawn 6 pixels down inside the ROW-high entry so the text sits roughly level with
            // the 18-high widget.
            graphics.drawString(GameplayConfigScreen.this.font, label,
                    left, top + 6, 0xFFFFFF);

            // Tooltip only while hovering the label text itself.
            if (tip != null && hovered
                    && mouseX >= left && mouseX < left + GameplayConfigScreen.this.font.width(label)) {
                GameplayConfigScreen.this.setTooltipForNextRenderPass(
                        GameplayConfigScreen.this.font.split(tip, TIP_WIDTH));
            }
            if (widget == null) return;

            // Positioned every frame from the entry's current, scrolled bounds, and right-aligned
            // within the row width.
            widget.setPosition(left + width - BOX_WIDTH, top + 1);
            widget.render(graphics, mouseX, mouseY, partialTick);
        }

        @Override
        public List<? extends GuiEventListener> children() {
            // Returning the widget here routes clicks, keys and focus to it; headers return an
            // empty list and so take no input.
            return widget == null ? List.of() : List.of(widget);
        }

        @Override
        public List<? extends NarratableEntry> narratables() {
            return widget == null ? List.of() : List.of(widget);
        }
    }

    /** The scrolling list of rows. */
    private final class Rows extends ContainerObjectSelectionList<Row> {

        private Rows(Minecraft minecraft, int width, int height, int top) {
            // Every entry gets the same height, ROW.
            super(minecraft, width, height, top, ROW);
        }

        private void add(Row row) {
            addEntry(row);
        }

        @Override
        public int getRowWidth() {
            // Rows are 340 wide, so each side reaches 170 from the centre.
            return 300 + 40;
        }

        @Override
        protected int getScrollbarPosition() {
            // Placed 8 pixels past the right edge of the 340-wide rows, at centre+178.
            return this.width / 2 + 170 + 8;
        }
    }
}
