package dev.alrarex.wormholes.world;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Blends marker blocks into gradients. Each marker block maps to a ladder of
 * blocks loaded from {@link #PATH}; a position picks its rung from a height
 * value, offset by smooth value noise and a per-block speckle.
 */
public final class Blends {
    /**
     * Absolute classpath path, read once by the static initializer.
     */
    private static final String PATH = "/data/hyperspace_wormholes/blends.json";

    /**
     * The wavelength of the value noise, in blocks.
     */
    private static final double PATCH = 9.0;

    /**
     * The strength of the value noise, in rungs.
     */
    private static final double PATCH_SPREAD = 1.4;

    /**
     * The strength of the per-block hash speckle, in rungs.
     */
    private static final double SPECKLE = 0.7;

    /**
     * Each marker block's ladder of blocks, in the order given in the blend file.
     */
    private static final Map<Block, Block[]> LADDERS = new HashMap<>();

    static {
        // A missing or unreadable file fails class initialization, so every later use of Blends
        // throws as well.
        try {
            load();
        } catch (IOException exception) {
            throw new UncheckedIOException(exception);
        }
    }

    private Blends() {
    }

    /**
     * The block to place for this material at this position: the rung of its
     * ladder chosen by the height, shifted by value noise and a per-block
     * speckle. Materials with no ladder are returned unchanged.
     *
     * @param depth a value clamped to [0, 1]; higher values pick later rungs
     */
    public static BlockState pick(BlockState material, int x, int y, int z, double depth) {
        Block[] ladder = LADDERS.get(material.getBlock());
        if (ladder == null) {
            return material;
        }
        int last = ladder.length - 1;
        // Example with five rungs (last = 4) and depth 0.5: the base is 2.0, value noise adds up
        // to ±0.7 and the speckle up to ±0.35, so rungs 1 to 3 can result.
        double shade = Mth.clamp(depth, 0.0, 1.0) * last
                + (noise(x / PATCH, y / PATCH, z / PATCH) - 0.5) * PATCH_SPREAD
                + (CellFeature.unit(CellFeature.mix(
                        x * 73856093L ^ y * 19349663L ^ z * 83492791L)) - 0.5) * SPECKLE;
        // The offsets can push past either end, e.g. depth 1.0 plus 0.7 rounds to 5; clamping
        // keeps it on rung 4.
        Block block = ladder[Mth.clamp((int) Math.round(shade), 0, last)];
        // A rung equal to the marker keeps the original state untouched; other blocks take over
        // whichever properties they share with it.
        return block == material.getBlock() ? material : block.withPropertiesOf(material);
    }

    /** Smooth value noise over hashed lattice corners, in [0, 1]. */
    private static double noise(double x, double y, double z) {
        // Mth.floor, not a cast, so negative inputs such as -0.3 fall in cell -1 and the lattice
        // has no seam at zero.
        int x0 = Mth.floor(x);
        int y0 = Mth.floor(y);
        int z0 = Mth.floor(z);
        double fx = smooth(x - x0);
        double fy = smooth(y - y0);
        double fz = smooth(z - z0);
        double c00 = Mth.lerp(fx, corner(x0, y0, z0), corner(x0 + 1, y0, z0));
        double c10 = Mth.lerp(fx, corner(x0, y0 + 1, z0), corner(x0 + 1, y0 + 1, z0));
        double c01 = Mth.lerp(fx, corner(x0, y0, z0 + 1), corner(x0 + 1, y0, z0 + 1));
        double c11 = Mth.lerp(fx, corner(x0, y0 + 1, z0 + 1), corner(x0 + 1, y0 + 1, z0 + 1));
        // Trilinear blend of the eight corners; since each corner is in [0, 1), so is the result.
        return Mth.lerp(fz, Mth.lerp(fy, c00, c10), Mth.lerp(fy, c01, c11));
    }

    private static double smooth(double t) {
        // Smoothstep 3t² − 2t³: zero slope at 0 and 1 hides the lattice lines; t = 0.25 gives
        // 0.15625.
        return t * t * (3 - 2 * t);
    }

    /**
     * A lattice point always hashes to the same value, so adjacent cells agree on their shared
     * corners.
     */
    private static double corner(int x, int y, int z) {
        return CellFeature.unit(CellFeature.mix(x * -7046029254386353131L
                ^ y * -4417276706812531889L ^ z * 1609587929392839161L));
    }

    private static void load() throws IOException {
        try (InputStream raw = Blends.class.getResourceAsStream(PATH)) {
            if (raw == null) {
                throw new IOException("missing " + PATH);
            }
            JsonObject json = JsonParser.parseReader(new InputStreamReader(raw, StandardCharsets.UTF_8))
                    .getAsJsonObject();
            // Keys are marker block ids and values are arrays of rung ids; two keys naming the
            // same block leave only the later ladder.
            for (Map.Entry<String, JsonElement> entry : json.getAsJsonObject("structures").entrySet()) {
                JsonArray rungs = entry.getValue().getAsJsonArray();
                Block[] ladder = new Block[rungs.size()];
                for (int i = 0; i < ladder.length; i++) {
                    ladder[i] = block(rungs.get(i).getAsString());
                }
                LADDERS.put(block(entry.getKey()), ladder);
            }
        }
    }

    private static Block block(String id) {
        ResourceLocation key = ResourceLocation.parse(id);
        // Checked first so a misspelled id stops loading with the id and the file named.
        if (!BuiltInRegistries.BLOCK.containsKey(key)) {
            throw new IllegalStateException("unknown block " + id + " in " + PATH);
        }
        return BuiltInRegistries.BLOCK.get(key);
    }
}
