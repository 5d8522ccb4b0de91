/** Stand-in for Minecraft's Blocks: the vanilla blocks the mod names, registered under their vanilla ids with their block tags. */
package net.minecraft.world.level.block;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.ArrayList;
import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.BlockTags;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.block.state.BlockBehaviour.Properties;
import net.minecraft.world.level.material.Fluids;
import net.minecraft.world.level.material.MapColor;
import net.minecraft.world.level.material.PushReaction;

public class Blocks {
    private static final Map<TagKey<Block>, List<Holder<Block>>> TAGS = new HashMap<>();

    public static final Block AIR = reg("air", new Block(air()));
    public static final Block CAVE_AIR = reg("cave_air", new Block(air()));
    public static final Block STONE = reg("stone", new Block(solid(MapColor.STONE, 1.5F, SoundType.STONE)), BlockTags.BASE_STONE_OVERWORLD, BlockTags.OVERWORLD_CARVER_REPLACEABLES);
    public static final Block ANDESITE = reg("andesite", new Block(solid(MapColor.STONE, 1.5F, SoundType.STONE)), BlockTags.BASE_STONE_OVERWORLD, BlockTags.OVERWORLD_CARVER_REPLACEABLES);
    public static final Block DEEPSLATE = reg("deepslate", new Block(solid(MapColor.STONE, 3.0F, SoundType.STONE)), BlockTags.DEEPSLATE_ORE_REPLACEABLES);
    public static final Block POLISHED_ANDESITE = reg("polished_andesite", new Block(solid(MapColor.STONE, 1.5F, SoundType.STONE)));
    public static final Block GRASS_BLOCK = reg("grass_block", new Block(solid(MapColor.GRASS, 0.6F, SoundType.GRASS)), BlockTags.DIRT, BlockTags.OVERWORLD_CARVER_REPLACEABLES);
    public static final Block DIRT = reg("dirt", new Block(solid(MapColor.DIRT, 0.5F, SoundType.GRAVEL)), BlockTags.DIRT, BlockTags.OVERWORLD_CARVER_REPLACEABLES);
    public static final Block COARSE_DIRT = reg("coarse_dirt", new Block(solid(MapColor.DIRT, 0.5F, SoundType.GRAVEL)), BlockTags.DIRT, BlockTags.OVERWORLD_CARVER_REPLACEABLES);
    public static final Block PODZOL = reg("podzol", new Block(solid(MapColor.DIRT, 0.5F, SoundType.GRAVEL)), BlockTags.DIRT, BlockTags.OVERWORLD_CARVER_REPLACEABLES);
    public static final Block FARMLAND = reg("farmland", new Block(solid(MapColor.DIRT, 0.6F, SoundType.GRAVEL)));
    public static final Block DIRT_PATH = reg("dirt_path", new Block(solid(MapColor.DIRT, 0.65F, SoundType.GRASS)));
    public static final Block MOSS_BLOCK = reg("moss_block", new Block(solid(MapColor.COLOR_GREEN, 0.1F, SoundType.GRASS)), BlockTags.DIRT);
    public static final Block MOSS_CARPET = reg("moss_carpet", new Block(Properties.of().mapColor(MapColor.COLOR_GREEN).strength(0.1F).noOcclusion()));
    public static final Block CLAY = reg("clay", new Block(solid(MapColor.CLAY, 0.6F, SoundType.GRAVEL)));
    public static final Block MUD_BRICKS = reg("mud_bricks", new Block(solid(MapColor.DIRT, 1.5F, SoundType.STONE)));
    public static final Block BEDROCK = reg("bedrock", new Block(solid(MapColor.STONE, -1.0F, SoundType.STONE).strength(-1.0F, 3600000.0F).noLootTable()));
    /**
     * The dust colour is null here, while Minecraft's sand and gravel carry a colour for their
     * falling-block particles.
     */
    public static final Block SAND = reg("sand", new ColoredFallingBlock(null, Properties.of().mapColor(MapColor.SAND).strength(0.5F).sound(SoundType.SAND)), BlockTags.SAND, BlockTags.OVERWORLD_CARVER_REPLACEABLES);
    public static final Block GRAVEL = reg("gravel", new ColoredFallingBlock(null, Properties.of().mapColor(MapColor.STONE).strength(0.6F).sound(SoundType.GRAVEL)), BlockTags.OVERWORLD_CARVER_REPLACEABLES);
    public static final Block SANDSTONE = reg("sandstone", new Block(solid(MapColor.SAND, 0.8F, SoundType.STONE)), BlockTags.OVERWORLD_CARVER_REPLACEABLES);
    public static final Block RED_SANDSTONE = reg("red_sandstone", new Block(solid(MapColor.COLOR_ORANGE, 0.8F, SoundType.STONE)));
    public static final Block TERRACOTTA = reg("terracotta", new Block(solid(MapColor.COLOR_ORANGE, 1.25F, SoundType.STONE)), BlockTags.TERRACOTTA);
    public static final Block YELLOW_TERRACOTTA = reg("yellow_terracotta", new Block(solid(MapColor.TERRACOTTA_YELLOW, 1.25F, SoundType.STONE)), BlockTags.TERRACOTTA);
    public static final Block RED_TERRACOTTA = reg("red_terracotta", new Block(solid(MapColor.TERRACOTTA_RED, 1.25F, SoundType.STONE)), BlockTags.TERRACOTTA);
    public static final Block BROWN_TERRACOTTA = reg("brown_terracotta", new Block(solid(MapColor.COLOR_BROWN, 1.25F, SoundType.STONE)), BlockTags.TERRACOTTA);
    public static final Block OBSIDIAN = reg("obsidian", new Block(solid(MapColor.COLOR_BLACK, 50.0F, SoundType.STONE)));
    public static final Block NETHERRACK = reg("netherrack", new Block(solid(MapColor.NETHER, 0.4F, SoundType.STONE)), BlockTags.BASE_STONE_NETHER, BlockTags.NETHER_CARVER_REPLACEABLES);
    public static final Block NETHER_BRICKS = reg("nether_bricks", new Block(solid(MapColor.NETHER, 2.0F, SoundType.STONE)));
    public static final Block RED_NETHER_BRICKS = reg("red_nether_bricks", new Block(solid(MapColor.NETHER, 2.0F, SoundType.STONE)));
    public static final Block BLACKSTONE = reg("blackstone", new Block(solid(MapColor.COLOR_BLACK, 1.5F, SoundType.STONE)), BlockTags.BASE_STONE_NETHER, BlockTags.NETHER_CARVER_REPLACEABLES);
    public static final Block POLISHED_BLACKSTONE = reg("polished_blackstone", new Block(solid(MapColor.COLOR_BLACK, 2.0F, SoundType.STONE)));
    /**
     * The magma block is a plain Block here rather than Minecraft's MagmaBlock.
     */
    public static final Block MAGMA_BLOCK = reg("magma_block", new Block(solid(MapColor.NETHER, 0.5F, SoundType.STONE).lightLevel(s -> 3)));
    public static final Block END_STONE = reg("end_stone", new Block(solid(MapColor.SAND, 3.0F, SoundType.STONE)));
    public static final Block SNOW_BLOCK = reg("snow_block", new Block(solid(MapColor.SNOW, 0.2F, SoundType.SNOW)));
    public static final Block SNOW = reg("snow", new SnowLayerBlock(Properties.of().mapColor(MapColor.SNOW).strength(0.1F).sound(SoundType.SNOW).replaceable().noOcclusion()));
    public static final Block POWDER_SNOW = reg("powder_snow", new Block(Properties.of().mapColor(MapColor.SNOW).strength(0.25F).sound(SoundType.SNOW).noCollission()));
    public static final Block SHROOMLIGHT = reg("shroomlight", new Block(solid(MapColor.COLOR_RED, 1.0F, SoundType.WOOD).lightLevel(s -> 15)));
    public static final Block RED_MUSHROOM_BLOCK = reg("red_mushroom_block", new Block(solid(MapColor.COLOR_RED, 0.2F, SoundType.WOOD)));
    public static final Block BROWN_MUSHROOM_BLOCK = reg("brown_mushroom_block", new Block(solid(MapColor.DIRT, 0.2F, SoundType.WOOD)));
    public static final Block MUSHROOM_STEM = reg("mushroom_stem", new Block(solid(MapColor.WOOL, 0.2F, SoundType.WOOD)));
    public static final Block PUMPKIN = reg("pumpkin", new Block(solid(MapColor.COLOR_ORANGE, 1.0F, SoundType.WOOD)));
    public static final Block MELON = reg("melon", new Block(solid(MapColor.COLOR_LIGHT_GREEN, 1.0F, SoundType.WOOD)));
    public static final Block OAK_LOG = reg("oak_log", new Block(solid(MapColor.WOOD, 2.0F, SoundType.WOOD)), BlockTags.LOGS);
    public static final Block OAK_LEAVES = reg("oak_leaves", new LeavesBlock(leaves()), BlockTags.LEAVES, BlockTags.REPLACEABLE_BY_TREES);
    public static final Block DARK_OAK_LEAVES = reg("dark_oak_leaves", new LeavesBlock(leaves()), BlockTags.LEAVES, BlockTags.REPLACEABLE_BY_TREES);
    public static final Block AZALEA = reg("azalea", new Block(plant()), BlockTags.SAPLINGS);
    public static final Block FLOWERING_AZALEA = reg("flowering_azalea", new Block(plant()), BlockTags.SAPLINGS);
    public static final Block SHORT_GRASS = reg("short_grass", new Block(plant().replaceable()), BlockTags.REPLACEABLE_BY_TREES);
    public static final Block TALL_GRASS = reg("tall_grass", new DoublePlantBlock(plant().replaceable()), BlockTags.REPLACEABLE_BY_TREES);
    /**
     * Flowers, mushrooms, fungi, vines and the other plants here are plain Block instances rather
     * than Minecraft's plant classes such as FlowerBlock.
     */
    public static final Block DANDELION = reg("dandelion", new Block(plant()), BlockTags.FLOWERS);
    public static final Block POPPY = reg("poppy", new Block(plant()), BlockTags.FLOWERS);
    public static final Block AZURE_BLUET = reg("azure_bluet", new Block(plant()), BlockTags.FLOWERS);
    public static final Block OXEYE_DAISY = reg("oxeye_daisy", new Block(plant()), BlockTags.FLOWERS);
    public static final Block CORNFLOWER = reg("cornflower", new Block(plant()), BlockTags.FLOWERS);
    public static final Block WITHER_ROSE = reg("wither_rose", new Block(plant()), BlockTags.FLOWERS);
    public static final Block RED_MUSHROOM = reg("red_mushroom", new Block(plant()));
    public static final Block BROWN_MUSHROOM = reg("brown_mushroom", new Block(plant()));
    public static final Block CRIMSON_FUNGUS = reg("crimson_fungus", new Block(plant()));
    public static final Block WARPED_FUNGUS = reg("warped_fungus", new Block(plant()));
    public static final Block SWEET_BERRY_BUSH = reg("sweet_berry_bush", new Block(plant()));
    public static final Block SUGAR_CANE = reg("sugar_cane", new Block(plant()));
    public static final Block CACTUS = reg("cactus", new Block(Properties.of().mapColor(MapColor.PLANT).strength(0.4F).noOcclusion()));
    public static final Block BAMBOO = reg("bamboo", new Block(Properties.of().mapColor(MapColor.PLANT).strength(1.0F).sound(SoundType.WOOD).noOcclusion()));
    public static final Block CHORUS_PLANT = reg("chorus_plant", new Block(Properties.of().mapColor(MapColor.PLANT).strength(0.4F).sound(SoundType.WOOD).noOcclusion()));
    public static final Block CHORUS_FLOWER = reg("chorus_flower", new Block(Properties.of().mapColor(MapColor.PLANT).strength(0.4F).sound(SoundType.WOOD).noOcclusion()));
    public static final Block WEEPING_VINES = reg("weeping_vines", new Block(plant()));
    public static final Block WEEPING_VINES_PLANT = reg("weeping_vines_plant", new Block(plant()));
    public static final Block TWISTING_VINES = reg("twisting_vines", new Block(plant()));
    public static final Block TWISTING_VINES_PLANT = reg("twisting_vines_plant", new Block(plant()));
    public static final Block TORCH = reg("torch", new Block(plant().lightLevel(s -> 14)));
    public static final Block WALL_TORCH = reg("wall_torch", new Block(plant().lightLevel(s -> 14)));
    public static final Block LANTERN = reg("lantern", new Block(Properties.of().mapColor(MapColor.METAL).strength(3.5F).lightLevel(s -> 15).noOcclusion()));
    public static final Block CAMPFIRE = reg("campfire", new CampfireBlock(Properties.of().mapColor(MapColor.WOOD).strength(2.0F).sound(SoundType.WOOD).lightLevel(s -> 15).noOcclusion()));
    public static final Block SOUL_CAMPFIRE = reg("soul_campfire", new CampfireBlock(Properties.of().mapColor(MapColor.WOOD).strength(2.0F).sound(SoundType.WOOD).lightLevel(s -> 10).noOcclusion()));
    public static final Block LADDER = reg("ladder", new Block(Properties.of().strength(0.4F).sound(SoundType.WOOD).noOcclusion()));
    public static final Block SCAFFOLDING = reg("scaffolding", new Block(Properties.of().mapColor(MapColor.SAND).noCollission().sound(SoundType.WOOD)));
    public static final Block GLASS_PANE = reg("glass_pane", new Block(Properties.of().strength(0.3F).sound(SoundType.GLASS).noOcclusion()));
    public static final Block LODESTONE = reg("lodestone", new LodestoneBlock(Properties.of().mapColor(MapColor.METAL).strength(3.5F).pushReaction(PushReaction.BLOCK)));
    public static final Block LIGHT = reg("light", new LightBlock(Properties.of().replaceable().strength(-1.0F, 3600000.8F).noLootTable().noOcclusion().noCollission()));
    public static final Block WATER = reg("water", new LiquidBlock(Fluids.WATER, Properties.of().mapColor(MapColor.WATER).replaceable().noCollission().strength(100.0F).pushReaction(PushReaction.DESTROY).noLootTable().liquid()));
    public static final Block LAVA = reg("lava", new LiquidBlock(Fluids.LAVA, Properties.of().mapColor(MapColor.FIRE).replaceable().noCollission().strength(100.0F).lightLevel(s -> 15).pushReaction(PushReaction.DESTROY).noLootTable().liquid()));

