/*
 * Defines the render types the warp effects draw with, built from a few shared shader and blend
 * shards. SHADE and SCREEN are created when the class loads. additive and each BurnsSky create one
 * type per texture on first request and return the same object afterwards. The LIGHT shard reads
 * the static light field each time it is set up, so a shader stored by register's listener takes
 * over without rebuilding any type.
 */
package dev.alrarex.wormholes.client.render;

import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.VertexFormat;

import dev.alrarex.wormholes.Wormholes;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;

import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.RenderStateShard;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.client.renderer.texture.AbstractTexture;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.client.event.RegisterShadersEvent;

import org.jetbrains.annotations.Nullable;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL12;
import org.lwjgl.opengl.GL14;

/**
 * The render types of the warp effects. None writes depth except the Burns Sky's solid core, so
 * layered glows never hide one another but are still hidden by the world.
 */
public final class WarpRenderTypes {

    /**
     * {@code hyperspace_wormholes:warp_light}: texture times vertex colour with no alpha cut-off,
     * so a colour with alpha 0 still adds light. Until it loads, the vanilla shader stands in.
     */
    private static @Nullable ShaderInstance light;

    /**
     * Vanilla shaders are reached through suppliers, so the current instance is fetched each time
     * the state is set up.
     */
    private static final RenderStateShard.ShaderStateShard TEXTURED =
            new RenderStateShard.ShaderStateShard(GameRenderer::getPositionTexColorShader);
    private static final RenderStateShard.ShaderStateShard COLOURED =
            new RenderStateShard.ShaderStateShard(GameRenderer::getPositionColorShader);
    /**
     * The choice is made on every setup: while light is null, the vanilla shader draws.
     */
    private static final RenderStateShard.ShaderStateShard LIGHT =
            new RenderStateShard.ShaderStateShard(() -> light != null ? light : GameRenderer.getPositionTexColorShader());

    /** Colours already multiplied by their alpha: alpha 0 adds, alpha 1 covers. */
    private static final RenderStateShard.TransparencyStateShard PREMULTIPLIED =
            new RenderStateShard.TransparencyStateShard("hyperspace_wormholes_premultiplied", () -> {
                // Source factor ONE keeps the colour as written, and ONE_MINUS_SRC_ALPHA dims what
                // lies behind by the alpha. At alpha 0 the result is destination plus colour; at
                // alpha 1 the colour replaces the destination.
                RenderSystem.enableBlend();
                RenderSystem.blendFunc(GlStateManager.SourceFactor.ONE, GlStateManager.DestFactor.ONE_MINUS_SRC_ALPHA);
            }, () -> {
                // Teardown restores the default blend function, so types drawn afterwards are not
                // left in this mode.
                RenderSystem.disableBlend();
                RenderSystem.defaultBlendFunc();
            });
    /** Takes the colour away from what is already drawn. */
    private static final RenderStateShard.TransparencyStateShard SUBTRACTIVE =
            new RenderStateShard.TransparencyStateShard("hyperspace_wormholes_subtractive", () -> {
                RenderSystem.enableBlend();
                // Reverse subtract computes destination minus source. With ONE and ONE as factors,
                // a source channel of 0.2 takes a destination of 0.5 down to 0.3, and the result
                // is clamped at 0.
                RenderSystem.blendEquation(GL14.GL_FUNC_REVERSE_SUBTRACT);
                RenderSystem.blendFunc(GlStateManager.SourceFactor.ONE, GlStateManager.DestFactor.ONE);
            }, () -> {
                // The equation goes back to add first. Left on reverse subtract, every later
                // blended draw would subtract.
                RenderSystem.blendEquation(GL14.GL_FUNC_ADD);
                RenderSystem.disableBlend();
                RenderSystem.defaultBlendFunc();
            });

