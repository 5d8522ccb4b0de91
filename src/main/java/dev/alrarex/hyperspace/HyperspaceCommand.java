/*
 * Registers an operator-only /hyperspace command tree on the NeoForge event bus, with subcommands
 * that place, clear and locate spatial distortions, set the boss-beaten flag and show, set or
 * clear the per-player pity counter held in attached player data. When Wormholes.TEST_COMMANDS is
 * on, extra test subcommands are attached to the same root before it is registered. Each executor
 * parses its greedy option string word by word, reports any problem through fail, which sends a
 * failure message and returns 0, and otherwise returns a positive result. Two suggestion providers
 * complete the key=value options, one for distortions and one for test portals.
 */
package dev.alrarex.hyperspace;

import com.cobblemon.mod.common.api.pokemon.PokemonSpecies;
import com.cobblemon.mod.common.api.types.ElementalType;
import com.cobblemon.mod.common.pokemon.Species;
import com.mojang.brigadier.arguments.BoolArgumentType;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.suggestion.Suggestions;
import com.mojang.brigadier.suggestion.SuggestionsBuilder;

import dev.alrarex.wormholes.GameplayConfig;
import dev.alrarex.wormholes.Wormholes;
import dev.alrarex.wormholes.boss.BossDefs;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.CompletableFuture;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.ComponentUtils;
import net.minecraft.network.chat.HoverEvent;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.RegisterCommandsEvent;

// The /hyperspace admin command: distortions, boss progress and pity, plus optional test commands.
public class HyperspaceCommand {
    /**
     * Berry names for the donuts test command: each becomes the item id cobblemon:<name>_berry,
     * and one donut is given per name, so 18 names give 18 donuts.
     */
    private static final String[] BERRIES = {"occa", "passho", "wacan", "rindo", "yache", "chople",
            "kebia", "shuca", "coba", "payapa", "tanga", "charti", "kasib", "haban", "colbur",
            "babiri", "chilan", "roseli"};

    /**
     * Each call adds another listener, and the tree is built fresh inside the listener every time
     * RegisterCommandsEvent fires, so this must run before commands are registered.
     */
    public static void register() {
        NeoForge.EVENT_BUS.addListener((RegisterCommandsEvent event) -> {
            // The permission check sits on the root literal, so every subcommand below it, test
            // commands included, needs permission level 2. The bare forms pass an empty option
            // string or CLEAR_RADIUS, so they share one code path with the argument forms.
            LiteralArgumentBuilder<CommandSourceStack> root = Commands
                    .literal("hyperspace")
                    .requires(source -> source.hasPermission(2))
                    .then(Commands.literal("createDistortion")
                            .executes(c -> createDistortion(c.getSource(), ""))
                            .then(Commands.argument("options", StringArgumentType.greedyString())
                                    .suggests(HyperspaceCommand::suggestDistortion)
                                    .executes(c -> createDistortion(c.getSource(), StringArgumentType.getString(c, "options")))))
                    .then(Commands.literal("clearDistortions")
                            .executes(c -> clearDistortions(c.getSource(), CLEAR_RADIUS))
                            .then(Commands.argument("radius", IntegerArgumentType.integer())
                                    .executes(c -> clearDistortions(c.getSource(), IntegerArgumentType.getInteger(c, "radius")))))
                    .then(Commands.literal("locateDistortion")
                            .executes(c -> locateDistortion(c.getSource())))
                    // Sets whether the boss counts as beaten, for the caller or the given players.
                    .then(Commands.literal("bossCleared")
                            .then(Commands.argument("cleared", BoolArgumentType.bool())
                                    .executes(c -> bossCleared(c.getSource(), BoolArgumentType.getBool(c, "cleared"), null))
                                    .then(Commands.argument("targets", EntityArgument.players())
                                            .executes(c -> bossCleared(c.getSource(),
                                                    BoolArgumentType.getBool(c, "cleared"),
                                                    EntityArgument.getPlayers(c, "targets"))))))
                    // Pity: the splices made without Hoopa appearing. Show, set (up to the configured cap) or clear it.
                    .then(Commands.literal("pity")
                            .executes(c -> showPity(c.getSource()))
                            .then(Commands.literal("set")
                                    .executes(c -> fail(c.getSource(), "A pity amount is required."))
                                    .then(Commands.argument("amount", IntegerArgumentType.integer())
                                            .executes(c -> setPity(c.getSource(), IntegerArgumentType.getInteger(c, "amount")))))
                            .then(Commands.literal("clear")
                                    .executes(c -> clearPity(c.getSource()))));
            // The test branches are added to the same builder in place, so this has to happen
            // before register, which takes the tree as it stands at that moment.
            if (Wormholes.TEST_COMMANDS) testCommands(root); // only when test commands are enabled
            event.getDispatcher().register(root);
        });
    }

