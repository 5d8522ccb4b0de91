/** Stand-in for Minecraft's EntitySelector: a parsed player name, UUID or @-selector that finds its entities. */
package net.minecraft.commands.arguments.selector;

import com.mojang.brigadier.LiteralMessage;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.SimpleCommandExceptionType;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.UUID;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;

public class EntitySelector {
    /** What the selector names: one of the @-selectors, a player name, or an entity UUID. */
    public enum Kind { SELF, ALL_PLAYERS, NEAREST_PLAYER, RANDOM_PLAYER, ALL_ENTITIES, NAME, UUID }

    private static final SimpleCommandExceptionType NO_ENTITIES = new SimpleCommandExceptionType(new LiteralMessage("No entity was found"));
    private static final SimpleCommandExceptionType NO_PLAYERS = new SimpleCommandExceptionType(new LiteralMessage("No player was found"));
    private static final SimpleCommandExceptionType TOO_MANY_ENTITIES = new SimpleCommandExceptionType(new LiteralMessage("Only one entity is allowed, but the provided selector allows more than one"));
    private static final SimpleCommandExceptionType TOO_MANY_PLAYERS = new SimpleCommandExceptionType(new LiteralMessage("Only one player is allowed, but the provided selector allows more than one"));

    private final Kind kind;
    private final String name;
    private final UUID uuid;

    public EntitySelector(Kind kind, String name, UUID uuid) {
        this.kind = kind;
        this.name = name;
        this.uuid = uuid;
    }

    public Kind kind() { return kind; }
    public int getMaxResults() { return kind == Kind.ALL_PLAYERS || kind == Kind.ALL_ENTITIES ? Integer.MAX_VALUE : 1; }
    public boolean includesEntities() { return kind == Kind.ALL_ENTITIES || kind == Kind.UUID || kind == Kind.SELF; }

    /**
     * Unlike Minecraft, no permission check runs here, so a source lacking selector permission
     * still resolves @-selectors instead of getting an error.
     */
    public List<? extends Entity> findEntities(CommandSourceStack source) {
        List<Entity> found = new ArrayList<>();
        switch (kind) {
            case SELF -> { if (source.getEntity() != null) found.add(source.getEntity()); }
            case ALL_ENTITIES -> {
                for (ServerLevel level : source.getServer().getAllLevels()) for (Entity e : level.getAllEntities()) if (e.isAlive()) found.add(e);
            }
            case UUID -> {
                for (ServerLevel level : source.getServer().getAllLevels()) {
                    Entity e = level.getEntity(uuid);
                    if (e != null) { found.add(e); break; }
                }
            }
            default -> found.addAll(findPlayers(source));
        }
        return found;
    }

    public List<ServerPlayer> findPlayers(CommandSourceStack source) {
        List<ServerPlayer> players = new ArrayList<>(source.getServer().getPlayerList().getPlayers());
        return switch (kind) {
            case SELF -> source.getEntity() instanceof ServerPlayer p ? List.of(p) : List.of();
            case NAME -> players.stream().filter(p -> p.getGameProfile().getName().equalsIgnoreCase(name)).limit(1).toList();
            case UUID -> players.stream().filter(p -> p.getUUID().equals(uuid)).toList();
            case ALL_PLAYERS, ALL_ENTITIES -> players;
            case NEAREST_PLAYER -> players.stream().filter(p -> p.level() == source.getLevel())
                    .min(Comparator.comparingDouble(p -> p.distanceToSqr(source.getPosition()))).stream().toList();
            case RANDOM_PLAYER -> players.isEmpty() ? List.of() : List.of(players.get(source.getLevel().getRandom().nextInt(players.size())));
        };
    }

    public Entity findSingleEntity(CommandSourceStack source) throws CommandSyntaxException {
        List<? extends Entity> found = findEntities(source);
        if (found.isEmpty()) throw NO_ENTITIES.create();
        if (found.size() > 1) throw TOO_MANY_ENTITIES.create();
        return found.get(0);
    }

    public ServerPlayer findSinglePlayer(CommandSourceStack source) throws CommandSyntaxException {
        List<ServerPlayer> found = findPlayers(source);
        if (found.size() != 1) throw (found.isEmpty() ? NO_PLAYERS : TOO_MANY_PLAYERS).create();
        return found.get(0);
    }

    @Override public String toString() { return kind == Kind.NAME ? name : kind == Kind.UUID ? uuid.toString() : kind.name(); }
}
