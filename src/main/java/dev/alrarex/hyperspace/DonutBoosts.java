package dev.alrarex.hyperspace;

import com.cobblemon.mod.common.CobblemonItemComponents;
import com.cobblemon.mod.common.api.berry.Berries;
import com.cobblemon.mod.common.api.cooking.Flavour;
import com.cobblemon.mod.common.api.pokemon.PokemonSpecies;
import com.cobblemon.mod.common.api.types.ElementalType;
import com.cobblemon.mod.common.api.types.ElementalTypes;
import com.cobblemon.mod.common.item.components.IngredientComponent;
import com.cobblemon.mod.common.pokemon.Species;

import dev.alrarex.wormholes.GameplayConfig;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import net.minecraft.ChatFormatting;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomData;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.fml.loading.FMLEnvironment;

/**
 * Reads a donut's boosts: the grid berries recorded in its "berries" list, its
 * Cobblemon ingredients, and any values stored in its custom data (stars, fuel,
 * type, legendary, mega, shiny and alpha odds).
 */
public class DonutBoosts {
    public static final ResourceLocation DONUT_SEASONINGS = Hyperspace.id("donut_seasonings");
    public static final ResourceLocation DONUT_BERRIES = Hyperspace.id("donut_berries");

    /** Each type-resist berry's type. */
    public static final Map<String, String> BERRY_TYPES = Map.ofEntries(
        Map.entry("cobblemon:occa_berry", "fire"),
        Map.entry("cobblemon:passho_berry", "water"),
        Map.entry("cobblemon:wacan_berry", "electric"),
        Map.entry("cobblemon:rindo_berry", "grass"),
        Map.entry("cobblemon:yache_berry", "ice"),
        Map.entry("cobblemon:chople_berry", "fighting"),
        Map.entry("cobblemon:kebia_berry", "poison"),
        Map.entry("cobblemon:shuca_berry", "ground"),
        Map.entry("cobblemon:coba_berry", "flying"),
        Map.entry("cobblemon:payapa_berry", "psychic"),
        Map.entry("cobblemon:tanga_berry", "bug"),
        Map.entry("cobblemon:charti_berry", "rock"),
        Map.entry("cobblemon:kasib_berry", "ghost"),
        Map.entry("cobblemon:haban_berry", "dragon"),
        Map.entry("cobblemon:colbur_berry", "dark"),
        Map.entry("cobblemon:babiri_berry", "steel"),
        Map.entry("cobblemon:chilan_berry", "normal"),
        Map.entry("cobblemon:roseli_berry", "fairy")
    );

    /** Flavour names, in the order of COBBLEMON_FLAVOURS. */
    public static final List<String> FLAVOURS = List.of("Sweet", "Spicy", "Sour", "Bitter", "Dry");
    /** Cobblemon's flavours, in the order of FLAVOURS. */
    private static final List<Flavour> COBBLEMON_FLAVOURS = List.of(
        Flavour.SWEET, Flavour.SPICY, Flavour.SOUR, Flavour.BITTER, Flavour.DRY);
    /** Hyperspace berries score as four real berries. */
    private static final int HYPER_STRENGTH = 4;
    /** A donut's kind, by its top flavour. */
    public static final List<String> KINDS = List.of("meringue", "curry", "jam", "chocolate", "cream");
    /** A tie for the top flavour makes the donut rainbow. */
    public static final String RAINBOW = "rainbow";

    /** A berry's calories. */
    public record Berry(int calories) {}

    public static final Map<String, Berry> BERRIES = new HashMap<>();
    /** Hyperspace berry -> the real berry it counts as, for its flavours. */
    public static final Map<String, String> HYPER = new HashMap<>();

    private static void berry(String name, int calories) {
        BERRIES.put("cobblemon:" + name + "_berry", new Berry(calories));
    }

    private static void hyper(String name, int calories) {
        String id = "hyperspace_wormholes:hyperspace_" + name + "_berry";
        // HYPER keys are also BERRIES keys, so isBerry and the calorie sums cover Hyperspace
        // berries.
        BERRIES.put(id, new Berry(calories));
        HYPER.put(id, "cobblemon:" + name + "_berry");
    }

