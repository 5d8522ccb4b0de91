/*
 * Builds a whole singleplayer session on one thread, in the order a loader and the game would:
 * vanilla content and Cobblemon, the mod's constructor and its registration events on modBus, the
 * client's events and resources, then the server with one level per declared dimension, its start
 * events, reload listeners and commands, and last the player joined on both the server and the
 * client side. After that each type call runs a command, ticks, and prints through show what the
 * player received since the last print. Every tick batch begins with MixinHost.check, so a mixin
 * that failed on any class loaded so far ends the run with its error.
 */
package host;

import com.cobblemon.mod.common.Cobblemon;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.authlib.GameProfile;
import dev.alrarex.AlraRex;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.stream.Stream;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.DimensionSpecialEffects;
import net.minecraft.client.color.block.BlockColors;
import net.minecraft.client.color.item.ItemColors;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.network.chat.Component;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.Bootstrap;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.packs.PackType;
import net.minecraft.server.packs.PathPackResources;
import net.minecraft.server.packs.resources.MultiPackResourceManager;
import net.minecraft.server.packs.resources.PreparableReloadListener;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.FixedBiomeSource;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.NoiseBasedChunkGenerator;
import net.minecraft.world.level.dimension.DimensionType;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.BusBuilder;
import net.neoforged.bus.api.Event;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.event.lifecycle.FMLClientSetupEvent;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;
import net.neoforged.neoforge.client.event.ModelEvent;
import net.neoforged.neoforge.client.event.RegisterClientCommandsEvent;
import net.neoforged.neoforge.client.event.RegisterClientReloadListenersEvent;
import net.neoforged.neoforge.client.event.RegisterColorHandlersEvent;
import net.neoforged.neoforge.client.event.RegisterDimensionSpecialEffectsEvent;
import net.neoforged.neoforge.client.event.RegisterKeyMappingsEvent;
import net.neoforged.neoforge.client.event.RegisterShadersEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.AddPackFindersEvent;
import net.neoforged.neoforge.event.AddReloadListenerEvent;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.server.ServerAboutToStartEvent;
import net.neoforged.neoforge.event.server.ServerStartedEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.registries.NeoForgeRegistries;
import net.neoforged.neoforge.registries.RegisterEvent;
import org.objectweb.asm.ClassReader;
import org.objectweb.asm.Type;
import org.objectweb.asm.tree.ClassNode;
import snownee.jade.api.IWailaPlugin;
import snownee.jade.api.WailaPlugin;
import snownee.jade.impl.WailaClientRegistration;

/**
 * The host's part, done as NeoForge and a singleplayer Minecraft would: loads the mod, starts the
 * stand-in server with the mod's dimensions, logs one operator in, then runs each line of standard
 * input as a command that player types, printing what the player is shown. It runs after {@link MixinHost}
 * has started Mixin, which applies the mod's mixins to the game's classes as they load.
 */
public final class Singleplayer {
    /**
     * The mod's own bus, which carries every registration and client setup event posted below;
     * game-wide events go on NeoForge.EVENT_BUS instead.
     */
    public final IEventBus modBus = BusBuilder.builder().build();
    public final ModContainer container = new ModContainer(AlraRex.MOD_ID);
    public final RegisterEvents registered = new RegisterEvents();
    public final MinecraftServer server;
    public final ServerPlayer player;
    public final Minecraft client = Minecraft.getInstance();
    /**
     * Where show prints; main passes standard output.
     */
    private final PrintStream out;
    /**
     * Index of the next entry in player.messages to print; every message before it has been
     * printed.
     */
    private int shown;
    /**
     * The screen last printed, compared by identity to spot a change.
     */
    private Screen screen;

    /** What the loader's registration events collected, for reading back. */
    public static final class RegisterEvents {
        public final EntityRenderersEvent.RegisterRenderers renderers = new EntityRenderersEvent.RegisterRenderers();
        /**
         * Null until startClient posts the shaders event, because that event is built on the
         * client's resource manager.
         */
        public RegisterShadersEvent shaders;
        public final RegisterClientReloadListenersEvent clientReloads = new RegisterClientReloadListenersEvent();
        public final AddPackFindersEvent packs = new AddPackFindersEvent(PackType.CLIENT_RESOURCES);
        public final HashMap<ResourceLocation, DimensionSpecialEffects> skies = new HashMap<>();
        public final CommandDispatcher<CommandSourceStack> clientCommands = new CommandDispatcher<>();
        public final BlockColors blockColors = new BlockColors();
        public final ItemColors itemColors = new ItemColors();
    }

