/** Stand-in for Minecraft's EntityArgument: parses a player name, an entity UUID or @s/@a/@p/@r/@e. */
package net.minecraft.commands.arguments;

import com.mojang.brigadier.LiteralMessage;
import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.SimpleCommandExceptionType;
import com.mojang.brigadier.suggestion.Suggestions;
import com.mojang.brigadier.suggestion.SuggestionsBuilder;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.commands.arguments.selector.EntitySelector;
import net.minecraft.commands.arguments.selector.EntitySelector.Kind;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;

public class EntityArgument implements ArgumentType<EntitySelector> {
    private static final SimpleCommandExceptionType ERROR_NOT_SINGLE_ENTITY = error("Only one entity is allowed, but the provided selector allows more than one");
    private static final SimpleCommandExceptionType ERROR_NOT_SINGLE_PLAYER = error("Only one player is allowed, but the provided selector allows more than one");
    private static final SimpleCommandExceptionType ERROR_ONLY_PLAYERS_ALLOWED = error("Only players may be affected by this command, but the provided selector includes entities");
    private static final SimpleCommandExceptionType NO_ENTITIES_FOUND = error("No entity was found");
    private static final SimpleCommandExceptionType NO_PLAYERS_FOUND = error("No player was found");
    private static final SimpleCommandExceptionType ERROR_INVALID_NAME_OR_UUID = error("Invalid name or UUID");
    private static final List<String> SELECTORS = List.of("@p", "@a", "@r", "@s", "@e");

    private final boolean single;
    private final boolean playersOnly;

    private EntityArgument(boolean single, boolean playersOnly) {
        this.single = single;
        this.playersOnly = playersOnly;
    }

    private static SimpleCommandExceptionType error(String message) { return new SimpleCommandExceptionType(new LiteralMessage(message)); }

    public static EntityArgument entity() { return new EntityArgument(true, false); }
    public static EntityArgument entities() { return new EntityArgument(false, false); }
    public static EntityArgument player() { return new EntityArgument(true, true); }
    public static EntityArgument players() { return new EntityArgument(false, true); }

    public static Entity getEntity(CommandContext<CommandSourceStack> context, String name) throws CommandSyntaxException {
        return context.getArgument(name, EntitySelector.class).findSingleEntity(context.getSource());
    }

    public static Collection<? extends Entity> getEntities(CommandContext<CommandSourceStack> context, String name) throws CommandSyntaxException {
        Collection<? extends Entity> found = getOptionalEntities(context, name);
        if (found.isEmpty()) throw NO_ENTITIES_FOUND.create();
        return found;
    }

    public static Collection<? extends Entity> getOptionalEntities(CommandContext<CommandSourceStack> context, String name) throws CommandSyntaxException {
        return context.getArgument(name, EntitySelector.class).findEntities(context.getSource());
    }

    public static ServerPlayer getPlayer(CommandContext<CommandSourceStack> context, String name) throws CommandSyntaxException {
        return context.getArgument(name, EntitySelector.class).findSinglePlayer(context.getSource());
    }

    public static Collection<ServerPlayer> getPlayers(CommandContext<CommandSourceStack> context, String name) throws CommandSyntaxException {
        List<ServerPlayer> found = context.getArgument(name, EntitySelector.class).findPlayers(context.getSource());
        if (found.isEmpty()) throw NO_PLAYERS_FOUND.create();
        return found;
    }

    @Override
    public EntitySelector parse(StringReader reader) throws CommandSyntaxException {
        int start = reader.getCursor();
        EntitySelector selector = parseSelector(reader);
        if (selector.getMaxResults() > 1 && single) {
            reader.setCursor(start);
            throw (playersOnly ? ERROR_NOT_SINGLE_PLAYER : ERROR_NOT_SINGLE_ENTITY).createWithContext(reader);
        }
        if (selector.includesEntities() && playersOnly && selector.kind() != Kind.SELF) {
            reader.setCursor(start);
            throw ERROR_ONLY_PLAYERS_ALLOWED.createWithContext(reader);
        }
        return selector;
    }

    private static EntitySelector parseSelector(StringReader reader) throws CommandSyntaxException {
        int start = reader.getCursor();
        if (reader.canRead() && reader.peek() == '@') {
            reader.skip();
            // A lone @ is reported as an unknown type ' '; the game reports a missing selector
            // type.
            char type = reader.canRead() ? reader.read() : ' ';
            Kind kind = switch (type) {
                case 'p' -> Kind.NEAREST_PLAYER;
                case 'a' -> Kind.ALL_PLAYERS;
                case 'r' -> Kind.RANDOM_PLAYER;
                case 's' -> Kind.SELF;
                case 'e' -> Kind.ALL_ENTITIES;
                default -> {
                    reader.setCursor(start);
                    throw error("Unknown selector type '@" + type + "'").createWithContext(reader);
                }
            };
            // Any [ options are rejected as unknown; the game parses options such as type,
            // distance and limit.
            if (reader.canRead() && reader.peek() == '[') {
                reader.skip();
                int at = reader.getCursor();
                String option = reader.readUnquotedString();
                reader.setCursor(at);
                throw error("Unknown option '" + option + "'").createWithContext(reader);
            }
            return new EntitySelector(kind, null, null);
        }
        String text = reader.readString();
        try {
            return new EntitySelector(Kind.UUID, null, UUID.fromString(text));
        } catch (IllegalArgumentException e) {
            if (text.isEmpty() || text.length() > 16) {
                reader.setCursor(start);
                throw ERROR_INVALID_NAME_OR_UUID.createWithContext(reader);
            }
            return new EntitySelector(Kind.NAME, text, null);
        }
    }

    @Override
    public <S> CompletableFuture<Suggestions> listSuggestions(CommandContext<S> context, SuggestionsBuilder builder) {
        // Selectors are offered to every source; the game offers them only to sources allowed to
        // use selectors.
        List<String> candidates = new ArrayList<>(SELECTORS);
        if (context.getSource() instanceof CommandSourceStack source)
            for (ServerPlayer player : source.getServer().getPlayerList().getPlayers()) candidates.add(player.getGameProfile().getName());
        return SharedSuggestionProvider.suggest(candidates, builder);
    }
}
