/*
 * Builds the operator-only /boss command tree and runs its handlers against the boss registry in
 * Bosses and the definitions in BossDefs. The spawn, despawn and setHP subcommands are always
 * registered, and the test subcommands are added only when Wormholes.TEST_COMMANDS is set. Both
 * spawn paths settle the definition, the property string, the HP-per-trainer multiplier and the
 * scale, then call place. A definition value of zero or less falls back to BossConfig. Handlers
 * return 0 after a failure message and a positive count on success.
 */
package dev.alrarex.wormholes.boss;

import com.cobblemon.mod.common.Cobblemon;
import com.cobblemon.mod.common.api.moves.MoveTemplate;
import com.cobblemon.mod.common.api.moves.Moves;
import com.cobblemon.mod.common.battles.SuccessfulBattleStart;
import com.cobblemon.mod.common.entity.pokemon.PokemonEntity;
import com.cobblemon.mod.common.pokemon.Pokemon;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.BoolArgumentType;
import com.mojang.brigadier.arguments.DoubleArgumentType;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.suggestion.Suggestions;
import com.mojang.brigadier.suggestion.SuggestionsBuilder;

import dev.alrarex.wormholes.Wormholes;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CompletableFuture;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/** Boss management commands. */
public final class BossCommand {

    private BossCommand() {}

    /**
     * Each literal that needs an argument also gets its own executes that calls fail, so typing it
     * bare shows a specific message instead of Brigadier's generic incomplete-command error.
     */
    public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        // The permission check on the root guards every child, including the test subcommands
        // attached further down.
        LiteralArgumentBuilder<CommandSourceStack> root = Commands.literal("boss")
                .requires(source -> source.hasPermission(2))
                .then(Commands.literal("spawn")
                        .executes(ctx -> fail(ctx, "A boss name is required."))
                        .then(Commands.argument("bossName", StringArgumentType.greedyString())
                                .suggests(BossCommand::suggestBosses)
                                .executes(BossCommand::spawnBoss)))
                .then(Commands.literal("despawn")
                        .executes(ctx -> fail(ctx, "A boss is required."))
                        .then(Commands.argument("bossUUID", EntityArgument.entities())
                                .executes(BossCommand::despawn)))
                .then(Commands.literal("setHP")
                        .executes(ctx -> fail(ctx, "A boss is required."))
                        .then(Commands.argument("selector", EntityArgument.entities())
                                .executes(ctx -> fail(ctx, "A percentage is required."))
                                .then(Commands.argument("percentage", DoubleArgumentType.doubleArg())
                                        .executes(BossCommand::setHp))));

        // The flag is read only when register runs, so its value at that moment decides whether
        // these subcommands exist at all.
        if (Wormholes.TEST_COMMANDS) {
            // Raw properties spawn: properties first, then an optional
            // HP/trainer multiplier and scale.
            root.then(Commands.literal("spawnProperties")
                    .then(Commands.argument("properties", StringArgumentType.greedyString())
                            .executes(BossCommand::spawn)))
                    .then(Commands.literal("list").executes(BossCommand::list))
                    .then(Commands.literal("remove").executes(ctx -> remove(ctx, false))
                            .then(Commands.literal("all").executes(ctx -> remove(ctx, true))))
                    .then(Commands.literal("join")
                            .executes(ctx -> join(ctx, List.of(ctx.getSource().getPlayerOrException())))
                            .then(Commands.argument("players", EntityArgument.players())
                                    .executes(ctx -> join(ctx, EntityArgument.getPlayers(ctx, "players")))))
                    .then(Commands.literal("reload").executes(BossCommand::reload))
                    .then(Commands.literal("defs").executes(BossCommand::defs))
                    .then(Commands.literal("hp")
                            .then(Commands.argument("percent", DoubleArgumentType.doubleArg(0, 100))
                                    .executes(BossCommand::hp)))
                    .then(Commands.literal("autoplay")
                            .then(Commands.argument("on", BoolArgumentType.bool())
                                    .executes(ctx -> autoplay(ctx, null))
                                    .then(Commands.argument("except", EntityArgument.player())
                                            .executes(ctx -> autoplay(ctx, EntityArgument.getPlayer(ctx, "except"))))))
                    .then(Commands.literal("ohkotest")
                            .then(Commands.argument("on", BoolArgumentType.bool())
                                    .executes(BossCommand::ohkoTest)))
                    .then(Commands.literal("moves")
                            .then(Commands.argument("slot", IntegerArgumentType.integer(1, 6))
                                    .then(Commands.argument("moves", StringArgumentType.greedyString())
                                            .executes(BossCommand::moves))));
        }