    // The test tree: portal, splicer (with hoopa, open and ready), poptest, summon, donuts and arena.
    private static void testCommands(LiteralArgumentBuilder<CommandSourceStack> root) {
        // These executors use getPlayerOrException, so when run from the console they fail with
        // Brigadier's own error rather than a custom message.
        root
            // Opens a Hyperspace portal with the given donut options.
            .then(Commands.literal("portal")
                    .executes(c -> portal(c.getSource(), ""))
                    .then(Commands.argument("options", StringArgumentType.greedyString())
                            .suggests(HyperspaceCommand::suggest)
                            .executes(c -> portal(c.getSource(), StringArgumentType.getString(c, "options")))))
            .then(Commands.literal("splicer")
                    .executes(c -> {
                        // Gives a plain Distortion Splicer item through Tasks.give.
                        Tasks.give(c.getSource().getPlayerOrException(), new ItemStack(ModItems.DISTORTION_SPLICER.get()));
                        return 1;
                    })
                    .then(Commands.literal("hoopa")
                            .executes(c -> {
                                // Gives the stack built by DistortionSplicer.hoopaTest rather than
                                // a plain splicer.
                                Tasks.give(c.getSource().getPlayerOrException(), DistortionSplicer.hoopaTest());
                                return 1;
                            }))
                    .then(Commands.literal("open")
                            .executes(c -> {
                                ServerPlayer player = c.getSource().getPlayerOrException();
                                // Outside the Overworld this returns 0 without sending any
                                // message.
                                if (!player.level().dimension().equals(Level.OVERWORLD)) return 0;
                                Distortions.Distortion mine = Distortions.nearest(player);
                                // The teleport below only happens when a nearest distortion exists
                                // and splice, called with true, reports success; otherwise the
                                // result is 0 and the player stays put.
                                if (mine == null || !Distortions.splice(player, mine, true)) return 0;
                                Vec3 base = mine.base();
                                // Moves the player to the distortion's base within their current
                                // level.
                                player.teleportTo(base.x, base.y, base.z);
                                return 1;
                            }))
                    .then(Commands.literal("ready")
                            .executes(c -> HoopaEvent.ready(c.getSource().getPlayerOrException()) ? 1 : 0)))
            // Pops the nearest floating ball and reports the money and items it gave.
            .then(Commands.literal("poptest")
                    .executes(c -> popTest(c.getSource())))
            // Starts a Hoopa summon from the given properties; dist= sets how far away.
            .then(Commands.literal("summon")
                    .then(Commands.argument("pokemon", StringArgumentType.greedyString())
                            .executes(c -> summon(c.getSource(), StringArgumentType.getString(c, "pokemon")))))
            // One donut made with each of the listed berries.
            .then(Commands.literal("donuts")
                    .executes(c -> {
                        ServerPlayer player = c.getSource().getPlayerOrException();
                        // Builds one resource id per listed berry and gives a single donut made
                        // with that item.
                        for (String name : BERRIES) {
                            ResourceLocation id = ResourceLocation.fromNamespaceAndPath("cobblemon", name + "_berry");
                            Tasks.give(player, DonutItem.withBerry(BuiltInRegistries.ITEM.get(id), 1));
                        }
                        return 1;
                    }))
            // Fixed spots in the arena of the island you're on: default, seat, home.
            .then(Commands.literal("arena")
                    .executes(c -> arena(c.getSource(), 104, 66.5, 180, 33))
                    .then(Commands.literal("seat")
                            .executes(c -> arena(c.getSource(), 67, 22.5, 180, 3)))
                    .then(Commands.literal("home")
                            .executes(c -> arena(c.getSource(), 68, 12.5, 0, 3))));
    }