    // Berry calories.
    static {
        berry("cheri", 60); berry("chesto", 60); berry("pecha", 60); berry("rawst", 60);
        berry("aspear", 60); berry("oran", 60); berry("persim", 60);
        berry("lum", 65); berry("sitrus", 65); berry("pomeg", 65); berry("kelpsy", 65);
        berry("qualot", 65); berry("hondew", 65); berry("grepa", 65); berry("tamato", 65);
        // Type-resist berries.
        berry("occa", 70); berry("passho", 70); berry("wacan", 70); berry("rindo", 70);
        berry("yache", 70); berry("chople", 70); berry("kebia", 70); berry("shuca", 70);
        berry("coba", 70); berry("payapa", 70); berry("tanga", 70); berry("charti", 70);
        berry("kasib", 70); berry("haban", 70); berry("colbur", 70); berry("babiri", 70);
        berry("chilan", 70); berry("roseli", 70);

        // Hyperspace berries: each counts as its Cobblemon base berry for
        // flavours, four times over.
        hyper("occa", 180); hyper("passho", 200); hyper("wacan", 160); hyper("rindo", 210); hyper("yache", 250);
        hyper("chople", 250); hyper("kebia", 270); hyper("shuca", 230); hyper("coba", 240); hyper("payapa", 300);
        hyper("tanga", 300); hyper("charti", 330); hyper("kasib", 270); hyper("haban", 370); hyper("colbur", 370);
        hyper("babiri", 400); hyper("chilan", 370); hyper("roseli", 340);
    }

    /** The grid's berries recorded on the donut, followed by its Cobblemon ingredient ids. */
    public static List<String> ids(ItemStack stack) {
        List<String> ids = new ArrayList<>();
        // A missing list, or one of another element type, reads as empty. Grid berries come before
        // ingredients, and duplicates are kept because apples and mints are counted by frequency.
        ListTag grid = custom(stack).getList("berries", Tag.TAG_STRING);
        for (int i = 0; i < grid.size(); i++) ids.add(grid.getString(i));
        IngredientComponent ingredients = stack.get(CobblemonItemComponents.INGREDIENT);
        if (ingredients != null) {
            for (var key : ingredients.getIngredientIds()) ids.add(key.toString());
        }
        return ids;
    }

    public static boolean isBerry(String id) {
        return BERRIES.containsKey(id);
    }

    /** The type-resist berry an id stands for, with Hyperspace berries mapped to their base; null otherwise. */
    public static String baseBerry(String id) {
        // Non-Hyperspace ids map to themselves. The Hyperspace occa berry resolves to the
        // Cobblemon occa berry, while a cheri berry gives null.
        String base = HYPER.getOrDefault(id, id);
        return BERRY_TYPES.containsKey(base) ? base : null;
    }

    /** A donut built from explicit values, for commands. */
    public static ItemStack commandDonut(int stars, int calories, String type, String legendary, String mega, int shiny, int alpha) {
        CompoundTag boosts = new CompoundTag();
        boosts.putInt("stars", stars);
        boosts.putInt("calories", calories);
        if (type != null) boosts.putString("type", type);
        if (legendary != null) boosts.putString("legendary", legendary);
        if (mega != null) boosts.putString("mega", mega);
        // Values of 1 or less are left unstored, so readers fall back to their default of 1.
        if (shiny > 1) boosts.putInt("shiny", shiny);
        if (alpha > 1) boosts.putInt("alpha", alpha);
        // The stack has no berries or ingredients, so its stars and fuel come only from the stored
        // values.
        return save(new ItemStack(ModItems.DONUT.get()), boosts);
    }

    private static CompoundTag custom(ItemStack stack) {
        CustomData data = stack.get(DataComponents.CUSTOM_DATA);
        // A missing custom data component or a missing key both give an empty compound, so callers
        // never check for null.
        return data == null ? new CompoundTag() : data.copyTag().getCompound("hyperspace_wormholes");
    }

