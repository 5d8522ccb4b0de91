package dev.alrarex.wormholes.client;

import com.cobblemon.mod.common.client.CobblemonClient;
import com.cobblemon.mod.common.client.CobblemonResources;
import com.cobblemon.mod.common.client.render.RenderHelperKt;
import com.mojang.blaze3d.systems.RenderSystem;

import dev.alrarex.wormholes.client.cinematic.Cinematics;
import dev.alrarex.wormholes.client.cinematic.UltraBurstCinematic;
import dev.alrarex.wormholes.network.BossHudPayload;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import kotlin.Pair;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.locale.Language;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.chat.Style;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.common.NeoForge;

/**
 * Health bars for bosses, drawn at the top of the screen with the boss's name, level, major status
 * and stat stages. A bar fades in while its boss is shown during a battle and fades out once hidden.
 */
public final class BossHud {

    // Bar layout, anchored to the top of the screen.
    private static final int BAR_WIDTH = 182;
    private static final int BAR_HEIGHT = 8;
    private static final int BAR_TOP = 13;
    private static final int NAME_TOP = 3;
    private static final int LEVEL_GAP = 4;
    private static final int SIDE_ROOM = 156;
    private static final int GLYPH_HEIGHT = 7;
    private static final int MIN_WIDTH = 80;
    private static final int NAME_BASELINE = 7;

    // The major statuses that get a badge beside the name, drawn from Cobblemon's status sprite sheet.
    private static final int STATUS_WIDTH = 37;
    private static final int STATUS_HEIGHT = GLYPH_HEIGHT;
    private static final int STATUS_SHOWN = 24;
    private static final int STATUS_GAP = 4;
    private static final Set<String> STATUSES = Set.of("par", "brn", "psn", "tox", "slp", "frz");
    private static final int OUTLINE = 0x2F2F2F;
    private static final int EMPTY = 0x676767;
    private static final int TEXT = 0xFFFFFF;

    // Stat stage boxes, in the same large font as the name.
    private static final int BOX_HEIGHT = 11;
    private static final int BOX_GAP = 3;
    private static final int BOX_EDGE = 0x8d8d8d;
    private static final int BOX_FILL = EMPTY;

    // A bar drains this fast at minimum; a hard hit still moves quickly, small hits glide.
    private static final float MIN_SPEED = 0.15F;
    private static final float EASE_RATE = 2.5F;
    private static final float FADE_SPEED = 4.0F;
    private static final float MIN_ALPHA = 0.05F;

    private static final String[] STATS = { "atk", "def", "spa", "spd", "spe", "accuracy", "evasion" };
    private static final String[] STAT_LABELS = { "ATK", "DEF", "SPA", "SPD", "SPE", "ACC", "EVA" };

    // Cobblemon's large font in bold, used for the name, the status label and the stat boxes.
    private static final Style LARGE = Style.EMPTY.withFont(CobblemonResources.INSTANCE.getDEFAULT_LARGE()).withBold(true);

    private static final int STACK_GAP = -2;

    /**
     * Per-boss animation state. display is the drawn health fraction and lags behind payload.hp().
     * visibility runs from 0 to 1 and sets the alpha.
     */
    private static final class Bar {
        BossHudPayload payload;
        boolean shown;
        float display;
        float visibility;

        Bar(BossHudPayload payload) {
            this.payload = payload;
            // Start at the current health so a new bar doesn't drain in from empty. visibility
            // starts at 0, so the bar fades in.
            this.display = Mth.clamp(payload.hp(), 0.0F, 1.0F);
        }
    }

    /**
     * Keyed by entity id. Insertion order is the top-to-bottom stacking order of the bars.
     */
    private static final Map<Integer, Bar> bars = new LinkedHashMap<>();

    private BossHud() {
    }

    public static void register() {
        // Bars are dropped on logout so none carry over to the next world or server.
        NeoForge.EVENT_BUS.addListener(ClientPlayerNetworkEvent.LoggingOut.class, event -> reset());
    }

