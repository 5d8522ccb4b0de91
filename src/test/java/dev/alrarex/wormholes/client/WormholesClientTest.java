/*
 * Holds the client-side helpers that the other test classes in this package import statically,
 * along with tests of the handlers `WormholesClient` registers. `toClient` sends a payload through
 * the real network path, and `sentToServer` records what reaches a server handler while an action
 * runs. `clientPokemon` adds an entity that exists only on the client, and `hud` records every
 * fill drawn during one post-GUI render. The tests cover the ride, boss transitions, cinematic
 * overlays, pinned views, arriving through a gate, synced gameplay settings, biome music, and the
 * tints and item property. Each test puts the camera type and client state back in `finally` so
 * later tests see the defaults.
 */
package dev.alrarex.wormholes.client;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cobblemon.mod.common.api.pokemon.PokemonProperties;
import com.google.gson.Gson;
import dev.alrarex.wormholes.CosmicJar;
import dev.alrarex.wormholes.GameplayConfig;
import dev.alrarex.wormholes.LuminescentIce;
import dev.alrarex.wormholes.Wormholes;
import dev.alrarex.wormholes.client.cinematic.Cinematics;
import dev.alrarex.wormholes.client.cinematic.NecrozmaSceneCinematic;
import dev.alrarex.wormholes.network.BossTransitionPayload;
import dev.alrarex.wormholes.network.NecrozmaScenePayload;
import dev.alrarex.wormholes.network.RideEndPayload;
import dev.alrarex.wormholes.network.RideMusicPayload;
import dev.alrarex.wormholes.network.RideStartPayload;
import dev.alrarex.wormholes.network.RiderEmergeDonePayload;
import dev.alrarex.wormholes.network.RiderEmergePayload;
import dev.alrarex.wormholes.ride.RideLegend;
import dev.alrarex.wormholes.ride.UltraWarpRules;
import host.Game;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.client.CameraType;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.renderer.item.ItemProperties;
import net.minecraft.core.BlockPos;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.RenderGuiEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;
import net.neoforged.neoforge.network.registration.PayloadRegistrar.Channel;
import org.junit.jupiter.api.Test;

/** The client payload handlers and registrations WormholesClient wires up. */
class WormholesClientTest {
    /**
     * Shared client handle; `RoarClientTest` and `UltraBurstSceneTest` import it statically.
     */
    static final Minecraft MC = Game.GAME.client;

    /** Sends a payload from the server to the player's client, through its registered codec. */
    static void toClient(CustomPacketPayload payload) {
        // Sending to the player encodes the payload with its registered codec and decodes it
        // again, so the client handler sees it as it would in play.
        PacketDistributor.sendToPlayer(Game.GAME.player, payload);
    }

    /** Runs {@code action} and returns what reached the server's handler for {@code id} meanwhile. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    static List<CustomPacketPayload> sentToServer(ResourceLocation id, Runnable action) {
        // The original channel is looked up first; the replacement reuses its codec and passes
        // each payload on to the original handler after recording it, so the server still acts on
        // what arrives.
        Channel channel = PayloadRegistrar.TO_SERVER.get(id);
        List<CustomPacketPayload> sent = new ArrayList<>();
        PayloadRegistrar.TO_SERVER.put(id, new Channel(channel.codec(), (payload, context) -> {
            sent.add((CustomPacketPayload) payload);
            channel.handler().handle(payload, context);
        }));
        try {
            action.run();
        } finally {
            // Restoring in `finally` keeps a failing action from leaving the recording handler in
            // place for later tests.
            PayloadRegistrar.TO_SERVER.put(id, channel);
        }
        // Payloads appear in the order they arrived; the list is empty if none did.
        return sent;
    }

    /** A Pokémon on the client's level, as the server's spawn packet would add it. */
    static Entity clientPokemon(String properties, double x, double y, double z) {
        // The entity is created straight on the client level with no server counterpart, so
        // nothing on the server ever removes it and callers must discard it themselves.
        Entity entity = PokemonProperties.Companion.parse(properties).createEntity(MC.level);
        entity.setPos(x, y, z);
        MC.level.addFreshEntity(entity);
        return entity;
    }

    @Test
    void rideStartMusicAndEndDriveTheClientRide() {
        CameraType before = MC.options.getCameraType();
        try {
            // Seed 77 and the Lunala's ordinal come back through `seed()` and `mount()` below.
            toClient(new RideStartPayload(77L, RideLegend.LUNALA.ordinal(), List.of(), false, true, false, -1, 0));
            assertTrue(RideClient.isActive());
            assertEquals(77L, RideClient.seed());
            assertSame(RideLegend.LUNALA, RideClient.mount());
            assertEquals(CameraType.THIRD_PERSON_BACK, MC.options.getCameraType());
            // The ride opens fully covered.
            assertEquals(1f, RideClient.flash(0f), 1e-6);
            // Once its swing is done, the opening's camera holds the last key through the handover.
            assertArrayEquals(RideOpening.camera(186F, false), RideOpening.camera(210F, false), 1e-3F);
            toClient(new RideMusicPayload());
            assertTrue(UltraWormholeMusic.isPlayingForRide());

            toClient(new RideEndPayload());
            assertFalse(RideClient.isActive());
            // Ending the ride puts the view in first person whatever it was before, which is why
            // `finally` restores the saved camera type.
            assertEquals(CameraType.FIRST_PERSON, MC.options.getCameraType());
            // Held covered until the arrival view is ready, while the music fades.
            assertTrue(RideClient.isCovered());
            assertFalse(UltraWormholeMusic.isPlayingForRide());
        } finally {
            // Reset in `finally`, so a failed check does not leave a ride active for other tests.
            RideClient.reset();
            MC.options.setCameraType(before);
        }
    }