    private static ItemStack save(ItemStack stack, CompoundTag boosts) {
        CompoundTag root = new CompoundTag();
        root.put("hyperspace_wormholes", boosts);
        // The new root holds only this mod's compound, so any other top-level custom data keys on
        // the stack are not carried over.
        stack.set(DataComponents.CUSTOM_DATA, CustomData.of(root));
        return stack;
    }

    public static void addGridBerries(ItemStack stack, List<String> berries) {
        if (berries.isEmpty()) return;
        // Existing boosts are read first so stored stars, calories and odds survive. Only the
        // berries list is replaced.
        CompoundTag boosts = custom(stack);
        ListTag list = new ListTag();
        for (String id : berries) list.add(StringTag.valueOf(id));
        boosts.put("berries", list);
        save(stack, boosts);
    }

    /** Summed flavour values of all the given berries. */
    public static int[] flavours(List<String> ids) {
        int[] total = new int[FLAVOURS.size()];
        for (String id : ids) {
            int[] values = berryFlavours(id);
            for (int i = 0; i < total.length; i++) total[i] += values[i];
        }
        return total;
    }

    /** Tooltip lines for a berry: header, calories, score and notable tastes. Null for non-berries. */
    public static List<Component> berryInfo(String id) {
        Berry berry = BERRIES.get(id);
        if (berry == null) return null;
        int[] values = berryFlavours(id);
        int score = 0;
        // The score sums all five flavours, though only three are listed below.
        for (int value : values) score += value;
        List<Component> lines = new ArrayList<>();
        lines.add(Component.translatable("tooltip.hyperspace_wormholes.berry.header").withStyle(ChatFormatting.BLUE));
        lines.add(Component.translatable("tooltip.hyperspace_wormholes.berry.calories", berry.calories()).withStyle(ChatFormatting.GRAY));
        if (score > 0) {
            lines.add(Component.translatable("tooltip.hyperspace_wormholes.berry.score", score).withStyle(ChatFormatting.GRAY));
        }
        // Only sweet, sour and dry are listed.
        if (values[0] > 0) lines.add(Component.translatable("tooltip.hyperspace_wormholes.berry.sweet").withStyle(ChatFormatting.LIGHT_PURPLE));
        // Indices 2 and 4 are Sour and Dry in FLAVOURS order.
        if (values[2] > 0) lines.add(Component.translatable("tooltip.hyperspace_wormholes.berry.sour").withStyle(ChatFormatting.LIGHT_PURPLE));
        if (values[4] > 0) lines.add(Component.translatable("tooltip.hyperspace_wormholes.berry.dry").withStyle(ChatFormatting.LIGHT_PURPLE));
        return lines;
    }

    public static int[] berryFlavours(String id) {
        int[] values = new int[FLAVOURS.size()];
        // Non-berries such as golden apples add no flavour here, but they still count toward
        // rarity and shiny rolls.
        if (!BERRIES.containsKey(id)) return values;
        // Flavours come from Cobblemon's berry table; Hyperspace berries use their base berry.
        var berry = Berries.getByIdentifier(ResourceLocation.parse(HYPER.getOrDefault(id, id)));
        if (berry == null) return values;
        // A Hyperspace berry scores four times its base berry: a base Sweet of 10 reads as 40.
        int strength = HYPER.containsKey(id) ? HYPER_STRENGTH : 1;
        // Index i must line up across FLAVOURS, COBBLEMON_FLAVOURS and KINDS, and berryInfo and
        // the power checks use fixed indices (0 Sweet, 2 Sour, 4 Dry). Reordering one list breaks
        // the rest.
        for (int i = 0; i < values.length; i++) values[i] = berry.flavor(COBBLEMON_FLAVOURS.get(i)) * strength;
        return values;
    }

    /** A donut's total flavour score. */
    public static int score(List<String> ids) {
        int score = 0;
        for (int value : flavours(ids)) score += value;
        return score;
    }

    /** The star breakpoints, as total berry score. */
    public static final int[] STAR_SCORES = {120, 240, 350, 700, 960};