    public static void receive(BossHudPayload payload) {
        Bar bar = bars.get(payload.entityId());
        // Hiding only clears the flag, and draw fades the bar out and removes it once invisible. A
        // hide for an unknown id is ignored.
        if (!payload.shown()) {
            if (bar != null) {
                bar.shown = false;
            }
            return;
        }
        if (bar == null) {
            bar = new Bar(payload);
            bars.put(payload.entityId(), bar);
        } else if (!bar.shown && bar.visibility <= 0.0F) {
            bar.display = Mth.clamp(payload.hp(), 0.0F, 1.0F);
        }
        bar.payload = payload;
        bar.shown = true;
    }

    /** Whether a boss's bar is shown during a battle, so the opponent's tiles can be hidden. */
    public static boolean hidesOpponentTiles() {
        if (CobblemonClient.INSTANCE.getBattle() == null) {
            return false;
        }
        for (Bar bar : bars.values()) {
            if (bar.shown) {
                return true;
            }
        }
        return false;
    }

    private static void reset() {
        bars.clear();
    }

    /** Returns true while a bar (or a fade-out) is on screen. */
    public static boolean draw(GuiGraphics g, DeltaTracker delta) {
        if (bars.isEmpty()) return false;
        Minecraft mc = Minecraft.getInstance();
        // Seconds since the last frame, at 20 ticks a second. It is zero while paused, which
        // freezes fades and drains.
        float dt = mc.isPaused() ? 0.0F : delta.getRealtimeDeltaTicks() / 20.0F;
        boolean battle = CobblemonClient.INSTANCE.getBattle() != null;

        boolean any = false;
        Iterator<Bar> it = bars.values().iterator();
        while (it.hasNext()) {
            Bar bar = it.next();
            // A bar fades in only while shown and in a battle. At FADE_SPEED 4 a full fade takes a
            // quarter second.
            bar.visibility = Mth.clamp(bar.visibility + (bar.shown && battle ? dt : -dt) * FADE_SPEED, 0.0F, 1.0F);

            float target = Mth.clamp(bar.payload.hp(), 0.0F, 1.0F);
            float gap = target - bar.display;
            // Drain speed scales with the remaining gap and is floored at MIN_SPEED per second. A
            // gap of 0.8 moves at 2.0 a second; a gap of 0.04 moves at 0.15.
            float step = Math.max(MIN_SPEED, Math.abs(gap) * EASE_RATE) * dt;
            // Snap when the next step would overshoot, so display settles exactly on the target.
            bar.display = (Math.abs(gap) <= step) ? target : bar.display + Math.signum(gap) * step;

            if (bar.visibility <= 0.0F) {
                // Only bars that are both invisible and hidden are removed. A shown bar outside
                // battle stays at zero visibility.
                if (!bar.shown) it.remove();
                continue;
            }
            any = true;
        }
        if (!any) return false;
        // The bars still exist while other UI takes the screen, so they are reported as on screen.
        if (mc.options.hideGui || BossTransition.hidesUi() || UltraBurstCinematic.isShowing() || Cinematics.isShowing()) return true;

        // GUI scale, at least 1. The bar and the percentage are drawn in raw pixels, with GUI
        // units multiplied by s.
        int s = Math.max(1, (int) mc.getWindow().getGuiScale());
        int screenWidth = g.guiWidth();
        // Shrink to the screen width when the side rooms can no longer hold a full-size bar.
        int width = Math.max(MIN_WIDTH, Math.min(BAR_WIDTH, screenWidth - SIDE_ROOM * 2));
        int slant = GLYPH_HEIGHT / 2;
        // The slanted bar spans width + slant, so that whole footprint is centred.
        int left = (screenWidth - width - slant) / 2;
        float centre = left + (width + slant) / 2.0F;
        int top = 0;

        for (Map.Entry<Integer, Bar> entry : bars.entrySet()) {
            Bar bar = entry.getValue();
            if (bar.visibility <= 0.0F) continue;
            BossHudPayload p = bar.payload;
            // Measured even when too faint to draw, so the bars below keep their place while this
            // one fades.
            int bottom = stagesBottom(mc.font, p, width + slant);
            // Minecraft's font draws colours whose top alpha bits are zero as opaque, so the
            // faintest frames are skipped rather than flashing.
            if (bar.visibility >= MIN_ALPHA) {
                // Alpha goes in the top byte and is ORed with the RGB constants.
                int alpha = Math.round(bar.visibility * 255.0F) << 24;
                g.pose().pushPose();
                g.pose().translate(0.0F, top, 0.0F);
                g.pose().pushPose();
                g.pose().scale(1.0F / s, 1.0F / s, 1.0F);
                // alive comes from the payload, not the eased value, so a boss with any health
                // left never reads as empty.
                bar(g, s, left, width, alpha, p.hp() > 0.0F, bar.display);
                percentage(g, mc.font, s, centre, alpha, p.hp() > 0.0F, bar.display);
                g.pose().popPose();
                title(g, mc.font, s, p, centre, alpha);
                stages(g, mc.font, p, centre, width + slant, alpha);
                g.pose().popPose();
            }
            // Each bar brings its stage boxes under it, and the next boss's bar sits below them.
            top += bottom + STACK_GAP;
        }
        return true;
    }