    /** Draws the HUD once at {@code partialTick} and returns each fill as {x0, y0, x1, y1, colour}. */
    static List<List<Integer>> hud(float partialTick) {
        List<List<Integer>> fills = new ArrayList<>();
        // The anonymous subclass records the arguments of each `fill` call instead of drawing;
        // other kinds of drawing are not captured.
        GuiGraphics graphics = new GuiGraphics(MC, MC.renderBuffers().bufferSource()) {
            @Override
            public void fill(int x0, int y0, int x1, int y1, int colour) {
                fills.add(List.of(x0, y0, x1, y1, colour));
            }
        };
        DeltaTracker.Timer delta = new DeltaTracker.Timer();
        // Setting `partialTick` directly lets the caller choose how far between ticks the overlays
        // interpolate.
        delta.partialTick = partialTick;
        // Every HUD listener on the event draws into the same `graphics` object, so the result
        // holds all their fills together; an empty list means nothing was drawn.
        NeoForge.EVENT_BUS.post(new RenderGuiEvent.Post(graphics, delta));
        return fills;
    }

    @Test
    void aBossTransitionFlashesClosesBarsAndHidesTheUiForItsTail() {
        // Length 4 + 6 + 20 + 6 = 36, then 10 more with the UI hidden.
        toClient(new BossTransitionPayload(false, 4, 6, 20, 6, 10));
        assertTrue(BossTransition.hidesUi());
        // Half way through the first of two white pulses.
        assertEquals(List.of(List.of(0, 0, 427, 240, 0xFFFFFFFF)), hud(0.5f));
        // Tick 12 is past the 4-tick flash and the 6-tick close, and inside the 20-tick hold.
        Game.GAME.tick(12);
        // Fully closed: 16 black strips, even ones from the left edge, odd ones from the right.
        List<List<Integer>> bars = hud(0f);
        assertEquals(16, bars.size());
        // The strips are 240 / 16 = 15 pixels tall, so the second strip spans y 15 to 30; it
        // reaches the full 427-pixel width because the bars are fully closed.
        assertEquals(List.of(0, 15, 427, 30, 0xFF000000), bars.get(1));
        // At tick 46 = 36 + 10 nothing is drawn, but the UI stays hidden until the next tick.
        Game.GAME.tick(34);
        assertEquals(List.of(), hud(0f));
        assertTrue(BossTransition.hidesUi());
        Game.GAME.tick(1);
        assertFalse(BossTransition.hidesUi());
    }

    @Test
    void aPlayingCinematicDrawsItsHudOverTheInterface() {
        Entity necrozma = clientPokemon("necrozma", 0, 70, 0);
        try {
            toClient(new NecrozmaScenePayload(0, necrozma.getId(), NecrozmaSceneCinematic.POWER_UP_TICKS, null, 0f));
            assertTrue(Cinematics.isShowing());
            // The power-up opens from full black.
            assertTrue(hud(0f).contains(List.of(0, 0, 427, 240, 0xFF000000)));
        } finally {
            NecrozmaSceneCinematic.stop();
            necrozma.discard();
        }
        // Once the scene has stopped, no cinematic fill remains on the HUD.
        assertEquals(List.of(), hud(0f));
    }

    @Test
    void aPinnedPlayerCannotTurnTheView() {
        float yaw = MC.player.getYRot();
        CameraType before = MC.options.getCameraType();
        try {
            toClient(new RiderEmergePayload(MC.player.getId(), List.of(),
                    new Vec3(50, 100, 0), new Vec3(40, 90, 0), 10, 5, false));
            Game.GAME.tick(1);
            assertTrue(UltraWarpRules.isPinned(MC.player));
            // 100 pixels across, 15 degrees at the default sensitivity.
            MC.mouseHandler.onMove(0L, 0, 0);
            MC.mouseHandler.onMove(0L, 100, 0);
            Game.GAME.tick(1);
            assertEquals(yaw, MC.player.getYRot(), 1e-3);
        } finally {
            RiderArrivalClient.reset();
            MC.options.setCameraType(before);
        }
        // Released, the same movement turns it.
        MC.mouseHandler.onMove(0L, 200, 0);
        Game.GAME.tick(1);
        assertEquals(yaw + 15f, MC.player.getYRot(), 1e-3);
        // The original yaw is put back for later tests.
        MC.player.setYRot(yaw);
    }

