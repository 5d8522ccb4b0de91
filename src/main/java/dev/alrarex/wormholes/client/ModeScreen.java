package dev.alrarex.wormholes.client;

import dev.alrarex.Packets;
import dev.alrarex.wormholes.Wormholes;
import dev.alrarex.wormholes.client.render.ModeStage;
import dev.alrarex.wormholes.modes.HwMode;
import dev.alrarex.wormholes.network.ModeChoicePayload;
import dev.alrarex.wormholes.network.ModePromptPayload;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.resources.language.I18n;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.network.PacketDistributor;

import org.jetbrains.annotations.Nullable;
import org.lwjgl.glfw.GLFW;

/// Screen that asks the player to pick a mode once the server has sent a
/// prompt. The picked mode is sent back to the server on confirm.
public final class ModeScreen extends Screen {

    private static final String KEY = "mode.hyperspace_wormholes.";
    /**
     * Also the number of text columns: index 0 belongs to STANDARD, index 1 to every other mode.
     */
    private static final int LINES = 2;
    /// Widest a text column may get.
    private static final int MAX_COLUMN = 240;
    /**
     * Gap between a mode's name and its description.
     */
    private static final int NAME_GAP = 3;
    /// Height of the gap between paragraphs.
    private static final int LINE_GAP = 2;
    /// Space kept free at the bottom for the note and the confirm button.
    private static final int BOTTOM = 46;
    private static final int PAD = 5;
    private static final int TITLE_BOTTOM = 16;
    private static final int ART_GAP = 6;
    private static final int BAND_PAD = 8;
    /**
     * Tried largest first; when none fits, the last and smallest one stays.
     */
    private static final float[] TEXT_SCALES = {1.0f, 0.75f, 0.60f};
    /// Distance kept between text columns and the bolt or screen edge.
    private static final int BOLT_CLEAR = 10;
    private static final int TEXT = 0xE0E0E0;
    private static final int DIM_TEXT = 0x9A9A9A;
    private static final int NOTE = 0xA8A8A8;
    private static final int TITLE = 0xFFFFFF;

    /// Set when the server prompts for a mode; cleared on confirm and when
    /// logging out.
    private static boolean pending;

    private final ModeStage stage = new ModeStage();
    private final long openedAt = Util.getMillis();
    private HwMode selected = HwMode.STANDARD;
    @Nullable
    private HwMode hovered;
    /// Last mode logged as shown, so the debug line is only written on a
    /// change.
    @Nullable
    private HwMode shownLogged;
    /// Hover only counts once the mouse has moved since the last pick.
    private boolean movedSincePick;
    private int textTop;
    private int noHoverFrom;
    private final int[] centres = new int[LINES];
    private final int[] columns = new int[LINES];
    private float textScale = 1.0f;

    public ModeScreen() {
        super(Component.translatable("mode.hyperspace_wormholes.title"));
    }

    /// Hooks up the prompt payload, the logout reset, the tick that opens
    /// the screen and the stage's shader.
    public static void register(final IEventBus modBus) {
        // The prompt only sets the flag; a later client tick opens the screen.
        Packets.onClient(ModePromptPayload.TYPE, p -> pending = true);
        NeoForge.EVENT_BUS.addListener(ClientPlayerNetworkEvent.LoggingOut.class, e -> pending = false);
        NeoForge.EVENT_BUS.addListener(ClientTickEvent.Post.class,
                e -> tick(Minecraft.getInstance()));
        ModeStage.registerShader(modBus);
    }

    /// Opens the screen while a prompt is pending, the player is in a world
    /// and no other screen, overlay or ride is in the way.
    private static void tick(final Minecraft mc) {
        // The flag is cleared only on confirm or logout, so if another screen replaces this one,
        // it reopens once nothing is in the way.
        if (!pending || mc.player == null || mc.level == null
                || mc.screen != null || mc.getOverlay() != null
                || RideClient.isActive()
                || RideClient.isCovered()) return;
        mc.setScreen(new ModeScreen());
    }

    @Override
    protected void init() {
        final int bandTop = ModeStage.bandTop(0, this.height);
        final int room = this.height - BOTTOM - bandTop - TITLE_BOTTOM;
        // Has to run before textHeight, since the wrap width of every line comes from the column
        // widths.
        this.columns(bandTop);
        // Biggest text scale whose text still fits the room.
        for (final float s : TEXT_SCALES) {
            this.textScale = s;
            if (this.textHeight() <= room) break;
        }
        this.textTop = bandTop + BAND_PAD;
        this.stage.frame(TITLE_BOTTOM, bandTop - ART_GAP);
        final int end = this.textTop + this.textHeight() + BAND_PAD;
        this.stage.bandEnds(end, end);
        // Hovering below the text band, over the note or button, does not change which mode is
        // shown.
        this.noHoverFrom = end;
        // 120 wide, centred, 26 from the bottom: inside the BOTTOM strip, below the note.
        this.addRenderableWidget(Button.builder(
                        Component.translatable(KEY + "confirm"), b -> this.confirm())
                .bounds(this.width / 2 - 60, this.height - 26, 120, 20)
                .build());
    }

