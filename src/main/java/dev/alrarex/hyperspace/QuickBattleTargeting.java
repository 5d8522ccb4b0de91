/*
 * Drives client-side quick battles: while the target button is held, the selected party Pokémon is
 * sent out and no battle or screen is open, it aims at a monitor block or a nearby entity and lets
 * the number keys fire moves at it. Each client tick, tick() reads the input and sets aiming,
 * target and monitor. The GUI and level render callbacks read those static fields to draw a 2×2
 * grid of move tiles and a marker around the target. The server's move packet replaces moves, busy
 * and cooldowns, and tick() sends Aim packets plus a Payload or Strike packet when a move fires.
 */
package dev.alrarex.hyperspace;

import com.cobblemon.mod.common.api.moves.MoveTemplate;
import com.cobblemon.mod.common.api.moves.Moves;
import com.cobblemon.mod.common.api.moves.categories.DamageCategories;
import com.cobblemon.mod.common.client.CobblemonClient;
import com.cobblemon.mod.common.client.CobblemonResources;
import com.cobblemon.mod.common.client.gui.TypeIcon;
import com.cobblemon.mod.common.client.render.models.blockbench.PosableModel;
import com.cobblemon.mod.common.client.render.models.blockbench.PosableState;
import com.cobblemon.mod.common.client.render.models.blockbench.bedrock.animation.BedrockAnimation;
import com.cobblemon.mod.common.client.render.models.blockbench.bedrock.animation.BedrockAnimationRepository;
import com.cobblemon.mod.common.client.render.models.blockbench.repository.VaryingModelRepository;
import com.cobblemon.mod.common.client.storage.ClientStorageManager;
import com.cobblemon.mod.common.entity.pokemon.PokemonEntity;
import com.cobblemon.mod.common.pokemon.Pokemon;
import com.mojang.blaze3d.platform.InputConstants;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.PoseStack;

import dev.alrarex.Packets;
import dev.alrarex.hyperspace.mixin.MinecraftAccessor;
import dev.alrarex.wormholes.client.render.RenderStages;
import dev.alrarex.wormholes.ride.ItemAnalyser;

import java.lang.reflect.Method;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RegisterKeyMappingsEvent;
import net.neoforged.neoforge.client.event.RenderGuiEvent;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.network.PacketDistributor;

import org.apache.commons.lang3.ArrayUtils;
import org.joml.Matrix4fStack;
import org.lwjgl.glfw.GLFW;

public class QuickBattleTargeting {

    /**
     * Defaults to the middle mouse button, which vanilla also uses for pick-block, so tick() must
     * decide which of the two gets each press.
     */
    public static final KeyMapping TARGET = new KeyMapping(
            "key.hyperspace_wormholes.target",
            InputConstants.Type.MOUSE,
            GLFW.GLFW_MOUSE_BUTTON_MIDDLE,
            "key.categories.hyperspace_wormholes"
    );

    public static final KeyMapping[] MOVE_KEYS = new KeyMapping[4];
    static {
        for (int i = 0; i < MOVE_KEYS.length; i++) {
            // GLFW digit key codes are consecutive, so slots 0 to 3 default to the keys 1 to 4.
            MOVE_KEYS[i] = new KeyMapping(
                    "key.hyperspace_wormholes.move" + (i + 1),
                    InputConstants.Type.KEYSYM,
                    GLFW.GLFW_KEY_1 + i,
                    "key.categories.hyperspace_wormholes"
            );
        }
    }

    private static final ResourceLocation TILE =
            ResourceLocation.fromNamespaceAndPath("cobblemon", "textures/gui/battle/battle_move.png");
    private static final ResourceLocation TILE_OVERLAY =
            ResourceLocation.fromNamespaceAndPath("cobblemon", "textures/gui/battle/battle_move_overlay.png");
    /**
     * The tile texture stacks two rows of TILE_HEIGHT: the usable look at v = 0 and the dimmed
     * look at v = TILE_HEIGHT.
     */
    private static final int TILE_WIDTH = 92;
    private static final int TILE_HEIGHT = 24;
    private static final int NAME_GAP = 3;
    private static final int COLOURED_BOTTOM_END = 44;
    private static final int GAP = 14;
    private static final int ROW_GAP = 12;
    private static final int ICON_SIZE = 18;
    private static final int MARGIN = 8;

