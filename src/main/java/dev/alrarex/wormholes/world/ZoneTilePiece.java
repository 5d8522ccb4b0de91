/*
 * Places one stored structure template as a world-generation piece, clipped to the chunk being
 * generated. The piece keeps only a template id, a processor-list id and its bounding box. The two
 * ids are written to NBT under "Template" and "Processors" and read back from there, so a saved
 * piece places the same tile again. On each chunk's post-process pass, the template and processor
 * list are looked up by id. The template is then placed at the box's minimum corner, with a
 * clipping processor run before the listed ones, and the elapsed time is passed to ZoneCheck.
 */
package dev.alrarex.wormholes.world;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.StructureManager;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.StructurePiece;
import net.minecraft.world.level.levelgen.structure.pieces.StructurePieceSerializationContext;
import net.minecraft.world.level.levelgen.structure.pieces.StructurePieceType;
import net.minecraft.world.level.levelgen.structure.templatesystem.LiquidSettings;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructurePlaceSettings;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureProcessor;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureProcessorList;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureProcessorType;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate;

/**
 * One tile of a zone, laid at its exact spot. Tile blocks that fall outside the placement box are dropped.
 */
public class ZoneTilePiece extends StructurePiece {
	/**
	 * Rebuilds a saved piece from its tag alone; the serialization context is not used.
	 */
	public static final StructurePieceType TYPE = (context, tag) -> new ZoneTilePiece(tag);

	// Keeps only the blocks inside the placement bounding box.
	private static final StructureProcessor IN_CHUNK = new StructureProcessor() {
		@Override
		public StructureTemplate.StructureBlockInfo processBlock(LevelReader level, BlockPos offset,
				BlockPos pos,
				StructureTemplate.StructureBlockInfo original,
				StructureTemplate.StructureBlockInfo info,
				StructurePlaceSettings settings) {
			// Returning null drops the block. The box checked is the one set in place, which
			// postProcess fills with the chunk box.
			return settings.getBoundingBox().isInside(info.pos()) ? info : null;
		}

		@Override
		protected StructureProcessorType<?> getType() {
			return null;
		}
	};
	private final ResourceLocation template;
	private final ResourceLocation processors;

	ZoneTilePiece(ResourceLocation template, ResourceLocation processors, BoundingBox box) {
		// The box given here fixes where the template's origin lands, and place anchors the
		// template at its minimum corner.
		super(TYPE, 0, box);
		this.template = template;
		this.processors = processors;
	}

	private ZoneTilePiece(CompoundTag tag) {
		super(TYPE, tag);
		this.template = ResourceLocation.parse(tag.getString("Template"));
		this.processors = ResourceLocation.parse(tag.getString("Processors"));
	}

	@Override
	protected void addAdditionalSaveData(StructurePieceSerializationContext context, CompoundTag tag) {
		tag.putString("Template", this.template.toString());
		tag.putString("Processors", this.processors.toString());
	}

	@Override
	public void postProcess(WorldGenLevel level, StructureManager manager, ChunkGenerator generator,
			RandomSource random, BoundingBox chunkBox, ChunkPos chunkPos, BlockPos feetPos) {
		long start = System.nanoTime();
		StructureTemplate tile = level.getLevel().getStructureManager().getOrCreate(this.template);
		// Throws if no processor list is registered under the stored id, for example after a saved
		// id stops resolving.
		StructureProcessorList chain = level.registryAccess().registryOrThrow(Registries.PROCESSOR_LIST)
				.getOrThrow(ResourceKey.create(Registries.PROCESSOR_LIST, this.processors));

		place(level, tile, chain, chunkBox, feetPos, random);
		// The start time is taken before the lookups, so the reported time covers template
		// loading, registry lookup and placement.
		ZoneCheck.placed(start);
	}

	void place(WorldGenLevel level, StructureTemplate tile, StructureProcessorList processors,
			BoundingBox bbox, BlockPos feetPos, RandomSource random) {
		StructurePlaceSettings story = new StructurePlaceSettings()
				.setIgnoreEntities(true)
				.setKnownShape(true)
				.setLiquidSettings(LiquidSettings.IGNORE_WATERLOGGING)
				.setBoundingBox(bbox)
				.addProcessor(IN_CHUNK);

		// IN_CHUNK was added first, so blocks outside the box are dropped before any registry
		// processor sees them.
		processors.list().forEach(story::addProcessor);

		// The origin is the piece's corner, not the chunk's. A tile spanning several chunks is
		// placed once per chunk with the same origin, and only the clipping box changes, so the
		// parts line up.
		tile.placeInWorld(level, new BlockPos(this.boundingBox.minX(), this.boundingBox.minY(), this.boundingBox.minZ()),
				feetPos, story, random, 2);
	}
}
