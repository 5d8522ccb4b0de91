package dev.alrarex.hyperspace;

import com.cobblemon.mod.common.client.CobblemonClient;
import com.cobblemon.mod.common.client.gui.battle.BattleGUI;
import com.cobblemon.mod.common.pokemon.Pokemon;

import dev.alrarex.Packets;

import java.util.List;
import java.util.Objects;

import net.minecraft.ChatFormatting;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RenderGuiEvent;
import net.neoforged.neoforge.common.NeoForge;

// Draws the island's task checklist and its mission in the top left, scaled to fit either above the party column or
// beside it, whichever leaves the larger scale. A finished line is struck through and faded, with a green tick in its box.
// While the HoopaGlitch is active, letters of the labels are scrambled and the glitch overlay is drawn over the board.
public class TasksHud {
	// The check-box is a thin 7px outline with its tick, the text starts 11px in beside it.
	private static final int BOX = 7;
	private static final int INDENT = 11;
	// The height of one text row, and the gap between the tasks and the mission.
	private static final int LINE = 11;
	private static final int GAP = 4;
	// Each entry is two rows, the reward snugged one pixel under the text.
	private static final int ENTRY = LINE + LINE - 2;
	// The scale the board reaches once there is proper room, and the limit it shrinks to when the party hems it in.
	private static final float MAX = 0.9f;
	private static final float MIN = 0.5f;
	// Margins from the screen edges and the party, the height of one party slot, the party column's right edge, and the
	// room kept free at the bottom of the screen.
	private static final int LEFT = 4;
	private static final int TOP = 4;
	private static final int CLEAR = 4;
	private static final int PARTY_SLOT = 30;
	private static final int PARTY_RIGHT = 68;
	private static final int BOTTOM_KEEP = 48;
	// Keep the checklist hidden for this many ticks after it was last hidden, so it does not flicker in and out.
	private static final long LINGER = 20;
	private static final int WHITE = 0xFFFFFFFF;
	private static final int GREY = 0xFFAAAAAA;
	private static final int DARK = 0xFF555555;
	private static final int GREEN = 0xFF55FF55;
	private static final int GLITCH_STEP = 3;
	// The section titles and the message shown once every task is done.
	private static final String TITLE = "Current Hyperspace Tasks:";
	private static final String ALL_DONE = "All Tasks Complete! A Golden Pokeball can now be found.";
	private static final String MISSION_TITLE = "Hyperspace Task:";

	/**
	 * Both lists are replaced whole by each sync packet and emptied on logout, so a stale board
	 * never carries into another server.
	 */
	private static List<Tasks.Line> tasks = List.of();
	private static List<Tasks.Line> missions = List.of();
	// Letters still to be scrambled by the glitch this frame.
	private static int eaten;
	// Letters drawn so far this frame, and the count from the last frame, which sizes the next frame's glitch.
	private static int counted;
	private static int total;
	// This frame's bounds as if unscaled, and the scale and position it actually drew at.
	private static int widest;
	private static int tall;
	private static float shown = MAX;
	private static int atX;
	private static int atY;

	private static long ticks;
	// The last client tick the board was hidden. It starts far back, so the board is not held back at first.
	private static long lastHidden = -1000L;

	public static void register() {
		Packets.onClient(Tasks.Sync.TYPE, payload -> {
			tasks = payload.tasks();
			missions = payload.missions();
		});
		NeoForge.EVENT_BUS.addListener((ClientPlayerNetworkEvent.LoggingOut event) -> {
			tasks = List.of();
			missions = List.of();
		});

		NeoForge.EVENT_BUS.addListener((ClientTickEvent.Post event) -> {
			Minecraft mc = Minecraft.getInstance();
			ticks++;
			// The board stays hidden for LINGER ticks after the last hidden tick, about one second
			// at 20 ticks per second.
			if (mc.player != null && hiddenNow(mc)) {
				lastHidden = ticks;
			}
		});

		NeoForge.EVENT_BUS.addListener((RenderGuiEvent.Post event) -> render(event.getGuiGraphics(), event.getPartialTick()));
	}