    private static void bar(GuiGraphics g, int s, int left, int width, int alpha, boolean alive, float display) {
        // A red-green shade for the current fraction, darkened to 80%, with a fixed blue.
        Pair<Float, Float> redGreen = RenderHelperKt.getDepletableRedGreen(display, 0.5F, 0.2F);
        int hp = alpha
                | channel(redGreen.getFirst() * 0.80F) << 16
                | channel(redGreen.getSecond() * 0.80F) << 8
                | channel(0.27F);
        int outline = alpha | OUTLINE;
        int empty = alpha | EMPTY;

        for (int row = 0; row < BAR_HEIGHT; row++) {
            // Upper rows sit further right by shift(row) GUI units. All coordinates here are
            // pixels.
            int x0 = (left + shift(row)) * s;
            int x1 = x0 + width * s;
            int y0 = (BAR_TOP + row) * s;
            int y1 = y0 + s;
            if (row == 0 || row == BAR_HEIGHT - 1) {
                // The top and bottom rows are solid outline.
                g.fill(x0, y0, x1, y1, outline);
                continue;
            }
            int inner0 = x0 + s;
            int inner1 = x1 - s;
            // The fill is measured in interior pixels, so the drain moves a pixel at a time rather
            // than a GUI unit.
            int filled = Math.round(display * (inner1 - inner0));
            if (alive) filled = Math.max(filled, 1);
            int split = inner0 + filled;
            g.fill(x0, y0, inner0, y1, outline);
            g.fill(inner1, y0, x1, y1, outline);
            if (split > inner0) g.fill(inner0, y0, split, y1, hp);
            if (split < inner1) g.fill(split, y0, inner1, y1, empty);
        }
    }

    private static void percentage(GuiGraphics g, Font font, int s, float centre, int alpha,
                                   boolean alive, float display) {
        // Round up, less a hair so float noise just above a whole percent doesn't add one.
        int percent = Mth.clamp(Mth.ceil(display * 100.0F - 0.001F), 0, 100);
        // With the ceiling, 99.2% reads 100% and 0.3% reads 1%. A living boss never reads 0%.
        if (alive) percent = Math.max(percent, 1);
        String text = percent + "%";

        // The text is scaled to fit inside the bar's outline.
        int inside = (BAR_HEIGHT - 2) * s;
        // Text scale in pixels, fitted to the six inner rows and kept below s. s=2 gives 1, s=3
        // gives 2, and s=4 gives 3.
        int k = Math.max(1, Math.min(s - 1, inside / GLYPH_HEIGHT));
        // centre is in GUI units, so it is converted to the k-scaled space before the string is
        // centred.
        int x = Math.round(centre * s / k - font.width(text) / 2.0F);
        // Centres the k-scaled glyph height vertically within the inner rows.
        int y = Math.round(((BAR_TOP + 1) * s + (inside - GLYPH_HEIGHT * k) / 2.0F) / k);

        g.pose().pushPose();
        g.pose().scale(k, k, 1.0F);
        g.drawString(font, text, x, y, alpha | TEXT, true);
        g.pose().popPose();
    }

