package dev.alrarex.hyperspace;

import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.pipeline.TextureTarget;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.PoseStack;

import dev.alrarex.hyperspace.mixin.PostChainAccessor;
import dev.alrarex.wormholes.client.render.RenderStages;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.PostChain;
import net.minecraft.client.renderer.PostPass;
import net.minecraft.client.renderer.entity.EntityRenderDispatcher;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.server.packs.resources.ResourceManagerReloadListener;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Display;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.item.FallingBlockEntity;
import net.minecraft.world.entity.item.PrimedTnt;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.client.event.RegisterClientReloadListenersEvent;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;

import org.joml.Matrix4fStack;

/**
 * The Hyperspace look: the world is drawn in greyscale by a post effect, and then the entities and
 * particles held back from it are drawn again on top at full colour.
 *
 * @see HyperspaceEdge
 */
public class HyperspaceGrey {
    private static final ResourceLocation CHAIN =
            Hyperspace.id("shaders/post/greyscale.json");

    private static PostChain chain;

    /** Set while the colour pass draws, so held-back entities and particles are drawn then. */
    private static boolean drawing;
    private static TextureTarget depth;

    /**
     * A width of -1 matches no real size, so the chain is resized on the first frame and after
     * every reload.
     */
    private static int width = -1;
    private static int height;

    /** Set when the effect failed to load, so we do not retry (and spam the log) every frame. */
    private static boolean failed;

    /** Registers the render hook and drops the effect on resource reloads. */
    public static void register(final IEventBus modBus) {
        RenderStages.last(HyperspaceGrey::render);
        modBus.addListener((final RegisterClientReloadListenersEvent event) ->
                event.registerReloadListener(new ResourceManagerReloadListener() {
                    @Override
                    public void onResourceManagerReload(final ResourceManager manager) {
                        if (chain != null) {
                            chain.close();
                        }
                        // Dropping the chain makes the next frame rebuild it from the reloaded
                        // resources.
                        chain = null;
                        // Clearing failed gives an effect that broke earlier one more try with the
                        // new resources.
                        failed = false;
                        width = -1;
                    }
                }));
    }

    private static void render(final RenderLevelStageEvent event) {
        // This runs every frame, in every dimension, before the dimension check.
        HyperspaceEdge.prepare(event);

        final ClientLevel level = Minecraft.getInstance().level;
        if (level == null || !level.dimension().equals(Hyperspace.HYPERSPACE)) {
            return;
        }
        final Minecraft mc = Minecraft.getInstance();
        final float partial = event.getPartialTick().getGameTimeDeltaPartialTick(false);

        // The order matters. Greyscale must come before recolour, or the coloured entities would
        // be greyed too.
        greyscale(mc, event, partial);
        HyperspaceEdge.render(event);
        recolour(event, mc, level, partial);
    }

    /** Runs the greyscale shader over everything drawn so far this frame. */
    private static void greyscale(final Minecraft mc, final RenderLevelStageEvent event,
                                  final float partial) {
        final RenderTarget main = mc.getMainRenderTarget();
        // Once loading has failed, no further attempt is made until a resource reload clears
        // failed.
        if (chain == null && !failed) {
            try {
                chain = new PostChain(mc.getTextureManager(), mc.getResourceManager(), main, CHAIN);
            } catch (final Exception e) {
                failed = true;
                Hyperspace.LOGGER.error("Couldn't load the Hyperspace greyscale effect", e);
            }
        }

        if (chain == null) {
            return;
        }

        // The chain is resized only when the main target's size has changed since the last resize.
        if (main.width != width || main.height != height) {
            chain.resize(main.width, main.height);
            width = main.width;
            height = main.height;
        }
        // The depth target is made on first use. It then follows the main target's size so the
        // depth copies match.
        if (depth == null) {
            depth = new TextureTarget(main.width, main.height, true, Minecraft.ON_OSX);
        }
        if (depth.width != main.width || depth.height != main.height) {
            depth.resize(main.width, main.height, Minecraft.ON_OSX);
        }

        // Keep the world's depth across the post effect and restore it afterwards, so the colour
        // pass is still depth-tested against the world.
        depth.copyDepthFrom(main);
        // The uniforms are set on every pass each frame, before the chain runs.
        for (final PostPass pass : ((PostChainAccessor) chain).hyperspace_wormholes$passes()) {
            HyperspaceEdge.uniforms(pass.getEffect(), event);
        }
        chain.process(partial);
        // The world's depth is put back, so the colour pass is occluded by blocks.
        main.copyDepthFrom(depth);
        // The main target is made the draw target again, with its viewport, and depth testing is
        // turned back on for the colour pass.
        main.bindWrite(true);
        RenderSystem.enableDepthTest();
    }

