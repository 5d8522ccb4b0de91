package dev.alrarex.wormholes.boss;

import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.minecraft.resources.ResourceLocation;

import org.jetbrains.annotations.Nullable;

/**
 * One boss definition read from json: display name, properties, moves, HP scaling, forms and
 * variants. Move names are normalised to lower-case ids with everything but letters and digits
 * removed.
 *
 * Loaded by BossDefs from datapack and override json. Times are in ticks, except the opening
 * transition, which is in seconds.
 */
public final class BossDef {

    /** Most moves a moveset keeps. */
    public static final int MAX_MOVES = 6;

    /** The stat keys a boost may name; "highest" is accepted as well. */
    public static final List<String> STATS = List.of("atk", "def", "spa", "spd", "spe", "accuracy", "evasion");

    /** Moves banned by default. A definition's banned_moves replaces this list. */
    public static final List<String> BANNED = List.of("fissure", "sheercold", "guillotine", "horndrill",
            "endeavor", "painsplit", "finalgambit", "superfang", "naturesmadness", "ruination",
            "guardianofalola", "destinybond", "perishsong");

    /**
     * Fixed tick count that no json field sets.
     */
    public static final int SCALE_TICKS = 40;

    /** Resource location of this definition (namespace:path under bosses/). */
    public final ResourceLocation id;
    /** Optional display name. */
    public final @Nullable String name;
    /** Properties string for the boss; empty when absent. */
    public final String properties;
    /** Up to MAX_MOVES distinct move ids. */
    public final List<String> moves;
    /** HP added per trainer; 0 when absent. */
    public final double hpPerTrainer;
    /** Optional HP multipliers, one per entry of the scaling array; null when absent or empty. */
    public final double @Nullable [] scaling;
    /** Cap on the trainers counted; 0 when absent. */
    public final int maxTrainers;
    /** Rendering scale; 0 when absent. */
    public final float scale;
    /** AI skill level; -1 when absent. */
    public final int aiSkill;
    /** Stat boosts by stat key, plus "highest"; zero boosts are dropped. */
    public final Map<String, Integer> boosts;
    /** Music track, or null. */
    public final @Nullable ResourceLocation music;
    /** Ultimate move, or null. */
    public final @Nullable Ultimate ultimate;
    /** Forms, sorted by hp_below descending. */
    public final List<Form> forms;
    /**
     * Variants by their json key. Map.copyOf keeps no iteration order, so the json order of
     * variants is lost.
     */
    public final Map<String, Variant> variants;
    /** Species to spawn as; empty when absent. */
    public final String spawnSpecies;
    /** Properties used once the boss is defeated, or null. */
    public final @Nullable String defeatedProperties;
    /** Ticks of the power-up; 80 when absent. A form may set its own. */
    public final int powerUpTicks;
    /** Ticks of the defeat; 240 when absent. */
    public final int defeatTicks;
    /** Ticks of the defeat form. Defaults to defeatTicks. */
    public final int defeatFormTicks;
    /** Effect shown on defeat, or null. */
    public final @Nullable DefeatEffect defeatEffect;
    /** Seconds of the opening transition; 0 when absent. */
    public final double openingSeconds;
    /** Moves this boss may not use; replaces BANNED when banned_moves is listed. */
    public final List<String> bannedMoves;

    /** An ultimate move, used once HP falls below hpBelow; zMove marks it as a Z-Move. */
    public record Ultimate(String move, boolean zMove, double hpBelow, double hardAgainBelow) {}

    /** A form the boss takes once its HP falls below hpBelow. */
    public record Form(
        double hpBelow, @Nullable String name, String properties, @Nullable String species, int level,
        @Nullable String ability, @Nullable String item, @Nullable ResourceLocation heldItem,
        List<String> moves, Map<String, Integer> boosts, @Nullable ResourceLocation music, @Nullable Ultimate ultimate,
        /* Z-Crystal for the form, or null. */
        @Nullable String zItem,
        /* Size multiplier for this form only; never negative, 0 when absent. */
        float scale,
        /* Effect shown when entering the form, or null. */
        @Nullable FormEffect effect, int powerUpTicks
    ) {
        public @Nullable String name() { return this.name; }
        public @Nullable String species() { return this.species; }
        public @Nullable String ability() { return this.ability; }
        public @Nullable String item() { return this.item; }
        public @Nullable ResourceLocation heldItem() { return this.heldItem; }
        public @Nullable ResourceLocation music() { return this.music; }
        public @Nullable Ultimate ultimate() { return this.ultimate; }
        public @Nullable String zItem() { return this.zItem; }
        public @Nullable FormEffect effect() { return this.effect; }
    }

    /** An effect of a form: id, start tick, aspects, count and ticks. */
    public record FormEffect(String id, int at, List<String> aspects, int count, int ticks) {}

