/*
 * Sets up the mod's client side from one init call that takes the mod event bus. It registers
 * entity and block renderers, block and item tints, render layers, per-dimension sky effects,
 * render-stage hooks, HUD overlays, packet handlers and client tick listeners, some on the mod bus
 * and some on the NeoForge game bus. Packet handlers pass each payload to a client-side controller
 * such as the ride, arrival, boss transition or cinematics, and the tick listeners then advance
 * those controllers after every client tick. On logout the server's gameplay options are dropped
 * and the ride and arrival state are reset. The nested DimensionSpecialEffects subclasses decide,
 * per dimension, which of sky, clouds, weather and fog are drawn by vanilla and which are replaced
 * or hidden.
 */
package dev.alrarex.wormholes.client;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.PoseStack;

import dev.alrarex.Packets;
import dev.alrarex.wormholes.CosmicJar;
import dev.alrarex.wormholes.ForestBlocks;
import dev.alrarex.wormholes.GameplayConfig;
import dev.alrarex.wormholes.LuminescentIce;
import dev.alrarex.wormholes.Wormholes;
import dev.alrarex.wormholes.client.battlecamera.BattleCamera;
import dev.alrarex.wormholes.client.cinematic.Cinematics;
import dev.alrarex.wormholes.client.render.LodestoneLabelRenderer;
import dev.alrarex.wormholes.client.render.RenderStages;
import dev.alrarex.wormholes.client.render.TunnelRenderer;
import dev.alrarex.wormholes.client.render.WarpRenderTypes;
import dev.alrarex.wormholes.client.render.WormholeEntityRenderer;
import dev.alrarex.wormholes.lodestone.Lodestones;
import dev.alrarex.wormholes.network.BossHudPayload;
import dev.alrarex.wormholes.network.BossTransitionPayload;
import dev.alrarex.wormholes.network.MinibossCameraPayload;
import dev.alrarex.wormholes.network.NecrozmaScenePayload;
import dev.alrarex.wormholes.network.RideEndPayload;
import dev.alrarex.wormholes.network.RideFollowPayload;
import dev.alrarex.wormholes.network.RideMusicPayload;
import dev.alrarex.wormholes.network.RideStartPayload;
import dev.alrarex.wormholes.network.RiderEmergePayload;
import dev.alrarex.wormholes.network.RoarPayload;
import dev.alrarex.wormholes.network.UltraBurstPayload;
import dev.alrarex.wormholes.network.WarpFlashPayload;

import java.util.function.BiConsumer;

import net.minecraft.client.Camera;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.BiomeColors;
import net.minecraft.client.renderer.DimensionSpecialEffects;
import net.minecraft.client.renderer.ItemBlockRenderTypes;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.item.ItemProperties;
import net.minecraft.world.level.FoliageColor;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.event.lifecycle.FMLClientSetupEvent;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;
import net.neoforged.neoforge.client.event.RegisterColorHandlersEvent;
import net.neoforged.neoforge.client.event.RegisterDimensionSpecialEffectsEvent;
import net.neoforged.neoforge.client.event.RenderGuiEvent;
import net.neoforged.neoforge.common.NeoForge;

import org.jetbrains.annotations.Nullable;
import org.joml.Matrix4f;

public class WormholesClient {