    /** Additive textured quads, one type per texture. Seen from both sides, depth-tested. */
    private static final Function<ResourceLocation, RenderType> ADDITIVE = Util.memoize(texture ->
            RenderType.create("hyperspace_wormholes_warp_additive", DefaultVertexFormat.POSITION_TEX_COLOR,
                    VertexFormat.Mode.QUADS, 1536, false, false, RenderType.CompositeState.builder()
                            .setShaderState(TEXTURED)
                            .setTextureState(new RenderStateShard.TextureStateShard(texture, false, false))
                            .setTransparencyState(RenderStateShard.LIGHTNING_TRANSPARENCY)
                            .setCullState(RenderStateShard.NO_CULL)
                            .setDepthTestState(RenderStateShard.LEQUAL_DEPTH_TEST)
                            .setWriteMaskState(RenderStateShard.COLOR_WRITE)
                            .createCompositeState(false)));

    /** Darkening shells around the camera: coloured quads, alpha-blended, seen from inside. */
    public static final RenderType SHADE = RenderType.create("hyperspace_wormholes_warp_shade",
            DefaultVertexFormat.POSITION_COLOR, VertexFormat.Mode.QUADS, 1536, false, false,
            RenderType.CompositeState.builder()
                    .setShaderState(COLOURED)
                    .setTransparencyState(RenderStateShard.TRANSLUCENT_TRANSPARENCY)
                    .setCullState(RenderStateShard.NO_CULL)
                    .setDepthTestState(RenderStateShard.LEQUAL_DEPTH_TEST)
                    .setWriteMaskState(RenderStateShard.COLOR_WRITE)
                    .createCompositeState(false));

    /** Lines over the screen: coloured quads, alpha-blended, over everything. */
    public static final RenderType SCREEN = RenderType.create("hyperspace_wormholes_warp_screen",
            DefaultVertexFormat.POSITION_COLOR, VertexFormat.Mode.QUADS, 1536, false, false,
            RenderType.CompositeState.builder()
                    .setShaderState(COLOURED)
                    .setTransparencyState(RenderStateShard.TRANSLUCENT_TRANSPARENCY)
                    .setCullState(RenderStateShard.NO_CULL)
                    .setDepthTestState(RenderStateShard.NO_DEPTH_TEST)
                    .setWriteMaskState(RenderStateShard.COLOR_WRITE)
                    .createCompositeState(false));

    /** The Light That Burns the Sky's light: front faces only, depth-tested. */
    public static final BurnsSky BURNS_SKY_LIGHT = new BurnsSky("light", PREMULTIPLIED,
            RenderStateShard.CULL, RenderStateShard.LEQUAL_DEPTH_TEST, RenderStateShard.COLOR_WRITE);
    /** Its solid inner cube, the one layer that writes depth. */
    public static final BurnsSky BURNS_SKY_SOLID = new BurnsSky("solid", PREMULTIPLIED,
            RenderStateShard.CULL, RenderStateShard.LEQUAL_DEPTH_TEST, RenderStateShard.COLOR_DEPTH_WRITE);
    /** A wash over the screen that takes its colour away. */
    public static final BurnsSky BURNS_SKY_SCREEN_TAKE_AWAY = new BurnsSky("screen_take_away", SUBTRACTIVE,
            RenderStateShard.NO_CULL, RenderStateShard.NO_DEPTH_TEST, RenderStateShard.COLOR_WRITE);
    /** A wash over the screen that adds its light. */
    public static final BurnsSky BURNS_SKY_SCREEN_LIGHT = new BurnsSky("screen_light", PREMULTIPLIED,
            RenderStateShard.NO_CULL, RenderStateShard.NO_DEPTH_TEST, RenderStateShard.COLOR_WRITE);

    private WarpRenderTypes() {
    }

    /** Loads the warp light shader when the game loads its shaders. */
    public static void register(IEventBus modBus) {
        // The listener runs each time the game loads its shaders. The consumer stores the shader
        // the event hands back into light. If construction throws, light keeps whatever it held
        // before.
        modBus.addListener((RegisterShadersEvent event) -> {
            try {
                // A ShaderInstance with the POSITION_TEX_COLOR format, matching the vertex format
                // of every type that uses LIGHT.
                event.registerShader(new ShaderInstance(event.getResourceProvider(),
                        Wormholes.id("warp_light"), DefaultVertexFormat.POSITION_TEX_COLOR), shader -> light = shader);
            } catch (IOException e) {
                // Without it the vanilla shader draws, which drops colours with alpha 0.
                Wormholes.LOGGER.warn("couldn't load the warp light shader", e);
            }
        });
    }

