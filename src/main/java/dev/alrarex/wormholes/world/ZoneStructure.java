/*
 * Structure that, for each chunk asked about, builds the pieces of the named zone from its stored
 * template data and shifts them to the zone copy nearest that chunk's middle. pieces reads the
 * tile list and the zone's corner, size, shift, bottom and height values, keeps tiles inside the
 * configured range and gives each a bounding box cut to the zone's extent. findGenerationPoint
 * turns a non-empty piece list into a generation stub; an empty list means no structure in that
 * chunk.
 */
package dev.alrarex.wormholes.world;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructureType;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureProcessorList;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureProcessorType;

/**
 * A zone built from its template tiles: one piece per stored tile inside the
 * {@code tiles} range (min x, min z, max x, max z), placed at the copy of the
 * zone nearest the chunk.
 */
public class ZoneStructure extends Structure {
    /**
     * tiles is optional; its default starts at tile 0 on both axes with no upper limit, so every
     * tile with non-negative indices is kept.
     */
    public static final MapCodec<ZoneStructure> CODEC = RecordCodecBuilder.mapCodec(i -> i.group(
            settingsCodec(i),
            Codec.STRING.fieldOf("zone").forGetter(s -> s.zone),
            StructureProcessorType.LIST_CODEC.fieldOf("processors").forGetter(s -> s.processors),
            Codec.INT.listOf().optionalFieldOf("tiles", List.of(0, 0, Integer.MAX_VALUE, Integer.MAX_VALUE))
                    .forGetter(s -> s.tiles)
    ).apply(i, ZoneStructure::new));
    public static final StructureType<ZoneStructure> TYPE = () -> CODEC;

    private static final String FOLDER = "zones";

    private final String zone;
    private final Holder<StructureProcessorList> processors;
    private final List<Integer> tiles;

    private ZoneStructure(Structure.StructureSettings settings,
                          String zone,
                          Holder<StructureProcessorList> processors,
                          List<Integer> tiles) {
        super(settings);
        this.zone = zone;
        this.processors = processors;
        this.tiles = tiles;
    }

    @Override
    protected Optional<Structure.GenerationStub> findGenerationPoint(Structure.GenerationContext context) {
        ChunkPos chunk = context.chunkPos();
        List<ZoneTilePiece> pieces = pieces(chunk);
        if (pieces.isEmpty()) {
            return Optional.empty();
        }
        // The stub sits at the chunk's middle column, at the lowest y of the first piece.
        BlockPos at = new BlockPos(chunk.getMiddleBlockX(), pieces.get(0).getBoundingBox().minY(), chunk.getMiddleBlockZ());
        return Optional.of(new GenerationStub(at, builder -> pieces.forEach(builder::addPiece)));
    }

    List<ZoneTilePiece> pieces(ChunkPos chunk) {
        try {
            Zone home = Zone.get(zone);
            // Offset from the home zone to its nearest copy, taken as the difference of their
            // arrival points and added to every tile position.
            BlockPos copy = home.near(chunk.getMiddleBlockX(), chunk.getMiddleBlockZ()).arrival().subtract(home.arrival());
            CompoundTag data = TemplateTiles.data(FOLDER, zone);
            int[] all = data.getIntArray("tiles");
            int[] corner = data.getIntArray("corner");
            int[] size = data.getIntArray("size");
            int[] shift = data.getIntArray("shift");
            // shift extends the area on the low x and z sides, so the origin moves back by shift
            // and the width and depth grow by it.
            int x0 = corner[0] - shift[0] + copy.getX();
            int y0 = corner[1] + data.getInt("bottom");
            int z0 = corner[2] - shift[1] + copy.getZ();
            int wide = size[0] + shift[0];
            int high = data.getInt("height");
            int deep = size[2] + shift[1];
            List<ZoneTilePiece> pieces = new ArrayList<>();
            // tiles are stored as (x, y, z) triples, each 48 blocks on a side
            for (int i = 0; i < all.length; i += 3) {
                int tx = all[i];
                int ty = all[i + 1];
                int tz = all[i + 2];
                // The range list is read by index 0 to 3 as min x, min z, max x, max z; tiles
                // outside it on either axis are skipped.
                if (tx < tiles.get(0) || tz < tiles.get(1) || tx > tiles.get(2) || tz > tiles.get(3)) {
                    continue;
                }
                int x = x0 + tx * TemplateTiles.SIDE;
                int y = y0 + ty * TemplateTiles.SIDE;
                int z = z0 + tz * TemplateTiles.SIDE;
                // Boxes are cut at the zone's edge: with wide 100 and a side of 48, tile x 2
                // starts 96 blocks in and spans min(48, 4) = 4 blocks; the processor list must be
                // a registry-keyed holder, since orElseThrow fails for one without a key.
                pieces.add(new ZoneTilePiece(
                        ResourceLocation.fromNamespaceAndPath("hyperspace_wormholes", TemplateTiles.tile(FOLDER, zone, data, i)),
                        this.processors.unwrapKey().orElseThrow().location(),
                        new BoundingBox(x, y, z,
                                x + Math.min(TemplateTiles.SIDE, wide - tx * TemplateTiles.SIDE) - 1,
                                y + Math.min(TemplateTiles.SIDE, high - ty * TemplateTiles.SIDE) - 1,
                                z + Math.min(TemplateTiles.SIDE, deep - tz * TemplateTiles.SIDE) - 1)));
            }
            return pieces;
        } catch (IOException e) {
            // A failed read of the template data is rethrown unchecked, since findGenerationPoint
            // cannot throw IOException.
            throw new UncheckedIOException(e);
        }
    }

    @Override
    public StructureType<?> type() {
        return TYPE;
    }
}