	// Whether the board must stay hidden right now: the GUI is hidden, the debug screen is open, a battle is running or
	// the battle screen is open.
	private static boolean hiddenNow(Minecraft mc) {
		return mc.options.hideGui || mc.getDebugOverlay().showDebugScreen()
			|| CobblemonClient.INSTANCE.getBattle() != null || mc.screen instanceof BattleGUI;
	}

	private static void render(GuiGraphics graphics, DeltaTracker delta) {
		Minecraft mc = Minecraft.getInstance();
		// While the glitch hides the board, only the glitch overlay is drawn.
		if (HoopaGlitch.hidden()) {
			glitch(graphics, shown);
			return;
		}
		if ((tasks.isEmpty() && missions.isEmpty()) || hiddenNow(mc) || ticks - lastHidden <= LINGER) {
			return;
		}

		Font font = mc.font;
		// Once every task is done, all lines fade and the completion message is added under them.
		boolean all = !tasks.isEmpty() && tasks.stream().allMatch(Tasks.Line::done);
		// Measuring must come first, because place() and the glitch overlay read the widest and
		// tall values it sets.
		measure(font, all);
		place(graphics.guiWidth(), graphics.guiHeight());

		// One scramble budget shared by every label this frame.
		eaten = HoopaGlitch.eaten(total, GLITCH_STEP);
		counted = 0;
		graphics.pose().pushPose();
		graphics.pose().translate(atX, atY, 0);
		graphics.pose().scale(shown, shown, 1f);

		int y = 0;
		if (!tasks.isEmpty()) {
			title(graphics, font, chars(TITLE).withStyle(ChatFormatting.GOLD, ChatFormatting.BOLD), y);
			y += LINE;
			for (Tasks.Line line : tasks) {
				line(graphics, font, line, y, all || line.done());
				y += ENTRY;
			}
			if (all) {
				title(graphics, font, chars(ALL_DONE).withStyle(ChatFormatting.YELLOW), y);
				y += LINE;
			}
		}
		if (!missions.isEmpty()) {
			if (!tasks.isEmpty()) {
				y += GAP;
			}
			title(graphics, font, chars(MISSION_TITLE).withStyle(ChatFormatting.GOLD, ChatFormatting.BOLD), y);
			y += LINE;
			for (Tasks.Line line : missions) {
				line(graphics, font, line, y, line.done());
				y += ENTRY;
			}
		}
		graphics.pose().popPose();

		glitch(graphics, shown);
		total = counted;
	}

	// Measure the unscaled width and height of the whole board.
	private static void measure(Font font, boolean all) {
		widest = 0;
		tall = 0;
		if (!tasks.isEmpty()) {
			// Titles are measured bold because they are drawn bold. The completion message is
			// drawn plain and measured plain.
			widest = Math.max(widest, font.width(Component.literal(TITLE).withStyle(ChatFormatting.BOLD)));
			tall += LINE;
			// The measurement must follow the same row order as render(), or the fit and the
			// overlay drift from what is drawn.
			for (Tasks.Line line : tasks) {
				widest = Math.max(widest, entryWidth(font, line));
				tall += ENTRY;
			}
			if (all) {
				widest = Math.max(widest, font.width(ALL_DONE));
				tall += LINE;
			}
		}
		if (!missions.isEmpty()) {
			if (!tasks.isEmpty()) {
				tall += GAP;
			}
			widest = Math.max(widest, font.width(Component.literal(MISSION_TITLE).withStyle(ChatFormatting.BOLD)));
			tall += LINE;
			for (Tasks.Line line : missions) {
				widest = Math.max(widest, entryWidth(font, line));
				tall += ENTRY;
			}
		}
	}

