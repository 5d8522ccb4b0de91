/*
 * Keeps a map from level-render stage to an ordered list of hooks, and fans each
 * RenderLevelStageEvent out to the hooks of its stage. The public methods only choose the stage.
 * add registers the single bus listener on first use and appends the hook; run looks up the
 * event's stage and calls its hooks in turn.
 */
package dev.alrarex.wormholes.client.render;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

import net.neoforged.neoforge.client.event.RenderLevelStageEvent;
import net.neoforged.neoforge.common.NeoForge;

/**
 * Hooks run at a fixed point of every frame's level rendering. The one listener on the game bus is
 * added by the first hook, so nothing has to be set up first; hooks of a stage run in the order
 * they were added.
 */
public final class RenderStages {

    /**
     * A concurrent map and copy-on-write lists let run iterate while add appends, without a lock.
     * A hook added during a stage's iteration is not in that iteration's snapshot, so it first
     * runs on a later one.
     */
    private static final Map<RenderLevelStageEvent.Stage, List<Consumer<RenderLevelStageEvent>>> HOOKS =
            new ConcurrentHashMap<>();
    /**
     * Read and written only inside the synchronized add, so the listener is registered exactly
     * once even when two threads add their first hooks together.
     */
    private static boolean listening;

    private RenderStages() {
    }

    /** The start of the frame, right after the sky: before anything is culled or drawn in the level. */
    public static void start(Consumer<RenderLevelStageEvent> hook) {
        add(RenderLevelStageEvent.Stage.AFTER_SKY, hook);
    }

    /** After the terrain's solid and cutout layers, before any entity is drawn. */
    public static void beforeEntities(Consumer<RenderLevelStageEvent> hook) {
        add(RenderLevelStageEvent.Stage.AFTER_CUTOUT_BLOCKS, hook);
    }

    /**
     * Once the level's entities have been drawn.
     */
    public static void afterEntities(Consumer<RenderLevelStageEvent> hook) {
        add(RenderLevelStageEvent.Stage.AFTER_ENTITIES, hook);
    }

    /** After block entities, just before the debug renderer and then water and other translucent terrain. */
    public static void beforeDebug(Consumer<RenderLevelStageEvent> hook) {
        add(RenderLevelStageEvent.Stage.AFTER_BLOCK_ENTITIES, hook);
    }

    /**
     * Once water and the other translucent terrain have been drawn.
     */
    public static void afterTranslucent(Consumer<RenderLevelStageEvent> hook) {
        add(RenderLevelStageEvent.Stage.AFTER_TRANSLUCENT_BLOCKS, hook);
    }

    /** Once the whole level has been drawn, weather and particles included. */
    public static void last(Consumer<RenderLevelStageEvent> hook) {
        add(RenderLevelStageEvent.Stage.AFTER_LEVEL, hook);
    }

    private static synchronized void add(RenderLevelStageEvent.Stage stage, Consumer<RenderLevelStageEvent> hook) {
        if (!listening) {
            listening = true;
            NeoForge.EVENT_BUS.addListener(RenderLevelStageEvent.class, RenderStages::run);
        }
        HOOKS.computeIfAbsent(stage, s -> new CopyOnWriteArrayList<>()).add(hook);
    }

    private static void run(RenderLevelStageEvent event) {
        List<Consumer<RenderLevelStageEvent>> hooks = HOOKS.get(event.getStage());
        // A stage nobody hooked has no list, so its event is ignored.
        if (hooks == null) {
            return;
        }
        for (Consumer<RenderLevelStageEvent> hook : hooks) {
            // A hook that throws stops the later hooks of that stage for that event.
            hook.accept(event);
        }
    }
}