    /**
     * Whether an entity is held back from the greyscale world and drawn in the colour pass —
     * the one test behind both {@link #hidden} and the colour pass itself.
     */
    private static boolean coloured(final Entity entity, final Camera camera) {
        // Block-like entities stay grey with the world.
        if (entity instanceof Display.BlockDisplay || entity instanceof FallingBlockEntity
                || entity instanceof PrimedTnt) {
            return false;
        }
        // The camera's own entity is not drawn in first person.
        if (entity == camera.getEntity() && !camera.isDetached()) {
            return false;
        }
        if (entity instanceof Display.ItemDisplay display) {
            final Display.ItemDisplay.ItemRenderState state = display.itemRenderState();
            // An item display with no render state is not drawn in colour.
            if (state == null) {
                return false;
            }
            // Of the item displays, only Hoopa's portals and thrown ring are drawn in colour.
            return state.itemStack().is(ModItems.HOOPA_PORTAL)
                    || state.itemStack().is(ModItems.HOOPA_PORTAL_CLOSED)
                    || state.itemStack().is(ModItems.HOOPA_THROWN_RING);
        }
        return true;
    }

    /** Whether the entity should be skipped in the normal world render, to be drawn in colour later. */
    public static boolean hidden(final Entity entity) {
        // While the colour pass draws, nothing is hidden, so the dispatcher renders the held-back
        // entities. With no chain loaded, nothing is held back.
        if (drawing || chain == null
                || !entity.level().dimension().equals(Hyperspace.HYPERSPACE)) {
            return false;
        }
        return coloured(entity, Minecraft.getInstance().gameRenderer.getMainCamera());
    }

    /** Whether particles should be held back from the world render and drawn in the colour pass instead. */
    public static boolean holdParticles() {
        final Minecraft mc = Minecraft.getInstance();
        // Particles are held back only while the chain exists, the colour pass is not drawing and
        // the client is in Hyperspace.
        return chain != null && !drawing && mc.level != null
                && mc.level.dimension().equals(Hyperspace.HYPERSPACE);
    }

    /**
     * Draws the held-back entities and the particles at full colour on top of the greyscale
     * world, culled against the frame's frustum when there is one.
     */
    private static void recolour(final RenderLevelStageEvent event, final Minecraft mc,
                                 final ClientLevel level, final float partial) {
        final Vec3 cam = event.getCamera().getPosition();
        final EntityRenderDispatcher dispatcher = mc.getEntityRenderDispatcher();
        final MultiBufferSource.BufferSource buffers = mc.renderBuffers().bufferSource();
        final PoseStack pose = new PoseStack();

        // Draw with the level's model-view matrix.
        final Matrix4fStack view = RenderSystem.getModelViewStack();
        // The stack is pushed here and popped at the end, leaving the caller's model-view matrix
        // as it was.
        view.pushMatrix();
        view.set(event.getModelViewMatrix());
        RenderSystem.applyModelViewMatrix();
        // The lightmap is turned on for the draws below and turned off again after the particles.
        mc.gameRenderer.lightTexture().turnOnLightLayer();

        // drawing must stay set through both the entity and particle draws. While it is set,
        // hidden() and holdParticles() return false.
        drawing = true;
        for (final Entity entity : level.entitiesForRendering()) {
            if (!coloured(entity, event.getCamera())) {
                continue;
            }
            // When the frame has no frustum, every coloured entity is drawn.
            if (event.getFrustum() != null
                    && !dispatcher.shouldRender(entity, event.getFrustum(), cam.x, cam.y, cam.z)) {
                continue;
            }

            // Positions are interpolated for this frame and made relative to the camera, matching
            // the level's model-view matrix. For example, x = 10.5 with the camera at 10 draws at
            // 0.5.
            final double x = Mth.lerp(partial, entity.xOld, entity.getX()) - cam.x;
            final double y = Mth.lerp(partial, entity.yOld, entity.getY()) - cam.y;
            final double z = Mth.lerp(partial, entity.zOld, entity.getZ()) - cam.z;

            dispatcher.render(entity, x, y, z,
                    Mth.lerp(partial, entity.yRotO, entity.getYRot()),
                    partial, pose, buffers, dispatcher.getPackedLightCoords(entity, partial));
        }
        // Buffered entity geometry is flushed before the particles draw and before the matrix is
        // restored.
        buffers.endBatch();

        // Particles are drawn in colour too.
        mc.particleEngine.render(mc.gameRenderer.lightTexture(), event.getCamera(), partial);
        drawing = false;

        mc.gameRenderer.lightTexture().turnOffLightLayer();
        view.popMatrix();
        RenderSystem.applyModelViewMatrix();
    }
}