    /** A named variant of the boss with its own name, properties, moves and music. */
    public record Variant(
        @Nullable String name, String properties, List<String> moves, @Nullable ResourceLocation music
    ) {
        public @Nullable String name() { return this.name; }
        public @Nullable ResourceLocation music() { return this.music; }
    }

    /**
     * Missing fields take their defaults, but a field of the wrong json type throws, which fails
     * the whole definition.
     */
    private BossDef(ResourceLocation id, JsonObject json) {
        this.id = id;
        this.name = string(json, "name");
        this.properties = string(json, "properties", "");
        this.moves = moves(json);
        this.hpPerTrainer = number(json, "hp_per_trainer", 0.0);
        // An empty scaling array counts as absent, so scaling is either null or has at least one
        // entry. A non-numeric entry throws.
        if (json.has("scaling") && json.get("scaling").isJsonArray() && !json.getAsJsonArray("scaling").isEmpty()) {
            var array = json.getAsJsonArray("scaling");
            var out = new double[array.size()];
            for (int i = 0; i < array.size(); i++) out[i] = array.get(i).getAsDouble();
            this.scaling = out;
        } else this.scaling = null;
        this.maxTrainers = integer(json, "max_trainers", 0);
        this.scale = json.has("scale") ? json.get("scale").getAsFloat() : 0f;
        this.aiSkill = integer(json, "ai_skill", -1);
        this.boosts = boosts(json);
        this.music = id(json, "music");
        this.ultimate = ultimate(json);
        var forms = new ArrayList<Form>();
        // forms must be an array of objects. A missing hp_below means 0.5, and a missing
        // power_up_ticks becomes -1, meaning "use the definition's" (see powerUpTicks(Form)).
        if (json.has("forms")) for (var element : json.getAsJsonArray("forms")) {
            var form = element.getAsJsonObject();
            forms.add(new Form(
                number(form, "hp_below", 0.5), string(form, "name"), string(form, "properties", ""),
                string(form, "species"), integer(form, "level", 0), string(form, "ability"),
                string(form, "item"), id(form, "held_item"), moves(form), boosts(form), id(form, "music"),
                ultimate(form), string(form, "z_item"),
                form.has("scale") ? Math.max(0f, form.get("scale").getAsFloat()) : 0f,
                formEffect(form), integer(form, "power_up_ticks", -1)
            ));
        }
        // Highest threshold first: hp_below [0.25, 0.75, 0.5] becomes [0.75, 0.5, 0.25]. The sort
        // is stable, so equal thresholds keep their json order.
        forms.sort((l, r) -> Double.compare(r.hpBelow(), l.hpBelow()));
        this.forms = List.copyOf(forms);
        var variants = new LinkedHashMap<String, Variant>();
        if (json.has("variants")) for (var entry : json.getAsJsonObject("variants").entrySet()) {
            var variant = entry.getValue().getAsJsonObject();
            variants.put(entry.getKey(), new Variant(
                string(variant, "name"), string(variant, "properties", ""), moves(variant), id(variant, "music")
            ));
        }
        // A JsonObject cannot hold duplicate keys, so no variant is overwritten here.
        this.variants = Map.copyOf(variants);
        this.spawnSpecies = string(json, "spawn_species", "");
        this.defeatedProperties = string(json, "defeated_properties");
        this.powerUpTicks = integer(json, "power_up_ticks", 80);
        this.defeatTicks = integer(json, "defeat_ticks", 240);
        // The default is the defeatTicks just read, so an override that sets only defeat_ticks
        // changes both values.
        this.defeatFormTicks = integer(json, "defeat_form_ticks", this.defeatTicks);
        // A defeat_effect that is not an object is ignored. Its id defaults to "", whereas a form
        // effect with a blank id is dropped.
        if (json.has("defeat_effect") && json.get("defeat_effect").isJsonObject()) {
            var effect = json.getAsJsonObject("defeat_effect");
            var aspects = new ArrayList<String>();
            if (effect.has("aspects")) for (var aspect : effect.getAsJsonArray("aspects")) aspects.add(aspect.getAsString());
            this.defeatEffect = new DefeatEffect(string(effect, "id", ""), integer(effect, "at", 0), List.copyOf(aspects));
        } else this.defeatEffect = null;
        this.openingSeconds = number(json, "opening_transition_seconds", 0.0);
        // A banned_moves array replaces BANNED entirely, so an empty array bans nothing. Entries
        // are normalised, so "Sheer Cold" matches "sheercold".
        if (json.has("banned_moves") && json.get("banned_moves").isJsonArray()) {
            var out = new ArrayList<String>();
            for (var move : json.getAsJsonArray("banned_moves")) out.add(toId(move.getAsString()));
            this.bannedMoves = List.copyOf(out);
        } else this.bannedMoves = BANNED;
    }

    /** Parse one definition from json; throws on a broken one, which the reload reports and skips. */
    public static BossDef parse(ResourceLocation id, JsonObject json) {
        return new BossDef(id, json);
    }

