package dev.alrarex.wormholes.client.cinematic;

import com.cobblemon.mod.common.client.render.models.blockbench.PosableModel;
import com.cobblemon.mod.common.client.render.models.blockbench.PosableState;
import com.cobblemon.mod.common.entity.pokemon.PokemonEntity;
import com.mojang.brigadier.arguments.DoubleArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;

import dev.alrarex.wormholes.network.NecrozmaScenePayload;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.commands.Commands;
import net.minecraft.world.entity.Entity;
import net.neoforged.neoforge.client.event.RegisterClientCommandsEvent;
import net.neoforged.neoforge.common.NeoForge;

import org.jetbrains.annotations.Nullable;

/**
 * The client-side entry point for the cinematics: registration, the test command, and the queries the renderer and
 * HUD ask of all of them together.
 */
public final class Cinematics {
    private Cinematics() {
    }

    /**
     * Registers every cinematic, plus the test command when the horizons.autotest property is set.
     */
    public static void register() {
        UltraBurstCinematic.register();
        NecrozmaSceneCinematic.register();
        UltraAura.register();
        // Boolean.getBoolean reads a JVM system property: only "true", case-insensitive, enables
        // the command.
        if (Boolean.getBoolean("horizons.autotest")) {
            NeoForge.EVENT_BUS.addListener((RegisterClientCommandsEvent event)
                    -> event.getDispatcher().register(Commands.literal("necrozmascene")
                    .then(Commands.literal("seek")
                            .then(Commands.argument("frame", DoubleArgumentType.doubleArg(0))
                                    .executes(c -> NecrozmaSceneCinematic.seek(
                                            DoubleArgumentType.getDouble(c, "frame")) ? 1 : 0)))
                    .then(Commands.argument("kind", StringArgumentType.word())
                            .executes(c -> testScene(StringArgumentType.getString(c, "kind"))))));
        }
    }

    /**
     * Client-side harness for iterating on a scene without a server trigger: plays either scene on the nearest Necrozma entity.
     */
    private static int testScene(String kind) {
        Minecraft mc = Minecraft.getInstance();
        // Needs a loaded world and player; without them the command reports 0.
        if (mc.level == null || mc.player == null) return 0;
        PokemonEntity nearest = null;
        // Picks the closest rendered Necrozma by squared distance, matching the species name
        // case-insensitively.
        for (Entity e : mc.level.entitiesForRendering())
            if (e instanceof PokemonEntity p
                    && p.getPokemon().getSpecies().getName().equalsIgnoreCase("necrozma")
                    && (nearest == null || p.distanceToSqr(mc.player) < nearest.distanceToSqr(mc.player)))
                nearest = p;
        if (nearest == null) return 0;
        // Any word other than "defeat" plays kind 0 with the power-up length.
        int k = kind.equals("defeat") ? 1 : 0;
        return NecrozmaSceneCinematic.play(new NecrozmaScenePayload(k, nearest.getId(),
                k == 1 ? NecrozmaSceneCinematic.DEFEAT_TICKS : NecrozmaSceneCinematic.POWER_UP_TICKS)) ? 1 : 0;
    }

    /**
     * Packet dispatch: routes a server-sent scene payload to the cinematic that plays it.
     */
    public static void receive(NecrozmaScenePayload payload) {
        // Every scene payload goes to the Necrozma scene; the ultra burst is not started from
        // here.
        NecrozmaSceneCinematic.play(payload);
    }

    /**
     * True while any cinematic is playing.
     */
    public static boolean isPlaying() {
        return UltraBurstCinematic.isPlaying() || NecrozmaSceneCinematic.isPlaying();
    }

    /**
     * True while any cinematic is on screen.
     */
    public static boolean isShowing() {
        return UltraBurstCinematic.isShowing() || NecrozmaSceneCinematic.isShowing();
    }

    /**
     * True for an entity any cinematic treats as its boss.
     */
    public static boolean isBoss(Entity entity) {
        return UltraBurstCinematic.isBoss(entity) || NecrozmaSceneCinematic.isBoss(entity);
    }

    /**
     * The cinematic camera for the current frame, or null when no cinematic is flying it.
     */
    @Nullable
    public static double[] camera(float partialTick) {
        // The ultra burst camera wins when both cinematics offer one.
        double[] view = UltraBurstCinematic.camera(partialTick);
        return view != null ? view : NecrozmaSceneCinematic.camera(partialTick);
    }

    /**
     * True if a cinematic hides the entity this frame.
     */
    public static boolean hides(Entity entity) {
        return UltraBurstCinematic.hides(entity) || NecrozmaSceneCinematic.hides(entity);
    }

    /**
     * Draws every active cinematic's HUD; returns true if any asked to hide the rest of the HUD.
     */
    public static boolean hud(GuiGraphics graphics, DeltaTracker delta) {
        // no short-circuit: each cinematic must get its frame even when the other hid the HUD.
        boolean burst = UltraBurstCinematic.hud(graphics, delta);
        boolean scene = NecrozmaSceneCinematic.hud(graphics, delta);
        return burst || scene;
    }

    /**
     * Called before a model renders: tracks the burst dome while the ultra burst plays, and the ultra aura always.
     */
    public static void trackModel(Entity entity, PosableModel model, PosableState state) {
        // The dome is tracked only during the ultra burst, but the aura sees every model every
        // frame.
        if (UltraBurstCinematic.isPlaying()) UltraBurstCinematic.trackDome(entity, model, state);
        UltraAura.track(entity, model, state);
    }
}
