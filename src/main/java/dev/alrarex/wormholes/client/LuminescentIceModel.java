package dev.alrarex.wormholes.client;

import dev.alrarex.wormholes.LuminescentIce;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.block.model.BakedQuad;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.util.FastColor;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.BlockAndTintGetter;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.client.event.ModelEvent;
import net.neoforged.neoforge.client.model.BakedModelWrapper;
import net.neoforged.neoforge.client.model.data.ModelData;
import net.neoforged.neoforge.client.model.data.ModelProperty;

import org.jetbrains.annotations.Nullable;

/// Wraps the luminescent ice block models so every vertex is tinted by its
/// world height through [LuminescentIce]'s colour. Quads that span more than
/// one height band are cut into one slice per band, each slice a fresh copy
/// of the vertex data.
public final class LuminescentIceModel extends BakedModelWrapper<BakedModel> {

    /// Colour bands per block of height.
    private static final int BANDS = 4;
    /**
     * Tolerance for treating two float coordinates as equal, so rounding noise in baked vertex
     * positions neither counts as height nor leaves hair-thin slices.
     */
    private static final float EPSILON = 1.0e-4f;

    /// int indices per vertex, block vertex format order: x, y, z, colour,
    /// u, v, light, normal.
    private static final int STRIDE = 8;
    /**
     * Int offsets within one vertex: COLOUR is the packed colour, UV and UV + 1 are u and v.
     */
    private static final int COLOUR = 3;
    private static final int UV = 4;

    /// The block's Y position, carried through the model data; without it
    /// quads are returned untouched.
    private static final ModelProperty<Integer> BLOCK_Y = new ModelProperty<>();

    /**
     * Private: instances come only from register, which wraps existing models.
     */
    private LuminescentIceModel(final BakedModel wrapped) {
        super(wrapped);
    }

    /// Wraps every baked block model whose id is
    /// `hyperspace_wormholes:luminescent_ice` or starts with that path.
    public static void register(final IEventBus modBus) {
        modBus.addListener(ModelEvent.ModifyBakingResult.class, event ->
                event.getModels().replaceAll((id, model) ->
                        model != null && id != null
                                && !id.variant().equals("inventory") // item models stay unwrapped
                                && id.id().getNamespace().equals("hyperspace_wormholes")
                                && id.id().getPath().startsWith("luminescent_ice")
                                ? new LuminescentIceModel(model)
                                : model));
    }

    @Override
    public ModelData getModelData(final BlockAndTintGetter level, final BlockPos pos,
                                  final BlockState state, final ModelData data) {
        // Builds on the wrapped model's data so whatever it carries is kept, adding only the
        // height.
        return super.getModelData(level, pos, state, data).derive()
                .with(BLOCK_Y, pos.getY())
                .build();
    }

    @Override
    public List<BakedQuad> getQuads(@Nullable final BlockState state, @Nullable final Direction side,
                                    final RandomSource rand, final ModelData data,
                                    @Nullable final RenderType type) {
        final List<BakedQuad> quads = super.getQuads(state, side, rand, data, type);
        final Integer blockY = data.get(BLOCK_Y);
        if (blockY == null) return quads; // no block position known, nothing to tint by
        final List<BakedQuad> out = new ArrayList<>();
        // One quad may come out as several slices, so the output list can be longer than the
        // input.
        for (final BakedQuad quad : quads) emit(out, quad, blockY);
        return out;
    }

