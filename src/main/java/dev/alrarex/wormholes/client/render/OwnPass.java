/*
 * Collects vertices into per-batch BufferBuilders backed by ByteBufferBuilders kept across frames,
 * then draws them all at one chosen moment. Callers write through the consumer that begin returns
 * during the frame and call draw once. draw consumes every batch and resets the pass, so the next
 * begin starts a new frame. Consecutive begins with the same render type and an equal model-view
 * share one builder; any change starts a new batch, which keeps the draw order.
 */
package dev.alrarex.wormholes.client.render;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.BufferUploader;
import com.mojang.blaze3d.vertex.ByteBufferBuilder;
import com.mojang.blaze3d.vertex.MeshData;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.renderer.RenderType;

import org.joml.Matrix4f;
import org.joml.Matrix4fStack;

/**
 * A frame's worth of draws kept in buffers of its own, apart from the game's, and drawn together
 * in the order they were begun. Each batch keeps the model-view it was begun with and is drawn
 * with the projection in force when {@link #draw()} runs.
 */
public final class OwnPass {

    /**
     * modelView is a private copy taken in begin, so later changes to the caller's matrix do not
     * alter the batch.
     */
    private record Batch(RenderType type, Matrix4f modelView, BufferBuilder builder) {
    }

    private final List<Batch> batches = new ArrayList<>();
    /** Vertex memory kept across frames, one per batch position, so a frame allocates nothing new. */
    private final List<ByteBufferBuilder> memory = new ArrayList<>();

    /**
     * The vertices for a batch of {@code type} under {@code modelView}. Beginning the same type
     * and model-view as the batch before carries on that batch; anything else starts a new one.
     */
    public VertexConsumer begin(RenderType type, Matrix4f modelView) {
        if (!batches.isEmpty()) {
            Batch last = batches.getLast();
            // Render types are compared by identity and matrices by value, so only the very same
            // RenderType object carries a batch on.
            if (last.type == type && last.modelView.equals(modelView)) {
                return last.builder;
            }
        }
        // Memory grows only when this frame has more batches than any frame before. Later frames
        // reuse slot i for batch i, sized by the bufferSize of the type that first needed that
        // slot.
        if (memory.size() <= batches.size()) {
            memory.add(new ByteBufferBuilder(type.bufferSize()));
        }
        Batch batch = new Batch(type, new Matrix4f(modelView),
                new BufferBuilder(memory.get(batches.size()), type.mode(), type.format()));
        batches.add(batch);
        return batch.builder;
    }

    /** Draws this frame's batches in order, each under its own model-view, and empties the pass. */
    public void draw() {
        Matrix4fStack modelView = RenderSystem.getModelViewStack();
        try {
            for (Batch batch : batches) {
                // build finishes the builder, so each builder is drawn at most once.
                MeshData mesh = batch.builder.build();
                // A batch that got no vertices builds nothing.
                if (mesh == null) {
                    continue;
                }
                // The stack is pushed and popped around each batch, and the pop sits in finally,
                // so the caller's model-view is restored even if a draw throws.
                modelView.pushMatrix();
                modelView.set(batch.modelView);
                RenderSystem.applyModelViewMatrix();
                try {
                    batch.type.setupRenderState();
                    BufferUploader.drawWithShader(mesh);
                    batch.type.clearRenderState();
                } finally {
                    modelView.popMatrix();
                    RenderSystem.applyModelViewMatrix();
                }
            }
        } finally {
            // Anything left unbuilt is thrown away with the frame.
            batches.clear();
            // Clearing resets each buffer for reuse rather than freeing it, so the next frame
            // writes into the same memory.
            memory.forEach(ByteBufferBuilder::clear);
        }
    }
}
