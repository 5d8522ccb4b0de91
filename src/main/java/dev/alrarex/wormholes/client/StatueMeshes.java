package dev.alrarex.wormholes.client;

import com.cobblemon.mod.common.entity.pokemon.PokemonEntity;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.ByteBufferBuilder;
import com.mojang.blaze3d.vertex.MeshData;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexBuffer;

import dev.alrarex.wormholes.client.render.RenderStages;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.world.entity.Entity;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.EntityLeaveLevelEvent;

import org.jetbrains.annotations.Nullable;
import org.joml.Matrix4f;

/**
 * The vertex data of statue Pokémon, kept on the GPU between frames.
 *
 * <p>What the renderer emits for a statue is baked into one {@link VertexBuffer} per render type and
 * drawn from there until the entity's light, body rotation or height changes.
 */
public final class StatueMeshes {
    private StatueMeshes() {}

    /** One batch: a render type and the buffer it was frozen into. */
    private record Part(RenderType type, VertexBuffer buffer) {}

    /**
     * What is kept for one entity, with the light, body rotation and height it was built for. A
     * change in any of them rebuilds the meshes.
     */
    private record Kept(List<Part> parts, int light, float turn, float height) {
        /**
         * Exact float comparison, so any change in body rotation or bounding-box height forces a
         * full rebake. Position is not checked.
         */
        boolean fits(PokemonEntity entity, int light) {
            return this.light == light
                    && turn == entity.yBodyRot
                    && height == entity.getBbHeight();
        }

        void close() {
            parts.forEach(part -> part.buffer().close());
        }
    }

    /**
     * Keyed by object identity, not equals(). Entries leave on EntityLeaveLevelEvent, when draw()
     * turns the entity down, on a failed fits(), or when the level changes. Each removal closes
     * the buffers.
     */
    private static final Map<PokemonEntity, Kept> KEPT = new IdentityHashMap<>();
    /** The level the meshes were built in; a different level drops them all. */
    @Nullable
    private static ClientLevel level;

    public static void register() {
        // Entities leaving a client level free their meshes.
        NeoForge.EVENT_BUS.addListener(EntityLeaveLevelEvent.class, event -> {
            if (event.getLevel().isClientSide()) {
                drop(event.getEntity());
            }
        });
        // Meshes from a previous level are released once the level changes.
        RenderStages.start(event -> {
            ClientLevel world = Minecraft.getInstance().level;
            // The same level object means nothing to do. A new or null level closes every kept
            // buffer before the map is reused.
            if (world == level) return;
            KEPT.values().forEach(Kept::close);
            KEPT.clear();
            level = world;
        });
    }

    private static void drop(Entity entity) {
        Kept kept = KEPT.remove(entity);
        if (kept != null) kept.close();
    }

    /**
     * Draws the statue and reports whether it was handled. Not handled while a shader pack is in
     * use.
     */
    public static boolean draw(
            Entity entity, PoseStack pose, int light, Consumer<MultiBufferSource> render) {
        if (!(entity instanceof PokemonEntity statue)) return false;
        // A Pokémon without the statue aspect, or any Pokémon while a shader pack is active, loses
        // its kept buffers. Returning false leaves the drawing to the caller.
        if (!statue.getAspects().contains("hyperspace_statue") || ShaderPacks.inUse()) {
            drop(statue);
            return false;
        }

        Kept kept = KEPT.get(statue);
        if (kept == null || !kept.fits(statue, light)) {
            drop(statue);
            kept = keep(statue, light, render);
            KEPT.put(statue, kept);
        }

        // Position is not part of Kept, so between rebakes only this matrix carries the current
        // pose.
        Matrix4f modelView =
                new Matrix4f(RenderSystem.getModelViewMatrix()).mul(pose.last().pose());
        for (Part part : kept.parts()) {
            // The render type sets the shader first, so RenderSystem.getShader() below returns
            // that type's shader.
            part.type().setupRenderState();
            part.buffer().bind();
            part.buffer()
                    .drawWithShader(modelView, RenderSystem.getProjectionMatrix(), RenderSystem.getShader());
            part.type().clearRenderState();
        }
        VertexBuffer.unbind();
        return true;
    }

    /** Freezes what the renderer emitted for this pose and light, one buffer per render type. */
    private static Kept keep(PokemonEntity statue, int light, Consumer<MultiBufferSource> render) {
        // LinkedHashMap keeps the order in which render types were first requested, so parts are
        // drawn in the order the renderer emitted them.
        Map<RenderType, ByteBufferBuilder> memory = new LinkedHashMap<>();
        Map<RenderType, BufferBuilder> builders = new LinkedHashMap<>();
        render.accept(type -> builders.computeIfAbsent(type, t -> {
            // The initial capacity is 65536 bytes per render type.
            ByteBufferBuilder bytes = new ByteBufferBuilder(65536);
            memory.put(t, bytes);
            return new BufferBuilder(bytes, t.mode(), t.format());
        }));

        List<Part> parts = new ArrayList<>();
        builders.forEach((type, builder) -> {
            MeshData mesh = builder.build();
            // build() returns null when no vertices were added, so that render type gets no part.
            if (mesh == null) return;
            VertexBuffer buffer = new VertexBuffer(VertexBuffer.Usage.STATIC);
            buffer.bind();
            buffer.upload(mesh);
            parts.add(new Part(type, buffer));
        });
        VertexBuffer.unbind();
        // The staging memory is closed only after every upload has been made.
        memory.values().forEach(ByteBufferBuilder::close);

        return new Kept(parts, light, statue.yBodyRot, statue.getBbHeight());
    }
}