    // Splits dist= (clamped to 3..20 blocks) off the rest of the properties.
    private static int summon(CommandSourceStack source, String input) throws CommandSyntaxException {
        // Needs a player; from the console getPlayerOrException throws.
        ServerPlayer player = source.getPlayerOrException();
        // Used when no dist= word is given.
        double dist = 6;
        StringBuilder spec = new StringBuilder();
        // Words are split on runs of whitespace; a word starting with dist= is removed from the
        // spec and everything else is rejoined with single spaces, in order.
        for (String token : input.trim().split("\\s+")) {
            if (token.startsWith("dist=")) {
                try {
                    // Clamped into 3..20, for example dist=50 gives 20, dist=1 gives 3 and
                    // dist=7.5 stays 7.5; text that is not a number fails the whole command.
                    dist = Math.max(3, Math.min(20, Double.parseDouble(token.substring(5))));
                } catch (NumberFormatException e) {
                    return fail(source, "Bad dist: " + token);
                }
            } else {
                // Adds a space only between words, so the spec has no leading space.
                spec.append(spec.isEmpty() ? "" : " ").append(token);
            }
        }
        // HoopaSummon.start returns null on success and otherwise a reason, which is passed to the
        // player as the failure message.
        String why = HoopaSummon.start(player, spec.toString(), dist);
        return why == null ? 1 : fail(source, why);
    }

    // Builds the arena on your current island and teleports you into it.
    private static int arena(CommandSourceStack source, double y, double offsetZ,
                                     float yaw, float pitch) throws CommandSyntaxException {
        ServerPlayer player = source.getPlayerOrException();
        // The player's trip is looked up by UUID; with no trip, or an island that Zones.isZone
        // rejects, the command stops before anything is built.
        WorldData.Trip trip = WorldData.get(source.getServer()).trips.get(player.getUUID());
        if (trip == null || !Zones.isZone(trip.island)) return fail(source, "Go to Hyperspace first");
        ServerLevel level = player.serverLevel();
        // The arena is built before the teleport so the player arrives in a finished structure.
        Zones.arena(level, trip.island);
        // The centre is found from the island index offset by Zones.BASE.
        BlockPos c = Zones.centre(trip.island - Zones.BASE);
        // An empty relative-flag set makes all coordinates absolute; X gets +0.5 to stand in the
        // middle of the centre block.
        player.teleportTo(level, c.getX() + 0.5, y, c.getZ() + offsetZ, Set.of(), yaw, pitch);
        return 1;
    }

