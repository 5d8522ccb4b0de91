package dev.alrarex.wormholes.client;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.VertexSorting;

import java.lang.reflect.Method;

import net.neoforged.neoforge.client.event.RenderLevelStageEvent;

import org.joml.Matrix4f;
import org.joml.Matrix4fStack;

/**
 * Iris shader pack detection and pipeline access, found via reflection so the mod does not require Iris.
 */
public final class ShaderPacks {

    /** Iris API entry points, looked up once by {@link #inUse()}. */
    private static Object api;
    private static Method inUse;
    private static Method shadowPass;

    /** Pipeline access for changing the rendering phase, looked up on first use by {@link #outsideSky}. */
    private static Method manager;
    private static Method pipelineOf;
    private static Method getPhase;
    private static Method setPhase;
    private static Object none;

    /**
     * Set before the lookup, so a failed lookup is never retried and inUse() stays false for the
     * session.
     */
    private static boolean looked;

    private ShaderPacks() {
    }

    /** True while a shader pack is in use and Iris is rendering its shadow pass. */
    public static boolean inShadowPass() {
        if (!inUse()) {
            return false;
        }
        try {
            return (Boolean) shadowPass.invoke(api);
        } catch (ReflectiveOperationException e) {
            return false;
        }
    }

    /**
     * Runs {@code draw} with the Iris pipeline's rendering phase set to NONE, restoring the previous phase afterwards.
     * Without a shader pack, or when the pipeline cannot be reached, {@code draw} just runs.
     */
    public static void outsideSky(Runnable draw) {
        Object pipeline = null;
        Object phase = null;
        if (inUse()) {
            try {
                // setPhase is assigned last, so it is non-null only when every other handle was
                // found. After a failed lookup, the whole lookup runs again on the next call.
                if (setPhase == null) {
                    Class<?> phases = Class.forName("net.irisshaders.iris.pipeline.WorldRenderingPhase");
                    Class<?> type = Class.forName("net.irisshaders.iris.pipeline.WorldRenderingPipeline");
                    manager = Class.forName("net.irisshaders.iris.Iris")
                            .getMethod("getPipelineManager");
                    pipelineOf = Class.forName("net.irisshaders.iris.pipeline.PipelineManager")
                            .getMethod("getPipelineNullable");
                    getPhase = type.getMethod("getPhase");
                    none = phases.getField("NONE")
                            .get(null);
                    setPhase = type.getMethod("setPhase", phases);
                }
                // getPipelineNullable may return null; then the phase is left alone and draw just
                // runs.
                pipeline = pipelineOf.invoke(manager.invoke(null));
                if (pipeline != null) {
                    phase = getPhase.invoke(pipeline);
                    setPhase.invoke(pipeline, none);
                }
            } catch (ReflectiveOperationException | LinkageError e) {
                // Pipeline not reachable: draw with the phase unchanged.
                pipeline = null;
            }
        }
        try {
            draw.run();
        } finally {
            // Restores only when the phase was both read and changed, and restores even if draw
            // throws.
            if (pipeline != null && phase != null) {
                try {
                    // put it back to whatever it was, rather than assume NONE.
                    setPhase.invoke(pipeline, phase);
                } catch (ReflectiveOperationException ignored) {
                }
            }
        }
    }

    /** Scale for the celestial bodies: smaller while an Iris shader pack is in use. */
    public static float skyScale() {
        return inUse() ? 0.1F : 1.0F;
    }

    /**
     * Whether an Iris shader pack is in use. The Iris API is looked up once; without Iris this is always false.
     */
    public static boolean inUse() {
        if (!looked) {
            looked = true;
            try {
                Class<?> type = Class.forName("net.irisshaders.iris.api.v0.IrisApi");
                api = type.getMethod("getInstance")
                        .invoke(null);
                inUse = type.getMethod("isShaderPackInUse");
                shadowPass = type.getMethod("isRenderingShadowPass");
            } catch (ReflectiveOperationException | LinkageError e) {
                // Leaves api null so every later call returns false without reflection.
                api = null;
            }
        }
        if (api == null) {
            return false;
        }
        try {
            return (Boolean) inUse.invoke(api);
        } catch (ReflectiveOperationException e) {
            return false;
        }
    }

    /**
     * Runs {@code draw} with the event's projection and model-view matrices applied, then restores the previous
     * ones.
     */
    public static void inCameraView(RenderLevelStageEvent event, Runnable draw) {
        Matrix4fStack modelView = RenderSystem.getModelViewStack();
        // The projection is backed up and restored and the model-view pushed and popped, undone in
        // the finally block.
        RenderSystem.backupProjectionMatrix();
        // A copy, so the event's matrix is not shared with the render system.
        RenderSystem.setProjectionMatrix(new Matrix4f(event.getProjectionMatrix()), VertexSorting.DISTANCE_TO_ORIGIN);
        modelView.pushMatrix();
        modelView.set(event.getModelViewMatrix());
        // The stack change only reaches shaders once applied; the same holds after the pop.
        RenderSystem.applyModelViewMatrix();
        try {
            draw.run();
        } finally {
            modelView.popMatrix();
            RenderSystem.applyModelViewMatrix();
            RenderSystem.restoreProjectionMatrix();
        }
    }

}