    private static void title(GuiGraphics g, Font font, int s, BossHudPayload p, float centre, int alpha) {
        // The name is used as a translation key when one exists, and otherwise shown as it stands.
        Component name = (Language.getInstance().has(p.name())
                ? Component.translatable(p.name())
                : Component.literal(p.name())).withStyle(LARGE);
        Component level = Component.translatable("cobblemon.ui.lv").append(String.valueOf(p.level()));

        // The boss's first major status condition, if it has one (see STATUSES).
        String major = null;
        // status is a comma-separated list, and null means none. The first listed major status
        // wins and the rest are ignored.
        for (String part : (p.status() == null ? "" : p.status()).toLowerCase(Locale.ROOT).split(",")) {
            String id = part.trim();
            if (major == null && STATUSES.contains(id)) major = id;
        }

        // Measure the whole title first, so the name, the gap, the level and the status badge, when
        // there is one, read as one unit centred on the bar.
        int k = Math.max(1, s / 2);
        float small = (float) k / s;
        int nameWidth = font.width(name);
        float levelWidth = font.width(level) * small;
        float badgeWidth = major != null ? STATUS_SHOWN + STATUS_GAP : 0.0F;
        float total = nameWidth + LEVEL_GAP + levelWidth + badgeWidth;
        int x = Math.round(centre - total / 2.0F);
        g.drawString(font, name, x, NAME_TOP, alpha | TEXT, true);

        // The level follows right after the name, drawn smaller.
        float levelX = (float) ((x + nameWidth + LEVEL_GAP) * s) / k;
        // Puts the bottom of the level glyphs on NAME_TOP + NAME_BASELINE, the name's baseline.
        float levelY = (float) ((NAME_TOP + NAME_BASELINE) * s) / k - GLYPH_HEIGHT;
        g.pose().pushPose();
        g.pose().scale(1.0F / s, 1.0F / s, 1.0F);
        g.pose().scale(k, k, 1.0F);
        g.drawString(font, level, Math.round(levelX), Math.round(levelY), alpha | TEXT, true);
        g.pose().popPose();

        if (major == null) return;
        // The status sprite, taken from the right half of its sheet.
        int badgeX = Mth.ceil(x + nameWidth + LEVEL_GAP + levelWidth) + STATUS_GAP;
        ResourceLocation texture = ResourceLocation.fromNamespaceAndPath("cobblemon",
                "textures/gui/battle/battle_status_" + major + ".png");
        RenderSystem.enableBlend();
        // setColor tints every later draw, so it carries the fade here and is reset straight
        // after.
        g.setColor(1.0F, 1.0F, 1.0F, (alpha >>> 24) / 255.0F);
        g.blit(texture, badgeX, NAME_TOP + 1, STATUS_WIDTH, 0.0F, STATUS_WIDTH, STATUS_HEIGHT, STATUS_WIDTH * 2, STATUS_HEIGHT);
        g.setColor(1.0F, 1.0F, 1.0F, 1.0F);
        RenderSystem.disableBlend();

        // The localized short status name, in the large font, on the sprite's left edge.
        Component badge = Component.translatable("cobblemon.ui.status." + major).withStyle(LARGE);
        g.drawString(font, badge, badgeX + 3, NAME_TOP, alpha | TEXT, false);
    }