    // Parses the distortion options word by word (type=, star=, legendary=, megaPokemon=, boss=),
    // checks them and places a distortion in front of the player.
    private static int createDistortion(CommandSourceStack source, String options) {
        // getPlayer gives null for non-player sources, which lets this send its own players-only
        // message instead of throwing.
        ServerPlayer player = source.getPlayer();
        if (player == null) return fail(source, PLAYERS_ONLY);
        String type = null, star = null, legendary = null, megaPokemon = null, bossId = null;
        for (String token : options.trim().split("\\s+")) {
            if (token.isEmpty()) continue;
            int eq = token.indexOf('=');
            // Option names and values are both lowercased, which is why megaPokemon= matches the
            // megapokemon case and Fire matches fire. A word with no '=' gets an empty value, so a
            // bare star reaches number as "" and fails the rank check.
            String name = (eq < 0 ? token : token.substring(0, eq)).toLowerCase(Locale.ROOT);
            String value = eq < 0 ? "" : token.substring(eq + 1).toLowerCase(Locale.ROOT);
            switch (name) {
                // Repeated type options are joined with commas, so type=fire type=water becomes
                // "fire,water"; every other option keeps only its last value.
                case "type", "types" -> type = type == null ? value : type + "," + value;
                case "star", "stars" -> star = value;
                case "legendary" -> legendary = value;
                case "megapokemon" -> megaPokemon = value;
                case "boss" -> bossId = value;
                default -> {
                    return fail(source, "That option does not exist. Use type=, star=, legendary=, megaPokemon= or boss=.");
                }
            }
        }
        // A boss distortion takes no other options.
        if (bossId != null && (type != null || star != null || legendary != null || megaPokemon != null)) {
            return fail(source, "Distortions with a boss specified cannot use any other arguments.");
        }
        // Maximum one specific Pokemon or type combo per distortion.
        if ((type != null ? 1 : 0) + (legendary != null ? 1 : 0) + (megaPokemon != null ? 1 : 0) > 1) {
            return fail(source, "Distortions can only use one of type/s, legendary or megaPokemon.");
        }
        // Distortions are only placed in the Overworld.
        if (!player.level().dimension().equals(Level.OVERWORLD)) return fail(source, "Distortions can only be created in the Overworld.");
        // A rank of 0 means no star= was given and is passed on as is.
        int rank = 0;
        if (star != null) {
            rank = number(star);
            // number returns -1 for non-numeric text, so star=abc fails here just like star=9.
            if (rank < 1 || rank > 5) return fail(source, "Star rank must be a number from 1 to 5.");
        }
        List<String> types = new ArrayList<>();
        if (type != null) {
            // Commas and slashes both separate types, and runs of them count as one, so
            // "fire/water,,fire" gives [fire, water] after duplicates are dropped in first-seen
            // order.
            for (String t : type.split("[,/]+")) {
                if (!DonutBoosts.TYPES.contains(t)) {
                    return fail(source, "The type/s provided do not exist or aren't spelt correctly.");
                }
                if (!types.contains(t)) types.add(t);
            }
            // Catches a value made only of separators, such as type=, which splits into no words.
            if (types.isEmpty()) return fail(source, "The type/s provided do not exist or aren't spelt correctly.");
            // Counted after duplicates are removed, so fire,fire,water,water is two types and
            // passes.
            if (types.size() > 3) return fail(source, "Distortions can only have up to 3 types.");
        }
        if (legendary != null) {
            // random keeps the list empty, since type= cannot be combined with legendary.
            if (!legendary.equals("random")) {
                Species named = species(legendary);
                if (named == null) return fail(source, "The Pokemon provided does not exist or isn't spelt correctly.");
                if (!Spawns.legendary(named)) return fail(source, "Distortions with a Pokemon specified can only use Legendary Pokemon.");
                // A named legendary sets the distortion's types from its species, keeping only
                // names the donut boosts know.
                types = typesOf(named.getTypes());
            }
        }
        if (megaPokemon != null) {
            if (!megaPokemon.equals("random")) {
                List<Spawns.MegaForm> megas = Spawns.megaForms(megaPokemon);
                if (megas.isEmpty()) {
                    // Name the right problem; a species the engine doesn't know is a typo.
                    return fail(source, species(megaPokemon.split("_")[0]) == null
                            ? "The Pokemon provided does not exist or isn't spelt correctly."
                            : "The Pokemon provided does not have a Mega Evolution.");
                }
                // With several Mega forms, the types of the first form returned are used.
                types = typesOf(megas.getFirst().form().getTypes());
            }
        }
        // boss= only leads to a distortion when it names HOOPA_BOSS.
        if (bossId != null && !bossId.equals(HOOPA_BOSS)) {
            // Any other known boss can't be reached through a distortion; an unknown one is a typo.
            return fail(source, BossDefs.find(bossId) != null
                    ? "That boss cannot be reached through a distortion."
                    : "The boss provided does not exist or isn't spelt correctly.");
        }
        // place gets the boss option only as a flag; a null result is read as no room in front of
        // the player.
        Distortions.Distortion made = Distortions.place(player, rank, types, legendary, megaPokemon, bossId != null);
        if (made == null) return fail(source, "Requires 3x3 area in front of player to place.");
        source.sendSuccess(() -> Component.literal("Created a spatial distortion: "
                + Distortions.describe(made, null, player.level().getGameTime())), true);
        return 1;
    }

    private static Species species(String name) {
        try {
            // Any RuntimeException from the lookup is turned into null, so callers only have to
            // check for null.
            return PokemonSpecies.getByName(name);
        } catch (RuntimeException e) {
            return null; // an unknown name counts as no species
        }
    }

    // A species' type names, keeping only those the donut boosts know.
    private static List<String> typesOf(Iterable<ElementalType> elementals) {
        // Keeps the species' own type order; the result can be empty if none of its types are
        // known to the donut boosts.
        List<String> found = new ArrayList<>();
        for (ElementalType e : elementals) {
            String n = e.getName().toLowerCase(Locale.ROOT);
            if (DonutBoosts.TYPES.contains(n)) found.add(n);
        }
        return found;
    }

    // Removes the distortions within the radius around the source's position.
    private static int clearDistortions(CommandSourceStack source, int radius) {
        // Will not clear negative radius.
        if (radius < 0) return fail(source, "Cannot clear distortions in a negative radius.");
        // Outside the Overworld nothing is cleared and the count is 0, so the player sees the same
        // no-distortions message.
        int removed = source.getLevel().dimension().equals(Level.OVERWORLD)
                ? Distortions.clear(source.getLevel(), source.getPosition(), radius) : 0;
        // A radius of 0 is allowed but only removes what Distortions.clear finds at that exact
        // spot.
        if (removed == 0) return fail(source, "There are no distortions nearby.");
        source.sendSuccess(() -> Component.literal("Cleared " + removed + (removed == 1 ? " distortion." : " distortions.")), true);
        // The number removed becomes the command result.
        return removed;
    }