    /// The mode's description lines wrapped to its column; a null entry marks
    /// the gap between paragraphs. Without colour, formatting is stripped.
    private List<FormattedCharSequence> lines(final HwMode mode, final boolean colour) {
        final List<FormattedCharSequence> all = new ArrayList<>();
        for (int line = 1; line <= LINES; line++) {
            final String key = mode.translationKey() + ".line" + line;
            if (!I18n.exists(key)) continue;
            Component text = Component.translatable(key);
            // Plain text, so formatting codes in the translation cannot override the grey it is
            // drawn in.
            if (!colour) text = Component.literal(ChatFormatting.stripFormatting(text.getString()));
            all.addAll(this.font.split(text,
                    Math.round(this.columns[mode == HwMode.STANDARD ? 0 : 1] / this.textScale)));
            all.add(null); // the gap between paragraphs
        }
        all.remove(all.size() - 1); // no gap after the last paragraph
        return all;
    }

    /// Places the two text columns either side of the bolt, using the bolt's
    /// furthest reach over the whole band; both columns get the narrower
    /// width.
    private void columns(final int bandTop) {
        int left = this.width;
        int right = 0;
        final float swing = ModeStage.pushReach(this.width);
        // Every row from the band top down, with the bolt pushed fully left and fully right, so no
        // swing reaches a column.
        for (int y = bandTop; y < this.height; y++) {
            left = Math.min(left, ModeStage.boltX(0, this.width, this.height, y, -swing));
            right = Math.max(right, ModeStage.boltX(0, this.width, this.height, y, swing));
        }
        final int[][] corridors = {{BOLT_CLEAR, left - BOLT_CLEAR}, {right + BOLT_CLEAR, this.width - BOLT_CLEAR}};
        // Kept between 60 and MAX_COLUMN. Screen 400 wide with the bolt between 170 and 230:
        // corridors 10–160 and 240–390, both 150 wide, centres 85 and 315.
        final int width = Math.max(60, Math.min(MAX_COLUMN, Math.min(
                corridors[0][1] - corridors[0][0], corridors[1][1] - corridors[1][0])));
        for (int i = 0; i < LINES; i++) {
            this.centres[i] = (corridors[i][0] + corridors[i][1]) / 2;
            this.columns[i] = width;
        }
    }

    private int textHeight() {
        // Name, gap and the taller description, so both columns share one band height.
        return this.font.lineHeight + NAME_GAP
                + Math.max(this.rows(HwMode.STANDARD), this.rows(HwMode.PROGRESSION));
    }

    /// Height of one wrapped line at the current text scale.
    private float lineStep() {
        return this.font.lineHeight * this.textScale;
    }

    /// Height of a mode's description, paragraph gaps included.
    private int rows(final HwMode mode) {
        float rows = 0.0f;
        for (final FormattedCharSequence line : this.lines(mode, true)) {
            rows += line == null ? LINE_GAP : this.lineStep();
        }
        // Rounded once over the total, so fractional scaled line heights do not each lose their
        // remainder.
        return Math.round(rows);
    }

    private int columnCentre(final HwMode mode) {
        return this.centres[mode == HwMode.STANDARD ? 0 : 1];
    }

    /// The mode drawn in colour: the hovered side if any, else the picked one.
    private HwMode shown(final int mouseX, final int mouseY) {
        this.hovered = null;
        // Only while the mouse has moved since the last pick and lies on screen above the end of
        // the text band.
        if (this.movedSincePick
                && mouseX >= 0 && mouseX < this.width && mouseY >= 0 && mouseY < this.noHoverFrom) {
            this.hovered = this.stage.sideAt(mouseX, mouseY);
        }
        final HwMode shown = this.hovered != null ? this.hovered : this.selected;
        // Logs only when the coloured side changes, not every frame.
        if (shown != this.shownLogged) {
            this.shownLogged = shown;
            Wormholes.LOGGER.debug("Mode screen: {} in colour, {} grey (picked {}, hovering {})",
                    shown, shown == HwMode.STANDARD ? HwMode.PROGRESSION : HwMode.STANDARD,
                    this.selected, this.hovered);
        }
        return shown;
    }

    @Override
    public void mouseMoved(final double mouseX, final double mouseY) {
        this.movedSincePick = true;
        super.mouseMoved(mouseX, mouseY);
    }

    /// Widgets get the click first; otherwise a click on a side picks that
    /// side's mode.
    @Override
    public boolean mouseClicked(final double mouseX, final double mouseY, final int button) {
        // Widgets come first, so a click on the confirm button never also picks a side.
        if (super.mouseClicked(mouseX, mouseY, button)) return true;
        final HwMode side = this.stage.sideAt(mouseX, mouseY);
        if (side == null) return false;
        this.selected = side;
        // The picked side shows in colour even with the pointer resting over the other side, until
        // the mouse moves again.
        this.movedSincePick = false;
        return true;
    }

    /// The choice has to be confirmed; Escape does not dismiss it.
    @Override
    public boolean shouldCloseOnEsc() {
        return false;
    }