    /** One labelled box text for each of the boss's changed stat stages. */
    private static List<Component> boxes(BossHudPayload p) {
        List<Component> boxes = new ArrayList<>();
        for (int i = 0; i < STATS.length; i++) {
            // Boxes follow STATS order, and a missing stat counts as unchanged.
            Integer stage = p.stages().get(STATS[i]);
            // Only stats that have been changed get a box.
            if (stage == null || stage == 0) continue;
            Component label = Component.translatableWithFallback(
                    "gui.battle.mega_showdown.stat." + STATS[i], STAT_LABELS[i]);
            MutableComponent text = Component.translatableWithFallback("gui.battle.mega_showdown.stat",
                    "%s %s", label, stage > 0 ? "+" + stage : String.valueOf(stage));
            boxes.add(text.setStyle(LARGE));
        }
        return boxes;
    }

    // Where the stage boxes end: they flow into centred rows as wide as the room allows, neighbours
    // sharing a one-pixel edge.
    private static int stagesBottom(Font font, BossHudPayload p, int room) {
        // Rows must break exactly as in stages, or the bars below would stack at the wrong height.
        List<Component> boxes = boxes(p);
        int y = NAME_BASELINE + GLYPH_HEIGHT * 2;
        int from = 0;
        if (!boxes.isEmpty()) y += 4;
        while (from < boxes.size()) {
            // Width starts at 1 because neighbours overlap by one pixel. Boxes 20 and 30 wide make
            // a row 49 wide.
            int to = from, width = 1;
            // The first box of a row is always taken, even when wider than the room, so the loop
            // always advances.
            while (to < boxes.size() && (to == from || width + boxWidth(font, boxes.get(to)) - 1 <= room)) {
                width += boxWidth(font, boxes.get(to)) - 1;
                to++;
            }
            from = to;
            y += BOX_HEIGHT - 1;
        }
        return y;
    }

    private static void stages(GuiGraphics g, Font font, BossHudPayload p, float centre, int room, int alpha) {
        List<Component> boxes = boxes(p);
        int y = NAME_BASELINE + GLYPH_HEIGHT * 2 + BOX_GAP;
        int from = 0;
        while (from < boxes.size()) {
            int to = from, width = 1;
            while (to < boxes.size() && (to == from || width + boxWidth(font, boxes.get(to)) - 1 <= room)) {
                width += boxWidth(font, boxes.get(to)) - 1;
                to++;
            }
            int x = Math.round(centre - width / 2.0F);
            // Each box starts on the last pixel of the previous one.
            for (int i = from; i < to; i++) x += box(g, font, boxes.get(i), x, y, alpha) - 1;
            from = to;
            y += BOX_HEIGHT - 1;
        }
    }

    private static int boxWidth(Font font, Component text) {
        // The text width plus 5 pixels of padding (BOX_HEIGHT / 2).
        return font.width(text) + BOX_HEIGHT / 2;
    }

    private static int box(GuiGraphics g, Font font, Component text, int x, int y, int alpha) {
        int width = boxWidth(font, text);
        int border = 2;
        int inset = 3;
        g.fill(x, y, x + width, y + BOX_HEIGHT, alpha | BOX_EDGE);
        g.fill(x + border, y + border, x + width - border, y + BOX_HEIGHT - border, alpha | BOX_FILL);
        g.renderOutline(x, y, width, BOX_HEIGHT, alpha | OUTLINE);
        g.drawString(font, text, x + inset, y + 1, alpha | TEXT, false);
        return width;
    }

    private static int shift(int row) {
        // Half a pixel a row, which slants the bar into a parallelogram.
        return (GLYPH_HEIGHT - row) / 2;
    }

    private static int channel(float value) {
        // Clamped so a value outside 0..1 can't spill into the neighbouring channel.
        return Mth.clamp(Math.round(value * 255.0F), 0, 255);
    }
}