        // Registration comes last because the dispatcher builds its node tree from the builder
        // here, and branches added after this call would not be included.
        dispatcher.register(root);
    }

    /**
     * Returns 0 so that callers can write return fail(...) and hand Brigadier a failed result in
     * one step.
     */
    private static int fail(CommandContext<CommandSourceStack> ctx, String message) {
        ctx.getSource().sendFailure(Component.literal(message));
        return 0;
    }

    /**
     * Ids in the hyperspace_wormholes namespace are offered by path alone, so
     * hyperspace_wormholes:abc is suggested as abc, while ids from any other namespace keep their
     * full namespace:path form.
     */
    private static CompletableFuture<Suggestions> suggestBosses(
            CommandContext<CommandSourceStack> ctx, SuggestionsBuilder builder) {
        return SharedSuggestionProvider.suggest(
                BossDefs.ids().stream().map(id -> id.getNamespace().equals("hyperspace_wormholes")
                        ? id.getPath() : id.toString()), builder);
    }

    /** Spawns a named boss with its HP, scale and properties plus a randomly picked variant. */
    private static int spawnBoss(CommandContext<CommandSourceStack> ctx) {
        // Unlike getPlayerOrException, getPlayer yields null for non-player sources such as the
        // console, and a player is needed here for the spawn position and the random source.
        ServerPlayer player = ctx.getSource().getPlayer();
        if (player == null) {
            return fail(ctx, "This command can only be run by a player.");
        }
        // The greedy argument is trimmed and lower-cased first, so typing " Abc " looks up abc.
        String name = StringArgumentType.getString(ctx, "bossName").trim()
                .toLowerCase(Locale.ROOT);
        BossDef def = BossDefs.find(name);
        if (def == null) {
            return fail(ctx, "Could not find a boss that fit that title.");
        }
        // A definition with hpPerTrainer of 0 or less uses the config value, which defaults to 5.
        double hp = def.hpPerTrainer > 0 ? def.hpPerTrainer : BossConfig.get().hpPerTrainer;
        // Variants are copied into a list so that one can be picked by index with the player's
        // random source; with no variants the variant part is empty.
        List<BossDef.Variant> variants = new ArrayList<>(def.variants.values());
        String variant = variants.isEmpty() ? ""
                : variants.get(player.getRandom().nextInt(variants.size())).properties();
        // Trimming removes the spaces that empty parts leave at the ends: species x with empty
        // properties and an empty variant joins to "x  " and is trimmed to "x".
        String properties = String.join(" ", def.spawnSpecies, def.properties, variant).trim();
        return place(ctx, player, def, properties, hp,
                def.scale > 0 ? def.scale : BossConfig.get().scale);
    }

    /**
     * Resolves a selector that must match exactly one entity. For zero or several matches it sends
     * the failure itself and returns null, so callers only return 0.
     */
    @Nullable
    private static Entity selected(CommandContext<CommandSourceStack> ctx, String name) throws CommandSyntaxException {
        Collection<? extends Entity> entities = EntityArgument.getOptionalEntities(ctx, name);
        if (entities.size() == 1) {
            return entities.iterator().next();
        }
        fail(ctx, entities.isEmpty() ? "Could not find that entity." : "Only one entity can be selected at a time.");
        return null;
    }

    /**
     * The range is checked before the selector is resolved, so an out-of-range value fails even if
     * the selector is bad; 50 becomes a fraction of 0.5.
     */
    private static int setHp(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
        double percentage = DoubleArgumentType.getDouble(ctx, "percentage");
        if (percentage < 0) {
            return fail(ctx, "Cannot set HP to a negative percentage.");
        }
        if (percentage > 100) {
            return fail(ctx, "Cannot set HP above 100 percent.");
        }
        Entity entity = selected(ctx, "selector");
        if (entity == null) {
            return 0;
        }
        Boss boss = Bosses.of(entity);
        if (boss == null) {
            return fail(ctx, "That entity is not a boss.");
        }
        boss.setHpFraction(percentage / 100.0);
        ctx.getSource().sendSuccess(() -> Component.literal("Set the boss's HP to " + percentage + "%."), true);
        return 1;
    }

    /**
     * Removal goes through the boss's own entity reference, which is discarded once the selected
     * entity is confirmed to be a boss.
     */
    private static int despawn(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
        Entity entity = selected(ctx, "bossUUID");
        if (entity == null) {
            return 0;
        }
        Boss boss = Bosses.of(entity);
        if (boss == null) {
            return fail(ctx, "That entity is not a boss.");
        }
        boss.entity.discard();
        ctx.getSource().sendSuccess(() -> Component.literal("Despawned the boss."), true);
        return 1;
    }

    /**
     * Handles raw input such as "abc 3 2", where up to two trailing numbers are taken as the HP
     * multiplier and then the scale.
     */
    private static int spawn(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
        ServerPlayer player = ctx.getSource().getPlayerOrException();
        List<String> words = new ArrayList<>(Arrays.asList(
                StringArgumentType.getString(ctx, "properties").trim().split("\\s+")));
        List<Double> numbers = new ArrayList<>();
        // Numbers are popped from the end and inserted at the front, so their typed order is kept:
        // "a b 1 2 3" gives numbers [2, 3] and words [a, b, 1]. The size check always leaves at
        // least one word.
        while (words.size() > 1 && numbers.size() < 2 && isNumber(words.getLast())) {
            numbers.addFirst(Double.parseDouble(words.removeLast()));
        }
        // A single remaining word is first tried as a definition id. If it matches, properties
        // stays null and the definition supplies everything; otherwise all words become raw
        // properties on an empty definition with the id custom.
        BossDef def = words.size() == 1 ? BossDefs.find(words.getFirst()) : null;
        String properties = def != null ? null : String.join(" ", words);
        if (def == null) {
            def = BossDef.empty(Wormholes.id("custom"));
        }
        // One trailing number sets only the HP multiplier, and the scale then comes from the
        // definition or the config; two numbers set both.
        double hp = !numbers.isEmpty() ? numbers.getFirst()
                : def.hpPerTrainer > 0 ? def.hpPerTrainer : BossConfig.get().hpPerTrainer;
        float scale = numbers.size() >= 2 ? numbers.get(1).floatValue()
                : def.scale > 0 ? def.scale : BossConfig.get().scale;
        // A zero or negative multiplier or scale ends in the failure message instead of a spawn.
        return !(hp <= 0) && !(scale <= 0) ? place(ctx, player, def, properties, hp, scale)
                : fail(ctx, "The HP multiplier and scale must be above 0.");
    }

    /**
     * The boss is placed 4 blocks ahead along the player's horizontal facing, because pitch is
     * passed as 0. Its yaw is turned 180 degrees so it faces the player.
     */
    private static int place(CommandContext<CommandSourceStack> ctx, ServerPlayer player, BossDef def,
                             @Nullable String properties, double hpPerTrainer, float scale) {
        Vec3 look = Vec3.directionFromRotation(0f, player.getYRot());
        Vec3 at = player.position().add(look.scale(4));
        float yaw = player.getYRot() + 180f;
        PokemonEntity entity = Bosses.spawn(player.serverLevel(), def, properties, at, yaw,
                hpPerTrainer, scale, null);
        if (entity == null) {
            return fail(ctx, "That boss could not be spawned.");
        }
        Boss boss = Bosses.of(entity);
        // If the spawned entity is not found as a boss, the message still reports the spawn, just
        // without a description.
        ctx.getSource().sendSuccess(() -> Component.literal("Spawned boss " + (boss != null ? boss.describe() : "")), true);
        return 1;
    }

    /**
     * Accepts anything Double.parseDouble takes, such as -2 or 1e3, so negative values reach the
     * positivity check in spawn instead of staying part of the properties.
     */
    private static boolean isNumber(String word) {
        try {
            Double.parseDouble(word);
            return true;
        } catch (NumberFormatException e) {
            return false;
        }
    }

    /**
     * The result is the number of bosses listed, or 0 when there are none.
     */
    private static int list(CommandContext<CommandSourceStack> ctx) {
        List<Boss> bosses = Bosses.all();
        if (bosses.isEmpty()) {
            ctx.getSource().sendSuccess(() -> Component.literal("No bosses."), false);
            return 0;
        }
        for (Boss boss : bosses) {
            ctx.getSource().sendSuccess(() -> Component.literal("Boss " + boss.describe()), false);
        }
        return bosses.size();
    }

    /**
     * Without all, only the single boss nearest the command source within 64 blocks is removed. If
     * none is in range, nearest is null, nothing matches and the count is 0.
     */
    private static int remove(CommandContext<CommandSourceStack> ctx, boolean all) {
        int removed = 0;
        Boss nearest = all ? null : nearest(ctx.getSource().getPosition(), 64);
        for (Boss boss : Bosses.all()) {
            if (all || boss == nearest) {
                boss.entity.discard();
                removed++;
            }
        }
        // An effectively final copy is needed for the lambda. A count of 1 reads "boss." and any
        // other count reads "bosses.".
        int count = removed;
        ctx.getSource().sendSuccess(() -> Component.literal("Removed " + count + " boss"
                + (count == 1 ? "." : "es.")), true);
        return removed;
    }

    /**
     * Each player is matched to the boss nearest them within 128 blocks. A player with no boss, or
     * whose nearest boss is in another level, gets a failure line while the rest carry on.
     */
    private static int join(CommandContext<CommandSourceStack> ctx, Collection<ServerPlayer> players) {
        int joined = 0;
        for (ServerPlayer player : players) {
            Boss boss = nearest(player.position(), 128);
            // The level check is needed because nearest compares positions alone and could pick a
            // boss in a different dimension at similar coordinates.
            if (boss == null || boss.entity.level() != player.level()) {
                ctx.getSource().sendFailure(Component.literal("No boss near " + player.getName().getString() + "."));
                continue;
            }
            // Only a SuccessfulBattleStart result counts as joined; any other result is passed
            // over without a message.
            if (boss.join(player, null) instanceof SuccessfulBattleStart) {
                joined++;
            }
        }
        int count = joined;
        ctx.getSource().sendSuccess(() -> Component.literal(count + " joined a boss fight."), false);
        return joined;
    }

    /**
     * The count of definitions loaded by BossDefs.reload is both reported and returned as the
     * command result.
     */
    private static int reload(CommandContext<CommandSourceStack> ctx) {
        int count = BossDefs.reload(ctx.getSource().getServer());
        ctx.getSource().sendSuccess(() -> Component.literal("Loaded " + count + " boss definitions."), true);
        return count;
    }

    private static int defs(CommandContext<CommandSourceStack> ctx) {
        List<String> ids = BossDefs.ids().stream().map(Object::toString).toList();
        ctx.getSource().sendSuccess(() -> Component.literal(ids.isEmpty() ? "No boss definitions."
                : "Boss definitions: " + String.join(", ", ids)), false);
        return ids.size();
    }

    /**
     * The argument type already limits percent to 0 through 100, so no range check is needed here,
     * unlike setHp.
     */
    private static int hp(CommandContext<CommandSourceStack> ctx) {
        Boss boss = nearest(ctx.getSource().getPosition(), 128);
        if (boss == null) {
            ctx.getSource().sendFailure(Component.literal("No boss near."));
            return 0;
        }
        boss.setHpFraction(DoubleArgumentType.getDouble(ctx, "percent") / 100.0);
        ctx.getSource().sendSuccess(() -> Component.literal("Boss " + boss.describe()), true);
        return 1;
    }

    /**
     * Both static fields are always overwritten, so running autoplay without a player clears any
     * exception set earlier.
     */
    private static int autoplay(CommandContext<CommandSourceStack> ctx, @Nullable ServerPlayer except) {
        Boss.autoplay = BoolArgumentType.getBool(ctx, "on");
        Boss.autoplayExcept = except == null ? null : except.getUUID();
        ctx.getSource().sendSuccess(() -> Component.literal("Boss autoplay " + (Boss.autoplay ? "on" : "off")
                + (except != null ? " except for " + except.getName().getString() : "") + "."), true);
        return 1;
    }

    /** Load 1 to 4 test moves onto a party Pokemon, e.g. `/boss moves 1 spore,thunderwave`. */
    private static int moves(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
        ServerPlayer player = ctx.getSource().getPlayerOrException();
        int slot = IntegerArgumentType.getInteger(ctx, "slot");
        // Slots 1 to 6 map to party indices 0 to 5, and an empty slot yields null.
        Pokemon pokemon = Cobblemon.INSTANCE.getStorage().getParty(player).get(slot - 1);
        if (pokemon == null) {
            return fail(ctx, "No Pokemon in slot " + slot + ".");
        }
        List<MoveTemplate> templates = new ArrayList<>();
        // Names may be separated by spaces, commas or both, and any unknown name aborts before the
        // move set is touched.
        for (String name : StringArgumentType.getString(ctx, "moves").split("[ ,]+")) {
            var template = Moves.INSTANCE
                    .getByName(name.toLowerCase(Locale.ROOT));
            if (template == null) {
                return fail(ctx, "Unknown move " + name + ".");
            }
            templates.add(template);
        }
        if (templates.isEmpty() || templates.size() > 4) {
            return fail(ctx, "Give 1 to 4 moves.");
        }
        // The set is cleared before the new moves are written to indices 0 upward, so no earlier
        // move stays in an unused slot.
        pokemon.getMoveSet().clear();
        for (int i = 0; i < templates.size(); i++) {
            pokemon.getMoveSet().setMove(i, templates.get(i).create());
        }
        Wormholes.LOGGER.debug("[boss] test moves for {}: {}", pokemon.getSpecies().getName(),
                pokemon.getMoveSet().getMoves().stream().map(m -> m.getName()).toList());
        ctx.getSource().sendSuccess(() -> Component.literal("Set the moves of "
                + pokemon.getSpecies().getName() + "."), true);
        return 1;
    }

    private static int ohkoTest(CommandContext<CommandSourceStack> ctx) {
        boolean on = BoolArgumentType.getBool(ctx, "on");
        // The string returned by ShowdownPool is shown to the user and logged as is.
        String live = ShowdownPool.ohkoTest(on);
        Wormholes.LOGGER.debug("[boss] ohko test {}: {}", on ? "on" : "off", live);
        ctx.getSource().sendSuccess(() -> Component.literal("One-hit KO test "
                + (on ? "on (still banned, but always hit)" : "off") + ": " + live), true);
        return 1;
    }

    /**
     * Compares squared distances against the squared range, which avoids square roots; a range of
     * 64 gives a limit of 4096. Because of <=, a later boss at an equal distance replaces an
     * earlier one, and the level is not checked.
     */
    @Nullable
    private static Boss nearest(Vec3 from, double range) {
        Boss best = null;
        double bestDistance = range * range;
        for (Boss boss : Bosses.all()) {
            double d = boss.entity.position().distanceToSqr(from);
            if (d <= bestDistance) {
                best = boss;
                bestDistance = d;
            }
        }
        return best;
    }
}