    public static int starsForScore(int score) {
        int stars = 0;
        // Each breakpoint reached adds a star: 350 gives 3, 959 gives 4, 960 or more gives 5.
        for (int needed : STAR_SCORES) if (score >= needed) stars++;
        return stars;
    }

    /**
     * The donut's kind, from its top flavour: rainbow on a tie, null when it has
     * no flavour at all.
     */
    public static String kind(List<String> ids) {
        int[] total = flavours(ids);
        int best = 0, top = -1;
        boolean tie = false;
        for (int i = 0; i < total.length; i++) {
            // best starts at 0, so an all-zero donut leaves top at -1. A strictly higher value
            // clears an earlier tie: Sweet 30, Sour 30 is rainbow, but Sweet 30, Sour 30, Dry 40
            // is cream.
            if (total[i] > best) { best = total[i]; top = i; tie = false; }
            else if (total[i] == best && best > 0) tie = true;
        }
        if (top < 0) return null;
        return tie ? RAINBOW : KINDS.get(top);
    }

    /** Sweet totals needed for each Sparkling Power level. */
    private static final int[] SPARKLING_SCORES = {420, 525, 700};

    /**
     * The donut's Sparkling Power level, or 0 if it has none. Only a donut with
     * no flavour stronger than Sweet sparkles.
     */
    public static int sparklingPower(List<String> ids) {
        int[] total = flavours(ids);
        // Ties with Sweet are allowed; only a strictly stronger flavour blocks sparkling. Example:
        // Sweet 600 alone gives level 2.
        for (int value : total) if (value > total[0]) return 0;
        int level = 0;
        for (int needed : SPARKLING_SCORES) if (total[0] >= needed) level++;
        return level;
    }

    /** Sweet totals needed for each Alpha Power level. */
    private static final int[] ALPHA_SCORES = {120, 200, 300};

    /**
     * The donut's Alpha Power level, or 0. None when the donut has Sparkling
     * Power or any flavour is stronger than Sweet.
     */
    public static int alphaPower(List<String> ids) {
        // Sparkling Power wins: it starts at Sweet 420, above the top Alpha breakpoint of 300, so
        // Alpha Power is only ever reached with Sweet from 120 to 419.
        if (sparklingPower(ids) > 0) return 0;
        int[] total = flavours(ids);
        for (int value : total) if (value > total[0]) return 0;
        int level = 0;
        for (int needed : ALPHA_SCORES) if (total[0] >= needed) level++;
        return level;
    }

    /**
     * A donut's stars: the better of its recorded stars (capped at 5) and the
     * stars its berries earn.
     */
    public static int stars(ItemStack stack) {
        CompoundTag custom = custom(stack);
        // Recorded stars and berry stars can disagree: take the better of the two.
        int fromBerries = stars(ids(stack));
        // A stored value above 5 is clipped to 5. Stored 2 with berries earning 4 gives 4.
        return custom.contains("stars") ? Math.min(5, Math.max(custom.getInt("stars"), fromBerries)) : fromBerries;
    }

    /** The star tier from the berries' score, at most 5. See also {@link #stars(ItemStack)}. */
    public static int stars(List<String> ids) {
        // Five breakpoints already cap the count at 5; the min keeps the cap if breakpoints are
        // added.
        return Math.min(starsForScore(score(ids)), 5);
    }

    /** Total calorie value before a star bonus, from each berry's calories. */
    private static int rawCalories(List<String> ids) {
        int calories = 0;
        for (String id : ids) {
            Berry berry = BERRIES.get(id);
            if (berry != null) calories += berry.calories();
        }
        return calories;
    }

    /** Calorie bonus per star. */
    private static final float STAR_SCALE = 0.1f;

    /** A donut's calorie value, after a star-tier bonus (+10% per star). */
    public static int calories(List<String> ids, int stars) {
        // Example: 200 raw calories at 3 stars is 200 * 1.3 = 260.
        return Math.round(rawCalories(ids) * (1f + STAR_SCALE * stars));
    }