    public static void init(IEventBus modBus) {
        // Gameplay options sent by the server; dropped again on logout.
        Packets.onClient(GameplayConfig.Sync.TYPE, payload -> GameplayConfig.receive(payload));
        NeoForge.EVENT_BUS.addListener(ClientPlayerNetworkEvent.LoggingOut.class,
                event -> GameplayConfig.forgetServer());

        ModeScreen.register(modBus);

        // The constructor references are factories: the game calls them later to build each
        // renderer, rather than renderers being built here.
        modBus.addListener(EntityRenderersEvent.RegisterRenderers.class, event -> {
            event.registerEntityRenderer(Wormholes.WORMHOLE.get(), WormholeEntityRenderer::new);
            event.registerBlockEntityRenderer(Lodestones.BLOCK_ENTITY.get(), LodestoneLabelRenderer::new);
        });

        // Ice is tinted by height.
        modBus.addListener(RegisterColorHandlersEvent.Block.class, event -> {
            // The tint ignores the tint index, so every tinted layer of an ice block gets the same
            // colour. A null position, as when no world position is given, falls back to height
            // 64.
            event.register((state, level, pos, tintIndex) -> LuminescentIce.colour(pos == null ? 64 : pos.getY()),
                    ice());

            // Blossom tint also receives the tint index, so its layers can be coloured
            // differently; leaf litter is tinted by position alone.
            event.register((state, level, pos, i) -> ForestBlocks.leafTint(pos, i),
                    ForestBlocks.BLOSSOM.get());
            event.register((state, level, pos, i) -> ForestBlocks.litterTint(pos),
                    ForestBlocks.LEAF_LITTER.get());

            // Biome foliage colour, or the default one when there is no level or position.
            event.register((state, level, pos, i) -> level != null && pos != null
                    ? BiomeColors.getAverageFoliageColor(level, pos) : FoliageColor.getDefaultColor(),
                    ForestBlocks.SKY_LEAVES.get());
        });

        // The item form always uses height 70, so held or dropped ice shows one fixed colour
        // wherever the player is.
        modBus.addListener(RegisterColorHandlersEvent.Item.class,
                event -> event.register((stack, tintIndex) -> LuminescentIce.colour(70), LuminescentIce.ITEM.get()));

        // enqueueWork runs its body on the main thread after the parallel setup phase, where
        // render layer and item property registration are done.
        modBus.addListener(FMLClientSetupEvent.class, event -> event.enqueueWork(() -> {
            for (Block block : ice()) {
                // The same ice() array feeds the colour handler above, so every tinted ice block
                // also gets the translucent layer and blends with what lies behind it.
                ItemBlockRenderTypes.setRenderLayer(block, RenderType.translucent());
            }
            // Cutout drops fully transparent pixels without blending; sky leaves use the mipmapped
            // variant so distant foliage is filtered.
            ItemBlockRenderTypes.setRenderLayer(ForestBlocks.BLOSSOM.get(), RenderType.cutout());
            ItemBlockRenderTypes.setRenderLayer(ForestBlocks.LEAF_LITTER.get(), RenderType.cutout());
            ItemBlockRenderTypes.setRenderLayer(ForestBlocks.SKY_LEAVES.get(), RenderType.cutoutMipped());

            // The float divisor keeps fractions: energy 1 reads as 0.25 and energy 4 as 1.0, and
            // item model overrides choose a model by this value.
            ItemProperties.register(CosmicJar.ITEM.get(), Wormholes.id("energy"),
                    (stack, level, entity, seed) -> CosmicJar.energy(stack) / 4.0f);

        }));

        LuminescentIceModel.register(modBus);

        // Each effects object is looked up by the id a dimension type names as its effects, so
        // these ids must stay in step with the dimension data.
        modBus.addListener(RegisterDimensionSpecialEffectsEvent.class, event -> {
            event.register(Wormholes.id("ultra_warp"), new UltraWarpEffects());
            event.register(Wormholes.id("ultra_jungle"), new UltraJungleEffects());
            // A null sky keeps the vanilla overworld sky while still hiding clouds.
            event.register(Wormholes.id("ultra_deep_sea"), new CloudlessEffects(null));
            event.register(Wormholes.id("ultra_wilds_cliff"), new CloudlessEffects(null));
            event.register(Wormholes.id("ultra_plant"), new CloudlessEffects(UltraPlantSky::render));
            event.register(Wormholes.id("ultra_desert"), new CloudlessEffects(null));
            // The megalopolis sky only needs the matrix, so the level argument is dropped in the
            // adapter lambda.
            event.register(Wormholes.id("ultra_megalopolis"),
                    new CloudlessEffects((level, view) -> UltraMegalopolisSky.render(view)));
            event.register(Wormholes.id("ultra_ruin"), new UltraRuinEffects());
            event.register(Wormholes.id("ultra_forest"), new UltraForestEffects());
        });

        RenderStages.afterEntities(TunnelRenderer::renderWorld);
        RenderStages.afterTranslucent(TunnelRenderer::renderAfterWater);
        RenderStages.afterEntities(SkyClouds::render);

        // The wormhole renderer's hooks span one frame: its queue is cleared at the start, solid
        // depth is saved before debug drawing, and it draws after translucent water and again at
        // the last stage.
        RenderStages.start(event -> WormholeEntityRenderer.clearQueued());
        RenderStages.beforeDebug(WormholeEntityRenderer::saveSolidDepth);
        RenderStages.afterTranslucent(WormholeEntityRenderer::drawAfterWater);
        RenderStages.last(WormholeEntityRenderer::drawLast);

        // Same pattern for shadows seen through water, except terrain depth is saved before
        // entities are drawn.
        RenderStages.start(ShadowThroughWater::keepDrawn);
        RenderStages.beforeEntities(ShadowThroughWater::saveTerrainDepth);
        RenderStages.afterTranslucent(ShadowThroughWater::drawAfterWater);
        RenderStages.last(ShadowThroughWater::drawLast);
        RenderStages.afterEntities(LandingShadow::render);

        // Every overlay registered through onHud is drawn with depth testing off.
        onHud(RideHud::render);
        Packets.onClient(RideStartPayload.TYPE, p -> RideClient.start(p));
        Packets.onClient(RideEndPayload.TYPE, p -> RideClient.end());
        Packets.onClient(RideFollowPayload.TYPE, p -> RideClient.onFollow(p));
        // Only the tick count of the flash payload reaches the ride client.
        Packets.onClient(WarpFlashPayload.TYPE, p -> RideClient.whiteOut(p.ticks()));
        Packets.onClient(RideMusicPayload.TYPE, p -> UltraWormholeMusic.start());
        Packets.onClient(RoarPayload.TYPE, p -> RoarClient.startRoar(p.entityId()));
        // Post tick listeners run after the game's own tick work, once per client tick.
        NeoForge.EVENT_BUS.addListener(ClientTickEvent.Post.class,
                event -> RideClient.tick(Minecraft.getInstance()));
        Packets.onClient(RiderEmergePayload.TYPE, p -> RiderArrivalClient.start(p));
        NeoForge.EVENT_BUS.addListener(ClientTickEvent.Post.class,
                event -> RiderArrivalClient.tick(Minecraft.getInstance()));
        Packets.onClient(UltraBurstPayload.TYPE, p -> UltraBurstScene.start(p));
        UltraBurstScene.register();
        Packets.onClient(BossTransitionPayload.TYPE, p -> BossTransition.start(p));
        NeoForge.EVENT_BUS.addListener(ClientTickEvent.Post.class,
                event -> BossTransition.tick(Minecraft.getInstance()));
        onHud(BossTransition::draw);
        // The payload's position, look vector and field of view are turned into a fixed camera
        // shot.
        Packets.onClient(MinibossCameraPayload.TYPE, p -> BattleCamera.fixedShot(
                new Vec3(p.x(), p.y(), p.z()), new Vec3(p.lookX(), p.lookY(), p.lookZ()),
                        p.fov()));
        WarpRenderTypes.register(modBus);
        BurnsSkyClient.register();
        BossClient.register();
        Packets.onClient(BossHudPayload.TYPE, p -> BossHud.receive(p));
        BossHud.register();
        Cinematics.register();
        onHud(Cinematics::hud);
        Packets.onClient(NecrozmaScenePayload.TYPE, p -> Cinematics.receive(p));
        UltraWorldMusic.register();
        NecrozmaWeakened.register();
        UltraPlantAmbience.register();
        StatueMeshes.register();
        ForestLightShafts.register(modBus);
        ForestTrees.register(modBus);
        RoarClient.registerKey(modBus);
        NeoForge.EVENT_BUS.addListener(ClientTickEvent.Post.class,
                event -> RoarClient.tick(Minecraft.getInstance()));
        // A second LoggingOut listener, next to the one that forgets the server's options, clears
        // ride and arrival state so nothing carries over to the next server.
        NeoForge.EVENT_BUS.addListener(ClientPlayerNetworkEvent.LoggingOut.class, event -> {
            RideClient.reset();
            RiderArrivalClient.reset();
        });
    }

