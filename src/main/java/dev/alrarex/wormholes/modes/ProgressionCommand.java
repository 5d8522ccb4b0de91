/*
 * Registers an operator-only Brigadier command tree for viewing and editing players' H&W mode and
 * Progression progress. node() builds the root. A bare call shows the sender's own progress, the
 * mode branch handles mode choice, and the targets branch resolves a player selector before
 * handing off to show, mark, necrozma, hoopa or reset. Each handler loops over the resolved
 * players, reads state through HwModes or Progression, writes it back through their set, save or
 * reset calls, and reports to the sender. Handlers return the number of players handled, or 0 when
 * an Ultra Beast name is rejected.
 */
package dev.alrarex.wormholes.modes;

import com.mojang.brigadier.arguments.BoolArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.builder.RequiredArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.suggestion.Suggestions;
import com.mojang.brigadier.suggestion.SuggestionsBuilder;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.CompletableFuture;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.commands.arguments.selector.EntitySelector;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;

/** The {@code progression} operator tree: show a player's progress, flip one Ultra Beast or all, set Necrozma or Hoopa, or reset. */
final class ProgressionCommand {
    /** Word that means "every Ultra Beast at once". */
    private static final String ALL = "all";

    private ProgressionCommand() {
    }

    /** Builds the {@code progression} literal with its mode subtree and progress controls. */
    static LiteralArgumentBuilder<CommandSourceStack> node() {
        // The argument name "targets" must match every EntityArgument.getPlayers call in the
        // lambdas below. Running with only a selector shows progress, and each literal after it
        // changes progress for the selected players.
        RequiredArgumentBuilder<CommandSourceStack, EntitySelector> targets = Commands.argument("targets", EntityArgument.players())
                .executes(ctx -> show(ctx.getSource(), EntityArgument.getPlayers(ctx, "targets")))
                .then(Commands.literal("beat").then(Commands.argument("ultraBeast", StringArgumentType.word())
                        .suggests(ProgressionCommand::suggestBeasts).executes(ctx -> mark(ctx, true))))
                .then(Commands.literal("unbeat").then(Commands.argument("ultraBeast", StringArgumentType.word())
                        .suggests(ProgressionCommand::suggestBeasts).executes(ctx -> mark(ctx, false))))
                .then(Commands.literal("necrozma").then(Commands.argument("beaten", BoolArgumentType.bool())
                        .executes(ctx -> necrozma(ctx.getSource(), EntityArgument.getPlayers(ctx, "targets"), BoolArgumentType.getBool(ctx, "beaten")))))
                .then(Commands.literal("hoopa").then(Commands.argument("beaten", BoolArgumentType.bool())
                        .executes(ctx -> hoopa(ctx.getSource(), EntityArgument.getPlayers(ctx, "targets"), BoolArgumentType.getBool(ctx, "beaten")))))
                .then(Commands.literal("reset").executes(ctx -> reset(ctx.getSource(), EntityArgument.getPlayers(ctx, "targets"))));
        // Permission level 2 limits the tree to operators. The bare form uses
        // getPlayerOrException, so it fails with a command error when the sender isn't a player,
        // such as the server console.
        return Commands.literal("progression").requires(source -> source.hasPermission(2))
                .executes(ctx -> show(ctx.getSource(), List.of(ctx.getSource().getPlayerOrException())))
                .then(modeNode())
                .then(targets);
    }

    /** Builds the {@code mode} subtree: show, set or reset the mode of players. */
    private static LiteralArgumentBuilder<CommandSourceStack> modeNode() {
        // A null target list tells showMode to fall back to the sender.
        LiteralArgumentBuilder<CommandSourceStack> mode = Commands.literal("mode").executes(ctx -> showMode(ctx.getSource(), null));
        RequiredArgumentBuilder<CommandSourceStack, EntitySelector> targets = Commands.argument("targets", EntityArgument.players())
                .executes(ctx -> showMode(ctx.getSource(), EntityArgument.getPlayers(ctx, "targets")));
        // Adds one literal per HwMode constant, named by its id(). Each lambda captures its own
        // loop constant, so every literal sets exactly that mode.
        for (HwMode each : HwMode.values()) {
            targets.then(Commands.literal(each.id()).executes(ctx -> setMode(ctx.getSource(), EntityArgument.getPlayers(ctx, "targets"), each)));
        }
        // Added after the mode literals, so reset sits beside them under the same selector.
        targets.then(Commands.literal("reset").executes(ctx -> resetMode(ctx.getSource(), EntityArgument.getPlayers(ctx, "targets"))));
        return mode.then(targets);
    }

    /** Names a mode for player-facing text. */
    private static String modeName(HwMode mode) {
        // Every mode other than STANDARD is shown as Progression.
        return mode == HwMode.STANDARD ? "Standard" : "Progression";
    }