    /**
     * Ticks between repeated Aim packets while aiming, and also the ticks-per-second divisor used
     * to show cooldowns in seconds.
     */
    private static final int REFRESH = 20;
    /**
     * Fraction of a move animation's length at which the hit is reported to the server.
     */
    private static final double CONTACT_AT = 0.5;

    /**
     * Range in blocks for both the entity pick and the monitor raycast.
     */
    private static final double TARGET_RANGE = 8;
    /**
     * Cosine of 20°, about 0.94; only entities whose direction has a larger dot product with the
     * look vector, so within 20° of the crosshair, can be picked.
     */
    private static final double CONE = Math.cos(Math.toRadians(20));
    private static final float MONITOR_MARKER = 0.8f;
    private static final int MONEY_CLEARANCE = 24;

    /**
     * Entity id of the aimed target, or -1; after each aiming tick it is -1 whenever monitor is
     * set, so at most one of the two is live.
     */
    public static int target = -1;
    public static BlockPos monitor;

    /**
     * Selected party Pokémon sent with the last Aim packet; a change resends Aim at once.
     */
    private static Optional<UUID> lastSelected = Optional.empty();
    private static boolean aiming;
    /**
     * Whether the current target-button press was claimed for aiming rather than passed to
     * pick-block; it lasts until the button is released.
     */
    private static boolean holding;
    /**
     * Set by the server and also set locally right after a move is sent; while true, no move is
     * usable.
     */
    private static boolean busy;
    /**
     * Reflection handles for the money overlay's config, cached after the first successful lookup.
     */
    private static Method moneyPosition;
    private static Object moneyConfig;
    private static int aimTicks;
    private static List<QuickBattles.MoveInfo> moves = List.of();
    /**
     * Remaining cooldown per slot in ticks, counted down locally every tick.
     */
    private static final int[] cooldowns = new int[4];
    /**
     * Raw key state from the previous tick, used to find the moment a move key goes down.
     */
    private static final boolean[] moveDown = new boolean[4];

    public static void register(IEventBus modBus) {
        modBus.addListener((RegisterKeyMappingsEvent event) -> {
            event.register(TARGET);
            for (KeyMapping key : MOVE_KEYS) {
                event.register(key);
            }
        });

        NeoForge.EVENT_BUS.addListener((ClientTickEvent.Post event) -> tick(Minecraft.getInstance()));

        // Slots past the end of the server's list get a zero cooldown, so stale values never
        // linger.
        Packets.onClient(QuickBattles.Moves.TYPE, payload -> {
            moves = payload.moves();
            busy = payload.busy();
            for (int i = 0; i < 4; i++) {
                cooldowns[i] = i < moves.size() ? moves.get(i).cooldown() : 0;
            }
        });
        // Cleared on logout so moves and the busy flag from one connection are not shown on the
        // next.
        NeoForge.EVENT_BUS.addListener((ClientPlayerNetworkEvent.LoggingOut event) -> {
            moves = List.of();
            busy = false;
        });

        NeoForge.EVENT_BUS.addListener((RenderGuiEvent.Post event) -> {
            RenderSystem.disableDepthTest();
            render(event.getGuiGraphics(), event.getPartialTick());
            RenderSystem.enableDepthTest();
        });

        RenderStages.afterEntities(QuickBattleTargeting::renderTarget);
    }