    /** A donut's fuel, after its star-tier bonus, plus any extra fuel a command spawn set. */
    public static int calories(ItemStack stack) {
        CompoundTag custom = custom(stack);
        int calories = calories(ids(stack), stars(stack));
        // Stored calories are added to the berry calories, not substituted for them.
        return custom.contains("calories") ? custom.getInt("calories") + calories : calories;
    }

    /** The ring's fuel drain by star tier (capped at 5): calories are divided by this. */
    private static final float[] DRAIN = {1f, 1f, 1.6f, 3.5f, 7.5f, 10f};

    /** Extra drain when the ring's rank is one, or two or more, tiers above the donut's stars. */
    private static final float ONE_UNDER_DRAIN = 1.5f;
    private static final float FAR_UNDER_DRAIN = 2.5f;

    private static int drained(int calories, int stars) {
        // Stars are clamped to 5 for the index, and negative stars would fail. Example: 700
        // calories at 3 stars last 700 / 3.5 = 200 seconds.
        return Math.round(calories / DRAIN[Math.min(stars, 5)]);
    }

    public static int seconds(ItemStack stack) {
        CompoundTag custom = custom(stack);
        // Without stored calories this path uses berry stars only, not stored stars.
        if (!custom.contains("calories")) return seconds(ids(stack));
        List<String> ids = ids(stack);
        int stars = stars(stack);
        // With stored calories, those count one-for-one on top of the drained berry calories, and
        // the 90 floor of seconds(List) does not apply on this path.
        return custom.getInt("calories") + drained(calories(ids, stars), stars);
    }

    /** How long a donut's fuel lasts: its calories drained at its star tier's rate, at least 90. */
    public static int seconds(List<String> ids) {
        int stars = stars(ids);
        return Math.max(90, drained(calories(ids, stars), stars));
    }

    /**
     * How long a donut lasts in a ring of the given rank: a donut whose stars
     * fall below the rank drains faster.
     */
    public static int seconds(ItemStack stack, int rank) {
        int under = rank - stars(stack);
        // Drain is keyed by the ring's rank, not the donut's stars. A donut at or above the rank
        // gets no penalty. Rank 4 with a 2-star donut gives 7.5 * 2.5 = 18.75, so 1000 calories
        // last 53 seconds, raised to the 90 floor.
        float drain = DRAIN[Math.min(rank, 5)] * (under >= 2 ? FAR_UNDER_DRAIN : under == 1 ? ONE_UNDER_DRAIN : 1f);
        // calories(stack) already includes stored calories, so here they are divided by the drain
        // like berry calories.
        return Math.max(90, Math.round(calories(stack) / drain));
    }

    /**
     * The Legendary a donut is guaranteed to roll: a species name, "random" for
     * the whole legendary pool, or null for none. A boolean tag reads as random
     * when true.
     */
    public static String legendary(ItemStack stack) {
        CompoundTag custom = custom(stack);
        if (!custom.contains("legendary")) return null;
        // A string is returned as stored. Any other tag reads as a byte, so a true boolean means
        // random and false means none.
        if (custom.contains("legendary", Tag.TAG_STRING)) return custom.getString("legendary");
        return custom.getBoolean("legendary") ? "random" : null;
    }

    /** A shiny legendary's chance: 0 = regular odds, 1 = guaranteed. */
    public static float legendaryShiny(ItemStack stack) {
        // getFloat gives 0 when the key is absent, which is regular odds.
        return custom(stack).getFloat("legendShiny");
    }

    /** An alpha legendary's chance, same scale as shiny. */
    public static float legendaryAlpha(ItemStack stack) {
        return custom(stack).getFloat("legendAlpha");
    }

    /** The mega a donut is guaranteed to roll: a species name, "random", or null for none. */
    public static String mega(ItemStack stack) {
        CompoundTag custom = custom(stack);
        return custom.contains("mega") ? custom.getString("mega") : null;
    }

