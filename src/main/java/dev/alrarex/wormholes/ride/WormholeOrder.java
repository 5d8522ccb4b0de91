package dev.alrarex.wormholes.ride;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.DynamicCommandExceptionType;
import com.mojang.brigadier.exceptions.SimpleCommandExceptionType;
import com.mojang.brigadier.suggestion.Suggestions;
import com.mojang.brigadier.suggestion.SuggestionsBuilder;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.CompletableFuture;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.Level;

import org.jetbrains.annotations.Nullable;

/**
 * A parsed wormhole order: the destination and its inline
 * {@code [rings=3,category=legendary,ride=true]} options.
 *
 * <p>The destination is a {@link WormholeDestinations} name (or {@link #WAYSTONES}); the options are
 * each optional and stay {@code null} when unset. Every value is validated up front by {@link #parse}
 * — unknown keys, repeats, bad values, or {@code category=} outside a wilds destination fail with a
 * {@link CommandSyntaxException}.
 *
 * @param rings    the ring count, {@code 0}–{@code 3}
 * @param category the category to pick from, or {@code null}
 * @param pokemon  a specific species, or {@code null}
 * @param ride     the {@code ride} option
 */
public record WormholeOrder(String destination, @Nullable ResourceKey<Level> world, int rings,
                            @Nullable String category, @Nullable String pokemon, boolean ride) {

    /** The waystones order, which has no level of its own. */
    public static final WormholeOrder WAYSTONES =
            new WormholeOrder("waystones", null, 0, null, null, true);

    /**
     * This order is also the order keys are suggested in.
     */
    private static final List<String> KEYS = List.of("rings", "category", "pokemon", "ride");

    private static final DynamicCommandExceptionType BAD_RIDE = new DynamicCommandExceptionType(
            v -> Component.translatable("hyperspace_wormholes.msg.bad_ride", v));
    private static final DynamicCommandExceptionType UNKNOWN_DESTINATION = new DynamicCommandExceptionType(
            n -> Component.translatable("hyperspace_wormholes.msg.unknown_destination", n));
    private static final DynamicCommandExceptionType UNKNOWN_KEY = new DynamicCommandExceptionType(
            k -> Component.translatable("hyperspace_wormholes.msg.unknown_option", k));
    private static final DynamicCommandExceptionType REPEATED_KEY = new DynamicCommandExceptionType(
            k -> Component.translatable("hyperspace_wormholes.msg.repeated_option", k));
    private static final DynamicCommandExceptionType BAD_CATEGORY = new DynamicCommandExceptionType(
            v -> Component.translatable("hyperspace_wormholes.msg.unknown_category", v,
                    String.join(", ", WormholePokemon.categories())));
    private static final DynamicCommandExceptionType CATEGORY_ONLY_WILDS = new DynamicCommandExceptionType(
            n -> Component.translatable("hyperspace_wormholes.msg.category_only_wilds", n));
    private static final DynamicCommandExceptionType BAD_RINGS = new DynamicCommandExceptionType(
            v -> Component.translatable("hyperspace_wormholes.msg.bad_rings", v, 3));
    private static final SimpleCommandExceptionType POKEMON_AND_CATEGORY = new SimpleCommandExceptionType(
            Component.translatable("hyperspace_wormholes.msg.pokemon_and_category"));
    private static final SimpleCommandExceptionType EXPECTED_VALUE = new SimpleCommandExceptionType(
            Component.translatable("hyperspace_wormholes.msg.expected_value"));
    private static final SimpleCommandExceptionType UNCLOSED = new SimpleCommandExceptionType(
            Component.translatable("hyperspace_wormholes.msg.unclosed_options"));

    /**
     * The species to spawn for this order.
     *
     * <p>With neither {@code category} nor {@code pokemon} set, the destination's ultra-beast
     * ({@link UltraBeastWorlds#beastOf}) is used, or {@code null} if it has none. Otherwise the pick is
     * left to {@link WormholePokemon#chosen}.
     */
    @Nullable
    public String chosenPokemon(MinecraftServer server, RandomSource random, @Nullable ServerPlayer player) {
        // With no category or pokemon option, the destination alone decides the species.
        if (this.pokemon == null && this.category == null) {
            String beast = UltraBeastWorlds.beastOf(this.world);
            return beast == null ? null : WormholePokemon.ultraBeastNamed(beast, random);
        }
        return WormholePokemon.chosen(server, this.world, this.category, this.pokemon, this.rings, random, player);
    }

    // ---- parsing ---------------------------------------------------------------------------

    /** Parse {@code destination} or {@code destination[key=value, ...]}, leaving the cursor past it. */
    public static WormholeOrder parse(StringReader reader) throws CommandSyntaxException {
        int start = reader.getCursor();
        // Reading stops at '[' because it is not an unquoted-string character. The name is matched
        // case-insensitively.
        String destination = reader.readUnquotedString().toLowerCase(Locale.ROOT);
        ResourceKey<Level> world = WormholeDestinations.named(destination);
        if (world == null) {
            throw failAt(reader, start, UNKNOWN_DESTINATION, destination);
        }

        // These are the defaults for omitted options. Parse gives ride false, while WAYSTONES is
        // built with ride true.
        int rings = 0;
        boolean ride = false;
        String category = null;
        String pokemon = null;

        if (reader.canRead() && reader.peek() == '[') {
            reader.skip();
            Set<String> seen = new HashSet<>();
            reader.skipWhitespace();
            while (reader.canRead() && reader.peek() != ']') {
                int keyAt = reader.getCursor();
                String key = reader.readUnquotedString().toLowerCase(Locale.ROOT);
                if (!KEYS.contains(key)) {
                    throw failAt(reader, keyAt, UNKNOWN_KEY, key);
                }
                if (!seen.add(key)) {
                    throw failAt(reader, keyAt, REPEATED_KEY, key);
                }
                // The destination is parsed first, so this can fail at the key before any value is
                // read.
                if (key.equals("category") && !WormholeDestinations.isWilds(world)) {
                    throw failAt(reader, keyAt, CATEGORY_ONLY_WILDS, destination);
                }
                reader.skipWhitespace();
                reader.expect('=');
                reader.skipWhitespace();
                int valueAt = reader.getCursor();
                // Quoted values are lowercased too, so pokemon names and categories are always
                // stored in lower case.
                String value = readValue(reader).toLowerCase(Locale.ROOT);
                switch (key) {
                    case "rings" -> {
                        try {
                            rings = Integer.parseInt(value);
                        } catch (NumberFormatException e) {
                            // A non-numeric value becomes -1 so it fails the range check below and
                            // reports the text as typed.
                            rings = -1;
                        }
                        // Range 0–3 must match the bound passed to BAD_RINGS and the loop that
                        // suggests ring values.
                        if (rings < 0 || rings > 3) {
                            throw failAt(reader, valueAt, BAD_RINGS, value);
                        }
                    }
                    case "category" -> {
                        if (!WormholePokemon.categories().contains(value)) {
                            throw failAt(reader, valueAt, BAD_CATEGORY, value);
                        }
                        category = value;
                    }
                    case "pokemon" -> pokemon = value;
                    case "ride" -> {
                        if (!value.equals("true") && !value.equals("false")) {
                            throw failAt(reader, valueAt, BAD_RIDE, value);
                        }
                        ride = value.equals("true");
                    }
                }
                // This is checked after every pair, so the error points at whichever of the two
                // keys came second.
                if (category != null && pokemon != null) {
                    // pokemon and category exclude each other.
                    reader.setCursor(keyAt);
                    throw POKEMON_AND_CATEGORY.createWithContext(reader);
                }
                reader.skipWhitespace();
                if (reader.canRead() && reader.peek() == ',') {
                    reader.skip();
                    reader.skipWhitespace();
                } else if (!reader.canRead() || reader.peek() != ']') {
                    throw UNCLOSED.createWithContext(reader);
                }
            }
            // Reached when input ends inside the brackets, for example "cliff[rings=1,".
            if (!reader.canRead()) {
                throw UNCLOSED.createWithContext(reader);
            }
            // Consumes the ']' so the cursor is left just past the order.
            reader.skip(); // ]
        }
        return new WormholeOrder(destination, world, rings, category, pokemon, ride);
    }

    /**
     * Moves the cursor back to the offending token so the error context points there. The reader
     * is left at that position and the caller throws.
     */
    private static CommandSyntaxException failAt(StringReader reader, int cursor, DynamicCommandExceptionType type, Object arg) {
        reader.setCursor(cursor);
        return type.createWithContext(reader, arg);
    }

    /** A quoted string when the value opens with a quote, else an unquoted run up to {@code , ]} or a space. */
    private static String readValue(StringReader reader) throws CommandSyntaxException {
        if (reader.canRead() && StringReader.isQuotedStringStart(reader.peek())) {
            return reader.readQuotedString();
        }
        int start = reader.getCursor();
        // Unlike readUnquotedString, this accepts any character except ',', ']' and space, so
        // values such as "mr.mime" or ones with ':' pass through.
        while (reader.canRead() && reader.peek() != ',' && reader.peek() != ']' && reader.peek() != ' ') {
            reader.skip();
        }
        // An empty run means '=' was followed directly by ',', ']', a space or the end of input.
        if (reader.getCursor() == start) {
            throw EXPECTED_VALUE.createWithContext(reader); // e.g. rings= with nothing after it
        }
        return reader.getString().substring(start, reader.getCursor());
    }

    // ---- suggestions -----------------------------------------------------------------------

    /**
     * Literal suggestions over the remaining (lowercased) input: destination names first, then inside
     * {@code [ ]} the next usable key or a per-key value. {@code category=} is withheld outside the wilds.
     */
    private static CompletableFuture<Suggestions> suggest(SuggestionsBuilder builder) {
        // Lowercased so matching is case-insensitive, the same as in parse.
        String text = builder.getRemaining().toLowerCase(Locale.ROOT);
        int bracket = text.indexOf('[');

        if (bracket < 0) {
            for (String name : WormholeDestinations.names()) {
                if (name.startsWith(text)) {
                    builder.suggest(name);
                    // An exact destination name also offers "[" to open the option list.
                    if (name.equals(text)) {
                        builder.suggest(name + "[");
                    }
                }
            }
            return builder.buildFuture();
        }

        // Inside the option list; nothing to suggest once it is closed.
        String inner = text.substring(bracket + 1);
        if (inner.contains("]")) {
            return builder.buildFuture();
        }
        int commaAt = inner.lastIndexOf(',');
        String clause = inner.substring(commaAt + 1).stripLeading();
        // Offset of the clause's first character within the remaining input. For "cliff[rings=3,
        // ca": bracket 5, inner "rings=3, ca" (11 chars), clause "ca" (2), so 6 + 11 - 2 = 15, the
        // index of 'c'.
        int clauseStart = bracket + 1 + inner.length() - clause.length(); // offset of the in-progress clause

        // An unknown destination gives a null world, which counts as not wilds.
        ResourceKey<Level> world = WormholeDestinations.named(text.substring(0, bracket));
        boolean wilds = world != null && WormholeDestinations.isWilds(world);

        Set<String> used = new HashSet<>();
        // Only clauses already closed by a comma count as used. A piece without '=' or with an
        // empty key adds nothing.
        for (String done : inner.substring(0, commaAt + 1).split(",")) {
            int eq = done.indexOf('=');
            if (eq > 0) used.add(done.substring(0, eq).trim());
        }

        int eq = clause.indexOf('=');
        if (eq < 0) {
            // Completing the key part of the clause.
            SuggestionsBuilder keys = builder.createOffset(builder.getStart() + clauseStart);
            for (String key : KEYS) {
                // These are the same exclusions parse enforces: pokemon and category exclude each
                // other, and category is allowed only in the wilds.
                boolean clash = (key.equals("pokemon") && used.contains("category"))
                        || (key.equals("category") && (used.contains("pokemon") || !wilds));
                if (used.contains(key) || clash || !key.startsWith(clause)) continue;
                keys.suggest(key + "=");
            }
            // At the start of a clause, closing the list is offered alongside the keys.
            if (clause.isEmpty()) {
                keys.suggest("]");
            }
            return keys.buildFuture();
        }

        // Completing the value part of the clause.
        String key = clause.substring(0, eq).trim();
        String value = clause.substring(eq + 1).stripLeading();
        // Suggestions replace only the typed value, so the builder starts after "key=" and any
        // spaces. For "cliff[rings= 2" the value "2" starts at 13.
        SuggestionsBuilder values = builder.createOffset(builder.getStart() + clauseStart + clause.length() - value.length());
        List<String> options = new ArrayList<>();
        switch (key) {
            case "rings" -> {
                for (int i = 0; i <= 3; i++) options.add(Integer.toString(i));
            }
            // Outside the wilds, category values are never suggested.
            case "category" -> { if (wilds) options.addAll(WormholePokemon.categories()); }
            case "pokemon" -> options.addAll(WormholePokemon.speciesNames());
            case "ride" -> options.addAll(List.of("true", "false"));
            // An unknown key gets no value suggestions. Parse rejects it anyway.
            default -> { }
        }
        for (String candidate : options) {
            if (!candidate.startsWith(value)) continue;
            values.suggest(candidate);
            // A complete value also offers the separator or the closing bracket.
            if (candidate.equals(value)) {
                values.suggest(candidate + ",");
                values.suggest(candidate + "]");
            }
        }
        return values.buildFuture();
    }

    /** The brigadier argument type — a thin adapter over {@link #parse} / {@link #suggest}. */
    public static final class Argument implements ArgumentType<WormholeOrder> {
        @Override
        public WormholeOrder parse(StringReader reader) throws CommandSyntaxException {
            return WormholeOrder.parse(reader);
        }

        @Override
        public <S> CompletableFuture<Suggestions> listSuggestions(CommandContext<S> context, SuggestionsBuilder builder) {
            return suggest(builder);
        }

        @Override
        public List<String> getExamples() {
            return List.of("cliff", "ultra_deep_sea", "cliff[rings=3,category=legendary]",
                    "ultra_jungle[pokemon=buzzwole]", "ultra_crater[ride=true]");
        }
    }
}
