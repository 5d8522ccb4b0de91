package dev.alrarex.wormholes.world;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;

import net.minecraft.nbt.CompoundTag;

/**
 * A formation's blocks as a grid of cells, each holding its palette index plus
 * one so that 0 is air.
 */
record BlockTemplate(int sx, int sy, int sz, int ox, int oy, int oz, byte[] cells) {
    static final byte AIR = 0;

    /**
     * Loads a formation template from its tile data.
     */
    static BlockTemplate load(String folder, String name) {
        long began = System.nanoTime();
        try {
            CompoundTag tag = TemplateTiles.data(folder, name);
            int[] size = tag.getIntArray("size");
            int[] origin = tag.getIntArray("origin");
            int sx = size[0], sy = size[1], sz = size[2];
            byte[] cells = new byte[sx * sy * sz];
            TemplateTiles.read(folder, name, tag,
                    (x, y, z, state) -> cells[(x * sy + y) * sz + z] = (byte) (state + 1));
            BlockTemplate template = new BlockTemplate(sx, sy, sz,
                    origin[0], origin[1], origin[2], cells);
            ZoneCheck.log("formation", name, began, template::write);
            return template;
        } catch (IOException exception) {
            throw new UncheckedIOException(exception);
        }
    }

    private void write(DataOutputStream out) throws IOException {
        // Six ints, then the raw cells: 24 + sx·sy·sz bytes.
        for (int value : new int[]{sx, sy, sz, ox, oy, oz}) {
            out.writeInt(value);
        }
        out.write(cells);
    }

    /**
     * The cell at a grid position, or {@link #AIR} outside the grid.
     */
    byte at(int x, int y, int z) {
        if (x < 0 || y < 0 || z < 0 || x >= sx || y >= sy || z >= sz) {
            return AIR;
        }
        return cells[(x * sy + y) * sz + z];
    }

    /**
     * Whether any cell in the footprint column is filled.
     */
    boolean filled(int column) {
        for (int y = 0; y < sy; y++) {
            // A column index is x·sz + z; with sz = 5, column 13 is x = 2, z = 3.
            if (at(column / sz, y, column % sz) != AIR) {
                return true;
            }
        }
        return false;
    }

    /**
     * How far out from origin the template can reach, in blocks.
     */
    int reach() {
        // Taking the larger of the x and z extents bounds every quarter turn; height is ignored.
        // With sx = 10 and ox = 3, the x extent is 6.
        return Math.max(Math.max(ox, sx - 1 - ox), Math.max(oz, sz - 1 - oz)) + 1;
    }

    /**
     * The footprint column a world position falls on, after turning and
     * mirroring around the placement at (x, z); -1 outside the footprint.
     */
    static int local(int wx, int wz, int x, int z, int turns, boolean mirror, int ox, int oz, int sx, int sz) {
        // Dimensions are arguments so padded footprint grids can reuse the same mapping.
        int dx = wx - x, dz = wz - z;
        // Each quarter turn maps (dx, dz) to (dz, −dx). Turning before mirroring matters, since
        // the two orders differ for odd turn counts.
        for (int i = 0; i < turns; i++) {
            int r = dz;
            dz = -dx;
            dx = r;
        }
        if (mirror) {
            dx = -dx;
        }
        int tx = ox + dx, tz = oz + dz;
        if (tx < 0 || tz < 0 || tx >= sx || tz >= sz) {
            return -1;
        }
        return tx * sz + tz;
    }

    int column(int wx, int wz, int x, int z, int turns, boolean mirror) {
        return local(wx, wz, x, z, turns, mirror, ox, oz, sx, sz);
    }
}