    @Test
    void anOwnArrivalHoldsTheBodiesThenHandsTheViewBackAndTellsTheServer() {
        Entity mount = clientPokemon("solgaleo", 40, 90, 0);
        CameraType before = MC.options.getCameraType();
        try {
            List<CustomPacketPayload> done = sentToServer(RiderEmergeDonePayload.TYPE.id(), () -> {
                // From the mouth towards -X, so the rider ends up facing yaw 90.
                toClient(new RiderEmergePayload(MC.player.getId(), List.of(mount.getId()),
                        new Vec3(50, 100, 0), new Vec3(40, 90, 0), 10, 5, true));
                assertTrue(RiderArrivalClient.isWatching());
                assertEquals(CameraType.THIRD_PERSON_BACK, MC.options.getCameraType());
                Game.GAME.tick(1);
                assertTrue(RiderArrivalClient.isEmerging(mount));
                assertTrue(UltraWarpRules.isPinned(mount));
                Game.GAME.tick(14);
            });
            // Exactly one done payload means the server is told once, not once per tick.
            assertEquals(1, done.size());
            assertFalse(RiderArrivalClient.isWatching());
            assertFalse(UltraWarpRules.isPinned(mount));
            assertEquals(CameraType.FIRST_PERSON, MC.options.getCameraType());
            // In Minecraft's yaw convention, 90 degrees faces -X, the direction from the gate
            // mouth towards the target.
            assertEquals(90f, MC.player.getYRot(), 1e-3);
            assertEquals(1f, RiderArrivalClient.hudAway(0f), 1e-6);
        } finally {
            RiderArrivalClient.reset();
            mount.discard();
            MC.options.setCameraType(before);
        }
    }

    @Test
    void theServersGameplaySyncIsUsedUntilLogout() {
        // The client's own config is kept so identity checks can show when the synced copy
        // replaces it and when it comes back.
        GameplayConfig own = GameplayConfig.local();
        try {
            toClient(new GameplayConfig.Sync("{\"hoopaPity\": 3, \"necrozmaPity\": -5}"));
            assertNotSame(own, GameplayConfig.get());
            assertEquals(3, GameplayConfig.get().hoopaPity);
            // Tidied as our own file is.
            assertEquals(0, GameplayConfig.get().necrozmaPity);
            // One that fails to parse leaves the last one in use.
            toClient(new GameplayConfig.Sync("{\"hoopaPity\": "));
            assertEquals(3, GameplayConfig.get().hoopaPity);
            // A sync never replaces the local config; only `get()` switches between the two.
            assertSame(own, GameplayConfig.local());

            NeoForge.EVENT_BUS.post(new ClientPlayerNetworkEvent.LoggingOut(MC.player));
            // Logging out brings back the client's own config, so a server's settings do not
            // outlive the session.
            assertSame(own, GameplayConfig.get());
        } finally {
            // The integrated server's settings, as sent at login.
            toClient(new GameplayConfig.Sync(new Gson().toJson(own)));
        }
    }

    @Test
    void anUltraWorldPlaysTheThemeItsBiomeCarries() {
        ServerPlayer player = Game.GAME.player;
        try {
            player.teleportTo(Game.GAME.server.getLevel(Wormholes.ULTRA_JUNGLE), 0.5, 64, 0.5, 0, 0);
            // Two ticks let the dimension change reach the client and its music start.
            Game.GAME.tick(2);
            assertEquals(Wormholes.ULTRA_JUNGLE, MC.level.dimension(), "the client follows the player there");
            // The sound engine's `played` list records every sound started, so this checks that
            // the biome's theme was among them.
            assertTrue(MC.getSoundManager().engine().played.stream()
                    .anyMatch(sound -> sound.getLocation().equals(Wormholes.id("music.ultra_jungle"))));
        } finally {
            // The player is sent back to the overworld so later tests start there.
            player.teleportTo(Game.GAME.server.overworld(), 0.5, 64, 0.5, 0, 0);
            Game.GAME.tick(1);
        }
    }

    @Test
    void theTintsAndTheJarPropertyAreRegistered() {
        var registered = Game.GAME.registered;
        BlockState ice = LuminescentIce.BLOCK.get().defaultBlockState();
        // Without a position the ice is tinted as at height 64; at y 150 it gets `colour(150)`;
        // the item form uses height 70.
        assertEquals(LuminescentIce.colour(64), registered.blockColors.getColor(ice, null, null, 0));
        assertEquals(LuminescentIce.colour(150), registered.blockColors.getColor(ice, null, new BlockPos(3, 150, 3), 0));
        assertEquals(LuminescentIce.colour(70), registered.itemColors.getColor(new ItemStack(LuminescentIce.ITEM.get()), 0));
        ItemStack jar = new ItemStack(CosmicJar.ITEM.get());
        jar.set(CosmicJar.ENERGY, 2);
        assertEquals(0.5f, ItemProperties.getProperty(CosmicJar.ITEM.get(), Wormholes.id("energy"))
                .unclampedCall(jar, null, null, 0));
    }
}