    /** Reports the mode of the named players, or the sender when none are named. */
    private static int showMode(CommandSourceStack source, Collection<ServerPlayer> targets) throws CommandSyntaxException {
        // Only the bare mode form passes null here.
        if (targets == null) {
            targets = List.of(source.getPlayerOrException());
        }
        for (ServerPlayer player : targets) {
            // A null result means the player never picked a mode, and the message reports them as
            // playing Standard.
            HwMode mode = HwModes.chosen(player);
            String line = mode == null
                ? player.getGameProfile().getName() + " hasn't picked an H&W mode yet, so they play " + modeName(HwMode.STANDARD) + "."
                : player.getGameProfile().getName() + " plays " + modeName(mode) + ".";
            // Passing false keeps this read-only report to the sender alone, unlike the broadcasts
            // in the handlers that change state.
            source.sendSuccess(() -> Component.literal(line), false);
        }
        return targets.size();
    }

    /** Puts the players in a mode and tells each of them. */
    private static int setMode(CommandSourceStack source, Collection<ServerPlayer> targets,
                               HwMode mode) {
        for (ServerPlayer player : targets) {
            // Stores the mode first, then tells the player in gray text which mode they now have.
            HwModes.set(player, mode);
            player.sendSystemMessage(HwModes.chosenMessage(mode).withStyle(ChatFormatting.GRAY));
        }
        String who = targets.size() == 1 ? targets.iterator().next().getGameProfile().getName() : targets.size() + " players";
        // Verb agreement follows the count. For example, three players give "3 players now play
        // Progression.", while one gives the player's name with "plays".
        source.sendSuccess(() -> Component.literal(who + " now " + (targets.size() == 1 ? "plays " : "play ") + modeName(mode) + "."), true);
        return targets.size();
    }

    /** Clears the players' mode; the feedback depends on whether the mode screen is shown. */
    private static int resetMode(CommandSourceStack source, Collection<ServerPlayer> targets) {
        for (ServerPlayer player : targets) {
            HwModes.reset(player);
        }
        String who = targets.size() == 1 ? targets.iterator().next().getGameProfile().getName() : targets.size() + " players";
        // The wording depends on whether the mode screen is on. When it is, cleared players will
        // be asked again. When it is off, they fall back to Standard.
        String line = HwModes.modeScreenShown()
            ? who + (targets.size() == 1 ? " is" : " are") + " asked to pick an H&W mode again."
            : who + (targets.size() == 1 ? " has" : " have") + " no H&W mode now."
                + " The mode screen is off, so they play Standard.";
        source.sendSuccess(() -> Component.literal(line), true);
        return targets.size();
    }

    /** Offers each required Ultra Beast plus {@code all}. */
    private static CompletableFuture<Suggestions> suggestBeasts(CommandContext<CommandSourceStack> ctx, SuggestionsBuilder builder) {
        // Copying gives a list that can take the extra all entry without changing the list
        // required() returned.
        List<String> names = new ArrayList<>(Progression.required());
        names.add(ALL);
        // The suggestion helper only offers entries that match what the sender has typed so far.
        return SharedSuggestionProvider.suggest(names, builder);
    }

    /** Reports each player's Progression progress to the sender. */
    private static int show(CommandSourceStack source, Collection<ServerPlayer> targets) {
        for (ServerPlayer player : targets) {
            Progression.Progress progress = Progression.progress(player);
            List<String> required = Progression.required();
            // Splits the required list into beaten and left, keeping its order. Only required
            // beasts are counted, so with three required and one beaten the line reads "1 of 3".
            List<String> beaten = required.stream().filter(progress::beat).toList();
            List<String> left = required.stream().filter(beast -> !progress.beat(beast)).toList();
            // When the player isn't in Progression, the line shows their chosen mode id, or
            // "hasn't picked" when chosen() is null.
            String mode = HwModes.playsProgression(player)
                ? "plays " + modeName(HwMode.PROGRESSION)
                : "doesn't play " + modeName(HwMode.PROGRESSION) + " (" + (HwModes.chosen(player) == null ? "hasn't picked" : HwModes.of(player).id())
                    + "), so none of this applies yet";
            // A beaten Necrozma takes precedence. Otherwise, beating every required beast (left is
            // empty) means always the Ultra Megalopolis, and anything less means Ultra Beast
            // worlds only.
            String white = progress.necrozma() ? "the game's odds, no pity"
                : left.isEmpty() ? "always the Ultra Megalopolis" : "Ultra Beast worlds only, beaten ones less often";
            // Builds one multi-line message per player. The beaten list in parentheses is left out
            // when nothing is beaten.
            String line = player.getGameProfile().getName() + " " + mode + "."
                + "\n  Ultra Beasts beaten: " + beaten.size() + " of " + required.size()
                    + (beaten.isEmpty() ? "" : " (" + String.join(", ", beaten) + ")")
                + "\n  Still to beat: " + (left.isEmpty() ? "none" : String.join(", ", left))
                + "\n  Post-game Ultra Beasts (after Necrozma): " + String.join(", ", Progression.postGame())
                + "\n  Necrozma: " + (progress.necrozma() ? "beaten (legendaries and Ultra Beasts can be caught)" : "not beaten")
                + "\n  White wormholes: " + white
                + "\n  Hoopa: " + (progress.hoopa() ? "beaten (Hyperspace legendaries come and can be caught)" : "not beaten (no Hyperspace legendaries)")
                + "\n  Latest ride counts for them: " + Progression.tripCounts(player);
            source.sendSuccess(() -> Component.literal(line), false);
        }
        return targets.size();
    }

