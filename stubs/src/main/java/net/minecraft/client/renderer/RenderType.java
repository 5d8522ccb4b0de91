/** Stand-in for Minecraft's RenderType: a vertex format, mode and render state; setup runs its shards (shader, texture, ...), nothing is drawn. */
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.MeshData;
import com.mojang.blaze3d.vertex.VertexFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import net.minecraft.resources.ResourceLocation;

public class RenderType extends RenderStateShard {
    private static final Map<String, RenderType> VANILLA = new ConcurrentHashMap<>();
    private final VertexFormat format;
    private final VertexFormat.Mode mode;
    private final int bufferSize;

    public RenderType(String name, VertexFormat format, VertexFormat.Mode mode, int bufferSize, boolean affectsCrumbling, boolean sortOnUpload, Runnable setupState, Runnable clearState) {
        super(name, setupState, clearState);
        this.format = format;
        this.mode = mode;
        this.bufferSize = bufferSize;
    }

    public static RenderType create(String name, VertexFormat format, VertexFormat.Mode mode, int bufferSize, boolean affectsCrumbling, boolean sortOnUpload, CompositeState state) {
        return new RenderType(name, format, mode, bufferSize, affectsCrumbling, sortOnUpload,
                () -> state.shards.forEach(RenderStateShard::setupRenderState), () -> state.shards.forEach(RenderStateShard::clearRenderState));
    }

    private static RenderType vanilla(String name, VertexFormat format, ResourceLocation texture) {
        return VANILLA.computeIfAbsent(name + (texture == null ? "" : "/" + texture), n -> {
            CompositeState.Builder b = CompositeState.builder();
            if (texture != null) b.setTextureState(new TextureStateShard(texture, false, false));
            // Every built-in type here gets only an optional texture shard, quad mode and a 1536
            // buffer, unlike Minecraft, where each type sets its own shader, transparency and
            // buffer size.
            return create(n, format, VertexFormat.Mode.QUADS, 1536, true, false, b.createCompositeState(false));
        });
    }

    public static RenderType translucent() { return vanilla("translucent", DefaultVertexFormat.BLOCK, null); }

    public static RenderType cutout() { return vanilla("cutout", DefaultVertexFormat.BLOCK, null); }

    public static RenderType cutoutMipped() { return vanilla("cutout_mipped", DefaultVertexFormat.BLOCK, null); }

    public static RenderType entityCutoutNoCull(ResourceLocation texture) { return vanilla("entity_cutout_no_cull", DefaultVertexFormat.NEW_ENTITY, texture); }

    public static RenderType entityTranslucent(ResourceLocation texture) { return vanilla("entity_translucent", DefaultVertexFormat.NEW_ENTITY, texture); }

    public static RenderType eyes(ResourceLocation texture) { return vanilla("eyes", DefaultVertexFormat.NEW_ENTITY, texture); }

    public static RenderType entityShadow(ResourceLocation texture) { return vanilla("entity_shadow", DefaultVertexFormat.NEW_ENTITY, texture); }

    public static RenderType textBackground() { return vanilla("text_background", DefaultVertexFormat.POSITION_COLOR_LIGHTMAP, null); }

    public static RenderType debugQuads() { return vanilla("debug_quads", DefaultVertexFormat.POSITION_COLOR, null); }

    public VertexFormat format() { return format; }

    public VertexFormat.Mode mode() { return mode; }

    public int bufferSize() { return bufferSize; }

    public void draw(MeshData mesh) {
        setupRenderState();
        // The mesh is closed without being uploaded or drawn, unlike Minecraft, which draws it
        // between setup and clear.
        mesh.close();
        clearRenderState();
    }

    public static final class CompositeState {
        final List<RenderStateShard> shards;

        private CompositeState(List<RenderStateShard> shards) { this.shards = shards; }

        public static Builder builder() { return new Builder(); }

        public static final class Builder {
            private final List<RenderStateShard> shards = new ArrayList<>();

            private Builder add(RenderStateShard shard) { shards.add(shard); return this; }

            public Builder setShaderState(ShaderStateShard shard) { return add(shard); }

            public Builder setTextureState(EmptyTextureStateShard shard) { return add(shard); }

            public Builder setTransparencyState(TransparencyStateShard shard) { return add(shard); }

            public Builder setCullState(CullStateShard shard) { return add(shard); }

            public Builder setDepthTestState(DepthTestStateShard shard) { return add(shard); }

            public Builder setWriteMaskState(WriteMaskStateShard shard) { return add(shard); }

            /**
             * The outline flag is ignored here, unlike Minecraft, where it decides whether the
             * type has an outline.
             */
            public CompositeState createCompositeState(boolean outline) { return new CompositeState(List.copyOf(shards)); }
        }
    }
}