    @Override
    public boolean keyPressed(final int key, final int scan, final int mods) {
        // Left and right arrows pick the left and right side.
        if (key == GLFW.GLFW_KEY_LEFT) {
            this.selected = HwMode.STANDARD;
            this.movedSincePick = false;
            return true;
        }
        if (key == GLFW.GLFW_KEY_RIGHT) {
            this.selected = HwMode.PROGRESSION;
            this.movedSincePick = false;
            return true;
        }
        return super.keyPressed(key, scan, mods);
    }

    private void confirm() {
        final ClientPacketListener connection = Minecraft.getInstance().getConnection();
        // The choice is sent only when the server has the channel; the flag is cleared and the
        // screen closed either way.
        if (connection != null && connection.hasChannel(ModeChoicePayload.TYPE)) {
            PacketDistributor.sendToServer(new ModeChoicePayload(this.selected.id()));
        }
        pending = false;
        this.onClose();
    }

    /// No background; the stage draws the whole screen.
    @Override
    public void renderBackground(final GuiGraphics g, final int mouseX, final int mouseY, final float partialTick) {
    }

    @Override
    public void render(final GuiGraphics g, final int mouseX, final int mouseY, final float partialTick) {
        final HwMode shown = this.shown(mouseX, mouseY);
        // Seconds since the screen opened drive the stage's animation.
        this.stage.draw(g, 0, 0, this.width, this.height, shown,
                (Util.getMillis() - this.openedAt) / 1000.0f, mouseX, mouseY);
        final int titleW = this.font.width(this.title);
        final int titleY = 5;
        plate(g, this.width / 2 - titleW / 2 - PAD - 2, titleY - 4,
                this.width / 2 + titleW / 2 + PAD + 2, titleY + this.font.lineHeight + 2);
        g.drawCenteredString(this.font, this.title, this.width / 2, titleY, TITLE);

        for (final HwMode mode : HwMode.values()) {
            final int cx = this.columnCentre(mode);
            Component name = Component.translatable(mode.translationKey());
            if (mode == this.selected) {
                // Picked mode: yellow and underlined. A mode that is neither picked nor shown goes
                // grey; the shown one keeps the title colour.
                name = name.copy().withStyle(ChatFormatting.YELLOW, ChatFormatting.UNDERLINE);
            } else if (mode != shown) {
                name = name.copy().withStyle(ChatFormatting.GRAY);
            }
            // Centres the shorter description vertically within the shared text band.
            final int nameTop = this.textTop + (this.textHeight() - (this.font.lineHeight + NAME_GAP + this.rows(mode))) / 2;
            g.drawCenteredString(this.font, name, cx, nameTop, TITLE);
            float y = nameTop + this.font.lineHeight + NAME_GAP;
            for (final FormattedCharSequence line : this.lines(mode, mode == shown)) {
                if (line == null) {
                    y += LINE_GAP;
                    continue;
                }
                // Translating to the column centre before scaling keeps each scaled line centred
                // there; push and pop limit the scale to this line.
                g.pose().pushPose();
                g.pose().translate(cx, y, 0.0f);
                g.pose().scale(this.textScale, this.textScale, 1.0f);
                g.drawString(this.font, line, -this.font.width(line) / 2, 0,
                        mode == shown ? TEXT : DIM_TEXT);
                g.pose().popPose();
                y += this.lineStep();
            }
        }
        final Component note = Component.translatable(KEY + "note");
        final int noteW = this.font.width(note);
        // Plate from 41 to 28 above the bottom, text at 38: clear of the button's top at 26.
        plate(g, this.width / 2 - noteW / 2 - PAD - 2, this.height - 41,
                this.width / 2 + noteW / 2 + PAD + 2, this.height - 28);
        g.drawCenteredString(this.font, note, this.width / 2, this.height - 38, NOTE);

        // Widgets are drawn last, over the stage.
        super.render(g, mouseX, mouseY, partialTick);
    }

    /// Rounded dark plate: up to three nested insets two pixels apart, each
    /// with its corners cut, so it darkens toward the middle.
    private static void plate(final GuiGraphics g, final int x0, final int y0, final int x1, final int y1) {
        for (int i = 0; i < 3; i++) {
            final int l = x0 + i * 2;
            final int t = y0 + i * 2;
            final int r = x1 - i * 2;
            final int b = y1 - i * 2;
            // Stops once an inset is under 6 pixels across, too small for its 2-pixel corner cuts.
            if (r - l < 6 || b - t < 6) break;
            // Each inset stacks on the ones outside it, so the middle ends up darkest.
            final int argb = (i == 0 ? 0x50 : 0x48) << 24 | 0x05040A;
            // Centre strip spans the full height; the two side strips skip 2 pixels at top and
            // bottom, cutting each corner by 2 by 2.
            g.fill(l + 2, t, r - 2, b, argb);
            g.fill(l, t + 2, l + 2, b - 2, argb);
            g.fill(r - 2, t + 2, r, b - 2, argb);
        }
    }
}
