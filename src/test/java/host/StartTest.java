/*
 * Starts the shared game and checks what the mod registered. Classes are found by scanning the
 * text of src/main/java and loading them without initialising. Their static DeferredHolder fields
 * must resolve, and their payload types must be registered for exactly one direction. Mod
 * entities, blocks and items need translations, the client key mappings, renderer, shaders, config
 * screen and Jade hidden blocks must exist, and a typed /wormhole command must print through Game.
 */
package host;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.alrarex.AlraRex;
import dev.alrarex.wormholes.Wormholes;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.stream.Stream;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.locale.Language;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Block;
import net.neoforged.neoforge.client.gui.IConfigScreenFactory;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;
import net.neoforged.neoforge.registries.DeferredHolder;
import org.junit.jupiter.api.Test;
import snownee.jade.impl.WailaClientRegistration;

class StartTest {
    private static final Path SOURCES = Path.of("src/main/java");

    @Test
    void everyEntryTheModRegistersResolves() throws Exception {
        // Touching Game runs its static initialiser, so the game is up before any holder is read.
        Game.GAME.getClass();
        List<String> checked = new ArrayList<>();
        for (Class<?> type : classesMentioning("Deferred")) {
            for (Field field : type.getDeclaredFields()) {
                // Only static fields whose type is DeferredHolder or a subclass are read, since
                // field.get(null) needs no instance for them.
                if (!Modifier.isStatic(field.getModifiers()) || !DeferredHolder.class.isAssignableFrom(field.getType())) continue;
                field.setAccessible(true);
                // The class was loaded without initialising; reading its static field here runs
                // its static initialiser first.
                DeferredHolder<?, ?> holder = (DeferredHolder<?, ?>) field.get(null);
                assertNotNull(holder.get(), holder.getId().toString());
                checked.add(holder.getId().toString());
            }
        }
        // These two ids prove the scan found the registering classes at all; an empty scan would
        // otherwise pass the loop.
        assertTrue(checked.contains("hyperspace_wormholes:wormhole"), checked.toString());
        assertTrue(checked.contains("hyperspace_wormholes:cosmic_jar"), checked.toString());
    }

    @Test
    void everyEntityBlockAndItemTheModRegistersHasItsName() {
        Game.GAME.getClass();
        List<String> keys = new ArrayList<>();
        BuiltInRegistries.ENTITY_TYPE.holders().filter(h -> h.key().location().getNamespace().equals(Wormholes.MOD_ID)).forEach(h -> keys.add(h.value().getDescriptionId()));
        BuiltInRegistries.BLOCK.holders().filter(h -> h.key().location().getNamespace().equals(Wormholes.MOD_ID)).forEach(h -> keys.add(h.value().getDescriptionId()));
        BuiltInRegistries.ITEM.holders().filter(h -> h.key().location().getNamespace().equals(Wormholes.MOD_ID)).forEach(h -> keys.add(h.value().getDescriptionId()));
        // Proves the namespace filter matched entries, so the next check cannot pass on an empty
        // list.
        assertTrue(keys.contains("entity.hyperspace_wormholes.floating_poke_ball"), keys.toString());
        assertEquals(List.of(), keys.stream().filter(key -> !Language.getInstance().has(key)).toList());
    }

    @Test
    void everyPayloadIsRegisteredOnItsSide() throws Exception {
        Game.GAME.getClass();
        int payloads = 0;
        for (Class<?> type : classesMentioning("CustomPacketPayload")) {
            // A payload may be the scanned class itself or one of its directly nested classes;
            // deeper nesting is not searched.
            for (Class<?> payload : Stream.concat(Stream.of(type), Stream.of(type.getDeclaredClasses())).toList()) {
                if (!CustomPacketPayload.class.isAssignableFrom(payload)) continue;
                // Each payload must declare its own TYPE field; getDeclaredField throws
                // NoSuchFieldException otherwise, failing the test.
                Field field = payload.getDeclaredField("TYPE");
                ResourceLocation id = ((CustomPacketPayload.Type<?>) field.get(null)).id();
                // XOR: registered toward the client or toward the server, but not both; neither
                // also fails.
                assertTrue(PayloadRegistrar.TO_CLIENT.containsKey(id) ^ PayloadRegistrar.TO_SERVER.containsKey(id), id.toString());
                payloads++;
            }
        }
        assertTrue(payloads > 30);
        assertTrue(PayloadRegistrar.TO_SERVER.containsKey(Wormholes.id("ride_state")));
        assertTrue(PayloadRegistrar.TO_CLIENT.containsKey(Wormholes.id("ride_start")));
    }

    @Test
    void theClientRegistrationsAreMade() {
        Singleplayer game = Game.GAME;
        assertTrue(Stream.of(game.client.options.keyMappings).map(KeyMapping::getName).toList()
                .containsAll(List.of("key.hyperspace_wormholes.roar", "key.hyperspace_wormholes.target")));
        assertTrue(game.registered.renderers.entityRenderers.keySet().stream()
                .anyMatch(type -> type == Wormholes.WORMHOLE.get()));
        assertEquals(List.of("hyperspace_wormholes:edge_curtain", "hyperspace_wormholes:forest_light",
                "hyperspace_wormholes:mode_grey", "hyperspace_wormholes:warp_light"),
                game.registered.shaders.shaders.stream().map(ShaderInstance::getName).sorted().toList());
        assertTrue(game.container.getCustomExtension(IConfigScreenFactory.class).isPresent());
        // Jade calls the mod's plugin, which hides the mod's blocks that have no item.
        Set<Block> hidden = WailaClientRegistration.INSTANCE.hidden;
        assertFalse(hidden.isEmpty());
        // Every hidden block must have no item (asItem gives AIR) and sit in AlraRex.MOD_ID's
        // namespace.
        assertTrue(hidden.stream().allMatch(block -> block.asItem() == Items.AIR
                && BuiltInRegistries.BLOCK.getKey(block).getNamespace().equals(AlraRex.MOD_ID)));
    }

    @Test
    void aTypedCommandRunsAndPrintsItsResult() {
        // Game.type returns this command's output, which is dropped here, so the next call sees
        // only the query's line.
        Game.type("/wormhole pity set 3");
        assertEquals("[chat] Necrozma pity: 3\n", Game.type("/wormhole pity"));
        assertFalse(Game.type("/wormhole pity set -1").contains("set to"));
    }

    /** The mod's classes whose source mentions {@code word}. */
    static List<Class<?>> classesMentioning(String word) throws IOException {
        try (Stream<Path> files = Files.walk(SOURCES)) {
            // Files.walk descends into every folder; the class name is the relative path with '/'
            // turned into dots, so dev/alrarex/wormholes/Wormholes.java becomes
            // dev.alrarex.wormholes.Wormholes. The match is a plain substring, so a mention in a
            // comment counts too.
            return files.filter(file -> file.toString().endsWith(".java") && read(file).contains(word))
                    .<Class<?>>map(file -> load(SOURCES.relativize(file).toString().replace('/', '.').replace(".java", "")))
                    .filter(type -> type != null).toList();
        }
    }

    private static String read(Path file) {
        try {
            return Files.readString(file);
        } catch (IOException e) {
            throw new java.io.UncheckedIOException(e);
        }
    }

    private static Class<?> load(String name) {
        try {
            // initialize=false loads the class without running its static initialisers; a file
            // with no loadable class, or one whose class fails to link, yields null and the caller
            // filters it out.
            return Class.forName(name, false, StartTest.class.getClassLoader());
        } catch (ClassNotFoundException | LinkageError e) {
            return null;
        }
    }
}