    // Reports the nearest distortion with clickable coordinates, like /locate.
    private static int locateDistortion(CommandSourceStack source) {
        ServerPlayer player = source.getPlayer();
        if (player == null) return fail(source, PLAYERS_ONLY);
        Distortions.Distortion nearest = player.level().dimension().equals(Level.OVERWORLD)
                ? Distortions.nearest(player) : null;
        // LOCATE_RANGE is the cut-off, but the message text states 500 itself, so changing the
        // constant leaves the message as it is.
        if (nearest == null || nearest.distance(player) > LOCATE_RANGE) {
            return fail(source, "There are no distortions within 500 blocks of you.");
        }
        int x = nearest.x, y = nearest.y, z = nearest.z;
        // Green bracketed coordinates that, when clicked, put a /tp @s command into the chat box
        // without running it; the hover text reuses vanilla's coordinates tooltip key.
        Component coords = ComponentUtils.wrapInSquareBrackets(Component.literal(x + ", " + y + ", " + z))
                .withStyle(style -> style.withColor(ChatFormatting.GREEN)
                        .withClickEvent(new ClickEvent(ClickEvent.Action.SUGGEST_COMMAND, "/tp @s " + x + " " + y + " " + z))
                        .withHoverEvent(new HoverEvent(HoverEvent.Action.SHOW_TEXT,
                                Component.translatable("chat.coordinates.tooltip"))));
        long blocks = Math.round(nearest.distance(player));
        source.sendSuccess(() -> Component.literal("The nearest distortion is at ").append(coords)
                .append(" (" + blocks + " blocks away)"), false);
        // The rounded distance is the command result, so a distortion 123.6 blocks away returns
        // 124.
        return (int) blocks;
    }

    /**
     * Top-level options offered by the portal suggestions; each is hidden once it appears in the
     * typed text.
     */
    private static final String[] OPTIONS = {"star=", "cal=", "type=", "legendary=", "mega=", "shiny=", "alpha="};
    // These are the options for distortions, not portals.
    private static final String[] DISTORTION_OPTIONS = {"type=", "star=", "legendary=", "megaPokemon=", "boss="};
    // The only boss a distortion can lead to.
    private static final String HOOPA_BOSS = "hoopa_unbound";
    /**
     * Failure message shared by every subcommand that needs a player source.
     */
    private static final String PLAYERS_ONLY = "This command can only be run by a player.";
    // Distortions are removed this far when not given a specific radius.
    private static final int CLEAR_RADIUS = 128;
    /**
     * Largest distance, in blocks, that locateDistortion will report.
     */
    private static final int LOCATE_RANGE = 500;

    private static int showPity(CommandSourceStack source) {
        ServerPlayer player = source.getPlayer();
        if (player == null) return fail(source, PLAYERS_ONLY);
        // A player with no stored value counts as 0, and the pity value is also the command
        // result.
        int pity = player.getExistingData(Wormholes.SPLICES_WITHOUT_HOOPA).orElse(0);
        source.sendSuccess(() -> Component.literal("Your pity is " + pity + "."), false);
        return pity;
    }

    // Sets the caller's pity, from 0 up to the configured cap.
    private static int setPity(CommandSourceStack source, int amount) {
        ServerPlayer player = source.getPlayer();
        if (player == null) return fail(source, PLAYERS_ONLY);
        // Cannot set a negative amount.
        if (amount < 0) return fail(source, "Cannot set pity to a negative number.");
        // The cap is read from GameplayConfig on every call, so config changes apply at once; with
        // a cap of 10, amount 10 is set and 11 fails.
        int cap = GameplayConfig.get().hoopaPity;
        if (amount > cap) return fail(source, "Cannot set pity above " + cap + ".");
        player.setData(Wormholes.SPLICES_WITHOUT_HOOPA, amount);
        source.sendSuccess(() -> Component.literal("Set your pity to " + amount + "."), false);
        return amount;
    }