    /** A definition with every field at its default. */
    public static BossDef empty(ResourceLocation id) {
        // Parsing an empty object gives every default: no moves, no forms, and BANNED as the
        // banned list.
        return new BossDef(id, new JsonObject());
    }

    /** An effect shown on defeat: id, start tick and aspects. */
    public record DefeatEffect(String id, int at, List<String> aspects) {}

    /** The named variant, or null when the name is null or unknown. */
    public @Nullable Variant variant(@Nullable String name) {
        return name == null ? null : this.variants.get(name);
    }

    /** The form's power-up ticks when it sets them, otherwise the definition's. */
    public int powerUpTicks(@Nullable Form form) {
        // -1 is the "not set" marker; a form value of 0 is kept as 0 ticks.
        return form != null && form.powerUpTicks() >= 0 ? form.powerUpTicks() : this.powerUpTicks;
    }

    private static @Nullable FormEffect formEffect(JsonObject json) {
        if (!json.has("effect") || !json.get("effect").isJsonObject()) return null;
        var effect = json.getAsJsonObject("effect");
        var id = string(effect, "id");
        // An effect without a non-blank id is dropped entirely, not kept with an empty id.
        if (id == null || id.isBlank()) return null;
        var aspects = new ArrayList<String>();
        if (effect.has("aspects")) for (var aspect : effect.getAsJsonArray("aspects")) aspects.add(aspect.getAsString());
        // at is clamped to 0 or more, and count and ticks to 1 or more: count 0 gives 1, and a
        // missing count gives 30.
        return new FormEffect(
            id, Math.max(0, integer(effect, "at", 0)), List.copyOf(aspects),
            Math.max(1, integer(effect, "count", 30)), Math.max(1, integer(effect, "ticks", 1))
        );
    }

    private static @Nullable String string(JsonObject json, String field) {
        // Only primitives count, so a number or boolean comes back as its text. Objects, arrays
        // and json null count as absent.
        return json.has(field) && json.get(field).isJsonPrimitive() ? json.get(field).getAsString() : null;
    }

    private static String string(JsonObject json, String field, String otherwise) {
        var value = string(json, field);
        return value == null ? otherwise : value;
    }

    /**
     * Unlike string(), any present value is converted: json null or a non-numeric value throws.
     */
    private static int integer(JsonObject json, String field, int otherwise) {
        return json.has(field) ? json.get(field).getAsInt() : otherwise;
    }

    private static double number(JsonObject json, String field, double otherwise) {
        return json.has(field) ? json.get(field).getAsDouble() : otherwise;
    }

    private static String toId(String name) {
        // Locale.ROOT keeps lower-casing independent of the server locale. "U-turn" becomes
        // "uturn"; non-ASCII letters are removed, not kept.
        return name.toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9]", "");
    }

    private static @Nullable ResourceLocation id(JsonObject json, String field) {
        var value = string(json, field);
        // A blank value counts as absent. A malformed id throws and fails the definition.
        return value == null || value.isBlank() ? null : ResourceLocation.parse(value);
    }

    private static List<String> moves(JsonObject json) {
        var out = new ArrayList<String>();
        if (!json.has("moves")) return out;
        for (var move : json.getAsJsonArray("moves")) {
            var id = toId(move.getAsString());
            // Keeps the first MAX_MOVES distinct non-empty ids in json order; the rest are dropped
            // silently. ["Tackle", "tackle", "!!"] gives ["tackle"].
            if (!id.isEmpty() && !out.contains(id) && out.size() < MAX_MOVES) out.add(id);
        }
        return List.copyOf(out);
    }

    private static Map<String, Integer> boosts(JsonObject json) {
        var out = new LinkedHashMap<String, Integer>();
        if (!json.has("boosts")) return out;
        for (var entry : json.getAsJsonObject("boosts").entrySet()) {
            var stat = entry.getKey().toLowerCase(Locale.ROOT);
            // Keys are lower-cased, so "ATK" is accepted. Unknown keys and zero values are
            // skipped, and "Atk" followed by "atk" keeps the later value.
            if ((!STATS.contains(stat) && !stat.equals("highest")) || entry.getValue().getAsInt() == 0) continue;
            out.put(stat, entry.getValue().getAsInt());
        }
        return Map.copyOf(out);
    }

    private static @Nullable Ultimate ultimate(JsonObject json) {
        if (!json.has("ultimate") || !json.get("ultimate").isJsonObject()) return null;
        var ultimate = json.getAsJsonObject("ultimate");
        var move = string(ultimate, "move");
        // An ultimate without a move is ignored. hp_below defaults to 0.33 and hard_again_below to
        // 0.
        if (move == null) return null;
        return new Ultimate(
            toId(move), ultimate.has("zmove") && ultimate.get("zmove").getAsBoolean(),
            number(ultimate, "hp_below", 0.33), number(ultimate, "hard_again_below", 0.0)
        );
    }
}