    private static void tick(Minecraft mc) {
        // Cooldowns run down even when not aiming, so time spent off the button still counts.
        for (int i = 0; i < cooldowns.length; i++) {
            if (cooldowns[i] > 0) {
                cooldowns[i]--;
            }
        }

        // Aiming state from the previous tick; false here means aiming has just started and an Aim
        // packet is due.
        boolean was = aiming;
        // When both mappings share a button, pick-block's clicks are drained and counted too, so
        // vanilla pick-block never fires by itself.
        boolean shared = TARGET.same(mc.options.keyPickItem);
        // Drain presses every tick so holding the button cannot stockpile clicks for release to burst out
        int presses = 0;
        while (TARGET.consumeClick()) {
            presses++;
        }
        if (shared) {
            while (mc.options.keyPickItem.consumeClick()) {
                presses++;
            }
        }
        // Reads the physical button rather than the mapping, so holding is seen even when another
        // mapping took the clicks.
        boolean held = held(mc);
        // Only decide which handler owns the button on its press.
        boolean ready = (presses > 0 || held && holding)
                && mc.player != null && mc.level != null && mc.screen == null
                && CobblemonClient.INSTANCE.getBattle() == null && commander(mc) != null;
        // The press is claimed unless the crosshair is on an ordinary block with nothing to aim
        // at; for example, pointing at dirt with no entity in the cone leaves the press to
        // pick-block, which is reissued by hand when the button is shared.
        if (presses > 0) {
            boolean onBlock = mc.hitResult != null && mc.hitResult.getType() == HitResult.Type.BLOCK;
            holding = ready && (!onBlock || pick(mc) >= 0 || aimedMonitor(mc) != null);
            if (shared && !holding) {
                ((MinecraftAccessor) mc).hyperspace_wormholes$pickBlock();
            }
        }
        // Releasing the button drops the claim, so the next press has to be decided again.
        if (!held) {
            holding = false;
        }
        aiming = ready && held && holding;

        // Read every move's key each tick, whether aiming or not, so key state stays current
        boolean[] fired = new boolean[4];
        for (int i = 0; i < 4; i++) {
            fired[i] = pressed(mc, i);
        }
        // While aiming, hotbar keys that share a move key do not also switch the hotbar slot
        if (aiming) {
            for (KeyMapping hotbar : mc.options.keyHotbarSlots) {
                for (KeyMapping move : MOVE_KEYS) {
                    if (hotbar.same(move)) {
                        while (hotbar.consumeClick()) { }
                    }
                }
            }
        }
        // Stopping aiming clears the move list, so no tiles are drawn until the server sends a
        // fresh one after the next Aim.
        if (!aiming) {
            target = -1;
            monitor = null;
            moves = List.of();
            return;
        }

        Optional<UUID> chosen = selected();
        // Aim is sent on the first aiming tick, then every REFRESH ticks, and at once if the
        // selected slot changes; when aiming has just begun, the increment is skipped but the
        // counter is reset anyway.
        if (!was || ++aimTicks % REFRESH == 0 || !chosen.equals(lastSelected)) {
            lastSelected = chosen;
            aimTicks = 0;
            if (canSend(mc, QuickBattles.Aim.TYPE)) {
                PacketDistributor.sendToServer(new QuickBattles.Aim(chosen));
            }
        }

        // A monitor under the crosshair takes precedence over any entity in the cone.
        monitor = aimedMonitor(mc);
        target = monitor != null ? -1 : pick(mc);

        for (int i = 0; i < 4; i++) {
            // usable(i) checks that the slot is in the move list, which is what makes the
            // moves.get(i) calls below safe.
            if (fired[i] && (target >= 0 || monitor != null) && usable(i) && canSend(mc, QuickBattles.Payload.TYPE)) {
                PacketDistributor.sendToServer(monitor != null
                        ? new QuickBattles.Strike(monitor, i, contact(mc, i), chosen, runs(mc))
                        : new QuickBattles.Payload(target, i, contact(mc, i), chosen, runs(mc)));
                // Set locally until the server's next move list replaces it
                cooldowns[i] = QuickBattles.cooldown(Moves.getByName(moves.get(i).name()));
                // Blocks every further move until the server's next move list clears it.
                busy = true;
            }
        }
    }

    // Only send on a channel the server has registered.
    private static boolean canSend(Minecraft mc, CustomPacketPayload.Type<?> type) {
        // Without a connection, or with the channel missing, nothing is sent and the move does not
        // fire.
        return mc.getConnection() != null && mc.getConnection().hasChannel(type);
    }

    // Fires on the raw key going down, or on a click when no other mapping shares the key.
    private static boolean pressed(Minecraft mc, int slot) {
        KeyMapping key = MOVE_KEYS[slot];
        boolean clicked = false;
        // Clicks are drained on every call so they cannot pile up and fire later.
        while (key.consumeClick()) {
            clicked = true;
        }

        // Open screens suppress the raw state; since moveDown is still updated, a key held while a
        // screen closes fires once it is seen down again.
        boolean down = mc.screen == null && down(mc, key.getKey());
        boolean edge = down && !moveDown[slot];
        moveDown[slot] = down;
        // A click counts only for a key no other mapping shares, because a shared key's clicks
        // belong to that other mapping; raw polling covers that case instead.
        return edge || (clicked && !shared(mc, key));
    }

