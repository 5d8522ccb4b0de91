package dev.alrarex.wormholes.world;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.zip.GZIPInputStream;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtAccounter;
import net.minecraft.nbt.NbtIo;

/**
 * Reads structure templates that are split into tiles, straight from their gzipped NBT.
 *
 * <p>A template's data file lists its tiles; each tile is a structure file whose blocks are passed on shifted to the
 * tile's place.  All tiles of a template must share one palette.
 */
final class TemplateTiles {

    /** The side of one tile, in blocks. */
    static final int SIDE = 16 * 3;

    /**
     * Templates are read as classpath resources below this root.
     */
    private static final String ROOT = "/data/hyperspace_wormholes/";

    /** NBT tag type ids. */
    private static final int INT = 3, BYTE_ARRAY = 7, STRING = 8, LIST = 9,
            COMPOUND = 10, INT_ARRAY = 11, LONG_ARRAY = 12;

    /** Receives one block: its position and its palette index. */
    interface Blocks {

         /**
          * state is an index into the tile's palette, not a block id.
          */
         void at(int x, int y, int z, int state);

    }

    /**
     * A template as runs per column.
     *
     * <p>For column {@code c}, {@code runs} from {@code start[c]} to {@code start[c + 1]} holds triples of lowest y,
     * length and palette index.
     */
    record Columns(String[] palette, int[] start, short[] runs) {
    }

    private TemplateTiles() {
    }

    /** A template's data file. */
    static CompoundTag data(String folder, String name) throws IOException {
        String path = ROOT + folder + "/" + name + ".dat";
        try (InputStream raw = TemplateTiles.class.getResourceAsStream(path)) {
            if (raw == null) {
                throw new IOException("missing " + path);
            }
            // No size limit is applied to the data file.
            return NbtIo.readCompressed(raw, NbtAccounter.unlimitedHeap());
        }
    }

    /** The structure name of the tile at {@code i}, or of the template itself when it is whole. */
    static String tile(String folder, String name, CompoundTag data, int i) {
        int[] tiles = data.getIntArray("tiles");
        // tiles holds x, y, z triples, so i must be a multiple of 3. A whole template ignores them
        // and names a single structure.
        return folder + "/" + name + (data.getBoolean("whole") ? "" : "/" + tiles[i] + "_" + tiles[i + 1] + "_" + tiles[i + 2]);
    }

    /**
     * Passes every block of every tile to {@code blocks}, shifted into place.  The tiles' palettes must agree.
     *
     * @return the common palette
     */
    static String[] read(String folder, String name, CompoundTag data, Blocks blocks) throws IOException {
        int[] tiles = data.getIntArray("tiles");
        int[] shift = data.getIntArray("shift");
        String[] palette = null;
        // One buffer, reused and grown across tiles.
        byte[][] buffer = new byte[][]{new byte[65536]};
        for (int i = 0; i < tiles.length; i += 3) {
            String path = ROOT + "structure/" + tile(folder, name, data, i) + ".nbt";
            // A tile's place is its index times SIDE. For example, tile (2, 0, 1) with shift (5,
            // 3) lands at (91, 0, 45). Only x and z are shifted.
            String[] own = tile(path, buffer, tiles[i] * SIDE - shift[0], tiles[i + 1] * SIDE, tiles[i + 2] * SIDE - shift[1], blocks);
            // Palettes must match entry for entry and in the same order.
            if (palette != null && !Arrays.equals(own, palette)) {
                throw new IOException("palette differs in " + path);
            }
            palette = own;
        }
        // An empty tile list fails here rather than returning no palette.
        if (palette == null) {
            throw new IOException("no tiles for " + name);
        }
        return palette;
    }

    /**
     * Flattens a template into runs per column.  Columns listed in the data's {@code unsorted} array are copied as
     * stored there; the rest are built from the template's blocks.
     */
    static Columns columns(String folder, String name, CompoundTag data) throws IOException {
        int[] size = data.getIntArray("size");
        int sx = size[0], sz = size[2];
        int height = data.getInt("height"), bottom = data.getInt("bottom");
        // Cells are stored as state + 1, so 0 marks an empty cell. A block read later at the same
        // spot overwrites an earlier one.
        short[] cells = new short[sx * sz * height];
        String[] palette = read(folder, name, data, (x, y, z, state) -> cells[(x * sz + z) * height + y] = (short) (state + 1));

        // Entries are column, run count, then that many triples. They must be in ascending column
        // order, because next only moves forward.
        int[] unsorted = data.getIntArray("unsorted");
        int[] start = new int[sx * sz + 1];
        short[] runs = new short[1 << 16];
        int used = 0, next = 0;
        for (int column = 0; column < sx * sz; column++) {
            start[column] = used;
            // A column can hold at most height runs, so 3·height shorts always fit.
            if (used + 3 * height > runs.length) {
                runs = Arrays.copyOf(runs, Math.max(runs.length * 2, used + 3 * height));
            }
            if (next < unsorted.length && unsorted[next] == column) {
                int count = unsorted[next + 1] * 3;
                for (int i = 0; i < count; i++) {
                    runs[used++] = (short) unsorted[next + 2 + i];
                }
                next += 2 + count;
            } else {
                int base = column * height;
                // Equal cells up a column collapse into one run. For example, cells 0,5,5,0,2 give
                // (1+bottom, 2, 4) and (4+bottom, 1, 1).
                for (int y = 0; y < height; ) {
                    short cell = cells[base + y];
                    int top = y + 1;
                    while (top < height && cells[base + top] == cell) {
                        top++;
                    }
                    if (cell != 0) {
                        runs[used++] = (short) (y + bottom);
                        runs[used++] = (short) (top - y);
                        runs[used++] = (short) (cell - 1);
                    }
                    y = top;
                }
            }
        }
        // This end marker lets start[c + 1] bound the last column as well.
        start[sx * sz] = used;
        return new Columns(palette, start, Arrays.copyOf(runs, used));
    }