    public static final List<String> TYPES = List.of("normal", "fire", "water", "grass", "electric", "ice", "fighting",
        "poison", "ground", "flying", "psychic", "bug", "rock", "ghost", "dragon", "dark", "steel", "fairy");

    /** The boosted types from the stored type: every type for "all", else the one valid type, or none. */
    public static List<String> types(ItemStack stack) {
        CompoundTag custom = custom(stack);
        // Matching is exact and case-sensitive; anything not in TYPES boosts no type. Each call
        // returns a new list.
        String fixed = custom.getString("type");
        if (fixed.equals("all")) return new ArrayList<>(TYPES);
        List<String> types = new ArrayList<>();
        if (TYPES.contains(fixed)) types.add(fixed);
        return types;
    }

    /** Each one in a donut adds extra shiny rolls. */
    public static final String APPLE = "minecraft:enchanted_golden_apple";
    /** Stands for a pick from the whole pool. */
    public static final String RANDOM = "random";
    /** Shiny rolls each enchanted golden apple adds. */
    public static final int APPLE_SHINY_ROLLS = 20;

    /** Rarity points of the golden ingredients. */
    public static final Map<String, Integer> RARITY = Map.of(
        "minecraft:glistering_melon_slice", 1, "minecraft:golden_carrot", 1,
        "minecraft:golden_apple", 1, "minecraft:enchanted_golden_apple", 2);

    /** Summed rarity of a donut's ingredients. */
    public static int rarity(ItemStack stack) {
        return rarity(ids(stack));
    }

    public static int rarity(List<String> ids) {
        // Each copy counts. Two golden carrots and one enchanted golden apple give 4.
        return ids.stream().mapToInt(id -> RARITY.getOrDefault(id, 0)).sum();
    }

    /** A type's own name, in its own colour. */
    static MutableComponent typeName(String type) {
        ElementalType elemental = ElementalTypes.get(type);
        // Unknown types show their raw name.
        return elemental == null ? Component.literal(type)
            : elemental.getDisplayName().copy().withColor(elemental.getHue());
    }

    /** The non-zero flavours as text: "Sweet 4, Bitter 3". */
    private static String flavourText(int[] values) {
        List<String> parts = new ArrayList<>();
        for (int i = 0; i < values.length; i++) {
            // Zero flavours are omitted. With none the text is empty.
            if (values[i] > 0) parts.add(FLAVOURS.get(i) + " " + values[i]);
        }
        return String.join(", ", parts);
    }

    /** A star count, as star characters. */
    public static String starText(int stars) {
        // A negative count throws, as String.repeat rejects it.
        return "★".repeat(stars);
    }

    /** The level range per star count, as bonuses over 100. */
    private static final int[][] STAR_BONUS = {{1,20},{1,20},{21,35},{36,50},{51,65},{66,85}};

    /**
     * stars must be 0 to 5, and 0 and 1 share a range. 3 stars gives 136 to 150.
     */
    public static int minLevel(int stars) { return 100 + STAR_BONUS[stars][0]; }
    public static int maxLevel(int stars) { return 100 + STAR_BONUS[stars][1]; }

    /** The caught-level range by star count. */
    private static final int[][] CAUGHT_LEVELS = {
        {13, 19}, {13, 19}, {15, 25}, {20, 35}, {35, 43}, {50, 56}
    };
    private static final int WILD_BASE = 100;

    /**
     * stars must be 0 to 5. 3 stars gives 20 to 35.
     */
    public static int minCaughtLevel(int stars) { return CAUGHT_LEVELS[stars][0]; }
    public static int maxCaughtLevel(int stars) { return CAUGHT_LEVELS[stars][1]; }