    static {
        // Each tag holds only the blocks this stub lists for it through reg. In Minecraft, tag
        // contents come from data, so vanilla tags such as dirt or logs hold more blocks than they
        // do here.
        BuiltInRegistries.BLOCK.bindTags(TAGS);
    }

    /** Blocks whose vanilla loot table (vanilla data, not on the classpath here) drops the block itself; the server loads these with the data's tables. */
    public static final List<Block> DROPS_SELF = List.of(LODESTONE);

    private static Properties air() { return Properties.of().replaceable().noCollission().noLootTable().air(); }
    /**
     * A single strength value sets both hardness and blast resistance. So stone here resists
     * blasts at 1.5, where Minecraft gives 6.0, and obsidian at 50, where Minecraft gives 1200.
     */
    private static Properties solid(MapColor color, float strength, SoundType sound) { return Properties.of().mapColor(color).strength(strength).sound(sound); }
    private static Properties leaves() { return Properties.of().mapColor(MapColor.PLANT).strength(0.2F).sound(SoundType.GRASS).noOcclusion().pushReaction(PushReaction.DESTROY); }
    private static Properties plant() { return Properties.of().mapColor(MapColor.PLANT).noCollission().instabreak().sound(SoundType.GRASS).pushReaction(PushReaction.DESTROY); }

    @SafeVarargs
    private static Block reg(String id, Block block, TagKey<Block>... tags) {
        Registry.register(BuiltInRegistries.BLOCK, ResourceLocation.withDefaultNamespace(id), block);
        for (TagKey<Block> tag : tags) TAGS.computeIfAbsent(tag, t -> new ArrayList<>()).add(BuiltInRegistries.BLOCK.wrapAsHolder(block));
        return block;
    }
}