    /** Reads one tile, passing its blocks offset by {@code (ox, oy, oz)}, and returns its palette. */
    private static String[] tile(String path, byte[][] buffer, int ox, int oy, int oz, Blocks blocks) throws IOException {
        ByteBuffer in = unzip(path, buffer);
        // The root is a named compound.
        if (in.get() != COMPOUND) {
            throw new IOException("not a template: " + path);
        }
        skipName(in);
        String[] palette = null;
        // Each entry is a type byte, a name and a payload, and type 0 ends the compound. Palette
        // and blocks may come in either order.
        for (int type = in.get(); type != 0; type = in.get()) {
            String key = text(in);
            if (key.equals("palette")) {
                palette = palette(in);
            } else if (key.equals("blocks")) {
                // The elements are taken to be compounds without checking.
                in.get(); // Element type of the list.
                for (int left = in.getInt(); left > 0; left--) {
                    block(in, ox, oy, oz, blocks);
                }
            } else {
                skip(in, type);
            }
        }
        if (palette == null) {
            throw new IOException("no palette in " + path);
        }
        return palette;
    }

    /**
     * Inflates a gzipped resource into {@code buffer[0]}, growing it as needed.
     *
     * @param buffer holder of the reused buffer
     */
    private static ByteBuffer unzip(String path, byte[][] buffer) throws IOException {
        try (InputStream raw = TemplateTiles.class.getResourceAsStream(path)) {
            if (raw == null) {
                throw new IOException("missing " + path);
            }
            InputStream in = new GZIPInputStream(raw);
            int used = 0, got;
            // The buffer is doubled as soon as it is full, so read never gets a zero-length space
            // and the loop only ends on end of stream.
            while ((got = in.read(buffer[0], used, buffer[0].length - used)) >= 0) {
                if (used + got == buffer[0].length) {
                    buffer[0] = Arrays.copyOf(buffer[0], buffer[0].length * 2);
                }
                used += got;
            }
            // The wrap shares buffer[0], so the result is only valid until the next tile is
            // unzipped.
            return ByteBuffer.wrap(buffer[0], 0, used);
        }
    }

    /** Reads one block compound and passes its shifted position and state index on. */
    private static void block(ByteBuffer in, int ox, int oy, int oz, Blocks blocks) {
        // Any list tag is taken as the position and any int tag as the state. A missing one stays
        // 0.
        int x = 0, y = 0, z = 0, state = 0;
        for (int type = in.get(); type != 0; type = in.get()) {
            skipName(in);
            if (type == LIST) {
                in.position(in.position() + 5); // Element type byte and count.
                x = in.getInt();
                y = in.getInt();
                z = in.getInt();
            } else if (type == INT) {
                state = in.getInt();
            } else {
                skip(in, type);
            }
        }
        blocks.at(ox + x, oy + y, oz + z, state);
    }

    /** The palette as {@code id[key=value,...]} strings. */
    private static String[] palette(ByteBuffer in) {
        in.get(); // Element type of the list.
        String[] palette = new String[in.getInt()];
        for (int i = 0; i < palette.length; i++) {
            String id = "";
            StringBuilder properties = new StringBuilder();
            for (int type = in.get(); type != 0; type = in.get()) {
                String key = text(in);
                if (key.equals("Name")) {
                    id = text(in);
                } else if (key.equals("Properties")) {
                    for (int inner = in.get(); inner != 0; inner = in.get()) {
                        // Property values are read as strings, in stored order, as key=value pairs
                        // between brackets.
                        properties.append(properties.isEmpty() ? '[' : ',').append(text(in)).append('=').append(text(in));
                    }
                    properties.append(']');
                } else {
                    skip(in, type);
                }
            }
            palette[i] = id + properties;
        }
        return palette;
    }

    private static void skip(ByteBuffer in, int type) {
        switch (type) {
            case 1 -> in.get();
            case 2 -> in.getShort();
            case 3, 5 -> in.getInt();
            case 4, 6 -> in.getLong();
            // A 4-byte count precedes the bytes; int and long arrays below skip 4 and 8 bytes per
            // element.
            case BYTE_ARRAY -> in.position(in.getInt() + in.position());
            case STRING -> skipName(in);
            case LIST -> {
                int inner = in.get();
                for (int left = in.getInt(); left > 0; left--) {
                    skip(in, inner);
                }
            }
            case COMPOUND -> {
                for (int inner = in.get(); inner != 0; inner = in.get()) {
                    skipName(in);
                    skip(in, inner);
                }
            }
            case INT_ARRAY -> in.position(in.getInt() * 4 + in.position());
            case LONG_ARRAY -> in.position(in.getInt() * 8 + in.position());
            default -> throw new IllegalStateException("bad tag type " + type);
        }
    }

    private static void skipName(ByteBuffer in) {
        // Name lengths are unsigned shorts, so lengths above 32767 stay positive.
        in.position((in.getShort() & 0xFFFF) + in.position());
    }

    private static String text(ByteBuffer in) {
        int length = in.getShort() & 0xFFFF;
        String text = new String(in.array(), in.position(), length, StandardCharsets.UTF_8);
        in.position(in.position() + length);
        return text;
    }

}