    // Sets the boss-beaten flag for the targets, or for the caller when none are given.
    private static int bossCleared(CommandSourceStack source, boolean cleared,
                                   Collection<ServerPlayer> targets) {
        ServerPlayer self = source.getPlayer();
        // Fails only when no targets were given and the source is not a player; with explicit
        // targets, the console can use it.
        if (targets == null && self == null) return fail(source, PLAYERS_ONLY);
        Collection<ServerPlayer> players = targets != null ? targets : List.of(self);
        // The same flag is written to every target, whether true or false.
        for (ServerPlayer player : players) player.setData(Wormholes.HOOPA_BEATEN, cleared);
        // One target is named by scoreboard name; more are summarised, for example 3 players.
        String who = players.size() == 1 ? players.iterator().next().getScoreboardName()
                : players.size() + " players";
        source.sendSuccess(() -> Component.literal(
                "Set boss cleared to " + cleared + " for " + who + "."), true);
        // The number of players changed is the command result.
        return players.size();
    }

    private static int clearPity(CommandSourceStack source) {
        ServerPlayer player = source.getPlayer();
        if (player == null) return fail(source, PLAYERS_ONLY);
        // Treats missing data as 0 and refuses to clear, so a success always means a non-zero
        // value was reset.
        if (player.getExistingData(Wormholes.SPLICES_WITHOUT_HOOPA).orElse(0) == 0) {
            return fail(source, "You have no pity to clear.");
        }
        player.setData(Wormholes.SPLICES_WITHOUT_HOOPA, 0);
        source.sendSuccess(() -> Component.literal("Cleared your pity."), false);
        return 1;
    }

    /**
     * Only the word after the last space is completed: createOffset moves the builder to that
     * word's start so suggestions replace just that word. For remaining text "star=3
     * type=fire,wa", start is 7, the word is "type=fire,wa" and rest is "star=3 ".
     */
    private static CompletableFuture<Suggestions> suggestDistortion(
            CommandContext<CommandSourceStack> context, SuggestionsBuilder builder) {
        String input = builder.getRemaining();
        int start = input.lastIndexOf(' ') + 1;
        String token = input.substring(start);
        String rest = input.substring(0, start);
        SuggestionsBuilder tokenBuilder = builder.createOffset(builder.getStart() + start);
        // Prefixes here are matched with the case shown, unlike the parser, which lowercases
        // option names.
        if (token.startsWith("type=") || token.startsWith("types=")) {
            // Splits the word at the last comma, or at '=' when there is none, so "type=fire,wa"
            // gives partial "type=fire," and completes "wa"; "types=gr" cuts at index 5 and
            // completes "gr".
            int comma = Math.max(token.lastIndexOf(','), token.indexOf('='));
            String partial = token.substring(0, comma + 1);
            offer(tokenBuilder, partial, token.substring(comma + 1).toLowerCase(Locale.ROOT), DonutBoosts.TYPES);
        } else if (token.startsWith("legendary=")) {
            // random is offered first, then the path of each species in the legend pool.
            List<String> names = new ArrayList<>(List.of("random"));
            for (Species species : Spawns.legendPool()) names.add(species.getResourceIdentifier().getPath());
            offer(tokenBuilder, "legendary=", token.substring(10).toLowerCase(Locale.ROOT), names);
        } else if (token.startsWith("megaPokemon=")) {
            // A linked set keeps random first and drops names that megaNames would repeat.
            Set<String> names = new LinkedHashSet<>(List.of("random"));
            names.addAll(megaNames());
            offer(tokenBuilder, "megaPokemon=", token.substring(12).toLowerCase(Locale.ROOT), names);
        } else if (token.startsWith("boss=")) {
            // HOOPA_BOSS is the only boss suggested, matching the only one createDistortion
            // accepts.
            offer(tokenBuilder, "boss=", token.substring(5).toLowerCase(Locale.ROOT), List.of(HOOPA_BOSS));
        } else if (token.startsWith("star=")) {
            // Offers ranks 1 to 5, the range createDistortion accepts, without filtering by what
            // was typed.
            for (int i = 1; i <= 5; i++) tokenBuilder.suggest("star=" + i);
        } else if (!rest.contains("boss=")) {
            // star= once, boss= only as the first option, and type, legendary or megaPokemon
            // only while none of them has been given.
            boolean decides = rest.contains("type") || rest.contains("legendary=") || rest.contains("megaPokemon=");
            for (String option : DISTORTION_OPTIONS) {
                boolean offered = option.equals("star=") ? !rest.contains("star=")
                        : option.equals("boss=") ? rest.isEmpty() : !decides;
                // Option names are suggested only when they start with the typed word, compared
                // case-sensitively.
                if (offered && option.startsWith(token)) tokenBuilder.suggest(option);
            }
        }
        // When none of the branches adds anything, this yields no suggestions.
        return tokenBuilder.buildFuture();
    }