    public Singleplayer(PrintStream out) throws IOException {
        this.out = out;
        // Vanilla content exists before any mod is loaded, and Cobblemon, which this mod loads after.
        Bootstrap.bootStrap();
        // Reading INSTANCE initialises Cobblemon's class now, before the mod's constructor runs;
        // getClass only turns the read into a statement.
        Cobblemon.INSTANCE.getClass();
        // The mod's constructor adds its listeners to modBus, so it must run before any event
        // below is posted.
        new AlraRex(modBus, container, Dist.CLIENT);
        // One RegisterEvent per built-in registry, in the order the registry of registries lists
        // them, then NeoForge's attachment types, then the payload handlers.
        for (Registry<?> registry : BuiltInRegistries.REGISTRY) modBus.post(new RegisterEvent(registry.key(), registry));
        modBus.post(new RegisterEvent(NeoForgeRegistries.ATTACHMENT_TYPES.key(), NeoForgeRegistries.ATTACHMENT_TYPES));
        modBus.post(new RegisterPayloadHandlersEvent());
        // The client side loads before the server exists, as it does in the game.
        startClient();

        // A new temporary directory each run, so no world carries over between runs.
        server = new MinecraftServer(Files.createTempDirectory("world"));
        // The Overworld is built first, since dimensions starts its list with it.
        for (ResourceKey<Level> dimension : dimensions(server.getResourceManager())) {
            ServerLevel level = new ServerLevel(server, dimension, type(server.getResourceManager(), dimension));
            if (dimension != Level.OVERWORLD) {
                // Only dimensions from data read a generator; the Overworld keeps the level's own.
                JsonObject generator = generator(server.getResourceManager(), dimension);
                // The biome is set first because the generator below is built around
                // level.getBiome at the origin, which is the biome just set.
                level.setBiome(biome(server, generator));
                level.getChunkSource().setGenerator(generator(server, generator, level.getBiome(BlockPos.ZERO)));
            }
            server.addLevel(level);
        }
        // Posted in the game's order: about to start, reload listeners, commands, started.
        NeoForge.EVENT_BUS.post(new ServerAboutToStartEvent(server));
        AddReloadListenerEvent reloads = new AddReloadListenerEvent();
        NeoForge.EVENT_BUS.post(reloads);
        // Reload listeners run to completion here, before commands register, so any data they load
        // is in place for the commands.
        reload(reloads.getListeners(), server.getResourceManager());
        NeoForge.EVENT_BUS.post(new RegisterCommandsEvent(server.getCommands().getDispatcher()));
        NeoForge.EVENT_BUS.post(new ServerStartedEvent(server));

        // A name-based UUID from the fixed name, so the player has the same UUID on every run.
        GameProfile profile = new GameProfile(UUID.nameUUIDFromBytes("Player".getBytes(StandardCharsets.UTF_8)), "Player");
        player = new ServerPlayer(server, server.overworld(), profile);
        // Level 4 lets the player run every operator command.
        player.setPermissionLevel(4);
        client.singleplayerServer = server;
        // The client's level takes the server Overworld's dimension type and registries.
        client.level = new ClientLevel(Level.OVERWORLD, server.overworld().dimensionType(), server.registryAccess());
        client.player = new LocalPlayer(client, client.level, profile);
        // The login gives the client the player's entity id, and joins the two ends of the connection.
        client.player.setId(player.getId());
        client.connection = new ClientPacketListener();
        // The server-side connection is pointed at the client's listener, so what the server sends
        // to the player reaches the client.
        player.connection.client = client.connection;
        // The client player joins the client level before the server places the player, so
        // anything sent on join finds the entity under its id.
        client.level.addEntity(client.player);
        server.getPlayerList().placeNewPlayer(player);
        NeoForge.EVENT_BUS.post(new RegisterClientCommandsEvent(registered.clientCommands));
        // One tick lets join-time work run, and show then prints whatever was sent on join, before
        // the first typed command.
        tick(1);
        show();
    }