    /**
     * Adds the donut's tooltip lines: its calories, and with shift held on the
     * client its flavour, powers and ring modifiers.
     */
    public static void addLore(ItemStack stack, List<Component> tooltip) {
        tooltip.add(Component.translatable("tooltip.hyperspace_wormholes.ring.calories", calories(stack)).withStyle(ChatFormatting.GRAY));
        // Full berry detail on shift; a one-line invitation to the long tooltip otherwise.
        if (FMLEnvironment.dist != Dist.CLIENT || !Screen.hasShiftDown()) {
            tooltip.add(Component.translatable("tooltip.hyperspace_wormholes.ring.more").withStyle(ChatFormatting.DARK_GRAY));
            return;
        }
        List<String> ids = ids(stack);
        int score = score(ids);
        if (score > 0) {
            tooltip.add(Component.translatable("tooltip.hyperspace_wormholes.donut.flavor", score, flavourText(flavours(ids))).withStyle(ChatFormatting.GRAY));
        }
        // Donut powers.
        List<String> odds = new ArrayList<>();
        if (sparklingPower(ids) > 0) odds.add("Sparkling Power Lv. " + sparklingPower(ids));
        if (alphaPower(ids) > 0) odds.add("Alpha Power Lv. " + alphaPower(ids));
        DonutPowers.of(ids).describe(odds);
        if (!odds.isEmpty()) {
            tooltip.add(Component.translatable("tooltip.hyperspace_wormholes.donut.powers").withStyle(ChatFormatting.GRAY));
            for (String line : odds) {
                tooltip.add(Component.literal(" • " + line).withStyle(ChatFormatting.LIGHT_PURPLE));
            }
        }
        // Ring modifiers follow, in the same fashion: only what is actually active.
        List<String> modifiers = new ArrayList<>();
        NumberFormat fmt = NumberFormat.getIntegerInstance(Locale.US);
        int shiny = shinyRolls(stack);
        if (shiny > 1) modifiers.add(fmt.format(shiny) + "x Shiny Chance");
        // Dividing by the base chance turns the chance back into a multiplier. One mint leaf alone
        // gives 0.10 / 0.05 = 2x. The cap of 1 limits this to 20x.
        int alpha = Math.round(alphaChance(stack) / ALPHA_CHANCE);
        if (alpha > 1) modifiers.add(fmt.format(alpha) + "x Alpha Chance");
        odds(modifiers, legendaryShiny(stack), "Shiny Legendary");
        odds(modifiers, legendaryAlpha(stack), "Alpha Legendary");
        String legendary = legendary(stack);
        if (legendary != null) {
            // A name the species registry does not resolve falls back to the generic "Legendary".
            Species species = "random".equals(legendary) ? null : PokemonSpecies.getByName(legendary);
            modifiers.add("Guaranteed " + (species == null ? "Legendary" : species.getTranslatedName().getString()));
        }
        String mega = mega(stack);
        if (mega != null) {
            List<Spawns.MegaForm> forms = "random".equals(mega) ? List.of() : Spawns.megaForms(mega);
            String what = "Mega";
            if (!forms.isEmpty()) {
                what += " " + forms.get(0).species().getTranslatedName().getString();
                // A single non-plain mega form names its variant ("mega_x" -> "X").
                if (forms.size() == 1 && !forms.get(0).aspect().equals("mega")) {
                    // Variant aspects are expected as "mega_" plus a suffix; substring(5) drops
                    // that prefix, and a shorter aspect would throw.
                    what += " " + forms.get(0).aspect().substring(5).toUpperCase(Locale.ROOT);
                }
            }
            modifiers.add("Guaranteed " + what);
        }
        if (!modifiers.isEmpty()) {
            tooltip.add(Component.translatable("tooltip.hyperspace_wormholes.ring.modifiers").withStyle(ChatFormatting.GRAY)
                .append(Component.literal(String.join(", ", modifiers)).withStyle(ChatFormatting.LIGHT_PURPLE)));
        }
    }

    /** A legendary odd reads as certain or as a percentage. */
    private static void odds(List<String> modifiers, float chance, String what) {
        // Values of 1 or more show without a percentage. 0.25 shows as "25%". Zero or negative
        // adds nothing.
        if (chance >= 1f) modifiers.add(what);
        else if (chance > 0f) modifiers.add(Math.round(chance * 100f) + "% " + what);
    }

    /** Shiny rolls for a rarity: one base roll plus three per rarity point. */
    public static int shinyRolls(int rarity) {
        return 1 + 3 * rarity;
    }