    /** Marks one Ultra Beast, or {@code all}, as beaten or not, on every named player. */
    private static int mark(CommandContext<CommandSourceStack> ctx, boolean beaten) throws CommandSyntaxException {
        CommandSourceStack source = ctx.getSource();
        Collection<ServerPlayer> targets = EntityArgument.getPlayers(ctx, "targets");
        String name = StringArgumentType.getString(ctx, "ultraBeast");
        List<String> beasts;
        // The word all is matched without regard to case and selects the whole required list.
        if (name.equalsIgnoreCase(ALL)) {
            beasts = Progression.required();
        } else {
            // The typed name goes through beastId before the membership check, so it is compared
            // in that form.
            String beast = Progression.beastId(name);
            if (!Progression.required().contains(beast)) {
                source.sendFailure(Component.literal("Unknown Ultra Beast: " + name
                    + ". It must be one of " + String.join(", ", Progression.required()) + "."));
                // Returns 0 before any player is changed, so a bad name leaves all progress
                // untouched.
                return 0;
            }
            beasts = List.of(beast);
        }
        for (ServerPlayer player : targets) {
            Progression.Progress progress = Progression.progress(player);
            for (String beast : beasts) {
                // with and without return a Progress that is reassigned here, so every beast is
                // applied before a single save per player.
                progress = beaten ? progress.with(beast) : progress.without(beast);
            }
            Progression.save(player, progress);
        }
        // A single-beast list prints that beast's id. With all, a required list of exactly one
        // beast also prints its id.
        String what = beasts.size() == 1 ? beasts.getFirst() : "every Ultra Beast";
        source.sendSuccess(() -> Component.literal("Marked " + what + " as " + (beaten ? "beaten" : "not beaten")
            + " for " + who(targets) + "."), true);
        return targets.size();
    }

    /** Marks Necrozma as beaten or not on every named player. */
    private static int necrozma(CommandSourceStack source, Collection<ServerPlayer> targets, boolean beaten) {
        for (ServerPlayer player : targets) {
            // Only the Necrozma flag changes, and the rest of the loaded progress is saved back as
            // it was.
            Progression.save(player, Progression.progress(player).withNecrozma(beaten));
        }
        source.sendSuccess(() -> Component.literal("Marked Necrozma as " + (beaten ? "beaten" : "not beaten")
            + " in Progression for " + who(targets) + "."), true);
        return targets.size();
    }

    /** Marks Hoopa as beaten or not on every named player. */
    private static int hoopa(CommandSourceStack source, Collection<ServerPlayer> targets, boolean beaten) {
        for (ServerPlayer player : targets) {
            // Only the Hoopa flag changes, and the rest of the loaded progress is saved back as it
            // was.
            Progression.save(player, Progression.progress(player).withHoopa(beaten));
        }
        source.sendSuccess(() -> Component.literal("Marked Hoopa as " + (beaten ? "beaten" : "not beaten")
            + " in Progression for " + who(targets) + "."), true);
        return targets.size();
    }

    /** Resets the Progression progress of every named player. */
    private static int reset(CommandSourceStack source, Collection<ServerPlayer> targets) {
        for (ServerPlayer player : targets) {
            // Only Progression.reset is called, so the player's chosen mode stays as it was.
            Progression.reset(player);
        }
        source.sendSuccess(() -> Component.literal("Reset the Progression progress of " + who(targets) + "."), true);
        return targets.size();
    }

    /** Names a group of players for sender feedback in singular or plural form. */
    private static String who(Collection<ServerPlayer> targets) {
        // One player gives their profile name, and any other count gives the number, for example
        // "0 players" or "4 players".
        return targets.size() == 1 ? targets.iterator().next().getGameProfile().getName() : targets.size() + " players";
    }
}
