/*
 * Builds the Brigadier tree for wormhole administration and player help, and runs each branch
 * through a private handler that acts on the calling player. Handlers report through the command
 * source and return 1, a count or a stored value as the command result; failures send a translated
 * message and return 0. create spawns a ring entity ahead of the player and clears that player's
 * run cooldown. The pity branches read and write the player's WHITE_WITHOUT_NECROZMA attachment,
 * while bossCleared writes NECROZMA_BEATEN on one or more players. The test branches call the
 * spawn generators many times and summarise species, level range and shinies.
 */
package dev.alrarex.wormholes;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.BoolArgumentType;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import dev.alrarex.wormholes.ride.UltraWarpRide;
import dev.alrarex.wormholes.ride.WormholeDestinations;
import dev.alrarex.wormholes.ride.WormholeOrder;
import dev.alrarex.wormholes.ride.WormholePokemon;
import dev.alrarex.wormholes.ride.WormholeSounds;
import dev.alrarex.wormholes.ride.WormholeType;

import java.util.Collection;
import java.util.List;
import java.util.TreeMap;
import java.util.regex.Pattern;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/**
 * Operator commands under {@code /wormhole}, plus {@code /wormholetest} when test
 * commands are enabled.
 */
public final class WormholeCommand {

    /**
     * Each operator branch carries its own level-2 requires check, so the bare /wormhole literal
     * has none and unstuck stays open to players without that level.
     */
    public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        var root = Commands.literal("wormhole")
                .then(Commands.literal("create")
                        .requires(src -> src.hasPermission(2))
                        .executes(ctx -> create(ctx, null))
                        .then(Commands.argument("destination", new WormholeOrder.Argument())
                                .executes(ctx -> create(ctx, ctx.getArgument("destination",
                                        WormholeOrder.class)))))
                .then(Commands.literal("clearCooldown")
                        .requires(src -> src.hasPermission(2))
                        .executes(WormholeCommand::clearCooldown))
                .then(Commands.literal("pity")
                        .requires(src -> src.hasPermission(2))
                        .executes(WormholeCommand::showPity)
                        .then(Commands.literal("set")
                                // A bare `set` reports the missing amount.
                                .executes(ctx -> {
                                    ctx.getSource().sendFailure(
                                            Component.translatable("hyperspace_wormholes.msg.pity_needed"));
                                    return 0;
                                })
                                .then(Commands.argument("amount", IntegerArgumentType.integer())
                                        .executes(ctx -> setPity(ctx, IntegerArgumentType.getInteger(ctx, "amount")))))
                        .then(Commands.literal("clear")
                                .executes(WormholeCommand::clearPity)))
                .then(Commands.literal("bossCleared")
                        .requires(src -> src.hasPermission(2))
                        .then(Commands.argument("cleared", BoolArgumentType.bool())
                                .executes(ctx -> bossCleared(ctx, null))
                                .then(Commands.argument("targets", EntityArgument.players())
                                        .executes(ctx -> bossCleared(ctx,
                                                EntityArgument.getPlayers(ctx, "targets"))))))
                // No permission requirement: any player may use it.
                .then(Commands.literal("unstuck")
                        .executes(WormholeCommand::unstuck));
        // The main tree is registered before the test flag is read, so /wormhole exists whether
        // test commands are on or off.
        dispatcher.register(root);