    /** Additive quads textured with {@code texture}; the same type every time for a texture. */
    public static RenderType additive(ResourceLocation texture) {
        // Util.memoize caches by texture, so the same location always yields the same RenderType
        // object. OwnPass.begin compares types by identity, so draws with one texture can share a
        // batch.
        return ADDITIVE.apply(texture);
    }

    /**
     * One way of drawing the Burns Sky, made into a textured quad type per texture and wrap mode.
     */
    public static final class BurnsSky {
        /**
         * name goes into each created type's name. The four shards are shared by every type this
         * instance makes.
         */
        private final String name;
        private final RenderStateShard.TransparencyStateShard blend;
        private final RenderStateShard.CullStateShard cull;
        private final RenderStateShard.DepthTestStateShard depth;
        private final RenderStateShard.WriteMaskStateShard write;
        /**
         * One cache per wrap mode, so one texture can exist both repeated and clamped as distinct
         * types. Concurrent maps keep computeIfAbsent atomic when types are requested from several
         * threads.
         */
        private final Map<ResourceLocation, RenderType> repeated = new ConcurrentHashMap<>();
        private final Map<ResourceLocation, RenderType> clamped = new ConcurrentHashMap<>();

        private BurnsSky(String name, RenderStateShard.TransparencyStateShard blend, RenderStateShard.CullStateShard cull,
                         RenderStateShard.DepthTestStateShard depth, RenderStateShard.WriteMaskStateShard write) {
            this.name = name;
            this.blend = blend;
            this.cull = cull;
            this.depth = depth;
            this.write = write;
        }

        /** Quads textured with {@code texture}, which repeats past its edges or is clamped to them. */
        public RenderType of(ResourceLocation texture, boolean repeat) {
            // The type's name leaves out the texture, so every texture under one instance and wrap
            // mode shares a name. For example, BURNS_SKY_LIGHT.of(t, true) is named
            // hyperspace_wormholes_burns_sky_light_repeat. The texture state is an empty shard
            // whose setup calls bind, so filter and wrap are set again each time the type is set
            // up.
            return (repeat ? repeated : clamped).computeIfAbsent(texture, t -> RenderType.create(
                    "hyperspace_wormholes_burns_sky_" + name + (repeat ? "_repeat" : ""),
                    DefaultVertexFormat.POSITION_TEX_COLOR, VertexFormat.Mode.QUADS, 1536, false, false,
                    RenderType.CompositeState.builder()
                            .setShaderState(LIGHT)
                            .setTextureState(new RenderStateShard.EmptyTextureStateShard(() -> bind(t, repeat), () -> {
                            }))
                            .setTransparencyState(blend)
                            .setCullState(cull)
                            .setDepthTestState(depth)
                            .setWriteMaskState(write)
                            .createCompositeState(false)));
        }

        /**
         * Sets nearest filtering without mipmaps and binds the texture, then sets the wrap mode.
         * Order matters: glTexParameter acts on whatever is bound, so a wrap mode set before bind
         * would go to the previous texture.
         */
        private static void bind(ResourceLocation texture, boolean repeat) {
            AbstractTexture tex = Minecraft.getInstance().getTextureManager().getTexture(texture);
            tex.setFilter(false, false);
            tex.bind();
            int wrap = repeat ? GL11.GL_REPEAT : GL12.GL_CLAMP_TO_EDGE;
            RenderSystem.texParameter(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_WRAP_S, wrap);
            RenderSystem.texParameter(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_WRAP_T, wrap);
            // Also puts the texture in shader sampler slot 0, which the shader reads from.
            RenderSystem.setShaderTexture(0, texture);
        }
    }
}