	private static void place(int width, int height) {
		// With nothing measured, the previous placement is kept, which also avoids dividing by
		// zero in fit().
		if (widest <= 0 || tall <= 0) {
			return;
		}
		// The board never reaches past the middle of the screen.
		int right = width / 2 - LEFT;
		List<Pokemon> party = CobblemonClient.INSTANCE.getStorage().getParty().getSlots();
		boolean drawn = party.stream().anyMatch(Objects::nonNull);
		// The room above the party column when it is drawn, else down to the bottom margin.
		int partyTop = drawn ? height / 2 - party.size() * PARTY_SLOT / 2 - 10 - CLEAR : height - BOTTOM_KEEP;
		// Each spot's best scale: the corner above the party, and the spot beside the party column.
		float top = fit(partyTop - TOP, right - LEFT);
		int besideX = PARTY_RIGHT + CLEAR;
		float beside = fit(height - BOTTOM_KEEP - TOP, right - besideX);
		// With a party drawn, the board moves beside it when the corner is too small, or when the corner is below the
		// maximum and smaller than the spot beside.
		if (drawn && (top < MIN || top < MAX && top < beside)) {
			set(besideX, TOP, Math.max(beside, MIN));
		} else {
			set(LEFT, TOP, Math.max(top, MIN));
		}
	}

	// The largest scale that both fits the space handed to each axis and stays under the board's own maximum.
	private static float fit(int room, int wide) {
		// Negative room is clamped to 0, so a cramped spot yields scale 0 rather than a negative
		// scale.
		return Math.min(MAX, Math.min((float) Math.max(0, room) / tall, (float) Math.max(0, wide) / widest));
	}

	private static void set(int x, int y, float scale) {
		atX = x;
		atY = y;
		shown = scale;
	}

	// Draw the glitch overlay over the board's area at the given scale.
	private static void glitch(GuiGraphics graphics, float scale) {
		graphics.pose().pushPose();
		graphics.pose().translate(atX, atY, 0);
		graphics.pose().scale(scale, scale, 1f);
		HoopaGlitch.draw(graphics, 0, 0, widest, tall);
		graphics.pose().popPose();
	}

	// One label, with as many letters scrambled as the budget still covers, counted as drawn.
	private static MutableComponent chars(String text) {
		// The full length is counted even when fewer letters are scrambled, so the next frame's
		// budget reflects every letter drawn.
		int gone = Math.min(eaten, text.length());
		eaten -= gone;
		counted += text.length();
		return HoopaEvent.scrambled(text, gone);
	}

	private static String text(Tasks.Line line) {
		// Single-goal lines show no count. For example, a task at 2 of 3 reads "... 2/3".
		return line.text() + (line.goal() > 1 ? " " + line.progress() + "/" + line.goal() : "");
	}

	private static String reward(Tasks.Line line) {
		return "Reward: " + line.reward();
	}

	private static int entryWidth(Font font, Tasks.Line line) {
		return INDENT + Math.max(font.width(text(line)), font.width(reward(line)));
	}

	// A section title at the row's left edge with a shadow, its colour coming from its style.
	private static void title(GuiGraphics graphics, Font font, MutableComponent text, int y) {
		graphics.drawString(font, text, 0, y, WHITE, true);
	}

	// One task: a small check-box, then its progress line and the reward, both struck through once the task is done and
	// faded when asked.
	private static void line(GuiGraphics graphics, Font font, Tasks.Line line, int y, boolean faded) {
		int left = 0;
		graphics.renderOutline(left, y, BOX, BOX, faded ? DARK : WHITE);
		if (line.done()) {
			// The tick is raised one pixel so it sits inside the 7px box.
			graphics.drawString(font, "\u2714", left, y - 1, GREEN, true);
		}
		MutableComponent text = chars(text(line));
		text.withStyle(style -> style.withStrikethrough(line.done()));
		// Faded lines drop their shadow.
		graphics.drawString(font, text, left + INDENT, y, faded ? DARK : WHITE, !faded);
		MutableComponent reward = chars(reward(line));
		reward.withStyle(style -> style.withStrikethrough(line.done()));
		graphics.drawString(font, reward, left + INDENT, y + LINE - 1, faded ? DARK : GREY, !faded);
	}
}