    /** Shiny rolls for a donut: its base, rarity, enchanted golden apples and Sparkling Power. */
    public static int shinyRolls(ItemStack stack) {
        CompoundTag custom = custom(stack);
        List<String> ids = ids(stack);
        // A stored shiny value replaces the base of 1.
        int base = custom.contains("shiny") ? custom.getInt("shiny") : 1;
        // An enchanted golden apple counts twice: 2 rarity points (6 rolls) plus 20 apple rolls.
        // One golden apple and one enchanted golden apple give 1 + 9 + 20 = 30 before Sparkling
        // Power.
        return base + 3 * rarity(ids)
            + APPLE_SHINY_ROLLS * Collections.frequency(ids, APPLE)
            + (int) Math.round(sparklingPower(ids) * GameplayConfig.get().sparklingPowerMultiplier);
    }

    /** The mega chance of a donut with MEGA_STARS stars. */
    public static final float MEGA_CHANCE = 0.1f;
    /** The star count that gives the mega chance. */
    public static final int MEGA_STARS = 4;

    /** The legendary chance of a donut with at least LEGENDARY_STARS stars. */
    public static final float LEGENDARY_CHANCE = 0.05f;
    /** The star count from which the legendary chance applies. */
    public static final int LEGENDARY_STARS = 5;

    /** The legendary odds a donut's stars earn. */
    public static float legendaryChance(int stars) {
        return stars >= LEGENDARY_STARS ? LEGENDARY_CHANCE : 0f;
    }

    public static float legendaryChance(ItemStack stack, int stars) {
        return legendaryChance(stars);
    }

    /** The mega odds a donut's stars earn. */
    public static float megaChance(int stars) {
        // Only exactly 4 stars earns the mega chance; a 5-star donut gets the legendary chance
        // instead.
        return stars == MEGA_STARS ? MEGA_CHANCE : 0f;
    }

    public static final int BASE_ENERGY = 90;

    public static final String ALL_TYPES = "all";
    /** Custom data key of the grid's berries. */
    public static final String GRID_BERRIES = "berries";

    /** Mint leaves, each adding MINT_ALPHA_CHANCE to a donut's alpha chance. */
    public static final Set<String> MINT_LEAVES = Set.of(
        "cobblemon:red_mint_leaf", "cobblemon:blue_mint_leaf", "cobblemon:cyan_mint_leaf",
        "cobblemon:pink_mint_leaf", "cobblemon:green_mint_leaf", "cobblemon:white_mint_leaf");

    /** Alpha chance each mint leaf adds. */
    public static final float MINT_ALPHA_CHANCE = 0.05f;

    public static final float ALPHA_CHANCE = 0.05f;

    /** Alpha chance multiplier by Alpha Power level. */
    private static final int[] ALPHA_POWER = {1, 2, 4, 10};

    /** A donut's alpha chance: its stored multiplier, Alpha Power and mint leaves, capped at 1. */
    public static float alphaChance(ItemStack stack) {
        List<String> ids = ids(stack);
        CompoundTag custom = custom(stack);
        int alpha = custom.contains("alpha") ? custom.getInt("alpha") : 1;
        // Only the Alpha Power bonus above 1 is scaled by the config multiplier. Level 2 with
        // multiplier 1 gives 0.05 * (1 + 3) = 0.2. Level 3 with multiplier 0.5 gives 0.05 * 5.5 =
        // 0.275.
        float boosted = ALPHA_CHANCE * alpha
            * (1f + (float) (ALPHA_POWER[alphaPower(ids)] - 1) * (float) GameplayConfig.get().alphaPowerMultiplier);
        // Mint leaves are added after the multiplier, unscaled, and the sum never exceeds 1.
        return Math.min(1f, boosted + MINT_ALPHA_CHANCE * mints(ids));
    }

    private static int mints(List<String> ids) {
        // Each leaf counts, duplicates included: six leaves add 0.30.
        return (int) ids.stream().filter(MINT_LEAVES::contains).count();
    }
}