    // /hyperspace poptest: the closest non-golden ball within 256 blocks, popped...
    private static int popTest(CommandSourceStack source) throws CommandSyntaxException {
        ServerPlayer player = source.getPlayerOrException();
        ServerLevel level = player.serverLevel();
        // Golden balls are skipped, and the nearest remaining ball within 256 blocks of the
        // player's box is chosen by squared distance.
        FloatingBall ball = level.getEntitiesOfClass(FloatingBall.class,
                        player.getBoundingBox().inflate(256), b -> !b.golden()).stream()
                .min(Comparator.comparingDouble(b -> b.distanceToSqr(player))).orElse(null);
        if (ball == null) return fail(source, "no Floating Poke Ball nearby");
        // ...and the new item entities dropped around it counted.
        AABB near = ball.getBoundingBox().inflate(4);
        // Snapshot of item entities within 4 blocks of the ball, so only drops that appear after
        // popping are counted.
        Set<ItemEntity> before = new HashSet<>(level.getEntitiesOfClass(ItemEntity.class, near));
        FloatingBalls.popping(player);
        // Money is read from the ball before pop is called, while the ball still exists.
        long money = ball.money(player);
        ball.pop(level);
        // Adds the stack sizes of new item entities, so a stack of 3 counts as 3 items; drops
        // landing outside the 4-block box are not counted.
        int items = level.getEntitiesOfClass(ItemEntity.class, near).stream()
                .filter(e -> !before.contains(e)).mapToInt(e -> e.getItem().getCount()).sum();
        String message = "[poptest] stars=" + HoopaStars.of(player) + " money=" + money + " items=" + items;
        // The same line goes to the debug log and to the command source.
        Wormholes.LOGGER.debug(message);
        source.sendSuccess(() -> Component.literal(message), false);
        return 1;
    }

    private static int portal(CommandSourceStack source, String input) throws CommandSyntaxException {
        ServerPlayer player = source.getPlayerOrException();
        // Defaults: star 0, calories -1 meaning not given, and shiny and alpha multipliers of 1.
        int star = 0, calories = -1, shiny = 1, alpha = 1;
        String type = null, legendary = null, mega = null;
        for (String token : input.trim().split("\\s+")) {
            if (token.isEmpty()) continue;
            int eq = token.indexOf('=');
            // Unlike createDistortion, keys are case-sensitive here, so Star=3 is rejected as an
            // unknown option.
            String key = eq < 0 ? token : token.substring(0, eq);
            String value = eq < 0 ? "" : token.substring(eq + 1);
            switch (key) {
                case "star", "stars" -> {
                    // number gives -1 for bad text, so star=x fails the 0 to 5 check.
                    star = number(value);
                    if (star < 0 || star > 5) return fail(source, "star must be 0 to 5");
                }
                case "cal", "calories" -> {
                    calories = number(value);
                    if (calories < 1) return fail(source, "cal must be a whole number of seconds, 1 or more");
                }
                case "shiny" -> {
                    shiny = number(value);
                    if (shiny < 1) return fail(source, "shiny must be a whole number, 1 or more (it multiplies the shiny chance)");
                }
                case "alpha" -> {
                    alpha = number(value);
                    if (alpha < 1) return fail(source, "alpha must be a whole number, 1 or more (it multiplies the alpha chance)");
                }
                case "legendary" -> {
                    String pick = value.toLowerCase(Locale.ROOT);
                    // legendary=no clears any earlier legendary choice and moves on to the next
                    // word.
                    if (pick.equals("no")) { legendary = null; continue; }
                    if (pick.equals("yes") || pick.equals("random")) {
                        legendary = "random";
                    } else if (species(pick) != null) {
                        legendary = pick;
                    } else {
                        return fail(source, "Unknown Pokemon: " + value + " (use a Pokemon name or random)");
                    }
                }
                case "mega" -> {
                    String pick = value.toLowerCase(Locale.ROOT);
                    if (pick.equals("no")) { mega = null; continue; }
                    if (pick.equals("yes") || pick.equals("random")) {
                        mega = "random";
                    } else if (!Spawns.megaForms(pick).isEmpty()) {
                        mega = pick;
                    } else {
                        return fail(source, "No Mega for: " + value + " (use e.g. charizard, charizard_x or random)");
                    }
                }
                case "type" -> {
                    // The type value is matched with its case as typed, and only one type is kept:
                    // a later type= replaces an earlier one.
                    if (!DonutBoosts.TYPES.contains(value)) return fail(source, "Unknown type: " + value);
                    type = value;
                }
                default -> {
                    return fail(source, "Unknown option: " + key
                            + " (use star=, cal=, type=, legendary=, mega=, shiny=, alpha=)");
                }
            }
        }
        // Without cal=, 90 seconds plus 10% per star.
        if (calories < 1) calories = Math.round(90.0F * (1.0F + 0.1F * star));
        // The checks run in this order, so each message names the first condition that fails.
        if (player.level().dimension().equals(Hyperspace.HYPERSPACE)) {
            return fail(source, "You cant go to Hyperspace Hyperspace, that isn't a thing!");
        }
        if (!Trips.ready(source.getServer())) return fail(source, "Hyperspace isn't ready yet, try again soon!");
        // The portal needs solid ground and enough room.
        if (!Portals.grounded(player)) return fail(source, "The portal needs solid ground to open on!");
        if (!Portals.fits(player)) return fail(source, "The portal needs more space to open!");
        // DonutBoosts.commandDonut builds the donut from the parsed options, and a false result
        // from Portals.open is reported as Hyperspace being full.
        if (!Portals.open(player, DonutBoosts.commandDonut(star, calories, type, legendary, mega, shiny, alpha))) {
            return fail(source, "Hyperspace is full right now, try again soon!");
        }
        return 1;
    }

