/** Stand-in for Minecraft's MinecraftServer: holds the levels, players, commands, game rules, registries and data packs of one world. */
package net.minecraft.server;

import java.nio.file.Path;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.Registry;
import net.minecraft.core.RegistryAccess;
import net.minecraft.resources.RegistryDataLoader;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.packs.PackType;
import net.minecraft.server.packs.PathPackResources;
import net.minecraft.server.packs.resources.MultiPackResourceManager;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.server.players.PlayerList;
import net.minecraft.tags.TagLoader;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplateManager;
import net.minecraft.world.level.storage.LevelResource;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

public class MinecraftServer {
    private final Map<ResourceKey<Level>, ServerLevel> levels = new LinkedHashMap<>();
    private final Deque<Runnable> tasks = new ArrayDeque<>();
    private final Path worldPath;
    private final RegistryAccess.Frozen registryAccess = new RegistryAccess.ImmutableRegistryAccess();
    private final MultiPackResourceManager resourceManager = new MultiPackResourceManager(PackType.SERVER_DATA, PathPackResources.classpathPacks());
    private final ReloadableServerRegistries.Holder reloadableRegistries = new ReloadableServerRegistries.Holder(registryAccess);
    private final GameRules gameRules = new GameRules();
    private final Commands commands = new Commands();
    private final PlayerList playerList = new PlayerList(this);
    private final ServerAdvancementManager advancements = new ServerAdvancementManager();
    private StructureTemplateManager structureManager;
    private int tickCount;

    /** A server whose world files live under {@code worldPath}; data packs are read from the classpath. */
    public MinecraftServer(Path worldPath) {
        this.worldPath = worldPath;
        for (Registry<?> registry : BuiltInRegistries.REGISTRY) TagLoader.loadTags(registry, resourceManager);
        advancements.onResourceManagerReload(resourceManager);
        ReloadableServerRegistries.load(registryAccess, resourceManager);
        RegistryDataLoader.load(resourceManager, registryAccess);
    }

    public void addLevel(ServerLevel level) { levels.put(level.dimension(), level); }
    public ServerLevel getLevel(ResourceKey<Level> key) { return levels.get(key); }
    public ServerLevel overworld() { return levels.get(Level.OVERWORLD); }
    public Iterable<ServerLevel> getAllLevels() { return levels.values(); }
    public PlayerList getPlayerList() { return playerList; }
    public Commands getCommands() { return commands; }
    public GameRules getGameRules() { return gameRules; }
    public int getTickCount() { return tickCount; }
    /**
     * Fixed at false, as for an integrated server, whereas Minecraft's MinecraftServer leaves this
     * to its dedicated and integrated subclasses.
     */
    public boolean isDedicatedServer() { return false; }
    public RegistryAccess.Frozen registryAccess() { return registryAccess; }
    public ResourceManager getResourceManager() { return resourceManager; }
    public ReloadableServerRegistries.Holder reloadableRegistries() { return reloadableRegistries; }
    public ServerAdvancementManager getAdvancements() { return advancements; }
    public Path getWorldPath(LevelResource resource) { return worldPath.resolve(resource.getId()).normalize(); }

    public StructureTemplateManager getStructureManager() {
        if (structureManager == null) structureManager = new StructureTemplateManager(resourceManager);
        return structureManager;
    }

    public CommandSourceStack createCommandSourceStack() { return new CommandSourceStack(this); }

    /** Runs the task at the start of the next tick. */
    public void execute(Runnable task) { tasks.add(task); }

    /** One server tick: queued tasks, ServerTickEvent.Pre, every level's tick, ServerTickEvent.Post. */
    public void tickServer(BooleanSupplier hasTime) {
        tickCount++;
        // Drains every queued task inside the tick, including tasks added while draining, whereas
        // Minecraft runs queued tasks from its event loop between ticks.
        for (Runnable task; (task = tasks.poll()) != null; ) task.run();
        NeoForge.EVENT_BUS.post(new ServerTickEvent.Pre(hasTime, this));
        // Only levels tick here, whereas Minecraft's tick also runs functions, the connection, the
        // player list and autosaves.
        for (ServerLevel level : levels.values().toArray(new ServerLevel[0])) level.tick(hasTime);
        NeoForge.EVENT_BUS.post(new ServerTickEvent.Post(hasTime, this));
    }
}
