/** Stand-in for Minecraft's MultiBufferSource: hands out a vertex buffer per RenderType. */
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.ByteBufferBuilder;
import com.mojang.blaze3d.vertex.MeshData;
import com.mojang.blaze3d.vertex.VertexConsumer;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

public interface MultiBufferSource {
    VertexConsumer getBuffer(RenderType type);

    static BufferSource immediate(ByteBufferBuilder bytes) { return new BufferSource(bytes); }

    class BufferSource implements MultiBufferSource {
        private final ByteBufferBuilder bytes;
        private final Map<RenderType, BufferBuilder> building = new LinkedHashMap<>();

        protected BufferSource(ByteBufferBuilder bytes) { this.bytes = bytes; }

        /**
         * Each type keeps its own open builder on the shared bytes, unlike Minecraft, which ends
         * the previous shared type's batch first.
         */
        @Override
        public VertexConsumer getBuffer(RenderType type) { return building.computeIfAbsent(type, t -> new BufferBuilder(bytes, t.mode(), t.format())); }

        public void endBatch() { for (RenderType type : new ArrayList<>(building.keySet())) endBatch(type); }

        public void endBatch(RenderType type) {
            BufferBuilder builder = building.remove(type);
            if (builder == null) return;
            MeshData mesh = builder.build();
            if (mesh != null) type.draw(mesh);
        }
    }
}