    /**
     * Builds a fresh array from the ice family on each call; both the colour handler and the
     * render layer loop use it.
     */
    private static Block[] ice() {
        return LuminescentIce.family().toArray(Block[]::new);
    }

    /** Draws over the finished interface. */
    public static void onHud(BiConsumer<GuiGraphics, DeltaTracker> draw) {
        // RenderGuiEvent.Post fires after the vanilla interface has been drawn, so these overlays
        // land on top of it.
        NeoForge.EVENT_BUS.addListener(RenderGuiEvent.Post.class, event -> {
            // Drawn without depth testing so nothing already on screen hides it.
            RenderSystem.disableDepthTest();
            draw.accept(event.getGuiGraphics(), event.getPartialTick());
            // Depth testing is global render state, so it is turned back on for whatever draws
            // after this listener.
            RenderSystem.enableDepthTest();
        });
    }

    /** No clouds, no weather, no fog: the sky is the tunnel. */
    private static final class UltraWarpEffects extends DimensionSpecialEffects {
        /** Fixed fog colour, independent of brightness. */
        private static final Vec3 BACKDROP = new Vec3(0.02, 0.01, 0.06);

        UltraWarpEffects() {
            // Arguments are cloud height, ground, sky type, forced bright lightmap and constant
            // ambient light: NaN cloud height, no ground, no vanilla sky and a bright lightmap.
            super(Float.NaN, false, SkyType.NONE, true, false);
        }

        @Override
        public Vec3 getBrightnessDependentFogColor(Vec3 fogColor, float brightness) {
            // The incoming colour and brightness are ignored, so fog looks the same at any time of
            // day.
            return BACKDROP;
        }

        @Override
        public boolean isFoggyAt(int x, int y) {
            return false;
        }