    private static int number(String token) {
        try {
            // -1 is the sentinel for text that is not an int; callers reject negative values, so a
            // typed negative fails the same way as bad text.
            return Integer.parseInt(token);
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    private static int fail(CommandSourceStack source, String message) {
        // Sends the message and returns 0 as the command result, so executors can return the call
        // directly.
        source.sendFailure(Component.literal(message));
        return 0;
    }

    private static CompletableFuture<Suggestions> suggest(CommandContext<CommandSourceStack> context, SuggestionsBuilder builder) {
        // Same word-splitting as suggestDistortion: only the word after the last space is
        // completed in place.
        String input = builder.getRemaining();
        int start = input.lastIndexOf(' ') + 1;
        String token = input.substring(start);
        SuggestionsBuilder tokenBuilder = builder.createOffset(builder.getStart() + start);
        if (token.startsWith("type=")) {
            // The typed type fragment is not lowercased here, unlike the legendary and mega
            // fragments.
            offer(tokenBuilder, "type=", token.substring(5), DonutBoosts.TYPES);
        } else if (token.startsWith("legendary=")) {
            // no is offered too, since the portal parser uses it to clear the choice.
            List<String> names = new ArrayList<>(List.of("random", "no"));
            for (Species species : Spawns.legendPool()) names.add(species.getResourceIdentifier().getPath());
            offer(tokenBuilder, "legendary=", token.substring(10).toLowerCase(Locale.ROOT), names);
        } else if (token.startsWith("mega=")) {
            Set<String> names = new LinkedHashSet<>(List.of("random", "no"));
            names.addAll(megaNames());
            offer(tokenBuilder, "mega=", token.substring(5).toLowerCase(Locale.ROOT), names);
        } else if (token.startsWith("star=")) {
            // Portal stars start at 0, one lower than distortion stars.
            for (int i = 0; i <= 5; i++) tokenBuilder.suggest("star=" + i);
        } else {
            // Options matching the current word that haven't been typed yet.
            for (String option : OPTIONS) {
                // input.contains checks the whole remaining text, so star= is no longer suggested
                // once it appears anywhere in it.
                if (option.startsWith(token) && !input.contains(option)) tokenBuilder.suggest(option);
            }
        }
        return tokenBuilder.buildFuture();
    }

    // Names offered for mega: each species with a Mega form and each form's own name.
    private static Set<String> megaNames() {
        // A linked set keeps first-seen order and lists a species only once even when it has
        // several Mega forms.
        Set<String> names = new LinkedHashSet<>();
        for (Spawns.MegaForm mega : Spawns.megaForms()) {
            names.add(mega.species().getResourceIdentifier().getPath());
            names.add(mega.name());
        }
        return names;
    }

    private static void offer(SuggestionsBuilder builder, String prefix, String partial, Iterable<String> names) {
        // An empty partial matches every name, so typing just the prefix lists all choices.
        for (String name : names) if (name.startsWith(partial)) builder.suggest(prefix + name);
    }
}
