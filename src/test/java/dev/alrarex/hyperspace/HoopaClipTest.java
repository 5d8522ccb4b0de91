/*
 * Checks client-side clipping, which cuts an entity's rendered body at a plane sent from the
 * server. draw() brackets one quad between HoopaClip.begin and end for a given entity and camera.
 * It passes the quad through the wrapped buffer source and returns what the inner Kept consumer
 * recorded. A clip is set by a send with true and cleared by a send with false, and it lapses by
 * itself after 1200 client ticks.
 */
package dev.alrarex.hyperspace;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;

import com.cobblemon.mod.common.api.pokemon.PokemonProperties;
import com.cobblemon.mod.common.entity.pokemon.PokemonEntity;
import com.mojang.blaze3d.vertex.VertexConsumer;
import host.Game;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.phys.Vec3;
import org.junit.jupiter.api.Test;

class HoopaClipTest {
    /** Keeps each vertex as {x, y, z, u, v}. */
    static final class Kept implements VertexConsumer {
        /**
         * Each entry is {x, y, z, u, v}.
         */
        final List<float[]> vertices = new ArrayList<>();
        @Override public VertexConsumer addVertex(float x, float y, float z) { vertices.add(new float[] {x, y, z, 0, 0}); return this; }
        @Override public VertexConsumer setColor(int r, int g, int b, int a) { return this; }
        /**
         * Writes into the newest vertex, so setUv must follow addVertex.
         */
        @Override public VertexConsumer setUv(float u, float v) { vertices.getLast()[3] = u; vertices.getLast()[4] = v; return this; }
        @Override public VertexConsumer setUv1(int u, int v) { return this; }
        @Override public VertexConsumer setUv2(int u, int v) { return this; }
        @Override public VertexConsumer setNormal(float x, float y, float z) { return this; }
    }

    private static final RenderType BODY = RenderType.entityCutoutNoCull(Hyperspace.id("textures/test.png"));

    /** Draws one upright unit quad from y=low to y=low+2 (camera-relative) for the entity and returns what came out. */
    private static List<float[]> draw(PokemonEntity entity, Vec3 camera, RenderType type, float low) {
        Kept kept = new Kept();
        // Every render type gets the same Kept, so all output lands in one list.
        MultiBufferSource buffers = t -> kept;
        HoopaClip.begin(entity, camera);
        VertexConsumer out = HoopaClip.wrap(buffers).getBuffer(type);
        out.addVertex(0, low, 0).setUv(0, 0);
        out.addVertex(1, low, 0).setUv(1, 0);
        out.addVertex(1, low + 2, 0).setUv(1, 1);
        out.addVertex(0, low + 2, 0).setUv(0, 1);
        HoopaClip.end();
        return kept.vertices;
    }

    @Test
    void aClipFromTheServerCutsTheEntityAtItsPlaneUntilCleared() {
        ServerLevel level = Game.GAME.server.overworld();
        PokemonEntity legend = PokemonProperties.Companion.parse("mew").createEntity(level);
        legend.moveTo(Game.GAME.player.position());
        Vec3 camera = legend.position().add(0, 5, 0);
        // The ring sits at the camera, so in camera-relative coordinates the plane passes through
        // y 0.
        Vec3 ring = camera;
        // The upward normal keeps the part of the body above the plane.
        HoopaSummon.sendClip(level, legend, ring, new Vec3(0, 2, 0), true);

        // Worked example: a quad from y -1 to 1 cut at y 0 keeps the strip from 0 to 1. Its new
        // corners sit halfway along the vertical edges, so their v is 0.5.
        List<float[]> cut = draw(legend, camera, BODY, -1);
        assertEquals(4, cut.size());
        for (float[] v : cut) assertEquals(v[1] < 0.5f ? 0 : 1, v[1], 1e-6);
        // The new corners on the cut take the UVs halfway along their edges.
        assertEquals(0.5f, cut.get(0)[4], 1e-6);
        // A quad from -3 to -1 lies wholly below the plane and gives no vertices. A quad from 0 to
        // 2 lies wholly above it and passes unchanged.
        assertEquals(0, draw(legend, camera, BODY, -3).size());
        assertEquals(List.of(0f, 0f, 2f, 2f), draw(legend, camera, BODY, 0).stream().map(v -> v[1]).toList());
        // Only entity-format quads are clipped.
        assertEquals(4, draw(legend, camera, RenderType.debugQuads(), -3).size());

        // Sending false clears the plane, after which wrap hands back the same buffer source.
        HoopaSummon.sendClip(level, legend, ring, new Vec3(0, 1, 0), false);
        MultiBufferSource buffers = t -> new Kept();
        HoopaClip.begin(legend, camera);
        assertSame(buffers, HoopaClip.wrap(buffers));
        HoopaClip.end();

        // A lost clearing packet leaves a plane for a minute at most.
        HoopaSummon.sendClip(level, legend, ring, new Vec3(0, 1, 0), true);
        // The loop runs 1201 client ticks, one past the 1200-tick limit.
        for (int i = 0; i <= 1200; i++) Game.GAME.client.tick();
        HoopaClip.begin(legend, camera);
        assertSame(buffers, HoopaClip.wrap(buffers));
        HoopaClip.end();
    }
}