        @Override
        public float @Nullable [] getSunriseColor(float timeOfDay, float partialTicks) {
            return null;
        }

        @Override
        public boolean renderSky(ClientLevel level, int ticks, float partial, Matrix4f modelViewMatrix,
                Camera camera, Matrix4f projectionMatrix, boolean isFoggy, Runnable setupFog) {
            // Fog state is set up first so the tunnel sky is drawn with it; returning true tells
            // the game the sky is handled and vanilla skips its own.
            setupFog.run();
            TunnelRenderer.renderSky(modelViewMatrix, camera, partial);
            return true;
        }

        @Override
        public boolean renderClouds(ClientLevel level, int ticks, float partial, PoseStack poseStack,
                double camX, double camY, double camZ, Matrix4f modelViewMatrix, Matrix4f projectionMatrix) {
            // Returning true with nothing drawn is what removes the clouds.
            return true;
        }

        @Override
        public boolean renderSnowAndRain(ClientLevel level, int ticks, float partial, LightTexture lightTexture,
                double camX, double camY, double camZ) {
            // Likewise suppresses rain and snow entirely.
            return true;
        }
    }

    /** No sky type, no sunrise colour, fog colour left as it is. */
    private static class UltraRuinEffects extends DimensionSpecialEffects {
        UltraRuinEffects() {
            // Unlike the warp tunnel, this dimension has ground and keeps the normal lightmap.
            super(Float.NaN, true, SkyType.NONE, false, false);
        }

        @Override
        public Vec3 getBrightnessDependentFogColor(Vec3 fogColor, float brightness) {
            // Fog colour passes through unchanged at every brightness.
            return fogColor;
        }

        @Override
        public boolean isFoggyAt(int x, int y) {
            return false;
        }

        @Override
        public float @Nullable [] getSunriseColor(float timeOfDay, float partialTicks) {
            // A null sunrise colour means no sunrise or sunset band is drawn.
            return null;
        }
    }

    /** The ruin effects with the forest's own sky. */
    private static final class UltraForestEffects extends UltraRuinEffects {
        /**
         * Only the sky is replaced; fog colour, fog and sunrise behaviour are inherited from the
         * ruin effects.
         */
        @Override
        public boolean renderSky(ClientLevel level, int ticks, float partial, Matrix4f modelViewMatrix,
                Camera camera, Matrix4f projectionMatrix, boolean isFoggy, Runnable setupFog) {
            setupFog.run();
            UltraForestSky.render(level, modelViewMatrix, partial);
            return true;
        }

    }

    private static final class UltraJungleEffects extends DimensionSpecialEffects {
        UltraJungleEffects() {
            // Clouds at height 260 with the normal sky type.
            super(260.0f, true, SkyType.NORMAL, false, false);
        }

        /** Fog darkens with brightness but never fully, keeping a slightly blue floor. */
        @Override
        public Vec3 getBrightnessDependentFogColor(Vec3 fogColor, float brightness) {
            // At brightness 0 the multipliers are 0.06, 0.06 and 0.09; at 0.5 they are 0.53, 0.53
            // and 0.545; at 1 all reach 1, so the blue channel always keeps a little more.
            return fogColor.multiply(
                    brightness * 0.94f + 0.06f,
                    brightness * 0.94f + 0.06f,
                    brightness * 0.91f + 0.09f);
        }

        @Override
        public boolean isFoggyAt(int x, int y) {
            return false;
        }
    }

    /** Overworld effects without clouds, optionally with a custom sky. */
    private static final class CloudlessEffects extends DimensionSpecialEffects.OverworldEffects {

        /** Custom sky renderer; null keeps the vanilla sky. */
        @Nullable
        private final BiConsumer<ClientLevel, Matrix4f> sky;

        /**
         * Keeps the overworld defaults and only stores the optional sky renderer.
         */
        CloudlessEffects(@Nullable BiConsumer<ClientLevel, Matrix4f> sky) {
            this.sky = sky;
        }

        @Override
        public boolean renderSky(ClientLevel level, int ticks, float partial, Matrix4f modelViewMatrix,
                Camera camera, Matrix4f projectionMatrix, boolean isFoggy, Runnable setupFog) {
            // Returning false lets vanilla draw the overworld sky.
            if (sky == null) {
                return false;
            }
            setupFog.run();
            sky.accept(level, modelViewMatrix);
            return true;
        }

        @Override
        public boolean renderClouds(ClientLevel level, int ticks, float partial, PoseStack poseStack,
                double camX, double camY, double camZ, Matrix4f modelViewMatrix, Matrix4f projectionMatrix) {
            // Clouds are hidden in every dimension using these effects, whether or not a custom
            // sky is set.
            return true;
        }
    }
}
