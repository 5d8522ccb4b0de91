/** Stand-in for Minecraft's RenderStateShard: a named piece of render state whose setup and clear run RenderSystem calls. */
package net.minecraft.client.renderer;

import com.mojang.blaze3d.systems.RenderSystem;
import java.util.function.Supplier;
import net.minecraft.resources.ResourceLocation;

public abstract class RenderStateShard {
    protected final String name;
    private final Runnable setupState, clearState;

    /**
     * Both transparency shards here only enable and disable blending and set no blend function,
     * unlike Minecraft, where each also sets its own blend function.
     */
    public static final TransparencyStateShard LIGHTNING_TRANSPARENCY = new TransparencyStateShard("lightning_transparency", RenderSystem::enableBlend, RenderSystem::disableBlend);
    public static final TransparencyStateShard TRANSLUCENT_TRANSPARENCY = new TransparencyStateShard("translucent_transparency", RenderSystem::enableBlend, RenderSystem::disableBlend);
    public static final CullStateShard CULL = new CullStateShard(true);
    public static final CullStateShard NO_CULL = new CullStateShard(false);
    public static final DepthTestStateShard NO_DEPTH_TEST = new DepthTestStateShard("always", 519);
    public static final DepthTestStateShard LEQUAL_DEPTH_TEST = new DepthTestStateShard("<=", 515);
    public static final WriteMaskStateShard COLOR_DEPTH_WRITE = new WriteMaskStateShard(true, true);
    public static final WriteMaskStateShard COLOR_WRITE = new WriteMaskStateShard(true, false);

    public RenderStateShard(String name, Runnable setupState, Runnable clearState) {
        this.name = name;
        this.setupState = setupState;
        this.clearState = clearState;
    }

    public void setupRenderState() { setupState.run(); }

    public void clearRenderState() { clearState.run(); }

    @Override public String toString() { return name; }

    public static class TransparencyStateShard extends RenderStateShard {
        public TransparencyStateShard(String name, Runnable setupState, Runnable clearState) { super(name, setupState, clearState); }
    }

    public static class ShaderStateShard extends RenderStateShard {
        public ShaderStateShard(Supplier<ShaderInstance> shader) { super("shader", () -> RenderSystem.setShader(shader), () -> {}); }
    }

    public static class EmptyTextureStateShard extends RenderStateShard {
        public EmptyTextureStateShard(Runnable setupState, Runnable clearState) { super("texture", setupState, clearState); }
    }

    public static class TextureStateShard extends EmptyTextureStateShard {
        public TextureStateShard(ResourceLocation texture, boolean blur, boolean mipmap) {
            // The blur and mipmap flags are ignored and only texture unit 0 is set, unlike
            // Minecraft, which also sets these filters on the texture.
            super(() -> RenderSystem.setShaderTexture(0, texture), () -> {});
        }
    }

    public static class CullStateShard extends RenderStateShard {
        public CullStateShard(boolean cull) { super("cull", cull ? () -> {} : RenderSystem::disableCull, cull ? () -> {} : RenderSystem::enableCull); }
    }

    public static class DepthTestStateShard extends RenderStateShard {
        public DepthTestStateShard(String name, int function) {
            super("depth_test", () -> { if (function != 519) { RenderSystem.enableDepthTest(); RenderSystem.depthFunc(function); } }, () -> { if (function != 519) { RenderSystem.disableDepthTest(); RenderSystem.depthFunc(515); } });
        }
    }

    public static class WriteMaskStateShard extends RenderStateShard {
        /**
         * The color flag is ignored, unlike Minecraft, which turns off color writes when it is
         * false.
         */
        public WriteMaskStateShard(boolean color, boolean depth) { super("write_mask", () -> { if (!depth) RenderSystem.depthMask(false); }, () -> RenderSystem.depthMask(true)); }
    }
}