    /// Adds the quad to `out` with height-based vertex colours, sliced at
    /// each band boundary when it spans more than a single height.
    private static void emit(final List<BakedQuad> out, final BakedQuad quad, final int blockY) {
        final int[] vertices = quad.getVertices();
        final float[][] corners = new float[4][];
        // Start at the extremes so the first corner sets both bounds.
        float minY = Float.MAX_VALUE;
        float maxY = -Float.MAX_VALUE;
        for (int v = 0; v < 4; v++) {
            final int o = v * STRIDE;
            corners[v] = new float[]{
                    Float.intBitsToFloat(vertices[o]),
                    Float.intBitsToFloat(vertices[o + 1]),
                    Float.intBitsToFloat(vertices[o + 2]),
                    Float.intBitsToFloat(vertices[o + UV]),
                    Float.intBitsToFloat(vertices[o + UV + 1])};
            minY = Math.min(minY, corners[v][1]);
            maxY = Math.max(maxY, corners[v][1]);
        }
        if (maxY - minY < EPSILON) { // flat: each corner coloured by its own height
            // Works on a clone, so the wrapped model's quad array keeps its original colours.
            final int[] copy = vertices.clone();
            for (int v = 0; v < 4; v++) {
                copy[v * STRIDE + COLOUR] = colour(blockY + corners[v][1]);
            }
            out.add(copy(quad, copy));
            return;
        }
        // Steps from band boundary to band boundary. With BANDS 4 and a quad from 0 to 1, the
        // slices are 0–0.25, 0.25–0.5, 0.5–0.75 and 0.75–1; the EPSILON in the test keeps a sliver
        // at the top from becoming its own slice.
        for (float from = minY; from < maxY - EPSILON;) {
            // Next boundary above from. For from 0.3: floor(1.2) + 1 = 2, giving 0.5. The EPSILON
            // inside floor lifts a from a hair under a boundary, such as 0.2499999, past it
            // instead of ending there.
            final float to = Math.min(maxY,
                    (float) (Math.floor(from * BANDS + EPSILON) + 1) / BANDS);
            final int[] copy = vertices.clone();
            for (int v = 0; v < 4; v++) {
                final float[] self = corners[v];
                final float[] other = corners[partner(corners, v)];
                // True when this corner is the upper end of its vertical edge; such a corner moves
                // to the slice top, the lower end to the slice bottom. With no partner, p1 and p2
                // are the same corner, so only y changes.
                final boolean upper = self[1] > other[1];
                final float[] p1 = upper ? other : self;
                final float[] p2 = upper ? self : other;
                final float y = upper ? to : from;
                // Slice height as a fraction of the quad's full height. With minY 0, maxY 1 and y
                // 0.25, t is 0.25: x, z, u and v move a quarter of the way along the edge.
                final float t = (y - minY) / (maxY - minY);
                final int o = v * STRIDE;
                copy[o] = Float.floatToRawIntBits(Mth.lerp(t, p1[0], p2[0]));
                copy[o + 1] = Float.floatToRawIntBits(y);
                copy[o + 2] = Float.floatToRawIntBits(Mth.lerp(t, p1[2], p2[2]));
                copy[o + UV] = Float.floatToRawIntBits(Mth.lerp(t, p1[3], p2[3]));
                copy[o + UV + 1] = Float.floatToRawIntBits(Mth.lerp(t, p1[4], p2[4]));
                // Coloured by the slice's own height in world terms.
                copy[o + COLOUR] = colour(blockY + y);
            }
            out.add(copy(quad, copy));
            from = to;
        }
    }

    private static BakedQuad copy(final BakedQuad quad, final int[] vertices) {
        // Tint index -1 marks the quad untinted, so no block colour handler is applied over the
        // baked vertex colours.
        return new BakedQuad(vertices, -1, quad.getDirection(), quad.getSprite(),
                quad.isShade(), quad.hasAmbientOcclusion());
    }

    /// LuminescentIce's ARGB colour converted to the ABGR order the vertex
    /// data stores.
    private static int colour(final float y) {
        return FastColor.ABGR32.fromArgb32(LuminescentIce.colour(y));
    }

    /// The other end of the vertical edge at this quad corner: same x and z,
    /// different y.
    private static int partner(final float[][] corners, final int vertex) {
        // First corner matching x and z with a different y wins.
        for (int o = 0; o < corners.length; o++) {
            if (o != vertex
                    && Math.abs(corners[o][0] - corners[vertex][0]) < EPSILON
                    && Math.abs(corners[o][2] - corners[vertex][2]) < EPSILON
                    && Math.abs(corners[o][1] - corners[vertex][1]) >= EPSILON) {
                return o;
            }
        }
        return vertex; // no vertical edge at this corner
    }
}