    /** The client's loading: its registration events, then its resources. */
    private void startClient() {
        // Built first because the shaders event below is made from it and the reload at the end
        // reads it.
        client.resourceManager = new MultiPackResourceManager(PackType.CLIENT_RESOURCES, PathPackResources.classpathPacks());
        modBus.post(new RegisterKeyMappingsEvent(client.options));
        modBus.post(registered.renderers);
        modBus.post(new RegisterColorHandlersEvent.Block(registered.blockColors));
        modBus.post(new RegisterColorHandlersEvent.Item(registered.itemColors));
        modBus.post(new RegisterDimensionSpecialEffectsEvent(registered.skies));
        // Client setup follows the registration events, as in the loader.
        modBus.post(new FMLClientSetupEvent());
        // Jade, loaded beside the mod, hands its client registration to each of the mod's @WailaPlugin classes.
        for (String plugin : annotated(WailaPlugin.class)) {
            // Each plugin is built with its no-argument constructor; a class that cannot load or
            // has no such constructor stops the start.
            try {
                ((IWailaPlugin) Class.forName(plugin).getDeclaredConstructor().newInstance()).registerClient(WailaClientRegistration.INSTANCE);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        }
        modBus.post(registered.packs);
        modBus.post(registered.shaders = new RegisterShadersEvent(client.resourceManager));
        modBus.post(registered.clientReloads);
        modBus.post(new ModelEvent.ModifyBakingResult(new HashMap<>()));
        // The listeners the mod added to clientReloads run against the client resources, one after
        // another.
        reload(registered.clientReloads.listeners, client.resourceManager);
    }

    /** The mod's classes that carry an annotation, read from their class files as the loader's scan of a mod does. */
    private static List<String> annotated(Class<?> annotation) {
        // The annotation as class files name it, Lsnownee/jade/api/WailaPlugin; for WailaPlugin.
        String descriptor = Type.getDescriptor(annotation);
        // Walks the dev folder under the location the mod's classes were loaded from, which has to
        // be a directory for this walk to find them.
        try (Stream<Path> files = Files.walk(Path.of(AlraRex.class.getProtectionDomain().getCodeSource().getLocation().toURI()).resolve("dev"))) {
            return files.filter(file -> file.toString().endsWith(".class")).map(file -> {
                ClassNode node = new ClassNode();
                try {
                    // SKIP_CODE leaves out method bodies; the header and the class annotations,
                    // all the filter needs, are still read.
                    new ClassReader(Files.readAllBytes(file)).accept(node, ClassReader.SKIP_CODE);
                } catch (IOException e) {
                    throw new UncheckedIOException(e);
                }
                // visibleAnnotations holds only runtime-visible annotations and is null when there
                // are none; matching classes come back dotted, dev/alrarex/X as dev.alrarex.X.
                return node;
            }).filter(node -> node.visibleAnnotations != null && node.visibleAnnotations.stream().anyMatch(a -> a.desc.equals(descriptor)))
                    .map(node -> node.name.replace('/', '.')).toList();
        } catch (IOException | URISyntaxException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void reload(List<PreparableReloadListener> listeners, ResourceManager resources) {
        for (PreparableReloadListener listener : listeners) {
            // completedFuture as the barrier lets preparation pass straight on and Runnable::run
            // runs both stages on this thread; join waits for each listener before the next one
            // starts.
            listener.reload(CompletableFuture::completedFuture, resources, Runnable::run, Runnable::run).join();
        }
    }

    /** The Overworld and every dimension the data packs declare. */
    private static List<ResourceKey<Level>> dimensions(ResourceManager resources) {
        java.util.ArrayList<ResourceKey<Level>> found = new java.util.ArrayList<>(List.of(Level.OVERWORLD));
        // Each JSON file under dimension/ names a dimension by its path without the folder and
        // extension: example:dimension/void.json gives the key example:void.
        resources.listResources("dimension", id -> id.getPath().endsWith(".json")).keySet().forEach(file -> found.add(
                ResourceKey.create(Registries.DIMENSION, ResourceLocation.fromNamespaceAndPath(file.getNamespace(),
                        file.getPath().substring("dimension/".length(), file.getPath().length() - ".json".length())))));
        return found;
    }

    /** The dimension type its data names; the Overworld's is the vanilla one. */
    private static DimensionType type(ResourceManager resources, ResourceKey<Level> dimension) throws IOException {
        // Fixed Overworld values: no ceiling, lowest y -64, height 384 and logical height 384.
        if (dimension == Level.OVERWORLD) return new DimensionType(false, -64, 384, 384);
        ResourceLocation id = dimension.location();
        // The dimension's type field names its dimension type, which is read from the matching
        // file: a type of example:void is read from example:dimension_type/void.json.
        ResourceLocation typeId = ResourceLocation.parse(json(resources, id.withPath("dimension/" + id.getPath() + ".json")).get("type").getAsString());
        JsonObject type = json(resources, typeId.withPath("dimension_type/" + typeId.getPath() + ".json"));
        return new DimensionType(type.get("has_ceiling").getAsBoolean(), type.get("min_y").getAsInt(),
                type.get("height").getAsInt(), type.get("logical_height").getAsInt());
    }

    private static JsonObject generator(ResourceManager resources, ResourceKey<Level> dimension) throws IOException {
        ResourceLocation id = dimension.location();
        return json(resources, id.withPath("dimension/" + id.getPath() + ".json")).getAsJsonObject("generator");
    }

    /** The biome a dimension's generator names (a fixed biome source, or a flat world's biome); the level reports it everywhere. */
    private static Holder<Biome> biome(MinecraftServer server, JsonObject generator) {
        // A noise generator names its biome under biome_source, a flat one under settings; a biome
        // missing from the registry throws.
        JsonObject source = generator.has("biome_source") ? generator.getAsJsonObject("biome_source") : generator.getAsJsonObject("settings");
        return server.registryAccess().registryOrThrow(Registries.BIOME).getHolder(ResourceLocation.parse(source.get("biome").getAsString())).orElseThrow();
    }

    /** A noise generator, with the settings the dimension names, over its biome; a flat world's generator places nothing. */
    private static ChunkGenerator generator(MinecraftServer server, JsonObject generator, Holder<Biome> biome) {
        // Any other type, a flat world among them, gets the empty generator that places nothing.
        if (!generator.get("type").getAsString().equals("minecraft:noise")) return new ChunkGenerator();
        return new NoiseBasedChunkGenerator(new FixedBiomeSource(biome), server.registryAccess().registryOrThrow(Registries.NOISE_SETTINGS)
                .getHolder(ResourceLocation.parse(generator.get("settings").getAsString())).orElseThrow());
    }

    private static JsonObject json(ResourceManager resources, ResourceLocation file) throws IOException {
        // A missing file becomes an IOException naming it, so the constructor fails with the exact
        // resource.
        Resource resource = resources.getResource(file).orElseThrow(() -> new IOException("missing " + file));
        try (Reader reader = resource.openAsReader()) {
            return JsonParser.parseReader(reader).getAsJsonObject();
        }
    }

    /**
     * Runs a command as the player types it, then lets a second of game time pass. As in the game, the
     * client's own commands are tried first; they run with the player's source here.
     */
    public void type(String command) {
        // The slash is dropped only to look the first word up among the client commands; the
        // server is given the command exactly as typed.
        String typed = command.startsWith("/") ? command.substring(1) : command;
        // Only the first word decides: /tp a b is run as a client command only if one named tp
        // exists.
        if (registered.clientCommands.getRoot().getChild(typed.split(" ")[0]) != null) {
            try {
                registered.clientCommands.execute(typed, new CommandSourceStack(player));
            } catch (CommandSyntaxException e) {
                // A syntax error goes to the player as a system message, so show prints it like
                // any other reply.
                player.sendSystemMessage(Component.literal(e.getMessage()));
            }
        } else {
            server.getCommands().performPrefixedCommand(new CommandSourceStack(player), command);
        }
        // Twenty ticks are one second of game time at twenty ticks a second.
        tick(20);
        show();
    }

    public void tick(int ticks) {
        // Checked before ticking, so a mixin that failed on a class the last command loaded stops
        // the run here.
        MixinHost.check();
        for (int i = 0; i < ticks; i++) {
            // The callback answers that there is always time left, so each call is one full server
            // tick.
            server.tickServer(() -> true);
            // The client ticks after the server each time, so it sees what that server tick sent.
            client.tick();
        }
    }

    /** Prints what the player was shown since the last call: chat, the action bar and a new screen. */
    private void show() {
        // Prints every message from shown onward, tagged by its action bar flag, and advances
        // shown so nothing prints twice.
        for (; shown < player.messages.size(); shown++) {
            ServerPlayer.SentMessage message = player.messages.get(shown);
            out.println((message.actionBar() ? "[action bar] " : "[chat] ") + message.text().getString());
        }
        // A screen prints only when it changes; a closed screen updates the record but prints
        // nothing.
        if (client.screen != screen) {
            screen = client.screen;
            if (screen != null) out.println("[screen] " + screen.getTitle().getString());
        }
    }

    /** Quits as singleplayer does: the client logs out, the player leaves the server and the server stops. */
    public void stop() {
        // The order of quitting: the client logs out, the player leaves the list, then the
        // stopping and stopped events.
        NeoForge.EVENT_BUS.post(new ClientPlayerNetworkEvent.LoggingOut(client.player));
        server.getPlayerList().remove(player);
        NeoForge.EVENT_BUS.post(new ServerStoppingEvent(server));
        NeoForge.EVENT_BUS.post(new ServerStoppedEvent(server));
    }

    public static void main(String[] args) throws IOException {
        Singleplayer game = new Singleplayer(System.out);
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; (line = in.readLine()) != null; ) {
            // Blank lines are skipped and every other line is trimmed before it runs.
            if (!line.isBlank()) game.type(line.trim());
        }
        game.stop();
        // exit ends the process even if threads the game started are still alive.
        System.exit(0);
    }
}