    private static boolean shared(Minecraft mc, KeyMapping key) {
        for (KeyMapping other : mc.options.keyMappings) {
            // Other move keys do not count, so two move slots on the same key are not treated as
            // shared.
            if (other.same(key) && !ArrayUtils.contains(MOVE_KEYS, other)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Unbound keys (negative value) and scancode-type keys always count as up.
     */
    private static boolean down(Minecraft mc, InputConstants.Key key) {
        long window = mc.getWindow().getWindow();
        if (key.getType() == InputConstants.Type.MOUSE) {
            return GLFW.glfwGetMouseButton(window, key.getValue()) == GLFW.GLFW_PRESS;
        }
        return key.getType() == InputConstants.Type.KEYSYM
                && key.getValue() >= 0
                && InputConstants.isKeyDown(window, key.getValue());
    }

    // Ticks into the move's animation at which it lands, or -1 when no animation is found.
    private static int contact(Minecraft mc, int slot) {
        PokemonEntity pokemon = commander(mc);
        // Called only for usable slots, so the slot is within the move list.
        MoveTemplate move = Moves.getByName(moves.get(slot).name());
        if (pokemon == null || move == null) {
            return -1;
        }

        String species = pokemon.getPokemon().getSpecies().getResourceIdentifier().getPath();
        boolean physical = move.getDamageCategory() == DamageCategories.INSTANCE.getPHYSICAL();
        // The first candidate animation name the species has wins; for example, a 1.2 s animation
        // gives round(1.2 × 20 × 0.5) = 12 ticks, and the result is never below 1.
        for (String name : QuickBattles.animations(move.getName(), physical)) {
            BedrockAnimation animation = BedrockAnimationRepository.INSTANCE
                    .getAnimationOrNull(species, "animation." + species + "." + name);
            if (animation != null) {
                return Math.max(1, (int) Math.round(animation.getAnimationLength() * 20 * CONTACT_AT));
            }
        }
        return -1;
    }

    // Whether the commander's model has a running or sprinting pose.
    private static boolean runs(Minecraft mc) {
        PokemonEntity pokemon = commander(mc);
        if (!(pokemon != null && pokemon.getDelegate() instanceof PosableState state)) {
            return false;
        }
        try {
            // Any runtime failure in the model lookup is treated as having no running pose.
            PosableModel model = VaryingModelRepository.INSTANCE.getPoser(pokemon.getPokemon().getSpecies().getResourceIdentifier(), state);
            // Ride poses do not count
            for (String name : model.getPoses().keySet()) {
                String lower = name.toLowerCase(Locale.ROOT);
                if (!lower.contains("ride") && (lower.contains("run") || lower.contains("sprint"))) {
                    return true;
                }
            }
        } catch (RuntimeException e) {
            return false;
        }
        return false;
    }

    /**
     * Covers a slot beyond the list, an unknown move, a move not usable in quick battles, zero PP,
     * a running cooldown or the busy flag.
     */
    private static boolean usable(int slot) {
        if (slot >= moves.size()) {
            return false;
        }
        MoveTemplate move = Moves.getByName(moves.get(slot).name());
        return !busy && move != null && QuickBattles.quickUsable(move) && moves.get(slot).pp() > 0 && cooldowns[slot] <= 0;
    }

    private static void render(GuiGraphics graphics, DeltaTracker delta) {
        if (!aiming || (target < 0 && monitor == null) || moves.isEmpty()) {
            return;
        }
        Minecraft mc = Minecraft.getInstance();
        // The grid is 198 × 60; on a 427 × 240 GUI it sits at left 221 and top 172, or top 148
        // with the money clearance.
        int width = 2 * TILE_WIDTH + GAP;
        int height = 2 * TILE_HEIGHT + ROW_GAP;
        // Leave room for CobbleDollars' overlay when it sits bottom right
        int left = graphics.guiWidth() - MARGIN - width;
        int top = graphics.guiHeight() - MARGIN - height - (moneyBottomRight() ? MONEY_CLEARANCE : 0);

        RenderSystem.enableBlend();
        for (int i = 0; i < Math.min(4, moves.size()); i++) {
            QuickBattles.MoveInfo info = moves.get(i);
            MoveTemplate move = Moves.getByName(info.name());
            if (move == null) {
                continue;
            }
            // Slots fill left to right, then top to bottom: slot 3 sits at column 1 and row 1, 106
            // px right of and 36 px below slot 0.
            int x = left + (i % 2) * (TILE_WIDTH + GAP);
            int y = top + (i / 2) * (TILE_HEIGHT + ROW_GAP);
            boolean usable = usable(i);
            float alpha = usable ? 1f : 0.5f;

            // Tinted with the move type's colour
            int hue = move.getElementalType().getHue();
            // Unpacks the hue as 0xRRGGBB into float channels; unusable moves are drawn at half
            // alpha.
            graphics.setColor((hue >> 16 & 255) / 255f, (hue >> 8 & 255) / 255f, (hue & 255) / 255f, alpha);
            graphics.blit(TILE,
                    x, y,
                    0, usable ? 0 : TILE_HEIGHT,
                    TILE_WIDTH, TILE_HEIGHT,
                    TILE_WIDTH, 2 * TILE_HEIGHT
            );

            graphics.setColor(1f, 1f, 1f, alpha);
            graphics.blit(TILE_OVERLAY, x, y, 0, 0, TILE_WIDTH, TILE_HEIGHT, TILE_WIDTH, TILE_HEIGHT);
            // Resets the colour so later GUI drawing is not tinted.
            graphics.setColor(1f, 1f, 1f, 1f);

            // The type icon is centred on the tile's left edge.
            TypeIcon icon = new TypeIcon(x - 9, y + 3, move.getElementalType(), null, false, false, ICON_SIZE / 1.2f, ICON_SIZE / 2.4f, alpha);
            icon.render(graphics);

            // Cooldown seconds round up, so 25 ticks shows as (25 + 19) / 20 = 2 s; with no
            // cooldown, PP is shown instead.
            MutableComponent cooldown = cooldowns[i] > 0
                    ? Component.literal((cooldowns[i] + REFRESH - 1) / REFRESH + "s").withStyle(ChatFormatting.RED)
                    : large(Component.literal(info.pp() + "/" + info.maxPp())).withStyle(style -> style.withBold(true));
            int fontWidth = mc.font.width(cooldown);
            int room = TILE_WIDTH - ICON_SIZE;
            MutableComponent name = large(move.getDisplayName().copy()).withStyle(style -> style.withBold(true));
            // Room is 74 px; the name gets what is left after the right-hand text and a gap,
            // capped at 32 px.
            int nameWidth = Math.min(room - fontWidth - NAME_GAP, 32);
            MoveNames.draw(graphics, mc.font, name, x + 12, y + 2, room, nameWidth, 0xFFFFFF);
            graphics.drawString(mc.font, cooldown, x + TILE_WIDTH - 2 * NAME_GAP - fontWidth, y + 13, 0xFFFFFF, true);

            // Key label centred on the tile's left edge, just above it
            Component label = MOVE_KEYS[i].getTranslatedKeyMessage();
            graphics.drawString(mc.font, label, x - mc.font.width(label) / 2, y + 3 - mc.font.lineHeight, 0xFFFFFF, true);
        }
        RenderSystem.disableBlend();
    }

    private static MutableComponent large(MutableComponent text) {
        return text.withStyle(style -> style.withFont(CobblemonResources.INSTANCE.getDEFAULT_LARGE()));
    }

    // Marker around the aimed Pokémon or monitor, drawn after the entities pass.
    private static void renderTarget(RenderLevelStageEvent event) {
        Minecraft mc = Minecraft.getInstance();
        // The entity is looked up again every frame, so a target that despawns simply stops being
        // marked.
        Entity aimed = target >= 0 && mc.level != null ? mc.level.getEntity(target) : null;
        if (monitor == null && !(aimed instanceof PokemonEntity)) {
            return;
        }

        float partial = event.getPartialTick().getGameTimeDeltaPartialTick(false);
        Vec3 cam = event.getCamera().getPosition();
        Vec3 at = monitor != null
                ? Vec3.atCenterOf(monitor)
                : aimed.getPosition(partial).add(0, aimed.getBbHeight() / 2, 0);
        MultiBufferSource.BufferSource buffers = mc.renderBuffers().bufferSource();

        Matrix4fStack view = RenderSystem.getModelViewStack();
        // Loads the event's model-view matrix for this draw, then pops and reapplies it so later
        // rendering is unaffected.
        view.pushMatrix();
        view.set(event.getModelViewMatrix());
        RenderSystem.applyModelViewMatrix();

        PoseStack pose = new PoseStack();
        pose.translate(at.x - cam.x, at.y - cam.y, at.z - cam.z);
        // An entity 0.6 wide and 1.0 tall gets max(0.6, 1.0) × 0.6 + 0.2 = 0.8 blocks.
        float radius = monitor != null ? MONITOR_MARKER : Math.max(aimed.getBbWidth(), aimed.getBbHeight()) * 0.6f + 0.2f;
        FloatingBallRenderer.target(pose, buffers, mc.getEntityRenderDispatcher().cameraOrientation(),
                        (float) at.distanceTo(cam), radius,
                        mc.level.getGameTime() + partial);
        // Flushes the marker's quads right away, while the model-view matrix loaded above is still
        // in place.
        buffers.endBatch(RenderType.debugQuads());

        view.popMatrix();
        RenderSystem.applyModelViewMatrix();
    }

    private static boolean moneyBottomRight() {
        try {
            // If a lookup fails, moneyPosition stays null and the lookup is tried again on the
            // next frame.
            if (moneyPosition == null) {
                Class<?> client = Class.forName("fr.harmex.cobbledollars.common.client.CobbleDollarsClient");
                Object instance = client.getField("INSTANCE").get(null);
                Object config = client.getMethod("getConfig").invoke(instance);
                moneyPosition = config.getClass().getMethod("getOverlayPosition");
                moneyConfig = config;
            }
            // The enum is compared by its name, ignoring case; any failure, including the mod
            // being absent, counts as not bottom right.
            return String.valueOf(moneyPosition.invoke(moneyConfig)).equalsIgnoreCase("BOTTOM_RIGHT");
        } catch (ReflectiveOperationException | LinkageError | RuntimeException e) {
            return false;
        }
    }

    private static boolean held(Minecraft mc) {
        return down(mc, TARGET.getKey());
    }

    private static Optional<UUID> selected() {
        ClientStorageManager storage = CobblemonClient.INSTANCE.getStorage();
        // Empty when the selected party slot holds no Pokémon.
        Pokemon pokemon = storage.getParty().get(storage.getSelectedSlot());
        return pokemon == null ? Optional.empty() : Optional.of(pokemon.getUuid());
    }

    // The sent-out Pokémon in the selected party slot.
    private static PokemonEntity commander(Minecraft mc) {
        return QuickBattles.sentOut(mc.player, selected());
    }

    // The monitor block under the crosshair within range, or null
    private static BlockPos aimedMonitor(Minecraft mc) {
        Vec3 eye = mc.player.getEyePosition();
        Vec3 reach = eye.add(mc.player.getViewVector(1f).scale(TARGET_RANGE));
        // Uses outline shapes and ignores fluids; only the first block hit is checked, so a
        // monitor behind another block is not found.
        BlockHitResult hit = mc.level.clip(new ClipContext(
                eye, reach, ClipContext.Block.OUTLINE, ClipContext.Fluid.NONE, mc.player));
        if (hit.getType() != HitResult.Type.BLOCK) {
            return null;
        }
        return ItemAnalyser.isMonitor(mc.level.getBlockState(hit.getBlockPos())) ? hit.getBlockPos() : null;
    }

    private static int pick(Minecraft mc) {
        Vec3 eye = mc.player.getEyePosition();
        Vec3 look = mc.player.getViewVector(1f);
        int best = -1;
        double bestDot = CONE;

        // Candidates are the player's own floating balls and entities QuickBattles.wild accepts;
        // the inflated box is a cube, so the distance check below trims its corners.
        for (Entity entity : mc.level.getEntities(
                mc.player, mc.player.getBoundingBox().inflate(TARGET_RANGE),
                e -> e instanceof FloatingBall ball && ball.belongsTo(mc.player) || QuickBattles.wild(e))) {
            Vec3 centre = entity.getBoundingBox().getCenter();
            Vec3 to = centre.subtract(eye);
            if (to.lengthSqr() > TARGET_RANGE * TARGET_RANGE) {
                continue;
            }
            double dot = to.normalize().dot(look);
            // bestDot starts at CONE and rises with each accepted entity, so the one closest to
            // the crosshair wins.
            if (dot <= bestDot) {
                continue;
            }
            // A body behind a wall cannot be targeted, whatever the view cone says
            if (mc.level.clip(new ClipContext(
                    eye, centre, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, mc.player))
                    .getType() != HitResult.Type.MISS) {
                continue;
            }
            best = entity.getId();
            bestDot = dot;
        }
        // Entity id of the best candidate, or -1 when none passes the range, cone and
        // line-of-sight checks.
        return best;
    }
}