        // Test commands, registered only when enabled.
        if (!Wormholes.TEST_COMMANDS) {
            return;
        }
        // The requires on the wormholetest literal covers both subcommands below it.
        dispatcher.register(Commands.literal("wormholetest")
                .requires(src -> src.hasPermission(2))
                // Wilds spawns rolled for a level-5000 player at a given rings count.
                .then(Commands.literal("poolroll")
                        .then(Commands.argument("world", StringArgumentType.word())
                                .then(Commands.argument("rings", IntegerArgumentType.integer(0, 3))
                                        .then(Commands.argument("count", IntegerArgumentType.integer(1, 10000))
                                                .executes(WormholeCommand::poolRoll)))))
                // Regular spawns of one type, rolled many times.
                .then(Commands.literal("machineroll")
                        .then(Commands.argument("type", StringArgumentType.word())
                                .then(Commands.argument("count", IntegerArgumentType.integer(1, 10000))
                                        .executes(WormholeCommand::machineRoll))))
        );
    }

    /**
     * Calls regularOfType count times and parses species and level out of each result string. A
     * null result or one the pattern can't match is tallied under "(none)". If no roll matches,
     * minLevel keeps Integer.MAX_VALUE and maxLevel keeps 0, and those two values appear in the
     * report as they are.
     */
    private static int machineRoll(CommandContext<CommandSourceStack> ctx)
            throws CommandSyntaxException {
        var player = ctx.getSource().getPlayerOrException();
        String type = StringArgumentType.getString(ctx, "type");
        int count = IntegerArgumentType.getInteger(ctx, "count");
        // A TreeMap keeps the species sorted by name in the printed report.
        var species = new TreeMap<String, Integer>();
        int minLevel = Integer.MAX_VALUE;
        int maxLevel = 0;
        for (int i = 0; i < count; i++) {
            String produced = WormholePokemon
                    .regularOfType(type, player.getRandom());
            // Group 1 is everything after "species=" up to whitespace, and group 2 the digits
            // after " level="; the greedy .* means the last " level=" wins. For example,
            // "species=pikachu level=12" yields pikachu and 12.
            var m = produced == null ? null : Pattern
                    .compile("species=(\\S+).* level=(\\d+)").matcher(produced);
            if (m != null && m.find()) {
                species.merge(m.group(1), 1, Integer::sum);
                minLevel = Math.min(minLevel, Integer.parseInt(m.group(2)));
                maxLevel = Math.max(maxLevel, Integer.parseInt(m.group(2)));
            } else {
                species.merge("(none)", 1, Integer::sum);
            }
        }
        String report = "[machineroll] " + type + " n=" + count
                + " levels=" + minLevel + "-" + maxLevel + " " + species;
        Wormholes.LOGGER.debug(report);
        ctx.getSource().sendSuccess(() -> Component.literal(report), false);
        return 1;
    }

    /**
     * Resolves the world name first and fails with 0 unless it is a Wilds dimension. It then rolls
     * wilds with that dimension's colour, the chosen rings and 5000 as the player level. Null
     * results count as "(none)", but a non-null result the pattern can't match lands in no tally,
     * so the species counts can add up to less than count.
     */
    private static int poolRoll(CommandContext<CommandSourceStack> ctx)
            throws CommandSyntaxException {
        var player = ctx.getSource().getPlayerOrException();
        String name = StringArgumentType.getString(ctx, "world");
        int rings = IntegerArgumentType.getInteger(ctx, "rings");
        int count = IntegerArgumentType.getInteger(ctx, "count");
        var dimension = WormholeDestinations.named(name);
        if (dimension == null || !WormholeDestinations.isWilds(dimension)) {
            ctx.getSource().sendFailure(Component.literal("Not a Wilds world: " + name));
            return 0;
        }
        var species = new TreeMap<String, Integer>();
        int shinies = 0;
        int minLevel = Integer.MAX_VALUE;
        int maxLevel = 0;
        for (int i = 0; i < count; i++) {
            String produced = WormholePokemon.wilds(player.server,
                    dimension, WormholeDestinations.colourOf(dimension), rings, 5000d,
                    player.getRandom(), player);
            if (produced == null) {
                species.merge("(none)", 1, Integer::sum);
                continue;
            }
            // Needs " shiny=" to follow the level digits directly. A roll counts as shiny only
            // when group 3 is exactly "true".
            var m = Pattern.compile("species=(\\S+).* level=(\\d+) shiny=(\\w+)")
                    .matcher(produced);
            if (m.find()) {
                species.merge(m.group(1), 1, Integer::sum);
                int level = Integer.parseInt(m.group(2));
                minLevel = Math.min(minLevel, level);
                maxLevel = Math.max(maxLevel, level);
                if (m.group(3).equals("true")) {
                    shinies++;
                }
            }
        }
        String report = "[poolroll] " + name + " rings=" + rings + " n=" + count
                + " shiny=" + shinies + " levels=" + minLevel + "-" + maxLevel + " " + species;
        Wormholes.LOGGER.debug(report);
        ctx.getSource().sendSuccess(() -> Component.literal(report), false);
        return 1;
    }

    /**
     * With no order, it spawns a blue ring with zero rings and a null command, and it sends no
     * success message. With an order, the destination must be a level this server has and any
     * named pokemon must be known. Either check failing returns 0 before anything spawns.
     */
    private static int create(CommandContext<CommandSourceStack> ctx,
            @Nullable WormholeOrder order) throws CommandSyntaxException {
        var player = ctx.getSource().getPlayerOrException();
        // getLevel gives null for a dimension key the server has not loaded, which the next check
        // turns into the unknown-destination failure.
        var to = order == null ? null : player.server.getLevel(order.world());
        if (order != null && to == null) {
            ctx.getSource().sendFailure(Component.translatable(
                    "hyperspace_wormholes.msg.unknown_destination", order.destination()));
            return 0;
        }
        if (order != null && order.pokemon() != null
                && !WormholePokemon.known(order.pokemon())) {
            ctx.getSource().sendFailure(Component.translatable(
                    "hyperspace_wormholes.msg.unknown_species", order.pokemon()));
            return 0;
        }
        var level = player.serverLevel();
        // Twelve blocks along the way the player is facing, one block up.
        var direction = player.getLookAngle();
        // Dropping y keeps the ring level with the player. When looking almost straight up or
        // down, the horizontal part's squared length is below 0.0001 (length under 0.01), so it
        // falls back to +Z. Example: look (0.6, 0.8, 0) becomes (1, 0, 0) after normalizing,
        // placing the ring 12 blocks along +X and 1 up.
        direction = new Vec3(direction.x, 0, direction.z);
        if (direction.lengthSqr() < 0.0001) {
            direction = new Vec3(0, 0, 1);
        } else {
            direction = direction.normalize();
        }
        var at = player.position().add(direction.scale(12)).add(0, 1, 0);
        var ring = Wormholes.WORMHOLE.get().create(level);
        ring.setRings(order == null ? 0 : order.rings());
        ring.setWormholeType(order == null ? WormholeType.BLUE
                : WormholeDestinations.colourOf(order.world()));
        // Face the ring towards the player.
        ring.moveTo(at.x, at.y, at.z, player.getYRot() + 180, 0);
        ring.setCommanded(order);
        level.addFreshEntity(ring);
        // The run cooldown is cleared on every successful create, with or without an order.
        UltraWarpRide.clearRunCooldown(player);
        // to is non-null only when an order named a loaded world, so order is non-null inside.
        // order.ride() chooses between the ride and the override message.
        if (to != null) {
            var name = UltraWarpRide.dimensionName(to);
            ctx.getSource().sendSuccess(() -> Component.translatable(
                    order.ride() ? "hyperspace_wormholes.msg.ride_created"
                            : "hyperspace_wormholes.msg.override_created", name), false);
        }
        // The opening sound plays at the ring's spawn point, not at the player.
        WormholeSounds.open(level, at, 0.6f, 1.7f);
        return 1;
    }

    private static int clearCooldown(CommandContext<CommandSourceStack> ctx)
            throws CommandSyntaxException {
        var player = ctx.getSource().getPlayerOrException();
        UltraWarpRide.clearRunCooldown(player);
        ctx.getSource().sendSuccess(
                () -> Component.translatable("hyperspace_wormholes.msg.cooldowns_cleared"), false);
        return 1;
    }

    /**
     * A missing attachment reads as 0. The pity value itself becomes the command result, so a
     * player with no pity gets result 0 even though the message is sent as a success.
     */
    private static int showPity(CommandContext<CommandSourceStack> ctx)
            throws CommandSyntaxException {
        int pity = ctx.getSource().getPlayerOrException()
                .getExistingData(Wormholes.WHITE_WITHOUT_NECROZMA).orElse(0);
        ctx.getSource().sendSuccess(
                () -> Component.translatable("hyperspace_wormholes.msg.pity", pity), false);
        return pity;
    }

    /**
     * The integer argument has no range, so both bounds are checked here and both are inclusive.
     * For example, with a limit of 10, amounts 0 to 10 are stored, while 11 or -1 fail with 0. On
     * success it returns amount, so setting 0 also yields result 0.
     */
    private static int setPity(CommandContext<CommandSourceStack> ctx, int amount)
            throws CommandSyntaxException {
        var player = ctx.getSource().getPlayerOrException();
        if (amount < 0) {
            ctx.getSource().sendFailure(Component.translatable("hyperspace_wormholes.msg.pity_negative"));
            return 0;
        }
        // Capped at the configured pity limit.
        int most = GameplayConfig.get().necrozmaPity;
        if (amount > most) {
            ctx.getSource().sendFailure(Component.translatable(
                    "hyperspace_wormholes.msg.pity_high", most));
            return 0;
        }
        player.setData(Wormholes.WHITE_WITHOUT_NECROZMA, amount);
        ctx.getSource().sendSuccess(
                () -> Component.translatable("hyperspace_wormholes.msg.pity_set", amount), false);
        return amount;
    }

    /** Resets the pity count to zero; fails if it is already zero. */
    private static int clearPity(CommandContext<CommandSourceStack> ctx)
            throws CommandSyntaxException {
        var player = ctx.getSource().getPlayerOrException();
        // A missing attachment counts as 0, so clearing a player who never had pity fails as well.
        int old = player.getExistingData(Wormholes.WHITE_WITHOUT_NECROZMA).orElse(0);
        if (old == 0) {
            ctx.getSource().sendFailure(Component.translatable("hyperspace_wormholes.msg.pity_none"));
            return 0;
        }
        player.setData(Wormholes.WHITE_WITHOUT_NECROZMA, 0);
        ctx.getSource().sendSuccess(
                () -> Component.translatable("hyperspace_wormholes.msg.pity_cleared"), false);
        return 1;
    }

    /** Sets {@link Wormholes#NECROZMA_BEATEN} on the targets, or on the caller when none
     *  are given.
     *  @return the number of players the flag was set on. */
    private static int bossCleared(CommandContext<CommandSourceStack> ctx,
            @Nullable Collection<ServerPlayer> targets) throws CommandSyntaxException {
        // Without targets, only the caller is changed, and a non-player source throws through
        // getPlayerOrException. The success message is sent with broadcast on, so other operators
        // see it too.
        boolean cleared = BoolArgumentType.getBool(ctx, "cleared");
        var players = targets != null ? targets
                : List.of(ctx.getSource().getPlayerOrException());
        for (var player : players) {
            player.setData(Wormholes.NECROZMA_BEATEN, cleared);
        }
        // One player says its name; several say how many.
        String who = players.size() == 1 ? players.iterator().next().getScoreboardName()
                : players.size() + " players";
        ctx.getSource().sendSuccess(() -> Component.translatable(
                "hyperspace_wormholes.msg.boss_cleared", String.valueOf(cleared), who), true);
        // Returns how many players were written, for example 3 for three targets.
        return players.size();
    }

    private static int unstuck(CommandContext<CommandSourceStack> ctx)
            throws CommandSyntaxException {
        var player = ctx.getSource().getPlayerOrException();
        // unstick returning false is reported as not riding, and the command returns 0.
        if (!UltraWarpRide.unstick(player)) {
            ctx.getSource().sendFailure(
                    Component.translatable("hyperspace_wormholes.msg.not_riding"));
            return 0;
        }
        ctx.getSource().sendSuccess(
                () -> Component.translatable("hyperspace_wormholes.msg.unstuck"), false);
        return 1;
    }
}
